/*
 * Moves stock from a source article to a destination article through the stored procedure
 * dbo.SaveArticleShiftElement and records the serial numbers involved. When the selected warehouse
 * supports serials, executeProcedure first checks the serials against SelectedWarehouseData and
 * may stop early. It then either calls the procedure once, or once per delivery element, staging
 * each element's id and quantity in the Parameters table under a fresh GUID. The outcome is kept
 * in executionResult and read through the boolean getters, since executeProcedure always returns
 * null.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsWithSerialNrSupport;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * One instance covers one shift; serialNumbers and itemDelivery are replaced while
 * executeProcedure runs, so a second run on the same instance starts from the trimmed lists.
 */
public class SaveArticleShiftElement implements Procedure {
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Stays UNKNOWN until executeProcedure reaches an outcome; each query method below compares
     * against it.
     */
    private ExecutionResult executionResult = ExecutionResult.UNKNOWN;
    /**
     * Run after each per-delivery procedure call to drop the Parameters row staged for it.
     */
    private static final String REMOVE_PARAMETERS_STATEMENT = "DELETE FROM Parameters WHERE (GUID=?)";
    /**
     * Filled only when the matching ExecutionResult is set, so it is meaningful only after the
     * corresponding getter returns true.
     */
    private SerialNumber existingSerialNumber;
    private SerialNumber missingSerialNumber;
    private double amount;
    private String comment;
    private int dstArticleID, srcArticleID, srcDocId, userId;
    // wybrana lokacja na artykule (jesli jest) zeby przeniesc ją do innego artykulu na innej lokacji
    private int dstArticleLocID;
    private List<SerialNumber> serialNumbers;
    private List<DocumentElement> itemDelivery;
    /**
     * Inserts a row keyed by the GUID, and the trailing SELECT returns the new identity as an int,
     * which this class never reads.
     */
    private static final String INSERT_PARAMETERS_STATEMENT = "INSERT INTO Parameters (GUID, IntParam, DecParam) VALUES (?, ?, ?) Select CAST (SCOPE_IDENTITY() AS INT)";

    /**
     * Each run ends in at most one value here; the getters below expose all of them but OK,
     * EXCEPTION_OCCURRED and UNKNOWN.
     */
    private enum ExecutionResult {
        UNKNOWN, OK, AMOUNT_IS_TOO_LARGE, EXCEPTION_OCCURRED, MISSING_SERIAL_NUMBER, SERIAL_NUMBER_EXISTS, SERIAL_NUMBERS_MISMATCH;
    }

    /**
     * The lists are stored as given, not copied, so executeProcedure's changes to itemDelivery
     * entries are visible to the caller.
     */
    public SaveArticleShiftElement(int userId, int srcDocId, int srcArticleID, int dstArticleID, double amount, String comment, int dstArticleLocID, List<SerialNumber> serialNumbers, List<DocumentElement> itemDelivery) {
        this.userId = userId;
        this.srcDocId = srcDocId;
        this.srcArticleID = srcArticleID;
        this.dstArticleID = dstArticleID;
        this.amount = amount;
        this.comment = comment;
        this.dstArticleLocID = dstArticleLocID;
        this.serialNumbers = serialNumbers;
        this.itemDelivery = itemDelivery;
    }

