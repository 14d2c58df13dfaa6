/*
 * Builds a single SELECT over dbo.Towar for one warehouse and returns its ResultSet unread, so the
 * caller reads the rows while the connection is still open. The statement stays referenced in
 * _statement.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Returns the open ResultSet of every item of the warehouse, archival ones included, with its
 * prices, stock, unit and serial-number flags, for GetItemNameAndCodesResultProcedureAsyncTask to
 * read. The suggested purchase price is the price of the item's latest receipt (PZ), else its
 * purchase price.
 */
public class GetItemsNamesAndCodes implements Procedure {

    /**
     * The id, name and barcode columns use the StockItem name constants, so the reader can look
     * them up by the same names. Movement type 1 is taken as the receipt kind. Among an item's
     * receipts the latest date wins, and the higher element id breaks a tie on date. The ISNULL
     * calls give 0 quantity and 0 value to items without a stock row. HasSerialNumbers is a count,
     * and it is 0 when no serial number was recorded for the item.
     */
    private static final String SELECT_ITEMS_NAMES_AND_CODES_STATEMENT = "SELECT t." + StockItem.ID_NAME + ", t." + StockItem.NAME_NAME +
            ", t." + StockItem.BARCODE_NAME + ", t.Archiwalny, t.Usluga, t.Produkt, t.UseSerialNumbers, " +
            "t.CenaZakupu AS PurchasePrice, t.CenaSprzedazy AS SellingPrice, " +
            "ISNULL((SELECT TOP 1 e.CenaJednostkowa FROM dbo.ElementRuchuMagazynowego e " +
            "INNER JOIN dbo.RuchMagazynowy r ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego " +
            "WHERE e.IDTowaru = t.IDTowaru AND r.IDRodzajuRuchuMagazynowego = 1 " +
            "ORDER BY r.Data DESC, e.IDElementuRuchuMagazynowego DESC), t.CenaZakupu) AS SugestedPurchasePrice, " +
            "ISNULL(ss.SumaIlosci, 0) AS SumaIlosci, ISNULL(ss.SumaWartosci, 0) AS SumaWartosci, j.Nazwa AS Jednostka, " +
            "(SELECT COUNT(s.IDSerialNumber) FROM dbo.SerialNumbers s INNER JOIN dbo.ElementRuchuMagazynowego e " +
            "ON e.IDElementuRuchuMagazynowego = s.IDElementuRuchuMagazynowego WHERE e.IDTowaru = t.IDTowaru) AS HasSerialNumbers " +
            "FROM dbo.Towar t " +
            "LEFT JOIN dbo.AktualnyStan ss ON ss.IDTowaru = t.IDTowaru AND ss.IDMagazynu = t.IDMagazynu " +
            "LEFT JOIN dbo.JednostkaMiary j ON j.IDJednostkiMiary = t.IDJednostkiMiary " +
            "WHERE t.IDMagazynu = ?";

    private Warehouse warehouse;
    /**
     * Holds the statement behind the returned result set.
     */
    private PreparedStatement _statement;

    public GetItemsNamesAndCodes(Warehouse warehouse) {
        this.warehouse = warehouse;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {
        // Each call prepares a new statement and replaces the one held before.
        _statement = connection.prepareStatement(SELECT_ITEMS_NAMES_AND_CODES_STATEMENT);
        _statement.setInt(1, warehouse.getId());
        return _statement.executeQuery();
    }
}
