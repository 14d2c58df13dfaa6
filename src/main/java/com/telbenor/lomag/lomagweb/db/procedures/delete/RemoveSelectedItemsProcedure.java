/*
 * Deletes each given stock item by id from StockItem's table inside one manual transaction. It
 * returns a Boolean that is true only if every delete and every close succeeded. A failed row is
 * skipped rather than stopping the loop, and the single commit still keeps every row that was
 * deleted.
 */
package com.telbenor.lomag.lomagweb.db.procedures.delete;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class RemoveSelectedItemsProcedure implements Procedure {

    private List<StockItem> itemsToRemove;

    public RemoveSelectedItemsProcedure(List<StockItem> itemsToRemove) {
        this.itemsToRemove = itemsToRemove;
    }

    /**
     * Joins the item ids with commas; for example, ids 3, 7 and 9 give "3,7,9", and an empty list
     * gives an empty string.
     */
    private String createIdListStringFormat(List<StockItem> items) {
        StringBuilder stringBuilder = new StringBuilder();
        for(StockItem item: items) {
            if(stringBuilder.length() > 0) {
                stringBuilder.append(",");
            }
            stringBuilder.append(item.getId());
        }

        return stringBuilder.toString();
    }

    @Override
    public Object executeProcedure(Connection connection) throws SQLException {
        // Autocommit is turned off so that all successful deletes are committed together after the
        // loop.
        connection.setAutoCommit(false);

        // false if at least one item could not be deleted
        boolean success = true;
        for(StockItem item: itemsToRemove) {
            try {
                Log.e(LomagApplication.APP_TAG, "RemoveSelectedItemsProcedure Delete -- execute : "+DELETE_SELECTED_ITEMS_STATEMENT);
                _statement = connection.prepareStatement(DELETE_SELECTED_ITEMS_STATEMENT);
                _statement.setInt(1, item.getId());
                _statement.executeUpdate();
            } catch (SQLException e) {
                // Only this item is skipped; the loop moves on to the next one.
                success = false;
            } finally {
                if (_statement != null) {
                    try {
                        _statement.close();
                    } catch (SQLException e) {
                        success = false;
                    }
                    // Resetting to null matters: if the next prepareStatement throws, the field
                    // stays null and finally does not close an already closed statement.
                    _statement = null;
                }
            }
        }

        // The commit happens even when success is false, so rows deleted before or after a failure
        // are kept.
        connection.commit();
        connection.setAutoCommit(true);

        // Returned as a boxed Boolean, because the interface method returns Object.
        return success;
    }

    private PreparedStatement _statement;
    private static final String DELETE_SELECTED_ITEMS_STATEMENT = "DELETE FROM " + StockItem.TABLE_NAME + " WHERE " + StockItem.ID_NAME + " = ?";
}
