/*
 * Records one line of a warehouse document in the SQL Server database and publishes the outcome
 * through SelectedWarehouseData and this object's getters. executeProcedure first checks the
 * entered serial numbers against the serials already in stock. It then writes the line in a way
 * chosen by the current document type: shift rows through dbo.SaveArticleShiftElement for type 27,
 * dbo.SaveElement for types 2 and 10, and dbo.UtworzElement or a direct insert otherwise. Series,
 * expiry date, location and serials are then written onto the row that the private helpers find as
 * this user's newest element. Per-delivery quantities reach the stored procedures through
 * Parameters rows keyed by a fresh GUID, which are deleted after the call.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.utils.LocationMulti;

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
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Carries its inputs in fields and reports results through getters, so each instance serves one
 * executeProcedure call, after which isAmountTooLarge, serialNumberErrorOccurred and
 * getId_getInsertedElement can be read.
 */
public class AddDocumentElementProcedure implements Procedure {

	/**
	 * Clears the Parameters rows written under one GUID once the stored procedure that read them
	 * has run.
	 */
	private static final String REMOVE_PARAMETERS_STATEMENT =
			"DELETE FROM Parameters WHERE (GUID=?)";
	/**
	 * Adds one delivery id and quantity under a GUID and returns the new identity; callers use
	 * executeUpdate and ignore that value.
	 */
	private static final String INSERT_PARAMETERS_STATEMENT =
			"INSERT INTO Parameters (GUID, IntParam, DecParam)" +
					" VALUES (?, ?, ?) " +
					"Select CAST (SCOPE_IDENTITY() AS INT)";

	/**
	 * Computes the realized share of an order in percent over non-service lines, giving 100 when
	 * the ordered sum is 0; ordered 10 and realized 5 yield 50.
	 */
	private static final String UPDATE_PICKING_STATUS_STATEMENT =
			" select case when amount = 0 then 100 else (realized / amount) * 100 end as [Status] from (\n" +
					"select sum(ol.quantity) as amount, sum(dbo.OrderLineRealization(ol.IDOrderLine)) as realized \n" +
					"from orderlines ol inner join Towar t ON t.IDTowaru = ol.IDItem \n" +
					"WHERE ol.IDOrder = ? AND t.Usluga = 0 \n" +
					") Q ";

	/**
	 * Sets the order to the first status whose SetUpAction has the given bit; this class passes 4
	 * when the share reaches 100 and 2 otherwise.
	 */
	private static final String UPDATE_PICKING_STATUS_SET_STATEMENT =
			" UPDATE [Orders] SET IDOrderStatus = (SELECT TOP 1 IDOrderStatus FROM dbo.OrderStatus WHERE (SetUpAction & ?) > 0) WHERE IDOrder = ? ";

	/**
	 * Lists each item and serial pair whose summed Operator times sign(Ilosc) over all movements
	 * is positive, keeping the highest IDSerialNumber per pair; the placeholder is an element id
	 * left out of the sums.
	 */
	private static final String SELECT_ITEMS_SERIAL_CODES =
			"SELECT  el.IDTowaru, sn.Number, max(sn.IDSerialNumber) as IDSerialNumber, t.[UseSerialNumbers] FROM  SerialNumbers sn " +
					"INNER JOIN ElementRuchuMagazynowego el ON sn.IDElementuRuchuMagazynowego = el.IDElementuRuchuMagazynowego " +
					"INNER JOIN RuchMagazynowy r ON el.IDRuchuMagazynowego = r.IDRuchuMagazynowego " +
					"INNER JOIN RodzajRuchuMagazynowego o ON r.IDRodzajuRuchuMagazynowego = o.IDRodzajuRuchuMagazynowego " +
					"INNER JOIN Towar t on t.IDTowaru = el.IDTowaru WHERE el.IDElementuRuchuMagazynowego <> ? GROUP BY el.IDTowaru, Number, t.[UseSerialNumbers] having SUM(r.Operator * sign(el.Ilosc)) > 0";


	/**
	 * Returns deliveries of one item at one warehouse location from StanySzczegolowo at the
	 * current date; the style-103 double CONVERT drops the time part of DataWaznosci, and
	 * insert_mode repeats the MetodaLiczeniaWartosci setting on every row.
	 */
	private static final String SELECT_ITEM_DELIVERY_STATEMENTS =
			"select IDElementuPZ as ID, ilosc as 'Ilosc', NumerSerii, " +
					"(SELECT top 1 [IDSerialNumber] FROM [dbo].[SerialNumbers] sn where sn.Number = NumerSerii order by [IDSerialNumber] desc) as [IDSerialNumber], "  +
					" CONVERT(DateTime, CONVERT(Char, DataWaznosci, 103), 103) as [DataWaznosci], (Select Wartosc FROM dbo.Ustawienia WHERE Nazwa='MetodaLiczeniaWartosci') As 'insert_mode' FROM StanySzczegolowo(getDate()) s where IDWarehouseLocation = ? \n" +
					"and IdTowaru = ? ";

	/**
	 * Gives the serials attached to one element minus those that ZaleznosciPZWZ links to a
	 * movement element with a nonzero Operator; both placeholders receive the same element id.
	 */
	private static final String SELECT_ITEM_SN_STATEMENTS = " SELECT sn.* FROM  SerialNumbers sn WHERE sn.IDElementuRuchuMagazynowego = ? " +
			"EXCEPT SELECT sn.* FROM  SerialNumbers sn " +
			"INNER JOIN ZaleznosciPZWZ pzwz ON pzwz.IDElementuWZ = sn.IDElementuRuchuMagazynowego " +
			"INNER JOIN ElementRuchuMagazynowego e ON e.IDElementuRuchuMagazynowego = sn.IDElementuRuchuMagazynowego " +
			"INNER JOIN RuchMagazynowy r ON e.IDRuchuMagazynowego = r.IDRuchuMagazynowego WHERE pzwz.IDElementuPZ = ? AND r.Operator <> 0 ";

	/**
	 * Ten parameters; the caller registers the second as an INTEGER out parameter.
	 */
	private static final String EXEC_SAVE_WZ_PICKING_STATEMENTS = "call dbo.SaveElement (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Direct insert used for doc type 25 lines that have a location; IDRodzic is always bound to
	 * NULL.
	 */
	private static final String INSERT_NEGATIVE_ELEMENT = "INSERT INTO dbo.ElementRuchuMagazynowego (IDRuchuMagazynowego, IDTowaru, Ilosc, CenaJednostkowa, Uwagi, IDRodzic, Uzytkownik)" +
			" VALUES (?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Writes series and expiry date onto one element row; both may be bound to null.
	 */
	private static final String INSERT_SERIES_NUMBER_AND_EXP_DATE =
			"UPDATE dbo.ElementRuchuMagazynowego SET NumerSerii=?, DataWaznosci=?  WHERE IDElementuRuchuMagazynowego=?";
	/**
	 * Sets only the warehouse location of one element row.
	 */
	private static final String INSERT_LOCATION =
			"UPDATE dbo.ElementRuchuMagazynowego SET IDWarehouseLocation=?" +
					"  WHERE IDElementuRuchuMagazynowego=?";

