/*
 * Removes one item from a document, choosing the table by document type id. Types 14, 15 and 16
 * delete the OrderLines row by order-line id. Types 17, 18 and 20 delete the InvoiceLines row by
 * invoice-line id. Any other type first checks PrzesunieciaMM for the warehouse movement id, then
 * calls dbo.UsunElement with the item's document-element id. The method returns null.
 */
package com.telbenor.lomag.lomagweb.db.procedures.delete;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RemoveStockItemFromDocumentProcedure implements Procedure {

    /**
     * Read only by the PrzesunieciaMM check in the default branch.
     */
    private int warehouseTrafficId;
    private StockItem itemToRemove;
    /**
     * Selects which switch branch runs, and so which table and which id of itemToRemove are used.
     */
    private int documentTypeId;

    public RemoveStockItemFromDocumentProcedure(int warehouseTrafficId, StockItem itemToRemove, int documentTypeId) {
        this.warehouseTrafficId = warehouseTrafficId;
        this.itemToRemove = itemToRemove;
        this.documentTypeId = documentTypeId;
    }

    @Override
    public Object executeProcedure(Connection connection) throws SQLException {

        String str_delete_sql = "DELETE from dbo.OrderLines WHERE IDOrderLine = ?";
        String str_UsunElement_sql = "{call dbo.UsunElement(?)}";

        String str_delete_InvoiceLines_sql = "DELETE from dbo.InvoiceLines WHERE IDInvoiceLine = ?";

        switch(documentTypeId) {

            // document types stored in OrderLines
            case 14:
            case 15:
            case 16:
                Log.e(LomagApplication.APP_TAG, "RemoveStockItemFromDocumentProcedure Delete -- str_delete_sql : "+str_delete_sql);
                _statement = connection.prepareStatement(str_delete_sql);
                // For example, documentTypeId 15 binds get_order_line_id() here; the warehouse
                // movement id is not used.
                _statement.setInt(1, itemToRemove.get_order_line_id());
                _statement.executeUpdate();
                _statement.close();
                break;
            // document types stored in InvoiceLines
            case 17:
            case 18:
            case 20:
                Log.e(LomagApplication.APP_TAG, "RemoveStockItemFromDocumentProcedure Delete -- str_delete_sql : "+str_delete_InvoiceLines_sql);
                _statement = connection.prepareStatement(str_delete_InvoiceLines_sql);
                // This branch binds the invoice-line id, not the order-line id.
                _statement.setInt(1, itemToRemove.get_invoice_line_id());
                _statement.executeUpdate();
                _statement.close();
                break;

            default:
                // an element of a warehouse movement that is the target of an MM transfer cannot be removed
                String str_select_sql = "SELECT IDRuchuMagazynowegoDo FROM PrzesunieciaMM WHERE IDRuchuMagazynowegoDo = ?";
                Log.e(LomagApplication.APP_TAG, "RemoveStockItemFromDocumentProcedure Delete -- str_delete_sql : "+str_select_sql);
                _statement = connection.prepareStatement(str_select_sql);
                // True when at least one PrzesunieciaMM row names this movement as its target;
                // only whether a row exists matters.
                boolean doExist;
                try {
                    _statement.setInt(1, warehouseTrafficId);
                    ResultSet resultSet = _statement.executeQuery();
                    try {
                        doExist = resultSet.next();
                    } finally {
                        resultSet.close();
                    }
                } finally {
                    _statement.close();
                }

                // For example, with type 1 and warehouseTrafficId 42 listed as
                // IDRuchuMagazynowegoDo, the method throws here, before UsunElement runs, so
                // nothing is removed.
                if (doExist) {
                    Log.e(LomagApplication.APP_TAG, "RemoveStockItemFromDocumentProcedure Delete -- SQLException : "+"Unable to remove an element from a target listed in PrzesunieciaMM");
                    throw new SQLException("Unable to remove an element from a target listed in PrzesunieciaMM");
                }
                Log.e(LomagApplication.APP_TAG, "RemoveStockItemFromDocumentProcedure Delete -- str_UsunElement_sql : "+str_UsunElement_sql);
                // prepareCall returns a CallableStatement, which is a PreparedStatement, so it
                // fits the same field.
                _statement = connection.prepareCall(str_UsunElement_sql);
                try {
                    // The bound id is getIdWareForDocument(), which is different from both of the
                    // line ids used in the other branches.
                    _statement.setInt(1, itemToRemove.getIdWareForDocument());
                    _statement.executeUpdate();
                } finally {
                    _statement.close();
                }
                break;
        }

        return null;
    }

    /**
     * Holds whichever statement the chosen branch is currently using.
     */
    private PreparedStatement _statement;
}
