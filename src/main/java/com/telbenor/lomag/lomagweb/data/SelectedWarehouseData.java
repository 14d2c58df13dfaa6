/*
 * Keeps the state of one warehouse session in a single process-wide object. That state covers the
 * chosen warehouse and user, the document being built and its elements, stock item lookup maps,
 * serial and series number collections, and the integer mode codes and boolean flags. Callers
 * reach it through getInstance and read or replace fields through accessors, so each value is
 * whatever the last setter left until another call changes it. Most accessors only assign or
 * return the field, and getters hand back the stored collection itself, so a caller's change to it
 * is seen by every other caller. Four members do more: getSerialsOnInv creates its map on first
 * read, and the element, multi-location and series setters add to their lists on each call and
 * start a new empty list when given null.
 */
package com.telbenor.lomag.lomagweb.data;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.utils.LocationMulti;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class SelectedWarehouseData {

	/**
	 * Codes meant for the mode field. setMode stores any int without checking it against these
	 * values, and until it is called the field holds 0, which matches none of them.
	 */
	public static final int MODE_ITEMS = 1;
	public static final int MODE_SERIALS = 2;
	public static final int MODE_MULTI_LOCALIZATION = 3;
	public static final int MODE_WZ_PICKING = 4;
	public static final int MODE_DEARCHIVE_ITEM = 5;
	public static final int MODE_MULTI_LOCALIZATION_EDIT = 6;
	public static final int MODE_MULTI_LOCALIZATION_CLOSE = 7;


	/**
	 * Stays null until setSelectedWarehouse is called. Both its getter and its setter write a log
	 * line on every call.
	 */
	private Warehouse selectedWarehouse;
	private int userId;

	private DocumentType currentDocType;
	private Document currentDocument;

	private DocumentElement currentDocElement;
	private ArrayList<DocumentType> documentTypeList;

	/**
	 * Three maps of StockItem keyed by name, by id and by code. Each one is replaced through its
	 * own setter, so nothing in this class keeps the three in step with each other.
	 */
	private HashMap<String,StockItem> itemsFromNames;
	private HashMap<Integer,StockItem> itemsFromIds;

	private HashMap<String,StockItem> itemsFromCodes;

	/**
	 * Holds a single item and is replaced by its setter. It does not add to any of the maps above.
	 */
	private StockItem itemAddedToInv;

	private List<SerialNumber> serialNumbersList;
	/**
	 * Three delivery lists, each replaced as a whole by its own setter. The all list is reached
	 * through getItemAllDelivery and setItemAllDelivery rather than accessors that carry its field
	 * name.
	 */
	private List<DocumentElement> itemDelivery;
	private List<DocumentElement> itemDeliveryBefore;
	private List<DocumentElement> itemDeliveryAll;
	private List<DocumentElement> includedDeliveries;

	/**
	 * Starts null and is created only when getSerialsOnInv first runs, unlike the other maps,
	 * which stay null until they are set.
	 */
	private HashMap<Integer, Collection<SerialNumber>> serialsOnInv;

	private StockItem currentItem;

	private String serialSupportMode;

	private SerialNumber problemSerial;
	/**
	 * Four separate finish flags, all false until set. No method here links one to another, so
	 * setting one leaves the rest unchanged.
	 */
	private boolean isFinish;
	private boolean isFinishAfter;
	private boolean isFinishAfterDocument;
	private boolean isFinishAfterDocumentGlobal;
	private boolean isAdding;
	private boolean isEdit;
	private boolean isReadOnly;

	private boolean isCurrentDocumentEmpty;

	private boolean supportLocation;
	private boolean supportSeries;
	private boolean supportSerials;
	private Location selectedLocation;
	private Warehouse targetWarehouse;
	private List<LocationMulti> locMulti;


	/**
	 * Mode values and the picking document number default to 0 until their setters run.
	 */
	private int mode;
	private int modeWzPicking;
	private int modeAdditional;
	private int modeAdditionalMulti;
	private int code;
	private int docWzPicking;


	private int documentId;
	private String docWzNumerPicking;

	/**
	 * Replaced as a whole by its setter. The series list below is not: its setter adds to what it
	 * already holds.
	 */
	private Collection<SerialNumber> avaliableSerialNrList;
	private Collection<SerialNumber> seriesNrList;

	private Set<Integer> itemsWithSerialsIds;
	private HashMap<String, Integer> itemsForSerials;
	private List<StockItem> itemMultiLocation;

	private HashMap<String, StockItem> itemsArchival;

	private HashMap<Integer, Set<SerialNumber>> serialsForItems;
	private HashMap<Integer, DocumentElement> wasUsedOnInventory;
	private HashMap<Integer, SerialNumber> serialsForInv;

	/**
	 * Null until clearListDocElemet or setAddListDocElemet first runs, so getListDocElemet can
	 * return null before then.
	 */
	private List<DocumentElement> listDocElement;

	private StockItem editedElement;
	private int editedItemPos;
	private int selectLocation;

	private boolean accountMandatory;

	private boolean addWzPicking;

	/**
	 * Two independent flags. Setting one does not change the other.
	 */
	private boolean waitingToSaveDoc;
	private boolean isReadyToSaveDoc;

	/**
	 * A single element exposed as setDocumentToSave and getDocumentToSave. It is a separate field
	 * from currentDocElement, and neither setter updates the other.
	 */
	private DocumentElement documentElement;


	private ArrayList<Warehouse> warehousesList;

	private List<Integer> backgroundDocument;
	private boolean firstTimeAddingItems;

	private boolean sn;

	/**
	 * The explicit false matches the default that Java gives a boolean field.
	 */
	private boolean addingDocumentElementFlag = false;

	/**
	 * Created eagerly during class initialization. Java runs that step once per class loader, so
	 * getInstance returns this one object each time it is called.
	 */
	private static SelectedWarehouseData singleton = new SelectedWarehouseData();

	/**
	 * Being private, the constructor leaves the static field as the only instance.
	 */
	private SelectedWarehouseData() {
	}

	public boolean isAddingDocumentElementFlag() {
		return addingDocumentElementFlag;
	}

	public void setAddingDocumentElementFlag(boolean addingDocumentElementFlag) {
		this.addingDocumentElementFlag = addingDocumentElementFlag;
	}

	public int getDocumentId() {
		return documentId;
	}

	public void setDocumentId(int documentId) {
		this.documentId = documentId;
	}

	public static SelectedWarehouseData getInstance() {
		return singleton;
	}

	public Warehouse getSelectedWarehouse() {
		// String concatenation turns the warehouse into text through its toString on each read. A
		// null warehouse prints as "null".
		Log.i(LomagApplication.APP_TAG, "SelectedWarehouseData - getSelectedWarehouseId: " + selectedWarehouse);
		return selectedWarehouse;
	}

	public void setSelectedWarehouse(Warehouse selectedWarehouse) {
		// The null check comes before getId, so clearing the warehouse with null logs "null"
		// instead of throwing.
		Log.i(LomagApplication.APP_TAG, "SelectedWarehouseData - setSelectedWarehouseId: " + (selectedWarehouse == null ? "null":selectedWarehouse.getId()));
		this.selectedWarehouse = selectedWarehouse;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public ArrayList<DocumentType> getDocumentTypeList() {
		return documentTypeList;
	}

	public void setDocumentTypeList(ArrayList<DocumentType> documentTypeList) {
		this.documentTypeList = documentTypeList;
	}

	public HashMap<String,StockItem> getItemsFromNames() {
		return itemsFromNames;
	}

	public void setItemsFromNames(HashMap<String,StockItem> itemsFromNames) {
		this.itemsFromNames = itemsFromNames;
	}

	public HashMap<Integer,StockItem> getItemsFromIds() {
		return itemsFromIds;
	}

	public void setItemsFromIds(HashMap<Integer,StockItem> itemsFromIds) {
		this.itemsFromIds = itemsFromIds;
	}

	public HashMap<String,StockItem> getItemsFromCodes() {
		return itemsFromCodes;
	}

	public void setItemsFromCodes(HashMap<String,StockItem> itemsFromCodes) {
		this.itemsFromCodes = itemsFromCodes;
	}

	public DocumentType getCurrentDocType() {
		return currentDocType;
	}

	public void setCurrentDocType(DocumentType currentDocType) {
		this.currentDocType = currentDocType;
	}

	public Document getCurrentDocument() {
		return currentDocument;
	}

	public void setCurrentDocument(Document currentDocument) {
		this.currentDocument = currentDocument;
	}

	public ArrayList<Warehouse> getWarehousesList() {
		return warehousesList;
	}

	public void setWarehousesList(ArrayList<Warehouse> warehousesList) {
		this.warehousesList = warehousesList;
	}

	public StockItem getEditedElement() {
		return editedElement;
	}

	public void setEditedElement(StockItem editedElement) {
		this.editedElement = editedElement;
	}

	public HashMap<Integer, DocumentElement> getWasUsedOnInventory() {
		return wasUsedOnInventory;
	}

	public void setWasUsedOnInventory(HashMap<Integer, DocumentElement> wasUsedOnInventory) {
		this.wasUsedOnInventory = wasUsedOnInventory;
	}

	public int getEditedItemPos() {
		return editedItemPos;
	}

	public void setEditedItemPos(int editedItemPos) {
		this.editedItemPos = editedItemPos;
	}

	public StockItem getItemAddedToInv() {
		return itemAddedToInv;
	}

	public void setItemAddedToInv(StockItem itemAddedToInv) {
		this.itemAddedToInv = itemAddedToInv;
	}

	public boolean isReadyToSaveDoc() {
		return isReadyToSaveDoc;
	}

	public void setIsReadyToSaveDoc(boolean isReadyToSaveDoc) {
		this.isReadyToSaveDoc = isReadyToSaveDoc;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public List<DocumentElement> getItemDelivery() {
		return itemDelivery;
	}

	public void setItemDelivery(List<DocumentElement> itemDelivery) {
		this.itemDelivery = itemDelivery;
	}

	public List<DocumentElement> getItemDeliveryBefore() {
		return itemDeliveryBefore;
	}
	public void setItemDeliveryBefore(List<DocumentElement> itemDeliveryBefore) {
		this.itemDeliveryBefore = itemDeliveryBefore;
	}

	public List<DocumentElement> getItemAllDelivery() {
		return itemDeliveryAll;
	}
	public void setItemAllDelivery(List<DocumentElement> itemDeliveryAll) {
		this.itemDeliveryAll = itemDeliveryAll;
	}

	public List<SerialNumber> getSerialNumbersList() {
		return serialNumbersList;
	}

	public void setSerialNumbersList(List<SerialNumber> serialNumbersList) {
		this.serialNumbersList = serialNumbersList;
	}

	public DocumentElement getCurrentDocElement() {
		return currentDocElement;
	}

	public void setCurrentDocElement(DocumentElement currentDocElement) {
		this.currentDocElement = currentDocElement;
	}

	public Collection<SerialNumber> getAvaliableSerialNrList() {
		return avaliableSerialNrList;
	}

	public void setAvaliableSerialNrList(Collection<SerialNumber> avaliableSerialNrList) {
		this.avaliableSerialNrList = avaliableSerialNrList;
	}

	public boolean isSupportSerials() {
		return supportSerials;
	}

	public void setSupportSerials(boolean supportSerials) {
		this.supportSerials = supportSerials;
	}

	public Set<Integer> getItemsWithSerialsIds() {
		return itemsWithSerialsIds;
	}

	public void setItemsWithSerialsIds(Set<Integer> itemsWithSerialsIds) {
		this.itemsWithSerialsIds = itemsWithSerialsIds;
	}

	public HashMap<String, Integer> getItemsForSerials() {
		return itemsForSerials;
	}

	public void setItemsForSerials(HashMap<String, Integer> itemsForSerials) {
		this.itemsForSerials = itemsForSerials;
	}

	public HashMap<String, StockItem> getItemsArchival() {
		return itemsArchival;
	}

	/**
	 * Despite the Ids in its name, this replaces the name-keyed map that getItemsArchival returns.
	 */
	public void setItemsArchivalIds(HashMap<String, StockItem> itemsArchival) {
		this.itemsArchival = itemsArchival;
	}

	public String getSerialSupportMode() {
		return serialSupportMode;
	}

	public void setSerialSupportMode(String serialSupportMode) {
		this.serialSupportMode = serialSupportMode;
	}

	public HashMap<Integer, Set<SerialNumber>> getSerialsForItems() {
		return serialsForItems;
	}

	public void setSerialsForItems(HashMap<Integer, Set<SerialNumber>> serialsForItems) {
		this.serialsForItems = serialsForItems;
	}

	public HashMap<Integer, SerialNumber> getSerialsForInv() {
		return serialsForInv;
	}

	public void setSerialsForInv(HashMap<Integer, SerialNumber> serialsForInv) {
		this.serialsForInv = serialsForInv;
	}

	public StockItem getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(StockItem currentItem) {
		this.currentItem = currentItem;
	}

	public boolean isFinish() {
		return isFinish;
	}

	/**
	 * Returns isFinishAfter. The getter starts with get, while the one for isFinish starts with
	 * is.
	 */
	public boolean getFinishAfter() {
		return isFinishAfter;
	}

	public void setFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}

	public void setFinishAfter(boolean isFinishAfter) {
		this.isFinishAfter = isFinishAfter;
	}

	public boolean getFinishAfterDocument() {
		return isFinishAfterDocument;
	}

	public void setFinishAfterDocument(boolean isFinishAfterDocument) {
		this.isFinishAfterDocument = isFinishAfterDocument;
	}

	public boolean getFinishAfterDocumentGlobal() {
		return isFinishAfterDocumentGlobal;
	}

	public void setFinishAfterDocumentGlobal(boolean isFinishAfterDocumentGlobal) {
		this.isFinishAfterDocumentGlobal = isFinishAfterDocumentGlobal;
	}


	public List<Integer> getBackgroundDocument() {
		return backgroundDocument;
	}

	public void setBackgroundDocument(List<Integer> backgroundDocument) {
		this.backgroundDocument = backgroundDocument;
	}

	public boolean isAdding() {
		return isAdding;
	}

	public void setAdding(boolean isAdding) {
		this.isAdding = isAdding;
	}

	public SerialNumber getProblemSerial() {
		return problemSerial;
	}

	public void setProblemSerial(SerialNumber problemSerial) {
		this.problemSerial = problemSerial;
	}

	/**
	 * Because of the lazy creation, this getter never returns null. After setSerialsOnInv(null),
	 * the next read installs a new empty map, and the entries that were there before are not
	 * restored.
	 */
	public HashMap<Integer, Collection<SerialNumber>> getSerialsOnInv() {
		if (serialsOnInv == null) {
			serialsOnInv = new HashMap<Integer, Collection<SerialNumber>>();
		}
		return serialsOnInv;
	}

	public void setSerialsOnInv(HashMap<Integer, Collection<SerialNumber>> serialsOnInv) {
		this.serialsOnInv = serialsOnInv;
	}

	public boolean isCurrentDocumentEmpty() {
		return isCurrentDocumentEmpty;
	}

	public void setCurrentDocumentEmpty(boolean isCurrentDocumentEmpty) {
		this.isCurrentDocumentEmpty = isCurrentDocumentEmpty;
	}

	public boolean isSupportSeries() {
		return supportSeries;
	}

	public void setSupportSeries(boolean supportSeries) {
		this.supportSeries = supportSeries;
	}

	public boolean isSupportLocation() {
		return supportLocation;
	}

	public void setSupportLocation(boolean supportLocation) {
		this.supportLocation = supportLocation;
	}

	public Location getSelectedLocation() {
		return selectedLocation;
	}

	public void setSelectedLocation(Location selectedLocation) {
		this.selectedLocation = selectedLocation;
	}

	public int getSelectLocation() {
		return selectLocation;
	}

	public void setSelectLocation(int selectLocation) {
		this.selectLocation = selectLocation;
	}

	public boolean isWaitingToSaveDoc() {
		return waitingToSaveDoc;
	}

	public void setWaitingToSaveDoc(boolean waitingToSaveDoc) {
		this.waitingToSaveDoc = waitingToSaveDoc;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}
	
	/**
	 * Holds whatever int was last set. It is not limited to the MODE_ constants.
	 */
	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getModeWzPicking() {
		return modeWzPicking;
	}
	public void setModeWzPicking(int modeWzPicking) {
		this.modeWzPicking= modeWzPicking;
	}

	public int getModeAdditional() {
		return modeAdditional;
	}

	public void setModeAdditional(int modeAdditional) {
		this.modeAdditional= modeAdditional;
	}
	public int getModeAdditionalMulti() {
		return modeAdditionalMulti;
	}

	public void setModeAdditionalMulti(int modeAdditionalMulti) {
		this.modeAdditionalMulti= modeAdditionalMulti;
	}

	public int getDocWzPicking() {
		return docWzPicking;
	}

	public void setDocWzPicking(int docWzPicking) {
		this.docWzPicking= docWzPicking;
	}

	/**
	 * Returns docWzNumerPicking. The Name in the accessor and the Numer in the field refer to the
	 * same value.
	 */
	public String getDocWzNamePicking() {
		return docWzNumerPicking;
	}

	public void setDocWzNamePicking(String docWzNumerPicking) {
		this.docWzNumerPicking= docWzNumerPicking;
	}


	public boolean isFirstTimeAddingItems() {
		return firstTimeAddingItems;
	}

	public void setFirstTimeAddingItems(boolean firstTimeAddingItems) {
		this.firstTimeAddingItems = firstTimeAddingItems;
	}


	public void setTargetWarehouse(Warehouse targetWarehouse) {
		this.targetWarehouse = targetWarehouse;
	}

	public Warehouse getTargetWarehouse() {
		return targetWarehouse;
	}

	public void setItemMultiLocation(List<StockItem> itemMultiLocation) {
		this.itemMultiLocation = itemMultiLocation;
	}
	public List<StockItem> getItemMultiLocation() {
		return itemMultiLocation;
	}

	/**
	 * Assigns a new list instead of emptying the old one. A list returned earlier by
	 * getListDocElemet keeps its contents and no longer receives added elements.
	 */
	public void clearListDocElemet() {
		listDocElement = new ArrayList<DocumentElement>();
	}

	/**
	 * Appends to the element list and creates the list on first use. Trace: adding A and then B
	 * gives [A, B]; passing null gives []; adding C then gives [C].
	 */
	public void setAddListDocElemet(DocumentElement element) {
		if (listDocElement == null) {
			listDocElement = new ArrayList<DocumentElement>();
		}

		// A null element does not get added. It resets the list to a new empty one, just as
		// clearListDocElemet does.
		if (element == null) {
			listDocElement = new ArrayList<DocumentElement>();
		}
		else {
			listDocElement.add(element);
		}
	}
	/**
	 * Returns the live list, or null if no element has been added and the list has never been
	 * cleared.
	 */
	public List<DocumentElement> getListDocElemet() {
		return listDocElement;
	}



	public boolean getAddWzPicking() {
		return addWzPicking;
	}

	public void setAddWzPicking(boolean addWzPicking) {
		this.addWzPicking = addWzPicking;
	}

	/**
	 * Works like setAddListDocElemet for multi-location entries: a non-null entry is appended, and
	 * null starts a new empty list.
	 */
	public void setAddMultiLocation(LocationMulti multi) {
		if (locMulti == null) {
			locMulti = new ArrayList<LocationMulti>();
		}

		if (multi == null) {
			locMulti = new ArrayList<LocationMulti>();
		}
		else {
			locMulti.add(multi);
		}
	}
	/**
	 * Null until setAddMultiLocation first runs. Otherwise it returns the live list that later
	 * calls keep adding to.
	 */
	public List<LocationMulti> getAddMultiLocation() {
		return locMulti;
	}




	public Collection<SerialNumber> getSeriesNrList() {
		return seriesNrList;
	}

	/**
	 * Adds to the list rather than replacing it. Trace from null: passing [s1] gives [s1]; then
	 * passing [s2, s3] gives [s1, s2, s3]; then passing null gives []. Passing an empty collection
	 * first leaves a new empty list in place.
	 */
	public void setSeriesNrList(Collection<SerialNumber> seriesNrShort) {
		// A new list is needed both when none exists yet and when the caller passes null to reset
		// it.
		if (seriesNrList == null || seriesNrShort == null) {
			seriesNrList = new ArrayList<SerialNumber>();
		}
		// The null check keeps addAll from running on the reset call, and an empty collection
		// leaves the list unchanged.
		if (seriesNrShort != null && seriesNrShort.size() > 0) {
			seriesNrList.addAll(seriesNrShort);
		}
	}



	public boolean getAccountMandatory() {
		return accountMandatory;
	}

	public void setAccountMandatory(boolean accountMandatory) {
		this.accountMandatory = accountMandatory;
	}

	/**
	 * Stores the element by reference. Later changes the caller makes to that object are seen
	 * through getDocumentToSave.
	 */
	public void setDocumentToSave(DocumentElement documentElement) {
		this.documentElement = documentElement;
	}

	public DocumentElement getDocumentToSave() {
		return documentElement;
	}

	public void setIncludedDeliveries(List<DocumentElement> includedDeliveries) {
		this.includedDeliveries = includedDeliveries;
	}

	public List<DocumentElement> getIncludedDeliveries() {
		return includedDeliveries;
	}

	/**
	 * A plain flag with is-style accessors named setSN and getSN. It is false until set.
	 */
	public void setSN(boolean sn) {
		this.sn = sn;
	}

	public boolean getSN() {
		return sn;
	}
}
