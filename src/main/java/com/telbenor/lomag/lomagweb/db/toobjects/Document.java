/*
 * Mutable document holder built by the queries that list documents. Every field starts at Java's
 * default: 0 for the ints and quantity, and null for the rest, documentValue included, so
 * getDocumentValue returns null until a value is set. setDocumentValue is the only setter that
 * converts its argument. The name is written with setName but read back through getDocName.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

import java.util.Date;

/**
 * A document header (dbo.RuchMagazynowy row, or an order/invoice shown in the same list).
 */
public class Document implements DBObject {

	private int id;
	private int magTrafficID;
	private int _idAlgorithm;
	private String name;
	private Date date;
	private DocumentType documentType;
	private ContactPerson contactPerson;
	private String contractorName;
	private String comments;
	private String remarks;
	/**
	 * Boxed, so a document without a value stays null, unlike quantity, which reads 0 when unset.
	 */
	private Double documentValue;
	private double quantity;
	private User user;
	private Warehouse warehouse;
	private Warehouse targetWarehouse;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getMagTrafficID() {
		return magTrafficID;
	}

	public void setMagTrafficID(int magTrafficID) {
		this.magTrafficID = magTrafficID;
	}

	public int get_idAlgorithm() {
		return _idAlgorithm;
	}

	public void set_idAlgorithm(int _idAlgorithm) {
		this._idAlgorithm = _idAlgorithm;
	}

	/**
	 * Returns the field written by setName.
	 */
	public String getDocName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public DocumentType getDocumentType() {
		return documentType;
	}

	public void setDocumentType(DocumentType documentType) {
		this.documentType = documentType;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public String getContractorName() {
		return contractorName;
	}

	public void setContractorName(String contractorName) {
		this.contractorName = contractorName;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public Double getDocumentValue() {
		return documentValue;
	}

	/**
	 * The value arrives as the database's decimal text, e.g. "12.5000".
	 */
	public void setDocumentValue(String documentValue) {
		// Double.valueOf trims surrounding spaces and turns e.g. "12.5000" into 12.5. Text that is
		// not a number throws NumberFormatException, and null throws NullPointerException, so
		// callers pass only the database value.
		this.documentValue = Double.valueOf(documentValue);
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Warehouse getWarehouse() {
		return warehouse;
	}

	public void setWarehouse(Warehouse warehouse) {
		this.warehouse = warehouse;
	}

	public Warehouse getTargetWarehouse() {
		return targetWarehouse;
	}

	public void setTargetWarehouse(Warehouse targetWarehouse) {
		this.targetWarehouse = targetWarehouse;
	}
}
