/*
 * Loads every row of dbo.VatRates into VatRates objects holding id, name and rate, stored as a
 * list of ItemElement. executeProcedure returns null, so callers run it and then read the list
 * through getVatRates. Nested finally blocks close the result set and then the statement, even
 * when reading a row fails.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.ItemElement;
import com.telbenor.lomag.lomagweb.db.toobjects.VatRates;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetVatRatesProcedure implements Procedure {

	private ArrayList<ItemElement> vatRates;

	private PreparedStatement _statement;
	private static final String SELECT_VAT_RATES_STATEMENT = "SELECT IDVatRate, Name, Rate FROM dbo.VatRates";

	@Override
	public ResultSet executeProcedure(Connection connection) throws SQLException {

		_statement = connection.prepareStatement(SELECT_VAT_RATES_STATEMENT);

		try {
			ResultSet rs = _statement.executeQuery();

			// A new list on each run means repeated calls return only the latest rows.
			vatRates = new ArrayList<>();

			if (rs != null) {
				try {
					while (rs.next()) {
						// Columns are read by position, matching the SELECT order: IDVatRate,
						// Name, Rate.
						int id = rs.getInt(1);
						String vatName = rs.getString(2);
						double vatRate = rs.getDouble(3);

						VatRates vatRate2 = new VatRates();
						vatRate2.setName(vatName);
						vatRate2.setRate(vatRate);
						vatRate2.setId(id);
						vatRates.add(vatRate2);
					}
				} finally {
					// This inner finally closes the result set even if a row read throws, before
					// the outer block closes the statement.
					rs.close();
				}
			}
		} finally {
			_statement.close();
		}

		return null;
	}

	/**
	 * Returns null until executeProcedure has run.
	 */
	public ArrayList<ItemElement> getVatRates() {
		return vatRates;
	}

}