    /**
     * Returns null on every path; an exception is rethrown unless its message is exactly
     * srcArticleID, which becomes AMOUNT_IS_TOO_LARGE. Database writes happen only after all
     * serial checks pass.
     */
    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {
        try {
            // Serial validation runs only for warehouses flagged as supporting serials; otherwise
            // the code goes straight to saving.
            if (SelectedWarehouseData.getInstance().isSupportSerials()) {
                // Only the first AktualnyStan row is read; no row at all throws, which ends as
                // EXCEPTION_OCCURRED.
                ResultSet srcQuantity = connection.prepareStatement(String.format("select SumaIlosci from AktualnyStan where IDTowaru = %d;", srcArticleID)).executeQuery();
                if (!srcQuantity.next())
                    throw new SQLException("I am unable to obtain information about IDTowaru = " + srcArticleID);

                double srcQuantityValue = srcQuantity.getDouble("SumaIlosci");

                ResultSet dstQuantity = connection.prepareStatement(String.format("select SumaIlosci, IDMagazynu from AktualnyStan where IDTowaru = %d;", dstArticleID)).executeQuery();
                if (!dstQuantity.next())
                    throw new SQLException("I am unable to obtain information about IDTowaru = " + dstArticleID);

                double dstQuantityValue = dstQuantity.getDouble("SumaIlosci");
                int dstMagazynId = dstQuantity.getInt("IDMagazynu");

                // Runs before getSerialsForItems is read below, so the checks use whatever map
                // state this call leaves.
                new GetItemsWithSerialNrSupport(null).executeProcedure(connection);

                SelectedWarehouseData selectedWarehouseData = SelectedWarehouseData.getInstance();

                // Rejects shifting stocked goods from an article without serials into one with
                // serials, or from one with serials into a stocked article without them. Example:
                // source quantity 5, source absent from the map, destination present gives
                // SERIAL_NUMBERS_MISMATCH.
                if ((srcQuantityValue > 0 && selectedWarehouseData.getSerialsForItems().containsKey(srcArticleID) == false && selectedWarehouseData.getSerialsForItems().containsKey(dstArticleID)) ||
                        (selectedWarehouseData.getSerialsForItems().containsKey(srcArticleID) && selectedWarehouseData.getSerialsForItems().containsKey(dstArticleID) == false && dstQuantityValue > 0)) {
                    executionResult = ExecutionResult.SERIAL_NUMBERS_MISMATCH;
                    return null;
                }

                // wspolne numery seryjne dla wszystkich artykulow magazynu
                if (selectedWarehouseData.getSerialSupportMode().equals("Global")) {
                    // The item list comes from the destination article's warehouse id; an empty
                    // result throws rather than letting the check pass.
                    ResultSet items = connection.prepareStatement(String.format("select IDTowaru, IDMagazynu from Towar where IDMagazynu = %d;", dstMagazynId)).executeQuery();

                    if (!items.next())
                        throw new SQLException("I am unable to obtain all items for IDMagazynu = " + dstMagazynId);

                    List<Integer> allItemsFromMagazyn = new ArrayList<Integer>();

                    do {
                        allItemsFromMagazyn.add(items.getInt("IDTowaru"));
                    } while (items.next());

                    // Every serial must be listed for the source article, or the run stops with
                    // MISSING_SERIAL_NUMBER; the first failing serial is kept.
                    for (SerialNumber serial : serialNumbers) {
                        if (selectedWarehouseData.getSerialsForItems().containsKey(srcArticleID) && selectedWarehouseData.getSerialsForItems().get(srcArticleID).contains(serial)) {
                            for (Integer itemId : allItemsFromMagazyn) {
                                // A serial listed for any item of the destination warehouse stops
                                // the run when source and destination differ; shifting within the
                                // same article skips this test.
                                if (selectedWarehouseData.getSerialsForItems().containsKey(itemId) && selectedWarehouseData.getSerialsForItems().get(itemId).contains(serial) && srcArticleID != dstArticleID) {
                                    this.existingSerialNumber = serial;
                                    executionResult = ExecutionResult.SERIAL_NUMBER_EXISTS;
                                    return null;
                                }
                            }
                        } else {
                            missingSerialNumber = serial;
                            executionResult = ExecutionResult.MISSING_SERIAL_NUMBER;
                            return null;
                        }
                    }
                } else {
                    // Per-article mode: the serial must belong to the source and must not already
                    // be on the destination article.
                    for (SerialNumber serial : serialNumbers) {
                        if (selectedWarehouseData.getSerialsForItems().containsKey(srcArticleID) && selectedWarehouseData.getSerialsForItems().get(srcArticleID).contains(serial)) {
                            if (selectedWarehouseData.getSerialsForItems().containsKey(dstArticleID) && selectedWarehouseData.getSerialsForItems().get(dstArticleID).contains(serial) && srcArticleID != dstArticleID) {
                                this.existingSerialNumber = serial;
                                executionResult = ExecutionResult.SERIAL_NUMBER_EXISTS;
                                return null;
                            }
                        } else {
                            missingSerialNumber = serial;
                            executionResult = ExecutionResult.MISSING_SERIAL_NUMBER;
                            return null;
                        }
                    }
                }
            }

            // Without delivery elements a single procedure call moves the whole amount instead.
            if (itemDelivery != null && itemDelivery.size() > 0) {
                // Gdy mamy artykuly na lokacjach i jednoczesnie mamy dodane nr seryjne - ustawiamy ilosc dokumentu tak by przy realizacji artykulu - nr seryjne suma ilosci artykulow z nr seryjnymi sie zgadzala
                if (serialNumbers != null && serialNumbers.size() > 0 && itemDelivery != null && itemDelivery.size() > 0) {
                    // Ilosci na parametrach ustawiane na podstawie liczby nr seryjnych dla kazdego elementu dokumentu
                    for (DocumentElement delivery : itemDelivery) {
                        // Quantities are reset so that only counts derived from serials survive
                        // the zero-quantity filter below.
                        delivery.setQuantityEdit(0d);
                    }

                    // Counts serials per document element id. Example: serials on elements 5, 5
                    // and 7 give {5=2, 7=1}.
                    Map<Integer, Integer> documentElementIdsQuantity = new HashMap<Integer, Integer>();

                    for (SerialNumber serialNumber : serialNumbers) {
                        Integer serialNumberQuantity = 0;
                        if (documentElementIdsQuantity.containsKey(serialNumber.getDocElementId()))
                            serialNumberQuantity = documentElementIdsQuantity.get(serialNumber.getDocElementId());

                        documentElementIdsQuantity.put(serialNumber.getDocElementId(), serialNumberQuantity + 1);
                    }


                    Integer deliverySize = itemDelivery.size();
                    // The i-th map key is paired with the i-th existing delivery by position;
                    // HashMap iteration order decides which key lands on which element.
                    for (int i = 0; i < documentElementIdsQuantity.size(); i++) {
                        Integer docElementId = (Integer) documentElementIdsQuantity.keySet().toArray()[i];
                        Integer quantity = documentElementIdsQuantity.get(docElementId);

                        DocumentElement delivery = null;

                        // When there are more distinct element ids than deliveries, the surplus
                        // keys get new DocumentElement objects appended to itemDelivery.
                        if (i + 1 <= deliverySize)
                            delivery = itemDelivery.get(i);

                        if (delivery == null) {
                            delivery = new DocumentElement();
                            delivery.setId(docElementId);
                            delivery.setQuantityEdit(quantity);

                            itemDelivery.add(delivery);
                        } else {
                            delivery.setId(docElementId);
                            delivery.setQuantityEdit(quantity);
                            // Reused elements lose their location, so only id and serial-derived
                            // quantity carry over.
                            delivery.setLocation(null);
                        }
                    }

                    // Elements left at quantity zero, for example ones with no matching serials,
                    // are dropped, and itemDelivery now points to this new list.
                    List<DocumentElement> deliveriesToUse = new LinkedList<>();
                    for (DocumentElement delivery : itemDelivery) {
                        if (delivery.getQuantityEdit() > 0)
                            deliveriesToUse.add(delivery);
                    }

                    itemDelivery = deliveriesToUse;
                }

                // Dla kazdej pozycji dopisujemy do Parameters (GUID, ID elementu, ilosc) i wywolujemy procedure SaveArticleShiftElement
                for (DocumentElement del : itemDelivery) {
                    // The element id is what gets staged in Parameters; deliveries with quantity
                    // zero or below are skipped entirely.
                    double itemDeliveryValue = del.getQuantityEdit();
                    int articleId = del.getId(); // ID element docelowy (dokumentu)
                    if (itemDeliveryValue > 0) {
                        String id = UUID.randomUUID().toString();
                        if (itemDeliveryValue > 0 && articleId > 0) {
                            try {
                                // The Parameters row is written only for a positive id, but the
                                // GUID is still passed to the procedure and deleted afterwards.
                                PreparedStatement preparedStatementParams = connection.prepareStatement(INSERT_PARAMETERS_STATEMENT);
                                preparedStatementParams.setString(1, id);
                                preparedStatementParams.setInt(2, articleId);
                                // new BigDecimal(double) keeps the exact binary value, so 0.1 is
                                // sent as 0.1000000000000000055511151231257827...
                                preparedStatementParams.setBigDecimal(3, new BigDecimal(itemDeliveryValue));
                                preparedStatementParams.executeUpdate();
                            } catch (Exception ex) {
                                Log.e(LomagApplication.APP_TAG, "SaveArticleShiftElement insertParameters " + ex.toString());
                                throw ex;
                            }
                        }
                        CallableStatement callableStatement = connection.prepareCall(String.format(Locale.US, "{call dbo.SaveArticleShiftElement(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}"));
                        callableStatement.setInt(1, 0);
                        // Parameters 1 and 2 are both inputs and outputs; after the call their
                        // integers are the ids under which serial numbers are written.
                        callableStatement.registerOutParameter(1, Types.INTEGER);
                        callableStatement.setInt(2, 0);
                        callableStatement.registerOutParameter(2, Types.INTEGER);
                        callableStatement.setInt(3, srcDocId);
                        callableStatement.setInt(4, srcArticleID);
                        callableStatement.setInt(5, dstArticleID);
                        callableStatement.setBigDecimal(6, new BigDecimal(itemDeliveryValue));
                        callableStatement.setString(7, comment);

                        // obsluga daty waznosci i nr seryjnego
                        String seriesNrToUse = del.getSeriesNr();
                        // Empty series strings are sent as SQL NULL, the same as a missing one.
                        Date validationDateToUse = del.getValidationDate();

                        if (seriesNrToUse != null && !seriesNrToUse.equals("")) {
                            callableStatement.setString(8, seriesNrToUse);
                        } else {
                            callableStatement.setString(8, null);
                        }
                        if (validationDateToUse != null) {
                            // The date goes as a yyyy-MM-dd string while a missing date is bound
                            // as a typed DATE null.
                            callableStatement.setString(9, dateFormatter.format(validationDateToUse));
                        } else {
                            callableStatement.setNull(9, java.sql.Types.DATE);
                        }
                        callableStatement.setInt(10, userId);
                        // Location ids below 1, such as 0, mean no location and are sent as NULL.
                        if (dstArticleLocID < 1) {
                            callableStatement.setNull(11, java.sql.Types.INTEGER);
                        } else {
                            callableStatement.setInt(11, dstArticleLocID);
                        }

                        // The GUID links this call to the Parameters row staged above.
                        callableStatement.setString(12, id);

                        callableStatement.executeUpdate();

                        Collection<SerialNumber> srcArticleSerials = new ArrayList<SerialNumber>();

                        // nr seryjne przypisywane do pozycji wedlug ilosci przesuniecia
                        if (serialNumbers != null && del.getQuantityEdit() <= serialNumbers.size() && del.getQuantityEdit() > 0) {
                            List<SerialNumber> serialNumbersToUse = new ArrayList<>();

                            // Counts matching serials seen so far. Example: quantity 2 with
                            // serials A, B, C on this element and D elsewhere assigns A and B and
                            // leaves [C, D] for later deliveries.
                            int del_idx = 0;
                            for (SerialNumber serial : serialNumbers) {
                                if (del.getId() == serial.getDocElementId()) {
                                    if (del_idx < del.getQuantityEdit()) {
                                        srcArticleSerials.add(serial);
                                    } else {
                                        // nadmiarowe nr seryjne zostaja dla kolejnych pozycji
                                        serialNumbersToUse.add(serial);
                                    }
                                    del_idx++;
                                } else {
                                    serialNumbersToUse.add(serial);
                                }
                            }
                            // Later deliveries see only the serials not yet assigned, in their
                            // original order.
                            serialNumbers = serialNumbersToUse;

                            insertSerialNrs(connection, srcArticleSerials, callableStatement.getInt(1), callableStatement.getInt(2));
                        } else {
                            // When the quantity exceeds the serials left, all remaining serials go
                            // to this element; a null list writes nothing.
                            insertSerialNrs(connection, serialNumbers, callableStatement.getInt(1), callableStatement.getInt(2));
                        }

                        try {
                            // The delete follows the procedure call so the procedure can still
                            // read the staged row.
                            PreparedStatement preparedStatementParams = connection.prepareStatement(REMOVE_PARAMETERS_STATEMENT);
                            preparedStatementParams.setString(1, id);
                            preparedStatementParams.executeUpdate();
                        } catch (Exception ex) {
                            Log.e(LomagApplication.APP_TAG, "SaveArticleShiftElement deleteParameters " + ex.toString());
                            throw ex;
                        }
                    }
                }
            } else {
                // Single-call path: the full amount moves with no series, date or GUID, and any
                // serials are written afterwards.
                CallableStatement callableStatement = connection.prepareCall(String.format(Locale.US, "{call dbo.SaveArticleShiftElement(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}"));
                callableStatement.setInt(1, 0);
                callableStatement.registerOutParameter(1, Types.INTEGER);
                callableStatement.setInt(2, 0);
                callableStatement.registerOutParameter(2, Types.INTEGER);
                callableStatement.setInt(3, srcDocId);
                callableStatement.setInt(4, srcArticleID);
                callableStatement.setInt(5, dstArticleID);
                callableStatement.setBigDecimal(6, new BigDecimal(amount));
                callableStatement.setString(7, comment);
                callableStatement.setString(8, null);
                callableStatement.setNull(9, java.sql.Types.DATE);
                callableStatement.setInt(10, userId);
                if (dstArticleLocID < 1) {
                    callableStatement.setNull(11, java.sql.Types.INTEGER);
                } else {
                    callableStatement.setInt(11, dstArticleLocID);
                }
                callableStatement.setString(12, null);

                callableStatement.executeUpdate();

                insertSerialNrs(connection, serialNumbers, callableStatement.getInt(1), callableStatement.getInt(2));
            }

            // Reached only when no check returned early and no exception escaped.
            executionResult = ExecutionResult.OK;
        } catch (Exception ex) {
            String errorMessage = ex.getMessage();

            // A message equal to the source id, for example "42" for article 42, is treated as an
            // amount-too-large signal and swallowed; any other exception is recorded and rethrown.
            if (!("" + srcArticleID).equals(errorMessage)) {
                executionResult = ExecutionResult.EXCEPTION_OCCURRED;
                throw ex;
            } else
                executionResult = ExecutionResult.AMOUNT_IS_TOO_LARGE;
        }

        return null;
    }

