/*
 * Reads the Serie setting from dbo.Ustawienia and sets the series-support flag on the shared
 * SelectedWarehouseData instance. The value "tak", in any letter case, turns the flag on. Any
 * other value, or a missing row, turns it off.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetSeriesSupportProcedure implements Procedure {

	private static final String SELECT_SERIES_SUPPORT_STATEMENT = "SELECT Wartosc, IDUstawienia, Nazwa FROM dbo.Ustawienia WHERE Nazwa = 'Serie'";

	private PreparedStatement _statement;

	public GetSeriesSupportProcedure() {
		super();
	}

	@Override
	public Object executeProcedure(Connection connection) throws SQLException {

		_statement = connection.prepareStatement(SELECT_SERIES_SUPPORT_STATEMENT);

		ResultSet rs = _statement.executeQuery();

		// The empty default makes a missing Serie row turn series support off instead of leaving
		// an older value in place.
		String value = "";

		if (rs.next()) {
			value = rs.getString("Wartosc");
		}

		// The compare is case-insensitive, so "Tak" and "TAK" also turn series support on.
		if (value.toLowerCase().equals("tak")) {
			SelectedWarehouseData.getInstance().setSupportSeries(true);
		} else {
			SelectedWarehouseData.getInstance().setSupportSeries(false);
		}
		// The result set is closed before the statement that produced it.
		rs.close();
		_statement.close();

		return null;

	}

}
