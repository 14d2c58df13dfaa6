/*
 * Looks up the largest numeric middle part among stock-movement document numbers in RuchMagazynowy
 * that match a template. The template's "[0-9]%" marker becomes a run of "$", whose start index
 * and trailing length are measured and passed to the query, and the run is then swapped for a LIKE
 * wildcard. The query strips that many leading and trailing characters from each match, keeps
 * numeric leftovers and returns their maximum. The procedure returns a list of zero or one
 * Document carrying that value as its name.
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

public class GetMatchingDocNrProcedure implements Procedure {

	/**
	 * Worked case: template "WZ $/24" gives patternIndex 3 and rightpartLen 3, so "WZ 105/24" is
	 * cut to "105/24" and then "105". Non-numeric leftovers are filtered out before the cast, and
	 * the aggregate returns a single row.
	 */
	private static final String SELECT_MATCHING_DOC_NR_STATEMENT = "SELECT MAX(CAST(LEFT(NrDokumentu, LEN(NrDokumentu) - ?) AS INT)) AS MAX_ID "
			+ "FROM ( SELECT RIGHT(rtrim(NrDokumentu), LEN(NrDokumentu) - ?) AS NrDokumentu FROM RuchMagazynowy "
			+ " WHERE rtrim(NrDokumentu) LIKE ? ) Q WHERE ISNUMERIC(LEFT(NrDokumentu, LEN(NrDokumentu) - ?)) <> 0";

	private PreparedStatement _statement;

	private String pattern;
	private String pattern_regex;
	private String regex = "(\\$){1,}";

	private int patternIndex = 0;
	private int rightpartLen = 0;

	public GetMatchingDocNrProcedure(String pattern) {
		this.pattern = pattern;
		this.pattern_regex = pattern;
	}

	@Override
	public Object executeProcedure(Connection connection) throws SQLException {

		Log.e(LomagApplication.APP_TAG, "GetMatchingDocNrProcedure -- execute procedure " + SELECT_MATCHING_DOC_NR_STATEMENT);
		Log.e(LomagApplication.APP_TAG, "GetMatchingDocNrProcedure -- pattern " + pattern);
		Log.e(LomagApplication.APP_TAG, "GetMatchingDocNrProcedure -- regex " + regex);

		Pattern p = Pattern.compile(regex);
		Log.e(LomagApplication.APP_TAG, "GetMatchingDocNrProcedure -- before pattern_regex " + pattern_regex);
		// Trim before "[0-9]%" is replaced, so positions are measured on the same text the LIKE
		// receives.
		pattern_regex = pattern_regex.trim();
		pattern_regex = pattern_regex.replace("[0-9]%", "$");
		Log.e(LomagApplication.APP_TAG, "GetMatchingDocNrProcedure -- after pattern_regex " + pattern_regex);
		Matcher m = p.matcher(pattern_regex);

		if (m.find()) {
			int start = m.start();
			int end = m.end();
			int length_matcher = m.end() - start;
			int length_pattern = pattern_regex.length();

			this.patternIndex = start;
			// Length after the "$" run; a template ending in "$" gives 0, so nothing is cut from
			// the right.
			this.rightpartLen = length_pattern - length_matcher - start;

			// Wildcards directly followed by the digits (e.g. "_00\23") shorten the right part;
			// a space after the wildcard (e.g. "_00 23") leaves rightpartLen unchanged
			if (pattern_regex.indexOf("_") > -1) {
				// Spaces before the first underscore are counted too, and the loop stops right
				// after counting the first space that follows an underscore.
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

			Log.e(LomagApplication.APP_TAG, "GetMatchingDocNrProcedure -- Matcher start " + start);
			Log.e(LomagApplication.APP_TAG, "GetMatchingDocNrProcedure -- Matcher end " + end);
			Log.e(LomagApplication.APP_TAG, "GetMatchingDocNrProcedure -- length_matcher " + length_matcher);
			Log.e(LomagApplication.APP_TAG, "GetMatchingDocNrProcedure -- length_pattern " + length_pattern);
			Log.e(LomagApplication.APP_TAG, "GetMatchingDocNrProcedure -- patternIndex " + patternIndex);
			Log.e(LomagApplication.APP_TAG, "GetMatchingDocNrProcedure -- rightpartLen " + rightpartLen);
		}

		if (pattern_regex.indexOf("_") > -1) {
			// Underscore templates map each "$" to one "_", fixing the digit count; others map it
			// to "%".
			pattern_regex = pattern_regex.replace("$", "_");
		} else {
			pattern_regex = pattern_regex.replace("$", "%");
		}

		_statement = connection.prepareStatement(SELECT_MATCHING_DOC_NR_STATEMENT);
		try {
		_statement.setString(1, String.valueOf(rightpartLen));
		_statement.setString(2, String.valueOf(patternIndex));
		_statement.setString(3, pattern_regex);
		_statement.setString(4, String.valueOf(rightpartLen));

		ResultSet rs = _statement.executeQuery();
		ArrayList<Document> arrayList = null;

		if (rs != null) {
			arrayList = new ArrayList<Document>();

			while (rs.next()) {

				String strNumer = rs.getString("MAX_ID");
				// MAX_ID is NULL when no row matched, and that row is skipped.
				if (TextUtils.isEmpty(strNumer)) {
					continue;
				}

				Document doc = new Document();
				doc.setName(strNumer);
				arrayList.add(doc);
			}
		}

		return arrayList;
		} finally {
			// The result set is released with the statement here rather than closed separately.
			_statement.close();
		}
	}

}