	/**
	 * Binds the element id and the serial text positionally, so it depends on the column order of
	 * dbo.SerialNumbers.
	 */
	private static final String INSERT_SERIAL_NR_STATEMENT = "INSERT INTO dbo.SerialNumbers VALUES (?,?)";

	/**
	 * Takes the newest element row of a user as the one just written, which holds only while that
	 * user does not insert elsewhere at the same moment.
	 */
	private static final String GET_INSERTED_ELEMENT_ID_STATEMENT =
			"SELECT TOP 1 IDElementuRuchuMagazynowego FROM dbo.ElementRuchuMagazynowego WHERE Uzytkownik = ? ORDER BY IDElementuRuchuMagazynowego DESC";
	/**
	 * Same as above but limited to rows with negative Ilosc, which picks the outgoing row of a
	 * location shift.
	 */
	private static final String GET_INSERTED_ELEMENT_CHANGE_LOCALIZATION_ID_STATEMENT =
			"SELECT TOP 1 IDElementuRuchuMagazynowego FROM dbo.ElementRuchuMagazynowego WHERE Ilosc < 0 and Uzytkownik = ? ORDER BY IDElementuRuchuMagazynowego DESC";

	/**
	 * UNKNOWN stays in place if a non-SQL exception escapes executeProcedure; only OK,
	 * AMOUNT_IS_TOO_LARGE and SERIAL_NUMBER_ERROR can be seen without an exception.
	 */
	private enum ExecutionResult {
		UNKNOWN,
		OK,
		AMOUNT_IS_TOO_LARGE,
		SERIAL_NUMBER_ERROR,
		EXCEPTION_OCCURRED
	};

	/**
	 * Kept per instance since SimpleDateFormat has mutable state; dates reach the database as
	 * yyyy-MM-dd text.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	private DocumentElement docElement;
	/**
	 * Reassigned inside executeProcedure as serials are split across deliveries, so after a call
	 * it no longer holds the caller's collection.
	 */
	private Collection<SerialNumber> serialNrs;
	/**
	 * True when the line adds stock, in which case an entered serial must not exist yet; false
	 * means each serial must already exist.
	 */
	private boolean isAdded;
	private ExecutionResult executionResult = ExecutionResult.UNKNOWN;
	private PreparedStatement getIdStatement;
	private PreparedStatement serialStatement;
	private PreparedStatement insertSeriesStatement;
	private PreparedStatement getSerialsStatement;
	private CallableStatement callStatement;
	private PreparedStatement paramStatement;
	/**
	 * Id of the element row found last by getInsertedElementId or
	 * getInsertedForChangeLocalizationElementId; for multi-row saves it is the final one.
	 */
	private int insertedElementId;
	private Context context;

	/**
	 * Builds the procedure; nothing touches the database until executeProcedure runs.
	 */
	public AddDocumentElementProcedure(DocumentElement docElement, Collection<SerialNumber> serialNrs, boolean isAdded, Context context) {
		this.docElement = docElement;
		this.serialNrs = serialNrs;
		// The adding flag is read from the shared warehouse selection at construction time.
		this.isAdded = SelectedWarehouseData.getInstance().isAdding();
		this.context = context;
	}

	public DocumentElement getDocElement() {
		return docElement;
	}

	public void setDocElement(DocumentElement docElement) {
		this.docElement = docElement;
	}

	/**
	 * Inserts the line straight into ElementRuchuMagazynowego with no parent, logging and
	 * rethrowing any failure; the statement is closed only on success.
	 */
	public void addNegativeDocumentElement(Connection conn, DocumentElement docElement) throws SQLException {
		try {
			PreparedStatement statement = conn.prepareStatement(INSERT_NEGATIVE_ELEMENT);
			statement.setInt(1, docElement.getDocument().getId());
			statement.setInt(2, docElement.getItem().getId());
			statement.setDouble(3, docElement.getCount());
			statement.setDouble(4, docElement.getUnitPrice());
			statement.setString(5, (docElement.getRemarks() == null ? "" : docElement.getRemarks()));
			statement.setNull(6, Types.INTEGER);
			statement.setInt(7, docElement.getUser().getId());
			statement.execute();
			statement.close();

		} catch (Exception ex) {
			Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure - addNegativeDocumentElement " + ex.toString());
			throw ex;
		}
	}

	/**
	 * Valid after executeProcedure; 0 when no row for the user was found.
	 */
	public int getId_getInsertedElement() {
		return insertedElementId;
	}

	public void setId_getInsertedElement(int id) {
		this.insertedElementId = id;
	}

