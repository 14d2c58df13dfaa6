/*
 * Loads every order status, sorted by name, into a list of OrderStatus objects with id, name,
 * setup flags and, when readable, created and modified values. executeProcedure returns null and
 * stores the list for getGetOrderStatusList. Rows that cannot be mapped are logged and dropped
 * instead of failing the call.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.OrderStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetOrderStatusProcedure implements Procedure {

    /**
     * Sorted by Name so the list keeps alphabetical order.
     */
    private static String SELECT_OrderStatus_STATEMENT = "SELECT * FROM dbo.OrderStatus ORDER BY Name ASC";

    private String str_key;

    private PreparedStatement _statement;
    private ArrayList<OrderStatus> orderStatusArrayList = new ArrayList<OrderStatus>();


    public GetOrderStatusProcedure() {

    }

    public GetOrderStatusProcedure(String str_key) {
        // Kept only as state; the query has no placeholder for it.
        this.str_key = str_key;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        Log.e("GetOrderStatusProcedure SELECT_OrderStatus_STATEMENT ", SELECT_OrderStatus_STATEMENT);

        _statement = connection.prepareStatement(SELECT_OrderStatus_STATEMENT);
        try {
        ResultSet rs = _statement.executeQuery();
        // A new list per run replaces any earlier one.
        orderStatusArrayList = new ArrayList<OrderStatus>();

        if (rs != null) {
            while (rs.next()) {

                // A failure on a required column skips just that row; the loop continues.
                try {
                    OrderStatus orderStatus = new OrderStatus();
                    orderStatus.set_id(rs.getInt("IDOrderStatus"));
                    orderStatus.set_name(rs.getString("Name"));
                    orderStatus.set_setupAction(rs.getInt("SetupAction"));
                    // The two timestamps are optional: a read error is logged and leaves the field
                    // unset.
                    try {
                        orderStatus.set_created(rs.getString("Created"));
                    } catch (Exception e) {
                        String str_OrderStatus_Modified = "Created";
                        Log.e("GetOrderStatusProcedure OrderStatus_Modified ", str_OrderStatus_Modified);
                    }
                    try {
                        orderStatus.set_modified(rs.getString("Modified"));
                    } catch (Exception e) {
                        String str_OrderStatus_Modified = "Modified";
                        Log.e("GetOrderStatusProcedure OrderStatus_Modified ", str_OrderStatus_Modified);
                    }

                    orderStatusArrayList.add(orderStatus);
                } catch (Exception ex) {

                    Log.e("GetOrderStatusProcedure ", ex.toString());
                }
            }
        }

        } finally {
            // Closing the statement also closes its result set.
            _statement.close();
        }

        // The data is handed back through the getter, not through this return value.
        return null;
    }


    public ArrayList<OrderStatus> getGetOrderStatusList() {
        return orderStatusArrayList;
    }
}
