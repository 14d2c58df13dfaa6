/*
 * Fetches only the image column for one stock item in the selected warehouse. It writes the image
 * bytes to the photo path given by DefaultDataMemory, then attaches that file to the StockItem
 * passed to the constructor. The caller's object is changed directly, because downloadedStockItem
 * refers to that same object. executeProcedure always returns null, and the updated item is read
 * through getDownloadedStockItem.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetWarehouseItemPhotoProcedure implements Procedure {
    private PreparedStatement _statement;
    private StockItem stockItem;
    private StockItem downloadedStockItem;
    private Context context;

    public GetWarehouseItemPhotoProcedure(StockItem stockItem, Context context) {
        this.stockItem = stockItem;
        this.context = context;
    }

    @Override
    public ResultSet executeProcedure(Connection dbConnection) throws SQLException {
        Log.i(LomagApplication.APP_TAG, "GetWarehouseItemDetailsProcedure -- execute procedure");
        _statement = dbConnection.prepareStatement(SELECT_STOCK_ITEM_STATEMENT);
        _statement.setInt(1, stockItem.getId());
        _statement.setInt(2, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
        ResultSet resultSet = _statement.executeQuery();
        // This is a reference, not a copy, so setImage below changes the caller's StockItem. If no
        // row matches, its image is left as it was.
        downloadedStockItem = stockItem;
        if (resultSet != null) {
            while (resultSet.next()) {
                try {
                    InputStream inputStream = resultSet.getBinaryStream(StockItem.IMAGE_NAME);
                    if (inputStream != null) {
                        DefaultDataMemory defaultDataMemory = new DefaultDataMemory(context);
                        // Whatever file already sits at the current photo path is overwritten.
                        FileOutputStream fos = new FileOutputStream(defaultDataMemory.getCurrentPhotoPath());
                        try {
                            int red;
                            // Each read and write call handles a single byte, with no buffering,
                            // so a 50000-byte image needs 50000 calls of each.
                            while ((red = inputStream.read()) != -1) {
                                fos.write(red);
                            }
                        } finally {
                            // The file is closed even when reading the blob fails. The image is
                            // attached only after this close succeeds.
                            fos.close();
                        }
                        downloadedStockItem.setImage(new File(defaultDataMemory.getCurrentPhotoPath()));
                    } else {
                        // A NULL image column clears any image the caller's item already had.
                        downloadedStockItem.setImage(null);
                    }
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                    Log.e(LomagApplication.APP_TAG, "file not found", ex);
                    // Both catch branches leave the item without an image, but they keep the loop
                    // and the method running.
                    downloadedStockItem.setImage(null);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Log.e(LomagApplication.APP_TAG, "ioexception", ex);
                    downloadedStockItem.setImage(null);
                }
            }
        }
        // The result set is closed explicitly before its statement.
        if (resultSet != null) {
            resultSet.close();
        }
        _statement.close();
        return null;
    }

    public StockItem getDownloadedStockItem() {
        return downloadedStockItem;
    }

    /**
     * Only the image column is selected. The id in the WHERE clause is not qualified with a table
     * name.
     */
    private static final String SELECT_STOCK_ITEM_STATEMENT =
            "SELECT " + StockItem.TABLE_NAME + "." + StockItem.IMAGE_NAME + " FROM " + StockItem.TABLE_NAME + " " +
                    "WHERE " + StockItem.ID_NAME + "= ? AND " + StockItem.TABLE_NAME + "." + StockItem.WAREHOUSE_ID + "=?;";
}
