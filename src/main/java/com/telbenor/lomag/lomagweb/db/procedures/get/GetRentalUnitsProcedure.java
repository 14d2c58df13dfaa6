/*
 * Loads every row of dbo.RentalUnits, sorted by name, into RentalUnits objects holding id, name,
 * minutes and the FullUnits and IsDefault flags. executeProcedure returns null, so callers run it
 * and then read the list through getGetRentalUnitsList. Each run replaces the list. Rows that fail
 * to map are logged and skipped. Both the result set and the statement are closed in a finally
 * block.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.RentalUnits;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetRentalUnitsProcedure implements Procedure {

    private String key;
    private ArrayList<RentalUnits> rentalUnitsArrayList = new ArrayList<>();

    private PreparedStatement _statement;

    private static String SELECT_RentalUnits_STATEMENT = "SELECT * FROM dbo.RentalUnits ORDER BY Name ASC";

    public GetRentalUnitsProcedure() {
        super();
    }

    public GetRentalUnitsProcedure(String key) {
        super();
        this.key = key;
    }

    public ResultSet executeProcedure(Connection connection) throws SQLException {

        Log.e("GetRentalUnitsProcedure SELECT_RentalUnits_STATEMENT ", SELECT_RentalUnits_STATEMENT);
        // Preparing happens outside the try, so a failure here leaves no statement for the finally
        // block to close.
        _statement = connection.prepareStatement(SELECT_RentalUnits_STATEMENT);

        // rs is declared before the try so that the finally block can reach it and close it.
        ResultSet rs = null;
        try {
        rs = _statement.executeQuery();

        RentalUnits rentalUnits;

        // A new list on each run means repeated calls do not pile up duplicate units.
        rentalUnitsArrayList = new ArrayList<>();

        if (rs != null) {

            while (rs.next()) {

                // Only this row is lost when a column read fails. Later rows are still mapped.
                try {

                    rentalUnits = new RentalUnits();

                    rentalUnits.set_idRentalUnit(rs.getInt("IDRentalUnit"));
                    rentalUnits.set_name(rs.getString("Name"));
                    rentalUnits.set_minutes(rs.getInt("Minutes"));
                    rentalUnits.set_fullUnits(rs.getBoolean("FullUnits"));
                    rentalUnits.set_isDefault(rs.getBoolean("IsDefault"));

                    Log.e("GetRentalUnitsProcedure RentalUnits.get_name() ", String.valueOf(rentalUnits.get_name()));

                    rentalUnitsArrayList.add(rentalUnits);
                } catch (Exception e) {
                    Log.e("GetRentalUnitsProcedure ", e.toString());
                }
            }
        }
        } finally {
            // rs stays null when executeQuery throws, so this check keeps the finally block from
            // throwing a NullPointerException.
            if (rs != null) {
                rs.close();
            }
            _statement.close();
        }
        return null;

    }

    /**
     * Holds an empty list until the first run, and after that the rows from the latest run.
     */
    public ArrayList<RentalUnits> getGetRentalUnitsList() {
        return rentalUnitsArrayList;
    }

}
