/*
 * Checks whether any stock movement already uses a given document number and exposes the answer
 * through isResult after executeProcedure runs. The query always yields one BIT row, which is read
 * into the result field, while executeProcedure itself returns null. mode is stored only for the
 * caller to read back through getMode and does not affect the query.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class IsDocNrProcedure implements Procedure {
    public static final int MODE_ADD_ITEMS  = 1;
    public static final int MODE_ADD_SERIALS  = 2;
    public static final int MODE_MULTI_LOCALIZATION  = 3;


    private static final String SELECT_IS_DOC_NR_STATEMENT =
            "SELECT CASE WHEN EXISTS(SELECT * FROM dbo.RuchMagazynowy WHERE NrDokumentu =?) THEN CAST(1 AS BIT) ELSE CAST(0 AS BIT) END";


    private PreparedStatement _statement;
    /**
     * Stays false until executeProcedure has read the row.
     */
    private boolean result = false;
    private String docNr;
    private int mode;

    public IsDocNrProcedure(String docNr, int mode) {
        this.docNr = docNr;
        this.mode = mode;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        ResultSet result;
        _statement = connection.prepareStatement(SELECT_IS_DOC_NR_STATEMENT);
        try {
            _statement.setString(1, docNr);

            result = _statement.executeQuery();
            if (result!=null){
                try {
                    while (result.next()){
                        this.result = result.getBoolean(1);
                    }
                } finally {
                    result.close();
                }
            }
        } finally {
            _statement.close();
        }
        return null;
    }

    public boolean isResult() {
        return result;
    }

    public int getMode() {
        return mode;
    }
}
