/*
 * Reads the dbo.DedykowanaKolumna rows whose Tabela is 'Towar' into DedicatedColumn objects and
 * filters them by column type according to option. executeProcedure returns null, and the list
 * comes from getDedicatedColumn_List afterwards.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.DedicatedColumn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetDedicatedColumnProcedure implements Procedure {

    private static final String SELECT_DedicatedColumn_STATEMENT = "SELECT * FROM dbo.DedykowanaKolumna WHERE Tabela='Towar'";
    private PreparedStatement _statement;
    private ArrayList<DedicatedColumn> dedicatedColumn_list;

    /**
     * ALL keeps every type except Expression. SEARCH_BY_DEDICATED_COLUMNS also drops ItemLink and
     * AccountLink.
     */
    public static final int ALL            = 1;
    public static final int SEARCH_BY_DEDICATED_COLUMNS= 2;
    private int option = ALL;

    public GetDedicatedColumnProcedure() {

    }

    /**
     * Any option value other than SEARCH_BY_DEDICATED_COLUMNS is handled as ALL in
     * executeProcedure.
     */
    public GetDedicatedColumnProcedure(Context c, int option) {
        this.option = option;
    }

    @Override
    public ResultSet executeProcedure(Connection cn) throws SQLException {
        Log.e("SELECT_DedicatedColumn_STATEMENT ", SELECT_DedicatedColumn_STATEMENT);
        _statement = cn.prepareStatement(SELECT_DedicatedColumn_STATEMENT);
        ResultSet rs = null;
        try {
        rs = _statement.executeQuery();
        // A fresh list on each run keeps repeated calls from accumulating entries. The list stays
        // null if the query throws before this point.
        dedicatedColumn_list = new ArrayList<>();

        if (rs != null) {
            while (rs.next()) {
                // Columns are read by position 1 to 10 from SELECT *. The mapping therefore
                // depends on the table's column order: id, name, table, column, visibility, type,
                // sequence, mandatory, precision, isLimited.
                int id = rs.getInt(1);
                String _name = rs.getString(2);
                String _table_name = rs.getString(3);
                String _column = rs.getString(4);
                String _visibility = rs.getString(5);
                String _type = rs.getString(6);
                String _sequence = rs.getString(7);
                String _mandatory = rs.getString(8);
                String _precision = rs.getString(9);
                String _isLimited = rs.getString(10);

                DedicatedColumn dc = new DedicatedColumn();
                dc.setId(id);
                dc.set_name(_name);
                dc.set_table_name(_table_name);
                dc.set_column(_column);
                dc.set_visibility(_visibility);
                dc.set_type(_type);
                dc.set_sequence(_sequence);
                dc.set_mandatory(_mandatory);
                dc.set_precision(_precision);
                dc.set_isLimited(_isLimited);

                if (option == SEARCH_BY_DEDICATED_COLUMNS) {

                    // _type must be non-null here because equalsIgnoreCase is called on it. The
                    // match ignores case, so "expression" is dropped as well.
                    if (!_type.equalsIgnoreCase("Expression") && !_type.equalsIgnoreCase("ItemLink")
                            && !_type.equalsIgnoreCase("AccountLink")) {
                        dedicatedColumn_list.add(dc);
                    }

                } else {

                    if (!_type.equalsIgnoreCase("Expression")) {
                        dedicatedColumn_list.add(dc);
                    }

                }

            }

        }
        } finally {
            // The nested finally still closes the statement when closing the result set throws.
            try {
                if (rs != null) {
                    rs.close();
                }
            } finally {
                _statement.close();
            }
        }

        return null;
    }

    public ArrayList<DedicatedColumn> getDedicatedColumn_List() {
        return dedicatedColumn_list;
    }

}
