/*
 * Inserts invoice lines into dbo.InvoiceLines one row at a time, each through its own prepared
 * statement that is closed after use. Lines go in list order. After each insert it queries the
 * newest IDInvoiceLine of the app user and only logs that id. A null or empty list inserts
 * nothing, and executeProcedure always returns null.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceLines;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class AddInvoiceArticleProcedure implements Procedure {

    /**
     * Parameter order: invoice id, item name, item id, quantity, net price, gross price, discount,
     * VAT id, remarks, user id.
     */
    private static final String INSERT_InvoiceLines_STATEMENT =
            "INSERT INTO dbo.InvoiceLines(IDInvoice,ItemName,IDItem,Quantity,PriceNet,PriceGross,Discount,IDVat,Remarks,IDUser) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    /**
     * Picks the highest IDInvoiceLine for one user, which is the row just inserted only if no
     * later row for that user exists.
     */
    private static final String GET_INSERTED_InvoiceLines_STATEMENT = "SELECT TOP 1 IDInvoiceLine FROM dbo.InvoiceLines WHERE IDUser = ? ORDER BY IDInvoiceLine DESC";
    private PreparedStatement _serialStatement;
    private PreparedStatement _getIDStatement;
    private ArrayList<InvoiceLines> invoiceLinesArrayList;
    /**
     * Used only to read the current user id from AndroidUserData.
     */
    private Context context;

    public AddInvoiceArticleProcedure(ArrayList<InvoiceLines> _invoiceLinesArrayList, Context context) {
        invoiceLinesArrayList = _invoiceLinesArrayList;
        this.context = context;
    }


    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        insertInvoiceLines(connection, invoiceLinesArrayList);
        return null;
    }

    private void insertInvoiceLines(Connection connection, ArrayList<InvoiceLines> invoiceLinesArrayList) throws SQLException {
        if (invoiceLinesArrayList != null) {
            Log.e("AddInvoiceArticleProcedure for invoiceLines_list ", invoiceLinesArrayList.size() + "");
            Log.e("AddInvoiceArticleProcedure INSERT_InvoiceLines_STATEMENT ", INSERT_InvoiceLines_STATEMENT);
            for (InvoiceLines _invoiceLines : invoiceLinesArrayList) {
                // A fresh statement is prepared for each line; the finally block below closes it
                // whether or not the insert succeeds.
                _serialStatement = connection.prepareStatement(INSERT_InvoiceLines_STATEMENT);
                // An exception from a getter while logging is only logged and does not stop the
                // insert attempt that follows.
                try {
                    Log.e("AddInvoiceArticleProcedure get_idInvoice ", _invoiceLines.get_idInvoice() + " ");
                    Log.e("AddInvoiceArticleProcedure get_idItem ", _invoiceLines.get_idItem() + " ");
                    Log.e("AddInvoiceArticleProcedure get_Quantity ", _invoiceLines.get_Quantity() + " ");
                    Log.e("AddInvoiceArticleProcedure get_PriceNet ", _invoiceLines.get_PriceNet() + " ");
                    Log.e("AddInvoiceArticleProcedure get_PriceGross ", _invoiceLines.get_PriceGross() + " ");
                    Log.e("AddInvoiceArticleProcedure get_discount ", _invoiceLines.get_discount() + " ");
                    Log.e("AddInvoiceArticleProcedure get_idVat ", _invoiceLines.get_idVat() + " ");
                    Log.e("AddInvoiceArticleProcedure get_idUser ", _invoiceLines.get_idUser() + " ");
                    Log.e("AddInvoiceArticleProcedure get_Remarks ", _invoiceLines.get_Remarks()+ " ");
                } catch (Exception e) {
                    Log.e("AddInvoiceArticleProcedure for inside insertOrder ", e.toString());
                }

                // A failure for one line is logged and passed on, so the caller learns that the
                // line was not saved; the lines after it are not sent.
                try {

                    _serialStatement.setInt(1, _invoiceLines.get_idInvoice());
                    _serialStatement.setString(2, _invoiceLines.get_nameItem());
                    _serialStatement.setInt(3, _invoiceLines.get_idItem());
                    // Quantity, both prices and the discount are bound as doubles.
                    _serialStatement.setDouble(4, _invoiceLines.get_Quantity());
                    _serialStatement.setDouble(5, _invoiceLines.get_PriceNet());
                    _serialStatement.setDouble(6, _invoiceLines.get_PriceGross());
                    _serialStatement.setDouble(7, _invoiceLines.get_discount());
                    _serialStatement.setInt(8, _invoiceLines.get_idVat());
                    _serialStatement.setString(9, _invoiceLines.get_Remarks());
                    _serialStatement.setInt(10, _invoiceLines.get_idUser());
                    _serialStatement.execute();

                    // The looked-up id is only logged; it is neither returned nor stored.
                    Log.e("AddInvoiceArticleProcedure getInsertedElementId ", getInsertedElementId(connection) + "");

                } catch (Exception e) {
                    Log.e("AddInvoiceArticleProcedure for execute ", e.toString());
                    throw e;
                } finally {
                    _serialStatement.close();
                }

            }

        }
    }
    /**
     * Returns 0 when the query finds no row or fails; such failures are logged, not thrown,
     * although an error while closing the statement still propagates.
     */
    private int getInsertedElementId(Connection connection) throws SQLException {
        int result = 0;

        try {
            _getIDStatement = connection.prepareStatement(GET_INSERTED_InvoiceLines_STATEMENT);
            // Filters by the user id held in AndroidUserData, not by the line's own get_idUser
            // value, so the two can differ.
            _getIDStatement.setInt(1, AndroidUserData.getInstance().getUser(context));

            ResultSet rs = _getIDStatement.executeQuery();

            if (rs.next()) {
                result = rs.getInt("IDInvoiceLine");
            }
            Log.e("AddInvoiceArticleProcedure IDInvoiceLine ", result+"");
        }catch (Exception e){
            Log.e("AddInvoiceArticleProcedure getInsertedElementId ",e.toString());
        } finally {
            if (_getIDStatement != null) {
                _getIDStatement.close();
            }
        }
        return result;
    }
}
