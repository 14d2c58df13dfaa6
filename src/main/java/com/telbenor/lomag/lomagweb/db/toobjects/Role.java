/*
 * Represents a dbo.Rola row reduced to its id, which it exposes through the ItemElement getId
 * contract and sets through set_id.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

public class Role implements ItemElement {
	
	/**
	 * Unlike the table constant, the id constant is qualified with the schema and table.
	 */
	public static final String ROLE_ID = "dbo.Rola.IDRoli";
	public static final String ROLE_TABLE_NAME = "dbo.Rola";
	
	private int _id;

	@Override
	public int getId() {
		return _id;
	}
	
	public void set_id(int _id) {
		this._id = _id;
	}

	public Role() {
		super();
	}
}
