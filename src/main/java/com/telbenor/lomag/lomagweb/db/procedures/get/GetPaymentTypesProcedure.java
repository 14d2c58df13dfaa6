/*
 * Loads every payment type, sorted by Name ascending, into a list that callers read through
 * getPaymentTypesList after executeProcedure. executeProcedure itself returns null. Each row is
 * mapped into a PaymentTypes object. A row that fails to map is logged and skipped, and the rest
 * continue.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.PaymentTypes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetPaymentTypesProcedure implements Procedure {
    /**
     * ORDER BY Name ASC gives the list its alphabetical order, so callers receive the entries in
     * name order.
     */
    private static String SELECT_PaymentTypes_STATEMENT = "SELECT * FROM dbo.PaymentTypes ORDER BY Name ASC";

    private PreparedStatement _statement;

    private String key;


    /**
     * Returns the list from the most recent executeProcedure call, or an empty list before the
     * first call.
     */
    public ArrayList<PaymentTypes> getPaymentTypesList() {
        return paymentTypes_list;
    }

    private ArrayList<PaymentTypes> paymentTypes_list = new ArrayList<PaymentTypes>();


    public GetPaymentTypesProcedure(String key) {

        this.key = key;
    }

    public GetPaymentTypesProcedure() {

    }


    @Override
    public ResultSet executeProcedure(Connection c) throws SQLException {
        Log.e("GetPaymentTypesProcedure SELECT_PaymentTypes_STATEMENT ", GetPaymentTypesProcedure.SELECT_PaymentTypes_STATEMENT);
        _statement = c.prepareStatement(GetPaymentTypesProcedure.SELECT_PaymentTypes_STATEMENT);
        try {
        ResultSet s = _statement.executeQuery();


        // The list is replaced rather than cleared, so references taken from earlier runs are not
        // changed.
        paymentTypes_list = new ArrayList<PaymentTypes>();
        if (s != null) {
            while (s.next()) {

                // An exception on any column other than Created or Modified drops the whole row
                // and is logged.
                try {
                    PaymentTypes paymentTypes = new PaymentTypes();
                    paymentTypes.set_id(s.getInt("IDPaymentType"));
                    paymentTypes.set_name(s.getString("Name"));
                    paymentTypes.set_isDefault(s.getBoolean("IsDefault"));

                    // Created and Modified are guarded separately, so a failure reading them still
                    // keeps the row.
                    try {
                        paymentTypes.set_created(s.getString("Created"));
                    } catch (Exception e) {
                        Log.e("GetPaymentTypesProcedure PaymentTypes_Created ", "Created");
                    }

                    try {
                        paymentTypes.set_modified(s.getString("Modified"));
                    } catch (Exception e) {
                        Log.e("GetPaymentTypesProcedure PaymentTypes_Created ", "Created");
                    }
                    // An SQL NULL in Days reads as 0 under JDBC getInt rules.
                    paymentTypes.set_Days(s.getInt("Days"));
                    paymentTypes_list.add(paymentTypes);

                } catch (Exception e) {

                    Log.e("GetPaymentTypesProcedure ", e.toString());
                }

            }
        }
        } finally {
            // Closing the statement also closes its result set.
            _statement.close();
        }
        // Always null; results are exposed only through getPaymentTypesList.
        return null;
    }


}
