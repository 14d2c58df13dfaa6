/*
 * Saves one line of a rental return document through the stored procedure
 * dbo.SaveRentalDocumentElement, then attaches serial numbers to the new element and may update
 * the status of the linked rental document. The constructor trims the remarks and reads the adding
 * flag from the SelectedWarehouseData singleton. executeProcedure runs its steps in order: it
 * optionally rebuilds the serial-number lookups held in that singleton, inserts parameter rows
 * under the line's GUID, calls the procedure, and reads the new element id from output parameter
 * 1. It then deletes the parameter rows, inserts the serials, and runs the return/status checks.
 * Callers read the outcome afterwards through isAmountTooLarge, serialNumberErrorOccurred and
 * getGetInsertedDocumentId, because executeProcedure returns null.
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
 * Each instance holds one line, its serials and the results of a single run, so the fields written
 * by executeProcedure describe only the most recent call.
 */
public class AddSaveReturnRentalDocumentElementProcedure implements Procedure {

    /**
     * The getters below compare executionResult against these states to report the outcome of a
     * run.
     */
    private enum ExecutionResult {
        UNKNOWN, OK, AMOUNT_IS_TOO_LARGE, SERIAL_NUMBER_ERROR, EXCEPTION_OCCURRED
    }
    /**
     * Stays UNKNOWN when a non-SQL exception is caught before the success step.
     */
    private ExecutionResult executionResult = ExecutionResult.UNKNOWN;

    /**
     * Fifteen placeholders; the first is both given -1 as input and registered as the INTEGER
     * output that returns the new element id.
     */
    private static final String Call_SaveRentalDocumentElement_STATEMENT =
            "{call dbo.SaveRentalDocumentElement (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
    private static final String INSERT_SERIAL_NR_STATEMENT =
            "INSERT INTO dbo.SerialNumbers VALUES (?,?)";
    /**
     * Picks the single newest warehouse movement of a user, taking the highest IDRuchuMagazynowego
     * as newest.
     */
    private final String
            GET_INSERTED_RuchMagazynowy_STATEMENT = "SELECT TOP 1 * FROM RuchMagazynowy WHERE IDUzytkownika=? ORDER BY IDRuchuMagazynowego DESC";

    /**
     * Given a return document id, follows RentalElementsRelations from its elements to the rent
     * elements and returns each rent document once because of DISTINCT.
     */
    private final static String SaveRentalCheckDocument =
            "SELECT DISTINCT rentEl.IDRuchuMagazynowego, rentDoc.IDRodzajuRuchuMagazynowego FROM [dbo].[RentalElementsRelations] rel " +
                    "INNER JOIN dbo.ElementRuchuMagazynowego retEl ON retEl.IDElementuRuchuMagazynowego = rel.IDReturnElement " +
                    "INNER JOIN dbo.ElementRuchuMagazynowego rentEl ON rentEl.IDElementuRuchuMagazynowego = rel.IDRentElement " +
                    "INNER JOIN dbo.RuchMagazynowy rentDoc ON rentDoc.IDRuchuMagazynowego = rentEl.IDRuchuMagazynowego " +
                    "WHERE retEl.IDRuchuMagazynowego = ? ";
    /**
     * Adds up the quantities on the rent document and subtracts the returned quantities of each
     * rent element; e.g. rented 5 and returned 3 leaves 2 > 0, so Status is 0, while returned 5
     * leaves 0, so Status is 1.
     */
    private final static String SaveRentalCheckStatus =
            "IF (SELECT ISNULL(sum(ilosc), 0) from  (select IDElementuRuchuMagazynowego, ilosc FROM ElementRuchuMagazynowego WHERE IDRuchuMagazynowego = ? " +
                    " UNION ALL  select rent.IDElementuRuchuMagazynowego, -sum(ret.ilosc) as ilosc from dbo.RentalElementsRelations rel " +
                    "  inner join dbo.ElementRuchuMagazynowego rent ON rel.IDRentElement = rent.IDElementuRuchuMagazynowego " +
                    "  inner join dbo.ElementRuchuMagazynowego ret ON rel.IDReturnElement = ret.IDElementuRuchuMagazynowego " +
                    " where rent.IDRuchuMagazynowego = ? " +
                    " group by rent.IDElementuRuchuMagazynowego " +
                    " ) Q ) > 0 SELECT 0 as [Status] ELSE SELECT 1 as [Status] ";
    /**
     * Sets the document status to the first RentalStatus whose SetUpAction has the given bit set;
     * if none matches, the subquery yields NULL.
     */
    private final static String SaveRentalUpdateStatus =
            " UPDATE dbo.RentalDocuments SET IDStatus =  (SELECT TOP 1 [IDRentalStatus] FROM [dbo].[RentalStatus] WHERE ([SetUpAction] & ?) <> 0) WHERE IDDocument = ? ";

