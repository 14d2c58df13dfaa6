/*
 * Inserts a list of document relations given at construction into dbo.DocumentRelations, one row
 * per element, in list order. Each row stores two ids, each paired with its type id.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentRelations;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**Adds document relations procedure, inserts each relation into dbo.DocumentRelations*/
public class AddDocumentRelationsProcedure implements Procedure {
    /**
     * Holds the statement for the current loop iteration; a new one is prepared for each relation.
     */
    private PreparedStatement _serialStatement;
    private ArrayList<DocumentRelations> documentRelationsArrayList;
    private Context context;
    private static final String INSERT_DocumentRelations_STATEMENT = "INSERT INTO dbo.DocumentRelations(ID1,IDType1,ID2,IDType2) values(?, ?, ?, ?);";

    public AddDocumentRelationsProcedure(ArrayList<DocumentRelations> documentRelationsArrayList, Context context) {
        this.documentRelationsArrayList = documentRelationsArrayList;
        this.context= context;
    }

    @Override
    public ResultSet executeProcedure(Connection sqlConnection) throws SQLException {
        // Always returns null; a failure shows up only as a thrown SQLException.
        insertDocumentRelations(sqlConnection,documentRelationsArrayList);
        return null;
    }

    private void insertDocumentRelations(Connection sqlConnection, ArrayList<DocumentRelations> documentRelationsArray) throws SQLException {

        // A null list inserts nothing, and so does an empty one, since the loop never runs.
        if(documentRelationsArray==null){
                return;
        }
        Log.e("AddDocumentRelationsProcedure INSERT_DocumentRelations_STATEMENT ", INSERT_DocumentRelations_STATEMENT);
        for (DocumentRelations documentRelations : documentRelationsArray) {
            // The statement is closed in finally after each insert; the first failing insert ends
            // the loop, and the exception reaches the caller.
            _serialStatement = sqlConnection.prepareStatement(INSERT_DocumentRelations_STATEMENT);
            try {
            // This inner try covers only the logging, so an exception while reading fields for the
            // log does not skip the insert.
            try {
                Log.e("AddDocumentRelationsProcedure get_id_1 ", documentRelations.get_id_1() + " ");
                Log.e("AddDocumentRelationsProcedure get_id_type_1 ", documentRelations.get_id_type_1() + " ");
                Log.e("AddDocumentRelationsProcedure get_id_2 ", documentRelations.get_id_2() + " ");
                Log.e("AddDocumentRelationsProcedure get_id_type_2 ", documentRelations.get_id_type_2() + " ");
            } catch (Exception e) {
                Log.e("AddDocumentRelationsProcedure insertAddDocumentRelationsProcedure ", e.toString());
            }
            // Parameter order matches the column list: ID1, IDType1, ID2, IDType2.
            _serialStatement.setInt(1, documentRelations.get_id_1());
            _serialStatement.setInt(2, documentRelations.get_id_type_1());
            _serialStatement.setInt(3, documentRelations.get_id_2());
            _serialStatement.setInt(4, documentRelations.get_id_type_2());
            _serialStatement.execute();
            } finally {
                _serialStatement.close();
            }
        }
    }
}
