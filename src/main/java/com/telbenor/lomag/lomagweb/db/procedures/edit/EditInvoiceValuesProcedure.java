/*
 * Recomputes the stored GrossValue, NetValue and VatVAlue of invoices by calling database
 * functions inside one UPDATE per element of the list given to the constructor. For each
 * InvoiceData, options decides which row is recalculated: the invoice's own id or its correction
 * id. executeProcedure always returns null, and failures are logged and passed up.
 */
package com.telbenor.lomag.lomagweb.db.procedures.edit;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class EditInvoiceValuesProcedure implements Procedure {

    private PreparedStatement _serialStatement;
    private int getInsertedInvoiceId;
    private ArrayList<InvoiceData> invoiceDataArrayList;
    private Context context;
    private int options;

    public EditInvoiceValuesProcedure() {}

    public EditInvoiceValuesProcedure(ArrayList<InvoiceData> invoiceDataArrayList, Context context, int options) {
        this.invoiceDataArrayList = invoiceDataArrayList;
        this.context = context;
        this.options = options;
    }


    public ResultSet executeProcedure(Connection connection) throws SQLException {
        UpdateInvoice(connection, invoiceDataArrayList);
        return null;
    }

    /**
     * These are public, static and not final, and they are compared with options using ==. Here 2
     * targets get_idInvoice and 1 targets get_idCorrection, which is the reverse of
     * EditInvoiceProcedure, where 2 means the correction link, so the same options value selects
     * different actions in the two procedures.
     */
    public static int Options_Invoice = 0x00000002;
    public static int Options_Correction_Invoice = 0x00000001;

    /**
     * The three totals are taken from function calls on the row's own IDInvoice inside the UPDATE,
     * so only the WHERE key is bound; the 1, 1 arguments are passed through as written.
     */
    private static final String UPDATE_InvoiceData_Values_STATEMENT =
            "UPDATE dbo.Invoices SET GrossValue = dbo.InvoiceGrossValue(IDInvoice, 1, 1), " +
                    " NetValue = dbo.InvoiceValue(IDInvoice, 1, 1), " +
                    " VatVAlue = dbo.InvoiceVatValue(IDInvoice, 1, 1) " +
                    " WHERE IDInvoice = ? ";

    private void UpdateInvoice(Connection connection, ArrayList<InvoiceData> invoiceDataArrayList)throws SQLException {
        try {
            if (invoiceDataArrayList != null) {
                Iterator iterator = invoiceDataArrayList.iterator();
                while (iterator.hasNext()) {
                    InvoiceData invoiceData = (InvoiceData) iterator.next();
                    try {

                        Log.e("EditInvoiceValuesProcedure UPDATE_IDCorrection_InvoiceData_STATEMENT ",
                                UPDATE_InvoiceData_Values_STATEMENT);
                        // The statement is prepared before the options check, so for any options
                        // value other than the two constants, placeholder 1 is left unbound when
                        // executeUpdate runs.
                        _serialStatement = connection.prepareStatement(UPDATE_InvoiceData_Values_STATEMENT);
                        if(options == Options_Correction_Invoice){
                            Log.e("EditInvoiceValuesProcedure invoiceData.get_idInvoice() ", invoiceData.get_idCorrection() + "");
                            _serialStatement.setInt(1, invoiceData.get_idCorrection());
                        }else if(options == Options_Invoice){
                            Log.e("EditInvoiceValuesProcedure invoiceData.get_idInvoice() ", invoiceData.get_idInvoice() + "");
                            _serialStatement.setInt(1, invoiceData.get_idInvoice());
                        }

                        //bez trytcha bo jest w try/catch
                        _serialStatement.executeUpdate();
                    } catch (Exception e) {
                        Log.e("EditInvoiceValuesProcedure executeUpdate ", e.toString());
                        throw e;
                    } finally {
                        if (_serialStatement != null) {
                            // This close is not wrapped in a try, so a close failure is thrown out
                            // of the finally block and replaces any exception from the update.
                            _serialStatement.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions rethrown by the inner catch are logged here a second time.
            Log.e("EditInvoiceValuesProcedure insertOrder ", e.toString());
            throw e;
        }

    }
}