    private RentalDocumentLines rentalDocumentLines;
    private boolean isAdded;
    private Context context;
    private Collection<SerialNumber> serialNrs;
    /**
     * Holds the element id from output parameter 1 after a save; updateUser can overwrite it with
     * a movement id instead.
     */
    private int getInsertedDocumentId;

    /**
     * Statement fields are reassigned on every prepare, so each one refers only to the last
     * statement it was given.
     */
    private CallableStatement _statement;
    private PreparedStatement _serialStatement;
    private PreparedStatement _getIDStatement;
    private PreparedStatement _statement_param;
    private PreparedStatement _getSerialsStatement;
    /**
     * Lists serial numbers per item whose signed sum of Operator times sign(quantity) is positive,
     * keeping the highest serial id per item and number; the placeholder excludes one element from
     * that sum.
     */
    private static final String SELECT_ITEMS_SERIAL_CODES =
            "SELECT  el.IDTowaru, sn.Number, max(sn.IDSerialNumber) as IDSerialNumber FROM  SerialNumbers sn " +
                    "INNER JOIN ElementRuchuMagazynowego el ON sn.IDElementuRuchuMagazynowego = el.IDElementuRuchuMagazynowego " +
                    "INNER JOIN RuchMagazynowy r ON el.IDRuchuMagazynowego = r.IDRuchuMagazynowego " +
                    "INNER JOIN RodzajRuchuMagazynowego o ON r.IDRodzajuRuchuMagazynowego = o.IDRodzajuRuchuMagazynowego " +
                    "WHERE el.IDElementuRuchuMagazynowego <> ? " +
                    "GROUP BY el.IDTowaru, Number having SUM(r.Operator * sign(el.Ilosc)) > 0";

    /**
     * Parameter rows exist only around the procedure call: they are inserted before it under the
     * line's GUID and deleted by that GUID after it.
     */
    private static final String INSERT_PARAMETERS_STATEMENT =
            "INSERT INTO Parameters (GUID, IntParam, DecParam) VALUES (?, ?, ?)";
    private static final String INSERT_LOCATION =
            "UPDATE dbo.ElementRuchuMagazynowego SET IDWarehouseLocation=?  WHERE IDElementuRuchuMagazynowego=?";

    private static final String REMOVE_PARAMETERS_STATEMENT =
            "DELETE FROM Parameters WHERE (GUID=?)";



    /**
     * isAdded is captured when the object is built, not when it executes, and the remarks are
     * trimmed at once so the value sent later already fits.
     */
    public AddSaveReturnRentalDocumentElementProcedure(RentalDocumentLines rentalDocumentLines, Collection<SerialNumber> serialNrs, Context context) {
        this.rentalDocumentLines = rentalDocumentLines;
        this.context = context;
        this.isAdded = SelectedWarehouseData.getInstance().isAdding();
        this.serialNrs = serialNrs;
        checkLength(this.rentalDocumentLines);
    }

    private void checkLength(RentalDocumentLines entity) {
        // Remarks longer than 2000 characters are cut to their first 2000. For example, 2500
        // characters become 2000, while exactly 2000 are kept as they are.
        if( entity.get_Remarks().length()>2000){
            entity.set_Remarks(entity.get_Remarks().substring(0,2000));
        }
    }

