/*
 * Fetches one order status whose SetupAction has its lowest bit set, copying id, name, flags and
 * optional timestamps into an OrderStatus. executeProcedure always returns null and leaves its
 * result in a list read back through getGetOrderStatusList. A row that fails to map is logged and
 * skipped, so the list ends up with zero or one entry.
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

public class GetOrderStatusDefaultProcedure implements Procedure {

    /**
     * "SetupAction & 1" keeps rows with bit value 1 set; TOP 1 without ORDER BY takes whichever
     * such row the server returns first.
     */
    private static String SELECT_OrderStatus_STATEMENT = "SELECT TOP 1 * FROM dbo.OrderStatus WHERE (SetupAction & 1) > 0";
    private String str_key;
    private PreparedStatement _statement;
    private ArrayList<OrderStatus> orderStatusArrayList = new ArrayList<OrderStatus>();


    public GetOrderStatusDefaultProcedure() {
    }

    public GetOrderStatusDefaultProcedure(String str_key) {
        // The key is stored but the query takes no parameter.
        this.str_key = str_key;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        Log.e("GetOrderStatusDefaultProcedure SELECT_OrderStatus_STATEMENT ", SELECT_OrderStatus_STATEMENT);

        _statement = connection.prepareStatement(SELECT_OrderStatus_STATEMENT);
        ResultSet rs = null;
        try {
        rs = _statement.executeQuery();
        // Replaced on each run, dropping any earlier result.
        orderStatusArrayList = new ArrayList<OrderStatus>();

        if (rs != null) {
            while (rs.next()) {

                // Any failure while mapping a row is logged and that row left out, and the loop
                // goes on.
                try {
                    OrderStatus orderStatus = new OrderStatus();
                    orderStatus.set_id(rs.getInt("IDOrderStatus"));
                    orderStatus.set_name(rs.getString("Name"));
                    orderStatus.set_setupAction(rs.getInt("SetupAction"));
                    Log.e("GetOrderStatusDefaultProcedure orderStatus.get_name() ", String.valueOf(orderStatus.get_name()));
                    // Created and Modified are read on their own, so a missing column only leaves
                    // that field unset and the status is still added.
                    try {
                        orderStatus.set_created(rs.getString("Created"));
                    } catch (Exception e) {
                        String str_OrderStatus_Modified = "Modified";
                        Log.e("GetOrderStatusDefaultProcedure OrderStatus_Modified ", str_OrderStatus_Modified);
                    }
                    try {
                        orderStatus.set_modified(rs.getString("Modified"));
                    } catch (Exception e) {
                        String str_OrderStatus_Modified = "Modified";
                        Log.e("GetOrderStatusDefaultProcedure OrderStatus_Modified ", str_OrderStatus_Modified);
                    }
                    orderStatusArrayList.add(orderStatus);
                } catch (Exception ex) {
                    Log.e("GetOrderStatusDefaultProcedure ", ex.toString());
                }
            }
        }

        } finally {
            // Result set and statement are closed even when the query throws.
            if (rs != null) rs.close();
            _statement.close();
        }

        return null;
    }


    public ArrayList<OrderStatus> getGetOrderStatusList() {
        // Empty before the first run, never null, because of the field initializer.
        return orderStatusArrayList;
    }
}
