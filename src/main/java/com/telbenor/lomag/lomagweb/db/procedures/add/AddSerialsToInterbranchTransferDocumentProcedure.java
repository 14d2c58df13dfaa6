/*
 * Adds one serial number to the current interbranch transfer document. executeProcedure looks the
 * serial up in the stock of the selected warehouse to get its item and movement element. It stores
 * the element id and serial text as a Parameters row under a fresh GUID and calls
 * dbo.AddSerialsToInterbranchTransferDocument with that GUID. It then deletes the row by its
 * identity id. It returns true only when every step ran, and false when the serial is not found or
 * the insert returns no id; the one statement field is closed before it is reused.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.UUID;

public class AddSerialsToInterbranchTransferDocumentProcedure implements Procedure {

    /**
     * Matches the serial text exactly, only among items of the given warehouse; TOP 1 means a
     * single hit is used even if the number appears on several rows.
     */
    private static final String CHECK_SERIAL_NR_STATEMENT =
            "SELECT  TOP 1  st.IDTowaru, sn.IDElementuRuchuMagazynowego" +
            " FROM SerialNumberStock AS st INNER JOIN SerialNumbers AS sn" +
            " ON st.IDSerialNumber = sn.IDSerialNumber" +
            " INNER JOIN Towar AS t ON t.IDTowaru = st.IDTowaru" +
            " WHERE (st.Number = ?) AND (t.IDMagazynu = ? )";
    private static final String EXEC_SAVE_CORRECTION_ELEMENT_STATEMENTS =
            "call dbo.AddSerialsToInterbranchTransferDocument (?, ?, ?, ?, ?, ?)";
    /**
     * DecParam is fixed to 1, and the same batch selects the new identity so the row can later be
     * deleted by id rather than by GUID.
     */
    private static final String INSERT_PARAMETERS_STATEMENT = "INSERT INTO Parameters (GUID, IntParam, StringParam, DecParam) VALUES (?, ?, ?, 1) Select CAST (SCOPE_IDENTITY() AS INT)";
    private static final String REMOVE_PARAMETERS_STATEMENT = "DELETE FROM Parameters WHERE IDParameter = ?";
    private static final String INSERT_SERIAL = "INSERT INTO SerialNumbers(IDElementuRuchuMagazynowego, Number) VALUES(?,?)";

    private final Location sp2;
    private final int id;
    private final int srcWarehouseId;
    private final int dstWarehouseId;
    private final int docId;
    private String serialNr;
    private int itemId;
    private int warehouseElementId;
    private PreparedStatement _statement;
    private String guid;
    private int paramId;
    private Location sp1;

    private int elemId = -1;

    public AddSerialsToInterbranchTransferDocumentProcedure(Location sp2, String serialNr, int srcWarehouseId, int dstWarehouseId, int docId, int id) {
        this.serialNr = serialNr;
        this.sp2 = sp2;
        this.srcWarehouseId = srcWarehouseId;
        this.dstWarehouseId = dstWarehouseId;
        this.docId = docId;
        this.id = id;
    }

    /**
     * A new random GUID per call keeps this call's parameter row apart from other rows in the
     * Parameters table.
     */
    private String getGuid() {
        return UUID.randomUUID().toString();
    }

    @Override
    public Boolean executeProcedure(Connection connection) throws SQLException {
        Log.i(LomagApplication.APP_TAG, "AddSerialsToLocationChangeDocumentProcedure -- execute procedure");
        CallableStatement callableStatement = null;
        try {

        _statement = connection.prepareStatement(CHECK_SERIAL_NR_STATEMENT);
        _statement.setString(1, serialNr);
        // The warehouse comes from SelectedWarehouseData, not from srcWarehouseId.
        _statement.setInt(2, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());

        ResultSet rs = _statement.executeQuery();
        if(rs.next()){
            Log.i(LomagApplication.APP_TAG, "AddSerialsToInterbranchTransferDocumentProcedure -- found serial");
            // found
            itemId = rs.getInt(1);
            warehouseElementId = rs.getInt(2);


            guid = getGuid();
            closeQuietly(_statement);
            _statement = connection.prepareStatement(INSERT_PARAMETERS_STATEMENT);
            _statement.setString(1, guid);
            _statement.setInt(2, warehouseElementId);
            _statement.setString(3, serialNr);

            // add param
            ResultSet result = _statement.executeQuery();
            if(result.next()) {
                paramId = result.getInt(1);
            }
            else {
                // Without a returned identity there is no row id to delete later, so the procedure
                // is not called.
                return false;
            }

            // add serials to the transfer document
            Document document = SelectedWarehouseData.getInstance().getCurrentDocument();

            callableStatement = connection.prepareCall(EXEC_SAVE_CORRECTION_ELEMENT_STATEMENTS);
            callableStatement.setInt(1, document.getId());
            callableStatement.setInt(2, srcWarehouseId);
            callableStatement.setInt(3, dstWarehouseId);
            // add location place
            if(SelectedWarehouseData.getInstance().isSupportLocation() && sp2 != null && sp2.getId() > 0){
                callableStatement.setInt(4, sp2.getId());
            }
            else{
                callableStatement.setNull(4, Types.INTEGER);
            }

            // set params
            callableStatement.setString(5, guid);
            callableStatement.setInt(6, document.getUser().getId());

            callableStatement.executeUpdate();

            // remove params
            closeQuietly(_statement);
            _statement = connection.prepareStatement(REMOVE_PARAMETERS_STATEMENT);
            _statement.setInt(1, paramId);
            _statement.executeUpdate();

            return true;
        }
        else {
            Log.i(LomagApplication.APP_TAG, "AddSerialsToLocationChangeDocumentProcedure -- hasn't found serial");
            return false;
        }
        } finally {
            // Runs on every exit path, including the early false returns.
            closeQuietly(callableStatement);
            closeQuietly(_statement);
        }
    }

    /**
     * Tolerates null and logs a warning instead of throwing, so a failed close cannot replace the
     * method's own result or exception.
     */
    private static void closeQuietly(Statement statement) {
        if (statement == null) {
            return;
        }
        try {
            statement.close();
        } catch (SQLException e) {
            Log.w(LomagApplication.APP_TAG, "AddSerialsToInterbranchTransferDocumentProcedure -- close statement failed", e);
        }
    }


}
