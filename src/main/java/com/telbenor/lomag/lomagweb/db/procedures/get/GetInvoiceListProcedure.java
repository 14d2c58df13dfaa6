/*
 * Lists invoices of the selected warehouse whose base document type is 17 and whose IDCorrection
 * is null, newest first. executeProcedure runs the query, maps each row into an InvoiceData
 * flagged as a correction and keeps them in listSENT; getGetInvoiceList returns that list
 * afterwards, while executeProcedure itself always returns null. Account, payment type and user
 * tables are left-joined, so an invoice with no matching account or payment type still appears,
 * with the ISNULL defaults in place of the missing values. The warehouse singleton supplies both
 * the query parameter and each object's warehouse ID.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

public class GetInvoiceListProcedure implements Procedure {

    private Context context;

    /**
     * Net and gross values are computed per invoice by the database functions InvoiceValue and
     * InvoiceGrossValue; the only placeholder is the warehouse ID.
     */
    private static String SELECT_Invoice_FOR_CORRECTION_STATEMENT = "SELECT [IDInvoice],[IDInvoiceType]" +
            "\n         ,ISNULL([Number],'') AS 'Number'" +
            "\n         ,ISNULL(IDAccount,'') AS 'IDAccount'" +
            "\n         ,ISNULL(Kontrahent.Nazwa,'') AS 'AccountPersonName'" +
            "\n         ,ISNULL(Kontrahent.NIP,'') AS 'TIN'" +
            "\n,ISNULL(PaymentTypes.IDPaymentType,'') AS 'IDPaymentType'" +
            "\n,ISNULL(PaymentTypes.Name,'') AS 'PaymentTypeName'" +
            "\n         ,ISNULL([InvoiceDate],'') AS 'InvoiceDate'" +
            "\n         ,ISNULL([IssuedDate],'') AS 'IssuedDate'" +
            "\n         ,ISNULL([PaymentDate],'') AS 'PaymentDate'" +
            "\n         ,ISNULL([InvoiceStatus],'') AS 'InvoiceStatus'" +
            "\n         ,dbo.InvoiceValue(IDInvoice, 1, 0) AS 'ValueNet'" +
            "\n         ,dbo.InvoiceGrossValue(IDInvoice, 1, 0) AS 'ValueGross'" +
            "\n         ,ISNULL([Remarks],'') AS 'Remarks',Algorithm " +
            " FROM dbo.Invoices LEFT JOIN dbo.Kontrahent ON Kontrahent.IDKontrahenta = Invoices.[IDAccount]\n " +
            "   LEFT JOIN dbo.Uzytkownik ON Uzytkownik.IDUzytkownika = Invoices.IDUser\n" +
            "    LEFT JOIN PaymentTypes ON PaymentTypes.IDPaymentType = Invoices.IDPaymentType\n" +
            "    WHERE dbo.GetBaseDocumentTypeID(Invoices.IDInvoiceType) = 17 "+
                    " and Invoices.IDCorrection IS NULL "+
                    " AND Invoices.IDWarehouse = ? " +
            "ORDER BY Invoices.IDInvoice DESC";

    private PreparedStatement statement;
    private ArrayList<InvoiceData> listSENT = new ArrayList<>();

    public GetInvoiceListProcedure() {
    }

    public GetInvoiceListProcedure(Context ctx) {context = ctx;}

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {
        Log.e("GetInvoiceListProcedure SELECT_Invoice_FOR_CORRECTION_STATEMENT ", ""+SELECT_Invoice_FOR_CORRECTION_STATEMENT);
        statement = connection.prepareStatement(SELECT_Invoice_FOR_CORRECTION_STATEMENT);
        statement.setInt(1, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());

        ResultSet resultSet = statement.executeQuery();
        // The list is replaced on each call, so a repeated run yields only the latest result.
        listSENT = new ArrayList<>();
        if(resultSet != null){
            while (resultSet.next()){
                // A failure while mapping a row is logged and drops only that invoice; the others
                // are still added.
                try{
                    InvoiceData invoiceData = new InvoiceData();
                    // Every object built here is flagged as a correction.
                    invoiceData.setCorrection(true);
                    invoiceData.set_idInvoice(resultSet.getInt("IDInvoice"));
                    invoiceData.set_idInvoice_type(resultSet.getInt("IDInvoiceType"));
                    // JDBC getInt returns 0 for an SQL NULL, so a missing numeric value becomes 0
                    // here.
                    invoiceData.set_idPayment_Type(resultSet.getInt("IDPaymentType"));
                    invoiceData.set_idAccount(resultSet.getInt("IDAccount"));
                    invoiceData.set_idAlgorithm(resultSet.getInt("Algorithm"));
                    invoiceData.set_net_value(resultSet.getDouble("ValueNet"));
                    invoiceData.set_gross_value(resultSet.getDouble("ValueGross"));
                    invoiceData.set_account_person_name(resultSet.getString("AccountPersonName"));
                    // The warehouse ID is taken from the current selection rather than from the
                    // row; the query was filtered by that same selection.
                    invoiceData.set_idWarehouse(SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
                    invoiceData.set_idUser(AndroidUserData.getInstance().getUser(context));
                    invoiceData.set_payment_name(resultSet.getString("PaymentTypeName"));
                    invoiceData.set_invoice_status(resultSet.getString("InvoiceStatus"));
                    invoiceData.set_number(resultSet.getString("Number"));
                    invoiceData.set_remarks(resultSet.getString("Remarks"));

                    // Each of the three dates is read in its own try block. A null timestamp or a
                    // read error falls back to the current time, so one bad date neither drops the
                    // invoice nor affects the other two dates.
                    Timestamp timestamp;
                    try{
                        timestamp = resultSet.getTimestamp("InvoiceDate");
                        if(timestamp != null){
                            Log.e("set_date_invoice ", ""+timestamp.getTime());
                            // Copying the millisecond value turns the SQL Timestamp into a plain
                            // java.util.Date.
                            invoiceData.set_date_invoice(new Date(timestamp.getTime()));
                        }else {
                            invoiceData.set_date_invoice(new Date());
                        }
                    }catch (Exception e){
                        invoiceData.set_date_invoice(new Date());
                        Log.e("set_date_invoice ", ""+e.toString());
                    }


                    try{
                        timestamp = resultSet.getTimestamp("IssuedDate");
                        if(timestamp != null){
                            Log.e("set_date_issue ", ""+timestamp.getTime());
                            invoiceData.set_date_issue(new Date(timestamp.getTime()));
                        }else {
                            invoiceData.set_date_issue(new Date());
                        }
                    }catch (Exception e){
                        invoiceData.set_date_issue(new Date());
                        Log.e("set_date_issue ", ""+e.toString());
                    }


                    try{
                        timestamp = resultSet.getTimestamp("PaymentDate");
                        if(timestamp != null){
                            Log.e("set_date_payment ", ""+timestamp.getTime());
                            invoiceData.set_date_payment(new Date(timestamp.getTime()));
                        }else {
                            invoiceData.set_date_payment(new Date());
                        }
                    }catch (Exception e){
                        invoiceData.set_date_payment(new Date());
                        Log.e("set_date_payment ", e.toString());
                    }

                    listSENT.add(invoiceData);

                }catch (Exception e){
                    Log.e("GetInvoiceListProcedure ", ""+e.toString());
                }
            }
            // The result set is closed before the statement that produced it.
            resultSet.close();
        }
        statement.close();
        // Callers read the results through getGetInvoiceList, not through this return value.
        return null;
    }

    public ArrayList<InvoiceData> getGetInvoiceList() {
        return listSENT;
    }
}
