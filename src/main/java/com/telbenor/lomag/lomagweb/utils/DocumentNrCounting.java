/*
 * Builds document numbers from pattern strings. NumeracjaZeWzoru stores its arguments in static
 * fields and then expands date, warehouse, document type, user, licence and company tokens, so the
 * pattern helpers read whatever the most recent call stored. findNextDocumentNr separately fills a
 * run of $ signs with the number that follows those already used.
 */
package com.telbenor.lomag.lomagweb.utils;

import android.util.Log;

import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.toobjects.ActiveLicence;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;

public class DocumentNrCounting {

	private static HashMap<String, String> patterns = new HashMap<String, String>();
	/**
	 * Set to 4 by each NumeracjaZeWzoru call and read only by patternUniqueNrInDB.
	 */
	private static int m_IDRuchu = -1;
	private static DocumentType m_aktualnyTypDokumentu;
	private static String macierzystyMagazyn = "";
	private static String companyName;

	public static String NumeracjaZeWzoru(DocumentType dt, String macierzystyMagazyn, String aktualnyWzor, String companyName) {
		DocumentNrCounting.macierzystyMagazyn = macierzystyMagazyn;
		m_aktualnyTypDokumentu = dt;
		m_IDRuchu = 4;
		DocumentNrCounting.companyName = companyName;

		return replaceBasicFormats(aktualnyWzor);
	}


