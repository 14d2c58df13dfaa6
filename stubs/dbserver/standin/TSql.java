// Project's stand-in for SQL Server (a test/try tool, not part of the app): T-SQL text handling in front of H2.
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TSql {
    /**
     * Only these words start a new statement when no ';' separates them, so other T-SQL statements
     * such as BEGIN or WHILE are not split off, unlike in SQL Server.
     */
    private static final Set<String> STARTERS = words("SELECT INSERT UPDATE DELETE SET DECLARE IF ELSE EXEC EXECUTE COMMIT ROLLBACK USE");
    private static final Set<String> LITERAL_AFTER = words("LIKE THEN ELSE WHEN IN AND OR NOT SELECT VALUES IS BETWEEN SET RETURN TOP"
            + " EXEC EXECUTE CASE ON WHERE HAVING ESCAPE DISTINCT ALL DEFAULT");
    private static final Pattern LITERAL = Pattern.compile("\uE000(\\d+)\uE001");
    private static final Pattern EXEC = Pattern.compile("(?is)EXEC(?:UTE)?\\s+([\\w.\\[\\]]+)\\s*(.*)");
    private static final Pattern ROWNUM = Pattern.compile("(?i)(?<![\\w\\[.@])RowNum(?![\\w\\]])");
    private static final String OPERAND = "((?:@?[\\w.]+|\\[[^\\]]+\\])(?:\\.\\[[^\\]]+\\])*)";
    private static final Pattern BITAND = Pattern.compile(OPERAND + "\\s*&\\s*" + OPERAND);
    private static final Pattern CONVERT103 = Pattern.compile(
            "(?i)CONVERT\\s*\\(\\s*DateTime\\s*,\\s*CONVERT\\s*\\(\\s*Char\\s*,\\s*([^,()]+?)\\s*,\\s*103\\s*\\)\\s*,\\s*103\\s*\\)");
    private static final Pattern FULL_JOIN = Pattern.compile("(?i)\\bFULL\\s+(?:OUTER\\s+)?JOIN\\b");
    private static final Pattern ISNULL_EMPTY = Pattern.compile("(?i)\\bISNULL\\s*\\(\\s*([\\w.\\[\\]]+)\\s*,\\s*''\\s*\\)");
    private static final Pattern INSERT_VALUES = Pattern.compile("(?is)INSERT\\s+INTO\\s+([\\w.\\[\\]]+)\\s+VALUES\\b");
    /**
     * Column types and column lists are cached here for the life of the process and are never
     * removed, so a schema change after the first lookup goes unseen, whereas SQL Server reads the
     * current schema.
     */
    private static final Map<String, String> META = new ConcurrentHashMap<>();

    private TSql() {
    }

    private static Set<String> words(String s) {
        return new HashSet<>(Arrays.asList(s.split(" ")));
    }

    private static boolean wordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$' || c == '.';
    }

    /** Drops comments, turns quoted column aliases into [x] and replaces other non-empty literals by markers kept in lits. */
    static String mask(String sql, List<String> lits) {
        StringBuilder o = new StringBuilder();
        int n = sql.length();
        for (int i = 0; i < n; i++) {
            char c = sql.charAt(i), d = i + 1 < n ? sql.charAt(i + 1) : 0;
            if (c == '-' && d == '-') {
                int e = sql.indexOf('\n', i);
                i = e < 0 ? n : e - 1;
            } else if (c == '/' && d == '*') {
                int e = sql.indexOf("*/", i + 2);
                i = e < 0 ? n : e + 1;
                o.append(' ');
            } else if (c == '[' || c == '"') {
                int e = sql.indexOf(c == '[' ? ']' : '"', i + 1);
                e = e < 0 ? n - 1 : e;
                o.append(sql, i, e + 1);
                i = e;
            } else if (c == '\'') {
                StringBuilder s = new StringBuilder();
                int j = i + 1;
                for (; j < n; j++) {
                    if (sql.charAt(j) != '\'') s.append(sql.charAt(j));
                    else if (j + 1 < n && sql.charAt(j + 1) == '\'') s.append(sql.charAt(++j));
                    else break;
                }
                if (isAlias(o)) o.append('[').append(s).append(']');
                else if (j == i + 1) o.append("''");
                else {
                    lits.add(sql.substring(i, Math.min(j + 1, n)));
                    o.append('\uE000').append(lits.size() - 1).append('\uE001');
                }
                i = j;
            } else {
                o.append(c);
            }
        }
        return o.toString();
    }

    private static boolean isAlias(StringBuilder o) {
        int k = o.length() - 1;
        if (k < 0 || wordChar(o.charAt(k))) return false;
        while (k >= 0 && Character.isWhitespace(o.charAt(k))) k--;
        if (k < 0) return false;
        if (o.charAt(k) == ']' || o.charAt(k) == ')') return true;
        int e = k + 1;
        while (k >= 0 && wordChar(o.charAt(k))) k--;
        String w = o.substring(k + 1, e).toUpperCase(Locale.ROOT);
        return !w.isEmpty() && !Character.isDigit(w.charAt(0)) && !LITERAL_AFTER.contains(w);
    }

    static String unmask(String s, List<String> lits) {
        Matcher m = LITERAL.matcher(s);
        StringBuffer b = new StringBuffer();
        while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(lits.get(Integer.parseInt(m.group(1)))));
        return m.appendTail(b).toString();
    }

    static String word(String s, int i) {
        int j = i;
        while (j < s.length() && wordChar(s.charAt(j))) j++;
        return s.substring(i, j).toUpperCase(Locale.ROOT);
    }

    /**
     * End of the statement that starts at from: a top-level ';' or the next statement's first word.
     * With cond, the end of an IF condition: the first top-level statement word.
     */
    static int end(String s, int from, boolean cond) {
        int depth = 0;
        String first = null, prev = "";
        boolean values = false;
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '[' || c == '"') {
                int e = s.indexOf(c == '[' ? ']' : '"', i + 1);
                i = e < 0 ? s.length() : e;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ';' && depth == 0 && !cond) {
                return i;
            } else if (wordChar(c) && (i == 0 || !wordChar(s.charAt(i - 1)))) {
                String w = word(s, i);
                if (w.equals("CASE")) depth++;
                else if (w.equals("END")) depth--;
                else if (depth == 0) {
                    if (STARTERS.contains(w) && (cond || first != null && splits(w, first, prev, values))) return i;
                    if (first == null) first = w;
                    values |= w.equals("VALUES");
                    prev = w;
                }
                i += w.length() - 1;
            }
        }
        return s.length();
    }

    private static boolean splits(String w, String first, String prev, boolean values) {
        if (w.equals("SELECT")) return !words("UNION ALL EXCEPT INTERSECT").contains(prev) && !(first.equals("INSERT") && !values);
        return !w.equals("SET") || !first.equals("UPDATE");
    }

    /** Rewrites one masked statement into H2's dialect. */
    static String rewrite(String s, Connection conn) throws SQLException {
        Matcher m = EXEC.matcher(s);
        if (m.matches()) return "CALL " + m.group(1) + "(" + m.group(2) + ")";
        s = ROWNUM.matcher(s).replaceAll("[RowNum]");
        // a & b becomes H2's BITAND on BIGINT casts, so the result is BIGINT even for two int
        // operands, where SQL Server gives int.
        s = BITAND.matcher(s).replaceAll("BITAND(CAST($1 AS BIGINT), CAST($2 AS BIGINT))");
        s = CONVERT103.matcher(s).replaceAll("CAST(CAST($1 AS DATE) AS DATETIME)");
        // FULL JOIN becomes LEFT OUTER JOIN, so rows found only in the right-hand table are
        // dropped, unlike in SQL Server.
        s = FULL_JOIN.matcher(s).replaceAll("LEFT OUTER JOIN");
        m = ISNULL_EMPTY.matcher(s);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            String def = emptyDefault(conn, m.group(1));
            m.appendReplacement(b, Matcher.quoteReplacement(def.isEmpty() ? m.group() : "ISNULL(" + m.group(1) + ", " + def + ")"));
        }
        s = m.appendTail(b).toString();
        m = INSERT_VALUES.matcher(s);
        if (m.lookingAt()) {
            String cols = insertColumns(conn, m.group(1));
            if (!cols.isEmpty()) s = s.substring(0, m.end(1)) + " (" + cols + ")" + s.substring(m.end(1));
        }
        return s;
    }

    private static String bare(String name) {
        return name.substring(name.lastIndexOf('.') + 1).replace("[", "").replace("]", "").toUpperCase(Locale.ROOT);
    }

    /** What T-SQL makes of '' for a non-character column (0, 1900-01-01), or "" to leave ISNULL(col, '') alone. */
    private static String emptyDefault(Connection conn, String col) throws SQLException {
        String key = "N" + col.toUpperCase(Locale.ROOT);
        String def = META.get(key);
        if (def != null) return def;
        String[] parts = col.replace("[", "").replace("]", "").toUpperCase(Locale.ROOT).split("\\.");
        String table = parts.length > 1 ? parts[parts.length - 2] : "";
        String type = null;
        boolean match = false, chars = false;
        try (PreparedStatement ps = conn.prepareStatement("SELECT UPPER(TABLE_NAME) = ?, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA' AND UPPER(COLUMN_NAME) = ? ORDER BY 1 DESC")) {
            ps.setString(1, table);
            ps.setString(2, bare(col));
            ResultSet rs = ps.executeQuery();
            while (rs.next() && !(match && !rs.getBoolean(1))) {
                match = rs.getBoolean(1);
                type = type == null ? rs.getString(2) : type;
                chars |= rs.getString(2).contains("CHAR") || rs.getString(2).contains("LARGE");
            }
        }
        def = type == null || chars ? "" : type.contains("TIME") || type.contains("DATE")
                ? "CAST('1900-01-01' AS DATETIME)" : type.equals("BOOLEAN") ? "FALSE" : "0";
        META.put(key, def);
        return def;
    }

    /** The non-identity columns of a table with an identity column, for INSERT ... VALUES without a column list. */
    private static String insertColumns(Connection conn, String table) throws SQLException {
        String key = "T" + bare(table);
        String cols = META.get(key);
        if (cols != null) return cols;
        StringBuilder b = new StringBuilder();
        boolean identity = false;
        try (PreparedStatement ps = conn.prepareStatement("SELECT COLUMN_NAME, IS_IDENTITY FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA' AND UPPER(TABLE_NAME) = ? ORDER BY ORDINAL_POSITION")) {
            ps.setString(1, bare(table));
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                if (rs.getString(2).equals("YES")) identity = true;
                else b.append(b.length() > 0 ? ", [" : "[").append(rs.getString(1)).append(']');
            }
        }
        cols = identity ? b.toString() : "";
        META.put(key, cols);
        return cols;
    }
}
