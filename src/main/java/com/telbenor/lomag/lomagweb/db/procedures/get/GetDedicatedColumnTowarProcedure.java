/*
 * Loads the StockItem row with the given id and adds, for each column name in _key_arrays, that
 * column's value as a string to one flat list. The list is read through getStockItems_Values_List,
 * since executeProcedure returns null.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetDedicatedColumnTowarProcedure implements Procedure {

    private PreparedStatement _statement;
    private int _str_id = -1;
    private String SELECT_StockItem_STATEMENT = "SELECT * FROM " + StockItem.TABLE_NAME;
    private ArrayList<Object> stockItems_values_list = new ArrayList<Object>();
    private ArrayList<String> _key_arrays = new ArrayList<>();


    public GetDedicatedColumnTowarProcedure(int str_id, ArrayList<String> _key_arrays) {
        this._str_id = str_id;
        this._key_arrays = _key_arrays;
    }

    @Override
    public ResultSet executeProcedure(Connection cn) throws SQLException {
        // The int id is appended directly, so id 42 makes the query end with "=42". The default of
        // -1 is always replaced by the constructor.
        SELECT_StockItem_STATEMENT = "SELECT * FROM " + StockItem.TABLE_NAME + " WHERE " + StockItem.ID_NAME + "="
                + _str_id;
        Log.e("SELECT_StockItem_STATEMENT ", SELECT_StockItem_STATEMENT);
        _statement = cn.prepareStatement(SELECT_StockItem_STATEMENT);
        try {
        ResultSet rs = _statement.executeQuery();
        stockItems_values_list = new ArrayList<Object>();
        if (rs != null) {
            while (rs.next()) {
                // Values are added in key order for each row, and no matching row leaves the list
                // empty. A column that cannot be read is logged and skipped, so the list can be
                // shorter than _key_arrays and its positions then no longer line up with the keys.
                for (int i = 0; i < _key_arrays.size(); i++) {
                    try {
                        String name = rs.getString(_key_arrays.get(i));
                        stockItems_values_list.add(name);
                    } catch (Exception e) {
                        Log.e("SELECT_StockItem_STATEMENT ", e.toString());
                    }
                }

            }
        }
        } finally {
            _statement.close();
        }
        return null;
    }

    public ArrayList<Object> getStockItems_Values_List() {
        return stockItems_values_list;
    }

}
