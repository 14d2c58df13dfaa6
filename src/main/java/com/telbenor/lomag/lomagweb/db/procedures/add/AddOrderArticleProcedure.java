/*
 * Writes order lines to dbo.OrderLines, one INSERT per line. executeProcedure passes the list
 * given to the constructor to insertOrderLines. For each line, insertOrderLines prepares a fresh
 * statement, logs the values, binds the nine columns in the order of the column list and executes
 * it. The statement is closed in a finally block even when binding or execution throws. An
 * SQLException then ends the loop, so later lines are not written, and earlier ones are not undone
 * here. executeProcedure always returns null.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.OrderLines;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 *  WSTAWIAM POZYCJE ZAMÓWIENIA DO BAZY DANYCH
 */
public class AddOrderArticleProcedure implements Procedure {

    /**
     * The nine placeholders follow the column list, so Remarks is bound at 8 and IDUser at 9.
     */
    private static final String INSERT_OrderLines_STATEMENT = "" +
            "INSERT INTO dbo.OrderLines(Discount,IDOrder,IDItem,Quantity,PriceNet,PriceGross,IDVat,Remarks,IDUser) values(?, ?, ?, ?, ?, ?, ?, ?, ?);";


    /**
     * Holds only the statement for the line being written; it is replaced and closed on each
     * iteration.
     */
    private PreparedStatement _serialStatement;

    private Context context;
    // pozycje zamówienia do wstawienia
    private ArrayList<OrderLines> orderLinesArrayList;
    public AddOrderArticleProcedure(ArrayList<OrderLines> orderLinesArrayList, Context context) {
       this.orderLinesArrayList = orderLinesArrayList;
       this.context = context;
    }

    @Override
    public ResultSet executeProcedure(Connection con) throws SQLException {

        insertOrderLines(con, orderLinesArrayList);
        return null;
    }

    private void insertOrderLines(Connection con, ArrayList<OrderLines> orderLinesArrayList) throws SQLException {

        // A null list inserts nothing, and so does an empty one.
        if(orderLinesArrayList != null){
            Log.e("AddOrderProcedure INSERT_OrderLines_STATEMENT ", INSERT_OrderLines_STATEMENT);
            for(OrderLines orderLines : orderLinesArrayList){
                _serialStatement = con.prepareStatement(INSERT_OrderLines_STATEMENT);
                try {
                // This try guards only the logging: an exception there is logged and binding still
                // goes on.
                try{
                    Log.e("AddOrderProcedure get_idOrder ", orderLines.get_idOrder()+" ");
                    Log.e("AddOrderProcedure get_idItem ", orderLines.get_idItem()+" ");
                    Log.e("AddOrderProcedure get_Quantity ", orderLines.get_Quantity()+" ");
                    Log.e("AddOrderProcedure get_PriceNet ", orderLines.get_PriceNet()+" ");
                    Log.e("AddOrderProcedure get_PriceGross ", orderLines.get_PriceGross()+" ");
                    Log.e("AddOrderProcedure get_idVat ", orderLines.get_idVat()+" ");
                    Log.e("AddOrderProcedure get_idUser ", orderLines.get_idUser()+" ");
                    Log.e("AddOrderProcedure get_Remarks ", orderLines.get_Remarks()+" ");
                }catch (Exception e){
                    Log.e("AddOrderProcedure for inside insertOrder ", e.toString());
                }

                // Discount is bound here but is not among the values logged above.
                _serialStatement.setDouble(1, orderLines.get_discount());
                _serialStatement.setInt(2, orderLines.get_idOrder());
                _serialStatement.setInt(3, orderLines.get_idItem());
                _serialStatement.setDouble(4, orderLines.get_Quantity());
                _serialStatement.setDouble(5, orderLines.get_PriceNet());
                _serialStatement.setDouble(6, orderLines.get_PriceGross());
                _serialStatement.setInt(7, orderLines.get_idVat());
                _serialStatement.setString(8, orderLines.get_Remarks());
                _serialStatement.setInt(9, orderLines.get_idUser());

                _serialStatement.execute();
                } finally {
                    // Runs whether execute succeeded or threw, so each per-line statement is
                    // released before the next one is prepared or before the exception leaves the
                    // method.
                    _serialStatement.close();
                }
            }
        }
    }
}