    /**
     * Works on the caller's connection and never commits or closes it; only the callable statement
     * is closed here.
     */
    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {
        try {

            // get serials for elements which are not full sold
            if (serialNrs != null){
                // The serial lookup is rebuilt only when serials were passed; any failure in it is
                // logged and the save continues.
                Log.e(LomagApplication.APP_TAG, "AddSaveReturnRentalDocumentElementProcedure - serialNrs " + serialNrs.size() );
                Set<Integer> itemsWithSerialsIds = new HashSet<>();
                HashMap<String, Integer> itemsForSerials = new HashMap<>();
                HashMap<Integer, Set<SerialNumber> > serialsForItems = new HashMap<>();
                try {
                    _getSerialsStatement = connection.prepareStatement(SELECT_ITEMS_SERIAL_CODES);
                    // -1 is the element id left out of the stock sum in SELECT_ITEMS_SERIAL_CODES.
                    _getSerialsStatement.setInt(1, -1);
                    ResultSet rs = _getSerialsStatement.executeQuery();

                    Log.e(LomagApplication.APP_TAG, "AddSaveReturnRentalDocumentElementProcedure - rs.getFetchSize() " + rs.getFetchSize() );

                    while (rs.next()) {
                        SerialNumber el = new SerialNumber();
                        String key = rs.getString("Number");
                        int itemId = rs.getInt("IDTowaru");
                        el.setId(rs.getInt("IDSerialNumber"));
                        el.setSerialNr(key);
                        itemsWithSerialsIds.add(itemId);
                        // Keys are normalised, so "AB12 " becomes "ab12"; if the same number
                        // belongs to two items, the later row replaces the earlier item id.
                        itemsForSerials.put(key.trim().toLowerCase(), itemId);
                        // Groups each serial under its item id, creating the set on the first
                        // serial of an item.
                        if(serialsForItems.containsKey(itemId)){
                            serialsForItems.get(itemId).add(el);
                        }else{
                            Set<SerialNumber> list = new HashSet<>();
                            list.add(el);
                            serialsForItems.put(itemId, list);
                        }
                    }
                    // These three calls replace the singleton's earlier lookups with the ones just
                    // built.
                    SelectedWarehouseData.getInstance().setItemsWithSerialsIds(itemsWithSerialsIds);
                    SelectedWarehouseData.getInstance().setItemsForSerials(itemsForSerials);
                    SelectedWarehouseData.getInstance().setSerialsForItems(serialsForItems);

                }catch (Exception e){
                    Log.e(LomagApplication.APP_TAG, "AddSaveReturnRentalDocumentElementProcedure - setSerialsForItems "  + e.toString() );
                }
            }

            // add parameters stuff
            try {
                // A null list or a value that fails to parse throws here, is logged, and skips the
                // remaining parameters without stopping the save.
                ArrayList<Param_Data> param_dataArrayList = rentalDocumentLines.getParams();
                Log.e(LomagApplication.APP_TAG, "AddSaveReturnRentalDocumentElementProcedure - param_dataArrayList " + param_dataArrayList.size());
                for (int i = 0; i < param_dataArrayList.size(); i++) {

                    Param_Data data = param_dataArrayList.get(i);
                    // A new statement is prepared and closed for every parameter row.
                    _statement_param = connection.prepareStatement(INSERT_PARAMETERS_STATEMENT);
                    _statement_param.setString(1, rentalDocumentLines.getGuid());
                    _statement_param.setInt(2, Integer.parseInt(data.getIntParam()));
                    _statement_param.setDouble(3, Double.parseDouble(data.getDecParam()));
                    _statement_param.executeUpdate();
                    _statement_param.close();
                }
            }catch(Exception e){
                Log.e(LomagApplication.APP_TAG, "AddSaveReturnRentalDocumentElementProcedure - param_dataArrayList " + e.toString());
            }

            Log.e("AddSaveReturnRentalDocumentElementProcedure Call_SaveRentalDocumentElement_STATEMENT ", Call_SaveRentalDocumentElement_STATEMENT);
            _statement = connection.prepareCall(Call_SaveRentalDocumentElement_STATEMENT);
            Log.e("AddSaveReturnRentalDocumentElementProcedure get_id_Document ", rentalDocumentLines.get_id_Document() + "");
            Log.e("AddSaveReturnRentalDocumentElementProcedure get_idItem ", rentalDocumentLines.get_idItem() + "");
            Log.e("AddSaveReturnRentalDocumentElementProcedure get_idVat ", rentalDocumentLines.get_idVat() + "");

            // Position 1 is registered as output and also given -1 as input, because the procedure
            // declares it as an in/out parameter.
            _statement.registerOutParameter(1, Types.INTEGER);
            _statement.setInt(1, -1);
            _statement.setInt(2, rentalDocumentLines.get_id_Document()); // id dokumentu
            _statement.setInt(3, rentalDocumentLines.get_idItem()); // id towaru
            _statement.setDouble(4, rentalDocumentLines.get_Quantity()); // ilosc
            _statement.setDouble(5, rentalDocumentLines.get_net_price()); // cena net
            _statement.setDouble(6,rentalDocumentLines.get_gross_price());   // cena brutto
            // Ids of zero or below are sent as SQL NULL; e.g. an idVat of 0 becomes NULL, not 0.
            // The same rule applies to positions 10, 12 and 13.
            if (rentalDocumentLines.get_idVat() <= 0) {
                _statement.setNull(7, Types.INTEGER);
            } else {
                _statement.setInt(7, rentalDocumentLines.get_idVat()); // idvat
            }
            _statement.setDouble(8, rentalDocumentLines.get_net_deposite());  // net deposite
            _statement.setDouble(9, rentalDocumentLines.get_gross_deposite());  // gross deposite
            if (rentalDocumentLines.get_idRentalUnit() <= 0) {
                _statement.setNull(10, Types.INTEGER);
            } else {
                _statement.setInt(10, rentalDocumentLines.get_idRentalUnit());  // id rental unit
            }

            // Empty or null remarks are sent as an empty string, never as NULL.
            if (TextUtils.isEmpty(rentalDocumentLines.get_Remarks())) {
                _statement.setString(11, "");
            } else {
                _statement.setString(11, rentalDocumentLines.get_Remarks());  // remarks
            }

            if (rentalDocumentLines.get_idUser() <= 0) {
                _statement.setNull(12, Types.INTEGER);
            } else {
                _statement.setInt(12, rentalDocumentLines.get_idUser()); // id user
            }

            Log.e(LomagApplication.APP_TAG, "AddSaveReturnRentalDocumentElementProcedure - get_idWarehouseLocation " + rentalDocumentLines.get_idWarehouseLocation());
            if (rentalDocumentLines.get_idWarehouseLocation() <= 0) {
                _statement.setNull(13, Types.INTEGER);
            } else {
                _statement.setInt(13, rentalDocumentLines.get_idWarehouseLocation());
            }


             // Position 14 is always sent as NULL.
             _statement.setString(14, null);

            // An empty GUID is sent as NULL, unlike the remarks.
            if (TextUtils.isEmpty(rentalDocumentLines.getGuid())) {
                _statement.setString(15, null); // guid
            }else{
                _statement.setString(15, rentalDocumentLines.getGuid());  // guid
            }

            _statement.executeUpdate();

            // Reads the output value registered at position 1, which is valid only after the
            // procedure has run.
            int id_getInsertedElement = _statement.getInt(1);
                Log.e("AddSaveReturnRentalDocumentElementProcedure registerOutParameter id_getInsertedElement ", id_getInsertedElement + "");
                setGetInsertedDocumentId(id_getInsertedElement);


            // Deleting after the call keeps the parameter rows present while the procedure runs;
            // it also runs when no rows were inserted.
            _statement_param = connection.prepareStatement(REMOVE_PARAMETERS_STATEMENT);
            _statement_param.setString(1, rentalDocumentLines.getGuid());
            _statement_param.executeUpdate();
            _statement_param.close();

            // Serials are tied to the element id just read; a failed insert is logged and skips
            // the rest of the serials without failing the save.
            insertSerialNrs(connection, serialNrs, getInsertedDocumentId);


            // walidacja jesli to jest dokument zwrotow

                int rentDocumentId = rentalDocumentLines.get_id_Document();
                // The saved line's document id is used as the return document id when looking up
                // the linked rent document.
                PreparedStatement preparedStatement = connection.prepareStatement(SaveRentalCheckDocument);
                preparedStatement.setInt(1, rentDocumentId);

                int updateStatusDocumentId = 0;
                ResultSet rs = preparedStatement.executeQuery();
                // Only the first linked rent document is examined, even if DISTINCT returns
                // several.
                if (rs != null) {
                    if (rs.next()) {
                        // jest to dokument zwrotow wypożyczenia
                        updateStatusDocumentId = rs.getInt("IDRuchuMagazynowego");
                    }
                    rs.close();
                }

                // A value of zero means the line belongs to no rental relation, so the status
                // checks are skipped.
                if (updateStatusDocumentId > 0) {
                    preparedStatement = connection.prepareStatement(SaveRentalCheckStatus);
                    preparedStatement.setInt(1, updateStatusDocumentId);
                    preparedStatement.setInt(2, updateStatusDocumentId);
                    // Stays 0 when no row comes back, which leaves the status unchanged.
                    double newStatus = 0;
                    rs = preparedStatement.executeQuery();
                    if (rs != null) {
                        if (rs.next()) {
                            newStatus = rs.getDouble("Status");
                        }
                        rs.close();
                    }
                    if (newStatus == 1) {
                        preparedStatement = connection.prepareStatement(SaveRentalUpdateStatus);
                        preparedStatement.setInt(1, 8); // bit mask tested against [SetUpAction]
                        preparedStatement.setInt(2, updateStatusDocumentId);
                        preparedStatement.executeUpdate();
                    }

                }

            // Reached only when every step above ran without an uncaught exception.
            executionResult = ExecutionResult.OK;
        } catch (SQLException e) {
                // A SQL error whose message is exactly the item id, e.g. "42" for item 42, means
                // the quantity is too large and is swallowed; any other SQL error is marked and
                // rethrown.
                if (e.getMessage().equals("" + rentalDocumentLines.get_idItem())) {
                executionResult = ExecutionResult.AMOUNT_IS_TOO_LARGE;
                Log.e(LomagApplication.APP_TAG, "AddSaveReturnRentalDocumentElementProcedure - executionResult " + executionResult);
            } else {
                executionResult = ExecutionResult.EXCEPTION_OCCURRED;
                Log.e(LomagApplication.APP_TAG, "AddSaveReturnRentalDocumentElementProcedure - executionResult " + executionResult);
                throw e;
            }
        }catch (Exception e){
                // Other exceptions are only logged, so executionResult keeps its earlier value and
                // the caller sees neither success nor the amount error.
                Log.e(LomagApplication.APP_TAG, "AddSaveReturnRentalDocumentElementProcedure - Exception " +e.toString());
            }

         finally {
            // Runs on every path, including after the rethrow above.
            if(_statement!=null) {
                _statement.close();
            }
            Log.e(LomagApplication.APP_TAG, "AddSaveReturnRentalDocumentElementProcedure - finished");
        }
        // Always null; callers use the getters for the outcome.
        return null;
    }

