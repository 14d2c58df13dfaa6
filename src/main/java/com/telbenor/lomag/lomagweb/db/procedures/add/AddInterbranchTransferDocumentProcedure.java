/*
 * Creates two linked warehouse movement documents with dbo.UtworzRuchMagazynowy, records the pair
 * in PrzesunieciaMM and sets the user on both. The constructor trims over-long fields first. The
 * first id returned is written into the document, which becomes the current document in
 * SelectedWarehouseData before the second call runs. executeProcedure always returns null, and
 * steps completed before a failure are not undone here.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.User;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class AddInterbranchTransferDocumentProcedure implements Procedure {

    private CallableStatement _statement;
    private Document document;

    /**
     * Cuts over-long fields before the call. A 60-character document name becomes 50 characters
     * and 2500 characters of remarks become 2000. The document name and remarks must not be null.
     * A null contact person is allowed.
     */
    private void checkLength(Document document) {
        // The contact person's name is limited to 200 characters.
        if (document.getContactPerson() != null && document.getContactPerson().getName().length() > 200) {
            document.getContactPerson().setName(document.getContactPerson().getName().substring(0,200));
        }
        if (document.getDocName().length() > 50) {
            document.setName(document.getDocName().substring(0,50));
        }
        if (document.getRemarks().length() > 2000) {
            document.setRemarks(document.getRemarks().substring(0,2000));
        }
    }

    public AddInterbranchTransferDocumentProcedure(Document document) {
        this.document = document;
        // Trimming happens once here and changes the caller's Document object; edits made after
        // construction are not checked again.
        checkLength(document);
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        _statement = connection.prepareCall("{call dbo.UtworzRuchMagazynowy (?, ?, ?, ?, ?, ?, ?)}");
        try {
        // The date is sent as a string in Constants_Data.dateFormatter's format, not as a SQL date
        // type.
        _statement.setString(1, Constants_Data.dateFormatter.format(document.getDate()));
        _statement.setString(2, document.getRemarks());
        _statement.setInt(3, document.getDocumentType().getId());
        _statement.setInt(4, document.getWarehouse().getId());
        _statement.setString(5, document.getDocName());
        // A missing contact person is sent as SQL NULL instead of an id.
        if (document.getContactPerson() == null)
            _statement.setNull(6, Types.INTEGER);
        else
            _statement.setInt(6, document.getContactPerson().getId());
        // Output parameter 7 returns the id of the created movement.
        _statement.registerOutParameter(7, Types.INTEGER);
        _statement.executeUpdate();
        int outboundInterBranchTransferDocId = _statement.getInt(7);
        document.setId(outboundInterBranchTransferDocId);
        SelectedWarehouseData.getInstance().setCurrentDocument(document);
        SelectedWarehouseData.getInstance().setCurrentDocType(document.getDocumentType());
        // Runs the same call again with unchanged inputs; the new value of parameter 7 is taken as
        // the inbound document id.
        _statement.executeUpdate();
        int inboundInterBranchTransferDocId = _statement.getInt(7);
        // Both ids are ints written into the SQL text with %d; the first call's id goes into
        // IDRuchuMagazynowegoZ and the second call's id into IDRuchuMagazynowegoDo.
        try (PreparedStatement _statement1 = connection.prepareStatement(String.format("INSERT INTO PrzesunieciaMM(IDRuchuMagazynowegoZ, IDRuchuMagazynowegoDo) VALUES(%d, %d);",
                outboundInterBranchTransferDocId, inboundInterBranchTransferDocId))) {
            _statement1.executeUpdate();
        }
        // Both documents get the document's user; a null user throws here, after the pair is
        // already recorded.
        updateUser(connection, outboundInterBranchTransferDocId, document.getUser());
        updateUser(connection, inboundInterBranchTransferDocId, document.getUser());
        return null;
        } finally {
            _statement.close();
        }
    }

    /**
     * Despite its parameter name, this is used for either document id; it sets IDUzytkownika on
     * the RuchMagazynowy row matching that id.
     */
    private void updateUser(Connection connection, int outboundInterBranchTransferDocId, User user) throws SQLException {
        try (PreparedStatement _statement2 = connection.prepareStatement("update RuchMagazynowy set IDUzytkownika = ? where IDRuchuMagazynowego = ?;")) {
            _statement2.setInt(1, user.getId());
            _statement2.setInt(2, outboundInterBranchTransferDocId);
            _statement2.executeUpdate();
        }
    }
}
