/*
 * Reads every unit of measure, id and name, from JednostkaMiary into a list of MeasureUnit.
 * executeProcedure returns null, so callers must run it first and then fetch the list through
 * getUnits.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.ItemElement;
import com.telbenor.lomag.lomagweb.db.toobjects.MeasureUnit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetMeassureUnitsProcedure implements Procedure {

	private static final String SELECT_MEASSURE_UNIT_STATEMENT = "SELECT IDJednostkiMiary, Nazwa FROM dbo.JednostkaMiary";

	private List<ItemElement> units;

	private PreparedStatement _statement;

	@Override
	public ResultSet executeProcedure(Connection connection) throws SQLException {

		_statement = connection.prepareStatement(SELECT_MEASSURE_UNIT_STATEMENT);
		try {
			ResultSet rs = _statement.executeQuery();
			// A fresh list on every run, so earlier results are dropped.
			units = new ArrayList<ItemElement>();

			if (rs != null) {
				try {
					while (rs.next()) {
						int id = rs.getInt(1);
						String name = rs.getString(2);

						MeasureUnit unit = new MeasureUnit();
						unit.setName(name);
						unit.setId(id);
						units.add(unit);
					}
				} finally {
					rs.close();
				}
			}
		} finally {
			_statement.close();
		}

		return null;
	}

	public List<ItemElement> getUnits() {
		// Null until executeProcedure has run at least once.
		return units;
	}

}
