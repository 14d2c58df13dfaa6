/*
 * Computes the highest numeric segment among order numbers in the Orders table that match a
 * template. The template is trimmed, its "[0-9]%" marker turned into "$", and the first "$" run
 * located to get the prefix length and the length of the text after it. The same run is then
 * replaced by a LIKE wildcard, "_" per "$" when the template uses underscores, "%" otherwise. The
 * query trims prefix and suffix from each match, keeps numeric remainders and returns their
 * maximum as a one-element list, or an empty list when nothing matches.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.text.TextUtils;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetMatchingDocOrderNrProcedure implements Procedure {

	/**
	 * With template "ZO/$", patternIndex is 3 and rightpartLen 0, so "ZO/42" becomes "42".
	 * Parameters 1 and 4 both use rightpartLen, parameter 2 uses patternIndex.
	 */
	private static final String SELECT_MATCHING_DOC_OrderNr_STATEMENT = "SELECT MAX(CAST(LEFT(NrDokumentu, LEN(NrDokumentu) - ?) AS INT)) AS MAX_ID "
			+ "FROM ( SELECT RIGHT(rtrim(os.Number), LEN(os.Number) - ?) AS NrDokumentu "
			+ "FROM Orders os  WHERE rtrim(os.Number) LIKE ?  ) Q WHERE ISNUMERIC(LEFT(NrDokumentu, LEN(NrDokumentu) - ?)) <> 0";

	private PreparedStatement _statement;

	private String pattern;
	private String pattern_regex;
	private String regex = "(\\$){1,}";

	private int patternIndex = 0;
	private int rightpartLen = 0;

	public GetMatchingDocOrderNrProcedure(String pattern) {
		this.pattern = pattern;
		this.pattern_regex = pattern;
	}

	@Override
	public Object executeProcedure(Connection connection) throws SQLException {

		Log.e(LomagApplication.APP_TAG, "GetMatchingDocOrderNrProcedure -- execute procedure " + SELECT_MATCHING_DOC_OrderNr_STATEMENT);
		Log.e(LomagApplication.APP_TAG, "GetMatchingDocOrderNrProcedure -- execute pattern  " + pattern);
		Log.e(LomagApplication.APP_TAG, "GetMatchingDocOrderNrProcedure -- pattern " + pattern);
		Log.e(LomagApplication.APP_TAG, "GetMatchingDocOrderNrProcedure -- regex " + regex);

		Pattern p = Pattern.compile(regex);
		Log.e(LomagApplication.APP_TAG, "GetMatchingDocOrderNrProcedure -- before pattern_regex " + pattern_regex);
		pattern_regex = pattern_regex.trim();
		// After trimming, "ZO/[0-9]%" becomes "ZO/$", with the "$" at index 3.
		pattern_regex = pattern_regex.replace("[0-9]%", "$");
		Log.e(LomagApplication.APP_TAG, "GetMatchingDocOrderNrProcedure -- after pattern_regex " + pattern_regex);
		Matcher m = p.matcher(pattern_regex);

		if (m.find()) {
			int start = m.start();
			int end = m.end();
			int length_matcher = m.end() - start;
			int length_pattern = pattern_regex.length();

			this.patternIndex = start;
			// Characters following the run; if the template has no "$", this block is skipped and
			// both offsets stay as before, 0 for a fresh object.
			this.rightpartLen = length_pattern - length_matcher - start;

			// When some underscore is followed by fewer spaces than underscores, up to the first
			// space after an underscore, rightpartLen loses the underscore count: "ZO/$__" drops
			// from 2 to 0.
			if (pattern_regex.indexOf("_") > -1) {
				int wildCardCount = 0;
				int spaceCount = 0;
				for (int i = 0; i < pattern_regex.length(); i++) {

					if (pattern_regex.charAt(i) == '_') {
						wildCardCount++;
					}

					if (pattern_regex.charAt(i) == ' ') {
						spaceCount++;
					}

					if (i > 0) {
						if (wildCardCount > 0) {
							if (pattern_regex.charAt(i) == ' ') {
								break;
							}
						}
					}
				}

				if (wildCardCount > 0 && spaceCount < wildCardCount) {
					this.rightpartLen = this.rightpartLen - wildCardCount;
				}

			}

			Log.e(LomagApplication.APP_TAG, "GetMatchingDocOrderNrProcedure -- Matcher start " + start);
			Log.e(LomagApplication.APP_TAG, "GetMatchingDocOrderNrProcedure -- Matcher end " + end);
			Log.e(LomagApplication.APP_TAG, "GetMatchingDocOrderNrProcedure -- length_matcher " + length_matcher);
			Log.e(LomagApplication.APP_TAG, "GetMatchingDocOrderNrProcedure -- length_pattern " + length_pattern);
			Log.e(LomagApplication.APP_TAG, "GetMatchingDocOrderNrProcedure -- patternIndex " + patternIndex);
			Log.e(LomagApplication.APP_TAG, "GetMatchingDocOrderNrProcedure -- rightpartLen " + rightpartLen);
		}

		if (pattern_regex.indexOf("_") > -1) {
			// This runs whether or not a "$" was found, since replace on an absent character
			// changes nothing.
			pattern_regex = pattern_regex.replace("$", "_");
		} else {
			pattern_regex = pattern_regex.replace("$", "%");
		}

		_statement = connection.prepareStatement(SELECT_MATCHING_DOC_OrderNr_STATEMENT);
		// Every offset is bound as a string, including the two integer counts.
		_statement.setString(1, String.valueOf(rightpartLen));
		_statement.setString(2, String.valueOf(patternIndex));
		_statement.setString(3, pattern_regex);
		_statement.setString(4, String.valueOf(rightpartLen));

		ResultSet rs = null;
		ArrayList<Document> arrayList = null;
		// A failure while running or reading the query is logged and passed on to the caller, as
		// are prepareStatement errors.
		try {
			rs = _statement.executeQuery();
			if (rs != null) {
				arrayList = new ArrayList<Document>();

				while (rs.next()) {

					String strNumer = rs.getString("MAX_ID");
					// A NULL maximum from an empty match set is skipped, not turned into a
					// Document.
					if (TextUtils.isEmpty(strNumer)) {
						continue;
					}

					Document doc = new Document();
					doc.setName(strNumer);
					arrayList.add(doc);
				}
			}
		} catch (SQLException ex) {
			Log.e(LomagApplication.APP_TAG, "GetMatchingDocOrderNrProcedure -- execute " + ex.toString());
			throw ex;
		} finally {
			try {
				_statement.close();
			} catch (SQLException closeEx) {
				// A close failure is only logged, so it neither replaces a query exception already
				// being thrown nor blocks the return of the list.
				Log.e(LomagApplication.APP_TAG, "GetMatchingDocOrderNrProcedure -- close " + closeEx.toString());
			}
		}

		// Null only if the driver handed back no result set; otherwise a list of zero or one
		// entry.
		return arrayList;
	}

}
