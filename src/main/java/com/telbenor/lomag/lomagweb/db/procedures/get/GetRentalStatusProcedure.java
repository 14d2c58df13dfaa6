/*
 * Loads every row of dbo.RentalStatus, sorted by name, into RentalStatus objects. executeProcedure
 * reads the result set itself and returns null, so callers call it first and then read the list
 * through getGetRentalStatusList. Each run replaces the list. A row that fails to map is logged
 * and skipped instead of ending the load.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.RentalStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetRentalStatusProcedure implements Procedure {

    private String key;
    private ArrayList<com.telbenor.lomag.lomagweb.db.toobjects.RentalStatus> rentalStatusArrayList = new ArrayList<>();

    private PreparedStatement _statement;

    private static String SELECT_RentalStatus_STATEMENT = "SELECT * FROM dbo.RentalStatus ORDER BY Name ASC";

    public GetRentalStatusProcedure() {
        super();
    }

    public GetRentalStatusProcedure(String key) {
        super();
        this.key = key;
    }

    public ResultSet executeProcedure(Connection connection) throws SQLException {

        Log.e("GetRentalStatusProcedure SELECT_RentalStatus_STATEMENT ", SELECT_RentalStatus_STATEMENT);
         // The statement is prepared before the try, so if preparing throws there is nothing for
         // the finally block to close.
         _statement = connection.prepareStatement(SELECT_RentalStatus_STATEMENT);
        try {

        ResultSet rs = _statement.executeQuery();

        RentalStatus rentalStatus;

        // A new list is made here, so a second run returns only that run's rows and does not add
        // them to the earlier ones.
        rentalStatusArrayList = new ArrayList<>();

        if (rs != null) {

            while (rs.next()) {

                // The per-row try lets a bad column read drop only that row; an SQLException from
                // rs.next() still leaves the method.
                try {

                    rentalStatus = new RentalStatus();

                    rentalStatus.set_idRentalStatus(rs.getInt("IDRentalStatus"));
                    rentalStatus.set_name(rs.getString("Name"));
                    rentalStatus.set_setUpAction(rs.getInt("SetUpAction"));

                    Log.e("GetRentalStatusProcedure RentalStatus.get_name() ", String.valueOf(rentalStatus.get_name()));

                    rentalStatusArrayList.add(rentalStatus);
                } catch (Exception e) {
                    Log.e("GetRentalStatusProcedure ", e.toString());
                }
            }
        }
        } finally {
            // This runs whether the query or the loop throws or not. Under JDBC, closing the
            // statement also closes its open result set.
            _statement.close();
        }
        return null;

    }

    /**
     * Returns an empty list, not null, before executeProcedure has run.
     */
    public ArrayList<RentalStatus> getGetRentalStatusList() {
        return rentalStatusArrayList;
    }

}
