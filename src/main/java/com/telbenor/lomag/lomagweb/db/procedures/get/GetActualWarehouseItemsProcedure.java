/*
 * Loads one page of current stock rows for the warehouse chosen in SelectedWarehouseData and turns
 * each row into a StockItem. The caller configures the object through a constructor and setRange
 * (or the individual setters), then executeProcedure is called with an open Connection; searchText
 * must be non-null by then. Whether the search text is empty, together with option_search, picks
 * one of ten query shapes: a full listing or a LIKE search for each of the item, location,
 * receipts, serial number and dedicated field views. Every query numbers its rows with ROW_NUMBER
 * and keeps those between from and to, so paging happens in the database. The same option_search
 * value then decides which columns are read back, so each query and its mapping branch have to
 * stay in step.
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
import com.telbenor.lomag.lomagweb.db.toobjects.DedicatedColumn;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.MeasureUnit;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Procedure implementation whose database work happens in executeProcedure; the fields hold the
 * page range, search text, view option and dedicated column lists that shape the next query, and
 * they persist across calls, so one instance can be reconfigured with setRange and executed again
 * for the next page.
 */
public class GetActualWarehouseItemsProcedure implements Procedure {

    /**
     * Parameters: warehouse id, from, to.
     */
    private static final String SELECT_STOCK_ITEMS_EASY_STATEMENT = "SELECT * " +
            "FROM (SELECT " +
            "ROW_NUMBER() OVER (ORDER BY ss.Nazwa) AS RowNum, " +
            "ss." + StockItem.ID_NAME + ", " +
            "ss.Nazwa as 'Name', " +
            "ss.KodKreskowy as 'Code', " +
            "ss.Jednostka as 'Unit', " +
            "ss.SumaIlosci, " +
            "ss.SumaWartosci, " +
            "ss.idMagazynu, " +
            "ss.Archiwalny, " +
            "t.[Usluga], " +
            "t.[Produkt], " +
            "t.[UseSerialNumbers], " +
            "(select count(IDSerialNumber) from dbo.SerialNumbers s inner join dbo.ElementRuchuMagazynowego e on e.IDElementuRuchuMagazynowego = s.IDElementuRuchuMagazynowego where e.IDTowaru = t.IDTowaru) as [HasSerialNumbers] " +
            " FROM dbo.AktualnyStan ss " +
            "inner join Towar t on t.IDTowaru = ss.IDTowaru and ss.IDMagazynu = t.IDMagazynu " +
            " WHERE ss.IDMagazynu = ? AND ss.Archiwalny = 0) " +
            "AS stock WHERE RowNum BETWEEN ? AND ? AND Archiwalny = 0";

    /**
     * Parameters: warehouse id, search text (twice), from, to.
     */
    private static final String SELECT_STOCK_ITEMS_SEARCH_STATEMENT = "SELECT * " +
            "FROM (SELECT " +
            "ROW_NUMBER() OVER (ORDER BY a.Nazwa) AS RowNum, " +
            "a." + StockItem.ID_NAME + ", " +
            "a.Nazwa as 'Name', " +
            "a.KodKreskowy as 'Code', " +
            "a.Jednostka as 'Unit', " +
            "a.SumaIlosci, " +
            "a.SumaWartosci, " +
            "a.idMagazynu, " +
            "a.Archiwalny, " +
            "t.[Usluga], " +
            "t.[Produkt], " +
            "t.[UseSerialNumbers], " +
            "(select count(IDSerialNumber) from dbo.SerialNumbers s inner join dbo.ElementRuchuMagazynowego e on e.IDElementuRuchuMagazynowego = s.IDElementuRuchuMagazynowego where e.IDTowaru = t.IDTowaru) as [HasSerialNumbers] " +
            "FROM dbo.AktualnyStan a INNER JOIN Towar t on a.IDtowaru = t.IDtowaru  " +
            "WHERE a.IDMagazynu = ? AND a.Archiwalny = 0 AND (a.Nazwa LIKE (?) OR a.KodKreskowy LIKE (?))) " +
            "AS stock WHERE RowNum BETWEEN ? AND ? AND Archiwalny = 0";

    /**
     * Full location listing as a constant; executeProcedure declares a local string of the same
     * name for the empty-search location case, which shadows this field and adds the lot number
     * column only when the warehouse supports series. The inner query reads per-detail rows from
     * StanySzczegolowo(getDate()), and the outer GROUP BY sums their Stock so one row remains per
     * item, location, lot, expiration date and flag combination. Parameters: warehouse id, from,
     * to.
     */
    private static final String SELECT_STOCK_ITEMS_LOCATION_STATEMENT =
            "select * from ( "
                    + "SELECT "
                    + "ROW_NUMBER() OVER (ORDER BY stock.Name) AS RowNum, "
                    + "stock.IdTowaru, "
                    + "stock.Name, "
                    + "stock.Code, "
                    + "sum(Stock) as Stock, "
                    + "stock.Unit, "
                    + "stock.[loation code], "
                    + "stock.[lot number], "
                    + "stock.[expiration date], "
                    + "stock.Usluga, "
                    + "stock.Produkt, "
                    + "stock.UseSerialNumbers, "
                    + "stock.HasSerialNumbers "
                    + "FROM "
                    + "(SELECT "
                    + "s.IDTowaru,"
                    + "s.Nazwa as 'Name',"
                    + "s.KodKreskowy as 'Code', "
                    + "s.ilosc as 'Stock',"
                    + "s.Jednostka as 'Unit',"
                    + "LocationCode as 'loation code', "
                    + "s.NumerSerii as 'lot number',"
                    + "CONVERT(DateTime, CONVERT(Char, s.DataWaznosci, 103), 103) as 'expiration date', "
                    + "t.[Usluga], "
                    + "t.[Produkt], "
                    + "t.[UseSerialNumbers],  "
                    + "(select count(IDSerialNumber) from dbo.SerialNumbers s inner join dbo.ElementRuchuMagazynowego e on e.IDElementuRuchuMagazynowego = s.IDElementuRuchuMagazynowego where e.IDTowaru = t.IDTowaru) as [HasSerialNumbers] "
                    + "FROM StanySzczegolowo(getDate()) s "
                    + "INNER JOIN Towar t WITH (NOLOCK) ON t.IDTowaru = s.IDTowaru "
                    + "WHERE s.IDMagazynu = ? "
                    + "AND t.archiwalny=0) "
                    + "AS stock "
                    + "group by stock.IdTowaru, stock.Name, stock.Code, stock.Unit, stock.[loation code], stock.[lot number], stock.[expiration date], stock.Usluga, stock.Produkt, stock.UseSerialNumbers, stock.HasSerialNumbers "
                    + ") as s WHERE RowNum BETWEEN ? AND ? ";


