package com.telbenor.lomag.lomagweb.db.toobjects;

/**
 * A program user (dbo.Uzytkownik row). The password is the stored hash (see utils/MD5Cypher).
 */
public class User implements DBObject {

	public static final String TABLE_NAME = "dbo.Uzytkownik";
	public static final String ID_NAME = "IDUzytkownika";
	public static final String LOGIN_NAME = "NazwaUzytkownika";
	public static final String PASS_NAME = "Haslo";
	public static final String NAME_NAME = "ImieNazwisko";
	/**
	 * Qualified, because the permissions query joins two more tables with an IDRoli column.
	 */
	public static final String ROLE_ID_NAME = "dbo.Uzytkownik.IDRoli";

	private int id;
	private String login;
	private String password;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
