/*
 * Loads one stock item by id into a StockItem that callers read through getGetStockItem after
 * executeProcedure. The copied fields are the id, name, barcode, rental net and gross prices,
 * rental unit id, and net and gross deposits. executeProcedure returns null. The id passed to the
 * constructor is bound as a string parameter. Each value read is also logged.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetRentalPriceDefaultProcedure implements Procedure {
    /**
     * The text ends with "=", and executeProcedure appends "?" to form "... WHERE <id column>=?".
     */
    private static String SELECT_StockItem_STATEMENT = "SELECT * FROM " +
            StockItem.TABLE_NAME + " WHERE " + StockItem.ID_NAME + "=";

    private PreparedStatement _statement;

    private StockItem stockItem;


    /**
     * Returns null before the first run. After a run where no row matched, it returns a new
     * StockItem with default field values.
     */
    public StockItem getGetStockItem() {
        return stockItem;
    }


    private String id;


    /**
     * The id is bound with setString, so it is passed as text for the server to compare against
     * the id column.
     */
    public GetRentalPriceDefaultProcedure(String id) {

        this.id = id;
    }

    public GetRentalPriceDefaultProcedure() {

    }


    @Override
    public ResultSet executeProcedure(Connection c) throws SQLException {

        Log.e("GetRentalPriceDefaultProcedure str_id ", id);
        final String final_url = SELECT_StockItem_STATEMENT+"?";
        Log.e("GetRentalPriceDefaultProcedure SELECT_StockItem_STATEMENT final_url ", final_url);
        _statement = c.prepareStatement(final_url);
        try {
        _statement.setString(1, id);
        ResultSet s = _statement.executeQuery();


        // The object is created before reading, so a run where no row matches still replaces any
        // earlier result.
        stockItem = new StockItem();
        if (s != null) {
            // If several rows match, each one writes into the same object, so the last row's
            // values remain.
            while (s.next()) {

                // An exception on any column is logged; fields set before the failing column keep
                // their new values.
                try {

                    stockItem.setId(s.getInt(StockItem.ID_NAME));
                    stockItem.setName(s.getString(StockItem.NAME_NAME));
                    stockItem.setBarcode(s.getString(StockItem.BARCODE_NAME));
                    // Under JDBC getDouble rules, an SQL NULL in the price and deposit columns
                    // reads as 0.0.
                    stockItem.setRent_Price_net(s.getDouble(StockItem.RentPriceNet));
                    stockItem.setRent_Price_gross(s.getDouble(StockItem.RentPriceGross));
                    stockItem.setRent_Unit_id(s.getInt(StockItem.RentUnitID));
                    stockItem.setRent_Deposit_net(s.getDouble(StockItem.RentDepositNet));
                    stockItem.setRent_Deposit_gross(s.getDouble(StockItem.RentDepositGross));
                    Log.e("GetRentalPriceDefaultProcedure StockItem.get_name() ", "" + stockItem.getId());
                    Log.e("GetRentalPriceDefaultProcedure StockItem.getName() ", "" + stockItem.getName());
                    Log.e("GetRentalPriceDefaultProcedure StockItem.getRent_Deposit_gross() ", "" + stockItem.getRent_Deposit_gross());
                    Log.e("GetRentalPriceDefaultProcedure StockItem.getRent_Deposit_net() ", "" + stockItem.getRent_Deposit_net());
                    Log.e("GetRentalPriceDefaultProcedure StockItem.getRent_Price_gross() ", "" + stockItem.getRent_Price_gross());
                    Log.e("GetRentalPriceDefaultProcedure StockItem.getRent_Price_net() ", "" + stockItem.getRent_Price_net());
                    Log.e("GetRentalPriceDefaultProcedure StockItem.getRent_Unit_id() ", "" + stockItem.getRent_Unit_id());
                } catch (Exception e) {

                    Log.e("GetRentalPriceDefaultProcedure ", e.toString());
                }

            }
        }
        } finally {
            _statement.close();
        }
        // Always null; the item is exposed only through getGetStockItem.
        return null;
    }


}