	/**
	 * Returns null in every case; results go to the fields and SelectedWarehouseData. An
	 * SQLException whose message is the item id is absorbed, other SQLExceptions set
	 * EXCEPTION_OCCURRED and are rethrown.
	 */
	@Override
	public Object executeProcedure(Connection conn) throws SQLException {
		// 1 means a branch has already written series, location and serials for its rows; 0 makes
		// the common block after the branches do it for one row.
		int insertFlag = 0;
		try {
			Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure - start");
			// Document type ids select the write path below; 7 skips serial validation.
			int idDocType = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
			// With no serials entered the stock scan is skipped, and the shared serial maps keep
			// their previous content.
			if (serialNrs != null) {
				getSerialsStatement = conn.prepareStatement(SELECT_ITEMS_SERIAL_CODES);
				// No element has id -1, so every movement is counted.
				getSerialsStatement.setInt(1, -1);
				ResultSet set = getSerialsStatement.executeQuery();
				HashSet<Integer> itemsWithSerials = new HashSet<Integer>();
				HashMap<String, Integer> itemForSerials = new HashMap<String, Integer>();
				HashMap<Integer, Set<SerialNumber>> serialsForItems = new HashMap<Integer, Set<SerialNumber>>();
				while (set.next()) {
					if (set.getBoolean("UseSerialNumbers")) {
						SerialNumber serialNumber = new SerialNumber();
						String num = set.getString("Number");
						int itemId = set.getInt("IDTowaru");
						serialNumber.setId(set.getInt("IDSerialNumber"));
						serialNumber.setSerialNr(num);
						itemsWithSerials.add(itemId);
						// Serial text is trimmed and lower-cased for the global lookup, so " AB1"
						// and "ab1" collide; a number seen on two items keeps the item read last.
						itemForSerials.put(num.trim().toLowerCase(), itemId);
						if (serialsForItems.containsKey(itemId)) {
							serialsForItems.get(itemId).add(serialNumber);
						} else {
							Set<SerialNumber> serialNumbers = new HashSet<SerialNumber>();
							serialNumbers.add(serialNumber);
							serialsForItems.put(itemId, serialNumbers);
						}
					}
				}
				getSerialsStatement.close();
				// Published for other screens even when validation then fails.
				SelectedWarehouseData.getInstance().setItemsWithSerialsIds(itemsWithSerials);
				SelectedWarehouseData.getInstance().setItemsForSerials(itemForSerials);
				SelectedWarehouseData.getInstance().setSerialsForItems(serialsForItems);
				// Global mode treats a serial as taken if any item uses it; otherwise only the
				// current item's set is checked, relying on SerialNumber equality.
				boolean globalSerialMode = SelectedWarehouseData.getInstance().getSerialSupportMode().equals("Global");
				try {
					for (SerialNumber serialNumber : serialNrs) {
						boolean exists = false;
						if (globalSerialMode) {
							exists = itemForSerials.containsKey(serialNumber.getSerialNr().trim().toLowerCase());
						} else {
							exists = serialsForItems.containsKey(docElement.getItem().getId()) && serialsForItems.get(docElement.getItem().getId()).contains(serialNumber);
						}
						// Type 7 accepts every serial; the existence test above still runs but has
						// no effect.
						if (idDocType == 7) {
							continue;
						}
						// The first failing serial is stored as the problem serial and the method
						// returns null at once, before any row is written.
						if (isAdded && exists) {
							SelectedWarehouseData.getInstance().setProblemSerial(serialNumber);
							executionResult = ExecutionResult.SERIAL_NUMBER_ERROR;
							return null;
						} else if (!isAdded && !exists) {
							SelectedWarehouseData.getInstance().setProblemSerial(serialNumber);
							executionResult = ExecutionResult.SERIAL_NUMBER_ERROR;
							return null;
						}

					}
				} catch (Exception sex) {
					Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure - SerialNumber " + sex.toString());
					throw sex;
				}
			}
			// Everything below writes rows; any exception is logged and rethrown to the outer
			// handler.
			try {
				Double csum = 0d;
				// Keeps the caller's serial collection, since serialNrs is replaced during the
				// splits below and the original is published at the end.
				Collection<SerialNumber> startSerialNrs = serialNrs;
				int modePWZ = SelectedWarehouseData.getInstance().getModeWzPicking();
				// Type 27 moves stock between locations, each delivery producing one outgoing row
				// with negative Ilosc and one incoming row.
				if (idDocType == 27) {
					int modeMulti = docElement.getModeMulti();
					// Mode 3 takes stock items from the multi-location list and looks up their
					// deliveries at the source location instead of using deliveries picked in the
					// UI.
					if (modeMulti == 3) {
						List<StockItem> stLi = docElement.getItemMultiLocation();
						Location deliveryLocation = docElement.getLocation();
						if (stLi != null && stLi.size() > 0) {
							Iterator<StockItem> itSt = stLi.iterator();
							while (itSt.hasNext()) {
								StockItem myitem = itSt.next();
								// The lot filter is appended only for items with a lot number,
								// which also decides whether a third parameter is bound.
								String query = SELECT_ITEM_DELIVERY_STATEMENTS;
								if (myitem.getLot_number() != null) {
									query += " AND NumerSerii = ? ";
								}
								Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure: " + query);
								paramStatement = conn.prepareStatement(query);
								Log.e(LomagApplication.APP_TAG, "location.getId(): " + deliveryLocation.getId());
								Log.e(LomagApplication.APP_TAG, "item.getId(): " + myitem.getId());
								paramStatement.setInt(1, deliveryLocation.getId());
								paramStatement.setInt(2, myitem.getId());
								if (myitem.getLot_number() != null) {
									paramStatement.setString(3, myitem.getLot_number());
								}
								ResultSet set = paramStatement.executeQuery();
								LinkedList<DocumentElement> deliveriesList = new LinkedList<DocumentElement>();
								serialNrs = new ArrayList<SerialNumber>();
								if (set != null) {
									while (set.next()) {
										DocumentElement pzDocItem = new DocumentElement(context);
										pzDocItem.setId(set.getInt("ID"));
										pzDocItem.setCount(set.getDouble("Ilosc"));
										pzDocItem.setSeriesNr(set.getString("NumerSerii"));
										pzDocItem.setValidationDate(set.getDate("DataWaznosci"));
										// With insert_mode FIFO rows are appended in query order;
										// any other mode prepends them, reversing that order.
										String mode = set.getString("insert_mode");
										pzDocItem.setMode(mode);
										if (mode.equals("FIFO")) deliveriesList.addLast(pzDocItem);
										else deliveriesList.addFirst(pzDocItem);
									}
									set.close();
								}
								paramStatement.close();
								Iterator<DocumentElement> itLi = deliveriesList.iterator();
								while (itLi.hasNext()) {
									DocumentElement elem = itLi.next();
									// A new GUID per delivery keeps its Parameters rows apart from
									// those of other deliveries and calls.
									String strDeliveryId = UUID.randomUUID().toString();
									Double shouldQuantity = 0d;
									try {
										double fquantity = elem.getCount();
										int iId = elem.getId();
										// Deliveries with no quantity or no id write no Parameters
										// row but still call the stored procedure, with quantity
										// 0.
										if (fquantity > 0 && iId > 0) {
											shouldQuantity += fquantity;
											paramStatement = conn.prepareStatement(INSERT_PARAMETERS_STATEMENT);
											paramStatement.setString(1, strDeliveryId);
											paramStatement.setInt(2, iId);
											paramStatement.setBigDecimal(3, new BigDecimal(fquantity));
											paramStatement.executeUpdate();
											paramStatement.close();
										}
									} catch (Exception sex) {
										Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure insertParameters " + sex.toString());
										throw sex;
									}
									String seria;
									Date validationDate;
									try {
										// The first two parameters are registered as INTEGER
										// outputs after being seeded with 0; item id goes into
										// both 4 and 5, and 12 carries the GUID naming the
										// Parameters rows.
										CallableStatement stInsertStatement = conn.prepareCall(
												String.format(Locale.US, "{call dbo.SaveArticleShiftElement(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}"));
										stInsertStatement.setInt(1, 0);
										stInsertStatement.registerOutParameter(1, Types.INTEGER);
										stInsertStatement.setInt(2, 0);
										stInsertStatement.registerOutParameter(2, Types.INTEGER);
										stInsertStatement.setInt(3, docElement.getDocument().getId());
										stInsertStatement.setInt(4, myitem.getId());
										stInsertStatement.setInt(5, myitem.getId());
										// shouldQuantity holds only this delivery's quantity, so
										// each call moves just that delivery.
										stInsertStatement.setBigDecimal(6, new BigDecimal(shouldQuantity));
										stInsertStatement.setString(7, (docElement.getRemarks() == null ? "" : docElement.getRemarks()));
										seria = elem.getSeriesNr();
										validationDate = elem.getValidationDate();
										if (seria != null && !seria.equals("")) {
											stInsertStatement.setString(8, seria);
										} else {
											stInsertStatement.setString(8, null);
										}
										if (validationDate != null) {
											stInsertStatement.setString(9, dateFormatter.format(validationDate));
										} else {
											stInsertStatement.setNull(9, Types.DATE);
										}
										stInsertStatement.setInt(10, docElement.getUser().getId());
										// Mode 3 sends the destination location; when it is set,
										// the source and destination pair is also recorded as the
										// last multi-location move.
										Location location = docElement.getLocationDestination();
										if (location == null || location.getId() == 0) {
											stInsertStatement.setNull(11, Types.INTEGER);
										} else {
											stInsertStatement.setInt(11, location.getId());
											LocationMulti lmulti = new LocationMulti();
											lmulti.setSource(deliveryLocation.getId());
											lmulti.setDestination(location.getId());
											SelectedWarehouseData.getInstance().setAddMultiLocation(lmulti);
										}
										stInsertStatement.setString(12, strDeliveryId);
										stInsertStatement.executeUpdate();
										stInsertStatement.close();
										// The line now describes the item and quantity just moved,
										// so the copy made at the end of this iteration reflects
										// this delivery.
										docElement.setItem(myitem);
										docElement.setCount(shouldQuantity);
										setDocElement(docElement);
									} catch (Exception sex) {
										Log.e(LomagApplication.APP_TAG, "CHANGE_LOCATION_ID - addNegativeDocumentElement " + sex.toString());
										throw sex;
									}
									try {
										paramStatement = conn.prepareStatement(REMOVE_PARAMETERS_STATEMENT);
										paramStatement.setString(1, strDeliveryId);
										paramStatement.executeUpdate();
										paramStatement.close();
									} catch (Exception sex) {
										Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure deleteParameters " + sex.toString());
										throw sex;
									}
									// Collects the delivery's serials not yet consumed by another
									// issue, so only those follow the stock to both new rows.
									paramStatement = conn.prepareStatement(SELECT_ITEM_SN_STATEMENTS);
									Log.e(LomagApplication.APP_TAG, "elem.getId(): " + elem.getId());
									paramStatement.setInt(1, elem.getId());
									paramStatement.setInt(2, elem.getId());
									ResultSet snSet = paramStatement.executeQuery();
									serialNrs = new ArrayList<SerialNumber>();
									if (snSet != null) {
										while (snSet.next()) {
											SerialNumber sn = new SerialNumber();
											sn.setSerialNr(snSet.getString("Number"));
											sn.setId(snSet.getInt("IDSerialNumber"));
											serialNrs.add(sn);
										}
										snSet.close();
									}
									paramStatement.close();
									// The negative row is fetched first and gets series, expiry
									// and serials, then the newest row, the incoming one, gets the
									// same plus the location.
									insertedElementId = getInsertedForChangeLocalizationElementId(conn);
									Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure id_getInsertedElement " + insertedElementId);
									setId_getInsertedElement(insertedElementId);
									insertSeriesForChangeLocalizationStatement(conn, validationDate, seria, insertedElementId);
									insertSerialNrs(conn, serialNrs, insertedElementId);
									insertedElementId = getInsertedElementId(conn);
									Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure id_getInsertedElement " + insertedElementId);
									setId_getInsertedElement(insertedElementId);
									insertSeriesForChangeLocalizationStatement(conn, validationDate, seria, insertedElementId);
									insertLocation(conn, docElement, insertedElementId);
									insertSerialNrs(conn, serialNrs, insertedElementId);
									// A copy is added per delivery, so later edits to docElement
									// do not change entries already in the list.
									DocumentElement delem = new DocumentElement(docElement);
									SelectedWarehouseData.getInstance().setAddListDocElemet(delem);
								}
							}
						}
					} else if (modeMulti <= 0) {
						// Deliveries chosen for the line are used when present; otherwise the line
						// stands in for its own single delivery and hasDeliveries stays false.
						List<DocumentElement> deliveriesList = docElement.getItemDelivery();
						boolean hasDeliveries;
						if (deliveriesList == null || deliveriesList.size() == 0) {
							deliveriesList = new ArrayList<DocumentElement>();
							deliveriesList.add(docElement);
							docElement.setItemDelivery(deliveriesList);
							hasDeliveries = false;
						} else {
							hasDeliveries = true;
						}
						// May replace the delivery list on docElement by one built from the
						// serials, which is why the loop re-reads getItemDelivery rather than
						// using deliveriesList.
						checkItemBySN(hasDeliveries, deliveriesList);

						Location location = docElement.getLocation();
						// The source location is captured before the loop, because each iteration
						// swaps the line's location fields at its end.
						Iterator<DocumentElement> itLi = docElement.getItemDelivery().iterator();
						while (itLi.hasNext()) {
							DocumentElement elem = itLi.next();
							String strDeliveryId = UUID.randomUUID().toString();
							Double shouldQuantity = 0d;
							int iId;
							try {
								double fquantity = elem.getQuantityEdit();
								iId = elem.getId();
								// Quantity comes from getQuantityEdit here, which checkItemBySN
								// sets to the serial count of each delivery.
								if (fquantity > 0 && iId > 0) {
									shouldQuantity += fquantity;
									paramStatement = conn.prepareStatement(INSERT_PARAMETERS_STATEMENT);
									paramStatement.setString(1, strDeliveryId);
									paramStatement.setInt(2, iId);
									paramStatement.setBigDecimal(3, new BigDecimal(fquantity));
									paramStatement.executeUpdate();
									paramStatement.close();
								}
							} catch (Exception sex) {
								Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure insertParameters " + sex.toString());
								throw sex;
							}
							String seria;
							Date validationDate;
							try {
								CallableStatement stInsertStatement = conn.prepareCall(
										String.format(Locale.US, "{call dbo.SaveArticleShiftElement(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}"));
								stInsertStatement.setInt(1, 0);
								stInsertStatement.registerOutParameter(1, Types.INTEGER);
								stInsertStatement.setInt(2, 0);
								stInsertStatement.registerOutParameter(2, Types.INTEGER);
								stInsertStatement.setInt(3, docElement.getDocument().getId());
								stInsertStatement.setInt(4, docElement.getItem().getId());
								stInsertStatement.setInt(5, docElement.getItem().getId());
								stInsertStatement.setBigDecimal(6, new BigDecimal(shouldQuantity));
								stInsertStatement.setString(7, (docElement.getRemarks() == null ? "" : docElement.getRemarks()));
								seria = elem.getSeriesNr();
								validationDate = elem.getValidationDate();
								if (seria != null && !seria.equals("")) {
									stInsertStatement.setString(8, seria);
								} else {
									stInsertStatement.setString(8, null);
								}
								if (validationDate != null) {
									stInsertStatement.setString(9, dateFormatter.format(validationDate));
								} else {
									stInsertStatement.setNull(9, Types.DATE);
								}
								stInsertStatement.setInt(10, docElement.getUser().getId());

								// Unlike mode 3, this path sends the line's own location as
								// parameter 11.
								if (location == null || location.getId() == 0) {
									stInsertStatement.setNull(11, Types.INTEGER);
								} else {
									stInsertStatement.setInt(11, location.getId());
								}
								stInsertStatement.setString(12, strDeliveryId);
								stInsertStatement.executeUpdate();
								stInsertStatement.close();
								// Overwritten per delivery, so after the loop the count is the
								// last delivery's quantity.
								docElement.setCount(shouldQuantity);
							} catch (Exception sex) {
								Log.e(LomagApplication.APP_TAG, "CHANGE_LOCATION_ID - addNegativeDocumentElement " + sex.toString());
								throw sex;
							}
							try {
								paramStatement = conn.prepareStatement(REMOVE_PARAMETERS_STATEMENT);
								paramStatement.setString(1, strDeliveryId);
								paramStatement.executeUpdate();
								paramStatement.close();
							} catch (Exception sex) {
								Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure deleteParameters " + sex.toString());
								throw sex;
							}
							// The outgoing row for this delivery gets series and expiry, then the
							// serials whose getDocElementId matches this delivery.
							if (idDocType == 27) {
								insertedElementId = getInsertedForChangeLocalizationElementId(conn);
								Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure id_getInsertedElement " + insertedElementId);
								setId_getInsertedElement(insertedElementId);
								insertSeriesForChangeLocalizationStatement(conn, validationDate, seria, insertedElementId);
								Collection<SerialNumber> newDeliveryList = new ArrayList<SerialNumber>();
								csum = shouldQuantity;
								// Serials are split only if there are at least as many as the
								// quantity: with quantity 2, delivery id 4 and serials for ids 4,
								// 4, 4 and 9, the first two go to this delivery and the rest stay
								// for later ones.
								if (serialNrs != null && csum <= serialNrs.size() && csum > 0) {
									Collection<SerialNumber> restList = new ArrayList<SerialNumber>();
									Iterator<SerialNumber> siLi = serialNrs.iterator();
									int iserial = 0;
									while (siLi.hasNext()) {
										SerialNumber sn = siLi.next();
										if (iId == sn.getDocElementId()) {
											if (iserial < csum)
												newDeliveryList.add(sn);
											else
												restList.add(sn);
											iserial++;
										} else {
											restList.add(sn);
										}
									}
									serialNrs = restList;
									insertSerialNrs(conn, newDeliveryList, insertedElementId);
								} else
									insertSerialNrs(conn, serialNrs, insertedElementId);

								// The incoming row gets the same series and expiry, plus the
								// location restored onto the line just before writing it.
								insertedElementId = getInsertedElementId(conn);
								Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure id_getInsertedElement " + insertedElementId);
								setId_getInsertedElement(insertedElementId);
								insertSeriesForChangeLocalizationStatement(conn, validationDate, seria, insertedElementId);
								docElement.setLocation(location);
								insertLocation(conn, docElement, insertedElementId);
								if (newDeliveryList.size() > 0)
									insertSerialNrs(conn, newDeliveryList, insertedElementId);
								else
									insertSerialNrs(conn, serialNrs, insertedElementId);
								// Location and destination are swapped so the copied element shows
								// the move from the delivery's location to the target.
								docElement.setLocationDestination(location);
								docElement.setLocation(elem.getLocation());
								DocumentElement delem = new DocumentElement(docElement);
								SelectedWarehouseData.getInstance().setAddListDocElemet(delem);
							}
						}
					}
					// Set for both modes, so the single-row block below never runs for type 27.
					insertFlag = 1;
				} else if ((idDocType == 2 || idDocType == 10 || (idDocType == 2 && modePWZ == 4))) {
					// Types 2 and 10 issue stock through dbo.SaveElement, one call per delivery,
					// after the same delivery fallback as above.
					List<DocumentElement> deliveriesList = docElement.getItemDelivery();
					boolean hasDeliveries;
					if (deliveriesList == null || deliveriesList.size() == 0) {
						deliveriesList = new ArrayList<DocumentElement>();
						deliveriesList.add(docElement);
						docElement.setItemDelivery(deliveriesList);
						hasDeliveries = false;
					} else {
						hasDeliveries = true;
					}
					// True when serials were split over deliveries; false otherwise, carrying the
					// delivery flag through unchanged.
					boolean hasSN = checkItemBySN(hasDeliveries, deliveriesList);

					Iterator<DocumentElement> itLi = docElement.getItemDelivery().iterator();
					while (itLi.hasNext()) {
						DocumentElement elem = itLi.next();
						String strDeliveryId = UUID.randomUUID().toString();
						Double shouldQuantity = 0d;
						int iId;
						try {
							double fquantity = elem.getQuantityEdit();
							iId = elem.getId();
							if (fquantity > 0 && iId > 0) {
								shouldQuantity += fquantity;
								paramStatement = conn.prepareStatement(INSERT_PARAMETERS_STATEMENT);
								paramStatement.setString(1, strDeliveryId);
								paramStatement.setInt(2, iId);
								paramStatement.setBigDecimal(3, new BigDecimal(fquantity));
								paramStatement.executeUpdate();
								paramStatement.close();
							}
						} catch (Exception sex) {
							Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure insertParameters " + sex.toString());
							throw sex;
						}
						String seria;
						Date validationDate;
						try {
							// Out parameter 2 is registered before its seed value is bound; its
							// returned value is read but not kept.
							CallableStatement stInsertStatement = conn.prepareCall(EXEC_SAVE_WZ_PICKING_STATEMENTS);
							stInsertStatement.setInt(1, docElement.getDocument().getId());
							stInsertStatement.registerOutParameter(2, Types.INTEGER);
							stInsertStatement.setInt(2, 0);
							stInsertStatement.setInt(3, docElement.getItem().getId());
							// With serials each call uses the delivery's serial count; without
							// them each call uses the whole line count and passes no GUID.
							stInsertStatement.setBigDecimal(4, new BigDecimal(hasSN ? shouldQuantity : docElement.getCount()));
							stInsertStatement.setDouble(5, docElement.getItem().getPriceFromDoc());
							stInsertStatement.setString(6, (docElement.getRemarks() == null ? "" : docElement.getRemarks()));
							stInsertStatement.setInt(7, docElement.getUser().getId());
							if (hasSN)
								stInsertStatement.setString(8, strDeliveryId);
							else
								stInsertStatement.setString(8, null);
							stInsertStatement.setString(9, null);
							stInsertStatement.setNull(10, Types.INTEGER);
							stInsertStatement.executeUpdate();
							stInsertStatement.getInt(2);
							stInsertStatement.close();
							seria = elem.getSeriesNr();
							validationDate = elem.getValidationDate();
						} catch (Exception sex) {
							Log.e(LomagApplication.APP_TAG, "MODE_WZ_PICKING - EXEC_SAVE_WZ_PICKING_STATEMENTS " + sex.toString());
							throw sex;
						}
						// Quantity used to size the serial split for this delivery's row.
						double iIlosc = (hasSN) ? shouldQuantity : docElement.getCount();
						// The Parameters cleanup runs only when a GUID was passed to the
						// procedure.
						if (hasSN) {
							try {
								paramStatement = conn.prepareStatement(REMOVE_PARAMETERS_STATEMENT);
								paramStatement.setString(1, strDeliveryId);
								paramStatement.executeUpdate();
								paramStatement.close();
							} catch (Exception sex) {
								Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure deleteParameters " + sex.toString());
								throw sex;
							}
						}
						// Each SaveElement call is followed by fixing up the user's newest row, so
						// rows are processed one at a time in delivery order.
						insertedElementId = getInsertedElementId(conn);
						Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure id_getInsertedElement " + insertedElementId);
						setId_getInsertedElement(insertedElementId);
						insertSeriesForChangeLocalizationStatement(conn, validationDate, seria, insertedElementId);
						insertLocation(conn, docElement, insertedElementId);
						Collection<SerialNumber> newDeliveryList = new ArrayList<SerialNumber>();
						// Same split as for type 27: up to the quantity of serials tied to this
						// delivery go to its row and the rest wait; with too few serials all
						// remaining ones go to this row.
						if (serialNrs != null && iIlosc <= serialNrs.size() && iIlosc > 0) {
							Collection<SerialNumber> restList = new ArrayList<SerialNumber>();
							Iterator<SerialNumber> siLi = serialNrs.iterator();
							int iserial = 0;
							while (siLi.hasNext()) {
								SerialNumber sn = siLi.next();
								if (iId == sn.getDocElementId()) {
									if (iserial < iIlosc)
										newDeliveryList.add(sn);
									else
										restList.add(sn);
									iserial++;
								} else {
									restList.add(sn);
								}
							}
							serialNrs = restList;
							insertSerialNrs(conn, newDeliveryList, insertedElementId);
						} else
							insertSerialNrs(conn, serialNrs, insertedElementId);
					}
					// One copy of the line is added after all deliveries, unlike type 27, which
					// adds one per delivery.
					DocumentElement delem = new DocumentElement(docElement);
					SelectedWarehouseData.getInstance().setAddListDocElemet(delem);
					insertFlag = 1;
				} else {
					// As types 2 and 10 never reach this branch, the direct insert is used only
					// for type 25 lines with a location; everything else goes through
					// dbo.UtworzElement.
					if (idDocType != 25 && idDocType != 2 && idDocType != 10 || !hasLocation(docElement)) {
						// The function's return value goes to out parameter 1; the parent argument
						// is NULL and the line's unit price is passed, not the item's document
						// price.
						callStatement = conn.prepareCall("{? = call dbo.UtworzElement ?, ?, ?, ?, ?, ?, ?}");
						callStatement.registerOutParameter(1, Types.INTEGER);
						callStatement.setInt(2, docElement.getDocument().getId());
						callStatement.setInt(3, docElement.getItem().getId());
						callStatement.setDouble(4, docElement.getCount());
						callStatement.setDouble(5, docElement.getUnitPrice());
						callStatement.setString(6, (docElement.getRemarks() == null ? "" : docElement.getRemarks()));
						callStatement.setNull(7, Types.INTEGER);
						callStatement.setInt(8, docElement.getUser().getId());
						callStatement.execute();
						DocumentElement delem = new DocumentElement(docElement);
						SelectedWarehouseData.getInstance().setAddListDocElemet(delem);
					} else {
						addNegativeDocumentElement(conn, docElement);
						DocumentElement delem = new DocumentElement(docElement);
						SelectedWarehouseData.getInstance().setAddListDocElemet(delem);
					}
					// The single row written here still needs series, location and serials, done
					// in the block below.
					insertFlag = 0;
				}
				// Finds the row just written by user and fills series and expiry from the line,
				// the location if the type takes one, and all serials entered.
				if (insertFlag == 0) {
					insertedElementId = getInsertedElementId(conn);
					Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure id_getInsertedElement " + insertedElementId);
					setId_getInsertedElement(insertedElementId);
					insertSeriesStatement(conn, docElement, insertedElementId);
					insertLocation(conn, docElement, insertedElementId);
					insertSerialNrs(conn, serialNrs, insertedElementId);
				}
				// Picking status is recalculated only for type 2 in picking mode 4 with a picking
				// order id above 0.
				int docWzPicking = SelectedWarehouseData.getInstance().getDocWzPicking();
				if (idDocType == 2 && modePWZ == 4 && docWzPicking > 0) {
					paramStatement = conn.prepareStatement(UPDATE_PICKING_STATUS_STATEMENT);
					paramStatement.setInt(1, docWzPicking);
					ResultSet resultSet = paramStatement.executeQuery();
					// A missing row counts as 0 percent, leading to the bit-2 status.
					double status = (resultSet != null && resultSet.next() ? resultSet.getDouble("Status") : 0);
					paramStatement.close();
					// Reaching 100 percent sets the status carrying bit 4; anything less sets the
					// bit-2 status.
					if (status >= 100) {
						paramStatement = conn.prepareStatement(UPDATE_PICKING_STATUS_SET_STATEMENT);
						paramStatement.setInt(1, 4);
						paramStatement.setInt(2, docWzPicking);
						paramStatement.executeUpdate();
						paramStatement.close();
					} else {
						paramStatement = conn.prepareStatement(UPDATE_PICKING_STATUS_SET_STATEMENT);
						paramStatement.setInt(1, 2);
						paramStatement.setInt(2, docWzPicking);
						paramStatement.executeUpdate();
						paramStatement.close();
					}
				}
				// Stores on the item the count as last set by the branch above and republishes the
				// serials the caller entered.
				if (docElement.getItem() != null) {
					docElement.getItem().setItemQuantityWZ(docElement.getCount());
					if (startSerialNrs != null && startSerialNrs.size() > 0) {
						SelectedWarehouseData.getInstance().setSeriesNrList(startSerialNrs);
					}
				}
			} catch (Exception sex) {
				Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure - Exception " + sex.toString());
				throw sex;
			}
			// Reached only when nothing threw and no serial check failed.
			executionResult = ExecutionResult.OK;
		} catch (SQLException exSql) {
			// an error whose message is the item id means the requested amount is too large
			if (docElement.getItem() != null && exSql.getMessage().equals("" + docElement.getItem().getId())) {
				executionResult = ExecutionResult.AMOUNT_IS_TOO_LARGE;
			} else {
				executionResult = ExecutionResult.EXCEPTION_OCCURRED;
				throw exSql;
			}
		} finally {
			// Only callStatement is closed here, which is set only on the UtworzElement path.
			if (callStatement != null) callStatement.close();
			Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure - finished");
		}
		// The serial-check exit returns null earlier, as does the absorbed amount error through
		// this line.
		return null;
	}

