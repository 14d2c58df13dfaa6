/*
 * Inserts a list of rental document headers into dbo.RentalDocuments and keeps the key generated
 * for the last one, reading it from the insert statement itself. executeProcedure passes the
 * constructor's list to insertRental. For each header, insertRental binds the document ID, the
 * three dates as text from Constants_Data.dateFormatter, and the status ID. It logs the values,
 * executes the insert, and stores the key through getInsertedElementId before closing the
 * statement. The statement is a field so that method and the finally block share it, and the
 * result is read through getGetInsertedRentalId.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.RentalDocuments;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class AddRentalProcedure_OLD implements Procedure {

    /**
     * Placeholders are bound by position, so the column order here must match the setter indexes
     * in insertRental.
     */
    private static final String INSERT_RentalDocuments_STATEMENT = "INSERT INTO dbo.RentalDocuments(IDDocument,IssuedDate,DateFrom,DateTo,IDStatus) values(?, ?, ?, ?, ?);";

    private Context context;
    /**
     * Shared with getInsertedElementId, which needs this statement still open to read its
     * generated keys.
     */
    private PreparedStatement _serialStatement;
    /**
     * Overwritten for each row, so only the last header's key survives a run; an empty list keeps
     * the previous value.
     */
    private int getInsertedRentalId;

    private ArrayList<RentalDocuments> rentalDocumentsArrayList;

    /**
     * The list stays null here, so executeProcedure does nothing.
     */
    public AddRentalProcedure_OLD() {
    }

    public AddRentalProcedure_OLD(ArrayList<RentalDocuments> rentalDocumentsArrayList, Context context){

        this.rentalDocumentsArrayList= rentalDocumentsArrayList;
        this.context = context;

    }



    /**
     * Always returns null; each insert is committed according to the connection's current mode.
     */
    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        insertRental(connection, rentalDocumentsArrayList);


        return null;
    }


    /**
     * A null list does nothing. Any exception on a row is logged and ends the loop, so later rows
     * are skipped. Earlier inserts are not undone here, and the caller receives the exception.
     */
    private void insertRental(Connection connection, ArrayList<RentalDocuments> rentalDocumentsArrayList) throws SQLException {

       if(rentalDocumentsArrayList != null){
        try {
            for (RentalDocuments rentalDocuments : rentalDocumentsArrayList) {

                Log.e("AddRentalProcedure INSERT_rentalDocument_STATEMENT ", INSERT_RentalDocuments_STATEMENT);
                // Asking for generated keys is what makes the new IDRentalDocument readable from
                // this statement after execute.
                _serialStatement = connection.prepareStatement(INSERT_RentalDocuments_STATEMENT, Statement.RETURN_GENERATED_KEYS);
                _serialStatement.setInt(1, rentalDocuments.get_idDocument());
                // The dates are sent as formatted strings, and a failing format here ends the loop
                // before this header is inserted.
                _serialStatement.setString(2, Constants_Data.dateFormatter.format(rentalDocuments.get_issuedDate()));
                _serialStatement.setString(3, Constants_Data.dateFormatter.format(rentalDocuments.get_dateFrom()));
                _serialStatement.setString(4, Constants_Data.dateFormatter.format(rentalDocuments.get_dateTo()));
                _serialStatement.setInt(5, rentalDocuments.get_idStatus());


                // Exceptions from the logging calls are kept here so they cannot stop the insert.
                try{
                    Log.e("AddRentalProcedure get_idDocument ",  rentalDocuments.get_idDocument() + " ");
                    Log.e("AddRentalProcedure get_number ", rentalDocuments.get_documentNumber() + " ");
                    Log.e("AddRentalProcedure get_idWarehouse ", rentalDocuments.get_idWarehouse() + " ");
                    Log.e("AddRentalProcedure get_issuedDate ", Constants_Data.dateFormatter.format(rentalDocuments.get_issuedDate()) + " ");
                    Log.e("AddRentalProcedure get_dateFrom ", Constants_Data.dateFormatter.format(rentalDocuments.get_dateFrom()) + " ");
                    Log.e("AddRentalProcedure get_dateTo ", Constants_Data.dateFormatter.format(rentalDocuments.get_dateTo()) + " ");
                    Log.e("AddRentalProcedure get_idStatus ", rentalDocuments.get_idStatus() + " ");
                    Log.e("AddRentalProcedure get_status_name ", rentalDocuments.get_status_name() + " ");
                    Log.e("AddRentalProcedure get_idUser ", rentalDocuments.get_idUser() + " ");
                    Log.e("AddRentalProcedure get_idAccount ", rentalDocuments.get_idAccount() + " ");
                    Log.e("AddRentalProcedure get_remarks ", rentalDocuments.get_remarks() + " ");
                }catch (Exception e){
                    Log.e("AddRentalProcedure for inside insertrental ", e.toString());
                }

                _serialStatement.execute();

                // The key must be read between execute and close, because closing the statement
                // discards its generated keys.
                setGetInsertedRentalId(getInsertedElementId(connection));
                _serialStatement.close();

            }
        }catch(Exception e){
            Log.e("AddRentalProcedure insertrental ", e.toString());
            throw e;
        }finally{
            // Also runs after a successful loop, when the last statement is already closed; a
            // second close has no effect.
            if (_serialStatement != null) {
                _serialStatement.close();
            }
            }
        }


    }

    /**
     * Key of the last header inserted by this instance, or 0 when the driver returned no key.
     */
    public int getGetInsertedRentalId() {
        return getInsertedRentalId;
    }

    public void setGetInsertedRentalId(int getInsertedRentalId) {
        this.getInsertedRentalId = getInsertedRentalId;
    }


    /**
     * Reads the IDRentalDocument generated by the last insert on _serialStatement.
     * Returns 0 when no key was returned.
     */
    private int getInsertedElementId(Connection connection) throws SQLException {

        ResultSet rs = _serialStatement.getGeneratedKeys();

        try {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } finally {
            rs.close();
        }

        return 0;
    }
}
