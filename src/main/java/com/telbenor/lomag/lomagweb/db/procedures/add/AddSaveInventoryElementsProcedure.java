/*
 * Saves a list of inventory elements in one transaction. It queues one SaveInventoryElement call
 * per element as a batch, then reads back as many of the user's newest element ids as elements
 * were queued. It pairs those ids with serial numbers taken from SelectedWarehouseData,
 * batch-inserts the serials and commits. While queuing, it records each item's id, name and
 * barcode, so that an SQL error whose message equals one of those ids can be reported with that
 * item's details. Any other error is rethrown after rollback, and auto-commit is restored in every
 * case.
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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Saves inventory document elements in batches, together with their serial numbers.
 */
public class AddSaveInventoryElementsProcedure implements Procedure {
    private static final String INSERT_SERIAL_NR_STATEMENT = "INSERT INTO dbo.SerialNumbers VALUES (?,?)";

    /**
     * TOP (?) receives the number of queued elements, so the query returns one id per element when
     * no other rows for that user were added meanwhile.
     */
    private final String GET_INSERTED_ELEMENT_ID_STATEMENT = "SELECT TOP (?) IDElementuRuchuMagazynowego FROM dbo.ElementRuchuMagazynowego WHERE Uzytkownik = ? ORDER BY IDElementuRuchuMagazynowego DESC";
    private List<DocumentElement> docElements;
    private CallableStatement _statement;
    private ExecutionResult executionResult = ExecutionResult.UNKNOWN;
    private PreparedStatement _serialStatement;
    private PreparedStatement _getIDStatement;
    private Context context;

    /**
     * Keyed by the decimal item id text that error messages are compared against; repeated items
     * collapse to one key, and the last name and barcode win.
     */
    private HashSet<String> itemsIds = new HashSet<>();
    private HashMap<String, String> idToName = new HashMap<>();
    private HashMap<String, String> idToBarcode = new HashMap<>();
    /**
     * These stay empty strings unless an amount-too-large error is caught.
     */
    private String wrongItemId = "";
    private String wrongItemName = "";
    private String wrongItemBarcode = "";

    public AddSaveInventoryElementsProcedure(List<DocumentElement> docElements,
                                             Context context) {
        this.docElements = docElements;
        this.context = context;
    }