    /**
     * Location search without grouping, so each detail row of StanySzczegolowo comes back on its
     * own and Stock is that row's ilosc. The search text is matched against name, barcode,
     * location code and NumerSerii, which is why executeProcedure binds it four times at
     * parameters 2 to 5 before from and to at 6 and 7.
     */
    private static final String SELECT_STOCK_ITEMS_LOCATION_SEARCH_STATEMENT =
            "SELECT * FROM \n"
                    + "(SELECT \n"
                    + " ROW_NUMBER() OVER (ORDER BY s.Nazwa) AS RowNum,"
                    + " s.IDTowaru, "
                    + "s.Nazwa as 'Name',"
                    + "s.KodKreskowy as 'Code', "
                    + "s.ilosc as 'Stock',"
                    + "s.Jednostka as 'Unit',"
                    + "LocationCode as 'loation code', "
                    + "s.NumerSerii as 'lot number', "
                    + "CONVERT(DateTime, CONVERT(Char, s.DataWaznosci, 103), 103) as 'expiration date', "
                    + "t.[Usluga], "
                    + "t.[Produkt], "
                    + "t.[UseSerialNumbers], "
                    + "(select count(IDSerialNumber) from dbo.SerialNumbers s inner join dbo.ElementRuchuMagazynowego e on e.IDElementuRuchuMagazynowego = s.IDElementuRuchuMagazynowego where e.IDTowaru = t.IDTowaru) as [HasSerialNumbers] "
                    + "FROM StanySzczegolowo(getDate()) s "
                    + "INNER JOIN Towar t WITH (NOLOCK) ON t.IDTowaru = s.IDTowaru "
                    + "WHERE s.IDMagazynu = ? "
                    + " AND t.archiwalny=0 "
                    + "AND (s.Nazwa LIKE (?) OR s.KodKreskowy LIKE (?) OR LocationCode LIKE (?) OR s.NumerSerii LIKE(?)) "
                    + ") "
                    + "AS stock "
                    + "WHERE RowNum BETWEEN ? AND ?";


    /**
     * Receipts listing: one row per StanySzczegolowo detail joined to its RuchMagazynowy movement
     * for the document number and date; Kontrahent is a LEFT JOIN wrapped in ISNULL, so rows with
     * no partner still appear with an empty Supplier instead of being dropped. Quantity is read
     * back as text and parsed. Parameters: warehouse id, from, to.
     */
    private static final String SELECT_STOCK_ITEMS_RECEIPTS_STATEMENT =
            "SELECT * FROM \n" +
                    "(SELECT ROW_NUMBER() OVER (ORDER BY s.Nazwa) AS RowNum," +
                    "\n s.IDTowaru, s.Nazwa as 'Name', " +
                    "\n s.KodKreskowy as 'Code'," +
                    "\n s.ilosc as 'Quantity', s.Jednostka as 'Unit', s.NrDokumentu as 'Document no'," +
                    "\n ISNULL(k.Nazwa, '') AS 'Supplier'," +
                    "\n s.DataDokumentu as 'DateDcoument', t.[Usluga], t.[Produkt], t.[UseSerialNumbers], (select count(IDSerialNumber) from dbo.SerialNumbers s  inner join dbo.ElementRuchuMagazynowego e on e.IDElementuRuchuMagazynowego = s.IDElementuRuchuMagazynowego  where e.IDTowaru = t.IDTowaru) as [HasSerialNumbers] " +
                    "\n FROM StanySzczegolowo(getDate()) s" +
                    "\n INNER JOIN Towar t on t.IDTowaru = s.IDTowaru" +
                    "\n INNER JOIN RuchMagazynowy on RuchMagazynowy.IDRuchuMagazynowego = s.IDRuchuMagazynowego" +
                    "\n LEFT JOIN Kontrahent k ON k.IDKontrahenta = RuchMagazynowy.IDKontrahenta" +
                    "\n WHERE s.IDMagazynu = ? AND t.archiwalny=0) " +
                    "AS stock " +
                    "\n WHERE RowNum BETWEEN ? AND ?";

    /**
     * Receipts search over name, barcode, document number and supplier name, bound four times
     * before from and to. A row with no Kontrahent has a NULL k.Nazwa, and NULL LIKE never
     * evaluates true, so such rows match only through the other three fields.
     */
    private static final String SELECT_STOCK_ITEMS_RECEIPTS_SEARCH_STATEMENT =
            "SELECT * FROM \n" +
                    "(SELECT ROW_NUMBER() OVER (ORDER BY s.Nazwa) AS RowNum," +
                    "\n s.IDTowaru, s.Nazwa as 'Name', " +
                    "\n s.KodKreskowy as 'Code'," +
                    "\n s.ilosc as 'Quantity', s.Jednostka as 'Unit', s.NrDokumentu as 'Document no'," +
                    "\n ISNULL(k.Nazwa, '') AS 'Supplier'," +
                    "\n s.DataDokumentu as 'DateDcoument',  t.[Usluga], t.[Produkt], t.[UseSerialNumbers], (select count(IDSerialNumber) from dbo.SerialNumbers s  inner join dbo.ElementRuchuMagazynowego e on e.IDElementuRuchuMagazynowego = s.IDElementuRuchuMagazynowego  where e.IDTowaru = t.IDTowaru) as [HasSerialNumbers] " +
                    " FROM StanySzczegolowo(getDate()) s" +
                    "\n INNER JOIN Towar t on t.IDTowaru = s.IDTowaru" +
                    "\n INNER JOIN RuchMagazynowy on RuchMagazynowy.IDRuchuMagazynowego = s.IDRuchuMagazynowego" +
                    "\n LEFT JOIN Kontrahent k ON k.IDKontrahenta = RuchMagazynowy.IDKontrahenta" +
                    "\n WHERE s.IDMagazynu = ? AND t.archiwalny=0 AND (s.Nazwa LIKE (?) OR s.KodKreskowy LIKE (?) OR s.NrDokumentu LIKE (?)  OR k.Nazwa LIKE(?)) ) " +
                    "AS stock " +
                    "WHERE RowNum BETWEEN ? AND ?";


