/*
 * Lists the warehouses the logged-in user is allowed to use and returns them as Warehouse objects.
 * The user id comes from DefaultDataMemory and is bound as the query's only parameter. A warehouse
 * is listed only when UprawnieniaDoMagazynow holds a row for that user with Uprawniony = 1.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.content.Context;

import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetWarehouseIdsProcedure implements Procedure {

	/**
	 * The WHERE clause tests columns from the joined permission table. Rows without a match have
	 * NULLs there and fail the test, so the LEFT JOIN behaves like an inner join.
	 */
	private static final String SELECT_STOCK_STATEMENT = "SELECT dbo.Magazyn.IDMagazynu, Nazwa, Symbol "
			+ " FROM dbo.Magazyn LEFT JOIN dbo.UprawnieniaDoMagazynow ON "
			+ "  dbo.Magazyn.IDMagazynu = dbo.UprawnieniaDoMagazynow.IDMagazynu "
			+ " WHERE IDUzytkownika = ? AND Uprawniony = 1";

	private PreparedStatement _statement;
	private Context context;

	public GetWarehouseIdsProcedure(Context context) {
		this.context = context;
	}
	
	@Override
	public Object executeProcedure(Connection connection) throws SQLException {

		_statement = connection.prepareStatement(SELECT_STOCK_STATEMENT);
		try {
			DefaultDataMemory defaultDataMemory = new DefaultDataMemory(context);
			// The logged-in user's id must already be stored in DefaultDataMemory, because it
			// fills the single ? placeholder.
			_statement.setInt(1, defaultDataMemory.getLoggedUserId());

			ResultSet rs = _statement.executeQuery();

			ArrayList<Warehouse> warehouses = new ArrayList<>();

			if (rs != null) {
				try {
					while (rs.next()) {

						int id = rs.getInt(1);
						String displayName = rs.getString(2);
						String symbol = rs.getString("Symbol");
						// Only id, name and symbol come from the query. The other fields are set
						// to null and false.
						Warehouse warehouse = new Warehouse(id, displayName, null, null, symbol, false);
						warehouses.add(warehouse);
					}
				} finally {
					rs.close();
				}
			}

			// Returning inside the try still runs the finally block, so the statement is closed
			// after the list has been built.
			return warehouses;
		} finally {
			_statement.close();
		}
	}
}
