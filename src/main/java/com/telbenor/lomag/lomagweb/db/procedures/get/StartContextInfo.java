/*
 * Tags the current SQL Server session with user, warehouse and computer name by setting
 * CONTEXT_INFO through one batch statement; executeProcedure builds the batch from the constructor
 * values, runs it and returns null.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StartContextInfo implements Procedure {
    private byte[] contextInfo;
    private String strStartContextInfo = "";
    private final int userId;
    private final String computer;
    private final int warehouseId;

    public StartContextInfo(byte[] contextInfo, int userId, String computer, int warehouseId) {
        this.contextInfo = contextInfo;
        this.userId = userId;
        this.computer = computer;
        this.warehouseId = warehouseId;
    }


    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        // Escape single quotes so the computer name stays a string literal
        String safeComputer = computer == null ? null : computer.replace("'", "''");
        // The packed value is 4 bytes of userId, 4 of warehouseId, 4 zero bytes and the name cast
        // to at most 50 bytes, so at most 62 of the 128 bytes are used; since nvarchar takes 2
        // bytes per character, only the first 25 characters of the name survive. A null computer
        // is concatenated as the text null inside the quotes.
        strStartContextInfo =
                " DECLARE @nazwax varbinary(128); " +
                        "DECLARE @nazwa nvarchar(50); " +
                        "Set @nazwa = '" + safeComputer + "' " +
                        "select @nazwax = CAST(" + userId + " AS varbinary(4)) + CAST(" + warehouseId + " AS varbinary(4)) + CAST(0 AS varbinary(4)) + CAST(@nazwa AS varbinary(50)); " +
                        "SET CONTEXT_INFO @nazwax; ";

        Log.e("StartContextInfo ", "" + strStartContextInfo);
        PreparedStatement statement = connection.prepareStatement(strStartContextInfo);
        try {
            // The batch returns no rows, so executeUpdate is used, and the statement is closed
            // even if execution fails.
            statement.executeUpdate();
        } finally {
            statement.close();
        }


        return null;
    }
}
