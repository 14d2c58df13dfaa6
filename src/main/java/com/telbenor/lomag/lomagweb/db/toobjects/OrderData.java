/*
 * Holds one order row as a mutable bean, with its table and column-name constants listed first and
 * a getter and setter for each field. Order lines refer back to it through the same IDOrder column
 * name used by the order line class. The full constructor sets the order fields but not the
 * currency, currency rate or company ids, which stay 0 until their setters run.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

import java.util.Date;

public class OrderData
{

	public final static String Order_TABLE_NAME = "dbo.Orders";

	public final static String Order_CLASS_NAME = "OrderData";

	public final static String Order_IDOrder = "IDOrder";
	public final static String Order_IDOrderType = "IDOrderType";
	public final static String Order_IDOrderStatus = "IDOrderStatus";
	public final static String Order_IDAccount = "IDAccount";
	public final static String Order_Number = "Number";
	public final static String Order_Remarks = "Remarks";
	public final static String Order_IDUser = "IDUser";
	public final static String Order_IDTransport = "IDTransport";
	public final static String Order_TransportNumber = "TransportNumber";
	public final static String Order_IDWarehouse = "IDWarehouse";
	public final static String Order_IDPaymentType = "IDPaymentType";
	/**
	 * The date column is named plainly Date, unlike the invoice column InvoiceDate.
	 */
	public final static String Order_Date = "Date";
	
	public final static String Order_IDCurrency = "IDCurrency";
	public final static String Order_IDCompany = "IDCompany";
	public final static String Order_IDCurrencyRate = "IDCurrencyRate"; 
	
	private int _idCurrency;
	private int _idCurrencyRate;
	private int _idCompany;

	private int _idOrder;
	private int _idOrder_type;
	private int _idOrder_status;
	private int _idAccount;
	private String _number;
	private String _remarks;
	private int _idUser;

	private int _idTransport;
	private String _idTransportNumber;
	private int _idWarehouse;
	private int _idPayment_Type;
	/**
	 * Declared as java.util.Date, while the full constructor takes a java.sql.Date, which is a
	 * subclass of it. The setter accepts any java.util.Date, so code that needs a java.sql.Date
	 * cannot rely on the runtime type after a set. The getter returns the stored object itself,
	 * not a copy.
	 */
	private Date _date_sql;

	public int get_idCurrency() {
		return _idCurrency;
	}

	public void set_idCurrency(int _idCurrency) {
		this._idCurrency = _idCurrency;
	}

	public int get_idCurrencyRate() {
		return _idCurrencyRate;
	}

	public void set_idCurrencyRate(int _idCurrencyRate) {
		this._idCurrencyRate = _idCurrencyRate;
	}

	public int get_idCompany() {
		return _idCompany;
	}

	public void set_idCompany(int _idCompany) {
		this._idCompany = _idCompany;
	}

	public Date get_date_sql() {
		return _date_sql;
	}

	public void set_date_sql(Date dateSQL) {
		this._date_sql = dateSQL;
	}

	public int get_idOrder() {
		return _idOrder;
	}

	public void set_idOrder(int idOrder) {
		this._idOrder = idOrder;
	}

	public int get_idOrder_type() {
		return _idOrder_type;
	}

	public void set_idOrder_type(int _idOrder_type) {
		this._idOrder_type = _idOrder_type;
	}

	public int get_idOrder_status() {
		return _idOrder_status;
	}

	public void set_idOrder_status(int _idOrder_status) {
		this._idOrder_status = _idOrder_status;
	}

	public int get_idAccount() {
		return _idAccount;
	}

	public void set_idAccount(int idAccount) {
		this._idAccount = idAccount;
	}

	public int get_idTransport() {
		return _idTransport;
	}

	public void set_idTransport(int _idTransport) {
		this._idTransport = _idTransport;
	}

	public int get_idWarehouse() {
		return _idWarehouse;
	}

	public void set_idWarehouse(int _idWarehouse) {
		this._idWarehouse = _idWarehouse;
	}

	public int get_idPayment_Type() {
		return _idPayment_Type;
	}

	public void set_idPayment_Type(int _idPayment_Type) {
		this._idPayment_Type = _idPayment_Type;
	}

	public int get_idUser() {
		return _idUser;
	}

	public void set_idUser(int _idUser) {
		this._idUser = _idUser;
	}

	public String get_idTransportNumber() {
		return _idTransportNumber;
	}

	public void set_idTransportNumber(String _idTransportNumber) {
		this._idTransportNumber = _idTransportNumber;
	}

	public String get_number() {
		return _number;
	}

	public void set_number(String _number) {
		this._number = _number;
	}

	public String get_remarks() {
		return _remarks;
	}

	public void set_remarks(String _remarks) {
		this._remarks = _remarks;
	}

	/**
	 * Five int ids lead the argument list before number and remarks. Swapping two of them, for
	 * example idOrderType and idOrderStatus, still compiles and stores each in the other's field.
	 */
	public OrderData(int idOrder, int idOrderType, int idOrderStatus,
			int idAccount, String number, String remarks, int idUser,
			int idTransport, String idTransportNumber, int idWarehouse,
			int idPaymentType, java.sql.Date dateSql) {

		this._idOrder = idOrder;
		this._idOrder_type = idOrderType;
		this._idOrder_status = idOrderStatus;
		this._idAccount = idAccount;
		this._number = number;
		this._remarks = remarks;
		this._idUser = idUser;
		this._idTransport = idTransport;
		this._idTransportNumber = idTransportNumber;
		this._idWarehouse = idWarehouse;
		this._idPayment_Type = idPaymentType;
		this._date_sql = dateSql;
	}

	/**
	 * Leaves references null and numbers 0 for filling through setters.
	 */
	public OrderData() {
	}
}