    /**
     * True only after a run whose SQL error message matched the item id.
     */
    public boolean isAmountTooLarge() {
        return executionResult == ExecutionResult.AMOUNT_IS_TOO_LARGE;
    }

    public boolean serialNumberErrorOccurred() {
        return executionResult == ExecutionResult.SERIAL_NUMBER_ERROR;
    }

    /**
     * Returns the element id from the last save, or 0 before any save.
     */
    public int getGetInsertedDocumentId() {
        return getInsertedDocumentId;
    }

    public void setGetInsertedDocumentId(int getInsertedDocumentId) {
        this.getInsertedDocumentId = getInsertedDocumentId;
    }

    /**
     * Assigns the user to the given movement, then replaces getInsertedDocumentId with that user's
     * newest movement id, found by the user id of the line rather than the idUser argument.
     */
    private void updateUser(Connection connection, int id_getInsertedElement, int idUser) throws SQLException {
        PreparedStatement _updatePS = connection.prepareStatement("update RuchMagazynowy set IDUzytkownika = ? where IDRuchuMagazynowego = ?;");
        _updatePS.setInt(1, idUser);
        _updatePS.setInt(2, id_getInsertedElement);
        _updatePS.executeUpdate();
        Log.e("AddSaveReturnRentalDocumentElementProcedure updateUser user.getId() ", idUser + "");
        int id_getInsertedElementd = getInsertedElementId(connection, rentalDocumentLines.get_idUser());
        Log.e("AddSaveReturnRentalDocumentElementProcedure getInsertedElementId id_getInsertedElement ",id_getInsertedElementd+"");
        setGetInsertedDocumentId(id_getInsertedElementd);
    }

