/*
 * Creates one rental document and then completes its row. The constructor first trims over-long
 * text fields in the given RentalDocuments. executeProcedure calls dbo.CreateDocument, reads the
 * new document id from its tenth, OUT parameter, and then uses that id for two more updates:
 * status and dates in dbo.RentalDocuments, and the user in RuchMagazynowy. Finally it records the
 * document type in the SelectedWarehouseData singleton. The new id can be read afterwards through
 * getGetInsertedDocumentId; it is 0 until a run succeeds.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.RentalDocuments;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Creates a rental document through dbo.CreateDocument, then sets its status, dates and user
 */
public class AddCreateDocumentProcedure implements Procedure {
    private RentalDocuments rentalDocuments;
    private Context context;
    private CallableStatement _statement;
    private PreparedStatement _getIDStatement;
    private final String GET_INSERTED_RuchMagazynowy_STATEMENT = "SELECT TOP 1 * FROM RuchMagazynowy WHERE IDUzytkownika=? ORDER BY IDRuchuMagazynowego DESC";
    /**
     * Parameters are status, issued date, date from, date to and the document id, in that order.
     */
    private final String UPDATE_RentalDocuments_STATEMENT = "UPDATE dbo.RentalDocuments SET IDStatus = ?,IssuedDate = ?,DateFrom = ?,DateTo = ? WHERE IDDocument = ?";
    /**
     * Ten placeholders: nine inputs, then the OUT parameter that returns the created document id.
     */
    private static final String Call_CreateDocument_STATEMENT = "{call dbo.CreateDocument (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
    private int getInsertedDocumentId;

    public int getGetInsertedDocumentId() {
        return getInsertedDocumentId;
    }

    public void setGetInsertedDocumentId(int getInsertedDocumentId) {
        this.getInsertedDocumentId = getInsertedDocumentId;
    }


    public AddCreateDocumentProcedure(RentalDocuments rentalDocuments, Context context) {
        this.rentalDocuments = rentalDocuments;
        this.context= context;
        // Truncation happens at construction and changes the caller's RentalDocuments object
        // itself.
        checkLength(rentalDocuments);
    }

    /**
     * Check in rentalDocuments represents words in its proper length
     * @param rental
     */
    private void checkLength(RentalDocuments rental){
        // Limits are 200 characters for the contact person's name, 50 for the document number and
        // 2000 for remarks; for example, a 250-character name keeps only its first 200 characters,
        // and null values are left unchanged.
        if(rental.getContactPerson()!=null && rental.getContactPerson()
                .getName().length()>200){
            rental.getContactPerson().setName(rental.getContactPerson().getName()
                            .substring(0,200));
        }
        if(rental.get_documentNumber()!=null && rental.get_documentNumber().length()>50){
            rental.set_documentNumber(rental.get_documentNumber()
                    .substring(0,50));
        }
        if(rental.get_remarks()!=null && rental.get_remarks().length()>2000){
            rental.set_remarks(rental.get_remarks()
                    .substring(0,2000));
        }
    }

