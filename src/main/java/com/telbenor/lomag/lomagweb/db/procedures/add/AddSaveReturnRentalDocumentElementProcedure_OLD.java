/*
 * Saves one rental document line through the stored procedure dbo.SaveRentalDocumentElement and
 * then attaches its serial numbers. executeProcedure first checks each given serial against serial
 * maps held by SelectedWarehouseData. It then writes the line's extra parameters to the Parameters
 * table under the line's GUID, calls the procedure, deletes those rows by GUID and inserts the
 * serials against the element id the call returned. executeProcedure returns null on every path,
 * so callers read the outcome from executionResult through isAmountTooLarge and
 * serialNumberErrorOccurred. Whether the line adds or returns stock is fixed at construction from
 * SelectedWarehouseData.isAdding.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.Param_Data;
import com.telbenor.lomag.lomagweb.db.toobjects.RentalDocumentLines;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Uses when adding rental document elements
 */

public class AddSaveReturnRentalDocumentElementProcedure_OLD implements Procedure{
    /**
     * Returns the newest RuchMagazynowy row for a given user id, ordered by highest
     * IDRuchuMagazynowego; getInsertedElementId reads only that id column.
     */
    private final String GET_INSERTED_RuchMagazynowy_STATEMENT = "SELECT TOP 1 * FROM RuchMagazynowy WHERE IDUzytkownika=? ORDER BY IDRuchuMagazynowego DESC";
    /**
     * Fifteen placeholders; the first is both set to -1 and registered as an INTEGER output, and
     * after the call it holds the id of the saved element.
     */
    private static final String Call_SaveRentalDocumentElement_STATEMENT = "{call dbo.SaveRentalDocumentElement (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
    private static final String INSERT_SERIAL_NR_STATEMENT = "INSERT INTO dbo.SerialNumbers VALUES (?,?)";
    private static final String INSERT_LOCATION = "UPDATE dbo.ElementRuchuMagazynowego SET IDWarehouseLocation=?  WHERE IDElementuRuchuMagazynowego=?";
    /**
     * The rows share the line's GUID so the procedure can be handed that GUID in position 15; they
     * are deleted with REMOVE_PARAMETERS_STATEMENT right after the call.
     */
    private static final String INSERT_PARAMETERS_STATEMENT = "INSERT INTO Parameters (GUID, IntParam, DecParam) VALUES (?, ?, ?)";
    private static final String REMOVE_PARAMETERS_STATEMENT = "DELETE FROM Parameters WHERE (GUID=?)";
    /**
     * Lists, for each item and serial number, the highest serial id among serials where the sum of
     * Operator times the sign of each quantity is above zero; the element given as the parameter
     * is left out.
     */
    private static final String SELECT_ITEMS_SERIAL_CODES = "SELECT "
            + " el.IDTowaru, sn.Number, max(sn.IDSerialNumber) as IDSerialNumber"
            + " FROM  SerialNumbers sn"
            + " INNER JOIN ElementRuchuMagazynowego el ON sn.IDElementuRuchuMagazynowego = el.IDElementuRuchuMagazynowego"
            + " INNER JOIN RuchMagazynowy r ON el.IDRuchuMagazynowego = r.IDRuchuMagazynowego"
            + " INNER JOIN RodzajRuchuMagazynowego o ON r.IDRodzajuRuchuMagazynowego = o.IDRodzajuRuchuMagazynowego"
            + " WHERE el.IDElementuRuchuMagazynowego <> ?"
            + " GROUP BY el.IDTowaru, Number"
            + " having SUM(r.Operator * sign(el.Ilosc)) > 0";
    private PreparedStatement _statement_param;
    private RentalDocumentLines rentalDocumentLines;
    private Collection<SerialNumber> serialNrs;
    private CallableStatement _statement;
    private PreparedStatement _serialStatement;
    private PreparedStatement _getIDStatement;
    private Context context;
    /**
     * Stays UNKNOWN until executeProcedure sets it; the check methods below compare against it.
     */
    private ExecutionResult executionResult = ExecutionResult.UNKNOWN;
    /**
     * When true, each serial must not be known yet; when false, each serial must already be known.
     */
    private boolean isAdded;
    private PreparedStatement _getSerialsStatement;
    /**
     * Filled from the procedure's output parameter and passed as the element id to
     * insertSerialNrs.
     */
    private int getInsertedDocumentId;