    public List<DocumentElement>
    getDocElement() {
        return docElements;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {
        Log.i(LomagApplication.APP_TAG, "AddSaveInventoryElementsProcedure - started");

        try {
            // With auto-commit off, the element batch, the id lookup and the serial batch commit
            // or roll back together.
            connection.setAutoCommit(false);
            _statement = connection.prepareCall("CALL dbo.SaveInventoryElement ?, ?, ?, ?, ?, ?, ?, ?, ?, ?");
            _serialStatement = connection.prepareStatement("INSERT INTO dbo.SerialNumbers VALUES (?,?)");

            int i = 0;
            ArrayList<ArrayList<DocSerial>> edit_docs_serials = new ArrayList<>();
            for (DocumentElement de : docElements) {
                // Logging only: elements with zero count or price are still queued.
                if (de.getCount() != 0 && de.getUnitPrice() != 0) {
                    Log.i(LomagApplication.APP_TAG, de.getCount() + " " + de.getItem().getName());
                }
                // For example, item id 42 becomes the key "42", the same text the procedure puts
                // in its error message.
                String key = String.format("%d", de.getItem().getId());
                itemsIds.add(key);
                idToName.put(key, de.getItem().getName());
                idToBarcode.put(key, de.getItem().getBarcode());

                _statement.setInt(1, de.getId());
                _statement.setInt(2, de.getDocument().getId());
                _statement.setInt(3, de.getItem().getId());
                _statement.setDouble(4, de.getCount());
                _statement.setDouble(5, de.getUnitPrice());
                _statement.setString(6, de.getRemarks() == null ? "" : de.getRemarks());
                // The batched calls always send NULL for series number and validation date,
                // whatever the element holds.
                _statement.setString(7, null);
                _statement.setDate(8, null);
                _statement.setString(9, null);
                _statement.setInt(10, de.getUser().getId());
                // A list is added for every element, even one without serials, so list position
                // matches queue order for the reversed id lookup below.
                edit_docs_serials.add(new ArrayList<DocSerial>());
                // Serials are added only for elements with a nonzero count whose item id is a key
                // of the shared serial map.
                if (de.getCount() != 0
                        && SelectedWarehouseData.getInstance().getSerialsForItems().containsKey(de.getItem().getId())) {
                    for (SerialNumber s : SelectedWarehouseData.getInstance().getSerialsForItems().get(de.getItem().getId())) {
                        // The 0 is a placeholder; the id actually written comes from the looked-up
                        // id list by position.
                        edit_docs_serials.get(i).add(new DocSerial(0, s.getSerialNr()));
                    }
                }
                i++;
                // A progress line is logged every 100 queued elements.
                if (i % 100 == 0)
                    Log.i(LomagApplication.APP_TAG, "AddSaveInventoryElementsProcedure - i:" + i);
                _statement.addBatch();
            }
            _statement.executeBatch();
            // Elements stay uncommitted until the serials are saved, so a failure in the serial
            // step undoes them too.

            _getIDStatement = connection.prepareStatement(GET_INSERTED_ELEMENT_ID_STATEMENT);
            // i now equals the number of queued elements; for example, 3 elements give TOP (3).
            _getIDStatement.setInt(1, i);
            _getIDStatement.setInt(2, AndroidUserData.getInstance().getUser(context));
            ArrayList<Integer> id = new ArrayList<>();
            java.sql.ResultSet resultSet = _getIDStatement.executeQuery();
            while (resultSet.next()) {
                id.add(resultSet.getInt("IDElementuRuchuMagazynowego"));
            }
            resultSet.close();

            // ids come newest first, so the first element gets the last id
            i = edit_docs_serials.size() - 1;
            // With 3 elements and ids returned as 107, 106, 105, element 0 takes id.get(2)=105 and
            // element 2 takes id.get(0)=107.
            for (ArrayList<DocSerial> ds : edit_docs_serials) {
                for (DocSerial s : ds) {
                    _serialStatement.setInt(1, id.get(i));
                    _serialStatement.setString(2, s.getSerial());
                    _serialStatement.addBatch();
                }
                i--;
            }

            // With no serials queued, this runs an empty batch before the commit.
            _serialStatement.executeBatch();
            connection.commit();

            executionResult = ExecutionResult.OK;
        } catch (SQLException e) {
            // Rollback undoes only uncommitted work. In the serial step it drops the serial batch
            // together with the elements of this batch.
            if (connection != null)
                connection.rollback();
            // For example, message "42" with item 42 among the queued elements fills the
            // wrong-item fields from the maps and ends without rethrowing.
            if (!itemsIds.contains(e.getMessage())) { // an error whose message is an item id means the amount is too large
                executionResult = ExecutionResult.EXCEPTION_OCCURRED;
                throw e;
            } else {
                wrongItemId = e.getMessage();
                wrongItemName = idToName.get(wrongItemId);
                wrongItemBarcode = idToBarcode.get(wrongItemId);
                executionResult = ExecutionResult.AMOUNT_IS_TOO_LARGE;
            }
        } finally {
            if (_statement != null) {
                _statement.close();
            }
            if (_serialStatement != null) {
                _serialStatement.close();
            }
            if (_getIDStatement != null) {
                _getIDStatement.close();
            }
            // Auto-commit is restored after success, after rollback and before a rethrown error
            // leaves the method.
            connection.setAutoCommit(true);
            Log.i(LomagApplication.APP_TAG, "AddSaveInventoryElementsProcedure - finished");
        }
        return null;
    }

    /**
     * Meaningful only after executeProcedure; before it, the result is UNKNOWN and this returns
     * false.
     */
    public boolean isAmountTooLarge() {
        return executionResult == ExecutionResult.AMOUNT_IS_TOO_LARGE;
    }

    public String getWrongItemId() {
        return wrongItemId;
    }

    public String getWrongItemName() {
        return wrongItemName;
    }

    public String getWrongItemBarcode() {
        return wrongItemBarcode;
    }

    private enum ExecutionResult {
        UNKNOWN, OK, AMOUNT_IS_TOO_LARGE, EXCEPTION_OCCURRED
    }

    /**
     * Holds one serial number queued for an element, in the per-element lists built while
     * batching.
     */
    private class DocSerial {
        private int docId;
        private String serial;

        public DocSerial(int docId, String serial) {
            this.docId = docId;
            this.serial = serial;
        }

        public String getSerial() {
            return serial;
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }

        public int getDocId() {
            return docId;
        }

        public void setDocId(int docId) {
            this.docId = docId;
        }
    }
}
