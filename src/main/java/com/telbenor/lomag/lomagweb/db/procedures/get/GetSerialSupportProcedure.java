/*
 * Reads two settings from dbo.Ustawienia and stores them in the shared SelectedWarehouseData
 * instance. NumerySeryjne sets the serial-support flag, and SerialsUniqueness sets the serial
 * support mode. The two queries run one after the other on the same statement field. Nothing is
 * returned, so later code reads the results from the singleton.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetSerialSupportProcedure implements Procedure {

	private static final String SELECT_SERIAL_SUPPORT_STATEMENT = "SELECT Wartosc, IDUstawienia, Nazwa FROM dbo.Ustawienia WHERE Nazwa = 'NumerySeryjne'";
	private static final String SELECT_STRING_UNIQNESS = "Select Wartosc FROM dbo.Ustawienia WHERE Nazwa='SerialsUniqueness'";

	private static final String DEFAULT_MODE = "Global";

	private PreparedStatement _statement;

	public GetSerialSupportProcedure() {
		super();
	}

	public Object executeProcedure(Connection connection) throws SQLException {

		_statement = connection.prepareStatement(SELECT_SERIAL_SUPPORT_STATEMENT);

		ResultSet rs = _statement.executeQuery();

		// An empty default means that when the NumerySeryjne row is missing, serial support is
		// turned off.
		String value = "";

		if (rs.next()) {
			value = rs.getString("Wartosc");
		}

		// The lower-case compare means "TAK", "Tak" and "tak" all turn support on, and any other
		// value turns it off.
		if (value.toLowerCase().equals("tak")) {
			SelectedWarehouseData.getInstance().setSupportSerials(true);
		} else {
			SelectedWarehouseData.getInstance().setSupportSerials(false);
		}
		rs.close();
		_statement.close();
		// The first statement is closed before the field is given the second query, so only one
		// statement is open at a time.
		_statement = connection.prepareStatement(SELECT_STRING_UNIQNESS);

		ResultSet rs2 = _statement.executeQuery();

		// If there is no SerialsUniqueness row, the mode is not set and keeps whatever value the
		// singleton already held.
		if (rs2!=null) {
			if (rs2.next()) {
				value = rs2.getString("Wartosc");
				SelectedWarehouseData.getInstance().setSerialSupportMode(value);
			}
			rs2.close();
		}
		_statement.close();



		return null;

	}

}
