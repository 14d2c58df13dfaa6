/*
 * Builds and runs a T-SQL query that merges stock movements (RuchMagazynowy), orders and invoices
 * for the currently selected warehouse into one list of Document objects, newest first. A caller
 * constructs the procedure, optionally passing customerOrderId, may call setRange to supply search
 * text and type and date filters, and then calls executeProcedure with an open connection. Search
 * text and customerOrderId decide which SQL text is used. Type and date filters are applied in
 * Java while rows are read. Each row of type 9 runs an extra query that attaches a target
 * warehouse to that document.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the filter state set by setRange between calls, so one instance serves one query
 * configuration at a time.
 */
public class GetActualDocumentsProcedure implements Procedure {

    Context context;
    private int from = 0;
    private int to = 0;
    private int version;
    /**
     * Only the value 15 changes the SQL; any other value, including the 0 set by the short
     * constructor, gives the standard capped query.
     */
    private int customerOrderId;

    private boolean enter;

    /**
     * Null or empty selects the full-list query; any other text switches to the LIKE search query.
     */
    private String searchText;
    /**
     * A value of 0 or less keeps every type; a positive value drops rows whose type id differs.
     */
    private int documentTypeId;
    /**
     * 1 keeps today, 2 the last seven days, 3 the current month, 4 the previous month and 5 the
     * current year; any other positive value only drops rows without a date.
     */
    private int documentDateId;

