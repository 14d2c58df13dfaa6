/*
 * Loads the picking data of one order in two passes on the same connection, and the order of the
 * passes matters. The first query fills deliveryDistinctItems and deliveryItemsCollect, one
 * element per ordered item. The second pass loops over deliveryDistinctItems and runs one stock
 * query per item, filling deliveryItemsAll and deliveryItems. Every element built for one item
 * shares that item's single StockItem instance, so a change made through one list shows in all
 * four. The getters return null until executeProcedure has run, and each run replaces the previous
 * lists rather than adding to them.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.content.Context;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.MeasureUnit;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * Loads what is to be picked for a customer order (ZO) on an issue (WZ). Each ordered item (services
 * left out, like the picking status) is one StockItem whose itemQuantityWZ is the quantity already
 * issued against the order. Every element carries the ordered quantity as count and the order's net
 * price as unit price:
 * - deliveryItemsAll: one element per stock delivery of each ordered item (id = receipt element,
 *   itemQuantity = quantity left in it, with lot, expiry date, location and receipt document);
 * - deliveryItems: the same for the items not yet fully issued;
 * - deliveryItemsCollect: one element per item already (partly) issued;
 * - deliveryDistinctItems: one element per ordered item.
 * executeProcedure returns null; the lists are read through the getters.
 */
public class GetItemPickingProcedure implements Procedure {

    /**
     * Groups by item, so several order lines of one item become one row with summed Quantity and
     * Realized and the highest PriceNet; e.g. lines of 5 at 10.00 and 3 at 12.00 give Quantity 8
     * and PriceNet 12.00. The LEFT JOIN keeps items without a unit, whose Jednostka is then null.
     * Sorting by the first order line of each group keeps the order's own line sequence.
     */
    private static final String SELECT_ORDERED_ITEMS_STATEMENT =
            "SELECT t.IDTowaru, t.Nazwa, t.KodKreskowy, j.Nazwa AS Jednostka, SUM(ol.Quantity) AS Quantity, " +
                    "MAX(ol.PriceNet) AS PriceNet, SUM(dbo.OrderLineRealization(ol.IDOrderLine)) AS Realized " +
                    "FROM dbo.OrderLines ol INNER JOIN dbo.Towar t ON t.IDTowaru = ol.IDItem " +
                    "LEFT JOIN dbo.JednostkaMiary j ON j.IDJednostkiMiary = t.IDJednostkiMiary " +
                    "WHERE ol.IDOrder = ? AND t.Usluga = 0 " +
                    "GROUP BY t.IDTowaru, t.Nazwa, t.KodKreskowy, j.Nazwa ORDER BY MIN(ol.IDOrderLine)";

    /**
     * Only rows with a positive quantity are returned, oldest document first, with ties broken by
     * receipt element id, so the delivery lists come out in first-in order for each item.
     */
    private static final String SELECT_ITEM_DELIVERIES_STATEMENT =
            "SELECT IDElementuPZ, ilosc, NumerSerii, DataWaznosci, NrDokumentu, DataDokumentu, LocationCode, " +
                    "LocationName, IDWarehouseLocation FROM StanySzczegolowo(getDate()) " +
                    "WHERE IDTowaru = ? AND ilosc > 0 ORDER BY DataDokumentu, IDElementuPZ";

    /**
     * Bound as the only parameter of the ordered-items query.
     */
    private int orderId;
    /**
     * Handed to the constructor of every DocumentElement built in newElement.
     */
    private Context context;
    private List<DocumentElement> deliveryItems;
    private List<DocumentElement> deliveryItemsAll;
    private List<DocumentElement> deliveryItemsCollect;
    /**
     * Declared as LinkedList, and the getter exposes that type; it also drives the loop of the
     * second pass.
     */
    private LinkedList<DocumentElement> deliveryDistinctItems;

