/*
 * Reads the 'WarehouseLocations' setting and records in the SelectedWarehouseData singleton
 * whether location support is on, then returns null.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetLocationSupportProcedure implements Procedure {
    private static final String SELECT_LOCATION_SUPPORT_STATEMENT =
            "SELECT Wartosc, IDUstawienia, Nazwa FROM dbo.Ustawienia WHERE Nazwa = 'WarehouseLocations'";
    private PreparedStatement preparedStatement;

    @Override
    public Object executeProcedure(Connection connection) throws SQLException {
        preparedStatement = connection.prepareStatement(SELECT_LOCATION_SUPPORT_STATEMENT);
        // Starts empty, so a missing setting row turns support off.
        String support = "";
        try (ResultSet resultSet = preparedStatement.executeQuery()) {
            // If the setting appears more than once, only the first row is read.
            if (resultSet.next()) {
                support = resultSet.getString("Wartosc");
            }
        } finally {
            preparedStatement.close();
        }
        // The comparison ignores case, so "TAK" or "Tak" also turn support on, and any other value
        // turns it off.
        if (support.toLowerCase().equals("tak")) {
            SelectedWarehouseData.getInstance().setSupportLocation(true);
        } else {
            SelectedWarehouseData.getInstance().setSupportLocation(false);
        }
        return null;
    }
}
