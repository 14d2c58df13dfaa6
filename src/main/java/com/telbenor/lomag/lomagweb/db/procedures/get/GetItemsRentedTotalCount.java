/*
 * Sums, for one item, the signed quantities of stock movements that are dated before a given date
 * and whose base document type is 25 or 26, optionally limited to one counterparty, and keeps the
 * negated sum. The constructor captures the filter values and executeProcedure runs the query and
 * stores the total. getRented_item_total reads it afterwards, so the getter only holds a result
 * after execution. executeProcedure always returns null.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class GetItemsRentedTotalCount implements Procedure {

    private Date document_date;
    private String account_ID;

    /**
     * The sum is negated, with Operator acting as each movement's sign: a quantity of 3 with
     * Operator -1 and a quantity of 1 with Operator 1 give -(-3 + 1) = 2. The third and fourth
     * placeholders both take the account ID, so a null ID turns the counterparty filter off.
     */
    private String str_GetItemsRentedTotalCount="select -SUM(e.ilosc * r.Operator) " +
            " FROM ElementRuchuMagazynowego e " +
            " INNER JOIN RuchMagazynowy r ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego " +
            " WHERE dbo.GetBaseDocumentTypeID(r.IDRodzajuRuchuMagazynowego) IN (25, 26) " +
            " AND e.IDTowaru = ? " +
            " AND r.Data < ? " +
            " AND (? IS NULL OR ? = r.IDKontrahenta)";

    private int selected_item_ID;

    /**
     * Stays 0 when the query fails, is never run, or matches no rows, since SUM over no rows
     * yields SQL NULL and getDouble reads that as 0.
     */
    private double rented_item_total=0;

    public GetItemsRentedTotalCount() {

    }

    public GetItemsRentedTotalCount(int selected_item_ID, Date document_date, String account_ID) {

        this.selected_item_ID = selected_item_ID;
        this.document_date = document_date;
        this.account_ID = account_ID;
    }

    @Override
    public Object executeProcedure(Connection connection) throws SQLException {

        Log.e("GetItemsRentedTotalCount str_GetItemsRentedTotalCount ", str_GetItemsRentedTotalCount);
            PreparedStatement preparedStatement = null;
            try {
                Log.e("GetItemsRentedTotalCount document_date ", Constants_Data.dateFormatter.format(document_date));
                Log.e("GetItemsRentedTotalCount selected_item_ID ", ""+selected_item_ID);

                preparedStatement = connection.prepareStatement(
                        str_GetItemsRentedTotalCount
                );
                preparedStatement.setInt(1, selected_item_ID);
                // The date is bound as formatted text rather than a Timestamp, so the comparison
                // r.Data < ? relies on the database converting that string.
                preparedStatement.setString(2, Constants_Data.dateFormatter.format(document_date));
                preparedStatement.setString(3, account_ID);
                preparedStatement.setString(4, account_ID);

                ResultSet resultSet = preparedStatement.executeQuery();

                // SUM without GROUP BY returns exactly one row, so a single next() is enough.
                if (resultSet.next()) {
                    rented_item_total = resultSet.getDouble(1);
                    Log.e("GetItemsRentedTotalCount rented_item_total ", ""+rented_item_total);
                }

            }catch (Exception e){
                // Any exception from binding, formatting or the query is logged and swallowed
                // here, so callers get the previous total (0 on a fresh instance) instead of an
                // error.
                Log.e("GetItemsRentedTotalCount executeProcedure ",""+e.toString());
            } finally {
                // The statement is closed even after an error, and a failure while closing still
                // propagates as SQLException.
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            }

        return null;
    }

    public double getRented_item_total() {
        return rented_item_total;
    }
}
