/*
 * Saves a batch of document elements through dbo.SaveCorrectionElement and then records serial
 * numbers for them, in one transaction. executeProcedure turns autocommit off and batches one
 * stored-procedure call per element. After running the batch, it reads back the newest element IDs
 * written by the current user and pairs them with the elements by position. For items with serial
 * entries held by SelectedWarehouseData, it queues rows for dbo.SerialNumbers under the paired
 * element ID, then commits. An SQLException rolls everything back, and the finally block closes
 * the statements and restores autocommit.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AddSaveCorrectionElementsProcedure implements Procedure {

    /**
     * TOP (?) is bound to the number of elements; the query relies on the newest IDs of this user
     * being exactly the rows the batch just created.
     */
    private static final String GET_INSERTED_ELEMENT_ID_STATEMENT =  "SELECT TOP (?) IDElementuRuchuMagazynowego " +
                                                                     "FROM dbo.ElementRuchuMagazynowego " +
                                                                     "WHERE Uzytkownik = ? " +
                                                                     "ORDER BY IDElementuRuchuMagazynowego DESC";

    /**
     * Two positional values, element ID then serial text, so the column order of dbo.SerialNumbers
     * decides where each lands.
     */
    private static final String INSERT_SERIAL_NR_STATEMENT = "INSERT INTO dbo.SerialNumbers VALUES (?,?)";

    private Collection<DocumentElement> docElements;

    private PreparedStatement _statement;
    private PreparedStatement _serialStatement;

    private Context context;

    private PreparedStatement _getIDStatement;

    public AddSaveCorrectionElementsProcedure(Collection<DocumentElement> docElements, Context context) {
        this.docElements = docElements;
        this.context = context;
    }

    public Collection<DocumentElement> getDocElements() {
        return docElements;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        boolean isAtLeastOneSerial = false;

        try
        {
            Log.i(LomagApplication.APP_TAG, "AddSaveCorrectionElementsProcedure - start");

            // Turned off first so the elements and their serials are committed together or not at
            // all.
            connection.setAutoCommit(false);

            _statement = connection.prepareStatement("EXEC dbo.SaveCorrectionElement ?, ?, ?, ?, ?, ?, ?, ?, ?, ?");

            _serialStatement = connection.prepareStatement(INSERT_SERIAL_NR_STATEMENT);
            int size = docElements.size();

            for (DocumentElement docElement : docElements) {

                _statement.setInt(1, docElement.getId());
                _statement.setInt(2, docElement.getDocument().getId());
                _statement.setInt(3, docElement.getItem().getId());
                _statement.setDouble(4, docElement.getCount());
                _statement.setDouble(5, docElement.getUnitPrice());
                _statement.setString(6, docElement.getRemarks() == null ? "" : docElement.getRemarks());
                _statement.setString(7, docElement.getSeriesNr() == null ? null : docElement.getSeriesNr());
                // A null date is sent as SQL NULL; otherwise the value is rebuilt as java.sql.Date
                // from its millisecond time.
                _statement.setDate(8, docElement.getValidationDate() == null ? null : new Date(docElement.getValidationDate().getTime()));
                _statement.setString(9, null);
                _statement.setInt(10, docElement.getUser().getId());

                _statement.addBatch();
            }
            _statement.executeBatch();
            // Elements stay uncommitted until the serials are saved, so a failure in the serial
            // step undoes them too.

            _getIDStatement = connection.prepareStatement(GET_INSERTED_ELEMENT_ID_STATEMENT);
            _getIDStatement.setInt(1, size);
            // The lookup only finds the new rows if this user ID matches the one the elements were
            // saved with in argument 10.
            _getIDStatement.setInt(2, AndroidUserData.getInstance().getUser(context));

            ArrayList<Integer> insertedElementsIDs = new ArrayList<>();

            ResultSet rs = _getIDStatement.executeQuery();

            while (rs.next()) {
                // Rows arrive newest first, so this list is the reverse of insertion order.
                insertedElementsIDs.add(rs.getInt("IDElementuRuchuMagazynowego")); //in inverse
            }

            connection.setAutoCommit(false);

            // Counting down from the last index undoes the reversal: with three elements and IDs
            // [105, 104, 103], the first element gets index 2 (103), the second 104 and the third
            // 105. This relies on docElements iterating in the same order both times.
            int counter = docElements.size() - 1;
            for (DocumentElement docElement : docElements) {
                // Only items with an entry in the serials-for-items map are considered, and of
                // those only ones with a non-null inventory set.
                if ((SelectedWarehouseData.getInstance()).getSerialsForItems().containsKey(docElement.getItem().getId())) {

                    Collection<SerialNumber> serialSet =  SelectedWarehouseData.getInstance().getSerialsOnInv().get(docElement.getItem().getId());

                    if(serialSet != null){

                        Set<SerialNumber> serialSetonDB = SelectedWarehouseData.getInstance().getSerialsForItems().get(docElement.getItem().getId());

                        Set<SerialNumber> newSerialsForItem = new HashSet<>(serialSet);
                        Set<Object> serialsToAdd = new HashSet<>();
                        serialsToAdd.addAll(serialSetonDB);

                        serialsToAdd.addAll(newSerialsForItem); // serials to insert

                        // After this, serialSetonDB holds only serials present in both sets, which
                        // the next line takes out of the union.
                        serialSetonDB.retainAll(newSerialsForItem); //previous ones
                        serialsToAdd.removeAll(serialSetonDB);

                        for(Object serialString : serialsToAdd){
                            _serialStatement.setInt(1, insertedElementsIDs.get(counter));
                            _serialStatement.setString(2, ((SerialNumber) serialString).getSerialNr());
                            _serialStatement.addBatch();

                            isAtLeastOneSerial = true;
                        }
                    }
                }
                // Decremented for every element, with or without serials, so positions stay
                // aligned with the ID list.
                counter--;
            }

            // The serial batch runs only if at least one serial was queued.
            if(isAtLeastOneSerial) {
                _serialStatement.executeBatch();
            }
            // Commits both batches; the element rows become permanent only at this point.
            connection.commit();
        }
        catch (SQLException e)
        {
            if (connection != null) {
                // Undoes the element batch as well as any serial rows, since both ran after
                // autocommit was turned off.
                connection.rollback();
            }
            Log.i(LomagApplication.APP_TAG, "AddSaveCorrectionElementsProcedure - error_sound");

            throw e;
        }
        finally
        {
            if (_statement != null) _statement.close();
            if (_serialStatement != null) _serialStatement.close();
            if (_getIDStatement != null) _getIDStatement.close();
            // Restores autocommit even after a failure, so the connection goes back to committing
            // each statement on its own.
            connection.setAutoCommit(true);
            Log.i(LomagApplication.APP_TAG, "AddSaveCorrectionElementsProcedure - finished");
        }

        return null;
    }
}
