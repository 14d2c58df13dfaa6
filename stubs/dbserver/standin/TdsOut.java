// Project's stand-in for SQL Server (a test/try tool, not part of the app): TDS 7.1 reply tokens and values.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

final class TdsOut extends ByteArrayOutputStream {
    static final int INTN = 0x26, BITN = 0x68, FLTN = 0x6D, DECIMALN = 0x6A, NUMERICN = 0x6C, DATETIMN = 0x6F,
            NVARCHAR = 0xE7, NTEXT = 0x63, BIGVARBINARY = 0xA5, IMAGE = 0x22;
    static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF, MORE = 1, ERROR = 2, COUNT = 0x10;
    static final int PACKET = 4096;
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final LocalDate EPOCH = LocalDate.of(1900, 1, 1);

    /** Type of a result column or RPC parameter. */
    static final class Col {
        int type, len, prec, scale;
        String name = "";
        boolean out;

        Col(int type, int len) {
            this.type = type;
            this.len = len;
        }

        static Col of(ResultSetMetaData md, int i) throws SQLException {
            int p = md.getPrecision(i);
            Col c;
            switch (md.getColumnType(i)) {
                case Types.INTEGER: c = new Col(INTN, 4); break;
                case Types.BIGINT: c = new Col(INTN, 8); break;
                case Types.SMALLINT: case Types.TINYINT: c = new Col(INTN, 2); break;
                case Types.BOOLEAN: case Types.BIT: c = new Col(BITN, 1); break;
                case Types.REAL: c = new Col(FLTN, 4); break;
                case Types.FLOAT: case Types.DOUBLE: c = new Col(FLTN, 8); break;
                case Types.DECIMAL: case Types.NUMERIC:
                    if (md.getColumnTypeName(i).equals("DECFLOAT")) {
                        c = new Col(FLTN, 8);
                        break;
                    }
                    c = new Col(DECIMALN, 17);
                    c.scale = Math.max(0, Math.min(38, md.getScale(i)));
                    c.prec = p <= 0 || p > 38 || p < c.scale ? 38 : p;
                    break;
                case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
                case Types.TIME_WITH_TIMEZONE: case Types.TIMESTAMP_WITH_TIMEZONE: c = new Col(DATETIMN, 8); break;
                case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                    c = new Col(p > 0 && p <= 8000 ? BIGVARBINARY : IMAGE, 0); break;
                default: c = new Col(p > 0 && p <= 4000 ? NVARCHAR : NTEXT, 0);
            }
            c.name = md.getColumnLabel(i);
            return c;
        }
    }

    TdsOut b(int v) {
        write(v);
        return this;
    }

    TdsOut s(int v) {
        return b(v).b(v >> 8);
    }

    TdsOut i(int v) {
        return s(v).s(v >> 16);
    }

    TdsOut l(long v) {
        return i((int) v).i((int) (v >>> 32));
    }

    TdsOut ucs(String s) {
        for (int k = 0; k < s.length(); k++) s(s.charAt(k));
        return this;
    }

    TdsOut bvar(String s) {
        return b(s.length()).ucs(s);
    }

    private TdsOut token(int token, TdsOut body) {
        b(token).s(body.size());
        write(body.buf, 0, body.size());
        return this;
    }

    void done(int token, int status, int cmd, long count) {
        b(token).s(status).s(cmd).i((int) count);
    }

    void error(int number, int cls, String msg) {
        // The state and line number are always 1 and the server name is fixed, whereas SQL Server
        // reports the real line and its own server name.
        token(0xAA, new TdsOut().i(number).b(1).b(cls).s(msg.length()).ucs(msg).bvar("standin").bvar("").s(1));
    }

    void envChange(int type, String now, String old) {
        token(0xE3, new TdsOut().b(type).bvar(now).bvar(old));
    }

    void login(String db) {
        envChange(1, db, "master");
        TdsOut c = new TdsOut().b(7).b(5);
        c.write(COLLATION, 0, 5);
        token(0xE3, c.b(0));
        // The packet size is always reported as 4096, old and new, whatever size the client asked
        // for, whereas SQL Server takes the size from the login request.
        envChange(4, "" + PACKET, "" + PACKET);
        token(0xAD, new TdsOut().b(1).b(0x71).b(0).b(0).b(1).bvar("Microsoft SQL Server").b(10).b(50).b(6000 >> 8).b(6000 & 0xFF));
        done(DONE, 0, 0, 0);
    }

