/*
 * Plain holder filled field by field from one rented element. Every number starts at 0 and every
 * string and date at null until its setter runs. Nothing here derives one value from another, so
 * net and gross prices, the quantity and edit_value each hold only what was set.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

import java.util.Date;

/**
 * One rented line that can be returned: the rental element with its quantity, prices and dates.
 */
public class Return_Rental_Item_Data implements DBObject {

	private int id;
	/**
	 * Separate from quantity; neither setter changes the other.
	 */
	private double edit_value;
	private double quantity;
	private double net_price;
	/**
	 * Stored as given and not computed from net_price.
	 */
	private double gross_price;
	private String unit_name;
	private String document_number;
	/**
	 * Held as a String even though its name ends in id.
	 */
	private String acount_id;
	/**
	 * The three dates are independent and each stays null until set.
	 */
	private Date document_date;
	private Date rental_date;
	private Date return_rental_date;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public double getEdit_value() {
		return edit_value;
	}

	public void setEdit_value(double edit_value) {
		this.edit_value = edit_value;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public double getNet_price() {
		return net_price;
	}

	public void setNet_price(double net_price) {
		this.net_price = net_price;
	}

	public double getGross_price() {
		return gross_price;
	}

	public void setGross_price(double gross_price) {
		this.gross_price = gross_price;
	}

	public void setUnit_name(String unit_name) {
		this.unit_name = unit_name;
	}

	public String getDocument_number() {
		return document_number;
	}

	public void setDocument_number(String document_number) {
		this.document_number = document_number;
	}

	public void setAcount_id(String acount_id) {
		this.acount_id = acount_id;
	}

	public void setDocument_date(Date document_date) {
		this.document_date = document_date;
	}

	public Date getRental_date() {
		return rental_date;
	}

	public void setRental_date(Date rental_date) {
		this.rental_date = rental_date;
	}

	public void setReturn_rental_date(Date return_rental_date) {
		this.return_rental_date = return_rental_date;
	}
}
