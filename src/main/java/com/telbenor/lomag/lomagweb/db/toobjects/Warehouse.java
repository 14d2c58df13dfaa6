/*
 * Holds one warehouse: ID, name, symbol, hidden flag and dates, referenced as an object by
 * StockItem and StockItemGroups. The single constructor takes all six values, so each instance
 * starts with every field supplied by the caller, though any may be null.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

import java.util.Date;

public class Warehouse implements DBObject {
	
	private int _id;
	private String _name;
	private Date _creationDate;
	private Date _modificationDate;
	private String _symbol;
	/**
	 * Only stored; nothing in this class filters or hides anything based on the flag.
	 */
	private boolean _hidden;

	public Warehouse(int id, String name, Date creationDate,
			Date modificationDate, String symbol, boolean hidden) {
		_id = id;
		_name = name;
		_creationDate = creationDate;
		_modificationDate = modificationDate;
		_symbol = symbol;
		_hidden = hidden;
	}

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

	public String getSymbol() {
		return _symbol;
	}

	public void setSymbol(String _symbol) {
		this._symbol = _symbol;
	}

	public boolean isHidden() {
		return _hidden;
	}

	public void setHidden(boolean _hidden) {
		this._hidden = _hidden;
	}

	@Override
	public String toString() {
		// Joins name and symbol with " - ", e.g. name "Main" and symbol "M1" give "Main - M1"; a
		// null part prints as "null".
		return _name + " - " + _symbol;
	}
}