    public AddSaveReturnRentalDocumentElementProcedure_OLD(RentalDocumentLines rentalDocumentLines, Collection<SerialNumber> serialNrs, Context context){
        this.rentalDocumentLines = rentalDocumentLines;
        this.context = context;
        // Read once here, so a later change of the adding flag in SelectedWarehouseData does not
        // affect this instance.
        this.isAdded = SelectedWarehouseData.getInstance().isAdding();
        this.serialNrs = serialNrs;
        // Runs before remarks are bound to parameter 11.
        checkLength(rentalDocumentLines);
    }

    /**
     * Needs non-null remarks, since length() is called on them; text over 2000 characters is cut
     * to its first 1999, so 2500 characters become 1999.
     */
    private void checkLength(RentalDocumentLines rentalDocumentLines) {
        if (rentalDocumentLines.get_Remarks().length() > 2000 ) {
            rentalDocumentLines.set_Remarks(rentalDocumentLines.get_Remarks().substring(0, 1999));
        }
    }


    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {
        try{

            // A null collection skips both the duplicate check and insertSerialNrs; an empty one
            // passes the check with no lookups.
            if (serialNrs != null) {
                Log.e(LomagApplication.APP_TAG, "AddSaveReturnRentalDocumentElementProcedure - serialNrs " + serialNrs.size());
                Set<String> selectedItemsWithSerialsIds = new HashSet<String>();
                HashMap<String, Integer> serialsForItems = new HashMap<String, Integer>();
                HashMap<Integer, Set<SerialNumber>> itemsForSerials = new HashMap<Integer, Set<SerialNumber>>();
                SelectedWarehouseData.getInstance().getItemsWithSerialsIds();
                serialsForItems = SelectedWarehouseData.getInstance().getItemsForSerials();
                itemsForSerials = SelectedWarehouseData.getInstance().getSerialsForItems();
                // In Global mode the lookup uses only the serial's trimmed lower-case text, so "
                // ABC1 " is looked up as "abc1" whatever item it belongs to; otherwise only the
                // set kept for this line's item is searched, relying on SerialNumber equality.
                boolean isGlobal = SelectedWarehouseData.getInstance().getSerialSupportMode().equals("Global");
                Log.e(LomagApplication.APP_TAG, "AddSaveReturnRentalDocumentElementProcedure - isGlobal " + isGlobal);
                // check serial number duplication
                try {
                    for (SerialNumber serial : serialNrs) {
                        boolean sSerial;
                        if (isGlobal){
                            sSerial = serialsForItems.containsKey(serial.getSerialNr().trim().toLowerCase());
                        }else{
                            sSerial = itemsForSerials.containsKey(rentalDocumentLines.get_idItem()) &&  itemsForSerials.get(rentalDocumentLines.get_idItem()).contains(serial);
                        }
                        // The first failing serial is stored on SelectedWarehouseData for the
                        // caller and ends the run before any parameter, procedure or serial write.
                        if (isAdded && sSerial){
                            // serial number is occupied
                            SelectedWarehouseData.getInstance().setProblemSerial(serial);
                            executionResult = ExecutionResult.SERIAL_NUMBER_ERROR;
                            return null;
                        }
                        else if (!isAdded && !sSerial){
                            // serial is unexisted in database
                            SelectedWarehouseData.getInstance().setProblemSerial(serial);
                            executionResult = ExecutionResult.SERIAL_NUMBER_ERROR;
                            return null;
                        }
                    }
                } catch (Exception ex) {
                    Log.e(LomagApplication.APP_TAG,"AddSaveReturnRentalDocumentElementProcedure - SerialNumber " + ex.toString());

                }
            }

            // Each parameter's text is parsed to int and double; a parse or SQL failure is logged
            // and stops the remaining parameters, but the procedure is still called.
            try {
                ArrayList<Param_Data> param_dataArrayList= rentalDocumentLines.getParams();
                Log.e(LomagApplication.APP_TAG, "AddSaveReturnRentalDocumentElementProcedure - param_dataArrayList " + param_dataArrayList.size());
                for (int i=0; i< param_dataArrayList.size(); i++) {
                    Param_Data param = param_dataArrayList.get(i);
                    _statement_param = connection.prepareStatement(INSERT_PARAMETERS_STATEMENT);
                    try {
                        _statement_param.setString(1, rentalDocumentLines.getGuid());

                        _statement_param.setInt(2, Integer.parseInt(param.getIntParam()));
                        _statement_param.setDouble(3, Double.parseDouble(param.getDecParam()));

                        _statement_param.executeUpdate();
                    } finally {
                        _statement_param.close();
                    }
                }
            } catch (Exception ex) {
                Log.e(LomagApplication.APP_TAG,"AddSaveReturnRentalDocumentElementProcedure - param_dataArrayList " + ex.toString());
            }

            Log.e("AddSaveReturnRentalDocumentElementProcedure Call_SaveRentalDocumentElement_STATEMENT ", Call_SaveRentalDocumentElement_STATEMENT);
            _statement = connection.prepareCall(Call_SaveRentalDocumentElement_STATEMENT);
            // Position 1 works both ways: -1 goes in, the saved element id comes out.
            _statement.registerOutParameter(1, Types.INTEGER);
            _statement.setInt(1,  -1);
            _statement.setInt(2, rentalDocumentLines.get_id_Document());
            _statement.setInt(3, rentalDocumentLines.get_idItem());
            _statement.setDouble(4, rentalDocumentLines.get_Quantity());
            _statement.setDouble(5, rentalDocumentLines.get_net_price());
            _statement.setDouble(6, rentalDocumentLines.get_gross_price());
            _statement.setDouble(7, rentalDocumentLines.get_idVat());
            _statement.setDouble(8, rentalDocumentLines.get_net_deposite());
            _statement.setDouble(9, rentalDocumentLines.get_gross_deposite());
            // Non-positive ids for rental unit, user and warehouse location are sent as SQL NULL
            // rather than as 0 or -1.
            if (rentalDocumentLines.get_idRentalUnit() <= 0) {
                _statement.setNull(10, Types.INTEGER);
            } else {
                _statement.setInt(10, rentalDocumentLines.get_idRentalUnit());
            }
            if (TextUtils.isEmpty(rentalDocumentLines.get_Remarks())) {
                _statement.setString(11, "");
            } else {
                _statement.setString(11, rentalDocumentLines.get_Remarks());
            }
            if (rentalDocumentLines.get_idUser() <= 0) {
                _statement.setNull(12, Types.INTEGER);
            } else {
                _statement.setInt(12, rentalDocumentLines.get_idUser());
            }
            Log.e(LomagApplication.APP_TAG,"AddSaveReturnRentalDocumentElementProcedure - get_idWarehouseLocation " + rentalDocumentLines.get_idWarehouseLocation());
            if (rentalDocumentLines.get_idWarehouseLocation() <= 0) {
                _statement.setNull(13, Types.INTEGER);
            } else {
                _statement.setInt(13, rentalDocumentLines.get_idWarehouseLocation());
            }
            _statement.setString(14, null);

            // set params
            if (TextUtils.isEmpty(rentalDocumentLines.getGuid())) {
                _statement.setString(15, null);
            } else {
                _statement.setString(15, rentalDocumentLines.getGuid());
            }

            _statement.executeUpdate();

            // Read after executeUpdate, since the output value is only set once the call has run.
            getInsertedDocumentId = _statement.getInt(1);
            Log.e("AddSaveReturnRentalDocumentElementProcedure registerOutParameter id_getInsertedElement ", "" + getInsertedDocumentId);

            // Deletes by the same GUID used when inserting, so all of this line's parameter rows
            // go in one statement.
            String guid = rentalDocumentLines.getGuid();
            // remove params
            _statement_param = connection.prepareStatement(REMOVE_PARAMETERS_STATEMENT);
            try {
                _statement_param.setString(1, guid);
                _statement_param.executeUpdate();
            } finally {
                _statement_param.close();
            }

            // add serial number
            insertSerialNrs(connection, serialNrs, getInsertedDocumentId);

            executionResult = ExecutionResult.OK;

        }catch (SQLException ex){
            // An SQL error whose message is exactly the item id, for example "42" for item 42,
            // becomes AMOUNT_IS_TOO_LARGE and is not rethrown; any other SQL error is marked
            // EXCEPTION_OCCURRED and rethrown.
            if(ex.getMessage().equals("" + rentalDocumentLines.get_idItem())){
                executionResult = ExecutionResult.AMOUNT_IS_TOO_LARGE;
                Log.e(LomagApplication.APP_TAG,"AddSaveReturnRentalDocumentElementProcedure - executionResult " + executionResult);
            }
            else {
                executionResult = ExecutionResult.EXCEPTION_OCCURRED;
                Log.e(LomagApplication.APP_TAG,"AddSaveReturnRentalDocumentElementProcedure - executionResult " + executionResult);
                throw ex;
            }
        } catch (Exception ex){
            Log.e(LomagApplication.APP_TAG,"AddSaveReturnRentalDocumentElementProcedure - Exception " + ex.toString());
            return null;
        }  finally {
            // Only the procedure call statement is closed here; parameter and serial statements
            // close in their own finally blocks.
            if(_statement != null) {
                _statement.close();
            }
            Log.e(LomagApplication.APP_TAG, "AddSaveReturnRentalDocumentElementProcedure - finished");
        }

        return null;
    }