	// Spreads the serial numbers over the delivery elements they belong to and sets the quantity taken from each.
	private boolean checkItemBySN(boolean deliveriesList, List<DocumentElement> deliveriesList1) {
		// Works only with serials, deliveries and a positive line count; otherwise the list is
		// left as is and the incoming flag is returned.
		if (serialNrs != null && serialNrs.size() > 0 &&
				deliveriesList1 != null && deliveriesList1.size() > 0 && docElement.getCount() > 0) {
			// Quantities are cleared first so deliveries without matching serials drop out in the
			// filter below.
			for (DocumentElement elemTmp : deliveriesList1) { elemTmp.setQuantityEdit(0d); }
			// Counts serials per delivery id: ids 5, 5 and 8 give 5→2 and 8→1.
			HashMap<Integer, Integer> snGroups = new HashMap<Integer, Integer>();
			Iterator<SerialNumber> siLi = serialNrs.iterator();
			while (siLi.hasNext()) {
				SerialNumber sn = siLi.next();
				int maks = 0;
				if (snGroups.containsKey(sn.getDocElementId()))
					maks = snGroups.get(sn.getDocElementId());
				maks++;
				snGroups.put(sn.getDocElementId(), maks);
			}
			DocumentElement tmpElem, tmpElem2;
			Integer element, maks;
			int index = 0;
			Integer sum = (Integer) deliveriesList1.size();
			int key;
			// The i-th group overwrites the i-th delivery's id and quantity, pairing by position
			// in HashMap key order, not by matching ids.
			while (index < snGroups.size()) {
				key = sum.intValue();
				element = (Integer) snGroups.keySet().toArray()[index];
				maks = snGroups.get(element);
				tmpElem = null;
				// key is the list size taken before this loop, so groups beyond it become new
				// elements appended to the list.
				if (index + 1 <= key)
					tmpElem = deliveriesList1.get(index);
				// With one delivery and groups 5→2 and 8→1, the existing element takes the first
				// key and a new element is appended for the second.
				if (tmpElem == null) {
					tmpElem2 = new DocumentElement();
					tmpElem2.setId(element);
					tmpElem2.setQuantityEdit((double) maks);
					deliveriesList1.add(tmpElem2);
				} else {
					tmpElem.setId(element);
					tmpElem.setQuantityEdit((double) maks);
				}
				index++;
			}
			// Keeps only elements with a positive quantity, dropping deliveries that got no group.
			List<DocumentElement> snList = new LinkedList<DocumentElement>();
			Iterator<DocumentElement> docList = deliveriesList1.iterator();
			DocumentElement elem;
			while (docList.hasNext()) {
				elem = docList.next();
				if (elem.getQuantityEdit() > 0d) snList.add(elem);
			}
			deliveriesList1 = snList;
			// The filtered list replaces the line's deliveries, which the caller then iterates.
			docElement.setItemDelivery(deliveriesList1);
			return true;
		}
		// Without serials the result is whether deliveries were chosen by the user.
		return deliveriesList;
	}

