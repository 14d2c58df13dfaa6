/*
 * Updates rows in dbo.Invoices from a list of InvoiceData passed to the constructor.
 * executeProcedure hands that list to UpdateInvoice, which prepares one statement per invoice,
 * binds the invoice's values and closes the statement before moving on. The options value decides
 * whether only IDCorrection is set or the whole header is rewritten. After each invoice is
 * handled, its fields are written to the log. The current statement lives in the instance field
 * _serialStatement, so one instance should not run executeProcedure on two threads at once.
 */
package com.telbenor.lomag.lomagweb.db.procedures.edit;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceData;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class EditInvoiceProcedure implements Procedure {

    /**
     * Holds a statement only from prepare until the finally block, which closes it and sets it
     * back to null, so a later invoice that prepares nothing is not closed twice.
     */
    private PreparedStatement _serialStatement;
    private int getInsertedInvoiceId;
    private ArrayList<InvoiceData> invoiceDataArrayList;
    private Context context;
    /**
     * Any value other than 1 or 2 runs no UPDATE at all, but the logging block still runs for
     * every invoice.
     */
    private int options;

    /**
     * Leaves the list null and options 0, so executeProcedure changes nothing and returns null.
     */
    public EditInvoiceProcedure() {}

    /**
     * Keeps a reference to the caller's list, not a copy, so changes made to it before
     * executeProcedure runs are what gets written.
     */
    public EditInvoiceProcedure(ArrayList<InvoiceData> invoiceDataArrayList, Context context, int options) {
        this.invoiceDataArrayList = invoiceDataArrayList;
        this.context = context;
        this.options = options;
    }


    /**
     * Always returns null. A failed update is logged inside UpdateInvoice and passed on.
     */
    public ResultSet executeProcedure(Connection connection) throws SQLException {
        UpdateInvoice(connection, invoiceDataArrayList);
        return null;
    }

    /**
     * Placeholders 1 to 11 follow the SET order and 12 is the WHERE key; the setInt and setString
     * indexes below must keep this order.
     */
    private static final String UPDATE_InvoiceData_STATEMENT =
            "UPDATE dbo.Invoices SET IDInvoiceType = ?, InvoiceStatus = ?, IDPaymentType = ?, Algorithm = ?, Number = ?, Remarks=?, IDUser=?, IDWarehouse=?, InvoiceDate=?, IssuedDate=?, PaymentDate=? WHERE IDInvoice=? ;";

    /**
     * Placeholder 1 is the correction id to store and 2 picks the row; for example idCorrection 57
     * with idInvoice 12 sets IDCorrection 57 on invoice 12.
     */
    private static final String UPDATE_IDCorrection_InvoiceData_STATEMENT = "UPDATE dbo.Invoices SET IDCorrection = ? WHERE IDInvoice=? ;";

    /**
     * A null list does nothing. A failure on one invoice is logged and ends the loop; updates
     * already made stay applied and the caller gets the exception.
     */
    private void UpdateInvoice(Connection connection, ArrayList<InvoiceData> invoiceDataArrayList)  throws SQLException {
        try{if(invoiceDataArrayList != null){
            Iterator iterator = invoiceDataArrayList.iterator();
            while (iterator.hasNext()) {
                InvoiceData invoiceData = (InvoiceData) iterator.next();
                try {
                    // 2: only the correction link, 1: full invoice header
                    if(options == 2){
                        Log.e("EditInvoiceProcedure UPDATE_IDCorrection_InvoiceData_STATEMENT ",
                                UPDATE_IDCorrection_InvoiceData_STATEMENT);
                        _serialStatement = connection.prepareStatement(UPDATE_IDCorrection_InvoiceData_STATEMENT);
                        _serialStatement.setInt(1, invoiceData.get_idCorrection());
                        _serialStatement.setInt(2, invoiceData.get_idInvoice());
                        //bez trytcha bo jest w try/catch
                        _serialStatement.executeUpdate();
                    }else if(options == 1) {
                        Log.e("EditInvoiceProcedure UPDATE_InvoiceData_STATEMENT ",
                                UPDATE_InvoiceData_STATEMENT);
                        _serialStatement = connection.prepareStatement(UPDATE_InvoiceData_STATEMENT);
                        _serialStatement.setInt(1, invoiceData.get_idInvoice_type());
                        _serialStatement.setString(2, invoiceData.get_invoice_status());
                        _serialStatement.setInt(3, invoiceData.get_idPayment_Type());
                        _serialStatement.setInt(4, invoiceData.get_idAlgorithm());
                        _serialStatement.setString(5, invoiceData.get_number());
                        _serialStatement.setString(6, invoiceData.get_remarks());
                        _serialStatement.setInt(7, invoiceData.get_idUser());
                        _serialStatement.setInt(8, invoiceData.get_idWarehouse());
                        // Dates go in as text produced by Constants_Data.dateFormatter rather than
                        // as SQL date types, so the database must accept that text form. An
                        // exception while formatting is logged and passed on.
                        _serialStatement.setString(9, Constants_Data.dateFormatter.format(invoiceData.get_date_invoice()));
                        _serialStatement.setString(10, Constants_Data.dateFormatter.format(invoiceData.get_date_issue()));
                        _serialStatement.setString(11, Constants_Data.dateFormatter.format(invoiceData.get_date_payment()));
                        _serialStatement.setInt(12, invoiceData.get_idInvoice());

                        //bez trytcha bo jest w try/catch
                        _serialStatement.executeUpdate();
                    }

                }
                catch (Exception e){
                    Log.e("EditInvoiceProcedure executeUpdate ", e.toString());
                    // Because the catch takes Exception, runtime errors such as a failing date
                    // format are also logged and passed up, which ends the loop for the remaining
                    // invoices.
                    throw e;
                }
                finally {
                    // Runs after both success and failure. A close error is only logged, so it
                    // cannot hide the result of the update.
                    if (_serialStatement != null) {
                        try {
                            _serialStatement.close();
                        } catch (SQLException e) {
                            Log.e("EditInvoiceProcedure close ", e.toString());
                        }
                        _serialStatement = null;
                    }
                }
                // Reached only when the update did not throw, since the catch above rethrows. Its
                // own catch keeps a logging failure, such as a date that cannot be formatted, from
                // stopping the loop.
                try{

                    Log.e("EditInvoiceProcedure ", " ");
                    Log.e("EditInvoiceProcedure get_idInvoice_type ", invoiceData.get_idInvoice_type() + " ");
                    // The status id is logged even though only the status text from
                    // get_invoice_status is written to the database.
                    Log.e("EditInvoiceProcedure get_idInvoice_status ", invoiceData.get_idInvoice_status() + " ");
                    Log.e("EditInvoiceProcedure get_invoice_status ", invoiceData.get_invoice_status() + " ");
                    Log.e("EditInvoiceProcedure get_idPayment_Type ", invoiceData.get_idPayment_Type() + " ");
                    Log.e("EditInvoiceProcedure get_idAlgorithm ", invoiceData.get_idAlgorithm() + " ");
                    Log.e("EditInvoiceProcedure get_number ", invoiceData.get_number() + " ");
                    Log.e("EditInvoiceProcedure get_idWarehouse ", invoiceData.get_idWarehouse() + " ");
                    Log.e("EditInvoiceProcedure get_date_invoice ", Constants_Data.dateFormatter.format(invoiceData.get_date_invoice()) + " ");
                    Log.e("EditInvoiceProcedure get_date_issue ", Constants_Data.dateFormatter.format(invoiceData.get_date_issue()) + " ");
                    Log.e("EditInvoiceProcedure get_date_payment ", Constants_Data.dateFormatter.format(invoiceData.get_date_payment()) + " ");
                    Log.e("EditInvoiceProcedure get_idUser ", invoiceData.get_idUser() + " ");
                    Log.e("EditInvoiceProcedure get_idAccount ", invoiceData.get_idAccount() + " ");
                    Log.e("EditInvoiceProcedure get_remarks ", invoiceData.get_remarks() + " ");
                    Log.e("EditInvoiceProcedure get_idInvoice ", invoiceData.get_idInvoice() + " ");
                }catch (Exception e){
                    Log.e("EditInvoiceProcedure for inside update display ", e.toString());
                }
            }
        }
        }catch (Exception e){
            // An exception rethrown from the inner catch arrives here too, so it is logged twice
            // before reaching the caller.
            Log.e("EditInvoiceProcedure insertOrder ", e.toString());
            throw e;
        }

    }
}
