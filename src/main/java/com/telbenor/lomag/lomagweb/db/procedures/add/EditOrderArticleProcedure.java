/*
 * Updates existing order lines in the database, one UPDATE per OrderLines object, keyed by each
 * line's IDOrderLine. Each line gets its own prepared statement, which is closed in a finally.
 * executeProcedure delegates to insertOrderLines and always returns null.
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

public class EditOrderArticleProcedure implements Procedure {


    /**
     * Ten placeholders: nine SET values, in the order they are bound below, followed by the
     * IDOrderLine key.
     */
    private static final String UPDATE_OrderLines_STATEMENT = " UPDATE dbo.OrderLines SET Discount = ?, IDOrder = ?,IDItem= ?,Quantity= ?,PriceNet= ?,PriceGross= ?,IDVat= ?,Remarks= ?,IDUser= ? where IDOrderLine= ?;";

    private PreparedStatement _serialStatement;
    private ArrayList<OrderLines> orderLinesArrayList;
    private Context context;

    public EditOrderArticleProcedure(ArrayList<OrderLines> orderLinesArrayList, Context context) {
        this.orderLinesArrayList = orderLinesArrayList;
        this.context = context;
    }


    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        insertOrderLines(connection, orderLinesArrayList);

        return null;
    }

    private void insertOrderLines(Connection connection, ArrayList<OrderLines> orderLinesArrayList) throws SQLException {

        // A null list does nothing, and an empty list runs no statements.
        if (orderLinesArrayList != null) {
            String INSERT_SERIAL_STATEMENT   = " UPDATE dbo.OrderLines SET Discount = ?, IDOrder = ?,IDItem= ?,Quantity= ?,PriceNet= ?,PriceGross= ?,IDVat= ?,Remarks= ?,IDUser= ? where IDOrderLine= ?;";
            Log.e("EditOrderArticle",INSERT_SERIAL_STATEMENT);


            for (OrderLines orderLines : orderLinesArrayList) {
                _serialStatement = connection.prepareStatement(UPDATE_OrderLines_STATEMENT);
                try {
                // Any exception raised while logging the field values is caught and logged, so the
                // update below still runs.
                try{
                Log.e("get_idOrder " , orderLines.get_idOrder()+" ");
                Log.e("get_idItem " , orderLines.get_idItem()+" ");
                Log.e("get_Quantity " , orderLines.get_Quantity()+" ");
                Log.e("get_PriceNet " , orderLines.get_PriceNet()+" ");
                Log.e("get_PriceGross " , orderLines.get_PriceGross()+" ");
                Log.e("get_idVat " , orderLines.get_idVat()+" ");
                Log.e("get_idUser " , orderLines.get_idUser()+" ");
                Log.e("get_Remarks " , orderLines.get_Remarks()+" ");


                }catch(Exception ex){
                    Log.e("inside editOrder ", ex.toString());

                }
                // Binding follows the SET order, discount first, with the line id last as the
                // WHERE key.
                _serialStatement.setDouble(1, orderLines.get_discount());
                _serialStatement.setInt(2, orderLines.get_idOrder());
                _serialStatement.setInt(3, orderLines.get_idItem());
                _serialStatement.setDouble(4, orderLines.get_Quantity());
                _serialStatement.setDouble(5, orderLines.get_PriceNet());
                _serialStatement.setDouble(6, orderLines.get_PriceGross());
                _serialStatement.setInt(7, orderLines.get_idVat());
                _serialStatement.setString(8, orderLines.get_Remarks());
                _serialStatement.setInt(9, orderLines.get_idUser());
                _serialStatement.setInt(10, orderLines.get_idOrderLine());


                // Lines are updated one at a time. An exception stops the loop, and lines already
                // updated are not undone here.
                _serialStatement.executeUpdate();
                } finally {
                    _serialStatement.close();
                }
            }

        }
    }

}
