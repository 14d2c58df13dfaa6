/*
 * Builds three in-memory lookups of serial numbers that are currently in stock and publishes them
 * to the SelectedWarehouseData singleton. The query groups serial rows by item and serial text,
 * keeps only groups whose signed movement sum is positive, and ignores one excluded element.
 * executeProcedure walks the rows once and fills a set of item IDs, a map from normalised serial
 * text to item ID, and a map from item ID to its SerialNumber objects. Only then does it replace
 * the singleton's three collections. It returns null.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GetItemsWithSerialNrSupport implements Procedure {
    /**
     * Each movement adds Operator times the sign of its quantity. A serial received once (+1) and
     * issued once (-1) sums to 0 and is dropped, while one received twice and issued once sums to
     * 1 and is kept. The highest serial-row ID in each group is the one reported.
     */
    private static final String SELECT_ITEMS_SERIAL_CODES = "SELECT " +
            " el.IDTowaru, sn.Number, max(sn.IDSerialNumber) as IDSerialNumber" +
            " FROM " +
            " SerialNumbers sn" +
            " INNER JOIN ElementRuchuMagazynowego el ON sn.IDElementuRuchuMagazynowego = el.IDElementuRuchuMagazynowego" +
            " INNER JOIN RuchMagazynowy r ON el.IDRuchuMagazynowego = r.IDRuchuMagazynowego" +
            " INNER JOIN RodzajRuchuMagazynowego o ON r.IDRodzajuRuchuMagazynowego = o.IDRodzajuRuchuMagazynowego" +
            " WHERE el.IDElementuRuchuMagazynowego <> ?" + // exclude the element currently being edited
            " GROUP BY el.IDTowaru, Number having SUM(r.Operator * sign(el.Ilosc)) > 0";

    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss");
    private PreparedStatement _statement;
    private DocumentElement documentElement;

    public GetItemsWithSerialNrSupport(DocumentElement documentElement) {
        this.documentElement = documentElement;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        _statement = connection.prepareStatement(SELECT_ITEMS_SERIAL_CODES);
        try {
        // A null element binds -1 as the excluded element ID in place of a real one.
        _statement.setInt(1, documentElement == null ? -1 : documentElement.getId());

        ResultSet resultSet = _statement.executeQuery();
        Set<Integer> setItemsWithSerialsIds = new HashSet<Integer>();
        HashMap<String, Integer> setItemsForSerials = new HashMap<String, Integer>();
        HashMap<Integer, Set<SerialNumber>> setSerialsForItems = new HashMap<Integer, Set<SerialNumber>>();

        while (resultSet.next()) {
            String serialNumber = resultSet.getString("Number");
            int itemId = resultSet.getInt("IDTowaru");
            SerialNumber serial = new SerialNumber();
            serial.setId(resultSet.getInt("IDSerialNumber"));
            serial.setSerialNr(serialNumber);
            Log.e(LomagApplication.APP_TAG, "[GetItemsWithSerialNrSupport] SerialNr: " + serialNumber);
            setItemsWithSerialsIds.add(itemId);
            // Keys are trimmed and lower-cased, so a caller that normalises the same way matches
            // regardless of case and surrounding spaces. If the same serial text appears under two
            // items, the item from the later row wins.
            setItemsForSerials.put(serialNumber.trim().toLowerCase(), itemId);

            // Groups serials by item and creates the set when an item's first serial appears.
            if (setSerialsForItems.containsKey(itemId)) {
                setSerialsForItems.get(itemId).add(serial);
            } else {
                Set<SerialNumber> serialsSet = new HashSet<SerialNumber>();
                serialsSet.add(serial);
                setSerialsForItems.put(itemId, serialsSet);
            }
        }

        Log.e(LomagApplication.APP_TAG, "[GetItemsWithSerialNrSupport] setItemsWithSerialsIds: " + setItemsWithSerialsIds.size());
        Log.e(LomagApplication.APP_TAG, "[GetItemsWithSerialNrSupport] setItemsForSerials: " + setItemsForSerials.size());
        Log.e(LomagApplication.APP_TAG, "[GetItemsWithSerialNrSupport] setSerialsForItems: " + setSerialsForItems.size());

        // The three collections are handed over together only after every row is read, so if the
        // query throws, the singleton keeps its earlier data.
        SelectedWarehouseData.getInstance().setItemsWithSerialsIds(setItemsWithSerialsIds);
        SelectedWarehouseData.getInstance().setItemsForSerials(setItemsForSerials);
        SelectedWarehouseData.getInstance().setSerialsForItems(setSerialsForItems);
        } finally {
            // Closing the statement also closes its result set.
            _statement.close();
        }

        return null;
    }
}
