/*
 * Deletes one warehouse document by running the stored procedure UsunRuchMagazynowy with the
 * document's id, and records how the attempt ended. Callers can then ask isMMExists whether a
 * foreign key from PrzesunieciaMM blocked the deletion. isMMExists only gives a meaningful answer
 * after executeProcedure has run; before that the result stays UNKNOWN.
 */
package com.telbenor.lomag.lomagweb.db.procedures.delete;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DeleteDocumentProcedure implements Procedure {

    /**
     * Outcome of the last executeProcedure call. It starts as UNKNOWN and is read only through
     * isMMExists.
     */
    private ExecutionResult executionResult;
    Document document;

    public DeleteDocumentProcedure(Document document) {

        this.document = document;
        this.executionResult = ExecutionResult.UNKNOWN;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        try {
            // The id is written into the SQL text through %d, so getId() must return an integral
            // type; any other type throws IllegalFormatConversionException before the statement is
            // prepared.
            String procedure = String.format("EXEC UsunRuchMagazynowy %d;", document.getId());
            Log.e(LomagApplication.APP_TAG, "DeleteDocumentProcedure Delete -- execute : "+procedure);

            PreparedStatement statement = connection.prepareStatement(procedure);
            try {
                statement.execute();
            } finally {
                statement.close();
            }

            // Reached only when execute returned without throwing.
            executionResult = ExecutionResult.OK;

        } catch (SQLException e) {
            // a foreign key from PrzesunieciaMM blocks the deletion
            if(e.getMessage().indexOf("FK_PrzesunieciaMM_RuchMagazynowy") > -1) {
                // Only a failure that names this foreign key is recorded as MM_EXISTS. Any other
                // SQLException is recorded and passed on to the caller.
                executionResult = ExecutionResult.MM_EXISTS;
                Log.e(LomagApplication.APP_TAG, "DeleteDocumentProcedure - executionResult "+executionResult);
            } else {
                executionResult = ExecutionResult.EXCEPTION_OCCURRED;
                throw e;
            }
        }

        // Returns null whatever the outcome, so callers read the result through isMMExists
        // instead.
        return null;
    }

    /**
     * True only after a run failed on the PrzesunieciaMM foreign key; false for OK, for UNKNOWN
     * and for any other failure.
     */
    public boolean isMMExists() {
        return executionResult == ExecutionResult.MM_EXISTS;
    }

    private enum ExecutionResult {
        UNKNOWN, 
        OK,
        MM_EXISTS,
        EXCEPTION_OCCURRED
    }

}
