/*
 * Lists the item groups of one warehouse by its id and returns the open result set; the statement
 * stays in a field unclosed, so the caller reads the rows and is left to close them.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetItemGroupsProcedure implements Procedure {
    private static final String SELECT_ITEM_GROUPS_STATEMENT = "SELECT IDGrupyTowarow,Nazwa FROM dbo.GrupyTowarow WHERE IDMagazynu = ?";

    private PreparedStatement _statement;
    private Warehouse warehouse;

    public GetItemGroupsProcedure(Warehouse warehouse) {
        this.warehouse = warehouse;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {
        _statement = connection.prepareStatement(SELECT_ITEM_GROUPS_STATEMENT);
        _statement.setInt(1, warehouse.getId());

        return _statement.executeQuery();
    }

}
