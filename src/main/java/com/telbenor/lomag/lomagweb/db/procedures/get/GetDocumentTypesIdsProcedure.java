/*
 * Returns, as an Integer, the IDRodzajuRuchuMagazynowego of the RodzajRuchuMagazynowego row whose
 * Nazwa equals the given name.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetDocumentTypesIdsProcedure implements Procedure {

    private static final String SELECT_DOCUMENT_TYPE_ID_STATEMENT = "SELECT IDRodzajuRuchuMagazynowego FROM dbo.RodzajRuchuMagazynowego WHERE Nazwa = ?";

    private PreparedStatement _statement;
    private String docTypeName;

    public GetDocumentTypesIdsProcedure(String docTypeName) {
        this.docTypeName = docTypeName;
    }

    @Override
    public Integer executeProcedure(Connection cn) throws SQLException {
        _statement = cn.prepareStatement(SELECT_DOCUMENT_TYPE_ID_STATEMENT);
        try {
            _statement.setString(1, docTypeName);

            try (ResultSet rs = _statement.executeQuery()) {

                // -1 means no row matched. With several matches, the last row read is returned.
                int id = -1;
                if (rs != null) {
                    while (rs.next()) {
                        id = rs.getInt("IDRodzajuRuchuMagazynowego");
                    }
                }

                // Returning from inside both try blocks still closes the result set first and then
                // the statement in the finally.
                return id;
            }
        } finally {
            _statement.close();
        }
    }

    public String getDocTypeName() {
        return docTypeName;
    }

}
