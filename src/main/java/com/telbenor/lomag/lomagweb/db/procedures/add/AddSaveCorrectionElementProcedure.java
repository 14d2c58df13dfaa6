/*
 * Saves one document element by calling the dbo.SaveCorrectionElement stored procedure with ten
 * positional arguments taken from the element, its document, its item and its user. The statement
 * is closed whether or not the call succeeds, and the method always returns null.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AddSaveCorrectionElementProcedure implements Procedure {

    private DocumentElement docElement;

    private PreparedStatement _statement;

    public AddSaveCorrectionElementProcedure(DocumentElement docElement) {
        this.docElement = docElement;
    }

    public DocumentElement getDocElement() {
        return docElement;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        // Runs in the connection's current commit mode; nothing here commits or rolls back.
        _statement = connection.prepareStatement("EXEC dbo.SaveCorrectionElement ?, ?, ?, ?, ?, ?, ?, ?, ?, ?");

        try {
            _statement.setInt(1, docElement.getId());
            _statement.setInt(2, docElement.getDocument().getId());
            _statement.setInt(3, docElement.getItem().getId());
            _statement.setDouble(4, docElement.getCount());
            _statement.setDouble(5, docElement.getUnitPrice());
            // A null remark is sent as an empty string, while arguments 7 to 9 are always sent as
            // SQL NULL.
            _statement.setString(6, docElement.getRemarks() == null ? "" : docElement.getRemarks());
            _statement.setString(7, null);
            _statement.setDate(8, null);
            _statement.setString(9, null);
            _statement.setInt(10, docElement.getUser().getId());

            _statement.executeUpdate();
        } finally {
            _statement.close();
        }

        return null;
    }
}
