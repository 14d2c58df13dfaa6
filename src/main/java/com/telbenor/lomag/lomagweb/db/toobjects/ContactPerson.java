package com.telbenor.lomag.lomagweb.db.toobjects;

/**
 * A contractor (dbo.Kontrahent row) chosen on a document header.
 */
public class ContactPerson implements DBObject {

	private int id;
	private String name;
	private String nameAccount;
	private String NIP;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameAccount() {
		return nameAccount;
	}

	public void setNameAccount(String nameAccount) {
		this.nameAccount = nameAccount;
	}

	public String getNIP() {
		return NIP;
	}

	public void setNIP(String NIP) {
		this.NIP = NIP;
	}

	/**
	 * The drop-down of ContactPersonAdapter writes this text into the field when an entry is picked.
	 */
	@Override
	public String toString() {
		return name;
	}
}
