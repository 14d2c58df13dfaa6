/*
 * Loads the delivery lots of one stock item from the database and keeps them, with running totals,
 * for the caller to read once the query has run. executeProcedure binds the item id and cutoff
 * date into one grouped SQL query. It turns each row into a DocumentElement carrying its Document,
 * a StockItem and, where present, a Location, and orders the list by the mode string each row
 * carries. The method returns null, so callers read getDeliveryItems, getTotalQuantity and
 * getTotalValue afterwards; before the call these give null and zero.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.gs1.ElementStrings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class GetItemDeliveryProcedure implements Procedure {
    /**
     * Unions two row sets and groups them by ID, series number, expiry date, document and
     * location. The first set comes from StanySzczegolowo for the item, with its amount in Ilosc
     * and Edycja set to zero. The second is joined through ZaleznosciPZWZ for a given WZ element,
     * with its amount in Edycja and Ilosc set to zero. Each output row also carries the
     * MetodaLiczeniaWartosci setting as insert_mode, and rows are sorted by document date, then by
     * Edycja descending.
     */
    private static final String SELECT_ITEM_DELIVERY_STATEMENTS =
            "Select ID, Sum(Edycja) as Edycja, sum(ilosc) as 'Ilosc', AVG(Cena) as Cena," +
                    "NumerSerii as 'Numer serii',CONVERT(DateTime, CONVERT(Char, DataWaznosci, 103), 103)" +
                    " as 'Data waznosci', LocationCode 'Kod lokalizacji', LocationName as 'Nazwa lokalizacji', " +
                    "NrDokumentu as 'Nr Dokumentu', DataDokumentu As 'Data Dokumentu', "+
                    "IDWarehouseLocation As 'locId', " +
                    "(Select Wartosc FROM dbo.Ustawienia WHERE Nazwa='MetodaLiczeniaWartosci') As 'insert_mode'"+
                    " FROM (" +
                    "SELECT IDElementuPZ as ID, CAST(0 as decimal(18,6)) as Edycja, ilosc," +
                    " CenaJednostkowa as Cena, " +
                    " NumerSerii, DataWaznosci " +
                    ",\tNrDokumentu " +
                    ", DataDokumentu" +
                    ", LocationCode " +
                    ", LocationName" +
                    ", IDWarehouseLocation" +
                    " FROM StanySzczegolowo(?) " +
                    "WHERE IDTowaru = ? " +
                    "UNION ALL " +
                    "SELECT PZ.IDElementuRuchuMagazynowego ID, PZWZ.ilosc as Edycja, " +
                    "CAST(0 as decimal(18,6)) AS 'Ilosc',ISNULL(PZ.CenaJednostkowa ,0) as Cena, " +
                    "PZ.NumerSerii, PZ.DataWaznosci," +
                    "\tRuchPZ.NrDokumentu, RuchPZ.Data," +
                    " isnull(loc.LocationCode,'') LocationCode," +
                    " isnull(loc.LocationName,'') LocationName," +
                    " isnull(loc.IDWarehouseLocation,'') IDWarehouseLocation" +
                    " FROM " +
                    "ZaleznosciPZWZ PZWZ " +
                    "INNER JOIN ElementRuchuMagazynowego AS WZ ON WZ.IDElementuRuchuMagazynowego = PZWZ.IDElementuWZ" +
                    " INNER JOIN ElementRuchuMagazynowego AS PZ ON PZ.IDElementuRuchuMagazynowego = PZWZ.IDElementuPZ" +
                    " INNER JOIN RuchMagazynowy AS RuchWZ ON RuchWZ.IDRuchuMagazynowego = WZ.IDRuchuMagazynowego" +
                    " INNER JOIN RuchMagazynowy AS RuchPZ ON RuchPZ.IDRuchuMagazynowego = PZ.IDRuchuMagazynowego" +
                    " INNER JOIN Towar t ON t.IDTowaru = WZ.IDTowaru" +
                    " LEFT OUTER JOIN WarehouseLocations AS loc ON PZ.IDWarehouseLocation = loc.IDWarehouseLocation " +
                    " WHERE t.IdTowaru = ? AND WZ.IDElementuRuchuMagazynowego = ? " +
                    " ) X" +
                    " group by ID, NumerSerii, DataWaznosci " +
                    ",\tNrDokumentu " +
                    ", DataDokumentu " +
                    ", LocationCode " +
                    ", LocationName" +
                    ", IDWarehouseLocation"+
                    " ORDER BY 'Data Dokumentu', Edycja desc";

    private static final String SELECT_INSERT_METHODE = "Select Wartosc FROM dbo.Ustawienia WHERE Nazwa='MetodaLiczeniaWartosci'";

    /**
     * Summed over every row read: quantity adds Ilosc, and value adds Ilosc times Cena.
     */
    private double totalValue;
    private double totalQuantity;
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    /**
     * Filled by executeProcedure and null until it runs.
     */
    private LinkedList<DocumentElement> deliveryItems;

    private PreparedStatement _statement;
    private StockItem item;
    private ElementStrings.ParseResult gtin;
    private boolean getGtin;
    private Date maxDate;
    private Context context;
    private String insertMode;

    /**
     * Only stores the arguments; gtin and getGtin play no part in the query and are handed back
     * through their getters.
     */
    public GetItemDeliveryProcedure(final StockItem item, ElementStrings.ParseResult gtin, boolean getGtin, Date maxDate, Context context) {
        this.item = item;
        this.gtin = gtin;
        this.getGtin = getGtin;
        this.maxDate = maxDate;
        this.context = context;
    }

    @Override
    public Object executeProcedure(Connection connection) throws SQLException {
        Log.e(LomagApplication.APP_TAG, "GetItemDeliveryProcedure: " + SELECT_ITEM_DELIVERY_STATEMENTS);
        _statement = connection.prepareStatement(SELECT_ITEM_DELIVERY_STATEMENTS);
        try {
        Log.e(LomagApplication.APP_TAG, "maxDate: " + dateFormatter.format(maxDate));
        Log.e(LomagApplication.APP_TAG, "item.getId(): " + item.getId());
        // Bindings follow the four placeholders in order: the formatted cutoff date for
        // StanySzczegolowo, the item id for both WHERE clauses, and -1 as the WZ element id in the
        // second branch.
        _statement.setString(1, dateFormatter.format(maxDate));
        _statement.setInt(2, item.getId());
        _statement.setInt(3, item.getId());
        _statement.setInt(4, -1);

        ResultSet resultSet = _statement.executeQuery();
        deliveryItems = new LinkedList<>();
        if (resultSet != null) {
            while (resultSet.next()) {
                DocumentElement deliveryItem;
                Document document = new Document();
                document.setName(resultSet.getString("Nr Dokumentu"));
                document.setDate(resultSet.getDate("Data Dokumentu"));

                deliveryItem = new DocumentElement(context);
                // Ilosc comes only from the first branch, so a group found only through
                // ZaleznosciPZWZ has a count of zero; Cena is the average over the grouped rows.
                deliveryItem.setCount(resultSet.getDouble("Ilosc"));
                deliveryItem.setUnitPrice(resultSet.getDouble("Cena"));
                deliveryItem.setId(resultSet.getInt("ID"));
                deliveryItem.setSeriesNr(resultSet.getString("Numer serii"));
                deliveryItem.setValidationDate(resultSet.getDate("Data waznosci"));
                deliveryItem.setDocument(document);

                // Attaches a new StockItem holding only the id, not the caller's item object.
                StockItem stockItem = new StockItem();
                stockItem.setId(item.getId());
                deliveryItem.setItem(stockItem);
                setLocationForDeliveryItem(deliveryItem, resultSet);
                String mode = resultSet.getString("insert_mode");
                deliveryItem.setMode(mode);

                // FIFO appends and so keeps the query order; any other mode prepends and reverses
                // it. Rows A then B give [A, B] under FIFO and [B, A] otherwise.
                if (mode.equals("FIFO")){
                    this.deliveryItems.addLast(deliveryItem);

                }else {
                    this.deliveryItems.addFirst(deliveryItem);
                }

                // Example: a row with count 2 and price 3.5 adds 2 to totalQuantity and 7 to
                // totalValue.
                totalQuantity += deliveryItem.getCount();
                totalValue += deliveryItem.getCount() * deliveryItem.getUnitPrice();
            }
        }
        } finally {
            // Closing the statement also closes its result set.
            _statement.close();
        }

        return null;
    }

    /**
     * Attaches a Location only when the code or the name is non-empty, so rows whose location came
     * back as empty strings from the second branch get none. When only one of the two is present,
     * the other is stored as read, and a NULL locId reads as 0 under JDBC rules.
     */
    private void setLocationForDeliveryItem(DocumentElement deliveryItem, ResultSet resultSet) throws SQLException {
        String locationName = resultSet.getString("Nazwa lokalizacji");
        String locationCode = resultSet.getString("Kod lokalizacji");
        int locationId = resultSet.getInt("locId");

        if (!(locationCode == null || locationCode.isEmpty()) || !(locationName == null || locationName.isEmpty())) {
            Location location = new Location();
            location.setName(locationName);
            location.setCode(locationCode);
            location.setId(locationId);
            deliveryItem.setLocation(location);
        }
    }
    /**
     * executeProcedure never sets this; it returns only what setInsertMode stored.
     */
    public String getInsertMode() {
        return insertMode;
    }

    public void setInsertMode(String insertMode) {
        this.insertMode = insertMode;
    }

    public double getTotalQuantity() {
        return totalQuantity;
    }

    public double getTotalValue() {
        return totalValue;
    }

    public LinkedList<DocumentElement> getDeliveryItems() {
        return deliveryItems;
    }

    public ElementStrings.ParseResult getGtin() {
        return gtin;
    }

    public boolean getGetGtin() {
        return getGtin;
    }
}
