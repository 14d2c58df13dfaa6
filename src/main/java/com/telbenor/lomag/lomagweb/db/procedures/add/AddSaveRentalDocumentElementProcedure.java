/*
 * Saves one rental document line through the stored procedure dbo.SaveRentalDocumentElement and
 * then stores its serial numbers. When serials are given, executeProcedure first loads every
 * serial that is still in stock, publishes the lookup maps into the SelectedWarehouseData
 * singleton, and stops if a serial conflicts with the adding or removing mode. Otherwise it binds
 * the 15 call parameters, runs the call, reads the new element id from output parameter 1, and
 * inserts one SerialNumbers row per serial under that id. The outcome is kept in executionResult,
 * which callers read after the call through isAmountTooLarge and serialNumberErrorOccurred, since
 * executeProcedure returns null on every path.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.RentalDocumentLines;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AddSaveRentalDocumentElementProcedure implements Procedure {

    /**
     * Picks the newest RuchMagazynowy row for one user by highest id; only getInsertedElementId
     * uses it.
     */
    private final String GET_INSERTED_RuchMagazynowy_STATEMENT = "SELECT TOP 1 * FROM RuchMagazynowy WHERE IDUzytkownika=? ORDER BY IDRuchuMagazynowego DESC";
    /**
     * Parameter 1 is bound as input -1 and also registered as the INTEGER output that carries back
     * the new element id.
     */
    private static final String Call_SaveRentalDocumentElement_STATEMENT = "{call dbo.SaveRentalDocumentElement (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";

    private CallableStatement _statement;
    private PreparedStatement _serialStatement;
    private PreparedStatement _getIDStatement;
    private PreparedStatement _getSerialsStatement;

    private RentalDocumentLines rentalDocumentLines;
    private boolean isAdded;
    private Collection<SerialNumber> serialNrs;

    private ExecutionResult executionResult = ExecutionResult.UNKNOWN;
    private Context context;

    private static final String INSERT_LOCATION = "UPDATE dbo.ElementRuchuMagazynowego SET IDWarehouseLocation=?  WHERE IDElementuRuchuMagazynowego=?";
    /**
     * No column list, so the values go in table column order: element id, then serial text.
     */
    private static final String INSERT_SERIAL_NR_STATEMENT = "INSERT INTO dbo.SerialNumbers VALUES (?,?)";

    /**
     * Keeps an item/serial pair only when its movements net above zero, with max picking one id
     * per pair; e.g. Operator 1 with Ilosc 2 and Operator -1 with Ilosc 3 give 1 + -1 = 0, so that
     * serial is dropped. The placeholder names one element to leave out.
     */
    private static final String SELECT_ITEMS_SERIAL_CODES = "SELECT " +
            " el.IDTowaru, sn.Number, max(sn.IDSerialNumber) as IDSerialNumber" +
            " FROM  SerialNumbers sn" +
            " INNER JOIN ElementRuchuMagazynowego el ON sn.IDElementuRuchuMagazynowego = el.IDElementuRuchuMagazynowego" +
            " INNER JOIN RuchMagazynowy r ON el.IDRuchuMagazynowego = r.IDRuchuMagazynowego" +
            " INNER JOIN RodzajRuchuMagazynowego o ON r.IDRodzajuRuchuMagazynowego = o.IDRodzajuRuchuMagazynowego" +
            " WHERE el.IDElementuRuchuMagazynowego <> ?" +
            " GROUP BY el.IDTowaru, Number" +
            " having SUM(r.Operator * sign(el.Ilosc)) > 0";

    /**
     * Set from output parameter 1 after a successful call; stays 0 until then.
     */
    private int getInsertedDocumentId;

    /**
     * Meaningful only after executeProcedure; true when the SQLException message equalled the item
     * id.
     */
    public boolean isAmountTooLarge() {
        return executionResult == ExecutionResult.AMOUNT_IS_TOO_LARGE;
    }

    public boolean serialNumberErrorOccurred() {
        return executionResult == ExecutionResult.SERIAL_NUMBER_ERROR;
    }

    /**
     * Stays UNKNOWN until executeProcedure sets it; a runtime exception that is not an
     * SQLException also leaves it unchanged.
     */
    private enum ExecutionResult {
        UNKNOWN,
        OK,
        AMOUNT_IS_TOO_LARGE,
        SERIAL_NUMBER_ERROR,
        EXCEPTION_OCCURRED,
    }

    public int getGetInsertedDocumentId() {
        return getInsertedDocumentId;
    }

    public void setGetInsertedDocumentId(int getInsertedDocumentId) {
        this.getInsertedDocumentId = getInsertedDocumentId;
    }

    /**
     * The adding/removing mode is read from the singleton here, so a later change of mode does not
     * affect this instance.
     */
    public AddSaveRentalDocumentElementProcedure(RentalDocumentLines rentalDocumentLines, Collection<SerialNumber> serialNrs, Context context) {
        this.rentalDocumentLines = rentalDocumentLines;
        this.context = context;
        this.isAdded = SelectedWarehouseData.getInstance().isAdding();
        this.serialNrs = serialNrs;
        checkLength(rentalDocumentLines);
    }

    /**
     * Mutates the caller's object: a 2500-character remark is cut to its first 2000 characters,
     * while null is left as is.
     */
    private void checkLength(RentalDocumentLines rentalDocument){
        if( rentalDocument.get_Remarks() != null && rentalDocument.get_Remarks().length() >2000){
            rentalDocument.set_Remarks(rentalDocument.get_Remarks().substring(0,2000));
        }
    }

    @Override
    public ResultSet executeProcedure(Connection c) throws SQLException {
        try {
            if (serialNrs != null) {
                Log.e(LomagApplication.APP_TAG, "AddSaveRentalDocumentElementProcedure - serialNrs " + serialNrs.size());
                _getSerialsStatement = c.prepareStatement(SELECT_ITEMS_SERIAL_CODES);
                // executeProcedure binds -1 as the element to leave out.
                _getSerialsStatement.setInt(1, -1);
                ResultSet rs = _getSerialsStatement.executeQuery();
                Log.e(LomagApplication.APP_TAG, "AddSaveRentalDocumentElementProcedure - rs.getFetchSize() " + rs.getFetchSize());
                // Item ids that have serials; serial key to item id, where the last row wins if
                // one serial appears under several items; item id to its serial set.
                HashSet<Integer> itemsWithSerialsIds = new HashSet<>();
                HashMap<String, Integer> itemsForSerials = new HashMap<>();
                HashMap<Integer, Set<SerialNumber>> serialsForItems = new HashMap<>();
                while (rs.next()) {
                    SerialNumber serial = new SerialNumber();
                    String nr = rs.getString("Number");
                    int idTowaru = rs.getInt("IDTowaru");
                    serial.setId(rs.getInt("IDSerialNumber"));
                    serial.setSerialNr(nr);
                    itemsWithSerialsIds.add(idTowaru);
                    // Keys are trimmed and lowercased, so " AB1 " and "ab1" count as the same
                    // serial in Global mode.
                    itemsForSerials.put(nr.trim().toLowerCase(), idTowaru);
                    if (!serialsForItems.containsKey(idTowaru)) {
                        Set<SerialNumber> serialNumbers = new HashSet<>();
                        serialNumbers.add(serial);
                        serialsForItems.put(idTowaru, serialNumbers);
                    } else {
                        serialsForItems.get(idTowaru).add(serial);
                    }
                }
                // Published before the check, so the singleton holds these maps even when this
                // call then reports a serial error.
                SelectedWarehouseData.getInstance().setItemsWithSerialsIds(itemsWithSerialsIds);
                SelectedWarehouseData.getInstance().setItemsForSerials(itemsForSerials);
                SelectedWarehouseData.getInstance().setSerialsForItems(serialsForItems);

                // Global mode compares serial text across all items; any other mode checks only
                // this line's item and relies on SerialNumber equality in the HashSet.
                boolean isGlobalMode = SelectedWarehouseData.getInstance().getSerialSupportMode().equals("Global");
                try {
                    // When adding, the serial must not exist yet; when removing, it must exist
                    for (SerialNumber nr : serialNrs) {
                        boolean contains = isGlobalMode ? itemsForSerials.containsKey(nr.getSerialNr().trim().toLowerCase()) : serialsForItems.containsKey(rentalDocumentLines.get_idItem()) && serialsForItems.get(rentalDocumentLines.get_idItem()).contains(nr);
                        // The && parts bind before ||: adding a serial already in stock fails, and
                        // so does removing one that is not in stock; the offending serial is
                        // handed to the singleton.
                        if (isAdded && contains || !isAdded && !contains) {
                            SelectedWarehouseData.getInstance().setProblemSerial(nr);
                            executionResult = ExecutionResult.SERIAL_NUMBER_ERROR;
                            return null;
                        }
                    }
                } catch (Exception e) {
                    Log.e(LomagApplication.APP_TAG, "AddSaveRentalDocumentElementProcedure - SerialNumber " + e.toString());
                }
            }

                Log.e("AddSaveRentalDocumentElementProcedure Call_SaveRentalDocumentElement_STATEMENT ",""+ Call_SaveRentalDocumentElement_STATEMENT);
                _statement = c.prepareCall(Call_SaveRentalDocumentElement_STATEMENT);
                // The output must be registered before executing, so that getInt(1) can read it
                // afterwards.
                _statement.registerOutParameter(1, Types.INTEGER);

                _statement.setInt(1, -1);
                _statement.setInt(2, rentalDocumentLines.get_id_Document());
                _statement.setInt(3, rentalDocumentLines.get_idItem());
                _statement.setDouble(4, rentalDocumentLines.get_Quantity());
                _statement.setDouble(5, rentalDocumentLines.get_net_price());
                _statement.setDouble(6, rentalDocumentLines.get_gross_price());
                _statement.setDouble(7, rentalDocumentLines.get_idVat());
                _statement.setDouble(8, rentalDocumentLines.get_net_deposite());
                _statement.setDouble(9, rentalDocumentLines.get_gross_deposite());

            // Non-positive ids go to the procedure as SQL NULL; the user and location parameters
            // below follow the same rule.
            if (rentalDocumentLines.get_idRentalUnit()<=0) {
                _statement.setNull(10, Types.INTEGER);
            } else {
                _statement.setInt(10, rentalDocumentLines.get_idRentalUnit());
            }

                // Null or empty remarks are sent as an empty string rather than NULL.
                if (TextUtils.isEmpty(rentalDocumentLines.get_Remarks())) {
                    _statement.setString(11, "");
                } else {
                    _statement.setString(11, rentalDocumentLines.get_Remarks());
                }

                if (rentalDocumentLines.get_idUser()<=0) {
                    _statement.setNull(12, Types.INTEGER);
                } else {
                    _statement.setInt(12, rentalDocumentLines.get_idUser());
                }
                if (rentalDocumentLines.get_idWarehouseLocation()<=0) {
                    _statement.setNull(13, Types.INTEGER);
                } else {
                    _statement.setInt(13, rentalDocumentLines.get_idWarehouseLocation());
                }
                // Parameter 14 is always sent as NULL.
                _statement.setString(14, null);

            // A null or empty guid is sent as NULL.
            if (TextUtils.isEmpty(rentalDocumentLines.getGuid())) {
                _statement.setString(15, null);
            } else {
                _statement.setString(15, rentalDocumentLines.getGuid());
            }



                _statement.executeUpdate();
                getInsertedDocumentId = _statement.getInt(1);
                Log.e("AddSaveRentalDocumentElementProcedure registerOutParameter id_getInsertedElement ",""+ getInsertedDocumentId);

                // Serials are written only after the element exists, because each row references
                // its id.
                insertSerialNrs(c,serialNrs,getInsertedDocumentId);

            executionResult = ExecutionResult.OK;
        } catch (SQLException e) {
            // A failure whose message is exactly the item id means the quantity is too large; e.g.
            // item 42 with message "42" sets AMOUNT_IS_TOO_LARGE and returns null instead of
            // throwing.
            if (("" + rentalDocumentLines.get_idItem()).equals(e.getMessage())) {
                executionResult = ExecutionResult.AMOUNT_IS_TOO_LARGE;
                return null;
            } else {
                executionResult = ExecutionResult.EXCEPTION_OCCURRED;
                throw e;
            }
        } finally {
            if (_statement != null) {
                _statement.close();
            }
            Log.e(LomagApplication.APP_TAG, "AddSaveRentalDocumentElementProcedure - finished");
        }
        return null;
    }


    /**
     * Sets the user on movement id_getInsertedElement, then stores as the inserted id the newest
     * movement found for the line's own user.
     */
    private void updateUser(Connection c, int id_getInsertedElement, int id_User) throws SQLException {

            PreparedStatement ps = c.prepareStatement("update RuchMagazynowy set IDUzytkownika = ? where IDRuchuMagazynowego = ?;");
            ps.setInt(1, id_User);
            ps.setInt(2, id_getInsertedElement);
            ps.executeUpdate();

            Log.e("AddSaveRentalDocumentElementProcedure updateUser user.getId() ",""+ id_User);

            int id_getInsertedElement2 = getInsertedElementId(c,rentalDocumentLines.get_idUser());
            Log.e("AddSaveRentalDocumentElementProcedure getInsertedElementId id_getInsertedElement ",""+ id_getInsertedElement2);
            setGetInsertedDocumentId(id_getInsertedElement2);

    }

    /**
     * A null collection inserts nothing. Each serial gets its own statement, and a failure stops
     * the remaining inserts while earlier rows stay; it is logged, not rethrown, so the result
     * still ends as OK.
     */
    private void insertSerialNrs(Connection c, Collection<SerialNumber> serialNrs, int id_getInsertedElement) throws SQLException {

        if (serialNrs != null)  {
           try {
               for (SerialNumber serial : serialNrs) {
                   Log.e(LomagApplication.APP_TAG, "AddSaveRentalDocumentElementProcedure serial.getSerialNr() " + serial.getSerialNr());

                   _serialStatement = c.prepareStatement(INSERT_SERIAL_NR_STATEMENT);

                   _serialStatement.setInt(1, id_getInsertedElement);
                   _serialStatement.setString(2, serial.getSerialNr());
                   _serialStatement.executeUpdate();
                   _serialStatement.close();

              }
           } catch (Exception e) {
               Log.e(LomagApplication.APP_TAG, "AddSaveRentalDocumentElementProcedure insertSerialNrs " + e.toString());
               }

            }
        }

    /**
     * Returns the id of the user's newest movement, or 0 when the user has none.
     */
    private int getInsertedElementId(Connection c, int id_user) throws SQLException {
        _getIDStatement = c.prepareStatement(GET_INSERTED_RuchMagazynowy_STATEMENT);
        _getIDStatement.setInt(1, id_user);
        ResultSet _ids = _getIDStatement.executeQuery();
        if( _ids.next()) {
            return _ids.getInt("IDRuchuMagazynowego");
        }
        return 0;
    }
}
