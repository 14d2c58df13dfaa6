/*
 * Computes a proposed unit price for an item. It first reads the valuation-method setting. It then
 * takes the unit price from the first of the item's history rows whose movement kind is 1 or 11,
 * sorted by Data ascending when the setting is "FIFO" and descending otherwise. If there is no
 * history row, it falls back to the item's purchase price from Towar. A missing setting or item
 * row is logged and yields 0.0.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetPWDocumentProposedItemPrice implements Procedure {

    private int itemId;

    public GetPWDocumentProposedItemPrice(int itemId){
        this.itemId = itemId;
    }
    @Override
    public Double executeProcedure(Connection connection) throws SQLException {

        String sql = "SELECT Wartosc FROM Ustawienia WHERE Nazwa = 'MetodaLiczeniaWartosci';";
        ResultSet resultSet = connection.prepareStatement(sql).executeQuery();
        // Starting at 0.0 means each lookup that finds no row leaves the method returning zero.
        Double result = 0.0;
        if(resultSet.next()) {
            String priceMethod = resultSet.getString(1);
            String priceMethodRelatedToTime = "ORDER BY Data ";
            // For example, a setting of "FIFO" yields "ORDER BY Data ASC;", and any other value
            // yields "ORDER BY Data DESC;".
            priceMethodRelatedToTime += priceMethod.equals("FIFO") ? "ASC;" : "DESC;";

            sql = String.format("SELECT CenaJednostkowa FROM HistoriaTowaru(%d) WHERE IDRodzajuRuchuMagazynowego = 1 OR IDRodzajuRuchuMagazynowego = 11 %s", itemId, priceMethodRelatedToTime);
            // The previous query's statement is closed before resultSet is reassigned, because the
            // close after the branches only reaches the last statement.
            resultSet.getStatement().close();
            resultSet = connection.prepareStatement(sql).executeQuery();
            if(resultSet.next()) {
                result = parsePrice(resultSet.getString(1));
            } else {
                sql = String.format("SELECT CenaZakupu FROM Towar WHERE IDTowaru = %d;", itemId);
                resultSet.getStatement().close();
                resultSet = connection.prepareStatement(sql).executeQuery();
                if(resultSet.next()) {
                    result = parsePrice(resultSet.getString(1));
                } else {
                    Log.i(LomagApplication.APP_TAG, "GetPWDocumentProposedItemPrice: I am unable to obtain CenaZakupu from Towar");
                }
            }
        } else {
            Log.i(LomagApplication.APP_TAG, "GetPWDocumentProposedItemPrice: I am unable to obtain MetodaLiczeniaWartosci from Ustawienia");
        }
        resultSet.getStatement().close();
        return result;
    }

    /**
     * A null column becomes 0.0, while text that Double.valueOf cannot parse throws
     * NumberFormatException to the caller.
     */
    private static Double parsePrice(String value) {
        return value == null ? 0.0 : Double.valueOf(value);
    }
}
