/*
 * Saves a warehouse document in one of two ways. The choice depends on the document's id and on
 * the mode held in the SelectedWarehouseData singleton. With mode 6 and an existing id, it changes
 * only the account and remarks of that row and then clears the mode. Otherwise it calls
 * dbo.UtworzRuchMagazynowy and reads the new id from the OUT parameter; type 27 runs the call
 * twice and links the two new rows in PrzesunieciaMM. The new document becomes the singleton's
 * current document. updateUser then stores the newest row id for the user, which
 * getGetInsertedDocumentId returns.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.util.Log;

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

/**Adds Document Create Document or move document procedure */
public class AddDocumentProcedure implements Procedure {
    private Document document;
    private CallableStatement _statement;
    private PreparedStatement _getIDStatement;
    private final String GET_INSERTED_RuchMagazynowy_STATEMENT = "SELECT TOP 1 * FROM RuchMagazynowy WHERE IDUzytkownika=? ORDER BY IDRuchuMagazynowego DESC";
    /**
     * Filled by updateUser from a lookup of the user's newest row, not directly from the OUT
     * parameter.
     */
    private int getInsertedDocumentId;

    public int getGetInsertedDocumentId() {
        return getInsertedDocumentId;
    }

    public void setGetInsertedDocumentId(int getInsertedDocumentId) {
        this.getInsertedDocumentId = getInsertedDocumentId;
    }

    public AddDocumentProcedure(Document document) {
        this.document = document;
        // Trims over-long fields as soon as the object is built, changing the caller's Document.
        checkLength(document);

    }

    /**
     * Check in Document represents words in its proper length
     * @param doc
     */
    private void checkLength(Document doc){
        // The contact person may be null and is checked, but the document name and remarks must be
        // non-null here; limits are 200, 50 and 2000 characters.
        if(doc.getContactPerson() !=null && doc.getContactPerson()
                .getName().length()>200){
            doc.getContactPerson().setName(doc.getContactPerson().getName()
                    .substring(0,200));
        }
        if(doc.getDocName().length()>50){
            doc.setName(doc.getDocName()
                    .substring(0,50));
        }
        if(doc.getRemarks().length()>2000){
            doc.setRemarks(doc.getRemarks()
                    .substring(0,2000));
        }
    }

