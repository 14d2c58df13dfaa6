package com.telbenor.lomag.lomagweb.db.procedures.get;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetDBVersionProcedure implements Procedure {
	
	private PreparedStatement _statement;
	
	/**
	 * Takes Numer from the row with the highest IDWersjiBazy, which is the newest recorded
	 * version.
	 */
	private static final String SELECT_DB_VERSION = "select top 1 Numer from WersjaBazy order by IDWersjiBazy desc";

	private User user;
	
	private String version; 
	
	public GetDBVersionProcedure() {}
	
	public static String MIN_DB_VERSION = "6.3.8.0";// minimal DBVersion for app 

	@Override
	public ResultSet executeProcedure(Connection cn) throws SQLException {
		
		_statement = cn.prepareStatement(SELECT_DB_VERSION);
		
		try {
			ResultSet rs = _statement.executeQuery();
			
			// Reset first so that an empty table yields null rather than the previous result.
			version = null;
			if (rs != null && rs.next()) {
				version = rs.getString(1);
			}
		} finally {
			_statement.close();
		}
		
		return null;
	}

	public String getVersion() {
		return version;
	}
	
	
}
