/*
 * Inserts rental document lines into dbo.RentalDocumentLines and keeps the key generated for the
 * most recent one. executeProcedure hands the list to insertRental. For each line, insertRental
 * prepares an INSERT that asks for generated keys, binds seven values, executes, reads the key
 * from that statement, stores it and closes the statement. All failures reach the caller as
 * SQLException, and a finally block closes whatever statement the field still holds.
 * getInsertedElementId takes a different route: it queries the table for its highest line ID.
 * executeProcedure always returns null.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.RentalDocumentLines;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 *  WSTAWIAM POZYCJE DOKUMENTU WYPOŻYCZENIA DO BAZY DANYCH
 */
public class AddRentalArticleProcedure implements Procedure {

    /**
     * Seven placeholders in column order; the first, IDRelatedDocumentLine, is filled from
     * get_id_Document().
     */
    private static final String INSERT_RentalDocumentLines_STATEMENT = "" +
            "INSERT INTO dbo.RentalDocumentLines(IDRelatedDocumentLine,PriceNet,PriceGross,IDVat,IDRentalUnit,DepositNet,DepositGross) values(?, ?, ?, ?, ?, ?, ?);";

    /**
     * Kept as a field so the finally block in insertRental can close the statement of the
     * iteration that failed.
     */
    private PreparedStatement _serialStatement;

    /**
     * Picks the largest IDRentalDocumentLine in the table, whichever session wrote it.
     */
    private final String GET_INSERTED_RentalDocumentLines_STATEMENT = "SELECT TOP 1 IDRentalDocumentLine FROM dbo.RentalDocumentLines ORDER BY IDRentalDocumentLine DESC";


    // ID ostatnio wstawionej pozycji
    private int getInsertedRentalId;

    private Context context;
    // pozycje wypożyczenia do wstawienia
    private ArrayList<RentalDocumentLines> rentalDocumentsArrayList;
    /**
     * Leaves the list null, so insertRental writes nothing and the stored ID stays 0.
     */
    public AddRentalArticleProcedure() {
    }
    public AddRentalArticleProcedure(ArrayList<RentalDocumentLines> rentalDocumentsArrayList, Context context) {
       this.rentalDocumentsArrayList = rentalDocumentsArrayList;
       this.context = context;
    }

    @Override
    public ResultSet executeProcedure(Connection con) throws SQLException {

        insertRental(con, rentalDocumentsArrayList);
        return null;
    }

    /**
     * One statement per line, with the new ID read back after each and only the last one kept.
     * Every exception is logged and passed on to the caller, and lines after a failing one are
     * skipped.
     */
    private void insertRental(Connection con, ArrayList<RentalDocumentLines> rentalDocumentsArrayList) throws SQLException {

        try{
            // A null list writes nothing, and so does an empty one.
            if(rentalDocumentsArrayList != null){
                for(RentalDocumentLines rentalDocument : rentalDocumentsArrayList){
                    Log.e("AddRentalArticleProcedure INSERT_rentalDocument_STATEMENT ", INSERT_RentalDocumentLines_STATEMENT);
                    // Asking for generated keys here is what makes getGeneratedKeys below return
                    // the new ID.
                    _serialStatement = con.prepareStatement(INSERT_RentalDocumentLines_STATEMENT, Statement.RETURN_GENERATED_KEYS);
                    _serialStatement.setInt(1, rentalDocument.get_id_Document());
                    _serialStatement.setDouble(2, rentalDocument.get_net_price());
                    _serialStatement.setDouble(3, rentalDocument.get_gross_price());
                    _serialStatement.setDouble(4, rentalDocument.get_idVat());
                    _serialStatement.setDouble(5, rentalDocument.get_idRentalUnit());
                    _serialStatement.setDouble(6, rentalDocument.get_net_deposite());
                    _serialStatement.setDouble(7, rentalDocument.get_gross_deposite());

                    // Only the logging is guarded: a failing getter here is logged and the insert
                    // still runs.
                    try{
                        Log.e("AddRentalArticleProcedure get_idRelatedDocumentLine ", rentalDocument.get_id_Document()+" ");
                        Log.e("AddRentalArticleProcedure get_net_price ", rentalDocument.get_net_price()+" ");
                        Log.e("AddRentalArticleProcedure get_gross_price ", rentalDocument.get_gross_price()+" ");
                        Log.e("AddRentalArticleProcedure get_idVat ", rentalDocument.get_idVat()+" ");
                        Log.e("AddRentalArticleProcedure get_vat_name ", rentalDocument.get_vat_name()+" ");
                        Log.e("AddRentalArticleProcedure get_vat_rate ", rentalDocument.get_vat_rate()+" ");
                        Log.e("AddRentalArticleProcedure get_idRentalUnit ", rentalDocument.get_idRentalUnit()+" ");
                        Log.e("AddRentalArticleProcedure get_rentalUnit_name ", rentalDocument.get_rentalUnit_name()+" ");
                        Log.e("AddRentalArticleProcedure get_net_deposite ", rentalDocument.get_net_deposite()+" ");
                        Log.e("AddRentalArticleProcedure get_gross_deposite ", rentalDocument.get_gross_deposite()+" ");
                    }catch (Exception e){
                        Log.e("AddRentalArticleProcedure for inside insertrental ", e.toString());
                    }
                    _serialStatement.execute();

                    // Stays -1 when the driver returns no key, so -1 is what gets stored in that
                    // case.
                    int ID_element = -1;
                    ResultSet keys = _serialStatement.getGeneratedKeys();
                    if (keys.next()) {
                        ID_element = keys.getInt(1);
                    }
                    keys.close();
                    // The field is overwritten on each pass: lines given keys 7, 8 and 9 leave 9
                    // behind.
                    setGetInsertedRentalId(ID_element);
                    // The statement is closed only after the key has been read, because closing it
                    // also closes its keys result set.
                    _serialStatement.close();
                }

            }
        }catch (Exception e){
            Log.e("AddRentalArticleProcedure insertrental ", e.toString());
            // SQLExceptions pass through unchanged.
            if (e instanceof SQLException) throw (SQLException) e;
            // Any other exception, such as a null element in the list, is wrapped so the caller
            // only has to handle SQLException, with the original kept as the cause.
            throw new SQLException(e);
        }finally {
            // On success the statement is already closed, and closing a closed JDBC statement has
            // no effect. The null check covers a run in which no statement was ever prepared.
            if (_serialStatement != null) _serialStatement.close();
        }

    }
    public int getGetInsertedRentalId() {
        return getInsertedRentalId;
    }

    public void setGetInsertedRentalId(int getInsertedRentalId) {
        this.getInsertedRentalId = getInsertedRentalId;
    }


    /**
     * @param connection - obecne połączenie
     * @return ID_element - id elementu inserta
     * @throws SQLException - wyjątek związany z sql
     */
    private int getInsertedElementId(Connection connection) throws SQLException {
        // Unlike insertRental, this finds the newest row by sorting the table on its ID. It
        // therefore returns 0 for an empty table and can report a row inserted by another
        // connection.
        PreparedStatement _getIDStatement;
        _getIDStatement = connection.prepareStatement(GET_INSERTED_RentalDocumentLines_STATEMENT);

        ResultSet resultSet = _getIDStatement.executeQuery();
        int ID_element = 0;

        if (resultSet.next()) {
            ID_element = resultSet.getInt("IDRentalDocumentLine");
        }
        resultSet.close();
        _getIDStatement.close();

        return ID_element;
    }
}
