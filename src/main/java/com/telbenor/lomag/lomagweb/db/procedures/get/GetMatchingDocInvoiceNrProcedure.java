/*
 * Finds the largest numeric part among invoice numbers that fit a template. executeProcedure
 * rewrites the template's "[0-9]%" marker as "$" and measures how many characters lie before and
 * after the first run of "$". It then turns that run into a LIKE wildcard. The query uses the two
 * counts to cut the prefix and suffix off each matching number and takes the maximum numeric
 * remainder. The result is a list holding at most one Document, named with that maximum.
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

public class GetMatchingDocInvoiceNrProcedure implements Procedure {

	/**
	 * The inner select drops the first patternIndex characters and the outer one drops the last
	 * rightpartLen, leaving the middle. For template "FV/$/23", "FV/17/23" becomes "17/23", then
	 * "17". Only rows with IDInvoiceType above 0 count, and MAX without GROUP BY yields one row,
	 * NULL when nothing qualifies.
	 */
	private static final String SELECT_MATCHING_DOC_InvoiceNr_STATEMENT = "SELECT MAX(CAST(LEFT(NrDokumentu, LEN(NrDokumentu) - ?) AS INT)) AS MAX_ID "
			+ "FROM  (SELECT RIGHT(rtrim(Number), LEN(Number) - ?) AS NrDokumentu "
			+ " FROM Invoices "
			+ " WHERE Invoices.[IDInvoiceType] > 0 "
			+ " AND rtrim(Number) LIKE ? ) Q WHERE ISNUMERIC(LEFT(NrDokumentu, LEN(NrDokumentu) - ?)) <> 0";

	private PreparedStatement _statement;

	private String pattern;
	private String pattern_regex;
	/**
	 * One or more "$" in a row; find() reports only the first such run.
	 */
	private String regex = "(\\$){1,}";

	private int patternIndex = 0;
	private int rightpartLen = 0;

	public GetMatchingDocInvoiceNrProcedure(String pattern) {
		this.pattern = pattern;
		this.pattern_regex = pattern;
	}

	@Override
	public Object executeProcedure(Connection connection) throws SQLException {

		Log.e(LomagApplication.APP_TAG, "GetMatchingDocInvoiceNrProcedure -- execute procedure " + SELECT_MATCHING_DOC_InvoiceNr_STATEMENT);
		Log.e(LomagApplication.APP_TAG, "GetMatchingDocInvoiceNrProcedure -- pattern " + pattern);
		Log.e(LomagApplication.APP_TAG, "GetMatchingDocInvoiceNrProcedure -- regex " + regex);

		Pattern p = Pattern.compile(regex);
		Log.e(LomagApplication.APP_TAG, "GetMatchingDocInvoiceNrProcedure -- before pattern_regex " + pattern_regex);
		// Trimming comes before measuring, so outer spaces never count toward either offset;
		// "FV/[0-9]%/23" then becomes "FV/$/23".
		pattern_regex = pattern_regex.trim();
		pattern_regex = pattern_regex.replace("[0-9]%", "$");
		Log.e(LomagApplication.APP_TAG, "GetMatchingDocInvoiceNrProcedure -- after pattern_regex " + pattern_regex);
		Matcher m = p.matcher(pattern_regex);

		if (m.find()) {
			int start = m.start();
			int end = m.end();
			int length_matcher = m.end() - start;
			int length_pattern = pattern_regex.length();

			this.patternIndex = start;
			// Characters after the run: for "FV/$/23", 7 minus 1 minus 3 gives 3. With no "$" both
			// offsets keep their current values, 0 on a new instance.
			this.rightpartLen = length_pattern - length_matcher - start;

			// Underscores and spaces are counted up to and including the first space after an
			// underscore; fewer spaces than underscores takes the underscore count off
			// rightpartLen, so "__$/23" goes from 3 to 1.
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

			Log.e(LomagApplication.APP_TAG, "GetMatchingDocInvoiceNrProcedure -- Matcher start " + start);
			Log.e(LomagApplication.APP_TAG, "GetMatchingDocInvoiceNrProcedure -- Matcher end " + end);
			Log.e(LomagApplication.APP_TAG, "GetMatchingDocInvoiceNrProcedure -- length_matcher " + length_matcher);
			Log.e(LomagApplication.APP_TAG, "GetMatchingDocInvoiceNrProcedure -- length_pattern " + length_pattern);
			Log.e(LomagApplication.APP_TAG, "GetMatchingDocInvoiceNrProcedure -- patternIndex " + patternIndex);
			Log.e(LomagApplication.APP_TAG, "GetMatchingDocInvoiceNrProcedure -- rightpartLen " + rightpartLen);
		}

		if (pattern_regex.indexOf("_") > -1) {
			// With "_" present each "$" matches exactly one character, otherwise any run; this
			// step runs even when no "$" was found.
			pattern_regex = pattern_regex.replace("$", "_");
		} else {
			pattern_regex = pattern_regex.replace("$", "%");
		}

		_statement = connection.prepareStatement(SELECT_MATCHING_DOC_InvoiceNr_STATEMENT);
		try {
			_statement.setString(1, String.valueOf(rightpartLen));
			_statement.setString(2, String.valueOf(patternIndex));
			_statement.setString(3, pattern_regex);
			_statement.setString(4, String.valueOf(rightpartLen));

			ResultSet rs = _statement.executeQuery();
			ArrayList<Document> arrayList = null;

			if (rs != null) {
				try {
					arrayList = new ArrayList<Document>();

					while (rs.next()) {

						String strNumer = rs.getString("MAX_ID");
						// A NULL maximum adds no Document, leaving the list empty.
						if (TextUtils.isEmpty(strNumer)) {
							continue;
						}

						Document doc = new Document();
						doc.setName(strNumer);
						arrayList.add(doc);
					}
				} finally {
					rs.close();
				}
			}

			return arrayList;
		} finally {
			_statement.close();
		}
	}

}
