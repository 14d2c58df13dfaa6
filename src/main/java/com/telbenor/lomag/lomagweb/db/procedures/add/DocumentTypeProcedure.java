/*
 * Loads the document types for a selection list, headed by a synthetic entry with id 0. The list
 * is kept in a field and read through getDocumentTypeList after executeProcedure has run. The
 * method itself always returns null.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DocumentTypeProcedure implements Procedure {

    /**
     * The UNION adds a fixed row with id 0 to the real types, and ORDER BY Nazwa sorts both
     * together by name.
     */
    public static final String DocumentTypeStratment = "Select 0 as IDRodzajuRuchuMagazynowego, ' Wszystkie typy' as Nazwa UNION SELECT IDRodzajuRuchuMagazynowego, Nazwa FROM RodzajRuchuMagazynowego order by Nazwa";

    private PreparedStatement _statement;

    ArrayList<DocumentType> documentTypeList;

    /**
     * Returns null until executeProcedure has completed successfully.
     */
    public ArrayList<DocumentType> getDocumentTypeList() {
        return documentTypeList;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {
        // The list is built in a local and assigned only at the end, so a failed read leaves the
        // previous field value in place.
        ArrayList<DocumentType> documentTypeList = new ArrayList<DocumentType>();

        PreparedStatement statement = connection.prepareStatement(DocumentTypeStratment);
        try {
            Log.e(LomagApplication.APP_TAG, "DocumentTypeProcedure -- execute : " + DocumentTypeStratment);
            ResultSet clientsResultSet = statement.executeQuery();

            if (clientsResultSet != null) {
                try {
                    while (clientsResultSet.next()) {

                        // Column 1 is the type id and column 2 its name, despite the client-named
                        // variables.
                        int clientId = clientsResultSet.getInt(1);
                        String clientName = clientsResultSet.getString(2);
                        //INSERT to list
                        DocumentType documentType = new DocumentType();
                        documentType.setId(clientId);
                        documentType.setName(clientName);
                        documentTypeList.add(documentType);
                    }
                } finally {
                    // Nested finally blocks close the result set and then the statement, whether
                    // or not reading throws.
                    clientsResultSet.close();
                }
            }
        } finally {
            statement.close();
        }
        this.documentTypeList = documentTypeList;
        return null;
    }
}