    public GetItemPickingProcedure(int orderId, Context context) {
        this.orderId = orderId;
        this.context = context;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {
        // Recreated on every call, so a second run starts from empty lists.
        deliveryItems = new LinkedList<>();
        deliveryItemsAll = new LinkedList<>();
        deliveryItemsCollect = new LinkedList<>();
        deliveryDistinctItems = new LinkedList<>();

        PreparedStatement orderStatement = connection.prepareStatement(SELECT_ORDERED_ITEMS_STATEMENT);
        // The finally block closes the statement even when reading a row throws.
        try {
        orderStatement.setInt(1, orderId);
        ResultSet orderedItems = orderStatement.executeQuery();
        while (orderedItems.next()) {
            StockItem item = new StockItem();
            item.setId(orderedItems.getInt("IDTowaru"));
            item.setName(orderedItems.getString("Nazwa"));
            item.setBarcode(orderedItems.getString("KodKreskowy"));
            MeasureUnit unit = new MeasureUnit();
            unit.setName(orderedItems.getString("Jednostka"));
            item.setMeassureUnit(unit);
            // The summed realization of all the item's order lines, compared against the ordered
            // count below.
            item.setItemQuantityWZ(orderedItems.getDouble("Realized"));
            DocumentElement ordered = newElement(item, orderedItems.getDouble("Quantity"), orderedItems.getDouble("PriceNet"));
            deliveryDistinctItems.add(ordered);
            // Only items with something already realized are collected; zero or a negative sum
            // leaves the item out.
            if (item.getItemQuantityWZ() > 0) {
                // A separate element with the same count and price, but it holds the same
                // StockItem object as the distinct element.
                deliveryItemsCollect.add(newElement(item, ordered.getCount(), ordered.getUnitPrice()));
            }
        }
        orderedItems.close();
        } finally {
            orderStatement.close();
        }

        // Prepared once and rebound for each item, and each item's result set is closed before the
        // next query runs.
        PreparedStatement deliveryStatement = connection.prepareStatement(SELECT_ITEM_DELIVERIES_STATEMENT);
        try {
        // Without non-service items on the order this loop runs no query, and all four lists stay
        // empty.
        for (DocumentElement ordered : deliveryDistinctItems) {
            StockItem item = ordered.getItem();
            deliveryStatement.setInt(1, item.getId());
            ResultSet deliveries = deliveryStatement.executeQuery();
            while (deliveries.next()) {
                // count holds the ordered quantity of the whole item, not of this delivery; the
                // stock left in this delivery goes into itemQuantity.
                DocumentElement delivery = newElement(item, ordered.getCount(), ordered.getUnitPrice());
                delivery.setId(deliveries.getInt("IDElementuPZ"));
                delivery.setItemQuantity(deliveries.getDouble("ilosc"));
                delivery.setSeriesNr(deliveries.getString("NumerSerii"));
                delivery.setValidationDate(deliveries.getDate("DataWaznosci"));
                Document document = new Document();
                document.setName(deliveries.getString("NrDokumentu"));
                document.setDate(deliveries.getDate("DataDokumentu"));
                delivery.setDocument(document);
                String locationCode = deliveries.getString("LocationCode");
                String locationName = deliveries.getString("LocationName");
                // A location is attached when either its code or its name is non-empty; e.g. code
                // "" with name "A1" still gives a Location. Otherwise the element gets no
                // location.
                if (!(locationCode == null || locationCode.isEmpty()) || !(locationName == null || locationName.isEmpty())) {
                    Location location = new Location();
                    // getInt returns 0 when the column is SQL NULL.
                    location.setId(deliveries.getInt("IDWarehouseLocation"));
                    location.setCode(locationCode);
                    location.setName(locationName);
                    delivery.setLocation(location);
                }
                deliveryItemsAll.add(delivery);
                // Decided per item, so either all of an item's deliveries go in or none do. E.g.
                // ordered 8 with 5 realized lists each delivery in both lists, while 8 realized
                // lists them only in deliveryItemsAll.
                if (item.getItemQuantityWZ() < ordered.getCount()) {
                    deliveryItems.add(delivery);
                }
            }
            deliveries.close();
        }
        } finally {
            deliveryStatement.close();
        }
        // There is no result set to hand back; callers read the getters.
        return null;
    }

    /**
     * Shared by both passes, so every element gets the context, the item, the ordered count and
     * the unit price in one place.
     */
    private DocumentElement newElement(StockItem item, double ordered, double price) {
        DocumentElement element = new DocumentElement(context);
        element.setItem(item);
        element.setCount(ordered);
        element.setUnitPrice(price);
        return element;
    }

    public List<DocumentElement> getDeliveryItems() {
        return deliveryItems;
    }

    public List<DocumentElement> getDeliveryItemsAll() {
        return deliveryItemsAll;
    }

    public List<DocumentElement> getDeliveryItemsCollect() {
        return deliveryItemsCollect;
    }

    public LinkedList<DocumentElement> getDeliveryDistinctItems() {
        return deliveryDistinctItems;
    }
}
