/*
 * Loads the line items of one stored document from SQL Server and turns each row into a StockItem
 * for display. A caller first fills the query state through setRange, then runs executeProcedure
 * with an open connection; documentTypeId picks one of three queries, each bound to docId and the
 * currently selected warehouse. Rows become StockItems carrying name, barcode, quantity, unit and
 * a line value whose formula depends on the branch and, for invoice lines, on idAlgorithm. An
 * optional searchText then narrows the list in memory. createImageFile is a separate helper that
 * reserves a photo file and records its path in DefaultDataMemory.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.MeasureUnit;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class GetWaresListForOneDocumentProcedure implements Procedure {

    /**
     * Goods-movement lines for the default branch: quantity, unit price, barcode and unit name
     * joined through the item table; the first placeholder is the document id, the second the
     * warehouse id, and rows come highest element id first.
     */
    private static final String SELECT_DOCUMENT_ELEMENTS =
            "SELECT IDElementuRuchuMagazynowego,IDRuchuMagazynowego,Ilosc,Towar.Nazwa AS NAZWA1,\n" +
            "CenaJednostkowa,KodKreskowy,JednostkaMiary.Nazwa AS NAZWA2,Towar.IDTowaru, ElementRuchuMagazynowego.Uwagi as Remarks\n" +
            "FROM dbo.ElementRuchuMagazynowego INNER JOIN dbo.Towar ON dbo.ElementRuchuMagazynowego.IDTowaru=dbo.Towar.IDTowaru\n" +
            "INNER JOIN dbo.JednostkaMiary ON dbo.JednostkaMiary.IDJednostkiMiary=dbo.Towar.IDJednostkiMiary\n" +
            "AND IDRuchuMagazynowego=?\n" +
            "AND IDMagazynu=?\n" +
            "ORDER BY IDElementuRuchuMagazynowego DESC";

    /**
     * Order lines used for types 14, 15 and 16; besides the item data it returns net and gross
     * unit prices, the VAT id and a discount, with the same two placeholders and a descending line
     * order.
     */
    private static final String SELECT_DOCUMENT_ORDER_OFFER_ELEMENTS =
            "Select IDOrderLine,IDOrder,Quantity,t.Nazwa as 'Article', o.PriceNet, o.PriceGross, o.IDVat, o.Discount, t.Kodkreskowy, jm.Nazwa as 'Unit', t.IDTowaru , o.Remarks\n" +
                    "FROM dbo.OrderLines o INNER JOIN Towar t ON o.IDItem = t.IDTowaru INNER JOIN JednostkaMiary jm ON jm.IDJednostkiMiary = t.IDJednostkiMiary \n"+
                    "AND IDOrder=? AND IDMagazynu=? \n"+
                    "ORDER BY IDOrderLine DESC";

    /**
     * Invoice lines used for types 17, 18 and 20; the VAT join adds the rate, which the code reads
     * as text and parses to a number before the gross-to-net step.
     */
    private static final String SELECT_DOCUMENT_INVOICE_PROFORMA_ELEMENTS =
            "Select IDInvoiceLine,IDInvoice,Quantity,t.Nazwa as 'Article', PriceNet,PriceGross, t.Kodkreskowy, jm.Nazwa as 'Unit', t.IDTowaru , v.Rate, o.Remarks\n" +
            "FROM dbo.InvoiceLines o\n" +
            "INNER JOIN Towar t ON o.IDItem = t.IDTowaru\n" +
            "INNER JOIN VatRates v on o.IDVat = v.IDVatRate\n" +
            "INNER JOIN JednostkaMiary jm ON jm.IDJednostkiMiary = t.IDJednostkiMiary\n" +
            "AND IDInvoice=? AND IDMagazynu=?\n" +
            "ORDER BY IDInvoiceLine DESC";


    /**
     * Holds the statement of the current run so the finally block in executeProcedure can close it
     * whichever branch prepared it.
     */
    private PreparedStatement _statement;
    /**
     * from, to and version are only stored by setRange and handed back through the getters; the
     * queries do not read them.
     */
    private int from = 0;
    private int to = 0;
    private int version;
    private int docId;
    private int documentTypeId;
    /**
     * Chooses the invoice-line value: 0 gives the net total, 1 the gross total reduced by VAT, any
     * other value zero.
     */
    private int idAlgorithm = 0;
    /**
     * Case-insensitive filter on name or barcode; null or empty keeps every row.
     */
    private String searchText;
    Context context;

    public GetWaresListForOneDocumentProcedure(Context context) {
        this.context = context;
    }

    /**
     * Must be called before executeProcedure, since that method reads docId, documentTypeId,
     * idAlgorithm and searchText from these fields rather than taking parameters.
     */
    public void setRange(int from, int to, int version, int docId, int documentTypeId, int idAlgorithm, String searchText) {
        this.from = from;
        this.to = to;
        this.version = version;
        this.docId = docId;
        this.documentTypeId = documentTypeId;
        this.idAlgorithm = idAlgorithm;
        this.searchText = searchText;
    }

    /**
     * Makes a uniquely named, empty JPEG file in the app's external pictures directory and returns
     * it. The second-resolution timestamp alone could repeat, so File.createTempFile adds its own
     * random part between prefix and suffix; if getExternalFilesDir returns null, createTempFile
     * falls back to the system temporary directory.
     */
    public File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */);

        // Remember the path of the created photo file
        DefaultDataMemory dataMemory = new DefaultDataMemory(context);
        // The path is kept in DefaultDataMemory in addition to being available from the returned
        // File.
        dataMemory.setCurrentPhotoPath(image.getAbsolutePath());

        return image;
    }

    @Override
    public List executeProcedure(Connection connection) throws SQLException {
        Log.e(LomagApplication.APP_TAG, "GetWaresListForOneDocumentProcedure -- execute procedure - from:" + from + ", to:" + to + ", docId:" + docId + ", searchText:" + searchText);
        Log.e(LomagApplication.APP_TAG, "GetWaresListForOneDocumentProcedure -- documentTypeId "  + documentTypeId);
        Log.e(LomagApplication.APP_TAG, "GetWaresListForOneDocumentProcedure -- docId "  + docId);
        Log.e(LomagApplication.APP_TAG, "GetWaresListForOneDocumentProcedure -- idAlgorithm "  + idAlgorithm);
        // Every query binds this warehouse id, so a selected warehouse must be set before the
        // call.
        Log.e(LomagApplication.APP_TAG, "GetWaresListForOneDocumentProcedure -- getSelectedWarehouse "  + SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());

        ResultSet result;
        double price = 0;
        double input_quantity = 0;
        List<StockItem> results = new LinkedList<>();
        try {
        switch (documentTypeId) {
            // Order-line branch; each row also carries prices, VAT id and discount.
            case 14:
            case 15:
            case 16:
                Log.e(LomagApplication.APP_TAG, "GetWaresListForOneDocumentProcedure -- execute " + SELECT_DOCUMENT_ORDER_OFFER_ELEMENTS);
                _statement = connection.prepareStatement(SELECT_DOCUMENT_ORDER_OFFER_ELEMENTS);
                _statement.setInt(1, docId);
                _statement.setInt(2, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
                result = _statement.executeQuery();
                if (result != null) {
                    while (result.next()) {
                        int id_order_line =     result.getInt("IDOrderLine");
                        int id_order =          result.getInt("IDOrder");
                        input_quantity =        result.getDouble("Quantity");
                        String ware_name =      result.getString("Article");
                        double price_net =      result.getDouble("PriceNet");
                        double price_gross =      result.getDouble("PriceGross");
                        double discount = 0;
                        // A failing Discount read is logged and leaves the discount at 0 instead
                        // of aborting the whole list.
                        try {
                            discount =      result.getDouble("Discount");
                        } catch (Exception ex) {
                            Log.e(LomagApplication.APP_TAG, "GetWaresListForOneDocumentProcedure discount " + ex.toString());
                        }
                        int id_vat =      result.getInt("IDVat");
                        String barcode =        result.getString("Kodkreskowy");
                        String ware_measure =   result.getString("Unit");
                        int id_Ware =           result.getInt("IDTowaru");
                        String remarks =   result.getString("Remarks");
                        StockItem fake_ware = new StockItem();
                        fake_ware.setId(id_Ware);

                        // Order items keep the line and order ids and a DocumentType built from
                        // documentTypeId; the invoice and default branches set no document type.
                        fake_ware.set_order_line_id(id_order_line);
                        fake_ware.set_order_id(id_order);
                        DocumentType doc_type = new DocumentType();
                        doc_type.makeFromId(documentTypeId);
                        fake_ware.setDocumentType(doc_type);

                        fake_ware.setBarcode(barcode);
                        fake_ware.setName(ware_name);
                        fake_ware.setInitialState(input_quantity);
                        fake_ware.setRemarks(remarks);
                        // The line id, not the item id, identifies the row within the document, so
                        // two lines of the same item stay distinct.
                        fake_ware.setIdWareForDocument(id_order_line);
                        // Line value is quantity times net price with no sign check, e.g. 3 × 2.5
                        // gives 7.5; gross price, VAT id and discount are stored separately and
                        // not folded in.
                        fake_ware.setInitialPrice(input_quantity * price_net);
                        MeasureUnit meassureUnit = new MeasureUnit();
                        meassureUnit.setName(ware_measure);
                        fake_ware.setMeassureUnit(meassureUnit);

                        fake_ware.setPriceNet(price_net);
                        fake_ware.setPriceGross(price_gross);
                        fake_ware.setDiscount(discount);
                        fake_ware.setVatId(id_vat);
                        results.add(fake_ware);
                    }
                }
                break;
            case 17:
            case 18:
            case 20:
                Log.e(LomagApplication.APP_TAG, "GetWaresListForOneDocumentProcedure -- execute " + SELECT_DOCUMENT_INVOICE_PROFORMA_ELEMENTS);
                _statement = connection.prepareStatement(SELECT_DOCUMENT_INVOICE_PROFORMA_ELEMENTS);
                _statement.setInt(1, docId);
                _statement.setInt(2, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
                result = _statement.executeQuery();

                if (result != null) {
                    while (result.next()) {
                        int id_invoice_line  =  result.getInt("IDInvoiceLine");
                        int id_invoice       =  result.getInt("IDInvoice");
                        input_quantity =        result.getDouble("Quantity");
                        String ware_name =      result.getString("Article");

                        double price_net =     result.getDouble("PriceNet");
                        double price_gross =   result.getDouble("PriceGross");
                        String barcode =        result.getString("Kodkreskowy");
                        String ware_measure =   result.getString("Unit");
                        int id_Ware =   result.getInt("IDTowaru");
                        String vat_rate_string = result.getString("Rate");
                        String remarks = result.getString("Remarks");
                        double vat_rate = 0;
                        // A null or non-numeric Rate makes parseDouble throw; the catch logs it
                        // and keeps vat_rate at 0, which skips the VAT reduction in the gross
                        // option.
                        try {vat_rate = Double.parseDouble(vat_rate_string);} catch (Exception ex) {
                            Log.e(LomagApplication.APP_TAG, "GetWaresListForOneDocumentProcedure InvoiceLines vat_rate " + ex.toString());
                        }

                        StockItem fake_ware = new StockItem();
                        fake_ware.setId(id_Ware);
                        fake_ware.set_invoice_line_id(id_invoice_line);
                        fake_ware.set_invoice_id(id_invoice);
                        fake_ware.setBarcode(barcode);
                        fake_ware.setName(ware_name);
                        fake_ware.setInitialState(input_quantity);
                        fake_ware.setRemarks(remarks);
                        fake_ware.setIdWareForDocument(id_invoice_line);
                        MeasureUnit meassureUnit = new MeasureUnit();
                        meassureUnit.setName(ware_measure);
                        fake_ware.setMeassureUnit(meassureUnit);
                        //we have three options
                        //options = "netto", "brutto" or "nothing"
                        //different price approach based on the option selected

                        if (idAlgorithm == 0) { //set price as netto

                            double netto = 0;
                            // A non-positive price or quantity yields 0 rather than a negative or
                            // zero product.
                            if (price_net > 0 && input_quantity > 0) {
                                netto = input_quantity * price_net;
                            }
                            fake_ware.setInitialPrice(netto);

                        }
                        else if (idAlgorithm == 1) { //set price as brutto
                            double brutto = 0;
                            if (price_gross > 0 && input_quantity > 0) {
                                brutto = input_quantity * price_gross;
                            }

                            if (vat_rate > 0) {
                                // Removes the VAT share contained in a gross amount, i.e. gross ×
                                // 100 / (100 + rate). Example: quantity 2, gross 12.3, rate 23
                                // gives 24.6, minus 24.6 × 23 / 123 = 4.6, so 20.0 is stored.
                                brutto = brutto - ((brutto * vat_rate)/(vat_rate + 100));
                            }

                            fake_ware.setInitialPrice(brutto);

                        }
                        else { //set price as nothing
                            double netto = 0;

                            fake_ware.setInitialPrice(netto);

                        }
                        results.add(fake_ware);
                    }
                }
                break;
            default:
                Log.e(LomagApplication.APP_TAG, "GetWaresListForOneDocumentProcedure -- execute " + SELECT_DOCUMENT_ELEMENTS);
                _statement = connection.prepareStatement(SELECT_DOCUMENT_ELEMENTS);
                _statement.setInt(1, docId);
                _statement.setInt(2, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
                result = _statement.executeQuery();
                if (result != null) {
                    while (result.next()) {
                        int id_Ware = result.getInt("IDTowaru");
                        input_quantity = result.getDouble("Ilosc");
                        String ware_name = result.getString("NAZWA1");
                        // Unit price is read as text so an empty or null value can leave the line
                        // value at 0 instead of failing.
                        String price_string = result.getString("CenaJednostkowa");
                        String barcode = result.getString("KodKreskowy");
                        String ware_measure = result.getString("NAZWA2");
                        String id_element_string = result.getString("IDElementuRuchuMagazynowego");
                        String remarks = result.getString("Remarks");
                        StockItem fake_ware = new StockItem();
                        fake_ware.setId(id_Ware);
                        fake_ware.setBarcode(barcode);
                        fake_ware.setName(ware_name);
                        fake_ware.setInitialState(input_quantity);
                        // The movement element id is read as a string and parsed to int for the
                        // per-document id.
                        fake_ware.setIdWareForDocument(Integer.parseInt(id_element_string));
                        fake_ware.setRemarks(remarks);
                        try {
                            // Set to 0 first so that a parse failure caught below still leaves a
                            // defined value; e.g. price 4.5 and quantity 2 store 9.0.
                            fake_ware.setInitialPrice(0);
                            if (!TextUtils.isEmpty(price_string)) {
                                price = Double.parseDouble(price_string);
                                fake_ware.setInitialPrice(price * input_quantity);
                            }
                        } catch (Exception ex) {
                            Log.e(LomagApplication.APP_TAG, "GetWaresListForOneDocumentProcedure -- setInitialPrice " + ex.toString());
                        }

                        MeasureUnit meassureUnit = new MeasureUnit();
                        meassureUnit.setName(ware_measure);
                        fake_ware.setMeassureUnit(meassureUnit);

                        results.add(fake_ware);
                    }
                }
                break;
        }
        } finally {
            // Closing the statement also closes its ResultSet under JDBC rules, and running in
            // finally covers every branch and any thrown SQLException.
            if (_statement != null) {
                _statement.close();
            }
        }

        // The filter runs in memory after the query and keeps the SQL order; an item is added once
        // even when both fields match, because the barcode is only checked when the name misses.
        // Example: searchText ab keeps an item named Cable and one with barcode 5AB1.
        if (searchText != null && !searchText.isEmpty()) {
            List<StockItem> selectedResults = new LinkedList<>();
            for (StockItem sti : results) {
                if (sti.getName() != null && sti.getName().toLowerCase().contains(searchText.toLowerCase())) {
                    selectedResults.add(sti);
                } else if (sti.getBarcode() != null && sti.getBarcode().toLowerCase().contains(searchText.toLowerCase())) {
                    selectedResults.add(sti);
                }
            }
            results = selectedResults;
        }
        return results;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion(){
        return this.version;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }
}