	/**
	 * Set when the database reported an error whose message was the item id.
	 */
	public boolean isAmountTooLarge() {
		return executionResult == ExecutionResult.AMOUNT_IS_TOO_LARGE;
	}

	/**
	 * The offending serial is stored in SelectedWarehouseData as the problem serial.
	 */
	public boolean serialNumberErrorOccurred() {
		return executionResult == ExecutionResult.SERIAL_NUMBER_ERROR;
	}


	/**
	 * Writes the line's series, with blank turned into null, and its expiry date onto one row;
	 * failures are logged and not thrown, so the row stays without them.
	 */
	private void insertSeriesStatement(Connection conn, DocumentElement docElement, int insertedELtmId) throws SQLException {
		try {
			insertSeriesStatement = conn.prepareStatement(INSERT_SERIES_NUMBER_AND_EXP_DATE);
			if (docElement.getSeriesNr() == null || docElement.getSeriesNr().trim().isEmpty())
				insertSeriesStatement.setString(1, null);
			else
				insertSeriesStatement.setString(1, docElement.getSeriesNr());
			if (docElement.getValidationDate() != null)
				insertSeriesStatement.setString(2, dateFormatter.format(docElement.getValidationDate()));
			else
				insertSeriesStatement.setString(2, null);
			insertSeriesStatement.setInt(3, insertedELtmId);
			insertSeriesStatement.executeUpdate();
			insertSeriesStatement.close();
		} catch (Exception ex) {
			Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure insertSeriesStatement " + ex.toString());
		}
	}

