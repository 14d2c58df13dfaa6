/*
 * Searches stock in the selected warehouse for items whose location code contains the given
 * location's code, returning at most the first 200 rows sorted by item name. executeProcedure
 * binds the warehouse, the search pattern and the row range. It maps each row into a StockItem
 * with its unit, lot number, location code and expiration date, and stores them in a list that
 * getItems returns afterwards. getItems returns null until executeProcedure has run, and
 * executeProcedure itself always returns null. The join with Towar excludes archived articles.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.MeasureUnit;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;

public class GetItemByLocationProcedure implements Procedure {
    /**
     * The inner query numbers rows by item name starting at 1, and the outer WHERE keeps a window
     * of them; with bounds 0 and 200 this yields rows 1 to 200. Converting the expiration date to
     * text in style 103 and back drops the time of day.
     */
    private static final String SELECT_STOCK_ITEMS_LOCATION_SEARCH_STATEMENT =
            "SELECT * FROM \n" +
            "(SELECT \n" +
            " ROW_NUMBER() OVER (ORDER BY s.Nazwa) AS RowNum, s.IDTowaru, s.Nazwa as 'Name',s.KodKreskowy as 'Code', s.ilosc as 'Stock',s.Jednostka as 'Unit',LocationCode as 'loation code', s.NumerSerii as 'lot number', CONVERT(DateTime, CONVERT(Char, s.DataWaznosci, 103), 103) as 'expiration date'" +
            " FROM StanySzczegolowo(getDate()) s " +
            "INNER JOIN Towar t WITH (NOLOCK) ON t.IDTowaru = s.IDTowaru " +
            "WHERE s.IDMagazynu = ? " +
            "AND t.archiwalny=0 " +
            "AND LocationCode LIKE (?) ) AS stock " +
            "WHERE RowNum BETWEEN ? AND ?";
    private LinkedList<StockItem> items;
    private Location location;
    private PreparedStatement statement;
    private int mode;
    private Context context;

    public GetItemByLocationProcedure(Location location, int mode, Context cont) {
        this.location = location;
        this.mode = mode;
        context = cont;
    }

    @Override
    public Object executeProcedure(Connection connection) throws SQLException {
        Log.e(LomagApplication.APP_TAG, "GetItemByLocationProcedure: " + SELECT_STOCK_ITEMS_LOCATION_SEARCH_STATEMENT);
        statement = connection.prepareStatement(SELECT_STOCK_ITEMS_LOCATION_SEARCH_STATEMENT);
        try {
        statement.setInt(1, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
        // The code is wrapped in % wildcards for a substring match: code A1 becomes %A1% and also
        // matches A10 or BA1.
        statement.setString(2, "%" + location.getCode() + "%");
        statement.setInt(3, 0);
        statement.setInt(4, 200);
        ResultSet resultSet = statement.executeQuery();
        items = new LinkedList<>();
        if (resultSet != null) {
            while (resultSet.next()) {
                int idItem = resultSet.getInt(StockItem.ID_NAME);
                String itemBarcode = resultSet.getString("Code");
                String itemName = resultSet.getString("Name");
                StockItem stockItem = new StockItem();
                stockItem.setId(idItem);
                stockItem.setName(itemName);
                stockItem.setBarcode(itemBarcode);

                // Stock is read as a BigDecimal and narrowed to double. No per-row catch surrounds
                // this loop, so an exception here, such as one from a null Stock, ends the loop
                // and propagates after the statement is closed.
                double stock_item_availability = resultSet.getBigDecimal("Stock").doubleValue();
                String location_code = resultSet.getString("loation code");
                String lot_number = resultSet.getString("lot number");
                stockItem.setLoation_code(location_code);
                stockItem.setLot_number(lot_number);
                // No price is queried, so every item gets an initial price of 0.0, and the stock
                // level becomes its initial state.
                stockItem.setInitialPrice(0.0);

                stockItem.setInitialState(stock_item_availability);
                stockItem.setArchiv(false);

                Timestamp timestamp = null;
                try{
                    timestamp = resultSet.getTimestamp("expiration date");
                }catch (Exception e) {
                    Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure getTimestamp " + e.toString());
                }

                try {
                    // The date is reset to null first, so a missing or unreadable date leaves the
                    // item without an expiration date.
                    stockItem.setExpiration_date(null);
                    if (timestamp != null) {
                        stockItem.setExpiration_date( new Date(timestamp.getTime()));
                    }
                }catch (Exception e) {
                    Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure setExpiration_date " + e.toString());
                }

                String measureUnit = resultSet.getString("Unit");
                MeasureUnit mU = new MeasureUnit();
                mU.setName(measureUnit);
                stockItem.setMeassureUnit(mU);
                items.add(stockItem);
            }
        }

        } finally {
            // Closing the statement also closes its result set.
            statement.close();
        }

        return null;
    }

    public LinkedList<StockItem> getItems() {
        return items;
    }
}