    /**
     * Meaningful only after executeProcedure has run.
     */
    public boolean isAmountTooLarge(){
        return executionResult == ExecutionResult.AMOUNT_IS_TOO_LARGE;
    }

    public boolean serialNumberErrorOccurred(){
        return executionResult == ExecutionResult.SERIAL_NUMBER_ERROR;
    }

    public int getGetInsertedDocumentId() {
        return getInsertedDocumentId;
    }

    public void setGetInsertedDocumentId(int getInsertedDocumentId) {
        this.getInsertedDocumentId = getInsertedDocumentId;
    }
    /**
     * Assigns movement id to userId, then looks up the newest movement for the user id of
     * rentalDocumentLines and stores that movement's id as the inserted id.
     */
    private void updateUser(Connection connection, final int id, final int userId) throws SQLException{

        String update_RuchMagazynowy = "update RuchMagazynowy set IDUzytkownika = ? where IDRuchuMagazynowego = ?;";
        PreparedStatement updateStatement = connection.prepareStatement(update_RuchMagazynowy);
        updateStatement.setInt(1, userId);
        updateStatement.setInt(2, id);
        updateStatement.executeUpdate();

        Log.e("AddSaveReturnRentalDocumentElementProcedure updateUser user.getId() ", "" + userId);
        int id_getInsertedElement = getInsertedElementId(connection, rentalDocumentLines.get_idUser());
        Log.e("AddSaveReturnRentalDocumentElementProcedure getInsertedElementId id_getInsertedElement ", "" + id_getInsertedElement);

        setGetInsertedDocumentId(id_getInsertedElement);
    }

