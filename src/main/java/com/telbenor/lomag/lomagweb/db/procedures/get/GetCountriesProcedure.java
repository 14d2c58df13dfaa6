/*
 * Loads every Kraj row, ordered by Nazwa, into a list of Country. The list is read through
 * getCountries after executeProcedure, which returns null.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.Country;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetCountriesProcedure implements Procedure {

	private List<Country> countries;
	
	@Override
	public ResultSet executeProcedure(Connection cn) throws SQLException {
		// The list is created fresh on each run, so a repeat call never duplicates entries and an
		// empty table gives an empty list. Before the first run, getCountries returns null.
		countries = new ArrayList<Country>();
		String query = "select IDKraju, Nazwa from Kraj order by Nazwa;";
		try (PreparedStatement ps = cn.prepareStatement(query);
				ResultSet result = ps.executeQuery()) {
			while (result.next()) {
				countries.add(new Country(result.getInt(1), result.getString(2)));
			}
		}
		return null;
	}

	public List<Country> getCountries() {
		return countries;
	}
}
