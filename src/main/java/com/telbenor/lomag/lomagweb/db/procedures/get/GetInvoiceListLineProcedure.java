/*
 * Loads the lines of one invoice for the currently selected warehouse, joining each line with its
 * article, unit and VAT rate, and turns every readable row into an InvoiceLines object.
 * executeProcedure runs the query and fills the list held by the instance; getGetInvoiceLineList
 * then hands that list out, so it must be called after executeProcedure, and before that it
 * returns an empty list. The return value of executeProcedure is always null. The selected
 * warehouse and the Android user are read from their shared singletons during the call.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceLines;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetInvoiceListLineProcedure implements Procedure {

    private Context context;
    private int IDInvoice = 0;

    /**
     * Both placeholders sit in the ON clause of the last inner join: the first takes the invoice
     * ID, the second the warehouse ID. The descending line ID order puts the newest lines first.
     */
    private static String SELECT_InvoiceLine_FOR_CORRECTION_STATEMENT = "Select IDInvoiceLine,"
            + "IDInvoice,"
            + "Quantity,t.Nazwa as 'Article',Remarks," +
            "IDVat,PriceGross,PriceNet,Discount, t.Kodkreskowy, jm.Nazwa as 'Unit', t.IDTowaru , v.Name as VatRate "
            + "    FROM dbo.InvoiceLines o INNER JOIN Towar t ON o.IDItem = t.IDTowaru \n" +
            "    INNER JOIN JednostkaMiary jm ON jm.IDJednostkiMiary = t.IDJednostkiMiary \n" +
            "    INNER JOIN VatRates v on v.IDVatRate = o.IDVat\n" +
            "    AND IDInvoice=? AND IDMagazynu=? \n" +
            "    ORDER BY IDInvoiceLine DESC";

    private PreparedStatement statement;
    private ArrayList<InvoiceLines> InvoiceLines_ARRAY = new ArrayList<>();

    public GetInvoiceListLineProcedure() {
    }

    public GetInvoiceListLineProcedure(Context ctx, int idInvoice) {
        context = ctx;
        IDInvoice = idInvoice;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {
        Log.e("GetInvoiceListLineProcedure SELECT_Invoice_FOR_CORRECTION_STATEMENT ", "" + SELECT_InvoiceLine_FOR_CORRECTION_STATEMENT);
        Log.e("GetInvoiceListLineProcedure IDInvoice ", "" + IDInvoice);
        statement = connection.prepareStatement(SELECT_InvoiceLine_FOR_CORRECTION_STATEMENT);
        try {
        statement.setInt(1, IDInvoice);
        statement.setInt(2, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
        ResultSet resultSet = statement.executeQuery();

        // A fresh list is made on each call, so running the procedure twice does not append the
        // second result to the first.
        InvoiceLines_ARRAY = new ArrayList<>();
        if(resultSet != null){
            while (resultSet.next()){
                // Any exception while reading one row is logged and only that row is skipped; the
                // loop carries on with the next row.
                try{
                    int _idItems = resultSet.getInt("IDTowaru");
                    String _nameItem = resultSet.getString("Article");
                    String _barcodeItem = resultSet.getString("Kodkreskowy");
                    String _unit = resultSet.getString("Unit");

                    InvoiceLines invoiceLines = new InvoiceLines();
                    invoiceLines.set_idInvoiceLines(resultSet.getInt("IDInvoiceLine"));
                    invoiceLines.set_idItem(_idItems);
                    invoiceLines.set_nameItem(_nameItem);
                    invoiceLines.set_barcodeItem(_barcodeItem);
                    invoiceLines.set_unit_name(_unit);
                    invoiceLines.set_vateRateName(resultSet.getString("VatRate"));

                    // Discount is read as text and parsed. Setting 0.0 first means a null or
                    // non-numeric value, such as a null column that makes parseDouble throw,
                    // leaves the discount at 0.0, while "12.5" becomes 12.5.
                    invoiceLines.set_discount(0.0);
                    try{
                        invoiceLines.set_discount(Double.parseDouble(resultSet.getString("Discount")));
                    }catch (Exception e){
                        Log.e("GetInvoiceListProcedure InvoiceLines_Discount ", ""+e.toString());
                    }

                    invoiceLines.set_idInvoice(resultSet.getInt("IDInvoice"));
                    invoiceLines.set_Quantity(resultSet.getDouble("Quantity"));
                    invoiceLines.set_PriceNet(resultSet.getDouble("PriceNet"));
                    invoiceLines.set_PriceGross(resultSet.getDouble("PriceGross"));
                    invoiceLines.set_idVat(resultSet.getInt("IDVat"));
                    // The user comes from the app's user data through the stored context, not from
                    // the row.
                    invoiceLines.set_idUser(AndroidUserData.getInstance().getUser(context));
                    invoiceLines.set_Remarks(resultSet.getString("Remarks"));
                    InvoiceLines_ARRAY.add(invoiceLines);

                }catch (Exception e){
                    Log.e("GetInvoiceListProcedure ", ""+e.toString());
                }
            }
        }
        } finally {
            // Closing the statement also closes its result set.
            statement.close();
        }
        return null;
    }

    public ArrayList<InvoiceLines> getGetInvoiceLineList() {
        return InvoiceLines_ARRAY;
    }

}
