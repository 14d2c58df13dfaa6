/*
 * Writes one setting value into dbo.Ustawienia, choosing the row by its Nazwa column and taking
 * both the value and the name from the SettingsObject given to the constructor. Every exception is
 * logged and swallowed, so executeProcedure returns null whether or not the update succeeded.
 */
package com.telbenor.lomag.lomagweb.db.procedures.edit;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.SettingsObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EditSettingsProcedure implements Procedure {
    private static final String EditSettingsProcedure_with_ID = "UPDATE dbo.Ustawienia " +
            "SET Wartosc=? " +
            "WHERE IDUstawienia=?";

    private static final String EditSettingsProcedure_with_name = "UPDATE dbo.Ustawienia " +
            "SET Wartosc=? " +
            "WHERE Nazwa=?";

    private PreparedStatement _statement;
    private SettingsObject _settingsObject;

    public SettingsObject get_settingsObject() {
        return _settingsObject;
    }

    /**
     * A null settingsObject causes an exception when the parameters are bound; the catch below
     * only logs it.
     */
    public EditSettingsProcedure(SettingsObject settingsObject) {
        _settingsObject = settingsObject;
    }

    public ResultSet executeProcedure(Connection connection) throws SQLException {

        try{
            Log.e(LomagApplication.APP_TAG, " EditSettingsProcedure " +" " + EditSettingsProcedure_with_name);

            //with Name
            _statement = connection.prepareStatement(EditSettingsProcedure_with_name);
            _statement.setString(1, _settingsObject.getValue());
            _statement.setString(2, _settingsObject.getName());
            // The returned row count is ignored. A name that matches no row changes nothing
            // without any signal, and every row with that name gets the value.
            _statement.executeUpdate();

        }catch(Exception e){
            // Both SQL and runtime errors end here and are only logged, so the caller cannot tell
            // a failed update from a successful one.
            Log.e(LomagApplication.APP_TAG, "EditSettingsProcedure" + "  "  + e.toString());
        }finally{
            try{
                if(_statement != null) _statement.close();
            }catch(SQLException e){
                Log.e(LomagApplication.APP_TAG, "EditSettingsProcedure" + "  "  + e.toString());
            }
        }

        return null;
    }
}
