package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.SettingsObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetDocumentNrFormatProcedure implements Procedure {

    /**
     * Only the older-database branch uses this query. ISNULL turns a missing IsAccountMandatory
     * into 0, which is read as false.
     */
    private static final String SELECT_DOCUMENT_NR_STATEMENT = "SELECT Wartosc, IDUstawienia, Nazwa, ISNULL(IsAccountMandatory, 0) as IsAccountMandatory FROM dbo.Ustawienia WHERE Nazwa = ?";
    private PreparedStatement _statement;

    private String patternName;

    public GetDocumentNrFormatProcedure(String patternName) {
        this.patternName = patternName;
    }

    @Override
    public Object executeProcedure(Connection cn) throws SQLException {

        GetDBVersionProcedure procedure = new GetDBVersionProcedure();
        // This must run before the lookup because the version picks the query. A null version,
        // from an empty WersjaBazy, takes the dbo.Ustawienia branch.
        procedure.executeProcedure(cn);

        SettingsObject settingsObj = null;
        String str_query = "";
        try {
        if(procedure.getVersion() != null && GetDBVersionProcedure.compareVersions(procedure.getVersion(), "4.6.0.0") >= 0){
            str_query = "select DbName, NumberTemplate, ISNULL(IsAccountMandatory, 0) as IsAccountMandatory from RodzajRuchuMagazynowego where DbName = ? ";
            Log.e("GetDocumentNrFormatProcedure str_query ", str_query);
            Log.e("GetDocumentNrFormatProcedure patternName ", patternName);
            _statement = cn.prepareStatement(str_query);				
            _statement.setString(1, patternName);
            ResultSet rs = _statement.executeQuery();
            if (rs.next()) {
                settingsObj = new SettingsObject();
                String name = rs.getString(1);
                String value = rs.getString(2);
                boolean isRequired = rs.getBoolean(3);

                // That table supplies no settings id, so -1 is used. DbName becomes the name and
                // NumberTemplate the value; only the first match is read, and no match returns
                // null.
                settingsObj.setId(-1);
                settingsObj.setName(name);
                settingsObj.setValue(value);
                settingsObj.setAccountMandatory(isRequired);
            }
        }else{
            str_query = SELECT_DOCUMENT_NR_STATEMENT;
            Log.e("GetDocumentNrFormatProcedure SELECT_DOCUMENT_NR_STATEMENT ", str_query);
            Log.e("GetDocumentNrFormatProcedure patternName ", patternName);
            _statement = cn.prepareStatement(str_query);
            _statement.setString(1, patternName);
            ResultSet rs = _statement.executeQuery();
            // Here the object is created whenever the result set is non-null. No matching row
            // therefore returns an empty SettingsObject rather than null, and with several rows
            // the last one's values win.
            if (rs != null) {
                settingsObj = new SettingsObject();
                while (rs.next()) {
                    int id = rs.getInt("IDUstawienia");
                    String name = rs.getString("Nazwa");
                    String value = rs.getString("Wartosc");
                    boolean isRequired = rs.getBoolean("IsAccountMandatory");

                    settingsObj.setName(name);
                    settingsObj.setId(id);
                    settingsObj.setValue(value);
                    settingsObj.setAccountMandatory(isRequired);
                }
            }
        }
        } finally {
            // The null check covers a failure before either branch prepared its statement.
            if (_statement != null) _statement.close();
        }
        return settingsObj;
    }

}