	/**
	 * Same write as insertSeriesStatement but with series and date taken from one delivery; errors
	 * are likewise logged only.
	 */
	private void insertSeriesForChangeLocalizationStatement(Connection conn, Date validationDate, String seria, int insertedELtmId) throws SQLException {
		try {
			insertSeriesStatement = conn.prepareStatement(INSERT_SERIES_NUMBER_AND_EXP_DATE);
			if (seria == null || seria.trim().isEmpty())
				insertSeriesStatement.setString(1, null);
			else
				insertSeriesStatement.setString(1, seria);
			if (validationDate != null)
				insertSeriesStatement.setString(2, dateFormatter.format(validationDate));
			else
				insertSeriesStatement.setString(2, null);
			insertSeriesStatement.setInt(3, insertedELtmId);
			insertSeriesStatement.executeUpdate();
			insertSeriesStatement.close();
		} catch (Exception ex) {
			Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure insertSeriesForChangeLocalizationStatement " + ex.toString());
		}
	}

	/**
	 * Returns 0 when the user has no element rows; the statement is closed in finally even if the
	 * query throws.
	 */
	private int getInsertedElementId(Connection conn) throws SQLException {
		getIdStatement = conn.prepareStatement(GET_INSERTED_ELEMENT_ID_STATEMENT);
		try {
			getIdStatement.setInt(1, AndroidUserData.getInstance().getUser(context));
			ResultSet rs = getIdStatement.executeQuery();
			if (rs.next()) {
				return rs.getInt("IDElementuRuchuMagazynowego");
			}
			return 0;
		} finally {
			getIdStatement.close();
		}
	}

