/*
 * Pages through the stock levels returned by the database function dbo.StanyWDniu for a given
 * date. For each row it gives the name, barcode, unit and summed quantity and value, filtered by a
 * substring of the name or barcode. Unlike the names query, it does not filter by warehouse, and
 * it numbers rows by item id. Callers must call setRange before executeProcedure, which returns
 * the open ResultSet for the caller to read and close.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetWarehouseItemsProcedure implements Procedure {
    private PreparedStatement _statement;
    /**
     * These are inclusive row numbers starting at 1. With the default of 0 for both, no rows
     * match.
     */
    private int from, to;
    private int version;
    /**
     * The date is passed to the database function as a string, not as a SQL date type.
     */
    private String date,searchText;

    public GetWarehouseItemsProcedure(){
        from=0;
        to=0;
    }

    /**
     * Before this call, date and searchText are null. A null searchText turns into the pattern
     * "%null%".
     */
    public void setRange(int from, int to, int version, String date, String searchText){
        this.from=from;
        this.to=to;
        this.version=version;
        this.date=date;
        this.searchText=searchText;
    }

    @Override
    public ResultSet executeProcedure(Connection dbConnection) throws SQLException {
        Log.i(LomagApplication.APP_TAG, "GetWarehouseItemProcedure -- execute procedure - from:" + from + ", to:" + to+", date:"+date+", searchText:"+searchText);
        _statement = dbConnection.prepareStatement(SELECT_STOCK_ITEMS_STATEMENT);
        // The binding order follows the placeholders: date, then the two search patterns,
        // then the row range.
        _statement.setString(1, date);
        _statement.setString(2, "%"+searchText+"%");
        _statement.setString(3, "%"+searchText+"%");
        _statement.setInt(4, from);
        _statement.setInt(5, to);
        // The statement stays referenced in _statement while the caller reads the returned result
        // set.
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
     * Row numbers are assigned after the search filter is applied, so a range of 1 to 20
     * returns the first 20 matching rows.
     */
    private static final String SELECT_STOCK_ITEMS_STATEMENT =
            "SELECT * FROM" +
                " (SELECT ROW_NUMBER() OVER (ORDER BY IDTowaru) AS RowNum" +
                ", Nazwa" +
                ", KodKreskowy" +
                ", Jednostka" +
                ", SumaIlosci" +
                ", SumaWartosci" +
                " FROM dbo.StanyWDniu(?)" +
                " WHERE Nazwa LIKE ? " +
                "OR KodKreskowy LIKE ?) AS stock " +
            "WHERE RowNum BETWEEN ? AND ?";
}