    /**
     * Inserts one row per serial against elementId, preparing and closing a statement for each; a
     * null collection does nothing.
     */
    private void insertSerialNrs(Connection connection, Collection<SerialNumber> serialNrs, int elementId) throws SQLException {
        if (serialNrs != null) {
            try {
                for (SerialNumber serial : serialNrs) {
                    Log.e(LomagApplication.APP_TAG, "AddSaveReturnRentalDocumentElementProcedure serial.getSerialNr() " + serial.getSerialNr());
                    _serialStatement = connection.prepareStatement(INSERT_SERIAL_NR_STATEMENT);
                    _serialStatement.setInt(1, elementId);
                    _serialStatement.setString(2, serial.getSerialNr());
                    _serialStatement.executeUpdate();
                    _serialStatement.close();
                }
            } catch (Exception e) {
                Log.e(LomagApplication.APP_TAG, "AddSaveReturnRentalDocumentElementProcedure insertSerialNrs " + e.toString());
            }
        }
    }

    /**
     * Returns 0 when the user has no movement.
     */
    private int getInsertedElementId(Connection connection, int id_user) throws SQLException {
        _getIDStatement = connection.prepareStatement(GET_INSERTED_RuchMagazynowy_STATEMENT);
        _getIDStatement.setInt(1, id_user);
        ResultSet rs = _getIDStatement.executeQuery();

        int id_getInsertedElement = 0;
        if (rs.next()) {
            id_getInsertedElement = rs.getInt("IDRuchuMagazynowego");
        }
        return id_getInsertedElement;
    }


}