    /**
     * Reassigned inside the row loop for the type 9 lookup, so executeProcedure keeps its own
     * reference to the main statement.
     */
    private PreparedStatement _statement = null;
    /**
     * Three branches (movements, orders, invoices) are joined with UNION ALL, so columns match by
     * position and take their names from the first branch. The result columns are therefore always
     * IDRuchuMagazynowego, IDRodzajuRuchuMagazynowego, WartoscDokumentu and so on, even for order
     * and invoice rows. Each branch groups one row per document, sums absolute line quantities and
     * has one warehouse placeholder. #TOP# must be replaced before use, because SQL Server rejects
     * ORDER BY inside a derived table that has no TOP.
     */
    private static final String SELECT_DOCUMENT = "SELECT * FROM (SELECT * FROM   (SELECT #TOP#             r.IDRuchuMagazynowego, r.IDRodzajuRuchuMagazynowego,\n" +
            "            r.NrDokumentu, r.Data,\n" +
            "                (SELECT TOP 1 r2.WartoscDokumentu FROM RuchMagazynowy r2 WHERE r2.IDRuchuMagazynowego = r.IDRuchuMagazynowego) as 'WartoscDokumentu',\n" +
            "                max(cast(r.Uwagi as nvarchar(2000))+cast(el.Uwagi as nvarchar(2000))) as Uwagi,\n" +
            "                k.Nazwa,SUM(ABS(Ilosc)) as quantity, 0 as algorithm, null as [SetUpAction] FROM  RuchMagazynowy AS r\n" +
            "                            INNER JOIN Magazyn m ON m.IDMagazynu = r.IDMagazynu\n" +
            "                            LEFT OUTER JOIN Kontrahent k ON r.IDKontrahenta = k.IDKontrahenta\n" +
            "                            LEFT OUTER JOIN Kontrahent Firm ON r.IDCompany = Firm.IDKontrahenta\n" +
            "                            LEFT OUTER JOIN ElementRuchuMagazynowego el ON r.IDRuchuMagazynowego = el.IDRuchuMagazynowego\n" +
            "                            LEFT OUTER JOIN Towar t ON el.IDTowaru = t.IDTowaru\n" +
            "                            LEFT OUTER JOIN dbo.Kontrahent AS t2 ON r.IDKontrahenta = t2.IDKontrahenta\n" +
            "                            LEFT OUTER JOIN Uzytkownik ON Uzytkownik.IDUzytkownika = r.IDUzytkownika\n" +
            "                            LEFT OUTER JOIN GrupyKosztow AS gk ON gk.IDGrupyKosztow = r.IDGrupyKosztow\n" +
            "                            LEFT OUTER JOIN RodzajTransportu AS rt ON rt.IDRodzajuTransportu = r.IDRodzajuTransportu\n" +
            "                            LEFT OUTER JOIN dbo.PrzesunieciaMM AS mm ON mm.IDRuchuMagazynowegoDo = r.IDRuchuMagazynowego\n" +
            "                            WHERE  r.IDRodzajuRuchuMagazynowego in (1,2,5,7,9,10,11,25,26,27)\n" +
            "                and ISNULL(t.IDMagazynu, r.IDMagazynu) = ?             AND (mm.IDPrzesunieciaMM IS NULL or r.IDMagazynu <> t.IDMagazynu)\n" +
            "                GROUP BY\n" +
            "                r.Data, r.IDKontrahenta, r.IDMagazynu, r.IDRodzajuRuchuMagazynowego,\n" +
            "                        r.IDRuchuMagazynowego, r.NrDokumentu, r.Utworzono,\n" +
            "                r.Zmodyfikowano, k.Nazwa, m.Nazwa, Uzytkownik.NazwaUzytkownika,\n" +
            "                gk.Nazwa, rt.Nazwa, r.TransportNumber, Firm.NazwaKonta ORDER BY Data DESC) A   UNION ALL SELECT * FROM (             SELECT #TOP# o.IDOrder as ID, o.IDOrderType,\n" +
            "            o.Number as 'NrDokumentu',\n" +
            "            o.Date as 'Data',\n" +
            "            dbo.OrderValue(o.IDOrder, 1) as 'Wartość dokumentu',\n" +
            "            max(cast(o.Remarks as nvarchar(2000))+cast(el.Remarks as nvarchar(2000))) as 'Uwagi',\n" +
            "            k.Nazwa,SUM(ABS(Quantity)) as quantity, 0 as algorithm, \n" +
            "            [SetUpAction] as [SetUpAction] \n" +
            "            FROM Orders o inner join [dbo].[OrderStatus] os on o.IDOrderStatus = os.IDOrderStatus \n" +
            "            LEFT OUTER JOIN Kontrahent k ON o.IDAccount = k.IDKontrahenta\n" +
            "            LEFT OUTER JOIN dbo.OrderLines el ON o.IDOrder = el.IDOrder\n" +
            "            LEFT OUTER JOIN Towar t ON el.IDItem = t.IDTowaru\n" +
            "            WHERE o.IDOrderType in ( 14,15,16)\n" +
            "            and ISNULL(t.IDMagazynu, o.IDWarehouse) = ?         GROUP BY\n" +
            "            o.Date, o.IDAccount, o.IDWarehouse, o.IDOrderType, o.IDOrder, o.Number, k.Nazwa, os.[SetUpAction] ORDER BY Data DESC) B   UNION ALL SELECT * FROM (            SELECT #TOP# i.IDInvoice as ID,\n" +
            "            i.IDInvoiceType,\n" +
            "     Number as 'NrDokumentu',\n" +
            "            i.InvoiceDate as 'Data',\n" +
            "            i.NetValue as 'Wartosc dokumentu',\n" +
            "            max(cast(i.Remarks as nvarchar(2000))+cast(el.Remarks as nvarchar(2000))) as 'Uwagi',\n" +
            "            k.Nazwa,\n" +
            "     SUM(ABS(Quantity)) as quantity,i.algorithm, null as [SetUpAction] \n" +
            "            FROM Invoices i\n" +
            "            LEFT OUTER JOIN Kontrahent k ON i.IDAccount = k.IDKontrahenta\n" +
            "            LEFT OUTER JOIN dbo.InvoiceLines el ON i.IDInvoice = el.IDInvoice\n" +
            "            LEFT OUTER JOIN Towar t ON el.IDItem = t.IDTowaru\n" +
            "            WHERE i.IDInvoiceType in ( 17,18,20)\n" +
            "            and ISNULL(t.IDMagazynu, i.IDWarehouse) = ?         GROUP BY\n" +
            "            i.InvoiceDate, i.NetValue, i.IDAccount, i.IDWarehouse, i.IDInvoiceType, i.IDInvoice, i.Number, k.Nazwa, i.algorithm  ORDER BY Data DESC) C) D ORDER BY Data DESC";

