/*
 * Loads one rental status whose SetUpAction has its lowest bit set into a list. Callers read the
 * list through getGetRentalStatusList after executeProcedure, which returns null. Each row is
 * mapped to a RentalStatus with its id, name and SetUpAction. A row that fails to map is logged
 * and skipped.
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

public class GetRentalStatusDefaultProcedure implements Procedure {
    /**
     * The bitwise test keeps rows whose SetUpAction has bit 1 set. For example, 5 (binary 101) & 1
     * = 1 passes, while 4 & 1 = 0 is excluded. Since there is no ORDER BY, TOP 1 leaves the choice
     * among matching rows to the server.
     */
    private static String SELECT_RentalStatus_STATEMENT = "SELECT TOP 1 * FROM dbo.RentalStatus WHERE (SetUpAction & 1) > 0";

    private PreparedStatement _statement;

    private String key;


    /**
     * Returns the list from the latest run, holding at most one entry because of TOP 1, or an
     * empty list before the first run.
     */
    public ArrayList<RentalStatus> getGetRentalStatusList() {
        return rentalStatusArrayList;
    }

    private ArrayList<RentalStatus> rentalStatusArrayList = new ArrayList<RentalStatus>();


    public GetRentalStatusDefaultProcedure(String key) {

        this.key = key;
    }

    public GetRentalStatusDefaultProcedure() {

    }


    @Override
    public ResultSet executeProcedure(Connection c) throws SQLException {
        Log.e("GetRentalStatusDefaultProcedure SELECT_RentalStatus_STATEMENT ", GetRentalStatusDefaultProcedure.SELECT_RentalStatus_STATEMENT);
        _statement = c.prepareStatement(GetRentalStatusDefaultProcedure.SELECT_RentalStatus_STATEMENT);
        try {
            ResultSet s = _statement.executeQuery();


            // A new list per run means a reference taken from an earlier run keeps its old
            // contents.
            rentalStatusArrayList = new ArrayList<RentalStatus>();
            if (s != null) {
                while (s.next()) {

                    // A failure while reading a column drops the row before it is added, and the
                    // failure is logged.
                    try {
                        RentalStatus rentalStatus = new RentalStatus();
                        rentalStatus.set_idRentalStatus(s.getInt("IDRentalStatus"));
                        rentalStatus.set_name(s.getString("Name"));
                        rentalStatus.set_setUpAction(s.getInt("SetUpAction"));
                        rentalStatusArrayList.add(rentalStatus);
                        Log.e("GetRentalStatusDefaultProcedure RentalStatus.get_name() ", "" + rentalStatus.get_name());

                    } catch (Exception e) {

                        Log.e("GetRentalStatusDefaultProcedure ", e.toString());
                    }

                }
                // The result set is closed here on the normal path; the finally block always
                // closes the statement.
                s.close();
            }
        } finally {
            _statement.close();
        }
        return null;
    }


}