    /**
     * Serial number listing ordered by ss.Number, one row per SerialNumberStock entry. The
     * location comes through left joins from SerialNumbers to the movement element to
     * WarehouseLocations, so it is NULL when any link is missing. No Unit column is selected,
     * which is why the mapping skips the measure unit for this option. The warehouse filter is on
     * t.IDMagazynu. Parameters: warehouse id, from, to.
     */
    private static final String SELECT_STOCK_ITEMS_SERIAL_NUMBER_STATEMENT =
            "SELECT * FROM " +
                    "\n (SELECT ROW_NUMBER() OVER (ORDER BY ss.Number) AS RowNum," +
                    "\n ss.Number,ss.IDtowaru,KodKreskowy 'Code',Nazwa as 'Name', wl.LocationCode as 'loation code', " +
                    "\n t.[Usluga], t.[Produkt], t.[UseSerialNumbers], (select count(IDSerialNumber) from dbo.SerialNumbers s  inner join dbo.ElementRuchuMagazynowego e on e.IDElementuRuchuMagazynowego = s.IDElementuRuchuMagazynowego  where e.IDTowaru = t.IDTowaru) as [HasSerialNumbers] " +
                    " from  SerialNumberStock ss " +
                    "\n INNER JOIN Towar t on t.IDTowaru = ss.IDtowaru" +
                    "\n left join dbo.SerialNumbers sn ON sn.IDSerialNumber = ss.IDSerialNumber" +
                    "\n left join dbo.ElementRuchuMagazynowego es ON es.IDElementuRuchuMagazynowego = sn.IDElementuRuchuMagazynowego" +
                    "\n LEFT JOIN WarehouseLocations wl ON wl.IDWarehouseLocation = es.IDWarehouseLocation" +
                    "\n WHERE t.IDMagazynu = ? AND t.archiwalny=0) " +
                    "AS stock WHERE RowNum BETWEEN ? AND ?";

    /**
     * Serial number search over name, barcode, location code and serial number; a NULL location
     * from the left joins cannot satisfy its LIKE, so those rows match only through the other
     * fields.
     */
    private static final String SELECT_STOCK_ITEMS_SERIAL_NUMBER_SEARCH_STATEMENT =
            "SELECT * FROM " +
                    "\n (SELECT ROW_NUMBER() OVER (ORDER BY ss.Number) AS RowNum," +
                    "\n ss.Number,ss.IDtowaru,KodKreskowy 'Code',Nazwa as 'Name', wl.LocationCode as 'loation code', t.[Usluga], t.[Produkt], t.[UseSerialNumbers],  (select count(IDSerialNumber) from dbo.SerialNumbers s  inner join dbo.ElementRuchuMagazynowego e on e.IDElementuRuchuMagazynowego = s.IDElementuRuchuMagazynowego  where e.IDTowaru = t.IDTowaru) as [HasSerialNumbers] " +
                    "\n from  SerialNumberStock ss INNER JOIN Towar t on t.IDTowaru = ss.IDtowaru" +
                    "\n left join dbo.SerialNumbers sn ON sn.IDSerialNumber = ss.IDSerialNumber" +
                    "\n left join dbo.ElementRuchuMagazynowego es ON es.IDElementuRuchuMagazynowego = sn.IDElementuRuchuMagazynowego" +
                    "\n LEFT JOIN WarehouseLocations wl ON wl.IDWarehouseLocation = es.IDWarehouseLocation" +
                    "\n WHERE t.IDMagazynu = ? AND t.archiwalny=0 AND (Nazwa LIKE (?) OR KodKreskowy LIKE (?) OR wl.LocationCode LIKE (?) OR ss.Number LIKE(?)) ) " +
                    "AS stock WHERE RowNum BETWEEN ? AND ?";

