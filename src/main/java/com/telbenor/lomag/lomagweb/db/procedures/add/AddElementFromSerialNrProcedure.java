/*
 * Looks up a serial number in the selected warehouse and, when it is found, adds one unit of its
 * item to the current document and publishes a matching DocumentElement through
 * SelectedWarehouseData. The database steps run in a fixed order: find the item and movement
 * element for the serial, insert a Parameters row carrying that element id under a fresh GUID,
 * call dbo.SaveElement with the same GUID, delete the Parameters row, then store the serial
 * against the new element id. Returns true only when both the lookup and the Parameters insert
 * yield a row, and false otherwise; SQL errors propagate to the caller.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AddElementFromSerialNrProcedure implements Procedure {

    /**
     * Gives the item id and the movement element id of the serial, limited to items of the given
     * warehouse; TOP 1 keeps at most one row.
     */
    private static final String GET_ELEMENT_STATEMENT_2 = "SELECT  TOP 1  st.IDTowaru, sn.IDElementuRuchuMagazynowego " +
            "FROM SerialNumberStock AS st " +
            "INNER JOIN SerialNumbers AS sn ON st.IDSerialNumber = sn.IDSerialNumber " +
            "INNER JOIN Towar AS t ON t.IDTowaru = st.IDTowaru " +
            "WHERE     (st.Number = ?) AND (t.IDMagazynu = ? )";
    /**
     * The insert and the identity select run as one batch, so executeQuery receives the new
     * IDParameter as its first result row; DecParam is always written as 1.
     */
    private static final String INSERT_PARAMETERS_STATEMENT =
            "INSERT INTO Parameters (GUID, IntParam, DecParam) VALUES (?, ?, 1) Select CAST (SCOPE_IDENTITY() AS INT)";
    /**
     * Ten positional arguments; the second is registered as an output and carries back the id of
     * the saved element.
     */
    private static final String EXEC_SAVE_CORRECTION_ELEMENT_STATEMENTS = "call dbo.SaveElement (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String REMOVE_PARAMETERS_STATEMENT = "DELETE FROM Parameters WHERE IDParameter = ?";
    private static final String INSERT_SERIAL = "INSERT INTO SerialNumbers(IDElementuRuchuMagazynowego, Number) VALUES(?,?)";
    private String serialNr;
    private int itemId;
    private int warehouseElementId;
    private int paramId;
    /**
     * Stays -1 until SaveElement returns the new element id through its second parameter.
     */
    private int elemId = -1;
    /**
     * Shared by every plain statement step; each step closes the previous statement before
     * reassigning it, and the finally block closes whichever one is left.
     */
    private PreparedStatement _statement;
    private String guid;

    public AddElementFromSerialNrProcedure(String serialNumber) {
        this.serialNr = serialNumber;
    }

    private String getGuid() {
        return UUID.randomUUID().toString();
    }

    @Override
    public Boolean executeProcedure(Connection connection) throws SQLException {
        Log.i(LomagApplication.APP_TAG, "AddElementFromSerialNrProcedure -- execute procedure");
        CallableStatement callableStatement = null;
        try {
        _statement = connection.prepareStatement(GET_ELEMENT_STATEMENT_2);
        _statement.setString(1, serialNr);
        // The warehouse filter comes from the singleton, so a warehouse must already be selected
        // or this call fails before any query runs.
        _statement.setInt(2, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
        ResultSet rs = _statement.executeQuery();
        if (rs.next()) {
            Log.i(LomagApplication.APP_TAG, "AddElementFromSerialNrProcedure -- found serial");
            itemId = rs.getInt(1);
            warehouseElementId = rs.getInt(2);
            // The same GUID is written to the Parameters row and passed as argument 8 of
            // SaveElement, so both carry the same value.
            guid = getGuid();
            getGuid();
            _statement.close();
            _statement = connection.prepareStatement(INSERT_PARAMETERS_STATEMENT);
            _statement.setString(1, guid);
            _statement.setInt(2, warehouseElementId);
            ResultSet rs2 = _statement.executeQuery();
            // With no identity row back, the method returns false before SaveElement runs, so no
            // element is saved.
            if (rs2.next()) {
                paramId = rs2.getInt(1);
                Document doc = SelectedWarehouseData.getInstance().getCurrentDocument();
                callableStatement = connection.prepareCall(EXEC_SAVE_CORRECTION_ELEMENT_STATEMENTS);
                callableStatement.setInt(1, doc.getId());
                callableStatement.registerOutParameter(2, Types.INTEGER);
                // Position 2 is both the output for the new element id and an input set to 0.
                callableStatement.setInt(2, 0);
                callableStatement.setInt(3, itemId);
                callableStatement.setInt(4, 1);
                callableStatement.setInt(5, 0);
                callableStatement.setString(6, "");
                callableStatement.setInt(7, doc.getUser().getId());
                callableStatement.setString(8, guid);
                callableStatement.setString(9, null);
                callableStatement.setNull(10, Types.INTEGER);
                callableStatement.executeUpdate();
                // The out value read after the call becomes elemId, the key under which the serial
                // number is stored below.
                elemId = callableStatement.getInt(2);
                _statement.close();
                // The Parameters row is removed only after SaveElement has run; if the call
                // throws, this delete is skipped and the row remains.
                _statement = connection.prepareStatement(REMOVE_PARAMETERS_STATEMENT);
                _statement.setInt(1, paramId);
                _statement.executeUpdate();
                _statement.close();
                _statement = connection.prepareStatement(INSERT_SERIAL);
                _statement.setInt(1, elemId);
                _statement.setString(2, serialNr);
                _statement.execute();
                DocumentElement documentElement = new DocumentElement();
                // The item comes from the warehouse cache by id; if the lookup yields null,
                // item.getInitialPrice() throws after all the database rows above are already
                // written.
                StockItem item = SelectedWarehouseData.getInstance().getItemsFromIds().get(itemId);
                documentElement.setItem(item);
                documentElement.setCount(1.0);
                documentElement.setUnitPrice(item.getInitialPrice());
                documentElement.setDocument(SelectedWarehouseData.getInstance().getCurrentDocument());
                documentElement.setUser(doc.getUser());
                documentElement.setRemarks("");
                // With a count of 1.0 the total equals the unit price, e.g. an initial price of
                // 12.5 gives a total of 12.5.
                documentElement.setTotalValue(item.getInitialPrice());
                List<SerialNumber> chosenSerials = new ArrayList<SerialNumber>();
                SerialNumber serial = new SerialNumber();
                serial.setSerialNr(serialNr);
                chosenSerials.add(serial);
                documentElement.setChosenSerialNumbers(chosenSerials);
                documentElement.setValidationDate(null);
                // The copy made by the copy constructor, not the element built above, is what gets
                // published as the element to add.
                DocumentElement result = new DocumentElement(documentElement);
                SelectedWarehouseData.getInstance().setAddListDocElemet(result);
                return true;
            } else {
                return false;
            }
        } else {
            Log.i(LomagApplication.APP_TAG, "AddElementFromSerialNrProcedure -- hasn't found serial");
            return false;
        }
        } finally {
            // Nested finally blocks make the shared statement close even when closing the callable
            // statement throws.
            try {
                if (callableStatement != null) {
                    callableStatement.close();
                }
            } finally {
                if (_statement != null) {
                    _statement.close();
                }
            }
        }
    }
}