	private static int tryChangingToNr(String str_WW) {
		try {
			// Returns -1 for text that is not an integer, and a real -1 gives the same result.
			return Integer.parseInt(str_WW);
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}

	public static boolean isNumeric(String s) {
		// Accepts an optional minus sign, digits and an optional dot fraction: -12.5 matches,
		// while 1., .5 and 1e3 do not.
		return s.matches("-?\\d+(\\.\\d+)?");
	}

	public static String findNextDocumentNr(ArrayList<Document> listaDokumentow, String wzor) {
		// A pattern without $ has no counter and is returned unchanged.
		if (!wzor.contains("$")) return wzor;

		int startPatternDollarIndex = wzor.indexOf('$');
		int howMuchDollars = 0;
		int z = startPatternDollarIndex;
		// Only the first run of $ signs is counted, and its length sets the padded width. Any
		// later $ stays in the output as literal text.
		while (z < wzor.length() && (wzor.charAt(z) == '$')) {
			howMuchDollars++;
			z++;
		}

		int maxNumber = 0;
		if (listaDokumentow == null) {
			maxNumber=0;
		} else {
			for (Document appdoc : listaDokumentow) {
				// Each document name must be a plain integer, or parseInt throws
				// NumberFormatException out of this method. A null or empty list leaves the
				// maximum at 0, so numbering starts at 1.
				maxNumber = Math.max(maxNumber, Integer.parseInt(appdoc.getDocName()));
			}
		}
		Log.e("dnc fnd maxNumber ", maxNumber + "");

		StringBuilder builder = new StringBuilder();
		builder.append(wzor.substring(0, startPatternDollarIndex));
		// Zero-pads to the dollar count without truncating: pattern FV/$$$$ with highest name 41
		// gives FV/0042, while $$ after 99 gives 100.
		builder.append(String.format("%0" + howMuchDollars + "d", maxNumber + 1));
		builder.append(wzor.substring(startPatternDollarIndex + howMuchDollars, wzor.length()));
		return builder.toString();
	}


	private static String replaceBasicFormats(String aktualnyWzor) {
		// Year tokens run longest first, so yyyy is not consumed as two yy pieces, and any
		// lowercase y left in literal text becomes the last year digit. Each step works on the
		// text earlier steps produced, so a warehouse symbol containing WW would be replaced by
		// the document short name. Every helper is called on each expansion even when its token is
		// absent. Non-digit values go through quote because $ and \ are special in replaceAll
		// replacements.
		return aktualnyWzor.replaceAll("dd", patternDD()).
				replaceAll("mm", patternMM()).
				replaceAll("yyyy", patternYYYY()).
				replaceAll("yyy", patternYYY()).
				replaceAll("yy", patternYY()).
				replaceAll("y", patternY()).
				replaceAll("MAG", quote(patternWarehouse())).
				replaceAll("WW", quote(patternDocument())).
				replaceAll("@USER_NAME", quote(patternUsername())).
				replaceAll("@USER_LOGIN", quote(patternUserlogin())).
				replaceAll("@PKAS", quote(patternPkas())).
				replaceAll("@COMPANY", quote(patternCompany()));
	}

	// A null value stays null, so it fails only where its token is present.
	private static String quote(String s) {
		return s == null ? null : Matcher.quoteReplacement(s);
	}

	private static void WczytajPodstawoweFormaty() {
		patterns = new HashMap<String, String>();
		patterns.put("d{1,2}", patternDD());
		patterns.put("m{1,2}", patternDD());
		patterns.put("yyyy", patternYYYY());
		patterns.put("yyy", patternYYY());
		patterns.put("yy", patternYY());
		patterns.put("y", patternY());
		patterns.put("(WW)", patternDocument());
		patterns.put("(MAG)", patternWarehouse());

	}

	private static String patternDD()// dzien
	{
		Date a = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(a);
		String str = c.get(Calendar.DAY_OF_MONTH) + "";
		// Pads single-digit days, so the 7th gives 07. patternMM does the same after adding 1 to
		// the zero-based month.
		if (str.length() < 2)
			str = "0" + str;
		return str;
	}

	private static String patternMM()// miesiac
	{
		Date a = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(a);
		String str = (c.get(Calendar.MONTH) + 1) + "";
		if (str.length() < 2)
			str = "0" + str;
		return str;
	}

	private static String patternYYYY() {
		return getActualYear();
	}

	private static String patternYYY() {
		String str = getActualYear();
		// Keeps the last three year digits; patternYY and patternY keep two and one.
		return str.substring(str.length() - 3, str.length());
	}

	private static String patternYY() {
		String str = getActualYear();
		return str.substring(str.length() - 2, str.length());
	}

	private static String getActualYear() {
		Date a = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(a);
		return c.get(Calendar.YEAR) + "";
	}

	private static String patternY() {
		String str = getActualYear();
		return str.substring(str.length() - 1, str.length());
	}

	private static String patternUniqueNrInDB(int ids_MinLength) {
		String IDs = m_IDRuchu + "";
		String padded = IDs;
		// Left-pads with zeros to the minimum length, so 4 with length 3 gives 004. Longer values
		// are kept whole.
		for (int i = 0; i < (ids_MinLength - IDs.length()); i++) {
			padded = "0" + padded;
		}
		return padded;
	}

	private static String patternDocument() {
		return m_aktualnyTypDokumentu.getShortName();
	}

	private static String patternWarehouse() {
		return SelectedWarehouseData.getInstance().getSelectedWarehouse().getSymbol();
	}

	private static String patternUsername() {
		AndroidUserData androidUserData = AndroidUserData.getInstance();
		if (androidUserData != null && androidUserData.getLoggedUser() != null && androidUserData.getLoggedUser().getName() != null) {
			// Underscores become hyphens, and with no logged user or name the token expands to an
			// empty string.
			return androidUserData.getLoggedUser().getName().replace('_', '-');
		}
		return "";
	}

	private static String patternUserlogin() {
		AndroidUserData androidUserData = AndroidUserData.getInstance();
		if (androidUserData != null && androidUserData.getLoggedUser() != null && androidUserData.getLoggedUser().getLogin() != null) {
			return androidUserData.getLoggedUser().getLogin().replace('_', '-');
		}
		return "";
	}

	private static String patternPkas() {
		ActiveLicence activeLicence = AndroidUserData.getInstance().getLicence();
		if (activeLicence != null && activeLicence.getComputeName() != null) {
			return activeLicence.getComputeName().trim().replace('_', '-');
		}
		return "";
	}


	private static String patternCompany() {
		return companyName;
	}

}