    @Override
    public ResultSet executeProcedure(Connection sqlConnection) throws SQLException {
        // Read from shared state, so the path taken depends on what other screens last set.
        int modeAdditional = SelectedWarehouseData.getInstance().getModeAdditional();
        int documentId = document.getId();
        // mode 6: existing document edited from its detail view
        if(documentId >0 && modeAdditional == 6){
            //Only Change Account and remarks in Detail Changed
            PreparedStatement preparedStatement = sqlConnection.prepareStatement("update RuchMagazynowy set IDKontrahenta = ?, Uwagi = ? where IDRuchuMagazynowego = ?;");
            // A document without a contact person clears the account to SQL NULL.
            if (document.getContactPerson() == null) {
                preparedStatement.setNull(1, Types.INTEGER);
            } else {
                preparedStatement.setInt(1, document.getContactPerson().getId());
            }
            preparedStatement.setString(2,document.getRemarks());
            preparedStatement.setInt(3, documentId);
            preparedStatement.executeUpdate();
            preparedStatement.close();
            // Resets the mode so the next call with this or another document takes the insert
            // path.
            SelectedWarehouseData.getInstance().setModeAdditional(0);
        }else{
            //Insert or Move
            _statement = sqlConnection.prepareCall("{call dbo.UtworzRuchMagazynowy (?, ?, ?, ?, ?, ?, ?)}");
            try {
            // The date is sent as a string from the shared formatter.
            _statement.setString(1, Constants_Data.dateFormatter.format(document.getDate()));
            _statement.setString(2, document.getRemarks());
            _statement.setInt(3, document.getDocumentType().getId());
            _statement.setInt(4, document.getWarehouse().getId());
            _statement.setString(5, document.getDocName());
            if (document.getContactPerson() == null) {
                _statement.setNull(6, Types.INTEGER);
            } else {
                _statement.setInt(6, document.getContactPerson().getId());
            }
            // Registered before execution so getInt(7) can read the created row id.
            _statement.registerOutParameter(7, Types.INTEGER);
            _statement.executeUpdate();
            int firstDocId = _statement.getInt(7);
            // type 27: move document, creates a second document and links both in PrzesunieciaMM
            if (document.getDocumentType().getId() == 27) {
                // The id and the singleton are set from the first call before the second call
                // runs.
                document.setId(firstDocId);
                SelectedWarehouseData.getInstance().setCurrentDocument(document);
                SelectedWarehouseData.getInstance().setCurrentDocType(document.getDocumentType());
                // Runs again with unchanged parameters, so the second row gets the same date,
                // remarks, type, warehouse, name and account.
                _statement.executeUpdate();
                int secondDocId = _statement.getInt(7);
                // Both ids are ints from the OUT parameter and are formatted with %d; for example,
                // ids 101 and 102 insert the pair (101, 102).
                PreparedStatement preparedStatement = sqlConnection.prepareStatement(String.format("INSERT INTO PrzesunieciaMM(IDRuchuMagazynowegoZ, IDRuchuMagazynowegoDo) VALUES(%d, %d);", firstDocId, secondDocId));
                preparedStatement.executeUpdate();
                preparedStatement.close();
                updateUser(sqlConnection, firstDocId, document.getUser());
                // Each updateUser call overwrites getInsertedDocumentId, so after this pair it
                // holds the user's newest row, normally the second one.
                updateUser(sqlConnection, secondDocId, document.getUser());
            } else {
                // In this path the user is updated before the document's id is set, unlike the
                // move path above.
                updateUser(sqlConnection, firstDocId, document.getUser());
                document.setId(firstDocId);
                SelectedWarehouseData.getInstance().setCurrentDocument(document);
                SelectedWarehouseData.getInstance().setCurrentDocType(document.getDocumentType());
            }
            } finally {
                // Closes the callable statement in both paths, including after a failure.
                _statement.close();
            }
        }
        return null;
    }

    /***
     * Update temporary user id to user_id
     * @param sqlConnection
     * @param lastId warehouse element id
     * @param user ordinary user
     * @throws SQLException
     */
    private void updateUser(Connection sqlConnection, int lastId, User user) throws SQLException {
        PreparedStatement preparedStatement = sqlConnection.prepareStatement("update RuchMagazynowy set IDUzytkownika = ? where IDRuchuMagazynowego = ?;");
        preparedStatement.setInt(1, user.getId());
        preparedStatement.setInt(2, lastId);
        preparedStatement.executeUpdate();
        preparedStatement.close();
        Log.e("AddDocumentProcedure updateUser user.getId() ", "" + user.getId());
        int id_getInsertedElement = getInsertedElementId(sqlConnection, user.getId());
        Log.e("AddDocumentProcedure getInsertedElementId ", "" + id_getInsertedElement);
        setGetInsertedDocumentId(id_getInsertedElement);
    }

    /**Find warehouse element id by extracting IDRuchuMagazynowego from WarehouseElement associated to User defined by id
     *@param sqlConnection
     * @param id
     * @return warehouse element id
     * @throws SQLException
     */
    private int getInsertedElementId(Connection sqlConnection, int id) throws SQLException {
        _getIDStatement = sqlConnection.prepareStatement(GET_INSERTED_RuchMagazynowy_STATEMENT);
        _getIDStatement.setInt(1, id);
        ResultSet result = _getIDStatement.executeQuery();
        int id_getInsertedElement = 0;
        if (result.next()) {
            id_getInsertedElement = result.getInt("IDRuchuMagazynowego");
        }
        result.close();
        _getIDStatement.close();
        return id_getInsertedElement;
    }
}
