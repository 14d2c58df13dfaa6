/*
 * Carries one stock item group: its ID, name, dates and owning warehouse as a Warehouse object,
 * with constants naming the table and its columns. The full constructor routes every value through
 * the setters, so logic added to a setter also runs during construction.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

import java.util.Date;

public class StockItemGroups implements ItemElement {
	
	private int _id;
	private String _name;
	private Date _creationDate;
	private Date _modificationDate;
	private Warehouse _stock;

	public static final String STOCK_ITEM_GROUPS_TABLE_NAME = "dbo.GrupyTowarow";
	/**
	 * Same strings as StockItem.STOCK_ITEM_GROUPS_ID_NAME and StockItem.WAREHOUSE_ID, so both
	 * tables share these column names.
	 */
	public static final String STOCK_ITEM_GROUPS_ID_NAME = "IDGrupyTowarow";
	public static final String STOCK_ITEM_GROUPS_STOCK_ID_NAME = "IDMagazynu";
	public static final String STOCK_ITEM_GROUPS_NAME_NAME = "Nazwa";

	public StockItemGroups() {
	}

	public StockItemGroups(int id, String name, Date creationDate,
			Date modificationDate, Warehouse stock) {
		super();
		setId(id);
		setName(name);
		setCreationDate(creationDate);
		setModificationDate(modificationDate);
		setStock(stock);
	}

	@Override
	public int getId() {
		return _id;
	}

	public void setId(int _id) {
		this._id = _id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	public Date getCreationDate() {
		return _creationDate;
	}

	public void setCreationDate(Date _creationDate) {
		this._creationDate = _creationDate;
	}

	public Date getModificationDate() {
		return _modificationDate;
	}

	public void setModificationDate(Date _modificationDate) {
		this._modificationDate = _modificationDate;
	}

	public Warehouse getStock() {
		return _stock;
	}

	public void setStock(Warehouse _stock) {
		this._stock = _stock;
	}

	@Override
	public String toString() {
		// Returns only the name, which is null until set.
		return _name;
	}
}
