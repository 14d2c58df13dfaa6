/*
 * Reads every user's id, login, password and display name from User.TABLE_NAME and leaves out the
 * account whose login is "Android User". It then saves the rest to DefaultDataMemory as four
 * parallel arrays under the keys user_ids, users, passwords and user_names. Saving happens only
 * after the query has finished and the statement is closed. The login, password and fromLogin
 * fields are plain holders set and read through their accessors.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.content.Context;

import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetUsersProcedure implements Procedure {

	private static final String SELECT_USERS_STATEMENT = "SELECT " + User.ID_NAME + ", " + User.LOGIN_NAME + ", "
			+ User.PASS_NAME + ", " + User.NAME_NAME + " FROM " + User.TABLE_NAME;

	private String login;
	private String password;
	private boolean fromLogin = false;
	private ArrayList<User> users;
	private PreparedStatement _statement;
	private Context context;

	public GetUsersProcedure(Context context) {
		this.context = context;
	}

	/**
	 * The four arrays are parallel: index i in each belongs to the same user, in the order the
	 * query returned them.
	 */
	private void saveUsers() {

		// With no users the arrays are empty and are still saved, replacing what was stored
		// before.
		int[] ids = new int[users.size()];
		String[] logins = new String[users.size()];
		String[] passwords = new String[users.size()];
		String[] nameSurnames = new String[users.size()];

		int i = 0;

		for (User user : users) {
			ids[i] = user.getId();
			logins[i] = user.getLogin();
			passwords[i] = user.getPassword();
			nameSurnames[i] = user.getName();
			i++;
		}

		// Uses the Context passed to the constructor to reach the stored preferences.
		DefaultDataMemory defaultDataMemory = new DefaultDataMemory(context);

		defaultDataMemory.saveIntArray(ids, "user_ids");
		defaultDataMemory.saveArray(logins, "users");
		defaultDataMemory.saveArray(passwords, "passwords");
		defaultDataMemory.saveArray(nameSurnames, "user_names");

	}

	public ResultSet executeProcedure(Connection connection) throws SQLException {

		_statement = connection.prepareStatement(SELECT_USERS_STATEMENT);

		try {
		ResultSet rs = _statement.executeQuery();

		users = new ArrayList<>();

		if (rs != null) {
			while (rs.next()) {
				// Columns are read by position, matching the SELECT order: id, login, password,
				// name.
				int id = rs.getInt(1);
				String usr = rs.getString(2);
				String pass = rs.getString(3);
				String name = rs.getString(4);

				User user = new User();
				user.setId(id);
				user.setLogin(usr);
				user.setPassword(pass);
				user.setName(name);

				// The match must be exact, so a login that differs only in letter case is kept.
				if (!user.getLogin().equals("Android User")) {
					users.add(user);
				}
			}
		}

		rs.close();
		} finally {
			_statement.close();
		}

		// If the query throws, this call is never reached and the stored arrays keep their earlier
		// contents.
		saveUsers();

		return null;

	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isFromLogin() {
		return fromLogin;
	}

	public void setFromLogin(boolean fromLogin) {
		this.fromLogin = fromLogin;
	}

}
