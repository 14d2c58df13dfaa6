/*
 * Reads one row of dbo.Ustawienia into a SettingsObject, filtered by Nazwa when a key is given.
 * executeProcedure returns null, so the row is read through getsettings_onject afterwards.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.text.TextUtils;
import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.SettingsObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetAccountSettingsProcedure implements Procedure {
	
	private SettingsObject settingsObject;
	private String query = "Select * from dbo.Ustawienia";
	private String str_key;
	
	public GetAccountSettingsProcedure(String str_key) {
		this.str_key = str_key;
	}
	
	@Override
	public ResultSet executeProcedure(Connection cn) throws SQLException {
		
		// A null or empty key keeps the unfiltered query, so the first row of the whole table is
		// taken.
		boolean filterByKey = !TextUtils.isEmpty(str_key);
		if(filterByKey)	{
			query = "Select * from dbo.Ustawienia" +" WHERE Nazwa=?";
		}
		
		Log.e("GetAccountSettingsProcedure ", query + "");
		
		PreparedStatement ps = cn.prepareStatement(query);
		try {
		if (filterByKey) {
			ps.setString(1, str_key);
		}
		ResultSet result = ps.executeQuery();
		// Only the first row is read. With no row, settingsObject is left as it was, which is null
		// on a fresh instance.
		if (result.next()) {
			settingsObject = new SettingsObject();
			settingsObject.setId(result.getInt("IDUstawienia"));
			settingsObject.setName(result.getString("Nazwa"));
			settingsObject.setValue(result.getString("Wartosc"));
		}
		return null;
		} finally {
			ps.close();
		}
	}

	public SettingsObject getsettings_onject() {		
		return settingsObject;
	}

}
