/*
 * Links a rent element to a return element with an amount. The constants name the
 * dbo.RentalElementsRelations table and its four columns, and the fields mirror those columns one
 * to one. Because the only declared constructor takes all four values, every instance starts fully
 * populated, and the setters can change each value afterwards.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

public class RentalElementsRelations {
	
	public static final String RentalElementsRelations_TABLE_NAME = "dbo.RentalElementsRelations";
	public static final String RentalElementsRelations_CLASS_NAME = "RentalElementsRelations";

	public final static String RentalElementsRelations_IDRelation = "IDRelation";
	public final static String RentalElementsRelations_IDRentElement = "IDRentElement";
	public final static String RentalElementsRelations_IDReturnElement = "IDReturnElement";
	public final static String RentalElementsRelations_Amount = "Amount";


	private int _idRelation;
	public int get_idRelation() {
		return _idRelation;
	}
	public void set_idRelation(int _idRelation) {
		this._idRelation = _idRelation;
	}

	private int _idRentElement;
	public int get_idRentElement() {
		return _idRentElement;
	}
	public void set_idRentElement(int _idRentElement) {
		this._idRentElement = _idRentElement;
	}

	private int _idReturnElement;
	public int get_idReturnElement() {
		return _idReturnElement;
	}
	public void set_idReturnElement(int _idReturnElement) {
		this._idReturnElement = _idReturnElement;
	}

	/**
	 * Held as a double, so a fractional amount can be stored; there is no check against negative
	 * or zero values.
	 */
	private double _amount;
	public double get_amount() {
		return _amount;
	}
	public void set_amount(double _amount) {
		this._amount = _amount;
	}
	/**
	 * Declaring this constructor removes Java's implicit no-argument one, so code that creates
	 * instances without arguments cannot be used with this class.
	 */
	public RentalElementsRelations(int idRelation, int idRentElement, int idReturnElement, double amount) {
		super();
		this._idRelation = idRelation;
		this._idRentElement = idRentElement;
		this._idReturnElement = idReturnElement;
		this._amount = amount;

	}

}
