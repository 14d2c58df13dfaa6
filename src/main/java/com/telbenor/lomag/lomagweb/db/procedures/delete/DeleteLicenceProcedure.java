/*
 * Removes every AktywnaLicencja row whose IDPolaczenia equals the licence's connection id, using
 * one parameterised DELETE, and returns null.
 */
package com.telbenor.lomag.lomagweb.db.procedures.delete;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.ActiveLicence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DeleteLicenceProcedure implements Procedure {

    private PreparedStatement _statement;
    ActiveLicence licence;

    public DeleteLicenceProcedure(ActiveLicence licence) {
        this.licence = licence;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {
        Log.e(LomagApplication.APP_TAG, "DeleteLicenceProcedure Delete -- execute : "+DELETE_LICENCE_STATEMENT);

        _statement = connection.prepareStatement(DELETE_LICENCE_STATEMENT);
        // The connection id is bound as a string. Every matching row is deleted; if none match,
        // nothing happens and no error is raised.
        _statement.setString(1, licence.getConnectionID());

        _statement.executeUpdate();
        return null;
    }

    /**
     * Public, so other code can reuse the same statement text; it is also what gets logged above.
     */
    public final static String DELETE_LICENCE_STATEMENT = "DELETE FROM AktywnaLicencja WHERE (IDPolaczenia = ?)";
}