    void returnStatus(int status) {
        b(0x79).i(status);
    }

    void returnValue(int ordinal, Col c, Object v) {
        if (v instanceof BigDecimal && (c.type == DECIMALN || c.type == NUMERICN)) c.scale = ((BigDecimal) v).scale();
        b(0xAC).s(ordinal).bvar(c.name).b(1).s(0).s(0);
        type(c);
        value(c, v);
    }

    void colMeta(Col[] cols) {
        b(0x81).s(cols.length);
        for (Col c : cols) {
            // Every column is marked nullable with user type 0, whereas SQL Server reports each
            // column's actual nullability.
            s(0).s(1);
            type(c);
            bvar(c.name);
        }
    }

    private void type(Col c) {
        b(c.type);
        switch (c.type) {
            case DECIMALN: case NUMERICN: b(17).b(c.prec).b(c.scale); break;
            // Every nvarchar column and parameter declares a maximum of 8000 bytes with one fixed
            // collation, whereas SQL Server sends the declared length and collation.
            case NVARCHAR: s(8000).write(COLLATION, 0, 5); break;
            case BIGVARBINARY: s(8000); break;
            case NTEXT: i(0x7FFFFFFE).write(COLLATION, 0, 5); s(0); break;
            case IMAGE: i(0x7FFFFFFF).s(0); break;
            default: b(c.len);
        }
    }

    private static Number num(Object v) {
        return v instanceof Number ? (Number) v : v instanceof Boolean ? ((Boolean) v ? 1 : 0) : new BigDecimal(v.toString().trim());
    }

    void value(Col c, Object v) {
        if (v == null) {
            if (c.type == NVARCHAR || c.type == BIGVARBINARY) s(0xFFFF);
            else b(0);
            return;
        }
        switch (c.type) {
            case INTN:
                long n = num(v).longValue();
                b(c.len);
                if (c.len == 1) b((int) n); else if (c.len == 2) s((int) n); else if (c.len == 4) i((int) n); else l(n);
                break;
            case BITN: b(1).b(num(v).intValue() != 0 ? 1 : 0); break;
            case FLTN:
                if (c.len == 4) b(4).i(Float.floatToIntBits(num(v).floatValue()));
                else b(8).l(Double.doubleToLongBits(num(v).doubleValue()));
                break;
            case DECIMALN: case NUMERICN:
                BigDecimal d = (v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(num(v).toString())).setScale(c.scale, RoundingMode.HALF_UP);
                byte[] m = d.unscaledValue().abs().toByteArray();
                b(m.length + 1).b(d.signum() < 0 ? 0 : 1);
                for (int k = m.length - 1; k >= 0; k--) b(m[k]);
                break;
            case DATETIMN:
                LocalDateTime t = v instanceof LocalDateTime ? (LocalDateTime) v : new Timestamp(((java.util.Date) v).getTime()).toLocalDateTime();
                long ticks = Math.round(t.toLocalTime().toNanoOfDay() * 3 / 1e7);
                b(8).i((int) ChronoUnit.DAYS.between(EPOCH, t.toLocalDate()) + (ticks >= 25920000 ? 1 : 0)).i((int) (ticks % 25920000));
                break;
            case NVARCHAR: s(v.toString().length() * 2).ucs(v.toString()); break;
            case BIGVARBINARY: s(((byte[]) v).length).write((byte[]) v, 0, ((byte[]) v).length); break;
            default:
                byte[] data = c.type == NTEXT ? v.toString().getBytes(StandardCharsets.UTF_16LE) : (byte[]) v;
                b(16).write(new byte[24], 0, 24);
                i(data.length).write(data, 0, data.length);
        }
    }

    void truncate(int size) {
        count = size;
    }

    /** Sends the buffered reply as type-4 packets and empties the buffer. */
    void send(OutputStream os) throws IOException {
        int pos = 0, id = 1;
        do {
            int n = Math.min(PACKET - 8, size() - pos);
            boolean last = pos + n == size();
            // The session id in each packet header is 0, whereas SQL Server puts the connection's
            // session id there.
            os.write(new byte[] {4, (byte) (last ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, (byte) id++, 0});
            os.write(buf, pos, n);
            pos += n;
        } while (pos < size());
        os.flush();
        reset();
    }
}
