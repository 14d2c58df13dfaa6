/*
 * Represents a dbo.UprawnienieRoli row reduced to its id, which it exposes through ItemElement's
 * getId and sets through set_id.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

public class RolePermissions implements ItemElement {
	
	public static final String ROLE_PERMISSIONS_ID = "IDUprawnieniaRoli";
	public static final String ROLE_PERMISSIONS_TABLE_NAME = "dbo.UprawnienieRoli";
	/**
	 * The role, value and menu constants are fully qualified with schema and table, while
	 * ROLE_PERMISSIONS_ID is a bare column name.
	 */
	public static final String ROLE_PERMISSIONS_ROLE_ID = "dbo.UprawnienieRoli.IDRoli";
	public static final String ROLE_PERMISSIONS_VALUE = "dbo.UprawnienieRoli.Wartosc";
	public static final String ROLE_PERMISSIONS_MENU_ID = "dbo.UprawnienieRoli.IDMenu";
	
	private int _id;
	
	@Override
	public int getId() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public RolePermissions() {
		super();
	}
}
