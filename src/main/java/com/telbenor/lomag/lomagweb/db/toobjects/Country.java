package com.telbenor.lomag.lomagweb.db.toobjects;

/**
 * A dbo.Kraj row. The country spinner shows toString.
 */
public class Country implements DBObject {

	public int id;
	public String name;

	public Country(int id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
