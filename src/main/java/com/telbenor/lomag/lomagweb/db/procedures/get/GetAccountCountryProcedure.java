/*
 * Looks up the Kraj row joined to one Kontrahent row by its id and keeps it as a Country.
 * executeProcedure returns null, so callers run it on a connection first and then read getCountry.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.Country;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetAccountCountryProcedure implements Procedure {

	private int accountId;

	private Country country;
	
	public GetAccountCountryProcedure(int accountId) {
		this.accountId = accountId;
	}
	
	@Override
	public ResultSet executeProcedure(Connection cn) throws SQLException {
		String query = "SELECT Kraj.IDKraju, Kraj.Nazwa FROM Kontrahent JOIN Kraj ON Kontrahent.IDKraju = Kraj.IDKraju WHERE IDKontrahenta = " + accountId;
		try (PreparedStatement ps = cn.prepareStatement(query);
				ResultSet result = ps.executeQuery()) {
			// Only the first matching row is used. With no match, country stays null, or keeps the
			// value from an earlier run on this instance.
			if (result.next()) {
				country = new Country(result.getInt(1), result.getString(2));
			}
		}
		return null;
	}

	public Country getCountry() {
		return country;
	}
}
