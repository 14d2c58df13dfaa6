/*
 * Holds one VAT rate: its numeric rate, name, description, default flag and dates, with constants
 * naming the table, ID and name columns. Values are stored without checks, and nothing here keeps
 * only one VatRates instance flagged as default.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

import java.util.Date;

public class VatRates implements ItemElement {

	private int _id;
	private String _name;
	private String _description;
	/**
	 * No scaling is applied; the rate comes back from getRate exactly as it was passed in.
	 */
	private double _rate;
	private boolean _default;
	private Date _creationDate;
	private Date _modificationDate;

	public static final String VAT_RATES_TABLE_NAME = "dbo.VatRates";
	/**
	 * Same string as StockItem.VAT_RATES_ID_NAME, so the item table and this table share the ID
	 * column name.
	 */
	public static final String VAT_RATES_ID_NAME = "IDVatRate";
	public static final String VAT_RATES_NAME_NAME = "Name";

	public VatRates() {

	}

	/**
	 * Assigns fields directly rather than through the setters, so logic added to a setter does not
	 * run here.
	 */
	public VatRates(int id, String name, String description, double rate,
			boolean isDefault, Date creationDate, Date modificationDate) {
		_id = id;
		_name = name;
		_description = description;
		_rate = rate;
		_default = isDefault;
		_creationDate = creationDate;
		_modificationDate = modificationDate;
	}

	@Override
	public int getId() {
		return _id;
	}

	public void setId(int _id) {
		this._id = _id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String _description) {
		this._description = _description;
	}

	public double getRate() {
		return _rate;
	}

	public void setRate(double _rate) {
		this._rate = _rate;
	}

	public boolean isDefault() {
		return _default;
	}

	public void setDefault(boolean _default) {
		this._default = _default;
	}

	public Date getCreationDate() {
		return _creationDate;
	}

	public void setCreationDate(Date _creationDate) {
		this._creationDate = _creationDate;
	}

	public Date getModificationDate() {
		return _modificationDate;
	}

	public void setModificationDate(Date _modificationDate) {
		this._modificationDate = _modificationDate;
	}

	@Override
	public String toString() {
		// Returns only the name; description and rate are not shown.
		return _name;
	}
}