    @Override
    public ResultSet executeProcedure(Connection sqlConnection) throws SQLException {
        Log.e("AddCreateDocumentProcedure Call_CreateDocument_STATEMENT ", Call_CreateDocument_STATEMENT);
        _statement = sqlConnection.prepareCall(Call_CreateDocument_STATEMENT);
        try {
            // Dates are sent as strings produced by the shared Constants_Data.dateFormatter, not
            // as SQL date types.
            _statement.setString(1, Constants_Data.dateFormatter.format(rentalDocuments.get_issuedDate()));
            // Null or empty remarks are both sent as an empty string, never as SQL NULL.
            if (TextUtils.isEmpty(rentalDocuments.get_remarks())) {
                _statement.setString(2,"");
            } else {
                _statement.setString(2,rentalDocuments.get_remarks());
            }
            _statement.setInt(3, rentalDocuments.getDocumentTypeID());
            _statement.setInt(4, rentalDocuments.get_idWarehouse());
            // A null document number is sent as SQL NULL.
            if (rentalDocuments.get_documentNumber() == null) {
                _statement.setNull(5, Types.NVARCHAR);
            } else {
                _statement.setString(5, rentalDocuments.get_documentNumber());
            }
            // An account or user id of 0 means none and is sent as SQL NULL.
            if (rentalDocuments.get_idAccount() == 0) {
                _statement.setNull(6, Types.INTEGER);
            } else {
                _statement.setInt(6, rentalDocuments.get_idAccount());
            }
            if (rentalDocuments.get_idUser() == 0) {
                _statement.setNull(7, Types.INTEGER);
            } else {
                _statement.setInt(7, rentalDocuments.get_idUser());
            }
            _statement.setInt(8, rentalDocuments.getIdAlgorithm());
            if (rentalDocuments.getSrcInvoiceID() == null) {
                _statement.setNull(9, Types.INTEGER);
            } else {
                // The source invoice id is stored as a string and parsed here, so a non-numeric
                // value throws NumberFormatException before the call runs.
                _statement.setInt(9, Integer.parseInt(rentalDocuments.getSrcInvoiceID()));

            }
            // The OUT parameter must be registered before executeUpdate, or getInt(10) cannot read
            // it.
            _statement.registerOutParameter(10, Types.INTEGER);
            _statement.executeUpdate();
            // Both this line and the next store the same OUT value into getInsertedDocumentId.
            setGetInsertedDocumentId(_statement.getInt(10));
            getInsertedDocumentId = _statement.getInt(10);
        } finally {
            // The OUT value is read before close, because it cannot be read from a closed
            // statement.
            _statement.close();
        }
        Log.e("AddCreateDocumentProcedure registerOutParameter id_getInsertedElement ", "" + getInsertedDocumentId);
        // Both follow-up updates run only after the call and its finally block complete, and both
        // key on the id just returned.
        UpdateDocumentStatus(sqlConnection, getInsertedDocumentId, rentalDocuments.get_idStatus());
        // The RuchMagazynowy row updated is the one whose IDRuchuMagazynowego equals the new
        // document id.
        updateUser(sqlConnection, getInsertedDocumentId, rentalDocuments.get_idUser());
        SelectedWarehouseData.getInstance().setCurrentDocType(rentalDocuments.getDocumentType());

        return null;
    }



    /** update status of the document*/
    private void UpdateDocumentStatus(Connection sqlConnection, int docId, int statusId) throws SQLException {

        PreparedStatement preparedStatement = null;
        Log.e("AddCreateDocumentProcedure UpdateDocumentStatus ", UPDATE_RentalDocuments_STATEMENT);
        preparedStatement = sqlConnection.prepareStatement(UPDATE_RentalDocuments_STATEMENT);
        try {
            preparedStatement.setInt(1, statusId);
            preparedStatement.setString(2,Constants_Data.dateFormatter.format(rentalDocuments.get_issuedDate()));
            preparedStatement.setString(3,Constants_Data.dateFormatter.format(rentalDocuments.get_dateFrom()));
            preparedStatement.setString(4,Constants_Data.dateFormatter.format(rentalDocuments.get_dateTo()));
            preparedStatement.setInt(5, docId);
            preparedStatement.executeUpdate();
        } finally {
            preparedStatement.close();
        }
        Log.e("AddCreateDocumentProcedure UpdateDocumentStatus statusID ", "" + statusId);
        Log.e("AddCreateDocumentProcedure UpdateDocumentStatus docID ", "" + docId);
    }

    /***
     * Update temporary user id to user_id
     * @param sqlConnection
     * @param lastId warehouse element id
     * @param user_id ordinary user id
     * @throws SQLException
     */
    private void updateUser(Connection sqlConnection, int lastId, int user_id) throws SQLException {
        PreparedStatement preparedStatement = sqlConnection.prepareStatement("update RuchMagazynowy set IDUzytkownika = ? where IDRuchuMagazynowego = ?;");
        try {
            preparedStatement.setInt(1, user_id);
            preparedStatement.setInt(2, lastId);
            preparedStatement.executeUpdate();
        } finally {
            preparedStatement.close();
        }
        Log.e("AddCreateDocumentProcedure updateUser user.getId() ", "" + user_id);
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
        return id_getInsertedElement;
    }
}
