/*
 * Holds one invoice row as a mutable bean, with a getter and setter per field, plus string
 * constants that name the invoice table and its columns. The field values and the column-name
 * constants are kept apart: nothing in the class maps one to the other, so code that reads or
 * writes the table pairs them itself. Besides the id columns, it carries display values such as
 * the payment name, the account person name and the status text. It also carries two flags,
 * isCorrection and isNewInvoiceLine, that no column constant names.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

import java.util.Date;

public class InvoiceData {
	private String _payment_name;
	private double _net_value;
	private double _gross_value;
	private String _account_person_name;

	/**
	 * Pairs with the column constant Invoice_IDAlgorithm, whose value is "Algorithm" without an ID
	 * prefix, and takes the values Invoice_IDAlgorithm_Net_Invoice (0) or
	 * Invoice_IDAlgorithm_Gross_Invoice (1). An object built with the no-argument constructor
	 * starts at 0, which equals the net constant.
	 */
	private int _idAlgorithm;

	/**
	 * Text form of the status, held apart from the numeric _idInvoice_status; the full constructor
	 * fills it from its statusName argument, and nothing here keeps the two in step.
	 */
	private String _invoice_status;

	/**
	 * The getters return the stored Date object itself, so a caller that mutates the returned Date
	 * also changes this invoice. The full constructor fills only _date_invoice, from its date
	 * argument, so the issue and payment dates stay null until their setters run.
	 */
	private Date _date_invoice;
	private Date _date_issue;
	private Date _date_payment;

	private int _idInvoice;
	private int _idInvoice_type;
	private int _idInvoice_status;
	private int _idAccount;
	private String _number;
	private String _remarks;
	private int _idUser;

	private int _idTransport;
	/**
	 * Despite the id prefix this is a String, matched by the column constant
	 * Invoice_TransportNumber, while _idTransport is the int behind IDTransport.
	 */
	private String _idTransportNumber;
	private int _idWarehouse;
	private int _idPayment_Type;
	private int _idCorrection;
	
	/**
	 * This flag, the company and both currency ids, and isNewInvoiceLine are not parameters of the
	 * full constructor, so after it they are false or 0 until set explicitly.
	 */
	private boolean isCorrection;
	private int _idCompany;
	private int _idCurrency;
	private int _idVatCurrency;
	
	private boolean isNewInvoiceLine;

	public boolean isNewInvoiceLine() {
		return isNewInvoiceLine;
	}

	public void setNewInvoiceLine(boolean isNewInvoiceLine) {
		this.isNewInvoiceLine = isNewInvoiceLine;
	}
	
	

	public int get_idCurrency() {
		return _idCurrency;
	}

	public void set_idCurrency(int _idCurrency) {
		this._idCurrency = _idCurrency;
	}

	public int get_idCompany() {
		return _idCompany;
	}

	public void set_idCompany(int _idCompany) {
		this._idCompany = _idCompany;
	}

	public int get_idVatCurrency() {
		return _idVatCurrency;
	}

	public void set_idVatCurrency(int _idVatCurrency) {
		this._idVatCurrency = _idVatCurrency;
	}

	public boolean isCorrection() {
		return isCorrection;
	}

	public void setCorrection(boolean isCorrection) {
		this.isCorrection = isCorrection;
	}

	public int get_idCorrection() {
		return _idCorrection;
	}

	public void set_idCorrection(int _idCorrection) {
		this._idCorrection = _idCorrection;
	}

	public String get_payment_name() {
		return _payment_name;
	}

	public void set_payment_name(String _payment_name) {
		this._payment_name = _payment_name;
	}

	public double get_net_value() {
		return _net_value;
	}

	public void set_net_value(double _net_value) {
		this._net_value = _net_value;
	}

	public double get_gross_value() {
		return _gross_value;
	}

	public void set_gross_value(double _gross_value) {
		this._gross_value = _gross_value;
	}

	public String get_account_person_name() {
		return _account_person_name;
	}

	public void set_account_person_name(String _account_person_name) {
		this._account_person_name = _account_person_name;
	}
 
	public int get_idAlgorithm() {
		return _idAlgorithm;
	}

	public void set_idAlgorithm(int _idAlgorithm) {
		this._idAlgorithm = _idAlgorithm;
	}

	public String get_invoice_status() {
		return _invoice_status;
	}

	public void set_invoice_status(String _invoice_status) {
		this._invoice_status = _invoice_status;
	}

	public Date get_date_invoice() {
		return _date_invoice;
	}

	public void set_date_invoice(Date _date_invoice) {
		this._date_invoice = _date_invoice;
	}

	public Date get_date_issue() {
		return _date_issue;
	}

	public void set_date_issue(Date _date_issue) {
		this._date_issue = _date_issue;
	}

	public Date get_date_payment() {
		return _date_payment;
	}

	public void set_date_payment(Date _date_payment) {
		this._date_payment = _date_payment;
	}

	public int get_idInvoice() {
		return _idInvoice;
	}

	public void set_idInvoice(int _idInvoice) {
		this._idInvoice = _idInvoice;
	}

	public int get_idInvoice_type() {
		return _idInvoice_type;
	}

	public void set_idInvoice_type(int _idInvoice_type) {
		this._idInvoice_type = _idInvoice_type;
	}

	public int get_idInvoice_status() {
		return _idInvoice_status;
	}

	public void set_idInvoice_status(int _idInvoice_status) {
		this._idInvoice_status = _idInvoice_status;
	}

	public int get_idAccount() {
		return _idAccount;
	}

	public void set_idAccount(int _idAccount) {
		this._idAccount = _idAccount;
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
	 * The table name is schema-qualified, while the constants below are bare column names to be
	 * used with it.
	 */
	public final static String Invoice_TABLE_NAME = "dbo.Invoices";

	public final static String Invoice_CLASS_NAME = "InvoiceData";

	public final static String Invoice_IDInvoice = "IDInvoice";
	public final static String Invoice_IDInvoiceType = "IDInvoiceType";
	public final static String Invoice_IDInvoiceStatus = "IDInvoiceStatus";
	public final static String Invoice_IDAccount = "IDAccount";
	public final static String Invoice_Number = "Number";
	public final static String Invoice_Remarks = "Remarks";
	public final static String Invoice_IDUser = "IDUser";
	public final static String Invoice_IDTransport = "IDTransport";
	public final static String Invoice_TransportNumber = "TransportNumber";
	public final static String Invoice_IDWarehouse = "IDWarehouse";
	public final static String Invoice_IDPaymentType = "IDPaymentType";
	public final static String Invoice_InvoiceStatus = "InvoiceStatus";
	public final static String Invoice_Date = "InvoiceDate";
	public final static String Invoice_Issued_Date = "IssuedDate";
	public final static String Invoice_Payment_Date = "PaymentDate";
	public final static String Invoice_IDAlgorithm = "Algorithm";
	public final static String Invoice_IDCurrency ="IDCurrency";
	public final static String Invoice_IDVatCurrency ="IDVatCurrency";
	public final static String Invoice_IDCurrencyRate ="IDCurrencyRate";
	public final static String Invoice_IDVatCurrencyRate ="IDVatCurrencyRate";
	public final static String Invoice_IDCompany ="IDCompany";
	public final static String Invoice_IDCorrection ="IDCorrection";

	/**
	 * Two distinct int codes, 1 and 2, named for a full edit and for an edit of the correction id.
	 */
	public final static int Invoice_Edit_FULL = 1;
	public final static int Invoice_Edit_IDCorrection = 2;

	public final static int Invoice_IDAlgorithm_Gross_Invoice = 1;
	public final static int Invoice_IDAlgorithm_Net_Invoice = 0;

	/**
	 * Fills every field it takes in one call; the date argument becomes the invoice date and
	 * statusName the status text. The argument order differs from the field order, and idInvoice,
	 * idInvoice_type, idInvoice_status and idAccount are adjacent ints. Passing two of them in
	 * swapped places still compiles and stores each in the other's field.
	 */
	public InvoiceData(String payment_name, double net_value,
			double gross_value, String account_person_name,
			int idAlgorithm, int idInvoice,
			int idInvoice_type, int idInvoice_status, int idAccount,
			String number, String remarks, int idUser, int idCorrection, int idTransport,
			String idTransportNumber, int idWarehouse, int idPaymentType,
			Date date, String statusName) {

		this._idInvoice = idInvoice;
		this._idInvoice_type = idInvoice_type;
		this._idInvoice_status = idInvoice_status;
		this._idAccount = idAccount;
		this._number = number;
		this._remarks = remarks;
		this._idUser = idUser;
		this._idTransport = idTransport;
		this._idTransportNumber = idTransportNumber;
		this._idWarehouse = idWarehouse;
		this._idPayment_Type = idPaymentType;
		this._date_invoice = date;
		this._invoice_status = statusName;
		this._idAlgorithm = idAlgorithm;
		this._account_person_name = account_person_name;
		this._net_value = net_value;
		this._gross_value = gross_value;
		this._payment_name = payment_name;
		this._idCorrection = idCorrection;
	}

	/**
	 * Leaves every reference field null, every number 0 and every flag false, for callers that
	 * fill the object through setters.
	 */
	public InvoiceData() {
	}
}
