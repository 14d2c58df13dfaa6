/*
 * Builds lookup tables of stock items from a result set in the background and stores them in the
 * SelectedWarehouseData singleton instead of returning them. Each row becomes a StockItem with
 * prices, quantity and value totals, flags and a measure unit. Archival items go into one map
 * keyed by trimmed lower-case barcode, and the rest go into three maps keyed by barcode, by name
 * and by id. onPostExecute then notifies the listener, which must read the maps from the singleton
 * because the callback carries no data.
 */
package com.telbenor.lomag.lomagweb.db.resultAsyncTasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.toobjects.MeasureUnit;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class GetItemNameAndCodesResultProcedureAsyncTask extends AsyncTask<Void, Void, Void> {

    GetResultInterface listener;
    ResultSet resultSet;

    public GetItemNameAndCodesResultProcedureAsyncTask(GetResultInterface listener, ResultSet resultSet) {
        this.listener = listener;
        this.resultSet = resultSet;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            HashMap<String, StockItem> itemsFromNames = new HashMap<>();
            HashMap<String, StockItem> itemsFromCodes = new HashMap<>();
            HashMap<Integer, StockItem> itemsFromIds = new HashMap<>();
            HashMap<String, StockItem> itemsArchivalIds = new HashMap<>();


            // With a null result set the singleton maps are left as they were, yet onPostExecute
            // still notifies the listener.
            if (resultSet != null) {
                StockItem stockItem;
                while (resultSet.next()) {
                    // a faulty row is logged and skipped
                    try {
                        boolean isArchiv = resultSet.getBoolean("Archiwalny");
                        String name = resultSet.getString(StockItem.NAME_NAME);
                        String barcode = resultSet.getString(StockItem.BARCODE_NAME);
                        int id = resultSet.getInt(StockItem.ID_NAME);
                        double buyPrice = resultSet.getDouble("PurchasePrice");
                        double sellPrice = resultSet.getDouble("SellingPrice");
                        double sugestionPrice = resultSet.getDouble("SugestedPurchasePrice");
                        double initialState = resultSet.getDouble("SumaIlosci");
                        double initialPrice = resultSet.getDouble("SumaWartosci");
                        String measureUnit = resultSet.getString("Jednostka");
                        boolean isUsluga = resultSet.getBoolean("Usluga");

                        TextUtils.isEmpty(measureUnit);
                        stockItem = new StockItem();
                        stockItem.setBarcode(barcode);
                        stockItem.setName(name);
                        stockItem.setId(id);
                        stockItem.setInitialState(initialState);
                        stockItem.setInitialPrice(initialPrice);
                        stockItem.setArchiv(isArchiv);
                        stockItem.setService(isUsluga);
                        stockItem.setBuyPrice(buyPrice);
                        stockItem.setSellPrice(sellPrice);
                        stockItem.set_sugestedPurcahsePrice(sugestionPrice);
                        stockItem.setProduct(resultSet.getBoolean("Produkt"));
                        stockItem.setSerialNumber(resultSet.getBoolean("UseSerialNumbers"));
                        stockItem.setHasSerialNumbers(resultSet.getBoolean("HasSerialNumbers"));
                        MeasureUnit stockItemMeasureUnit = new MeasureUnit();
                        stockItemMeasureUnit.setName(measureUnit);
                        stockItem.setMeassureUnit(stockItemMeasureUnit);

                        // A row goes either into the archival map or into the three active maps,
                        // never both; for example an archival row with barcode " AB12 " is stored
                        // only under "ab12".
                        if(isArchiv){
                            // A null barcode makes trim throw, and the per-row catch then drops
                            // the whole row.
                            itemsArchivalIds.put(barcode.trim().toLowerCase(), stockItem);
                        }else {
                            itemsFromCodes.put(stockItem.getBarcode().trim().toLowerCase(), stockItem);
                            // Duplicate keys overwrite earlier entries, so the last row with a
                            // given barcode, name or id wins; names are stored as read, while
                            // barcodes are trimmed and lower-cased.
                            itemsFromNames.put(stockItem.getName(), stockItem);
                            itemsFromIds.put(stockItem.getId(), stockItem);
                        }
                    }catch (Exception e){
                        Log.e(LomagApplication.APP_TAG, "GetItemNameAndCodesResultProcedureAsyncTask StockItem- " + e.toString());
                    }

                }
                // The maps are stored only after every row has been read, so none of them is
                // stored while half-filled.
                SelectedWarehouseData.getInstance().setItemsFromCodes(itemsFromCodes);
                SelectedWarehouseData.getInstance().setItemsFromNames(itemsFromNames);
                SelectedWarehouseData.getInstance().setItemsFromIds(itemsFromIds);
                SelectedWarehouseData.getInstance().setItemsArchivalIds(itemsArchivalIds);

                return null;
            }
        } catch (SQLException e) {
            // An SQLException from next() ends the read before the maps are stored, and the
            // listener is still notified.
            Log.e(LomagApplication.APP_TAG, "GetItemNameAndCodesResultProcedureAsyncTask - " + e.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Log.i(LomagApplication.APP_TAG, "GetItemNameAndCodesResultProcedureAsyncTask - onPostExecuted");
        listener.onGetItemsNamesAndCodesGotResult();
    }


}