    /**
     * View selectors for option_search: 1 item rows from AktualnyStan, 2 location details, 3
     * receipts with document and supplier, 4 serial numbers, 5 item rows plus dedicated Towar
     * columns. Any other value runs the item queries, and the row mapping then fills only id,
     * name, barcode and unit.
     */
    public static final int SEARCH_OPTION_ITEM = 1;
    public static final int SEARCH_OPTION_LOCATION = 2;
    public static final int SEARCH_OPTION_RECEIPTS = 3;
    public static final int SEARCH_OPTION_SERIAL_NUMBER = 4;
    public static final int SEARCH_OPTION_DEDICATED_FIELD = 5;
    private int option_search = 1;
    private String searchText;
    /**
     * Inclusive bounds compared with RowNum, which starts at 1; from 0 and to 200 return the first
     * 200 rows, and from 201 with to 400 the next 200.
     */
    private int from;
    private int to;
    private int version;
    /**
     * Columns offered for searching; setRange copies the get_column names of the text-like ones
     * into search_dedicated_Key_list.
     */
    private ArrayList<DedicatedColumn> dedicatedColumn_list = new ArrayList<>();
    /**
     * Towar column names appended to the dedicated select list and read back by name, in this
     * order, into each StockItem's values list.
     */
    private ArrayList<String> dedicated_Key_list = new ArrayList<>();
    /**
     * Subset of dedicated columns that get their own LIKE term in the dedicated search; replaced
     * by each setRange call.
     */
    private ArrayList<String> search_dedicated_Key_list = new ArrayList<>();
    /**
     * Extra OR ... LIKE (?) terms rebuilt in executeProcedure from search_dedicated_Key_list; each
     * term adds one parameter to bind.
     */
    private String search_DEDICATED_FIELDS = "";
    /**
     * Comma-led list such as ', t.Color, t.Size', built in setRange and placed right after the
     * fixed select columns.
     */
    private String str_DEDICATED_FIELDS = "";
    /**
     * Opens the derived table and lists the fixed columns; it ends without a comma, so the
     * dedicated list appended after it must start with one.
     */
    private String DEDICATED_FIELD_STATEMENT_SELECT = "SELECT * FROM  (" +
            "SELECT ROW_NUMBER() OVER (ORDER BY a.Nazwa) AS RowNum,a.IDTowaru,a.Nazwa as 'Name', a.KodKreskowy as 'Code',a.Jednostka as 'Unit',a.SumaIlosci,a.SumaWartosci,a.idMagazynu,a.Archiwalny, t.[Usluga], t.[Produkt], t.[UseSerialNumbers],  (select count(IDSerialNumber) from dbo.SerialNumbers s  inner join dbo.ElementRuchuMagazynowego e on e.IDElementuRuchuMagazynowego = s.IDElementuRuchuMagazynowego  where e.IDTowaru = t.IDTowaru) as [HasSerialNumbers] "; // str_DEDICATED_FIELDS
    /**
     * Closes the derived table for the non-search dedicated query. Parameters: warehouse id, from,
     * to.
     */
    private String DEDICATED_FIELD_STATEMENT_FROM = " FROM dbo.AktualnyStan a " +
            " INNER JOIN Towar t on a.IDtowaru = t.IDtowaru " +
            " WHERE a.IDMagazynu = ? AND t.archiwalny=0) AS stock WHERE RowNum BETWEEN ? AND ?";

    /**
     * Leaves the parenthesis around the name and barcode OR group open, so the dedicated OR terms
     * can join the same group before DEDICATED_FIELD_STATEMENT_BETWEEN_AND closes it.
     */
    private String DEDICATED_FIELD_STATEMENT_FROM_SEARCH = " FROM dbo.AktualnyStan a " +
            " INNER JOIN Towar t on a.IDtowaru = t.IDtowaru " +
            " WHERE a.IDMagazynu = ?" +
            " AND t.archiwalny=0" +
            " AND (a.Nazwa LIKE (?) " +
            " OR a.KodKreskowy LIKE (?) ";

    /**
     * The first ')' ends the OR group opened in DEDICATED_FIELD_STATEMENT_FROM_SEARCH and the
     * second ends the derived table, so the outer RowNum filter applies to all matches.
     */
    private String DEDICATED_FIELD_STATEMENT_BETWEEN_AND = ")) AS stock WHERE RowNum BETWEEN ? AND ?";

    /**
     * Field initializers run before the constructor body, so this is built while
     * str_DEDICATED_FIELDS is still empty; executeProcedure rebuilds it from the current list
     * before use.
     */
    private String SELECT_STOCK_ITEMS_DEDICATED_FIELD_STATEMENT = DEDICATED_FIELD_STATEMENT_SELECT + " " + str_DEDICATED_FIELDS + " " + DEDICATED_FIELD_STATEMENT_FROM;

    /**
     * Likewise built from empty dedicated strings at construction and rebuilt in executeProcedure
     * for each dedicated search.
     */
    private String SELECT_STOCK_ITEMS_DEDICATED_FIELD_SEARCH_STATEMENT = DEDICATED_FIELD_STATEMENT_SELECT + " " + str_DEDICATED_FIELDS + " "
            + DEDICATED_FIELD_STATEMENT_FROM_SEARCH + " " + search_DEDICATED_FIELDS + " " + DEDICATED_FIELD_STATEMENT_BETWEEN_AND;


    private Context context;
    private Location location;
    private int mode;

    /**
     * Prepared statement for requesting data from the database.
     */
    private PreparedStatement _statement;

    /**
     * Starts with rows 1 to 200 of the item view. searchText stays null here, so setRange or
     * setSearchText must run before executeProcedure, which calls isEmpty on it.
     */
    public GetActualWarehouseItemsProcedure(Context context) {
        this.context = context;
        this.from = 0;
        this.to = 200;
        this.option_search = SEARCH_OPTION_ITEM;
        this.str_DEDICATED_FIELDS = "";
    }

    /**
     * Same defaults as the other constructor, and also keeps the given location and mode.
     */
    public GetActualWarehouseItemsProcedure(Context context, Location location, int mode) {
        this.context = context;
        this.location = location;
        this.mode = mode;
        this.from = 0;
        this.to = 200;
        this.option_search = SEARCH_OPTION_ITEM;
        this.str_DEDICATED_FIELDS = "";
    }

    /**
     * Reconfigures the next query in one call. The two lists are stored by reference, and both
     * must be non-null because they are iterated here. The derived strings are reset first so that
     * repeated calls for later pages do not append columns twice.
     */
    public void setRange(int from, int to, int version, String searchText, int option_search, ArrayList<DedicatedColumn> dedicatedColumn_list, ArrayList<String> dedicated_Key_list) {
        this.from = from;
        this.to = to;
        this.version = version;
        this.searchText = searchText;
        this.option_search = option_search;
        this.dedicatedColumn_list = dedicatedColumn_list;
        this.dedicated_Key_list = dedicated_Key_list;
        this.str_DEDICATED_FIELDS = "";
        this.search_dedicated_Key_list = new ArrayList<>();

        // only text-like dedicated columns can be searched with LIKE
        for (int i = 0; i < dedicatedColumn_list.size(); i++) {
            DedicatedColumn dedicatedColumn = dedicatedColumn_list.get(i);
            String type = dedicatedColumn.get_type();
            // Types are compared ignoring case, and any type other than these four, including an
            // unknown one, counts as searchable; for example columns of type Text and Decimal give
            // a search list holding only the Text column.
            if (!type.equalsIgnoreCase("Decimal") && !type.equalsIgnoreCase("Bool") && !type.equalsIgnoreCase("Date")
                    && !type.equalsIgnoreCase("Expression")) {
                this.search_dedicated_Key_list.add(dedicatedColumn.get_column());
            }
        }

        for (int i = 0; i < dedicated_Key_list.size(); i++) {
            // Both branches put ', t.' before each key, so keys ['A', 'B'] give ', t.A, t.B'; an
            // empty key list leaves the string empty and the select list unchanged.
            if (TextUtils.isEmpty(str_DEDICATED_FIELDS)) {
                str_DEDICATED_FIELDS = ", t." + dedicated_Key_list.get(i);
            } else {
                str_DEDICATED_FIELDS = str_DEDICATED_FIELDS + ", t." + dedicated_Key_list.get(i);
            }
        }

    }

