/*
 * Refreshes an active-licence entry by setting its Data column to the server's current time for
 * the row that matches the licence's connection id. Always returns null.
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

public class RefreashLicenceProcedure implements Procedure {

    private static final String REFREASH_LICENCE_STATEMENT 	= "UPDATE AktywnaLicencja SET Data = GETDATE() WHERE IDPolaczenia = ?";

    private PreparedStatement _statement;
    ActiveLicence licence;

    public RefreashLicenceProcedure(ActiveLicence licence) {
        this.licence = licence;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        Log.i(LomagApplication.APP_TAG, "AddLicenceProcedure -- execute procedure");

        _statement = connection.prepareStatement(REFREASH_LICENCE_STATEMENT);


        // The connection id is bound as a string to the single placeholder.
        _statement.setString(1, licence.getConnectionID());

        // The update count is ignored, so matching no rows raises no error.
        _statement.executeUpdate();
        return null;
    }
}