	/**
	 * Used for type 27 to reach the outgoing half of a shift, which needs the negative-Ilosc
	 * filter because the incoming row may be newer.
	 */
	private int getInsertedForChangeLocalizationElementId(Connection conn) throws SQLException {
		getIdStatement = conn.prepareStatement(GET_INSERTED_ELEMENT_CHANGE_LOCALIZATION_ID_STATEMENT);
		try {
			getIdStatement.setInt(1, AndroidUserData.getInstance().getUser(context));
			ResultSet rs = getIdStatement.executeQuery();
			if (rs.next()) {
				return rs.getInt("IDElementuRuchuMagazynowego");
			}
			return 0;
		} finally {
			getIdStatement.close();
		}
	}

	/**
	 * A null collection writes nothing; one statement per serial, and the first failure stops the
	 * rest and is only logged.
	 */
	private void insertSerialNrs(Connection conn, Collection<SerialNumber> serialNrs, int insertedELtmId) throws SQLException {
		if (serialNrs != null) {
			try {
				for (SerialNumber serialNumber : serialNrs) {
					serialStatement = conn.prepareStatement(INSERT_SERIAL_NR_STATEMENT);
					serialStatement.setInt(1, insertedELtmId);
					serialStatement.setString(2, serialNumber.getSerialNr());
					serialStatement.executeUpdate();
					serialStatement.close();
				}
			} catch (Exception ex) {
				Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure insertSerialNrs " + ex.toString());
			}
		}
	}

