/*
 * Updates one document element by calling dbo.EdytujElement with its id, item id, count, unit
 * price, remarks and user id, in that order, and returns null. getDocElement returns the element
 * the procedure was built with.
 */
package com.telbenor.lomag.lomagweb.db.procedures.edit;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EditDocumentElementProcedure implements Procedure {

    private DocumentElement docElement;

    public EditDocumentElementProcedure(DocumentElement docElement) {
        this.docElement = docElement;
    }

    public DocumentElement getDocElement() {
        return docElement;

    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {
        _statement = connection.prepareStatement(str_sql);
        try {

        // The parameters are positional, so indexes 1 to 6 must follow the parameter order of the
        // EXEC call.
        _statement.setInt(1, docElement.getId());
        _statement.setInt(2, docElement.getItem().getId());
        _statement.setDouble(3, docElement.getCount());
        _statement.setDouble(4, docElement.getUnitPrice());
        // A null remark is sent as an empty string.
        _statement.setString(5, (docElement.getRemarks() == null ? "" : docElement.getRemarks()));
        _statement.setInt(6, docElement.getUser().getId());

        _statement.executeUpdate();
        } finally {
            // Closed whether the update succeeded or threw.
            _statement.close();
        }

        return null;
    }

    private PreparedStatement _statement;
    private static final String str_sql = "EXEC dbo.EdytujElement ?, ?, ?, ?, ?, ?";
}
