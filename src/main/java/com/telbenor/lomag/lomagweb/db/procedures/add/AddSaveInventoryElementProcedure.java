/*
 * Saves one inventory document element through the stored procedure SaveInventoryElement. When
 * serial numbers are given, it then looks up the newest element id recorded for the current user
 * and inserts each serial number under that id. On success a new DocumentElement built from the
 * saved one is handed to SelectedWarehouseData. An SQL error whose message equals the item's id is
 * recorded as too large an amount rather than thrown, and callers read that afterwards through
 * isAmountTooLarge and the getWrongItem accessors.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

public class AddSaveInventoryElementProcedure implements Procedure {
    /**
     * Values are positional, element id then serial text, so they must match the column order of
     * dbo.SerialNumbers.
     */
    private static final String INSERT_SERIAL_NR_STATEMENT = "INSERT INTO dbo.SerialNumbers VALUES (?,?)";

    /**
     * The highest element id for the user is taken as the row just saved, which holds only if no
     * other insert for that user lands between the save and this query.
     */
    private final String GET_INSERTED_ELEMENT_ID_STATEMENT = "SELECT TOP 1 IDElementuRuchuMagazynowego FROM dbo.ElementRuchuMagazynowego WHERE Uzytkownik = ? ORDER BY IDElementuRuchuMagazynowego DESC";
    private DocumentElement docElement;
    private PreparedStatement _statement;
    /**
     * Stays UNKNOWN until executeProcedure runs, so isAmountTooLarge is false before any call.
     */
    private ExecutionResult executionResult = ExecutionResult.UNKNOWN;
    private boolean finishAfter;
    private PreparedStatement _serialStatement;
    private Collection<SerialNumber> serialNrs;
    private PreparedStatement _getIDStatement;
    private Context context;

    public AddSaveInventoryElementProcedure(DocumentElement docElement,
                                            Collection<SerialNumber> serialNrs,
                                            boolean finishAfter,
                                            Context context) {
        this.docElement = docElement;
        this.serialNrs = serialNrs;
        this.finishAfter = finishAfter;
        this.context = context;
    }

    public DocumentElement
    getDocElement() {
        return docElement;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        try {
            // Ten parameters in procedure order: element id, document id, item id, count, unit
            // price, remarks, series number, validation date, an always-null string and user id.
            _statement = connection.prepareStatement("EXEC dbo.SaveInventoryElement ?, ?, ?, ?, ?, ?, ?, ?, ?, ?");
            _statement.setInt(1, docElement.getId());
            _statement.setInt(2, docElement.getDocument().getId());
            _statement.setInt(3, docElement.getItem().getId());
            _statement.setDouble(4, docElement.getCount());
            _statement.setDouble(5, docElement.getUnitPrice());
            // Missing remarks or series numbers are sent as empty strings, not SQL NULL.
            _statement.setString(6, docElement.getRemarks() == null ? "" : docElement.getRemarks());
            _statement.setString(7, docElement.getSeriesNr() == null ? "" : docElement.getSeriesNr());
            // The validation date is rebuilt as java.sql.Date from its millisecond time, and a
            // missing date goes as NULL.
            _statement.setDate(8, docElement.getValidationDate() == null ? null : new Date(docElement.getValidationDate().getTime()));
            _statement.setString(9, null);
            _statement.setInt(10, docElement.getUser().getId());

            Log.i(LomagApplication.APP_TAG, "statement is opened:" + !_statement.isClosed());

            _statement.executeUpdate();
            // Stays 0 if the id lookup returns no row, and the serials are then inserted under 0.
            int id = 0;

            if (serialNrs != null) {
                _getIDStatement = connection.prepareStatement(GET_INSERTED_ELEMENT_ID_STATEMENT);
                // The user here comes from AndroidUserData, not from docElement.getUser().
                _getIDStatement.setInt(1, AndroidUserData.getInstance().getUser(context));

                java.sql.ResultSet resultSet = _getIDStatement.executeQuery();
                if (resultSet.next()) {
                    id = resultSet.getInt("IDElementuRuchuMagazynowego");
                }
                _getIDStatement.close();

                // Each serial gets its own statement, closed after its single insert. An empty
                // collection still runs the id lookup but inserts nothing.
                for (SerialNumber s : serialNrs) {
                    _serialStatement = connection.prepareStatement(INSERT_SERIAL_NR_STATEMENT);
                    _serialStatement.setInt(1, id);
                    _serialStatement.setString(2, s.getSerialNr());
                    _serialStatement.executeUpdate();
                    _serialStatement.close();
                }
            }
            DocumentElement docElement = new DocumentElement(this.docElement);
            SelectedWarehouseData.getInstance().setAddListDocElemet(docElement);
            executionResult = ExecutionResult.OK;
        } catch (SQLException e) {
            // For example, with item id 42 and message "42", the error is swallowed, the result
            // becomes AMOUNT_IS_TOO_LARGE and the method returns null normally.
            if (!e.getMessage().equals("" + docElement.getItem().getId())) { // an error whose message is the item id means the amount is too large
                executionResult = ExecutionResult.EXCEPTION_OCCURRED;
                throw e;
            } else {
                executionResult = ExecutionResult.AMOUNT_IS_TOO_LARGE;
            }
        } finally {
            if (_statement != null) {
                _statement.close();
            }
        }
        return null;
    }

    public boolean isAmountTooLarge() {
        return executionResult == ExecutionResult.AMOUNT_IS_TOO_LARGE;
    }

    public boolean getFinishAfter() {
        return finishAfter;
    }

    /**
     * These accessors read the current element whatever the result was.
     */
    public String getWrongItemId() {
        return "" + docElement.getItem().getId();
    }

    public String getWrongItemName() {
        return docElement.getItem().getName();
    }

    public String getWrongItemBarcode() {
        return docElement.getItem().getBarcode();
    }

    private enum ExecutionResult {
        UNKNOWN, OK, AMOUNT_IS_TOO_LARGE, EXCEPTION_OCCURRED
    }

}