    /**
     * The search variant has a fixed top 1000 per branch and a different column order, which is
     * harmless because rows are read by column name. It takes fourteen parameters in this order:
     * warehouse and three patterns for movements, then warehouse and four patterns for orders,
     * then warehouse and four patterns for invoices.
     */
    private static final String SELECT_DOCUMENT_BY_DOC_NO = "SELECT top 1000 r.NrDokumentu, r.Data,\n" +
            "                (SELECT TOP 1 r2.WartoscDokumentu FROM RuchMagazynowy r2 WHERE r2.IDRuchuMagazynowego = r.IDRuchuMagazynowego) as 'WartoscDokumentu',\n" +
            "                max(cast(r.Uwagi as nvarchar(2000))+cast(el.Uwagi as nvarchar(2000))) as Uwagi,\n" +
            "                r.IDRuchuMagazynowego, k.Nazwa, r.IDRodzajuRuchuMagazynowego,\n" +
            "         SUM(ABS(Ilosc)) as quantity, 0 as Algorithm\n" +
            "FROM  RuchMagazynowy AS r                        \n" +
            "INNER JOIN Magazyn m ON m.IDMagazynu = r.IDMagazynu\n" +
            "                            LEFT OUTER JOIN Kontrahent k ON r.IDKontrahenta = k.IDKontrahenta\n" +
            "                            LEFT OUTER JOIN Kontrahent Firm ON r.IDCompany = Firm.IDKontrahenta\n" +
            "                            LEFT OUTER JOIN ElementRuchuMagazynowego el ON r.IDRuchuMagazynowego = el.IDRuchuMagazynowego\n" +
            "                            LEFT OUTER JOIN Towar t ON el.IDTowaru = t.IDTowaru\n" +
            "                            LEFT OUTER JOIN dbo.Kontrahent AS t2 ON r.IDKontrahenta = t2.IDKontrahenta\n" +
            "                            LEFT OUTER JOIN Uzytkownik ON Uzytkownik.IDUzytkownika = r.IDUzytkownika\n" +
            "                            LEFT OUTER JOIN GrupyKosztow AS gk ON gk.IDGrupyKosztow = r.IDGrupyKosztow\n" +
            "                            LEFT OUTER JOIN RodzajTransportu AS rt ON rt.IDRodzajuTransportu = r.IDRodzajuTransportu\n" +
            "                            LEFT OUTER JOIN dbo.PrzesunieciaMM AS mm ON mm.IDRuchuMagazynowegoDo = r.IDRuchuMagazynowego\n" +
            "                            WHERE r.IDRodzajuRuchuMagazynowego in (1,2,5,7,9,10,11,25,26,27)\n" +
            "                and ISNULL(t.IDMagazynu, r.IDMagazynu) = ? AND (+r.NrDokumentu LIKE ? OR r.Uwagi LIKE ? OR +t2.Nazwa LIKE ?)\n" +
            "                AND (mm.IDPrzesunieciaMM IS NULL or r.IDMagazynu <> t.IDMagazynu)\n" +
            "                GROUP BY             r.Data, r.IDKontrahenta, r.IDMagazynu, r.IDRodzajuRuchuMagazynowego,\n" +
            "                        r.IDRuchuMagazynowego, r.NrDokumentu, r.Utworzono,\n" +
            "                r.Zmodyfikowano, k.Nazwa, m.Nazwa, Uzytkownik.NazwaUzytkownika,\n" +
            "                gk.Nazwa, rt.Nazwa, r.TransportNumber, Firm.NazwaKonta\n" +
            "            UNION ALL\n" +
            "            SELECT top 1000 Number as 'NrDokumentu',o.Date as 'Data',\n" +
            "            dbo.OrderValue(o.IDOrder, 1) as 'Wartosc dokumentu',\n" +
            "            max(cast(o.Remarks as nvarchar(2000))+cast(el.Remarks as nvarchar(2000))) as 'Uwagi2',\n" +
            "            o.IDOrder as ID,k.Nazwa,o.IDOrderType,SUM(ABS(Quantity)) as quantity, 0 as Algorithm\n" +
            "            FROM Orders o\n" +
            "            LEFT OUTER JOIN Kontrahent k ON o.IDAccount = k.IDKontrahenta\n" +
            "            LEFT OUTER JOIN dbo.OrderLines el ON o.IDOrder = el.IDOrder\n" +
            "            LEFT OUTER JOIN Towar t ON el.IDItem = t.IDTowaru\n" +
            "            WHERE o.IDOrderType in ( 14,15,16)\n" +
            "           and ISNULL(t.IDMagazynu, o.IDWarehouse) = ? and (o.Remarks like ?  OR el.Remarks like ? OR Number LIKE ?  OR +k.Nazwa LIKE ?)\n" +
            "            GROUP BY\n" +
            "            o.Date, o.IDAccount, o.IDWarehouse, o.IDOrderType, o.IDOrder, o.Number, k.Nazwa\n" +
            "            UNION ALL\n" +
            "            SELECT top 1000 Number as 'NrDokumentu',\n" +
            "            i.InvoiceDate as 'Data',\n" +
            "            i.NetValue as 'Wartosc dokumentu',\n" +
            "            max(cast(i.Remarks as nvarchar(2000))+cast(el.Remarks as nvarchar(2000))) as 'Uwagi2',\n" +
            "            i.IDInvoice as ID,k.Nazwa,i.IDInvoiceType,SUM(ABS(Quantity)) as quantity, i.Algorithm\n" +
            "            FROM Invoices i\n" +
            "            LEFT OUTER JOIN Kontrahent k ON i.IDAccount = k.IDKontrahenta\n" +
            "            LEFT OUTER JOIN dbo.InvoiceLines el ON i.IDInvoice = el.IDInvoice\n" +
            "            LEFT OUTER JOIN Towar t ON el.IDItem = t.IDTowaru\n" +
            "            WHERE i.IDInvoiceType in ( 17,18,20)\n" +
            "     and ISNULL(t.IDMagazynu, i.IDWarehouse) = ? and (i.Remarks like ?  OR el.Remarks like ? OR Number LIKE ?  OR +k.Nazwa LIKE ?)\n" +
            "            GROUP BY         i.InvoiceDate, i.NetValue, i.IDAccount, i.IDWarehouse, i.IDInvoiceType, i.IDInvoice, i.Number, k.Nazwa, i.Algorithm\n" +
            "     ORDER BY Data DESC";

