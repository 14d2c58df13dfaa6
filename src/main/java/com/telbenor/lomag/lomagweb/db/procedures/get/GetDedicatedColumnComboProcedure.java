/*
 * Collects the distinct values of one StockItem table column, named by the constructor key, as
 * strings for a combo list. executeProcedure returns null, and the values come from
 * getDedicatedColumn_ComboList.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.text.TextUtils;
import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetDedicatedColumnComboProcedure implements Procedure {

	/**
	 * This field is static and rewritten on every run, so it holds the query of the most recent
	 * run across all instances.
	 */
	private static String SELECT_DedicatedColumn_COMBO_STATEMENT = "SELECT * FROM " + StockItem.TABLE_NAME;

	private PreparedStatement _statement;

	private ArrayList<String> dedicatedColumn_Combo_list = new ArrayList<>();

	private  String str_key;

	public GetDedicatedColumnComboProcedure(String key) {
		this.str_key = key;
	}

	@Override
	public ResultSet executeProcedure(Connection cn) throws SQLException {
		// The column name is bracket-quoted rather than bound, since a statement parameter cannot
		// stand for an identifier.
		SELECT_DedicatedColumn_COMBO_STATEMENT = "SELECT DISTINCT("+quoteIdentifier(str_key)+") FROM " + StockItem.TABLE_NAME;
		Log.e("SELECT_DedicatedColumn_COMBO_STATEMENT ", SELECT_DedicatedColumn_COMBO_STATEMENT);
		_statement = cn.prepareStatement(SELECT_DedicatedColumn_COMBO_STATEMENT);		
		ResultSet rs = null;
		try {
			rs = _statement.executeQuery();
			dedicatedColumn_Combo_list = new ArrayList<String>();
			if (rs != null) {
				while (rs.next()) {
					try {
						String name = rs.getString(1);
						// Null, empty and the literal text "null" in any case are dropped. A
						// failure reading one row's value skips only that row.
						if (!TextUtils.isEmpty(name) && !name.equalsIgnoreCase("null")) {
							dedicatedColumn_Combo_list.add(name);
						}
					} catch (Exception e) {
					}
				}
			}
		} finally {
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
	public ArrayList<String> getDedicatedColumn_ComboList() {
		return dedicatedColumn_Combo_list;
	}

	private static String quoteIdentifier(String name) {
		// Each ] is doubled so the name stays one bracketed identifier: a]b becomes [a]]b], and a
		// null key becomes [null].
		return "[" + String.valueOf(name).replace("]", "]]") + "]";
	}

}
