/*
 * Holds the values of one stock item in memory: catalogue data, filled together by the 25-argument
 * constructor or one at a time by setters, plus price, document, rent, lot and extra-column values
 * that only setters fill. Public static strings name the item table and its columns so other code
 * can refer to them by constant instead of literal text. Related unit, warehouse, group and VAT
 * rate records are held as objects, while package and supplier are held as numeric IDs. No method
 * validates, converts or derives a value: each getter returns exactly what was last stored, and
 * toString joins name and barcode for display.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class StockItem implements DBObject {
	
	/**
	 * Fields from here down to _supplierId are exactly the ones the full constructor sets; every
	 * field declared further down is filled only through its setter.
	 */
	private String _name;
	private String _barcode;
	private MeasureUnit _measureUnit;
	/**
	 * The warehouse is kept as a whole Warehouse object behind getStock/setStock, while
	 * WAREHOUSE_ID names the column that holds its ID.
	 */
	private Warehouse _stock;
	private StockItemGroups _stockItemGroup;
	/**
	 * Package and supplier IDs are long while the item's own _id is an int, so they are not
	 * interchangeable without a cast.
	 */
	private long _packageId;
	private double _buyPrice;
	private double _sellPrice;
	private double _sugestedPurcahsePrice;
	private double _defaultMargin;
	/**
	 * Minimal and maximal stock levels are independent doubles; nothing here keeps the minimum at
	 * or below the maximum, so code comparing stock against them must not assume that order.
	 */
	private double _minimalState;
	private double _maximalState;
	private double _initialState;
	private double _initialPrice;
	/**
	 * A File holds only a path; the image bytes are not loaded and the path is not checked to
	 * exist.
	 */
	private File _image;
	private boolean _service;
	private boolean _archiv;
	private Date _creationDate;
	private Date _modificationDate;
	private boolean _product;
	private int _expirationPeriod;
	private VatRates _vatRate;
	private double _minimalSellingPrice;
	private String _remarks;
	private long _supplierId;

	/**
	 * These are static and not final, so every instance shares them and a reassignment anywhere
	 * changes the name seen by all code in the running JVM.
	 */
	public static String TABLE_NAME = "dbo.Towar";
	public static String ID_NAME = "IDTowaru";
	/**
	 * Same column text as StockItemGroups.STOCK_ITEM_GROUPS_NAME_NAME, so both tables use one
	 * column name for their name value.
	 */
	public static String NAME_NAME = "Nazwa";
	public static String BARCODE_NAME = "KodKreskowy";

	public static String MINIMAL_STATE_NAME = "StanMinimalny";
	public static String MAXIMAL_STATE_NAME = "StanMaksymalny";

	public static String ISSUE_DEFAULT_PRICE = "CenaSprzedazy";
	public static String DEFAULT_MARGIN = "DomyslnaMarza";

	/**
	 * STOCK_ITEM_GROUPS_ID_NAME and VAT_RATES_ID_NAME hold the same strings as the ID constants in
	 * StockItemGroups and VatRates, and WAREHOUSE_ID matches
	 * StockItemGroups.STOCK_ITEM_GROUPS_STOCK_ID_NAME, so keep each pair equal when renaming a
	 * column.
	 */
	public static String UNITS_ID_NAME = "IDJednostkiMiary";
	public static String STOCK_ITEM_GROUPS_ID_NAME = "IDGrupyTowarow";
	public static String WAREHOUSE_ID = "IDMagazynu";

	public static String IMAGE_NAME = "Zdjecie";
	public static String REMARKS_NAME = "Uwagi";

	public static String PRODUCT_SERVICE = "Usluga";
	public static String PRODUCT_PROD = "Produkt";
	public static String PRODUCT_SN = "UseSerialNumbers";
	public static String PRODUCT_ARCHIV = "Archiwalny";

	public static String VAT_RATES_ID_NAME = "IDVatRate";

	/**
	 * Leaves every field at its Java default: references and lists null, numbers 0, booleans
	 * false, so lists must be set before anyone iterates them.
	 */
	public StockItem() {
	}

	/**
	 * Copies each argument straight into its field with no checks; the Date and File references
	 * are stored as given, so later changes to those Date objects show through this item. Price,
	 * rent, document and list fields stay at their defaults.
	 */
	public StockItem(String name, String barcode, MeasureUnit measureUnit,
					 Warehouse stock, StockItemGroups stockItemGroup, long packageId,
					 double buyPrice, double sellPrice,double sugestedPurcahsePrice,
					 double defaultMargin, double minimalState,
					 double maximalState, double initialState, double initialPrice, File image, boolean service,
					 boolean archiv, Date creationDate, Date modificationDate, boolean product,
					 int expirationPeriod, VatRates vatRate, double minimalSellingPrice, String remarks,
					 long supplierId) {
		super();
		_name = name;
		_barcode = barcode;
		_measureUnit = measureUnit;
		_stock = stock;
		_stockItemGroup = stockItemGroup;
		_packageId = packageId;
		_buyPrice = buyPrice;
		_sellPrice = sellPrice;
		_sugestedPurcahsePrice = sugestedPurcahsePrice;
		_defaultMargin = defaultMargin;
		_minimalState = minimalState;
		_maximalState = maximalState;
		_initialState = initialState;
		_initialPrice = initialPrice;
		_image = image;
		_service = service;
		_archiv = archiv;
		_creationDate = creationDate;
		_modificationDate = modificationDate;
		_product = product;
		_expirationPeriod = expirationPeriod;
		_vatRate = vatRate;
		_minimalSellingPrice = minimalSellingPrice;
		_remarks = remarks;
		_supplierId = supplierId;
	}

	/**
	 * Document-line pricing set only through setters; _vatId is separate from _vatRate, so setting
	 * one leaves the other unchanged and the two can hold different rates.
	 */
	private double _priceNet;
	private double _priceGross;
	private double _discount;
	private int _vatId;
	/**
	 * Holds a price exactly as the caller gives it; no setter here recalculates it from the net,
	 * gross or discount values.
	 */
	private double _priceFromDoc;

	// rent field
	public static String RentUnitID = "RentUnitID";
	/**
	 * Each rent value sits next to the constant naming its column; the constructor sets none of
	 * them, so they stay 0 until their setters run.
	 */
	private int rent_Unit_id;
	public static String RentPriceNet = "RentPriceNet";
	private double rent_Price_net;
	public static String RentPriceGross = "RentPriceGross";
	private double rent_Price_gross;
	public static String RentDepositNet = "RentDepositNet";
	private double rent_Deposit_net;
	public static String RentDepositGross = "RentDepositGross";
	private double rent_Deposit_gross;

	public double getRent_Price_net() {
		return rent_Price_net;
	}

	public void setRent_Price_net(double rent_Price_net) {
		this.rent_Price_net = rent_Price_net;
	}

	public double getRent_Price_gross() {
		return rent_Price_gross;
	}

	public void setRent_Price_gross(double rent_Price_gross) {
		this.rent_Price_gross = rent_Price_gross;
	}

	public double getRent_Deposit_net() {
		return rent_Deposit_net;
	}

	public void setRent_Deposit_net(double rent_Deposit_net) {
		this.rent_Deposit_net = rent_Deposit_net;
	}

	public double getRent_Deposit_gross() {
		return rent_Deposit_gross;
	}

	public void setRent_Deposit_gross(double rent_Deposit_gross) {
		this.rent_Deposit_gross = rent_Deposit_gross;
	}

	public int getRent_Unit_id() {
		return rent_Unit_id;
	}

	public void setRent_Unit_id(int rent_Unit_id) {
		this.rent_Unit_id = rent_Unit_id;
	}

	public double getIssuePrice() {
		return issuePrice;
	}

	public void setIssuePrice(double issuePrice) {
		this.issuePrice = issuePrice;
	}

	/**
	 * Declared after its accessors, which Java allows; issuePrice is independent of _sellPrice,
	 * _priceNet and _priceGross, and none of their setters touch it.
	 */
	private double issuePrice;
	/**
	 * The item's own ID, returned by getId; neither constructor sets it, so getId returns 0 until
	 * setId has run.
	 */
	private int _id;
	private String _serial_number;
	private String _supplier_name;
	private String _document_no;
	private int _invoice_id;
	private int _invoice_line_id;
	private DocumentType _documentType;
	private int _order_id;
	private int _order_line_id;
	/**
	 * _serialNumber and _hasSerialNumbers are two independent flags:
	 * isSerialNumber/setSerialNumber use the first, isHasSerialNumber/setHasSerialNumbers the
	 * second.
	 */
	private boolean _serialNumber;
	private int idWareForDocument;
	private String loation_code;
	private String lot_number;
	private Date expiration_date;
	/**
	 * These lists are stored and returned by reference, so a caller that changes a returned list
	 * changes this item's list too; each stays null until its setter runs.
	 */
	private ArrayList<Object> stockItems_values_list;
	private ArrayList<DedicatedColumn> dedicatedColumnArrayList;
	private ArrayList<DedicatedComboDict> dedicatedComboDictArrayList;
	private ArrayList<String> dedicated_Key_list;
	private boolean _hasSerialNumbers;
	/**
	 * A double, so fractional quantities are kept exactly as set.
	 */
	private double _itemQuantityWZ;

	public String get_serial_number() {
		return _serial_number;
	}

	public void set_serial_number(String _serial_number) {
		this._serial_number = _serial_number;
	}

	public String get_supplier_name() {
		return _supplier_name;
	}

	public void set_supplier_name(String _supplier_name) {
		this._supplier_name = _supplier_name;
	}

	public String get_document_no() {
		return _document_no;
	}

	public void set_document_no(String _document_no) {
		this._document_no = _document_no;
	}

	public int get_invoice_id() {
		return _invoice_id;
	}

	public void set_invoice_id(int _invoice_id) {
		this._invoice_id = _invoice_id;
	}

	public int get_invoice_line_id() {
		return _invoice_line_id;
	}

	public void set_invoice_line_id(int _invoice_line_id) {
		this._invoice_line_id = _invoice_line_id;
	}

	public int get_order_id() {
		return _order_id;
	}

	public void set_order_id(int _order_id) {
		this._order_id = _order_id;
	}

	public DocumentType getDocumentType() {
		return _documentType;
	}

	public void setDocumentType(DocumentType _documentType) {
		this._documentType = _documentType;
	}

	public int get_order_line_id() {
		return _order_line_id;
	}

	public void set_order_line_id(int _order_line_id) {
		this._order_line_id = _order_line_id;
	}

	public int getIdWareForDocument() {
		return idWareForDocument;
	}

	public void setIdWareForDocument(int idWareForDocument) {
		this.idWareForDocument = idWareForDocument;
	}

	public String getLoation_code() {
		return loation_code;
	}

	public void setLoation_code(String loation_code) {
		this.loation_code = loation_code;
	}

	public String getLot_number() {
		return lot_number;
	}

	public void setLot_number(String lot_number) {
		this.lot_number = lot_number;
	}

	public Date getExpiration_date() {
		return expiration_date;
	}

	public void setExpiration_date(Date expiration_date) {
		this.expiration_date = expiration_date;
	}

	public ArrayList<Object> getStockItems_values_list() {
		return stockItems_values_list;
	}

	public void setStockItems_values_list(ArrayList<Object> stockItems_values_list) {
		this.stockItems_values_list = stockItems_values_list;
	}

	public ArrayList<DedicatedColumn> getDedicatedColumnArrayList() {
		return dedicatedColumnArrayList;
	}

	public void setDedicatedColumnArrayList(
			ArrayList<DedicatedColumn> dedicatedColumnArrayList) {
		this.dedicatedColumnArrayList = dedicatedColumnArrayList;
	}

	public ArrayList<DedicatedComboDict> getDedicatedComboDictArrayList() {
		return dedicatedComboDictArrayList;
	}

	public void setDedicatedComboDictArrayList(
			ArrayList<DedicatedComboDict> dedicatedComboDictArrayList) {
		this.dedicatedComboDictArrayList = dedicatedComboDictArrayList;
	}

	public ArrayList<String> getDedicated_Key_list() {
		return dedicated_Key_list;
	}

	public void setDedicated_Key_list(ArrayList<String> dedicated_Key_list) {
		this.dedicated_Key_list = dedicated_Key_list;
	}

	public String getName() {
		return _name;
	}

	/**
	 * The name, together with the barcode, also forms the toString text.
	 */
	public void setName(String _name) {
		this._name = _name;
	}

	public String getBarcode() {
		return _barcode;
	}

	public void setBarcode(String _barcode) {
		this._barcode = _barcode;
	}

	public MeasureUnit getMeassureUnit() {
		return _measureUnit;
	}

	public void setMeassureUnit(MeasureUnit _measureUnit) {
		this._measureUnit = _measureUnit;
	}

	/**
	 * Net and gross prices are stored separately; neither setter derives the other from a VAT rate
	 * or discount.
	 */
	public double getPriceNet() {
		return _priceNet;
	}

	public void setPriceNet(double _priceNet) {
		this._priceNet = _priceNet;
	}

	public double getPriceGross() {
		return _priceGross;
	}

	public void setPriceGross(double _priceGross) {
		this._priceGross = _priceGross;
	}

	public double getDiscount() {
		return _discount;
	}

	public void setDiscount(double _discount) {
		this._discount = _discount;
	}

	public int getVatId() {
		return _vatId;
	}

	public void setVatId(int _vatId) {
		this._vatId = _vatId;
	}

	public Warehouse getStock() {
		return _stock;
	}

	public void setStock(Warehouse _stock) {
		this._stock = _stock;
	}

	public StockItemGroups getStockItemGroup() {
		return _stockItemGroup;
	}

	public void setStockItemGroup(StockItemGroups _stockItemGroup) {
		this._stockItemGroup = _stockItemGroup;
	}

	public long getPackageId() {
		return _packageId;
	}

	public void setPackageId(long _packageId) {
		this._packageId = _packageId;
	}

	public double getBuyPrice() {
		return _buyPrice;
	}

	/**
	 * Buy and sell prices are plain stored values; the default margin and minimal selling price
	 * are not applied when they are set.
	 */
	public void setBuyPrice(double _buyPrice) {
		this._buyPrice = _buyPrice;
	}

	public double getSellPrice() {
		return _sellPrice;
	}

	public void setSellPrice(double _sellPrice) {
		this._sellPrice = _sellPrice;
	}

	public double get_sugestedPurcahsePrice() {
		return _sugestedPurcahsePrice;
	}

	public void set_sugestedPurcahsePrice(double _sugestedPurcahsePrice) {
		this._sugestedPurcahsePrice = _sugestedPurcahsePrice;
	}

	public double getDefaultMargin() {
		return _defaultMargin;
	}

	public void setDefaultMargin(double _defaultMargin) {
		this._defaultMargin = _defaultMargin;
	}

	public double getMinimalState() {
		return _minimalState;
	}

	public void setMinimalState(double _minimalState) {
		this._minimalState = _minimalState;
	}

	public double getMaximalState() {
		return _maximalState;
	}

	public void setMaximalState(double _maximalState) {
		this._maximalState = _maximalState;
	}

	public double getInitialState() {
		return _initialState;
	}

	public void setInitialState(double _initialState) {
		this._initialState = _initialState;
	}

	public double getInitialPrice() {
		return _initialPrice;
	}

	public void setInitialPrice(double _initialPrice) {
		this._initialPrice = _initialPrice;
	}

	public File getImage() {
		return _image;
	}

	public void setImage(File image) {
		_image = image;
	}

	public boolean isService() {
		return _service;
	}

	public void setService(boolean _service) {
		this._service = _service;
	}

	public boolean isArchiv() {
		return _archiv;
	}

	public void setArchiv(boolean _archiv) {
		this._archiv = _archiv;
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

	/**
	 * Dates are not refreshed automatically: other setters leave _modificationDate as it was, so
	 * callers update it themselves.
	 */
	public void setModificationDate(Date _modificationDate) {
		this._modificationDate = _modificationDate;
	}

	public boolean isProduct() {
		return _product;
	}

	public void setProduct(boolean _product) {
		this._product = _product;
	}

	public int getExpirationPeriod() {
		return _expirationPeriod;
	}

	public void setExpirationPeriod(int _expirationPeriod) {
		this._expirationPeriod = _expirationPeriod;
	}

	public VatRates getVatRate() {
		return _vatRate;
	}

	public void setVatRate(VatRates _vatRate) {
		this._vatRate = _vatRate;
	}

	public double getMinimalSellingPrice() {
		return _minimalSellingPrice;
	}

	public void setMinimalSellingPrice(double _minimalSellingPrice) {
		this._minimalSellingPrice = _minimalSellingPrice;
	}

	public double getPriceFromDoc() {
		return _priceFromDoc;
	}

	public void setPriceFromDoc(double _priceFromDoc) {
		this._priceFromDoc = _priceFromDoc;
	}

	public String getRemarks() {
		return _remarks;
	}

	public void setRemarks(String _remarks) {
		this._remarks = _remarks;
	}

	public long getSupplierId() {
		return _supplierId;
	}

	public void setSupplierId(long _supplierId) {
		this._supplierId = _supplierId;
	}

	public int getId() {
		return _id;
	}

	public void setId(int _id) {
		this._id = _id;
	}

	/**
	 * Joins name and barcode with a comma and a space, e.g. name "Bolt" and barcode "12345" give
	 * "Bolt, 12345"; a null part prints as "null".
	 */
	@Override
	public String toString() {
		return _name + ", " + _barcode;
	}

	public boolean isSerialNumber() {
		return _serialNumber;
	}

	public void setSerialNumber(boolean _serialNumber) {
		this._serialNumber = _serialNumber;
	}

	/**
	 * Reads _hasSerialNumbers, the field written by setHasSerialNumbers, not the one behind
	 * isSerialNumber.
	 */
	public boolean isHasSerialNumber() {
		return _hasSerialNumbers;
	}

	public void setHasSerialNumbers(boolean _hasSerialNumbers) {
		this._hasSerialNumbers = _hasSerialNumbers;
	}

	public double getItemQuantityWZ() {
		return _itemQuantityWZ;
	}

	public void setItemQuantityWZ(double itemQuantityWZ) {
		this._itemQuantityWZ = itemQuantityWZ;
	}
}
