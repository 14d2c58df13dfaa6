/*
 * Inserts a list of rental document lines into dbo.RentalDocumentLines with one prepared INSERT
 * per line, and keeps the key generated for the last line. executeProcedure passes the list given
 * to the constructor to insertRental. insertRental binds each line's IDs, prices and deposits,
 * logs them, executes the insert, and has getInsertedElementId read the new key from that same
 * statement before closing it. The statement lives in a field so that key read and the error path
 * can both reach it. No result set is returned, so callers read the key through
 * getGetInsertedRentalId after the run.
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

public class AddRentalArticleProcedure_OLD implements Procedure {

    /**
     * The seven placeholders are bound by position in insertRental, so the column order here must
     * match the setter indexes used there.
     */
    private static final String INSERT_RentalDocumentLines_STATEMENT = "INSERT INTO dbo.RentalDocumentLines(IDRelatedDocumentLine,PriceNet,PriceGross," +
            "IDVat,IDRentalUnit,DepositNet,DepositGross) values(?, ?, ?, ?, ?, ?, ?);";


    private Context context;
    /**
     * Holds the statement of the row currently being inserted; generated keys can only be read
     * from it while it is still open.
     */
    private PreparedStatement _serialStatement;
    /**
     * Overwritten for every inserted row, so after a run it holds only the last row's key; an
     * empty list leaves the previous value, which is 0 on a new instance.
     */
    private int getInsertedRentalId;

    private ArrayList<RentalDocumentLines> rentalDocumentsArrayList;

    /**
     * With this constructor the list stays null, so executeProcedure inserts nothing.
     */
    public AddRentalArticleProcedure_OLD() {
    }

    public AddRentalArticleProcedure_OLD(ArrayList<RentalDocumentLines> rentalDocumentsArrayList, Context context){

        this.rentalDocumentsArrayList= rentalDocumentsArrayList;
        this.context = context;

    }



    /**
     * Always returns null; no transaction is started, so each row commits according to the
     * connection's current mode.
     */
    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        insertRental(connection, rentalDocumentsArrayList);


        return null;
    }


    /**
     * A null list does nothing. Any exception on a row is logged and ends the loop, so later rows
     * are skipped. Earlier inserts are not undone here, and the exception is passed on to the
     * caller.
     */
    private void insertRental(Connection connection, ArrayList<RentalDocumentLines> rentalDocumentsArrayList) throws SQLException {

       if(rentalDocumentsArrayList != null){
           try {
               for (RentalDocumentLines rentalLines : rentalDocumentsArrayList) {
               Log.e("AddRentalArticleProcedure INSERT_rentalDocument_STATEMENT ", INSERT_RentalDocumentLines_STATEMENT);

               // RETURN_GENERATED_KEYS lets getInsertedElementId fetch the new row's key
               // afterwards; without it the key result may be empty and 0 would be stored.
               _serialStatement = connection.prepareStatement(INSERT_RentalDocumentLines_STATEMENT, Statement.RETURN_GENERATED_KEYS);
               _serialStatement.setInt(1, rentalLines.get_id_Document());
               _serialStatement.setDouble(2, rentalLines.get_net_price());
               _serialStatement.setDouble(3, rentalLines.get_gross_price());
               _serialStatement.setDouble(4, rentalLines.get_idVat());
               _serialStatement.setDouble(5, rentalLines.get_idRentalUnit());
               _serialStatement.setDouble(6, rentalLines.get_net_deposite());
               _serialStatement.setDouble(7, rentalLines.get_gross_deposite());

                // Exceptions raised while building log text are caught here, so they cannot stop
                // the insert of this row.
                try{
                    Log.e("AddRentalArticleProcedure get_idRelatedDocumentLine ",  rentalLines.get_id_Document() + " ");
                    Log.e("AddRentalArticleProcedure get_net_price ", rentalLines.get_net_price() + " ");
                    Log.e("AddRentalArticleProcedure get_gross_price ", rentalLines.get_gross_price() + " ");
                    Log.e("AddRentalArticleProcedure get_idVat ", rentalLines.get_idVat() + " ");
                    Log.e("AddRentalArticleProcedure get_vat_name ", rentalLines.get_vat_name() + " ");
                    Log.e("AddRentalArticleProcedure get_vat_rate ", rentalLines.get_vat_rate() + " ");
                    Log.e("AddRentalArticleProcedure get_idRentalUnit ", rentalLines.get_idRentalUnit() + " ");
                    Log.e("AddRentalArticleProcedure get_rentalUnit_name ", rentalLines.get_rentalUnit_name() + " ");
                    Log.e("AddRentalArticleProcedure get_net_deposite ", rentalLines.get_net_deposite() + " ");
                    Log.e("AddRentalArticleProcedure get_gross_deposite ", rentalLines.get_gross_deposite() + " ");


                }catch (Exception e){
                    Log.e("AddRentalArticleProcedure for inside insertrental ", e.toString());
                }

                _serialStatement.execute();

                // Must follow execute and come before close, because the keys are read from this
                // open statement.
                setGetInsertedRentalId(getInsertedElementId(connection));
                _serialStatement.close();

           }
           }catch(Exception e){
               Log.e("AddRentalArticleProcedure insertrental ", e.toString());
               if (_serialStatement != null) {
                   _serialStatement.close();
               }
               throw e;
            }
        }


    }


    /**
     * Key of the most recent row inserted by this instance, or 0 if the database returned none for
     * it.
     */
    public int getGetInsertedRentalId() {
        return getInsertedRentalId;
    }

    public void setGetInsertedRentalId(int getInsertedRentalId) {
        this.getInsertedRentalId = getInsertedRentalId;
    }


    /**
     * Reads the IDRentalDocumentLine generated by the last insert of _serialStatement.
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
