/*
 * Looks up stock items in one warehouse whose barcode equals the barcode of a given item and
 * collects them as new StockItem objects holding only ID and barcode. executeProcedure fills the
 * list and returns null. getItems reads the list afterwards and is null until the first run.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetItemsWithSelectedNameOrCodeProcedure implements Procedure {
    /**
     * The query matches on the barcode column only, by exact equality, within the given warehouse.
     */
    private static final String SELECT_ITEM_WITH_SELECTED_NAME_OR_CODE_STATEMENT =
            "SELECT IDTowaru, KodKreskowy FROM dbo.Towar WHERE IDMagazynu = ? AND KodKreskowy = ?";
    private PreparedStatement preparedStatement;
    private Warehouse warehouse;
    private StockItem stockItem;
    private ArrayList<StockItem> items;



    public GetItemsWithSelectedNameOrCodeProcedure(Warehouse warehouse, StockItem item) {
        this.warehouse = warehouse;
        this.stockItem = item;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {
            preparedStatement = connection.prepareStatement(SELECT_ITEM_WITH_SELECTED_NAME_OR_CODE_STATEMENT);
            try {
            preparedStatement.setInt(1, warehouse.getId());
            preparedStatement.setString(2, stockItem.getBarcode());
            ResultSet resultSet = preparedStatement.executeQuery();
            // The list is replaced on each run, so a repeated call discards earlier results, and
            // it stays empty when nothing matches.
            items = new ArrayList<StockItem>();
            if (resultSet != null) {
                while (resultSet.next()) {
                    int ID = resultSet.getInt(1);
                    String kod = resultSet.getString(2);

                    // Each row yields a new StockItem, and the item passed to the constructor
                    // serves only as the source of the barcode.
                    StockItem item = new StockItem();
                    item.setId(ID);
                    item.setBarcode(kod);
                    items.add(item);
                }
            }
            } finally {
                // Closing the statement also closes its result set.
                preparedStatement.close();
            }

        return null;
    }

    public ArrayList<StockItem> getItems() {
        return items;
    }
}
