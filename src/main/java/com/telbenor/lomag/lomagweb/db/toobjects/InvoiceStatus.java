/*
 * Holds one invoice status row, made of an id, a name, created and modified values and a setup
 * action number, with the table and column-name constants for it. Only the implicit no-argument
 * constructor exists, so every value is set through its setter.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

public class InvoiceStatus {

	private int _id;
	private String _name;
	/**
	 * Created and modified are kept as Strings, not dates, so any date parsing or formatting
	 * happens outside this class.
	 */
	private String _created;
	private String _modified;
	private int _setupAction;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String get_name() {
		return _name;
	}

	public void set_name(String _name) {
		this._name = _name;
	}

	public String get_created() {
		return _created;
	}

	public void set_created(String _created) {
		this._created = _created;
	}

	public String get_modified() {
		return _modified;
	}

	public void set_modified(String _modified) {
		this._modified = _modified;
	}

	public int get_setupAction() {
		return _setupAction;
	}

	public void set_setupAction(int _setupAction) {
		this._setupAction = _setupAction;
	}

	public final static String InvoiceStatus_TABLE_NAME = "dbo.InvoiceStatus";

	public final static String InvoiceStatus_ID_NAME = "IDInvoiceStatus";
	public final static String InvoiceStatus_NAME = "Name";
	public final static String InvoiceStatus_Created = "Created";
	public final static String InvoiceStatus_Modified = "Modified";
	public final static String InvoiceStatus_SetupAction = "SetupAction";

}
