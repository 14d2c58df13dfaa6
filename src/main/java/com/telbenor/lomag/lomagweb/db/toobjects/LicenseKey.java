package com.telbenor.lomag.lomagweb.db.toobjects;

/**
 * The activation-key setting: id of the dbo.Ustawienia row and its value.
 */
public class LicenseKey implements DBObject {

	public int id;
	public String name;

	public LicenseKey(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
