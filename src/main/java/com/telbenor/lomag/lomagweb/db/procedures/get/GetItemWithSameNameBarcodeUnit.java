package com.telbenor.lomag.lomagweb.db.procedures.get;

import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Finds, in the given warehouse, the item with the same name, barcode and unit as the selected
 * item. The selected item is the one passed in or, when that is null, the item of the selected
 * warehouse that holds the serial number passed as code. getFoundItem is null when there is no
 * such item, getSelectedItem is null when the serial number is not in stock.
 */
public class GetItemWithSameNameBarcodeUnit implements Procedure {

    private static final String SELECT_ITEM_WITH_SERIAL_STATEMENT =
            "SELECT TOP 1 t.IDTowaru, t.Nazwa, t.KodKreskowy FROM SerialNumberStock AS st " +
            "INNER JOIN Towar AS t ON t.IDTowaru = st.IDTowaru WHERE st.Number = ? AND t.IDMagazynu = ?";
    private static final String SELECT_SAME_ITEM_STATEMENT =
            "SELECT TOP 1 d.IDTowaru, d.Nazwa, d.KodKreskowy FROM Towar AS s " +
            "INNER JOIN Towar AS d ON d.Nazwa = s.Nazwa AND d.KodKreskowy = s.KodKreskowy AND d.IDJednostkiMiary = s.IDJednostkiMiary " +
            "WHERE s.IDTowaru = ? AND d.IDMagazynu = ?";

    private StockItem selectedItem;
    private Warehouse warehouse;
    private String code;
    private StockItem foundItem;

    public GetItemWithSameNameBarcodeUnit(StockItem item, Warehouse warehouse, String code) {
        this.selectedItem = item;
        this.warehouse = warehouse;
        this.code = code;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {
        if (selectedItem == null) {
            try (PreparedStatement statement = connection.prepareStatement(SELECT_ITEM_WITH_SERIAL_STATEMENT)) {
                statement.setString(1, code);
                statement.setInt(2, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
                selectedItem = readItem(statement.executeQuery());
            }
        }
        if (selectedItem != null) {
            try (PreparedStatement statement = connection.prepareStatement(SELECT_SAME_ITEM_STATEMENT)) {
                statement.setInt(1, selectedItem.getId());
                statement.setInt(2, warehouse.getId());
                foundItem = readItem(statement.executeQuery());
            }
        }
        return null;
    }

    private StockItem readItem(ResultSet resultSet) throws SQLException {
        StockItem item = null;
        if (resultSet.next()) {
            item = new StockItem();
            item.setId(resultSet.getInt(1));
            item.setName(resultSet.getString(2));
            item.setBarcode(resultSet.getString(3));
        }
        resultSet.close();
        return item;
    }

    public StockItem getFoundItem() {
        return foundItem;
    }

    public StockItem getSelectedItem() {
        return selectedItem;
    }
}
