/*
 * Holds one invoice line as a mutable bean, together with the table and column-name constants for
 * it. Its _idInvoice links the line to the invoice that uses the same IDInvoice column name.
 * Besides the stored columns, it carries display values for the item, such as its name, barcode,
 * unit name and VAT rate name, plus a position number.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

public class InvoiceLines {
	private int _idInvoiceLines;
	private int _idInvoice;
	private int _idItem;
	/**
	 * Quantity and prices are doubles, and discount, buy price and sell price sit next to the net
	 * and gross prices. This class does no arithmetic on them, so any relation between net, gross
	 * and discount is kept by the code that sets them.
	 */
	private double _Quantity;
	private double _PriceNet;
	private double _PriceGross;
	private int _idVat;
	private String _Remarks;
	private int _idUser;
	private double _discount;
	private double _buyPrice;
	private double _sellPrice;
	
	/**
	 * The VAT rate name and the position are not constructor parameters, so after the full
	 * constructor they stay null and 0 until set.
	 */
	private String _vateRateName;
	private String _barcodeItem;
	private String _nameItem;
	private String _unit_name;
	private int _idUnit;

	private int _position;

	
	public double get_sellPrice() {
		return _sellPrice;
	}

	public void set_sellPrice(double _sellPrice) {
		this._sellPrice = _sellPrice;
	}

	public int get_position() {
		return _position;
	}

	public void set_position(int _position) {
		this._position = _position;
	}

	public double get_buyPrice() {
		return _buyPrice;
	}

	public void set_buyPrice(double _buyPrice) {
		this._buyPrice = _buyPrice;
	}

	public double get_discount() {
		return _discount;
	}

	public void set_discount(double _discount) {
		this._discount = _discount;
	}

	public String get_vateRateName() {
		return _vateRateName;
	}

	public void set_vateRateName(String _vateRateName) {
		this._vateRateName = _vateRateName;
	}

	public String get_barcodeItem() {
		return _barcodeItem;
	}

	public void set_barcodeItem(String _barcodeItem) {
		this._barcodeItem = _barcodeItem;
	}

	public String get_nameItem() {
		return _nameItem;
	}

	public void set_nameItem(String _nameItem) {
		this._nameItem = _nameItem;
	}

	public String get_unit_name() {
		return _unit_name;
	}

	public void set_unit_name(String _unit_name) {
		this._unit_name = _unit_name;
	}

	public int get_idUnit() {
		return _idUnit;
	}

	public void set_idUnit(int _idUnit) {
		this._idUnit = _idUnit;
	}

	public int get_idInvoiceLines() {
		return _idInvoiceLines;
	}

	public void set_idInvoiceLines(int _idInvoiceLines) {
		this._idInvoiceLines = _idInvoiceLines;
	}

	public int get_idInvoice() {
		return _idInvoice;
	}

	public void set_idInvoice(int _idInvoice) {
		this._idInvoice = _idInvoice;
	}

	public int get_idItem() {
		return _idItem;
	}

	public void set_idItem(int _idItem) {
		this._idItem = _idItem;
	}

	public double get_Quantity() {
		return _Quantity;
	}

	public void set_Quantity(double _Quantity) {
		this._Quantity = _Quantity;
	}

	public double get_PriceNet() {
		return _PriceNet;
	}

	public void set_PriceNet(double _PriceNet) {
		this._PriceNet = _PriceNet;
	}

	public double get_PriceGross() {
		return _PriceGross;
	}

	public void set_PriceGross(double _PriceGross) {
		this._PriceGross = _PriceGross;
	}

	public int get_idVat() {
		return _idVat;
	}

	public void set_idVat(int _idVat) {
		this._idVat = _idVat;
	}

	public String get_Remarks() {
		return _Remarks;
	}

	public void set_Remarks(String _Remarks) {
		this._Remarks = _Remarks;
	}

	public int get_idUser() {
		return _idUser;
	}

	public void set_idUser(int _idUser) {
		this._idUser = _idUser;
	}

	public final static String InvoiceLines_TABLE_NAME = "dbo.InvoiceLines";

	public final static String InvoiceLines_CLASS_NAME = "InvoiceLines";

	/**
	 * The column name is singular, IDInvoiceLine, while the field it pairs with is
	 * _idInvoiceLines.
	 */
	public final static String InvoiceLines_IDInvoiceLine = "IDInvoiceLine";
	public final static String InvoiceLines_IDInvoice = "IDInvoice";
	public final static String InvoiceLines_IDItem = "IDItem";
	public final static String InvoiceLines_Quantity = "Quantity";
	public final static String InvoiceLines_PriceNet = "PriceNet";
	public final static String InvoiceLines_PriceGross = "PriceGross";
	public final static String InvoiceLines_Discount = "Discount";
	public final static String InvoiceLines_IDVat = "IDVat";
	public final static String InvoiceLines_Remarks = "Remarks";
	public final static String InvoiceLines_IDUser = "IDUser";
	public final static String InvoiceLines_ItemName = "ItemName";

	/**
	 * The argument order does not follow the field order: after idVat come sellPrice, buyPrice and
	 * discount, then the unit id and name, item name and barcode, with remarks and idUser last.
	 * Quantity, PriceNet and PriceGross are adjacent doubles, as are sellPrice, buyPrice and
	 * discount. Swapping two of them compiles, so a buy price of 5.0 passed in the sell price slot
	 * is stored as the sell price.
	 */
	public InvoiceLines(int idInvoiceLine, int idInvoice, int idItem,
			double Quantity, double PriceNet, double PriceGross, int idVat,
			double sellPrice, double buyPrice, double discount, int id_unit,
			String unit_name, String name_item, String barcode_item,
			String remarks, 
			int idUser) {
		this._idInvoiceLines = idInvoiceLine;
		this._idInvoice = idInvoice;
		this._idItem = idItem;
		this._Quantity = Quantity;
		this._PriceNet = PriceNet;
		this._PriceGross = PriceGross;
		
		this._idVat = idVat;
		this._Remarks = remarks;
		this._idUser = idUser;
		
		this._barcodeItem = barcode_item;
		this._nameItem = name_item;
		this._unit_name = unit_name;
		this._idUnit = id_unit;
		this._discount = discount;
		this._buyPrice = buyPrice;
		this._sellPrice = sellPrice;
	}

	/**
	 * Starts with null strings and zero numbers, for filling through setters.
	 */
	public InvoiceLines() {
	}
}
