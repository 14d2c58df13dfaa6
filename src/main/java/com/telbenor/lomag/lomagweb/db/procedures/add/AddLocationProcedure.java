/*
 * Adds a storage location to a warehouse only when that warehouse has no location with the same
 * code yet. executeProcedure first queries by warehouse ID and code and closes that query. It runs
 * the INSERT only when the query found no row. Either way it returns the Location it was given,
 * without any database-generated ID.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AddLocationProcedure implements Procedure {

    private static final String GET_EXISTING_STATEMENTS = "SELECT * FROM " + Location.TABLE_NAME +
            " WHERE " + Location.WAREHOUSE_ID + "=? AND "
            + Location.CODE_NAME + "=?";

    private static final String INSERT_LOCATION_STATEMENT = "INSERT INTO " + Location.TABLE_NAME +
            "(" + Location.NAME_NAME + "," + Location.CODE_NAME + ", " + Location.IS_ARCHIVE_NAME
            + "," + Location.WAREHOUSE_ID + ")" +
            " VALUES (?,?,?,?);";

    private PreparedStatement _statement;
    Location location;

    public AddLocationProcedure(Location location){
        this.location = location;
    }
    @Override
    public Location executeProcedure(Connection con) throws SQLException {
        Log.i(LomagApplication.APP_TAG, "AddLicenceProcedure -- execute procedure"  );
        _statement = con.prepareStatement(GET_EXISTING_STATEMENTS);
        // Parameters are bound by index, so the order of these calls does not matter: 1 is the
        // warehouse ID and 2 the code, as in GET_EXISTING_STATEMENTS.
        _statement.setString(2, location.getCode());
        _statement.setInt(1, location.getStock().getId());
        ResultSet resultSet = _statement.executeQuery();
        // Only whether a first row exists matters; its columns are never read.
        boolean exists = resultSet.next();
        resultSet.close();
        // The lookup is closed before the insert is prepared, so the same _statement field can be
        // reused for it.
        _statement.close();
        // lokalizację wstawiam tylko, gdy w magazynie nie ma jeszcze takiego kodu
        if (!exists){
            _statement = con.prepareStatement(INSERT_LOCATION_STATEMENT);
            _statement.setString(1, location.getName());
            _statement.setString(2, location.getCode());
            _statement.setBoolean(3, location.isArchive());
            _statement.setInt(4, location.getStock().getId());
            _statement.execute();
            _statement.close();
        }
        // The same object is returned whether it was inserted or skipped as a duplicate, so the
        // result does not tell the caller which happened.
        return location;
    }
}
