/*
 * Reads, for each stock item in a list, the quantity that StanyWDniu reports for a given date and
 * caches it in a map keyed by item ID. A constructor takes either one item, wrapped in a new list,
 * or a whole list. executeProcedure then issues one query per item and returns null. getTotalCount
 * looks up the cached value and returns 0 for items that have no row.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class GetItemsTotalCount implements Procedure {

    private Date maxDate;
    private List<StockItem> items;
    /**
     * Filled by executeProcedure, and an item whose query returned no row gets no entry at all
     * rather than a 0.
     */
    private HashMap<Integer, Double> itemIdToTotalCount = new HashMap<>();
    private HashMap<Integer, Double> itemIdToPrice = new HashMap<>();

    /**
     * The date is bound as the first parameter and the item ID as the second, and only the first
     * returned row is read.
     */
    private String str_GetItemsTotalCount="select ilosc from StanyWDniu(?) where IdTowaru = ?;";

    public GetItemsTotalCount(StockItem item, Date maxDate) {
        this.maxDate = maxDate;
        items = new ArrayList<>();
        items.add(item);
    }

    public GetItemsTotalCount (List<StockItem> items, Date maxDate) {
        this.maxDate = maxDate;
        this.items = items;
    }

    @Override
    public Object executeProcedure(Connection connection) throws SQLException {

        Log.e("GetItemsTotalCount str_GetItemsTotalCount ", str_GetItemsTotalCount);

        // A separate statement is prepared and closed for each item, so N items cost N database
        // round trips.
        for (StockItem item : items) {

            // Exceptions from this logging alone are swallowed and do not stop the loop.
            try {
                Log.e("GetItemsTotalCount str_GetItemsTotalCount ", Constants_Data.dateFormatter.format(maxDate));
                Log.e("GetItemsTotalCount item.getId() ", ""+item.getId());

            }catch (Exception e){}

            PreparedStatement preparedStatement = connection.prepareStatement(
                    str_GetItemsTotalCount
            );
            try {
                preparedStatement.setString(1, Constants_Data.dateFormatter.format(maxDate));
                preparedStatement.setInt(2, item.getId());

                ResultSet resultSet = preparedStatement.executeQuery();
                // The nested finally blocks close the result set before the statement, even when
                // reading fails.
                try {
                    if (resultSet.next()) {
                        // A duplicate item in the list overwrites the same key with the same
                        // query's result.
                        itemIdToTotalCount.put(item.getId(), resultSet.getDouble(1));
                    }
                } finally {
                    resultSet.close();
                }
            } finally {
                preparedStatement.close();
            }

        }

        Log.e("GetItemsTotalCount itemIdToTotalCount ", ""+itemIdToTotalCount.size());

        return null;
    }

    /**
     * Returns the stored price for the ID, or 0 when the map has no entry for it.
     */
    public double getPrice(int id) {
        if (itemIdToPrice.containsKey(id))
            return itemIdToPrice.get(id);
        else
            return 0;
    }

    /**
     * Returns 0 both for unknown IDs and before executeProcedure has run, so 0 cannot tell a zero
     * stock level apart from a missing result.
     */
    public double getTotalCount(int id) {
        if (itemIdToTotalCount.containsKey(id))
            return itemIdToTotalCount.get(id);
        else
            return 0;
    }

    /**
     * Returns the list passed in, or the one-element list built by the single-item constructor,
     * not a copy.
     */
    public List<StockItem> getItems() {
        return items;
    }
}
