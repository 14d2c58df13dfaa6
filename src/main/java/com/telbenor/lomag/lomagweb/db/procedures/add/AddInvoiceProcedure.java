/*
 * Inserts invoice headers into dbo.Invoices in list order, choosing for each invoice between two
 * INSERT texts depending on whether it has an account id. Each insert asks for generated keys, and
 * the key read back is stored in getInsertedInvoiceId, which callers read through
 * getGetInsertedInvoiceId after executeProcedure. Invoice, issue and payment dates are sent as
 * strings formatted by Constants_Data.dateFormatter. executeProcedure always returns null, and a
 * null list inserts nothing.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceData;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class AddInvoiceProcedure implements Procedure {

    /**
     * Fifteen parameters with IDAccount in position 5; used when the invoice has a positive
     * account id.
     */
    private static final String INSERT_InvoiceData_STATEMENT =
            "INSERT INTO dbo.Invoices(IDInvoiceType,InvoiceStatus,IDPaymentType,Algorithm,IDAccount," +
                    "Number,Remarks,IDUser,IDWarehouse,InvoiceDate,IssuedDate,PaymentDate,IDCurrency,IDVatCurrency,IDCompany) " +
                    "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

    /**
     * The same insert without IDAccount in the column list, so every parameter after Algorithm
     * sits one position earlier than in the full statement.
     */
    private static final String INSERT_InvoiceData_without_IDAccount_STATEMENT =
            "INSERT INTO dbo.Invoices(IDInvoiceType,InvoiceStatus,IDPaymentType,Algorithm," +
                    "Number,Remarks,IDUser,IDWarehouse,InvoiceDate,IssuedDate,PaymentDate,IDCurrency,IDVatCurrency,IDCompany) " +
                    "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";


    /**
     * Column names exposed as constants; the SQL text in this class spells these columns out
     * itself.
     */
    public static final String Invoice_IDVatCurrency = "IDVatCurrency";
    public static final String Invoice_IDCurrency = "IDCurrency";
    public static final String Invoice_IDCompany = "IDCompany";
    /**
     * Reassigned for each invoice and closed after that invoice's insert.
     */
    private PreparedStatement _serialStatement;
    private ArrayList<InvoiceData> invoiceDataArrayList;
    private Context context;


    public AddInvoiceProcedure(ArrayList<InvoiceData> _invoiceDataArrayList, Context context) {
        invoiceDataArrayList = _invoiceDataArrayList;
        this.context = context;


    }

    /**
     * Leaves the list null, so executeProcedure inserts nothing and the stored id stays 0.
     */
    public AddInvoiceProcedure() {

    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        insertOrder(connection, invoiceDataArrayList);
        return null;
    }


    private void insertOrder(Connection connection, ArrayList<InvoiceData> invoiceData) throws SQLException {
        if (invoiceData != null) {
            // One try covers the whole loop. An exception on one invoice ends the loop and is
            // logged; database errors are then rethrown, other exceptions are not. Invoices
            // already inserted stay, and the later ones are not attempted.
            try {

                for (InvoiceData _invoiceData : invoiceData) {

                    // A zero or negative account id picks the shorter insert; e.g. 0 or -1 gives
                    // 14 parameters, while 7 gives 15 with 7 in position 5.
                    if (_invoiceData.get_idAccount() <= 0) {

                        Log.e("AddInvoiceProcedure INSERT_InvoiceData_without_IDAccount_STATEMENT ", INSERT_InvoiceData_without_IDAccount_STATEMENT);
                        // RETURN_GENERATED_KEYS is what lets getGeneratedKeys below return the new
                        // invoice id.
                        _serialStatement = connection.prepareStatement(INSERT_InvoiceData_without_IDAccount_STATEMENT, Statement.RETURN_GENERATED_KEYS);
                        _serialStatement.setInt(1, _invoiceData.get_idInvoice_type());
                        // The status is sent as text from get_invoice_status; the
                        // get_idInvoice_status value logged below is not part of the insert.
                        _serialStatement.setString(2, _invoiceData.get_invoice_status());
                        _serialStatement.setInt(3, _invoiceData.get_idPayment_Type());
                        _serialStatement.setInt(4, _invoiceData.get_idAlgorithm());
                        _serialStatement.setString(5, _invoiceData.get_number());
                        _serialStatement.setString(6, _invoiceData.get_remarks());
                        _serialStatement.setInt(7, _invoiceData.get_idUser());
                        _serialStatement.setInt(8, _invoiceData.get_idWarehouse());
                        _serialStatement.setString(9, Constants_Data.dateFormatter.format(_invoiceData.get_date_invoice()));
                        _serialStatement.setString(10, Constants_Data.dateFormatter.format(_invoiceData.get_date_issue()));
                        _serialStatement.setString(11, Constants_Data.dateFormatter.format(_invoiceData.get_date_payment()));
                        _serialStatement.setInt(12, _invoiceData.get_idCurrency());
                        _serialStatement.setInt(13, _invoiceData.get_idVatCurrency());
                        _serialStatement.setInt(14, _invoiceData.get_idCompany());

                    } else {
                        Log.e("AddInvoiceProcedure INSERT_InvoiceData_STATEMENT ", INSERT_InvoiceData_STATEMENT);
                        _serialStatement = connection.prepareStatement(INSERT_InvoiceData_STATEMENT, Statement.RETURN_GENERATED_KEYS);
                        _serialStatement.setInt(1, _invoiceData.get_idInvoice_type());
                        _serialStatement.setString(2, _invoiceData.get_invoice_status());
                        _serialStatement.setInt(3, _invoiceData.get_idPayment_Type());
                        _serialStatement.setInt(4, _invoiceData.get_idAlgorithm());
                        // Only this branch sends the account id.
                        _serialStatement.setInt(5, _invoiceData.get_idAccount());
                        _serialStatement.setString(6, _invoiceData.get_number());
                        _serialStatement.setString(7, _invoiceData.get_remarks());
                        _serialStatement.setInt(8, _invoiceData.get_idUser());
                        _serialStatement.setInt(9, _invoiceData.get_idWarehouse());
                        _serialStatement.setString(10, Constants_Data.dateFormatter.format(_invoiceData.get_date_invoice()));
                        _serialStatement.setString(11, Constants_Data.dateFormatter.format(_invoiceData.get_date_issue()));
                        _serialStatement.setString(12, Constants_Data.dateFormatter.format(_invoiceData.get_date_payment()));
                        _serialStatement.setInt(13, _invoiceData.get_idCurrency());
                        _serialStatement.setInt(14, _invoiceData.get_idVatCurrency());
                        _serialStatement.setInt(15, _invoiceData.get_idCompany());

                    }


                    // Failures while building these log lines are caught here, so they do not stop
                    // the insert that follows.
                    try {
                        Log.e("AddInvoiceProcedure get_idInvoice_type ", _invoiceData.get_idInvoice_type() + " ");
                        Log.e("AddInvoiceProcedure get_idInvoice_status ", _invoiceData.get_idInvoice_status() + " ");
                        Log.e("AddInvoiceProcedure get_invoice_status ", _invoiceData.get_invoice_status() + " ");
                        Log.e("AddInvoiceProcedure get_idPayment_Type ", _invoiceData.get_idPayment_Type() + " ");
                        Log.e("AddInvoiceProcedure get_idAlgorithm ", _invoiceData.get_idAlgorithm() + " ");
                        Log.e("AddInvoiceProcedure get_number ", _invoiceData.get_number()+ " ");
                        Log.e("AddInvoiceProcedure get_idWarehouse ", _invoiceData.get_idWarehouse()+ " ");
                        Log.e("AddInvoiceProcedure get_date_invoice ", Constants_Data.dateFormatter.format(_invoiceData.get_date_invoice()) + " ");
                        Log.e("AddInvoiceProcedure get_date_issue ", Constants_Data.dateFormatter.format(_invoiceData.get_date_issue()) + " ");
                        Log.e("AddInvoiceProcedure get_date_payment ", Constants_Data.dateFormatter.format(_invoiceData.get_date_payment()) + " ");
                        Log.e("AddInvoiceProcedure get_idUser ", _invoiceData.get_idUser() + " ");
                        Log.e("AddInvoiceProcedure get_idAccount ", _invoiceData.get_idAccount() + " ");
                        Log.e("AddInvoiceProcedure get_remarks ", _invoiceData.get_remarks() + " ");
                    } catch (Exception e) {
                        Log.e("AddInvoiceProcedure for inside insertOrder ", e.toString());
                    }

                    try {
                        // The finally below closes the statement even when execute or reading the
                        // key throws.
                        _serialStatement.execute();
                        // This runs after every insert, so with several invoices only the last
                        // insert's id is kept.
                        setGetInsertedInvoiceId(getInsertedElementId(_serialStatement));
                    } finally {
                        _serialStatement.close();
                    }
                }

            } catch (SQLException e) {
                Log.e("AddInvoiceProcedure insertOrder ", e.toString());
                throw e;
            } catch (Exception e) {
                Log.e("AddInvoiceProcedure insertOrder ", e.toString());
            }
        }
    }

    /**
     * Holds the generated id of the most recent insert; 0 before any insert or when no key came
     * back.
     */
    private int getInsertedInvoiceId;

    /**
     * Meaningful only after executeProcedure has run on this instance.
     */
    public int getGetInsertedInvoiceId() {
        return getInsertedInvoiceId;
    }

    public void setGetInsertedInvoiceId(int getInsertedInvoiceId) {
        this.getInsertedInvoiceId = getInsertedInvoiceId;
    }

    /**
     * Reads the first column of the first generated-key row and returns 0 when the driver gives no
     * key row.
     */
    private int getInsertedElementId(PreparedStatement insertStatement) throws SQLException {
        int result = 0;

        // The key comes from the insert just executed, so it is that invoice's id.
        ResultSet rs = insertStatement.getGeneratedKeys();
        if (rs.next()) {
            result = rs.getInt(1);
        }
        // The key result set is closed here, before the caller closes the statement that produced
        // it.
        rs.close();

        return result;
    }

}
