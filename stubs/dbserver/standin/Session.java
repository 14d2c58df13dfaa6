// Project's stand-in for SQL Server (a test/try tool, not part of the app): one client connection's requests on H2.
package standin;

import static standin.TdsOut.*;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Session {
    private static final Pattern MARKER = Pattern.compile("@P(\\d+)\\b");
    private static final Pattern CONTEXT_INFO = Pattern.compile("(?is)\\s*DECLARE\\b.*\\bCONTEXT_INFO\\b.*");
    private static final LocalDateTime EPOCH = LocalDateTime.of(1900, 1, 1, 0, 0);
    final TdsOut out = new TdsOut();
    private final Connection conn;
    private final Map<Integer, String> prepared = new HashMap<>();
    private List<String> lits = new ArrayList<>();
    private int handles, mark;

    Session(Connection conn) {
        this.conn = conn;
    }

    void batch(String sql) {
        mark = 0;
        try {
            text(sql, new Object[0], DONE);
            out.done(DONE, 0, 0, 0);
        } catch (Exception e) {
            // A failing statement ends the whole batch here, and the statements after it never
            // run, whereas SQL Server by default goes on with the batch after most statement-level
            // errors.
            error(e);
            out.done(DONE, ERROR, 0, 0);
        }
    }

    void rpc(byte[] req) {
        ByteBuffer in = ByteBuffer.wrap(req).order(ByteOrder.LITTLE_ENDIAN);
        while (in.hasRemaining()) {
            int len = in.getShort() & 0xFFFF, id = len == 0xFFFF ? in.getShort() : 0;
            String name = id != 0 ? "" : str(in, len);
            in.getShort();
            List<Col> params = new ArrayList<>();
            List<Object> vals = new ArrayList<>();
            int status = 0;
            mark = out.size();
            try {
                while (in.hasRemaining() && (in.get(in.position()) & 0xFF) != 0x80 && (in.get(in.position()) & 0xFF) != 0xFF) {
                    String pname = str(in, in.get() & 0xFF);
                    boolean output = (in.get() & 1) != 0;
                    Col c = type(in);
                    c.name = pname;
                    c.out = output;
                    params.add(c);
                    vals.add(value(in, c));
                }
                proc(id, name, params, vals);
            } catch (Exception e) {
                error(e);
                status = ERROR;
                while (in.hasRemaining() && (in.get(in.position()) & 0xFF) != 0x80) in.get();
            }
            if (in.hasRemaining()) {
                in.get();
                status |= MORE;
            }
            out.done(DONEPROC, status, 0, 0);
        }
    }

    private void proc(int id, String name, List<Col> params, List<Object> vals) throws SQLException {
        if (id == 11) {
            prepared.put(++handles, (String) vals.get(2));
            out.returnStatus(0);
            out.returnValue(0, params.get(0), handles);
        } else if (id == 12 || id == 10) {
            String sql = id == 10 ? (String) vals.get(0) : prepared.get(((Number) vals.get(0)).intValue());
            if (sql == null) throw new SQLException("Could not find prepared statement with handle " + vals.get(0) + ".");
            text(sql, vals.subList(id == 10 ? 2 : 1, vals.size()).toArray(), DONEINPROC);
            out.returnStatus(0);
        } else if (id != 0) {
            // Only procedure ids 10, 11 and 12 are served here. Any other id ends in an error,
            // although SQL Server accepts it.
            throw new SQLException("Procedure id " + id + " is not supported.");
        } else {
            // Arguments go to H2 by position only, and the parameter names sent in the request are
            // not used, whereas SQL Server binds named arguments by name.
            StringBuilder q = new StringBuilder("CALL ").append(name).append('(');
            for (int i = 0; i < vals.size(); i++) q.append(i == 0 ? "?" : ", ?");
            ProcOut.clear();
            Object ret = null;
            try (PreparedStatement ps = conn.prepareStatement(q.append(')').toString())) {
                for (int i = 0; i < vals.size(); i++) ps.setObject(i + 1, vals.get(i));
                if (ps.execute()) {
                    ResultSet rs = ps.getResultSet();
                    if (rs.getMetaData().getColumnCount() == 1 && rs.next()) ret = rs.getObject(1);
                }
            }
            Integer st = ProcOut.status();
            out.returnStatus(st != null ? st : ret instanceof Number ? ((Number) ret).intValue() : 0);
            for (int i = 0; i < params.size(); i++) {
                if (params.get(i).out) out.returnValue(i, params.get(i), ProcOut.outs().containsKey(i) ? ProcOut.outs().get(i) : vals.get(i));
            }
        }
    }

    /** Runs a batch or prepared text statement by statement: IF/ELSE, jTDS's housekeeping, the rest on H2. */
    private void text(String sql, Object[] vals, int done) throws SQLException {
        // A DECLARE batch that mentions CONTEXT_INFO is answered as done without running anything,
        // so no context info is set, unlike in SQL Server.
        if (CONTEXT_INFO.matcher(sql).matches()) {
            out.done(done, MORE, 0, 0);
            return;
        }
        lits = new ArrayList<>();
        String s = TSql.mask(sql, lits);
        int i = skip(s, 0);
        while (i < s.length()) {
            mark = out.size();
            if (TSql.word(s, i).equals("IF")) {
                int c = TSql.end(s, i + 2, true), e = TSql.end(s, c, false);
                // @@TRANCOUNT becomes 0 or 1 from the autocommit state alone, whereas SQL Server
                // counts nested open transactions.
                String cond = s.substring(i + 2, c).replace("@@TRANCOUNT", conn.getAutoCommit() ? "0" : "1");
                boolean yes;
                try (PreparedStatement ps = prepare("SELECT CASE WHEN " + cond + " THEN 1 ELSE 0 END", vals)) {
                    ResultSet rs = ps.executeQuery();
                    yes = rs.next() && rs.getInt(1) == 1;
                }
                if (yes) statement(s.substring(c, e), vals, done);
                i = skip(s, e);
                if (TSql.word(s, i).equals("ELSE")) {
                    e = TSql.end(s, i + 4, false);
                    if (!yes) statement(s.substring(i + 4, e), vals, done);
                    i = skip(s, e);
                }
            } else {
                int e = TSql.end(s, i, false);
                statement(s.substring(i, e), vals, done);
                i = skip(s, e);
            }
        }
    }

    private static int skip(String s, int i) {
        while (i < s.length() && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ';')) i++;
        return i;
    }

    private void statement(String st, Object[] vals, int done) throws SQLException {
        String u = st.trim().toUpperCase(Locale.ROOT);
        if (u.startsWith("SELECT @@MAX_PRECISION")) {
            out.colMeta(new Col[] {new Col(INTN, 1)});
            out.b(0xD1).value(new Col(INTN, 1), 38);
            out.done(done, MORE | COUNT, 0xC1, 1);
            return;
        }
        // Every SET except SET IMPLICIT_TRANSACTIONS is accepted and ignored, whereas SQL Server
        // applies the option.
        if (u.startsWith("SET ")) {
            if (u.startsWith("SET IMPLICIT_TRANSACTIONS")) conn.setAutoCommit(u.endsWith("OFF"));
        } else if (u.startsWith("COMMIT") || u.startsWith("ROLLBACK")) {
            if (!conn.getAutoCommit() && u.startsWith("C")) conn.commit();
            else if (!conn.getAutoCommit()) conn.rollback();
        } else if (u.matches("EXEC(UTE)?\\s+SP_UNPREPARE\\s+\\d+")) {
            prepared.remove(Integer.valueOf(u.replaceAll("\\D", "")));
        } else if (!u.startsWith("USE ")) {
            try (PreparedStatement ps = prepare(st.trim(), vals)) {
                int cmd = u.startsWith("INSERT") ? 0xC3 : u.startsWith("DELETE") ? 0xC4 : u.startsWith("UPDATE") ? 0xC5 : 0;
                // Result sets from EXEC statements inside a text batch are not sent back, unlike
                // SQL Server, which returns a procedure's rows to the client.
                if (ps.execute() && !u.startsWith("EXEC")) rows(ps.getResultSet(), done);
                else out.done(done, MORE | (cmd != 0 ? COUNT : 0), cmd, cmd != 0 ? ps.getUpdateCount() : 0);
            }
            return;
        }
        out.done(done, MORE, 0, 0);
    }

    /** Rewrites a masked statement for H2, turns @Pn markers into ? and binds their values. */
    private PreparedStatement prepare(String st, Object[] vals) throws SQLException {
        Matcher m = MARKER.matcher(TSql.rewrite(st, conn));
        StringBuffer b = new StringBuffer();
        List<Object> bound = new ArrayList<>();
        while (m.find()) {
            bound.add(vals[Integer.parseInt(m.group(1))]);
            m.appendReplacement(b, "?");
        }
        PreparedStatement ps = conn.prepareStatement(TSql.unmask(m.appendTail(b).toString(), lits));
        for (int i = 0; i < bound.size(); i++) ps.setObject(i + 1, bound.get(i));
        return ps;
    }

    private void rows(ResultSet rs, int done) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Col[] cols = new Col[md.getColumnCount()];
        for (int i = 0; i < cols.length; i++) cols[i] = Col.of(md, i + 1);
        out.colMeta(cols);
        int n = 0;
        for (; rs.next(); n++) {
            out.b(0xD1);
            for (int i = 0; i < cols.length; i++) {
                int t = cols[i].type;
                out.value(cols[i], t == DATETIMN ? rs.getTimestamp(i + 1) : t == NVARCHAR || t == NTEXT ? rs.getString(i + 1)
                        : t == BIGVARBINARY || t == IMAGE ? rs.getBytes(i + 1) : rs.getObject(i + 1));
            }
        }
        out.done(done, MORE | COUNT, 0xC1, n);
    }

    private void error(Exception e) {
        out.truncate(mark);
        int code = e instanceof SQLException ? ((SQLException) e).getErrorCode() : 0;
        String msg = code == 90105 && e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
        msg = msg == null ? e.toString() : msg;
        msg = msg.contains("; SQL statement:") ? msg.substring(0, msg.indexOf("; SQL statement:")) : msg;
        int[] map = {42102, 208, 42103, 208, 42122, 207, 23505, 2627, 23502, 515, 23503, 547, 42000, 102, 42001, 102,
                22001, 8152, 90022, 2812};
        int number = 50000;
        for (int i = 0; i < map.length; i += 2) if (map[i] == code) number = map[i + 1];
        // Every error goes out with severity 16, and any H2 code not in map becomes 50000, whereas
        // SQL Server sends each error's own number and severity.
        out.error(number, 16, msg.trim());
    }

    private static String str(ByteBuffer in, int chars) {
        byte[] b = new byte[chars * 2];
        in.get(b);
        return new String(b, StandardCharsets.UTF_16LE);
    }

    private static Col type(ByteBuffer in) throws SQLException {
        int t = in.get() & 0xFF;
        Col c = new Col(t, 0);
        switch (t) {
            case INTN: case BITN: case FLTN: case DATETIMN: c.len = in.get(); break;
            case DECIMALN: case NUMERICN: c.len = in.get(); c.prec = in.get(); c.scale = in.get(); break;
            case NVARCHAR: c.len = in.getShort(); in.position(in.position() + 5); break;
            case BIGVARBINARY: c.len = in.getShort(); break;
            case NTEXT: c.len = in.getInt(); in.position(in.position() + 5); break;
            case IMAGE: c.len = in.getInt(); break;
            // Only the parameter types in the cases above are read, and others that SQL Server
            // accepts end the call with an error.
            default: throw new SQLException("Parameter type 0x" + Integer.toHexString(t) + " is not supported.");
        }
        return c;
    }

    private static Object value(ByteBuffer in, Col c) {
        boolean var = c.type == NVARCHAR || c.type == BIGVARBINARY;
        int n = var ? in.getShort() & 0xFFFF : c.type == NTEXT || c.type == IMAGE ? in.getInt() : in.get() & 0xFF;
        if (var ? n == 0xFFFF : n == 0) return null;
        switch (c.type) {
            case INTN: return n == 8 ? (Object) in.getLong() : n == 4 ? in.getInt() : n == 2 ? in.getShort() : in.get() & 0xFF;
            case BITN: return in.get() != 0;
            case FLTN: return n == 4 ? (Object) in.getFloat() : in.getDouble();
            case DECIMALN: case NUMERICN:
                boolean positive = in.get() != 0;
                byte[] m = new byte[n - 1];
                for (int i = m.length - 1; i >= 0; i--) m[i] = in.get();
                return new BigDecimal(new BigInteger(positive ? 1 : -1, m), c.scale);
            case DATETIMN:
                int days = in.getInt();
                return Timestamp.valueOf(EPOCH.plusDays(days).plusNanos(Math.round(in.getInt() * 10 / 3.0) * 1000000L));
            case NVARCHAR: case NTEXT: return str(in, n / 2);
            default:
                byte[] b = new byte[n];
                in.get(b);
                return b;
        }
    }
}
