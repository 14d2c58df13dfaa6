/*
 * Searches the selected warehouse for items whose name or barcode contains the search text, one
 * page at a time. It returns the item id and name with a row number, ordered by name. Callers must
 * set the page range and text with setRange before calling executeProcedure. That method returns
 * the open ResultSet, which the caller reads.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetWarehouseItemsNamesProcedure implements Procedure {
    private PreparedStatement _statement;
    /**
     * These are inclusive row numbers, and ROW_NUMBER starts at 1. With the default of 0 for both,
     * no rows match.
     */
    private int from, to;
    private int version;
    private String searchText;

    public GetWarehouseItemsNamesProcedure(){
        from=0;
        to=0;
    }

    /**
     * If this is never called, searchText stays null and the pattern becomes "%null%".
     */
    public void setRange(int from, int to, int version, String searchText){
        this.from=from;
        this.to=to;
        this.version=version;
        this.searchText =searchText;
    }

    @Override
    public ResultSet executeProcedure(Connection dbConnection) throws SQLException {
        Log.i(LomagApplication.APP_TAG, "GetWarehouseItemProcedure -- execute procedure - from:" + from + ", to:" + to);
        _statement = dbConnection.prepareStatement(SELECT_STOCK_ITEMS_STATEMENT);
        _statement.setInt(1, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
        // The same pattern is bound to both the name and the barcode; for example, "ab" becomes
        // "%ab%". LIKE wildcards typed into the text are not escaped.
        _statement.setString(2, "%"+searchText+"%");
        _statement.setString(3, "%"+searchText+"%");
        _statement.setInt(4, from);
        _statement.setInt(5, to);
        // The result set stays open and its statement is kept in _statement, so closing both is
        // left to the caller.
        return _statement.executeQuery();
    }

    public void setVersion(int version){
        this.version=version;
    }

    public int getVersion(){
        return version;
    }

    public int getFrom(){
        return from;
    }

    public int getTo(){
        return to;
    }

    /**
     * Rows are numbered by name after the warehouse and search filters are applied. So, for
     * example, from=21 and to=40 returns the second page of 20 matches.
     */
    private static final String SELECT_STOCK_ITEMS_STATEMENT =
            "SELECT * FROM" +
                " (SELECT ROW_NUMBER() OVER (ORDER BY Nazwa) AS RowNum" +
                ", IdTowaru" +
                ", Nazwa" +
                " FROM dbo.Towar" +
                " WHERE IDMagazynu = ?" +
                " AND (Nazwa LIKE ? OR KodKreskowy LIKE ?)) AS stock " +
            "WHERE RowNum BETWEEN ? AND ? ";
}
