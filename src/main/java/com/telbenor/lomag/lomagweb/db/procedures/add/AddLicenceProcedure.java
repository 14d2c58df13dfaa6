/*
 * Adds or refreshes the active-licence row for one connection and computer in a single round trip.
 * The T-SQL batch looks for a row that matches either the connection ID or the pair of computer
 * name and IP. When none matches, it inserts a new row stamped with the server's GETDATE();
 * otherwise it only moves the Data timestamp of the matching rows forward. executeProcedure binds
 * the licence's values to the batch's eleven placeholders and returns no result set.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.ActiveLicence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AddLicenceProcedure implements Procedure {
    /**
     * The placeholders fall into three groups in text order: 1–3 for the existence check, 4–8 for
     * the INSERT values and 9–11 for the UPDATE filter.
     */
    private static final String INSERT_LICENCE_STATEMENT = "IF NOT EXISTS " +
            "(SELECT * FROM AktywnaLicencja" +
            " WHERE IDPolaczenia = ?" +
            " OR (NazwaKomputera = ?" +
            " AND IPKomputera = ?)" +
            ") INSERT INTO AktywnaLicencja" +
            " (IDPolaczenia, Data" +
            ", NazwaKomputera, IPKomputera" +
            ", NazwaUzytkownika, IDUzytkownika" +
            ") VALUES (?, GETDATE(),?,?,?, ?) ELSE " +
            "UPDATE AktywnaLicencja" +
            " SET Data = GETDATE()" +
            " WHERE IDPolaczenia = ?" +
            " OR (NazwaKomputera = ?" +
            " AND IPKomputera = ?);";

    private PreparedStatement _statement;
    ActiveLicence licence;

    public AddLicenceProcedure(ActiveLicence licence){
        this.licence = licence;
    }
    @Override
    public ResultSet executeProcedure(Connection con) throws SQLException {
        Log.i(LomagApplication.APP_TAG, "AddLicenceProcedure -- execute procedure"  );
        _statement = con.prepareStatement(INSERT_LICENCE_STATEMENT);
        _statement.setString(1, licence.getConnectionID());
        _statement.setString(2, licence.getComputeName());
        _statement.setString(3, licence.getComputerIP());
        // Data has no placeholder because the batch fills it with GETDATE(), so the INSERT's five
        // parameters start here.
        _statement.setString(4, licence.getConnectionID());
        _statement.setString(5, licence.getComputeName());
        _statement.setString(6, licence.getComputerIP());
        // getUser() must not return null, or this line throws before anything is sent.
        _statement.setString(7, licence.getUser().getName());
        _statement.setInt(8, licence.getUser().getId());
        // These repeat the values of 1–3, so the UPDATE touches exactly the rows the existence
        // check found.
        _statement.setString(9, licence.getConnectionID());
        _statement.setString(10, licence.getComputeName());
        _statement.setString(11, licence.getComputerIP());

        _statement.execute();
        // Callers always get null; the only effect is the row written.
        return null;
    }
}
