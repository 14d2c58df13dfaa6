/*
 * Downloads the stored images of stock items in one warehouse and writes each to a file in the
 * app's external pictures directory. It records each item id with its File in a map, read via
 * getImages after executeProcedure. A list of under 1000 items is filtered by their ids with one
 * placeholder each. A larger list fetches every item in the warehouse that has a non-null image.
 * The list executeProcedure returns is empty in both the early and the normal return, so results
 * come only from getImages.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class GetPhotosProcedure implements Procedure {

    private List<StockItem> stockItems;
    private PreparedStatement _statement;
    private int warehouseId;
    /**
     * Maps item id to its written file; the value is null when the image stream was null or
     * writing failed.
     */
    HashMap<Integer, File> images;

    Context context;

    public GetPhotosProcedure(Context context, List<StockItem> stockItems, int warehouseId) {
        this.warehouseId = warehouseId;
        this.stockItems = stockItems;
        this.context = context;
    }

    /**
     * Builds the name "JPEG__<warehouseId>_<id>" in the pictures directory, so warehouse 3 and
     * item 42 give "JPEG__3_42". It creates the file empty if it is absent, printing and
     * swallowing an IOException. It returns a File with the same absolute path.
     */
    public File createImageFile(int warehouseId, int id) throws IOException {
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        String imageFileName = "JPEG__" + warehouseId + "_" + id;
        File image = new File(storageDir.getAbsolutePath()+"/"+imageFileName);
        File imageToSend = new File(image.getAbsolutePath());

        try {
            image.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageToSend;
    }

    @Override
    public List executeProcedure(Connection c) throws SQLException {
        Log.i(LomagApplication.APP_TAG, "GetPhotosProcedure");

        long time_debug = Constants_Data.getCurrent_TimeInMillis_FULL();

        // An empty input returns at once without touching images, so getImages keeps its previous
        // value, which is null if nothing has run yet.
        if (stockItems.isEmpty())
            return new LinkedList();


        String additionalWhereStatement = "";


        // large lists are not filtered by id, only by warehouse
        if (stockItems.size() < 1000) {
            // Builds one placeholder per item; for example, three items give "?,?,?" and the
            // clause " AND <id column> IN (?,?,?) ".
            StringBuilder listOfIds = new StringBuilder();

            for (int i = 0; i < stockItems.size(); i++) {
                if (listOfIds.length() > 0)
                    listOfIds.append(",");
                listOfIds.append("?");
            }

            additionalWhereStatement = " AND " + StockItem.ID_NAME + " IN (" +
                    listOfIds + ") ";
        }

        // The warehouse id is parameter 1, so the item ids occupy parameters 2 onward.
        String selectStatement = "SELECT " +
                StockItem.ID_NAME + ", " +
                StockItem.IMAGE_NAME +
                " FROM " + StockItem.TABLE_NAME +
                " WHERE IDMagazynu = ? " +
                additionalWhereStatement +
                " AND " + StockItem.IMAGE_NAME + " IS NOT NULL;";

        _statement = c.prepareStatement(selectStatement);
        _statement.setInt(1, warehouseId);
        // This must use the same size test as the clause builder, so the number of bound values
        // matches the number of placeholders.
        if (stockItems.size() < 1000) {
            for (int i = 0; i < stockItems.size(); i++) {

                // Item index i binds to parameter i + 2; for example, index 0 goes to parameter 2.
                _statement.setInt(i + 2, stockItems.get(i).getId());
            }
        }

        long time_debug2 = Constants_Data.getCurrent_TimeInMillis_FULL();
        Log.i("time_Debug", "statementCreated: " + (Constants_Data.getCurrent_TimeInMillis_FULL() - time_debug));

        ResultSet s = _statement.executeQuery();

        long time_debug3 = Constants_Data.getCurrent_TimeInMillis_FULL();
        Log.i("time_Debug", "statementExecuted: " + (Constants_Data.getCurrent_TimeInMillis_FULL() - time_debug2));

        // A new map is made per run, so entries from earlier runs do not carry over.
        images = new HashMap<>();
        List stockItems = new LinkedList();
        if (s != null) {
            while (s.next()) {
                int id = s.getInt(StockItem.ID_NAME);
                File strData = null;
                // try-with-resources closes each row's image stream after the copy, even on
                // failure.
                try (InputStream inputStream = s.getBinaryStream(StockItem.IMAGE_NAME)) {
                    if (inputStream != null) {

                        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        File imageFile = createImageFile(warehouseId,id);
                        // FileOutputStream truncates an existing file, so re-downloading an item
                        // overwrites its earlier image.
                        FileOutputStream outputStream = new FileOutputStream(imageFile.getAbsolutePath());
                        try {
                            int bufferSize = 1024;
                            byte[] buffer = new byte[bufferSize];
                            int bytesRead = -1;

                            // Copies the image in 1024-byte chunks until read returns -1 at end of
                            // stream.
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        } finally {
                            outputStream.close();
                        }
                        strData = imageFile;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.e(LomagApplication.APP_TAG, "file not found", e);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(LomagApplication.APP_TAG, "ioexception", e);
                } finally {
                    // Runs for every row, so each fetched id gets an entry; it holds null if the
                    // copy failed or the stream was null.
                    images.put(id, strData);
                }
            }
            s.close();
        }
        _statement.close();

        Log.i("time_Debug", "images decoded: " + (Constants_Data.getCurrent_TimeInMillis_FULL() - time_debug3));
        return stockItems;
    }

    /**
     * Returns the map from the last non-empty run, or null if none has completed.
     */
    public HashMap<Integer, File> getImages() {
        return images;
    }
}
