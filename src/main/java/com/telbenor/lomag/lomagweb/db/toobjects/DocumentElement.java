/*
 * Models one line of a warehouse document as a mutable bean: quantities, prices, dates, remarks,
 * mode values and links to its Document, StockItem, User, source and destination Location, plus
 * lists of serial numbers, stock items and nested elements. Instances are built empty, with an
 * Android Context, or as a shallow copy of another element. toString builds a short label from the
 * location code and, unless the globally selected document type is a release in picking mode 4,
 * the count to two decimals with a prefix taken from string resources.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

import android.content.Context;

import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;

import java.util.Date;
import java.util.List;

public class DocumentElement implements DBObject {
	public static final String TABLE_NAME="dbo.ElementRuchuMagazynowego";
	public static final String ID_NAME="IDElementuRuchuMagazynowego";
	public static final String ITEM_COUNT="Ilosc";
	public static final String ID_DOCUMENT_NAME="IDRuchuMagazynowego";
	public static final String ID_ITEM_NAME="IDTowaru";
	public static final String USER_NAME="Uzytkownik";
	public static final String LOCATION_ID_NAME="IDWarehouseLocation";
	public static final String LOT_NUMBER_NAME="NumerSerii";
	public static final String EXP_DATE_NAME="DataWaznosci";



	private int id;
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}	 

	/**
	 * A count of -1 makes toString skip the stock figure; any other value, zero included, is
	 * printed.
	 */
	private double count;
	public double getCount() {
		return count;
	}

	public void setCount(double count) {
		this.count = count;
	}
	/**
	 * Separate from count, so editing it leaves the figure shown by toString unchanged.
	 */
	private double countEdit;
	public double getQuantityEdit() {
		return countEdit;
	}

	public void setQuantityEdit(double countEdit) {
		this.countEdit = countEdit;
	}
	
	private String remarks;
	public String getRemarks() {
		return remarks;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	private String mode;	
	
	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
	private int modeMulti;	
	
	public int getModeMulti() {
		return modeMulti;
	}

	public void setModeMulti(int modeMulti) {
		this.modeMulti = modeMulti;
	}

	private double unitPrice;	
	public double getUnitPrice() {
		return unitPrice;
	}
	public void setUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
	}
	
	private Document document;	
	
	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}
	
	private StockItem item;
	public StockItem getItem() {
		return item;
	}
	public void setItem(StockItem item) {
		this.item = item;
	}

	/**
	 * Nested elements of this same class; null until set.
	 */
	private List<DocumentElement> itemDelivery;
	public List<DocumentElement> getItemDelivery() {
		return itemDelivery;
	}
	public void setItemDelivery(List<DocumentElement> itemDelivery) {
		this.itemDelivery = itemDelivery;
	}

	private Date creationDate;
	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	private Date modificationDate;
	public Date getModificationDate() {
		return modificationDate;
	}

	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}

	private int parentId;
	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}
	private double issued;
	public double getIssued() {
		return issued;
	}

	public void setIssued(double issued) {
		this.issued = issued;
	}
	private User user;
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
	
	 private String seriesNr;
	public String getSeriesNr() {
		return seriesNr;
	}

	public void setSeriesNr(String seriesNr) {
		this.seriesNr = seriesNr;
	}

	private Date validationDate;
	public Date getValidationDate() {
		return validationDate;
	}

	public void setValidationDate(Date validationDate) {
		this.validationDate = validationDate;
	}
	
	private double currencyPrice;
	public double getCurrencyPrice() {
		return currencyPrice;
	}

	public void setCurrencyPrice(double currencyPrice) {
		this.currencyPrice = currencyPrice;
	}
	private double totalValue;
	public double getTotalValue() {
		return totalValue;
	}

	public void setTotalValue(double totalValue) {
		this.totalValue = totalValue;
	}

	/**
	 * toString needs this whenever it prints the count. The Context constructor sets it, and
	 * the copy constructor carries it over.
	 */
	private Context context;
	private Location location;
	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}	
	private Location locationDestination;

	public Location getLocationDestination() {
		return locationDestination;
	}

	public void setLocationDestination(Location locationDestination) {
		this.locationDestination = locationDestination;
	}

	/**
	 * Stores the Context that toString uses to look up the resource prefix for the count.
	 */
	public DocumentElement(Context context) {
		this.context=context;
	}
	/**
	 * Leaves context null, so toString on an element built here shows only the location part,
	 * whatever the count.
	 */
	public DocumentElement() {
	}
	/**
	 * Shallow copy: item, document, locations, user and the lists are shared with the source, so
	 * changing a shared list changes both. _itemQuantity is not copied.
	 */
	public DocumentElement(DocumentElement documentElement) {
		// Copies every value and reference through the setters; context has no setter, so it is
		// read straight from the source's field at the end.
		this.setId(documentElement.getId());
		this.setCount(documentElement.getCount());
		this.setItem(documentElement.getItem());
		this.setQuantityEdit(documentElement.getQuantityEdit());
		this.setItemDelivery(documentElement.getItemDelivery());
		this.setLocationDestination(documentElement.getLocationDestination());
		this.setLocation(documentElement.getLocation());
		this.setMode(documentElement.getMode());
		this.setDocument(documentElement.getDocument());
		this.setChosenSerialNumbers(documentElement.getChosenSerialNumbers());
		this.setCreationDate(documentElement.getCreationDate());
		this.setCurrencyPrice(documentElement.getCurrencyPrice());
		this.setItemMultiLocation(documentElement.getItemMultiLocation());
		this.setIssued(documentElement.getIssued());
		this.setModeMulti(documentElement.getModeMulti());
		this.setValidationDate(documentElement.getValidationDate());
		this.setModificationDate(documentElement.getModificationDate());
		this.setValidationDate(documentElement.getValidationDate());
		this.setParentId(documentElement.getParentId());
		this.setRemarks(documentElement.getRemarks());
		this.setSeriesNr(documentElement.getSeriesNr());
		this.setTotalValue(documentElement.getTotalValue());
		this.setUnitPrice(documentElement.getUnitPrice());
		this.setUser(documentElement.getUser());
		this.context=documentElement.context;
	}

	/**
	 * Example: location code A-01, count 3, current type receive: the label is A-01, then "; ",
	 * the state string and 3.00. With no location or a null code it starts with five spaces
	 * instead.
	 */
	@Override
	public String toString() {
		StringBuilder sb =new StringBuilder();
		if (getLocation()!=null && getLocation().getCode()!=null){
			sb.append(getLocation().getCode());
		}
		else {
			sb.append("     ");
		}
	    // Reads the application-wide selection on each call, so the same element can print
	    // differently after the document type or picking mode changes; a null current type here
	    // throws NullPointerException.
	    int docType=SelectedWarehouseData.getInstance().getCurrentDocType().getId();
	    int wzPickingChosenValue= SelectedWarehouseData.getInstance().getModeWzPicking();

		// no stock is shown for a release document in picking mode (4), for an unknown count
		// or without a context
		if (!(docType==DocumentType.RELEASE_ID && wzPickingChosenValue==4)){
			if (getCount()!=-1 && context!=null){
				// String.format without a Locale uses the device default, so 3 may print as 3.00
				// or 3,00; no space is added between the resource string and the number.
				sb.append("; "+context.getString(R.string.state)+String.format("%.2f",getCount()));
			}
		}

		return sb.toString();
	}
	/**
	 * None of these lists are created here; each getter returns null until its setter runs.
	 */
	private List<SerialNumber> chosenSerialNumbers;

	public void setChosenSerialNumbers(List<SerialNumber> chosenSerialNumbers) {
		this.chosenSerialNumbers = chosenSerialNumbers;
	}
	public List<SerialNumber> getChosenSerialNumbers() {
		return chosenSerialNumbers;
	}
	private List<StockItem> itemMultiLocation;
	
	public void setItemMultiLocation(List<StockItem> itemMultiLocation) {
		this.itemMultiLocation = itemMultiLocation;
	}
	public List<StockItem> getItemMultiLocation() {
		return itemMultiLocation;
	}
	/**
	 * Independent of count and countEdit; nothing in this class reads it.
	 */
	private double _itemQuantity;
	public void setItemQuantity(double value) {
		_itemQuantity=value;
	}
	public double getItemQuantity(){
		return _itemQuantity;
	}
}
