/*
 * Lists the stock items of one warehouse that still have a net negative movement balance, across
 * movements whose base document type is 25 or 26, dated before a given day and optionally limited
 * to one contractor. The constructor stores the filters. executeProcedure runs the query and maps
 * each row into a StockItem, keeping the results in a field, and getItems returns them after the
 * run.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public class GetItemsRentedSelectionProcedure implements Procedure {

    /**
     * Rows are grouped per item, and only items whose SUM(r.Operator * e.ilosc) is below zero are
     * kept. Example: signed amounts of -5 and +3 sum to -2 and are kept, while -5 and +5 sum to 0
     * and are dropped.
     */
    private static final String SELECT_ALL_ITEMS_Rented_STATEMENT =
            "SELECT \n Towar.IDTowaru,Towar.Nazwa,GrupyTowarow.Nazwa AS 'Grupa', \n " +
                    "[KodKreskowy] AS 'Kod kreskowy',j.Nazwa as 'Jednostka',Towar.Uwagi\n " +
                    "FROM ElementRuchuMagazynowego e \n " +
                    "INNER JOIN RuchMagazynowy r ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego\n " +
                    "INNER JOIN Towar ON Towar.IDTowaru = e.IDTowaru\n " +
                    "inner join dbo.JednostkaMiary j on j.IDJednostkiMiary = Towar.IDJednostkiMiary\n " +
                    "FULL OUTER JOIN GrupyTowarow ON GrupyTowarow.IDGrupyTowarow = Towar.IDGrupyTowarow\n " +
                    "WHERE dbo.GetBaseDocumentTypeID(IDRodzajuRuchuMagazynowego) IN (25, 26)\n "+
                    "AND r.Data < ? AND (? IS NULL OR ? = r.IDKontrahenta) AND Towar.IDMagazynu = ? \n "+
                    "GROUP BY Towar.IDTowaru,Towar.Nazwa,\n " +
                    "GrupyTowarow.Nazwa, Towar.[KodKreskowy], j.Nazwa, Towar.Uwagi\n "+
                    "HAVING SUM(r.Operator * e.ilosc) < 0";
    /**
     * Starts empty so that getItems returns an empty list, not null, before execution.
     */
    private ArrayList<StockItem> items = new ArrayList<>();
    private Date date;
    private String str_accountID;
    private Warehouse warehouse;

    private PreparedStatement _statement;

    /**
     * warehouse and date must not be null, because executeProcedure calls warehouse.getId() and
     * formats date before it prepares the statement.
     */
    public GetItemsRentedSelectionProcedure(Date date, String str_accountID, Warehouse warehouse) {
        this.date = date;
        this.str_accountID = str_accountID;
        this.warehouse = warehouse;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {
        String SQL = SELECT_ALL_ITEMS_Rented_STATEMENT;
        Log.e("GetItemsRentedSelectionProcedure SELECT_ALL_ITEMS_Rented_STATEMENT ", SQL);

        Log.e("GetItemsRentedSelectionProcedure warehouse.getId() ", "" + warehouse.getId());
        Log.e("GetItemsRentedSelectionProcedure warehouse.date() ", "" + Constants_Data.dateFormatter.format(date));
        // The statement is prepared outside the try, so the finally block only runs once a
        // statement exists to close.
        _statement = connection.prepareStatement(SQL);
        try {

        // The date is bound as formatted text, and only movements strictly before it are counted.
        _statement.setString(1, Constants_Data.dateFormatter.format(date));
        // The account fills both halves of "? IS NULL OR ? = r.IDKontrahenta". Null turns the
        // contractor filter off.
        _statement.setString(2, str_accountID);
        _statement.setString(3, str_accountID);
        _statement.setInt(4, warehouse.getId());


        StockItem stockItem;
        // The list is reset on every run so that results from repeated executions do not
        // accumulate.
        items = new ArrayList<>();

        ResultSet rs = _statement.executeQuery();

        if (rs != null) {
            while (rs.next()) {
                // A row that fails to map is logged and skipped, and the loop goes on with the
                // next row.
                try {
                    stockItem = new StockItem();
                    int _id = rs.getInt(StockItem.ID_NAME);
                    String _name = rs.getString(StockItem.NAME_NAME);
                    String _barcode = rs.getString("Kod kreskowy");
                    String _remarks = rs.getString(StockItem.REMARKS_NAME);
                    stockItem.setId(_id);
                    stockItem.setName(_name);
                    stockItem.setBarcode(_barcode);
                    stockItem.setRemarks(_remarks);
                    items.add(stockItem);
                } catch (Exception ex) {
                    Log.e("GetItemsRentedSelectionProcedure ", ex.toString());
                }
                Log.e("GetItemsRentedSelectionProcedure items size ", "" + items.size());
            }
        }
        } finally {
            // Closing the statement also closes its result set.
            _statement.close();
        }

        // Always null, because callers read the results through getItems.
        return null;
    }

    /**
     * Returns the list field directly, not a copy.
     */
    public ArrayList<StockItem> getItems() {
        return items;
    }



}
