package com.telbenor.lomag.lomagweb.gs1;

import androidx.fragment.app.FragmentActivity;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses GS1 element strings (the data of GS1-128, GS1 DataMatrix and GS1 QR codes, with the
 * brackets around application identifiers already removed). Variable-length fields end at the
 * group separator (FNC1, char 29) or at the end of the text. A text that is not a complete GS1
 * element string gives an empty result.
 */
public class ElementStrings {

    private static final char GS = '\u001D';

    public static class ParseResult {
        private final Map<String, String> values = new LinkedHashMap<>();

        public boolean isEmpty() {
            return values.isEmpty();
        }
    }

    public static ParseResult parse(String code) {
        ParseResult result = new ParseResult();
        int i = 0;
        while (code != null && i < code.length()) {
            if (code.charAt(i) == GS) {
                i++;
                continue;
            }
            int aiLength = aiLength(code, i);
            if (aiLength < 0) {
                return new ParseResult();
            }
            int dataLength = fixedDataLength(code.substring(i, i + 2));
            String ai = code.substring(i, i + aiLength);
            i += aiLength;
            int separator = code.indexOf(GS, i);
            int end = dataLength > 0 ? i + dataLength : separator < 0 ? code.length() : separator;
            if (end > code.length() || end == i || (dataLength > 0 && !code.substring(i, end).matches("\\d+"))) {
                return new ParseResult();
            }
            result.values.put(ai, code.substring(i, end));
            i = end;
        }
        return result;
    }

    /**
     * Length of the application identifier starting at i, or -1 when there is none.
     */
    private static int aiLength(String code, int i) {
        if (i + 2 > code.length() || !code.substring(i, i + 2).matches("\\d\\d")) {
            return -1;
        }
        int prefix = Integer.parseInt(code.substring(i, i + 2));
        int length = prefix <= 4 || (prefix >= 10 && prefix <= 22) || prefix == 30 || prefix == 37 || prefix >= 90 ? 2
                : (prefix >= 31 && prefix <= 36) || prefix == 39 || prefix == 43 || prefix == 70 || prefix == 72
                || (prefix >= 80 && prefix <= 82) ? 4
                : (prefix >= 23 && prefix <= 25) || (prefix >= 40 && prefix <= 42) || prefix == 71 ? 3 : -1;
        return length > 0 && i + length <= code.length() && code.substring(i, i + length).matches("\\d+") ? length : -1;
    }

    /**
     * Data length of the identifiers with a predefined length (by their first two digits), or 0
     * for a variable length.
     */
    private static int fixedDataLength(String prefix) {
        switch (prefix) {
            case "00":
                return 18;
            case "01":
            case "02":
            case "03":
                return 14;
            case "04":
                return 16;
            case "20":
                return 2;
            case "41":
                return 13;
            default:
                int p = Integer.parseInt(prefix);
                return (p >= 11 && p <= 19) || (p >= 31 && p <= 36) ? 6 : 0;
        }
    }

    /**
     * The GTIN (01), or else the GTIN of the contained items (02); null when there is neither.
     */
    public static String getNumber(ParseResult result) {
        String gtin = result.values.get("01");
        return gtin != null ? gtin : result.values.get("02");
    }

    public static String getLot(ParseResult result) {
        return result.values.get("10");
    }

    /**
     * The best-before date (15), or else the expiry date (17); null when there is neither or it is
     * not a valid date. Day 00 stands for the last day of the month.
     */
    public static Date getBestBefore(ParseResult result) {
        String date = result.values.containsKey("15") ? result.values.get("15") : result.values.get("17");
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        int thisYear = calendar.get(Calendar.YEAR);
        int year = thisYear - thisYear % 100 + Integer.parseInt(date.substring(0, 2));
        if (year - thisYear > 50) {
            year -= 100;
        } else if (year - thisYear < -49) {
            year += 100;
        }
        int month = Integer.parseInt(date.substring(2, 4));
        int day = Integer.parseInt(date.substring(4, 6));
        if (month < 1 || month > 12) {
            return null;
        }
        calendar.clear();
        calendar.set(year, month - 1, 1);
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (day > lastDay) {
            return null;
        }
        calendar.set(Calendar.DAY_OF_MONTH, day == 0 ? lastDay : day);
        return calendar.getTime();
    }

    /**
     * The quantity the code carries in the item's unit: a measure (310n kg, 311n m, 314n m2, 315n l,
     * 316n m3, n = decimal places) for those units, a count (30, else 37) for any other unit; null
     * when the code has none.
     */
    public static BigDecimal getQuantity(ParseResult result, String unitName, FragmentActivity activity) {
        String measure = measureAi(unitName == null ? "" : unitName.trim().toLowerCase());
        if (measure == null) {
            String count = result.values.containsKey("30") ? result.values.get("30") : result.values.get("37");
            return count == null || !count.matches("\\d+") ? null : new BigDecimal(count);
        }
        for (int decimals = 0; decimals <= 9; decimals++) {
            String value = result.values.get(measure + decimals);
            if (value != null) {
                return new BigDecimal(value).movePointLeft(decimals);
            }
        }
        return null;
    }

    private static String measureAi(String unit) {
        switch (unit) {
            case "kg":
                return "310";
            case "m":
            case "mb":
                return "311";
            case "m2":
            case "m\u00B2":
                return "314";
            case "l":
                return "315";
            case "m3":
            case "m\u00B3":
                return "316";
            default:
                return null;
        }
    }
}