	/**
	 * A location counts only if it exists, its id is not -1 and its code is non-empty.
	 */
	private boolean hasLocation(DocumentElement doc) {
		return doc.getLocation() != null && doc.getLocation().getId() != -1 &&
				doc.getLocation().getCode() != null && !doc.getLocation().getCode().isEmpty();
	}

	/**
	 * Writes a location only for types 1, 11 and 27; mode 3 writes the destination, other modes
	 * the line's location, and any error is logged.
	 */
	private void insertLocation(Connection conn, DocumentElement doc, int insertedELtmId) throws SQLException {
		try {
			if (hasLocation(doc)) {
				int idDocType = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
				if (idDocType == 1 || idDocType == 11 || idDocType == 27)
					try {
						insertSeriesStatement = conn.prepareStatement(INSERT_LOCATION);
						if (doc.getModeMulti() == 3)
							insertSeriesStatement.setInt(1, doc.getLocationDestination().getId());
						else
							insertSeriesStatement.setInt(1, doc.getLocation().getId());
						insertSeriesStatement.setInt(2, insertedELtmId);
						insertSeriesStatement.executeUpdate();
						insertSeriesStatement.close();
					} catch (Exception ex) {
						Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure insertLocation " + ex.toString());
					}
			}
		} catch (Exception ex) {
			Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure insertLocation " + ex.toString());
		}
	}

	/**
	 * Links the new element to stock deliveries at the line's location through
	 * dbo.UtworzZaleznoscPZWZ, one call per delivery chosen by getIDsDocPZ with that delivery's
	 * share.
	 */
	private void insertDependencyPZWZ(Connection conn, DocumentElement docElement, int insertedELtmId) throws SQLException {

		CallableStatement zaleznoscPzWzStatement = conn.prepareCall("{call dbo.UtworzZaleznoscPZWZ (?, ?, ?)}");
		try {
			Location location = docElement.getLocation();
			if (location != null)
				try {
					// Errors while linking are logged, leaving links already created in place.
					List<DocumentElement> wzList = getIDsDocPZ(location, docElement.getCount());
					for (DocumentElement wzElem : wzList) {
						zaleznoscPzWzStatement.setInt(1, wzElem.getId());
						zaleznoscPzWzStatement.setInt(2, insertedELtmId);
						zaleznoscPzWzStatement.setDouble(3, wzElem.getCount());
						zaleznoscPzWzStatement.execute();
					}
				} catch (Exception ex) {
					Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure insertDependencyPZWZ " + ex.toString());
				}
		} catch (Exception ex) {
			Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure insertDependencyPZWZ " + ex.toString());
		}



	}

	/**
	 * Walks the shared delivery list from the end, taking quantities from deliveries at the given
	 * location until the count is covered; errors are logged and what was gathered is returned.
	 */
	private List<DocumentElement> getIDsDocPZ(Location location, double delCount) {
		List<DocumentElement> fullList;
		fullList = SelectedWarehouseData.getInstance().getItemDelivery();
		List<DocumentElement> neededList = new ArrayList();
		if (location != null)
			try {
				DocumentElement elList;
				// Starting from the last entry means the most recently listed deliveries are used
				// first.
				int idx = fullList.size() - 1;
				while (idx >= 0) {
					elList = fullList.get(idx);
					if (hasLocation(elList))
						if ((elList.getLocation()).getId() == location.getId()) {
							DocumentElement docElem = new DocumentElement();
							docElem.setId(elList.getId());
							// Each taken delivery gets the smaller of what is still needed and
							// what it holds.
							double tmpCount = Math.min(delCount, elList.getCount());
							docElem.setCount(tmpCount);
							neededList.add(docElem);
							// A delivery that is fully used reduces the remaining need; one
							// holding more than needed ends the walk. Need 5 with counts 3 then 4
							// gives entries 3 and 2.
							if (elList.getCount() <= delCount) {
								delCount -= tmpCount;
							} else {
								break;
							}
						}
					idx--;
				}
			} catch (Exception ex) {
				Log.e(LomagApplication.APP_TAG, "AddDocumentElementProcedure getIDsDocPZ " + ex.toString());
			}


		return neededList;
	}

}
