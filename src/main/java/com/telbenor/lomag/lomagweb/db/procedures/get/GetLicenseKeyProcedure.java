/*
 * Reads every settings row named 'Kod aktywacyjny' and turns each one into a LicenseKey holding
 * the row ID and its value. executeProcedure fills the list and returns null. getLicenseKeys reads
 * the list afterwards and is null before the first run.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.LicenseKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetLicenseKeyProcedure implements Procedure {

    private Context context;
    private List<LicenseKey> licenseKeyList;

    public GetLicenseKeyProcedure(Context context) {
        this.context = context;

    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        // A new list is made on each run, so repeated calls do not accumulate keys, and it stays
        // empty when no setting matches.
        licenseKeyList = new ArrayList<>();

        // The query is built only from constant text, with a leading space and no parameters.
        String str_GereLicenseSQL = "";
        str_GereLicenseSQL = str_GereLicenseSQL + " ";
        str_GereLicenseSQL = str_GereLicenseSQL + "SELECT IDUstawienia,Wartosc FROM dbo.Ustawienia";
        str_GereLicenseSQL = str_GereLicenseSQL + " WHERE (Nazwa='Kod aktywacyjny')";

        Log.e("GetLicenseKeyProcedure executeProcedure ", str_GereLicenseSQL);

        PreparedStatement preparedStatement = connection.prepareStatement(
                str_GereLicenseSQL
        );

        ResultSet resultSet = preparedStatement.executeQuery();
        // Several matching rows produce several keys, in the order the database returns them.
        while (resultSet.next()) {
            LicenseKey licenseKey = new LicenseKey(
                    resultSet.getInt("IDUstawienia"),
                    resultSet.getString("Wartosc")
            );

            licenseKeyList.add(licenseKey);
        }

        return null;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<LicenseKey> getLicenseKeys() {
        return licenseKeyList;
    }
}
