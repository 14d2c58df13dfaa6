/*
 * Copies an existing item into another warehouse by calling the KopiujTowar stored procedure with
 * both ids, and always returns null.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CopyItemToWarehouse implements Procedure {

    private StockItem item;
    private Warehouse warehouse;

    public CopyItemToWarehouse(StockItem item, Warehouse warehouse) {
        this.item = item;
        this.warehouse = warehouse;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        // The ids are formatted into the call text with %d rather than bound. Try-with-resources
        // closes the statement even if the call fails.
        try (CallableStatement statement = connection.prepareCall(String.format("{call dbo.KopiujTowar (%d, %d)}", item.getId(), warehouse.getId()))) {
            statement.executeUpdate();
        }

        return null;
    }
}
