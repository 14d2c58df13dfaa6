/*
 * Fetches the Numer of the WersjaBazy row with the highest IDWersjiBazy and keeps it for
 * getVersion. The static compareVersions orders dotted version strings.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetDBVersionProcedure implements Procedure {
	
	private PreparedStatement _statement;
	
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
			
			// Reset before reading, so an empty table yields null even if an earlier run on this
			// instance found a version.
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

	/** Compares dot-separated versions part by part as numbers, so "10.0" is newer than "9.1". */
	public static int compareVersions(String a, String b) {
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String sa = i < pa.length ? pa[i].trim() : "0";
			String sb = i < pb.length ? pb[i].trim() : "0";
			int c;
			try {
				c = Long.compare(Long.parseLong(sa), Long.parseLong(sb));
			} catch (NumberFormatException e) {
				c = sa.compareTo(sb);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
	
	
}
