/*
 * Loads the full details of one stock item, identified by its id, in the currently selected
 * warehouse. It joins the item table with item groups, measure units and VAT rates, and builds a
 * new StockItem from the result. Any stored image is copied into the photo file that
 * DefaultDataMemory points to. executeProcedure always returns null, so callers must call it first
 * and then read the item through getDownloadedStockItem. Each run replaces the previous result.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.MeasureUnit;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItemGroups;
import com.telbenor.lomag.lomagweb.db.toobjects.VatRates;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetWarehouseItemDetailsProcedure implements Procedure {
    private PreparedStatement _statement;
    /**
     * Only its id is read; this object itself is never changed here.
     */
    private StockItem stockItem;
    /**
     * Null until executeProcedure has run at least once.
     */
    private StockItem downloadedStockItem;
    /**
     * Used only to build a DefaultDataMemory, which supplies the photo file path.
     */
    private Context context;

    public GetWarehouseItemDetailsProcedure(StockItem stockItem, Context context) {
        this.stockItem = stockItem;
        this.context = context;
    }

    @Override
    public ResultSet executeProcedure(Connection dbConnection) throws SQLException {
        Log.i(LomagApplication.APP_TAG, "GetWarehouseItemDetailsProcedure -- execute procedure");
        _statement = dbConnection.prepareStatement(SELECT_STOCK_ITEM_STATEMENT);
        _statement.setInt(1, stockItem.getId());
        // The second parameter limits the match to the selected warehouse. If that warehouse has
        // no item with this id, no row comes back and the result is an empty StockItem.
        _statement.setInt(2, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
        ResultSet resultSet = _statement.executeQuery();
        // Created before the loop, so the getter returns an object even when there are zero rows.
        // If several rows come back, each one overwrites the same fields and the last row wins.
        downloadedStockItem = new StockItem();
        if (resultSet != null) {
            while (resultSet.next()) {
                int stockItemId = resultSet.getInt(StockItem.ID_NAME);
                String stockItemName = resultSet.getString(StockItem.NAME_NAME);
                String stockItemBarcode = resultSet.getString(StockItem.BARCODE_NAME);
                double minimalState = resultSet.getDouble(StockItem.MINIMAL_STATE_NAME);
                double maximalState = resultSet.getDouble(StockItem.MAXIMAL_STATE_NAME);
                String remarks = resultSet.getString(StockItem.REMARKS_NAME);
                int vatRateId = resultSet.getInt(StockItem.VAT_RATES_ID_NAME);
                // The joined names are read through the quoted aliases declared in the SELECT
                // string. Because the joins are LEFT JOINs, these names are null when no matching
                // row exists. The matching ids come from the item row itself, and JDBC getInt
                // returns 0 for an SQL NULL.
                String vatRateName = resultSet.getString("dbo.VatRates.Name");
                int meassureUnitId = resultSet.getInt(StockItem.UNITS_ID_NAME);
                String meassureUnitName = resultSet.getString("JednostkaMiary.Nazwa");
                int stockItemGroupId = resultSet.getInt(StockItem.STOCK_ITEM_GROUPS_ID_NAME);
                String stockItemGroupName = resultSet.getString("dbo.GrupyTowarow.Nazwa");

                VatRates vatRates = new VatRates();
                vatRates.setId(vatRateId);
                vatRates.setName(vatRateName);

                MeasureUnit measureUnit = new MeasureUnit();
                measureUnit.setId(meassureUnitId);
                measureUnit.setName(meassureUnitName);

                StockItemGroups stockItemGroups = new StockItemGroups();
                stockItemGroups.setName(stockItemGroupName);
                stockItemGroups.setId(stockItemGroupId);
                // Only file errors are caught here; they clear the image. The finally block copies
                // the other fields even when the image step throws.
                try {
                    InputStream inputStream = resultSet.getBinaryStream(StockItem.IMAGE_NAME);
                    if (inputStream != null) {
                        try {
                            DefaultDataMemory defaultDataMemory = new DefaultDataMemory(context);
                            // Whatever file already sits at the current photo path is replaced by
                            // this item's image.
                            FileOutputStream fos = new FileOutputStream(defaultDataMemory.getCurrentPhotoPath());
                            BufferedOutputStream bos = new BufferedOutputStream(fos);
                            try {
                                // The buffer holds 20480 bytes per read. For example, a 50000-byte
                                // image takes at least three reads, such as 20480, 20480 and 9040
                                // bytes.
                                byte[] buffer = new byte[1024 * 20];
                                int len;
                                while ((len = inputStream.read(buffer)) != -1) {
                                    bos.write(buffer, 0, len);
                                }
                            } finally {
                                // Closing the buffered stream flushes its remaining bytes into fos
                                // and then closes fos. Without this, the file could miss its last
                                // chunk.
                                bos.close();
                            }
                            // The File is attached only after the whole image has been written and
                            // the stream closed.
                            downloadedStockItem.setImage(new File(defaultDataMemory.getCurrentPhotoPath()));
                        } finally {
                            // The blob stream is closed whether or not the copy succeeded.
                            inputStream.close();
                        }
                    } else {
                        // An SQL NULL image yields a null stream, so the item gets no image.
                        downloadedStockItem.setImage(null);
                    }
                } catch (FileNotFoundException ex) {
                    // FileOutputStream throws this when the path cannot be opened. It must be
                    // caught before IOException, because it is a subclass of it.
                    ex.printStackTrace();
                    Log.e(LomagApplication.APP_TAG, "file not found", ex);
                    downloadedStockItem.setImage(null);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Log.e(LomagApplication.APP_TAG, "ioexception", ex);
                    downloadedStockItem.setImage(null);
                } finally {
                    downloadedStockItem.setName(stockItemName);
                    downloadedStockItem.setId(stockItemId);
                    downloadedStockItem.setBarcode(stockItemBarcode);
                    downloadedStockItem.setMeassureUnit(measureUnit);
                    downloadedStockItem.setVatRate(vatRates);
                    // The warehouse is taken from the selection singleton, not read from the row.
                    downloadedStockItem.setStock(SelectedWarehouseData.getInstance().getSelectedWarehouse());
                    downloadedStockItem.setStockItemGroup(stockItemGroups);
                    downloadedStockItem.setMinimalState(minimalState);
                    downloadedStockItem.setMaximalState(maximalState);
                    downloadedStockItem.setRemarks(remarks);
                }
            }
        }
        // Under JDBC, closing the statement also closes the result set it produced.
        _statement.close();
        // The details are delivered through downloadedStockItem, not through the returned value.
        return null;
    }

    public StockItem getDownloadedStockItem() {
        return downloadedStockItem;
    }

    /**
     * The aliases contain dots and are quoted, so the getString calls above must use exactly these
     * strings. The id in the WHERE clause is not qualified with a table name.
     */
    private static final String SELECT_STOCK_ITEM_STATEMENT =
            "SELECT " + StockItem.TABLE_NAME + "." + StockItem.NAME_NAME + "," + StockItem.TABLE_NAME + "." + StockItem.BARCODE_NAME + " " +
                    ",dbo.GrupyTowarow.Nazwa AS 'dbo.GrupyTowarow.Nazwa'," +
                    "JednostkaMiary.Nazwa AS 'JednostkaMiary.Nazwa', " +StockItem.TABLE_NAME + "." + StockItem.MINIMAL_STATE_NAME + ", " +
                    StockItem.TABLE_NAME + "." + StockItem.MAXIMAL_STATE_NAME + ", dbo.VatRates.Name AS 'dbo.VatRates.Name', " +
                    StockItem.TABLE_NAME + "." + StockItem.REMARKS_NAME + ", " + StockItem.TABLE_NAME + "." + StockItem.UNITS_ID_NAME + ", " +
                    StockItem.TABLE_NAME + "." + StockItem.STOCK_ITEM_GROUPS_ID_NAME + ", " +StockItem.TABLE_NAME + "." +
                    StockItem.VAT_RATES_ID_NAME + ", " +StockItem.TABLE_NAME + "." + StockItem.ID_NAME + ", " + StockItem.TABLE_NAME + "." +
                    StockItem.IMAGE_NAME + " FROM " + StockItem.TABLE_NAME + " " +
                    "LEFT JOIN dbo.GrupyTowarow ON " + StockItem.TABLE_NAME + "." + StockItem.STOCK_ITEM_GROUPS_ID_NAME + "=dbo.GrupyTowarow.IDGrupyTowarow " +
                    "LEFT JOIN JednostkaMiary ON " + StockItem.TABLE_NAME + "." + StockItem.UNITS_ID_NAME + "=JednostkaMiary.IDJednostkiMiary " +
                    "LEFT JOIN dbo.VatRates ON " + StockItem.TABLE_NAME + "." + StockItem.VAT_RATES_ID_NAME + "=dbo.VatRates.IDVatRate " +
                    "WHERE " + StockItem.ID_NAME + "= ? AND " + StockItem.TABLE_NAME + "." + StockItem.WAREHOUSE_ID + "=?;";
}