    public GetActualDocumentsProcedure(Context context) {
        this.context = context;
        customerOrderId = 0;
    }

    /**
     * The caller picks the order id here; executeProcedure compares it only against 15.
     */
    public GetActualDocumentsProcedure(Context context, int customerOrderId) {
        this.context = context;
        this.customerOrderId = customerOrderId;
    }

    /**
     * Stores the values read by the next executeProcedure call; calling it again overwrites all
     * seven.
     */
    public void setRange(int from, int to, int version, String searchText, int documentTypeId, int documentDateId, boolean enter) {
        this.from = from;
        this.to = to;
        this.version = version;
        this.searchText = searchText;
        this.documentTypeId = documentTypeId;
        this.documentDateId = documentDateId;
        this.enter = enter;
    }

    /**
     * Returns the version last stored by setRange, or 0 if setRange was never called.
     */
    public int getVersion() {
        return version;
    }

    @Override
    public List executeProcedure(Connection connection) throws SQLException {
        Log.i(LomagApplication.APP_TAG, "GetActualDocumentsItemProcedure -- execute procedure - from:" + from + ", to:" + to + ", searchText:" + searchText + ", documentTypeId: " + documentTypeId + ", documentDateId: " + documentDateId);
        String query = null;
        // The unlimited path strips #TOP# and every ORDER BY Data DESC, the outer one included,
        // because without TOP the inner ORDER BY clauses are invalid in SQL Server. The wrapper
        // then adds its own ordering. The type column is named after the first branch, so the
        // filter t.IDRodzajuRuchuMagazynowego = 15 matches order rows whose IDOrderType is 15.
        if (customerOrderId == 15) {
            // Only documents of type 15 whose order status does not have SetUpAction flag 4 set
            query = "select * from (" + SELECT_DOCUMENT.replace("#TOP#", "").replace("ORDER BY Data DESC", "") + ") as t where t.IDRodzajuRuchuMagazynowego = 15 and (t.SetUpAction & 4 = 0) ORDER BY t.Data DESC";
        }else {
            // With top 1000 in each of the three branches, one call can return up to 3000 rows
            // before the Java filters run.
            query = SELECT_DOCUMENT.replace("#TOP#", "top 1000");
        }
        // When search text is present, this statement replaces the query built above, so the
        // customerOrderId restriction does not apply to searches.
        if (searchText != null && !searchText.isEmpty()) {
            Log.e(LomagApplication.APP_TAG, "GetActualDocumentsItemProcedure -- execute procedure - SELECT_DOCUMENT_BY_DOC_NO: " + SELECT_DOCUMENT_BY_DOC_NO);
            Log.e(LomagApplication.APP_TAG, "GetActualDocumentsItemProcedure searchText: " + searchText);
            _statement = connection.prepareStatement(SELECT_DOCUMENT_BY_DOC_NO);
            // The warehouse id is read from the shared selection at execution time, not at
            // construction, so the result follows whatever warehouse is selected when the query
            // runs.
            _statement.setInt(1, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
            // Wrapping in % makes each LIKE a substring match; any % or _ typed by the user also
            // acts as a wildcard.
            _statement.setString(2, "%" + searchText + "%");
            _statement.setString(3, "%" + searchText + "%");
            _statement.setString(4, "%" + searchText + "%");
            _statement.setInt(5, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
            _statement.setString(6, "%" + searchText + "%");
            _statement.setString(7, "%" + searchText + "%");
            _statement.setString(8, "%" + searchText + "%");
            _statement.setString(9, "%" + searchText + "%");
            _statement.setInt(10, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
            _statement.setString(11, "%" + searchText + "%");
            _statement.setString(12, "%" + searchText + "%");
            _statement.setString(13, "%" + searchText + "%");
            _statement.setString(14, "%" + searchText + "%");

        } else {
            Log.e(LomagApplication.APP_TAG, "GetActualDocumentsItemProcedure -- execute procedure - SELECT_DOCUMENT: " + query);
            Log.e(LomagApplication.APP_TAG, "GetActualDocumentsItemProcedure getSelectedWarehouse getId: " + SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
            _statement = connection.prepareStatement(query);
            // One placeholder per union branch, so all three sources are restricted to the same
            // warehouse.
            _statement.setInt(1, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
            _statement.setInt(2, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
            _statement.setInt(3, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());

        }

        // This local copy is what the outer finally closes, because the type 9 lookup later
        // overwrites _statement with its own per-row statement.
        PreparedStatement statement = _statement;
        try {
        // Closing the statement in the finally block also closes this result set, as JDBC
        // requires.
        ResultSet resultSet = statement.executeQuery();

        List<Document> documents = new LinkedList<Document>();

        // Type and date filtering happens here, after the SQL TOP limit. A type filter can
        // therefore return fewer rows than exist when the newest 1000 per branch contain few
        // matching documents.
        while (resultSet.next()) {
            // Despite its name, date_str holds the NrDokumentu column and later becomes the
            // document name.
            String date_str = resultSet.getString("NrDokumentu");
            int docType = resultSet.getInt("IDRodzajuRuchuMagazynowego");
            if (documentTypeId > 0 && docType != documentTypeId) {
                continue;
            }
            // A missing or unreadable Data value leaves date null. Such a row survives only when
            // no date filter is active, and then it is stored with a null date.
            Timestamp date_db = null;
            try{
                date_db = resultSet.getTimestamp("Data");
            } catch (Exception ignored) {}
            Date date = null;
            if (date_db != null){
                try {
                    date = new Date(date_db.getTime());
                } catch (Exception ignored){

                }
            }
            // All date checks compare against the device clock in the default Calendar time zone.
            if (documentDateId > 0){
                if (date == null){
                    continue;
                }
                Date dateNow = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateNow);
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(date);

                // Equal year and day-of-year means the same calendar day, so a document from 23:59
                // yesterday is dropped.
                if (documentDateId == 1){
                    if (cal2.get(Calendar.YEAR) != calendar.get(Calendar.YEAR) || cal2.get(Calendar.DAY_OF_YEAR) != calendar.get(Calendar.DAY_OF_YEAR)){
                        continue;
                    }
                }
                else if (documentDateId == 2){
                    // The cutoff is exactly seven days before now, to the millisecond. At noon, a
                    // document from seven days ago at 09:00 is dropped, while one from 13:00 that
                    // day is kept.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dateNow);
                    cal.add(Calendar.DAY_OF_YEAR, -7);
                    if (date.compareTo(cal.getTime()) < 0){
                        continue;
                    }
                }
                else if (documentDateId == 3){
                    // Both year and month must match, so the same month of last year is excluded.
                    if (cal2.get(Calendar.YEAR) != calendar.get(Calendar.YEAR) || cal2.get(Calendar.MONTH) != calendar.get(Calendar.MONTH)){
                        continue;
                    }
                }
                else if (documentDateId == 4){
                    // Subtracting one month rolls across the year boundary. In January, cal moves
                    // to December of the previous year, and only documents from that December
                    // pass.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dateNow);
                    cal.add(Calendar.MONTH, -1);
                    if (cal2.get(Calendar.YEAR) != cal.get(Calendar.YEAR) || cal2.get(Calendar.MONTH) != cal.get(Calendar.MONTH)){
                        continue;
                    }
                }
                else if (documentDateId == 5){
                    // Keeps any document dated in the current calendar year.
                    if (cal2.get(Calendar.YEAR) != calendar.get(Calendar.YEAR))
                    {
                        continue;
                    }
                }
            }
            Log.e(LomagApplication.APP_TAG, "GetActualDocumentsItemProcedure documentTypeId: " + docType);
            // Read as text so that null can be told apart from zero; it defaults to "0.0" below.
            String sum_str = resultSet.getString("WartoscDokumentu");
            String documentContrahent = resultSet.getString("Nazwa");
            String documentComments = resultSet.getString("Uwagi");
            double documentQuantity = resultSet.getDouble("quantity");
            // JDBC matches column labels case-insensitively, so this finds the first branch's
            // lower-case algorithm column.
            int algorithm = resultSet.getInt("Algorithm");

            Document newDocument = new Document();
            newDocument.setName(date_str);
            newDocument.set_idAlgorithm(algorithm);

            try {
                // The date is reset first, so a row with no timestamp is stored with a null date.
                newDocument.setDate(null);
                if (date_db != null){
                    newDocument.setDate(date);
                }
            } catch (Exception  ignored){
            }
            newDocument.setDocumentValue(sum_str == null ? "0.0" : sum_str);
            newDocument.setContractorName(documentContrahent);
            newDocument.setComments(documentComments);
            newDocument.setQuantity(documentQuantity);
            DocumentType documentType = new DocumentType();
            // The document type is built only from the numeric id of the matching union branch.
            documentType.makeFromId(docType);
            newDocument.setDocumentType(documentType);

            // The same row id serves as both id and magTrafficID. For order and invoice rows, it
            // is the order or invoice id, because the first branch names the column.
            newDocument.setId(Integer.parseInt(resultSet.getString("IDRuchuMagazynowego")));
            newDocument.setMagTrafficID(Integer.parseInt(resultSet.getString("IDRuchuMagazynowego")));

            // Only type 9 rows run an extra query, once per row, on the same connection while the
            // outer result set is still open.
            if (docType == 9)
            {
                // Finds the warehouse of the items on the movement linked through PrzesunieciaMM,
                // where this document is the source (IDRuchuMagazynowegoZ).
                _statement = connection.prepareStatement("select t.IDTowaru, m.IDMagazynu, m.Nazwa, m.Symbol from Magazyn m " +
                        "inner join Towar t on t.IDMagazynu = m.IDMagazynu " +
                        "inner join ElementRuchuMagazynowego e on e.IDTowaru = t.IDTowaru " +
                        "inner join PrzesunieciaMM p on p.IDRuchuMagazynowegoDo = e.IDRuchuMagazynowego " +
                        "where p.IDRuchuMagazynowegoZ = ?");
                try {
                _statement.setInt(1, newDocument.getId());
                ResultSet rs2 = _statement.executeQuery();
                // Only the first matching row is used; when several items link to different
                // warehouses, which one comes first depends on the database's row order.
                if (rs2.next()){
                    int id = rs2.getInt("IDMagazynu");
                    String nazwa = rs2.getString("Nazwa");
                    String symbol = rs2.getString("Symbol");
                    Warehouse targetWarehouse = new Warehouse(id, nazwa, null, null, symbol, false);
                    // Kept on this row's document; a row without a match has no target.
                    newDocument.setTargetWarehouse(targetWarehouse);
                }
                } finally {
                    // Closes this per-row statement before the next row, so at most one lookup
                    // statement is open beside the main one.
                    _statement.close();
                }
            }

            documents.add(newDocument);
        }

        // The list keeps the database order, newest first, minus rows dropped by the filters; it
        // is empty rather than null when nothing matches.
        return documents;
        } finally {
            // Runs after the return value is computed and also when reading a row throws, so the
            // main statement never outlives the call.
            statement.close();
        }
    }
}
