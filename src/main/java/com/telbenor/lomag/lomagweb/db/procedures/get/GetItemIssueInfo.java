/*
 * Works out a default unit price and profit margin for issuing a quantity of one item and returns
 * both in a Result. A settings row decides the path. If it reads Tak, the item's sale price is
 * used with a zero margin. Otherwise the stock value for the quantity is divided by that quantity,
 * and the item's default margin is turned from a percentage into a fraction. Every missing value
 * leads to a Result of zeros rather than an exception.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public class GetItemIssueInfo implements Procedure {
    public static class Result {
        public Result(double unitPrice, double profitMargin) {
            this.unitPrice = unitPrice;
            this.profitMargin = profitMargin;
        }

        public double unitPrice, profitMargin;
    }

    private int itemId;
    private double quantity;

    /**
     * Leaves itemId at 0 and quantity at 0.0, so the non-Tak path returns zeros.
     */
    public GetItemIssueInfo() {

    }

    public GetItemIssueInfo(int itemId, double quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    @Override
    public Result executeProcedure(Connection connection) throws SQLException {
        PreparedStatement preparedStatement = connection.prepareStatement(
                "SELECT Wartosc FROM Ustawienia WHERE Nazwa = 'CenaBranaZKartoteki';");
        try {
        ResultSet resultSet = preparedStatement.executeQuery();
        if (resultSet.next()) {
            String cenaBranaZKartoteki = resultSet.getString(1);
            // A NULL setting returns zeros, and the finally block still closes the statement.
            if (cenaBranaZKartoteki == null) {
                Log.i(LomagApplication.APP_TAG,
                        "GetItemIssueInfo: The value of CenaBranaZKartoteki is NULL in Ustawienia");
                return new Result(0.0, 0.0);
            }

            if (cenaBranaZKartoteki.equals("Tak")) {
                // Each statement is closed before the variable is reused, so the finally block
                // only has to close the last one.
                preparedStatement.close();
                preparedStatement = connection.prepareStatement(String.format(
                        "SELECT CenaSprzedazy FROM Towar WHERE IDTowaru = %d;", itemId));
                resultSet = preparedStatement.executeQuery();
                if (resultSet.next()) {
                    return new Result(resultSet.getDouble(1), 0.0);
                } else {
                    Log.i(LomagApplication.APP_TAG,
                            "GetItemIssueInfo: I am unable to obtain the value of CenaSprzedazy" +
                                    " from Towar");
                    return new Result(0.0, 0.0);
                }
            } else {
                // Returns before the division below, which would otherwise divide by zero.
                if (quantity == 0.0)
                    return new Result(0.0, 0.0);
                preparedStatement.close();
                preparedStatement = connection.prepareStatement(String.format(
                        Locale.US, "SELECT dbo.WartoscTowaruDlaIlosci(%d, %f, GETDATE());",
                        itemId, quantity));
                resultSet = preparedStatement.executeQuery();
                if (resultSet.next()) {
                    double totalValue = resultSet.getDouble(1);
                    preparedStatement.close();
                    preparedStatement = connection.prepareStatement(String.format(
                            "SELECT DomyslnaMarza FROM Towar WHERE IDTowaru = %d;", itemId));
                    resultSet = preparedStatement.executeQuery();
                    if (resultSet.next())
                        return new Result(totalValue / quantity, resultSet.getDouble(1) / 100.0);
                    else {
                        Log.i(LomagApplication.APP_TAG,
                    "GetItemIssueInfo: I am unable to obtain the value of DomyslnaMarza");
                        return new Result(0.0, 0.0);
                    }
                } else {
                    Log.i(LomagApplication.APP_TAG, "GetItemIssueInfo: I am unable to obtain" +
                            " the value of WartoscTowaruDlaIlosci");
                    return new Result(0.0, 0.0);
                }
            }
        } else {
            Log.i(LomagApplication.APP_TAG, "GetItemIssueInfo: I am unable to obtain the value" +
                    " of CenaBranaZKartoteki from Ustawienia");
            return new Result(0.0, 0.0);
        }
        } finally {
            preparedStatement.close();
        }
    }
}
