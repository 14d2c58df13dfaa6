/*
 * Holds one rental status row from dbo.RentalStatus: an id, a name and an int setup-action value,
 * with the table and column names as constants. It can be built empty and filled by setters, or
 * built in one call with all three values.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

public class RentalStatus {
	public static final String RentalStatus_TABLE_NAME = "dbo.RentalStatus";
	public static final String RentalStatus_CLASS_NAME = "RentalStatus";
	public static final String RentalStatus_IDRentalStatus = "IDRentalStatus";
	public static final String RentalStatus_Name = "Name";
	public static final String RentalStatus_SetUpAction = "SetUpAction";
	public static final String RentalStatus_Modified = "Modified";
	public static final String RentalStatus_Created = "Created";

	private int _idRentalStatus;
	public int get_idRentalStatus() {
		return _idRentalStatus;
	}
	public void set_idRentalStatus(int _idRentalStatus) {
		this._idRentalStatus = _idRentalStatus;
	}

	//Nazwa statusu
	private String _name;
	public String get_name() {
		return _name;
	}
	public void set_name(String _name) {
		this._name = _name;
	}

	//Ustawienia dla akcji
	private int _setUpAction;
	public int get_setUpAction() {
		return _setUpAction;
	}
	public void set_setUpAction(int _setUpAction) {
		this._setUpAction = _setUpAction;
	}
	
	
	public RentalStatus() {
		super();
	}
	
	/**
	 * Sets all three fields; the timestamp columns named by the constants have no fields here.
	 */
	public RentalStatus(int idRentalStatus, String name, int setUpAction) {
		super();
		this._idRentalStatus = idRentalStatus;
		this._name = name;
		this._setUpAction = setUpAction;

	}
}
