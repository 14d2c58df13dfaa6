/*
 * Reads every row of dbo.DedicatedComboDict into DedicatedComboDict objects kept for
 * getDedicatedComboDict_List. executeProcedure returns null, so callers run it first and then
 * fetch the list.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.DedicatedComboDict;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetDedicatedComboDictProcedure implements Procedure {

    private static final String SELECT_DedicatedComboDict_STATEMENT = "SELECT * FROM dbo.DedicatedComboDict";
    private PreparedStatement _statement;
    private ArrayList<DedicatedComboDict> dedicatedComboDict_List;

    @Override
    public ResultSet executeProcedure(Connection cn) throws SQLException {
        Log.e("SELECT_DedicatedComboDict_STATEMENT ", SELECT_DedicatedComboDict_STATEMENT);
        _statement = cn.prepareStatement(SELECT_DedicatedComboDict_STATEMENT);
        try {
        ResultSet rs = _statement.executeQuery();

        // The list is created only after the query succeeds. The getter returns null before the
        // first run, or after a failed query on a fresh instance, and an empty list when the table
        // has no rows.
        dedicatedComboDict_List = new ArrayList<DedicatedComboDict>();

        if (rs != null) {
            while (rs.next()) {
                // Fields are taken by position 1 to 4 of SELECT *, so the table's columns must be
                // in the order id, table name, column name, value name.
                int id = rs.getInt(1);
                String _table_name = rs.getString(2);
                String _column_name = rs.getString(3);
                String _value_name = rs.getString(4);

                DedicatedComboDict d_d_dict = new DedicatedComboDict();
                d_d_dict.setId(id);
                d_d_dict.set_table_name(_table_name);
                d_d_dict.set_column_name(_column_name);
                d_d_dict.set_value_name(_value_name);
                dedicatedComboDict_List.add(d_d_dict);
            }
        }
        } finally {
            // Closing the statement also closes its result set.
            _statement.close();
        }
        return null;
    }

    public ArrayList<DedicatedComboDict> getDedicatedComboDict_List() {
        return dedicatedComboDict_List;
    }

}