    /**
     * One statement is prepared, run and closed per serial, each linking elementId to the serial
     * text; the first failure is logged and skips the remaining serials without rethrowing.
     */
    private void insertSerialNrs(Connection connection, Collection<SerialNumber> serialNumbers, final int elementId) throws SQLException {

        if (serialNumbers != null){
            try  {
                for(SerialNumber serial : serialNumbers){
                    Log.e(LomagApplication.APP_TAG,"AddSaveReturnRentalDocumentElementProcedure serial.getSerialNr() " + serial.getSerialNr());
                    _serialStatement = connection.prepareStatement(INSERT_SERIAL_NR_STATEMENT);
                    try {
                        _serialStatement.setInt(1, elementId);
                        _serialStatement.setString(2, serial.getSerialNr());
                        _serialStatement.executeUpdate();
                    } finally {
                        _serialStatement.close();
                    }
                }
            }catch (Exception ex) {
                Log.e(LomagApplication.APP_TAG,"AddSaveReturnRentalDocumentElementProcedure insertSerialNrs " + ex.toString());
            }
        }
    }

    /**
     * Returns 0 when the user has no movements.
     */
    private int getInsertedElementId(Connection connection, final int idUser) throws SQLException {

        int id = 0;

        _getIDStatement = connection.prepareStatement(GET_INSERTED_RuchMagazynowy_STATEMENT);
        _getIDStatement.setInt(1, idUser);

        ResultSet rs = _getIDStatement.executeQuery();
        if(rs.next()){
            id = rs.getInt("IDRuchuMagazynowego");
        }

        return id;
    }

    /**
     * UNKNOWN is the starting state; OK is set only after a complete save.
     */
    private enum ExecutionResult {
        UNKNOWN, OK, AMOUNT_IS_TOO_LARGE, SERIAL_NUMBER_ERROR, EXCEPTION_OCCURRED
    }
}
