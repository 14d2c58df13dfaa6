/*
 * Returns the item's purchase price from the Towar table as a Double. The result is 0.0 when the
 * column is null or when no row matches, and the no-match case is also logged. Nested try/finally
 * blocks close the result set first and then the statement, even when reading throws.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetPZDocumentProposedItemPrice implements Procedure {

    private int itemId;

    public GetPZDocumentProposedItemPrice(int itemId){
        this.itemId = itemId;
    }
    @Override
    public Double executeProcedure(Connection connection) throws SQLException {

        String sql = String.format("SELECT CenaZakupu FROM Towar WHERE IDTowaru = %d;", itemId);
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            ResultSet resultSet = statement.executeQuery();
            try {
                Double result = 0.0;
                if(resultSet.next()) {
                    String price = resultSet.getString(1);
                    // Non-numeric text in the column makes Double.valueOf throw
                    // NumberFormatException, which passes through both finally blocks to the
                    // caller.
                    result = price == null ? 0.0 : Double.valueOf(price);
                } else {
                    Log.i(LomagApplication.APP_TAG, "GetPZDocumentProposedItemPrice: I am unable to obtain CenaZakupu from Towar");
                }
                // The value is returned from inside the try, so both finally blocks still run
                // before control leaves the method.
                return result;
            } finally {
                resultSet.close();
            }
        } finally {
            statement.close();
        }
    }
}