    /**
     * Creates an empty JPEG file under the app's external Pictures directory and remembers its
     * absolute path in DefaultDataMemory for later retrieval. File.createTempFile inserts a
     * generated part between the prefix and '.jpg', so two calls in the same second still get
     * different names. If getExternalFilesDir returns null, createTempFile uses the default
     * temporary-file directory instead. Failure to create the file surfaces as IOException.
     */
    public File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        DefaultDataMemory defaultDataMemory = new DefaultDataMemory(context);
        defaultDataMemory.setCurrentPhotoPath(image.getAbsolutePath());

        return image;
    }

    /**
     * Prepares the statement chosen by searchText and option_search, binds the selected warehouse
     * id, the search pattern where needed and the from/to range, runs it and maps each row to a
     * StockItem. The statement and result set are closed in the finally block even when mapping
     * throws. Returns a LinkedList of StockItem, possibly empty; errors from preparing or running
     * the query propagate as SQLException.
     */
    @Override
    public List executeProcedure(Connection connection) throws SQLException {

        // The warehouse id is read from the SelectedWarehouseData singleton on every call, so the
        // query follows whatever warehouse is selected at execution time, not at construction.
        Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure -- execute procedure - from:" + from + ", to:" + to + ", searchText:" + searchText
                + ", getSelectedWarehouseID: " + SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());

        // An empty string chooses the plain listing; a null searchText throws NullPointerException
        // here.
        if (searchText.isEmpty()) {
            if (option_search == SEARCH_OPTION_ITEM) {

                Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure Full " + SELECT_STOCK_ITEMS_EASY_STATEMENT);

                _statement = connection.prepareStatement(SELECT_STOCK_ITEMS_EASY_STATEMENT);
                _statement.setInt(1, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
                _statement.setInt(2, from);
                _statement.setInt(3, to);

            } else if (option_search == SEARCH_OPTION_LOCATION) {

                // The location listing is assembled at runtime so the lot number column can be
                // left out when the warehouse does not support series.
                String selection = " ROW_NUMBER() OVER (ORDER BY stock.Name) AS RowNum, " +
                        "stock.IdTowaru, " +
                        "stock.Name, " +
                        "stock.Code, " +
                        "sum(Stock) as Stock, " +
                        "stock.Unit, " +
                        "  stock.[loation code], " +
                        "stock.[expiration date], " +
                        "stock.Usluga, " +
                        "stock.Produkt, " +
                        "stock.UseSerialNumbers, " +
                        "stock.HasSerialNumbers ";

                // This check, the one below for the inner column and GROUP BY, and the one in the
                // row mapping must agree, because the mapping reads 'lot number' only when
                // isSupportSeries is true.
                if (SelectedWarehouseData.getInstance().isSupportSeries()) {
                    selection = selection + ", stock.[lot number]";
                }

                String FROM =
                        " FROM "
                                + "(SELECT " + "  s.IDTowaru,"
                                + "s.Nazwa as 'Name',"
                                + "s.KodKreskowy as 'Code'," +
                                "   s.ilosc as 'Stock'," +
                                "s.Jednostka as 'Unit'," +
                                " LocationCode as 'loation code', " +
                                " CONVERT(DateTime, CONVERT(Char, s.DataWaznosci, 103), 103) as 'expiration date', " +
                                "t.[Usluga], " +
                                "t.[Produkt], " +
                                "t.[UseSerialNumbers], " +
                                "  (select count(IDSerialNumber) from dbo.SerialNumbers s " +
                                "inner join dbo.ElementRuchuMagazynowego e on e.IDElementuRuchuMagazynowego = s.IDElementuRuchuMagazynowego " +
                                "  where e.IDTowaru = t.IDTowaru) as [HasSerialNumbers] ";


                // Every non-aggregated outer column has to appear here, so adding a column to
                // selection means adding it to this list too.
                String group_by = " stock.IdTowaru, stock.Name, stock.Code, stock.Unit, stock.[loation code], stock.[expiration date], stock.Usluga, stock.Produkt, stock.UseSerialNumbers, stock.HasSerialNumbers ";

                if (SelectedWarehouseData.getInstance().isSupportSeries()) {

                    FROM = FROM + ", s.NumerSerii as 'lot number' ";

                    group_by = group_by + ", stock.[lot number] ";
                }


                // Parameter order in the finished string: warehouse id inside the inner query,
                // then from and to in the outer filter, matching the three binds below.
                String where = " FROM StanySzczegolowo(getDate()) s "
                        + "INNER JOIN Towar t WITH (NOLOCK) ON t.IDTowaru = s.IDTowaru "
                        + "WHERE s.IDMagazynu = ? "
                        + "AND t.archiwalny=0) "
                        + "AS stock "
                        + " group by " + group_by + ") as s"
                        + " WHERE RowNum BETWEEN ? AND ? ";

                String SELECT_STOCK_ITEMS_LOCATION_STATEMENT =
                        "select * from ( SELECT " + selection
                                + FROM
                                + where;

                Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure Full " + SELECT_STOCK_ITEMS_LOCATION_STATEMENT);

                _statement = connection.prepareStatement(SELECT_STOCK_ITEMS_LOCATION_STATEMENT);
                _statement.setInt(1, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
                _statement.setInt(2, from);
                _statement.setInt(3, to);

            } else if (option_search == SEARCH_OPTION_RECEIPTS) {

                Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure Full " + SELECT_STOCK_ITEMS_RECEIPTS_STATEMENT);

                _statement = connection.prepareStatement(SELECT_STOCK_ITEMS_RECEIPTS_STATEMENT);
                _statement.setInt(1, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
                _statement.setInt(2, from);
                _statement.setInt(3, to);
            } else if (option_search == SEARCH_OPTION_SERIAL_NUMBER) {

                Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure Full " + SELECT_STOCK_ITEMS_SERIAL_NUMBER_STATEMENT);

                _statement = connection.prepareStatement(SELECT_STOCK_ITEMS_SERIAL_NUMBER_STATEMENT);
                _statement.setInt(1, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
                _statement.setInt(2, from);
                _statement.setInt(3, to);
            } else if (option_search == SEARCH_OPTION_DEDICATED_FIELD) {

                // Rebuilt from the str_DEDICATED_FIELDS produced by the last setRange call.
                SELECT_STOCK_ITEMS_DEDICATED_FIELD_STATEMENT = DEDICATED_FIELD_STATEMENT_SELECT + " " + str_DEDICATED_FIELDS + " " + DEDICATED_FIELD_STATEMENT_FROM;

                Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure Full " + SELECT_STOCK_ITEMS_DEDICATED_FIELD_STATEMENT);

                _statement = connection.prepareStatement(SELECT_STOCK_ITEMS_DEDICATED_FIELD_STATEMENT);
                _statement.setInt(1, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
                _statement.setInt(2, from);
                _statement.setInt(3, to);

            } else {
                Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure Full " + SELECT_STOCK_ITEMS_EASY_STATEMENT);

                _statement = connection.prepareStatement(SELECT_STOCK_ITEMS_EASY_STATEMENT);
                _statement.setInt(1, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
                _statement.setInt(2, from);
                _statement.setInt(3, to);
            }
        } else {
            if (option_search == SEARCH_OPTION_ITEM) {

                Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure Search " + SELECT_STOCK_ITEMS_SEARCH_STATEMENT);

                // This search joins Towar on item id only, while the item listing also matches
                // IDMagazynu in its join.
                _statement = connection.prepareStatement(SELECT_STOCK_ITEMS_SEARCH_STATEMENT);
                _statement.setInt(1, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
                // Wrapping in '%' makes this a contains match; any '%' or '_' typed by the user
                // also acts as a LIKE wildcard. The same pattern is bound once per LIKE
                // placeholder.
                _statement.setString(2, "%" + searchText + "%");
                _statement.setString(3, "%" + searchText + "%");
                _statement.setInt(4, from);
                _statement.setInt(5, to);

            } else if (option_search == SEARCH_OPTION_LOCATION) {

                Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure Search " + SELECT_STOCK_ITEMS_LOCATION_SEARCH_STATEMENT);

                _statement = connection.prepareStatement(SELECT_STOCK_ITEMS_LOCATION_SEARCH_STATEMENT);
                _statement.setInt(1, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
                _statement.setString(2, "%" + searchText + "%");
                _statement.setString(3, "%" + searchText + "%");
                _statement.setString(4, "%" + searchText + "%");
                _statement.setString(5, "%" + searchText + "%");
                _statement.setInt(6, from);
                _statement.setInt(7, to);

            } else if (option_search == SEARCH_OPTION_RECEIPTS) {

                Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure Search " + SELECT_STOCK_ITEMS_RECEIPTS_SEARCH_STATEMENT);

                _statement = connection.prepareStatement(SELECT_STOCK_ITEMS_RECEIPTS_SEARCH_STATEMENT);
                _statement.setInt(1, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
                _statement.setString(2, "%" + searchText + "%");
                _statement.setString(3, "%" + searchText + "%");
                _statement.setString(4, "%" + searchText + "%");
                _statement.setString(5, "%" + searchText + "%");
                _statement.setInt(6, from);
                _statement.setInt(7, to);
            } else if (option_search == SEARCH_OPTION_SERIAL_NUMBER) {

                Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure Search " + SELECT_STOCK_ITEMS_SERIAL_NUMBER_SEARCH_STATEMENT);

                _statement = connection.prepareStatement(SELECT_STOCK_ITEMS_SERIAL_NUMBER_SEARCH_STATEMENT);
                _statement.setInt(1, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
                _statement.setString(2, "%" + searchText + "%");
                _statement.setString(3, "%" + searchText + "%");
                _statement.setString(4, "%" + searchText + "%");
                _statement.setString(5, "%" + searchText + "%");
                _statement.setInt(6, from);
                _statement.setInt(7, to);
            } else if (option_search == SEARCH_OPTION_DEDICATED_FIELD) {

                // Cleared first because the field survives between calls.
                search_DEDICATED_FIELDS = "";
                for (int i = 0; i < search_dedicated_Key_list.size(); i++) {
                    if (TextUtils.isEmpty(search_DEDICATED_FIELDS)) {
                        // Both branches start the term with ' OR ', so each dedicated column
                        // extends the name-or-barcode group; with columns X and Y the group reads
                        // 'a.Nazwa LIKE (?) OR a.KodKreskowy LIKE (?) OR t.X LIKE (?) OR t.Y LIKE
                        // (?)'.
                        search_DEDICATED_FIELDS = " OR t." + search_dedicated_Key_list.get(i) + " LIKE (?) ";
                    } else {
                        search_DEDICATED_FIELDS = search_DEDICATED_FIELDS + " OR t." + search_dedicated_Key_list.get(i) + " LIKE (?)";
                    }
                }

                SELECT_STOCK_ITEMS_DEDICATED_FIELD_SEARCH_STATEMENT = DEDICATED_FIELD_STATEMENT_SELECT + " " + str_DEDICATED_FIELDS + " "
                        + DEDICATED_FIELD_STATEMENT_FROM_SEARCH + " " + search_DEDICATED_FIELDS + " " + DEDICATED_FIELD_STATEMENT_BETWEEN_AND;

                Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure Search " + SELECT_STOCK_ITEMS_DEDICATED_FIELD_SEARCH_STATEMENT);

                _statement = connection.prepareStatement(SELECT_STOCK_ITEMS_DEDICATED_FIELD_SEARCH_STATEMENT);
                _statement.setInt(1, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
                _statement.setString(2, "%" + searchText + "%");
                _statement.setString(3, "%" + searchText + "%");

                // Placeholders 1 to 3 are warehouse, name and barcode; each dedicated term takes
                // the next index, then from and to follow. With two searchable columns they use 4
                // and 5, from is 6 and to is 7; with none, from is 4 and to is 5.
                int index_search_DEDICATED_FIELDS = 3;
                for (int i = 0; i < search_dedicated_Key_list.size(); i++) {
                    index_search_DEDICATED_FIELDS = index_search_DEDICATED_FIELDS + 1;
                    _statement.setString(index_search_DEDICATED_FIELDS, "%" + searchText + "%");
                }

                index_search_DEDICATED_FIELDS = index_search_DEDICATED_FIELDS + 1;

                _statement.setInt(index_search_DEDICATED_FIELDS, from);

                index_search_DEDICATED_FIELDS = index_search_DEDICATED_FIELDS + 1;

                _statement.setInt(index_search_DEDICATED_FIELDS, to);
            } else {

                Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure Search " + SELECT_STOCK_ITEMS_SEARCH_STATEMENT);

                _statement = connection.prepareStatement(SELECT_STOCK_ITEMS_SEARCH_STATEMENT);
                _statement.setInt(1, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
                _statement.setString(2, "%" + searchText + "%");
                _statement.setString(3, "%" + searchText + "%");
                _statement.setInt(4, from);
                _statement.setInt(5, to);
            }
        }

        ResultSet resultSet = null;
        // Rows are appended in query order, which is the ROW_NUMBER order.
        List items = new LinkedList();
        try {
        resultSet = _statement.executeQuery();
        if (resultSet != null) {
            while (resultSet.next()) {

                ArrayList<Object> dedicated_list = new ArrayList<>();

                // The id, Code and Name columns exist in every query shape, so they are read
                // before branching on the view.
                int item_id = resultSet.getInt(StockItem.ID_NAME);
                String item_code = resultSet.getString("Code");
                String item_name = resultSet.getString("Name");

                Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure id " + item_id);
                Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure name " + item_name);


                StockItem stockItem = new StockItem();
                stockItem.setId(item_id);
                stockItem.setName(item_name);
                stockItem.setBarcode(item_code);

                // The branch must match the query chosen above by the same option_search value,
                // since each reads columns only its own query selects.
                if (option_search == SEARCH_OPTION_ITEM) {

                    stockItem.setLoation_code("");
                    stockItem.setLot_number("");
                    stockItem.setExpiration_date(null);

                    BigDecimal stan = resultSet.getBigDecimal("SumaIlosci");
                    BigDecimal value = resultSet.getBigDecimal("SumaWartosci");
                    boolean archiv = resultSet.getBoolean("Archiwalny");


                    // Price is the SumaWartosci value and state the SumaIlosci value of the
                    // AktualnyStan row. HasSerialNumbers is a count read as a boolean, and a count
                    // of 0 reads as false.
                    stockItem.setInitialPrice(value.doubleValue());
                    stockItem.setInitialState(stan.doubleValue());
                    stockItem.setArchiv(archiv);
                    stockItem.setService(resultSet.getBoolean("Usluga"));
                    stockItem.setProduct(resultSet.getBoolean("Produkt"));
                    stockItem.setSerialNumber(resultSet.getBoolean("UseSerialNumbers"));
                    stockItem.setHasSerialNumbers(resultSet.getBoolean("HasSerialNumbers"));

                } else if (option_search == SEARCH_OPTION_LOCATION) {


                    // Stock is the grouped sum in the listing query and a single detail row's
                    // ilosc in the search query.
                    BigDecimal stan = resultSet.getBigDecimal("Stock");

                    String loation_code = resultSet.getString("loation code");

                    String lot_number = "";

                    Timestamp timestamp = null;

                    // Read only when the query built above included the column; otherwise the lot
                    // number stays an empty string.
                    if (SelectedWarehouseData.getInstance().isSupportSeries()) {
                        lot_number = resultSet.getString("lot number");
                    }

                    stockItem.setLoation_code(loation_code);
                    stockItem.setLot_number(lot_number);
                    stockItem.setInitialPrice(0);
                    stockItem.setInitialState(stan.doubleValue());
                    stockItem.setArchiv(false);
                    stockItem.setService(resultSet.getBoolean("Usluga"));
                    stockItem.setProduct(resultSet.getBoolean("Produkt"));
                    stockItem.setSerialNumber(resultSet.getBoolean("UseSerialNumbers"));
                    stockItem.setHasSerialNumbers(resultSet.getBoolean("HasSerialNumbers"));

                    // A failure reading the date is logged and leaves timestamp null, so the item
                    // keeps a null expiration date rather than aborting the whole page.
                    try {
                        timestamp = resultSet.getTimestamp("expiration date");
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure getTimestamp " + e.toString());
                    }

                    try {
                        stockItem.setExpiration_date(null);
                        if (timestamp != null) {
                            stockItem.setExpiration_date(new Date(timestamp.getTime()));
                        }
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure setExpiration_date " + e.toString());
                    }

                } else if (option_search == SEARCH_OPTION_RECEIPTS) {
                    stockItem.setLoation_code("");
                    stockItem.setLot_number("");
                    stockItem.setInitialPrice(0);
                    stockItem.setArchiv(false);

                    // Quantity is read as text and parsed; a null or empty value becomes 0, while
                    // text that Double.parseDouble cannot parse throws NumberFormatException out
                    // of executeProcedure after the finally block closes the statement.
                    String quantityText = resultSet.getString("Quantity");
                    String document_no = resultSet.getString("Document no");
                    String supplier_name = resultSet.getString("Supplier");
                    Timestamp timestamp = null;

                    stockItem.setService(resultSet.getBoolean("Usluga"));
                    stockItem.setProduct(resultSet.getBoolean("Produkt"));
                    stockItem.setSerialNumber(resultSet.getBoolean("UseSerialNumbers"));
                    stockItem.setHasSerialNumbers(resultSet.getBoolean("HasSerialNumbers"));

                    // Null or empty supplier and document values are normalised to empty strings.
                    if (TextUtils.isEmpty(supplier_name)) {
                        stockItem.set_supplier_name("");
                    } else {
                        stockItem.set_supplier_name(supplier_name);
                    }

                    if (TextUtils.isEmpty(document_no)) {
                        stockItem.set_document_no("");
                    } else {
                        stockItem.set_document_no(document_no);
                    }

                    if (TextUtils.isEmpty(quantityText)) {
                        stockItem.setInitialState(0);
                    } else {
                        stockItem.setInitialState(Double.parseDouble(quantityText));
                    }

                    try {
                        timestamp = resultSet.getTimestamp("DateDcoument");
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure getTimestamp " + e.toString());
                    }

                    // The document date is stored as the creation date; a missing or unreadable
                    // value leaves it null.
                    try {
                        stockItem.setCreationDate(null);
                        if (timestamp != null) {
                            stockItem.setCreationDate(new Date(timestamp.getTime()));
                        }
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure setExpiration_date " + e.toString());
                    }

                } else if (option_search == SEARCH_OPTION_SERIAL_NUMBER) {

                    // Serial rows carry no quantity or price, so state and price are 0; with
                    // archiv false they still pass the archived filter below.
                    String loation_code = resultSet.getString("loation code");
                    stockItem.set_serial_number(resultSet.getString("Number"));
                    stockItem.setLoation_code(loation_code);
                    stockItem.setLot_number("");
                    stockItem.setInitialPrice(0);
                    stockItem.setInitialState(0);
                    stockItem.setArchiv(false);
                    stockItem.setService(resultSet.getBoolean("Usluga"));
                    stockItem.setProduct(resultSet.getBoolean("Produkt"));
                    stockItem.setSerialNumber(resultSet.getBoolean("UseSerialNumbers"));
                    stockItem.setHasSerialNumbers(resultSet.getBoolean("HasSerialNumbers"));

                } else if (option_search == SEARCH_OPTION_DEDICATED_FIELD) {

                    stockItem.setLoation_code("");
                    stockItem.setLot_number("");
                    stockItem.setExpiration_date(null);

                    BigDecimal stan = resultSet.getBigDecimal("SumaIlosci");
                    BigDecimal value = resultSet.getBigDecimal("SumaWartosci");
                    boolean archiv = resultSet.getBoolean("Archiwalny");

                    stockItem.setInitialPrice(value.doubleValue());
                    stockItem.setInitialState(stan.doubleValue());
                    stockItem.setArchiv(archiv);
                    stockItem.setService(resultSet.getBoolean("Usluga"));
                    stockItem.setProduct(resultSet.getBoolean("Produkt"));
                    stockItem.setSerialNumber(resultSet.getBoolean("UseSerialNumbers"));
                    stockItem.setHasSerialNumbers(resultSet.getBoolean("HasSerialNumbers"));


                    // Values are read by column label in dedicated_Key_list order, so position i
                    // of the values list belongs to key i. Any failure, such as a label missing
                    // from the result, is logged and the item is added without a values list.
                    try {
                        for (int i = 0; i < dedicated_Key_list.size(); i++) {
                            String value2 = resultSet.getString(dedicated_Key_list.get(i));
                            dedicated_list.add(value2);
                        }

                        stockItem.setStockItems_values_list(dedicated_list);

                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure setStockItems_values_list " + e.toString());
                    }
                }

                // The serial number queries select no Unit column, so only the other views attach
                // a MeasureUnit.
                if (option_search != SEARCH_OPTION_SERIAL_NUMBER) {

                    String metric_unit = resultSet.getString("Unit");
                    MeasureUnit meassureUnit = new MeasureUnit();
                    meassureUnit.setName(metric_unit);
                    stockItem.setMeassureUnit(meassureUnit);
                }

                // archived items without stock are skipped
                if (stockItem.getInitialState() == 0 && stockItem.isArchiv()) {

                } else {
                    items.add(stockItem);
                }

            }
        }
        } finally {
            // Closing here also runs when a row fails to map, so the statement prepared in this
            // call does not stay open.
            if (resultSet != null) {
                resultSet.close();
            }
            _statement.close();
        }

        Log.e(LomagApplication.APP_TAG, "GetActualWarehouseItemsProcedure items " + items.size());
        return items;
    }

    public String getSearchText() {
        return searchText;
    }

    /**
     * An empty string selects the plain listing on the next execute; null makes executeProcedure
     * throw.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }


    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public int getOption_search() {
        return option_search;
    }

    /**
     * Changing the view alone does not rebuild the dedicated strings; those come from setRange.
     */
    public void setOption_search(int option_search) {
        this.option_search = option_search;
    }

    public int getFrom() {
        return from;
    }

    /**
     * Inclusive lower RowNum bound; rows are numbered from 1.
     */
    public void setFrom(int from) {
        this.from = from;
    }

    public int getTo() {
        return to;
    }

    public void setTo(int to) {
        this.to = to;
    }

    public ArrayList<DedicatedColumn> getDedicatedColumn_list() {
        return dedicatedColumn_list;
    }

    /**
     * Unlike setRange, this does not recompute the searchable subset, so the dedicated search
     * keeps using the columns from the last setRange call.
     */
    public void setDedicatedColumn_list(ArrayList<DedicatedColumn> dedicatedColumn_list) {
        this.dedicatedColumn_list = dedicatedColumn_list;
    }

    public ArrayList<String> getDedicated_Key_list() {
        return dedicated_Key_list;
    }

    /**
     * The dedicated select list is derived from keys only in setRange, while the row mapping reads
     * this list directly; after changing keys here, call setRange so the selected columns and the
     * ones read back match.
     */
    public void setDedicated_Key_list(ArrayList<String> dedicated_Key_list) {
        this.dedicated_Key_list = dedicated_Key_list;
    }

}
