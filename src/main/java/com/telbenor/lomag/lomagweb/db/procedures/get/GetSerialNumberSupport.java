/*
 * Counts the serial numbers recorded for a given item. It joins dbo.SerialNumbers to
 * stock-movement elements (ElementRuchuMagazynowego) on their element id and filters on the item's
 * IDTowaru. The count comes back as an Integer. A count above zero shows the item has serials on
 * record.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetSerialNumberSupport implements Procedure {

	private int itemId;

	public GetSerialNumberSupport(int itemId) {
		this.itemId = itemId;
	}

	@Override
	public Integer executeProcedure(Connection connection) throws SQLException {

		// itemId is an int written in with %d, so the query text holds only its decimal digits.
		PreparedStatement statement = connection
				.prepareStatement(String
						.format("select count(IDSerialNumber) from dbo.SerialNumbers s inner join dbo.ElementRuchuMagazynowego e on "
								+ "e.IDElementuRuchuMagazynowego = s.IDElementuRuchuMagazynowego where e.IDTowaru = "
								+ "%d;", itemId));

		try {
			ResultSet rs = statement.executeQuery();
			if (rs.next()) {
				// A COUNT query returns a row even with no matches, giving 0. The column is read
				// as text and parsed into an Integer.
				return Integer.valueOf(rs.getString(1));
			}
		} finally {
			statement.close();
		}
		// Reached only when the query returns no row. The method then logs and returns 0.
		Log.i(LomagApplication.APP_TAG,
				"GetSerialNumberSupport: I am unable to obtain SerialNumberSupport for Towar");
		return 0;

	}

}
