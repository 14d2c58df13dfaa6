// The project's stand-in for the desktop program's SQL Server database (a test/try tool, not part of the app):
// an in-memory H2 database in SQL Server mode with the schema, seed and routines.
package standin;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.RunScript;

public class Database {
    private final String url;
    private final Connection keep;

    public Database(String name) {
        url = "jdbc:h2:mem:" + name + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;"
                + "IGNORECASE=TRUE;DB_CLOSE_DELAY=-1;INIT=CREATE SCHEMA IF NOT EXISTS dbo\\;SET SCHEMA dbo";
        try {
            keep = connect();
            synchronized (Database.class) {
                try (ResultSet rs = keep.getMetaData().getTables(null, "dbo", "Magazyn", null)) {
                    if (!rs.next()) create();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create the database " + name, e);
        }
    }

    public Connection connect() throws SQLException {
        return DriverManager.getConnection(url);
    }

    /** Runs schema.sql and seed.sql and makes every routine (a method named like its SQL name) an alias. */
    private void create() throws Exception {
        for (String script : new String[] {"/standin/schema.sql", "/standin/seed.sql"}) {
            try (Reader r = new InputStreamReader(Database.class.getResourceAsStream(script), StandardCharsets.UTF_8)) {
                RunScript.execute(keep, r);
            }
        }
        try (Statement s = keep.createStatement()) {
            for (Method m : Routines.class.getDeclaredMethods()) {
                if (Modifier.isPublic(m.getModifiers()) && Character.isUpperCase(m.getName().charAt(0))) {
                    s.execute("CREATE ALIAS dbo." + m.getName() + " FOR \"standin.Routines." + m.getName() + "\"");
                }
            }
        }
    }
}
