/*
 * Holds one serial number row from dbo.SerialNumbers: the number text, the id of the document
 * element it belongs to, its own id and a validation date, with the column names as constants.
 * Identity rests on the number text alone, since toString, equals and hashCode all read serialNr.
 * As a result, two objects with equal numbers but different ids or elements count as one in a
 * HashSet or as HashMap keys.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

import java.util.Date;

public class SerialNumber implements DBObject {
	public static final String TABLE_NAME = "dbo.SerialNumbers";
	public static final String SERIAL_NR_NAME = "Number";
	public static final String DOC_EL_ID_NAME = "IDElementuRuchuMagazynowego";
	public static final String ID_NAME = "IDSerialNumber";
	
	private String serialNr;
	private int docElementId;
	private int id;
	private Date validationDate;

	public String getSerialNr() {
		return serialNr;
	}

	public void setSerialNr(String serialNr) {
		this.serialNr = serialNr;
	}

	public int getDocElementId() {
		return docElementId;
	}

	public void setDocElementId(int docElementId) {
		this.docElementId = docElementId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getValidationDate() {
		return validationDate;
	}

	public void setValidationDate(Date validationDate) {
		this.validationDate = validationDate;
	}
	
	/**
	 * Returns the bare number, so any display or string concatenation shows only that text.
	 */
	@Override
	public String toString() {
		return serialNr;
	}
	
	/**
	 * Compares only serialNr and ignores id, docElementId and validationDate, which keeps it
	 * consistent with hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		return this.serialNr.equals(((SerialNumber) o).getSerialNr());
	}
	
	/**
	 * Hashes the same field that equals compares, which keeps the equals and hashCode contract.
	 */
	@Override
	public int hashCode() {
	    return serialNr.hashCode();
	}
}
