/*
 * Holds the six connection settings as plain strings. No setter checks or converts its value, so
 * an empty or null entry is kept as given. The port is text too, so whoever uses it has to parse
 * it.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

/**
 * Connection settings typed on the network-settings screen or read from the saved defaults.
 */
public class ConnectionData implements DBObject {

	private String serverName;
	private String user;
	private String password;
	private String dbName;
	/**
	 * Kept separately from serverName and may stay null.
	 */
	private String sqlInstanceName;
	/**
	 * The text typed for the port, e.g. "1433", which is not checked here to be a number.
	 */
	private String portNr;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getSqlInstanceName() {
		return sqlInstanceName;
	}

	public void setSqlInstanceName(String sqlInstanceName) {
		this.sqlInstanceName = sqlInstanceName;
	}

	public String getPortNr() {
		return portNr;
	}

	public void setPortNr(String portNr) {
		this.portNr = portNr;
	}
}