    /**
     * Each serial is inserted twice, once under the new source id and once under the new
     * destination id.
     */
    private void insertSerialNrs(Connection dbConn, Collection<SerialNumber> serialNumbersCollection, int newSrcArticleID, int newDstArticleID) throws SQLException {
        if (serialNumbersCollection != null) {
            try {
                for (SerialNumber serial : serialNumbersCollection) {
                    // The same statement is reused by changing its parameters before the second
                    // execute.
                    PreparedStatement ps = dbConn.prepareStatement("INSERT INTO dbo.SerialNumbers VALUES (?, ?)");
                    ps.setInt(1, newSrcArticleID);
                    ps.setString(2, serial.getSerialNr());
                    ps.executeUpdate();

                    ps.setInt(1, newDstArticleID);
                    ps.setString(2, serial.getSerialNr());
                    ps.executeUpdate();
                }
            } catch (Exception ex) {
                // Errors are only logged: the first failure skips the remaining serials, and the
                // caller still proceeds toward OK.
                Log.e(LomagApplication.APP_TAG, "SaveArticleShiftElement insertSerialNrs " + ex.toString());
            }
        }
    }

    /**
     * Meaningful only after executeProcedure has run; before that the state is UNKNOWN and every
     * query returns false.
     */
    public boolean isAmountTooLarge() {
        return executionResult == ExecutionResult.AMOUNT_IS_TOO_LARGE;
    }

    public boolean isSerialNumberMissing() {
        return executionResult == ExecutionResult.MISSING_SERIAL_NUMBER;
    }

    public SerialNumber getMissingSerialNumber() {
        return missingSerialNumber;
    }

    public SerialNumber getExistingSerialNumber() {
        return this.existingSerialNumber;
    }

    public boolean serialNumberExist() {
        return this.executionResult == ExecutionResult.SERIAL_NUMBER_EXISTS;
    }

    public boolean serialNumbersMismatchOccurred() {
        return this.executionResult == ExecutionResult.SERIAL_NUMBERS_MISMATCH;
    }
}
