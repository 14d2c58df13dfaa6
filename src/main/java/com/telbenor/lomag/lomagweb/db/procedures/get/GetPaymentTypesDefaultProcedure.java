/*
 * Loads the payment type with IsDefault = 1 into a list. Because the query uses TOP 1, the list
 * holds at most one entry. Callers read it through getPaymentTypesList after executeProcedure,
 * which itself returns null. Each row is mapped column by column into a PaymentTypes object. The
 * result set and statement are closed in a finally block.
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

public class GetPaymentTypesDefaultProcedure implements Procedure {
    private static String SELECT_PaymentTypes_STATEMENT = "SELECT TOP 1 * FROM dbo.PaymentTypes WHERE IsDefault = 1";

    /**
     * The statement is kept in a field for the length of one executeProcedure call and is closed
     * in its finally block.
     */
    private PreparedStatement _statement;

    private String key;


    /**
     * Returns the list built by the latest executeProcedure call, or an empty list if it has not
     * run yet.
     */
    public ArrayList<PaymentTypes> getPaymentTypesList() {
        return paymentTypes_list;
    }

    private ArrayList<PaymentTypes> paymentTypes_list = new ArrayList<PaymentTypes>();


    public GetPaymentTypesDefaultProcedure(String key) {

        this.key = key;
    }

    public GetPaymentTypesDefaultProcedure() {

    }


    @Override
    public ResultSet executeProcedure(Connection c) throws SQLException {
        Log.e("GetPaymentTypesDefaultProcedure SELECT_PaymentTypes_STATEMENT ", GetPaymentTypesDefaultProcedure.SELECT_PaymentTypes_STATEMENT);
        _statement = c.prepareStatement(GetPaymentTypesDefaultProcedure.SELECT_PaymentTypes_STATEMENT);
        ResultSet s = null;
        try {
        s = _statement.executeQuery();


        // A new list is made on each run, so a list obtained from an earlier getPaymentTypesList
        // call keeps its old contents.
        paymentTypes_list = new ArrayList<PaymentTypes>();
        if (s != null) {
            while (s.next()) {

                // A failure while mapping a row is logged and that row is skipped, while the loop
                // goes on to the next row.
                try {
                    PaymentTypes paymentTypes = new PaymentTypes();
                    paymentTypes.set_id(s.getInt("IDPaymentType"));
                    paymentTypes.set_name(s.getString("Name"));
                    paymentTypes.set_isDefault(s.getBoolean("IsDefault"));
                    Log.e("GetPaymentTypesDefaultProcedure paymentTypes.get_name() ", String.valueOf(paymentTypes.get_name()));
                    // Created and Modified are read in their own try blocks, so a failure there
                    // leaves that field unset but the row is still added.
                    try {
                        paymentTypes.set_created(s.getString("Created"));
                    } catch (Exception e) {
                        Log.e("GetPaymentTypesDefaultProcedure PaymentTypes_Created ", "Created");
                    }

                    try {
                        paymentTypes.set_modified(s.getString("Modified"));
                    } catch (Exception e) {
                        Log.e("GetPaymentTypesDefaultProcedure PaymentTypes_Created ", "Created");
                    }
                    // By JDBC rules, getInt returns 0 for an SQL NULL, so a payment type without
                    // Days is stored with 0.
                    paymentTypes.set_Days(s.getInt("Days"));
                    paymentTypes_list.add(paymentTypes);

                } catch (Exception e) {

                    Log.e("GetPaymentTypesDefaultProcedure ", e.toString());
                }

            }
        }
        } finally {
            // s is still null here if executeQuery threw, so only the statement is closed in that
            // case.
            if (s != null) {
                s.close();
            }
            _statement.close();
        }
        // Always null; the data reaches the caller only through getPaymentTypesList.
        return null;
    }


}
