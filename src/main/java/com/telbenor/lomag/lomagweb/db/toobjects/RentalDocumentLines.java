/*
 * Models one line of a rental document. The constants name the dbo.RentalDocumentLines table and
 * some of its columns. The fields hold the document link, quantity, net and gross prices and
 * amounts, deposits, VAT id with rate and name, rental unit id with name, item, user, warehouse
 * location, remarks, discount, a GUID and a list of Param_Data entries. The class does no
 * arithmetic, so amounts, gross values and the VAT rate are whatever the caller stores, and
 * nothing here keeps them consistent. A line is either built empty and filled by setters, or built
 * by the eight-argument constructor.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

import java.util.ArrayList;

public class RentalDocumentLines {
    /**
     * The table name carries the dbo prefix; the class name constant is the bare type name and is
     * kept separate from it.
     */
    public static final String RentalDocumentLines_TABLE_NAME = "dbo.RentalDocumentLines";
    public static final String RentalDocumentLines_CLASS_NAME = "RentalDocumentLines";

    /**
     * Column constants exist only for ids, timestamps, prices, deposits, VAT and rental unit;
     * fields such as _Quantity, _Remarks and _discount have no matching constant here.
     */
    public final static String RentalDocumentLines_IDRentalDocumentLine = "IDRentalDocumentLine";
    public final static String RentalDocumentLines_IDRelatedDocumentLine = "IDRelatedDocumentLine";
    public final static String RentalDocumentLines_Created = "Created";
    public final static String RentalDocumentLines_Modified = "Modified";
    public final static String RentalDocumentLines_PriceNet = "PriceNet";
    public final static String RentalDocumentLines_PriceGross = "PriceGross";
    public final static String RentalDocumentLines_DepositNet = "DepositNet";
    public final static String RentalDocumentLines_DepositGross = "DepositGross";
    public final static String RentalDocumentLines_IDVat = "IDVat";
    public final static String RentalDocumentLines_IDRentalUnit = "IDRentalUnit";


    private int _id;
    public int get_id() {
        return _id;
    }
    public void set_id(int _id) {
        this._id = _id;
    }

    //ID_Dokumentu
    private int _id_Document;
    public int get_id_Document() {
        return _id_Document;
    }
    public void set_id_Document(int _id_Document) {
        this._id_Document = _id_Document;
    }

    //ilosc
    private double _Quantity;
    public double get_Quantity() {
        return _Quantity;
    }
    public void set_Quantity(double _Quantity) {
        this._Quantity = _Quantity;
    }

    //wartosc netto
    private double _net_price;
    public double get_net_price() {
        return _net_price;
    }
    public void set_net_price(double _net_price) {
        this._net_price = _net_price;
    }

    /**
     * Set independently of _net_price and _Quantity; the class never computes an amount from price
     * times quantity.
     */
    private double _net_amount;
    public double get_net_amount() {
        return _net_amount;
    }
    public void set_net_amount(double _net_amount) {
        this._net_amount = _net_amount;
    }

    //wartosc brutto
    private double _gross_price;
    public double get_gross_price() {
        return _gross_price;
    }
    public void set_gross_price(double _gross_price) {
        this._gross_price = _gross_price;
    }

    /**
     * Like the net amount, this is stored as given and is not derived from _gross_price here.
     */
    private double _gross_amount;
    public double get_gross_amount() {
        return _gross_amount;
    }
    public void set_gross_amount(double _gross_amount) {
        this._gross_amount = _gross_amount;
    }

    //id VAT
    private int _idVat;
    public int get_idVat() {
        return _idVat;
    }
    public void set_idVat(int _idVat) {
        this._idVat = _idVat;
    }

    /**
     * Rate and name sit beside _idVat but are not looked up from it; a caller changing the id must
     * update these as well.
     */
    private double _vat_rate;
    public double get_vat_rate() {
        return _vat_rate;
    }
    public void set_vat_rate(double _vat_rate) {
        this._vat_rate = _vat_rate;
    }

    private String _vat_name;
    public String get_vat_name() {
        return _vat_name;
    }
    public void set_vat_name(String _vat_name) {
        this._vat_name = _vat_name;
    }

    /**
     * A third price field, next to the net and gross prices; none of the three is derived from
     * another in this class.
     */
    private double _unitPrice;
    public double get_unitPrice() {
        return _unitPrice;
    }
    public void set_unitPrice(double _unitPrice) {
        this._unitPrice = _unitPrice;
    }

    //Remarks
    private String _Remarks;
    public String get_Remarks() {
        return _Remarks;
    }
    public void set_Remarks(String _Remarks) {
        this._Remarks = _Remarks;
    }

    //discount
    private int _discount;


    public int get_discount() {
        return _discount;
    }
    public void set_discount(int _discount) {
        this._discount = _discount;
    }

    private int _idItem;
    public int get_idItem() {
        return _idItem;
    }
    public void set_idItem(int _idItem) {
        this._idItem = _idItem;
    }

    //kaucja netto
    private double _net_deposite;
    public double get_net_deposite() {
        return _net_deposite;
    }
    public void set_net_deposite(double _net_deposite) {
        this._net_deposite = _net_deposite;
    }

    //kaucja brutto
    private double _gross_deposite;
    public double get_gross_deposite() {
        return _gross_deposite;
    }
    public void set_gross_deposite(double _gross_deposite) {
        this._gross_deposite = _gross_deposite;
    }

    //ID jednostki rozliczeniowej
    private int _idRentalUnit;
    public int get_idRentalUnit() {
        return _idRentalUnit;
    }
    public void set_idRentalUnit(int _idRentalUnit) {
        this._idRentalUnit = _idRentalUnit;
    }

    /**
     * Display name kept alongside _idRentalUnit; like the VAT name, nothing ties the two together
     * automatically.
     */
    private String _rentalUnit_name;
    public String get_rentalUnit_name() {
        return _rentalUnit_name;
    }
    public void set_rentalUnit_name(String _rentalUnit_name) {
        this._rentalUnit_name = _rentalUnit_name;
    }

    private int _idUser;
    public int get_idUser() {
        return _idUser;
    }
    public void set_idUser(int _idUser) {
        this._idUser = _idUser;
    }

    private int _idWarehouseLocation;
    public int get_idWarehouseLocation() {
        return _idWarehouseLocation;
    }
    public void set_idWarehouseLocation(int _idWarehouseLocation) {
        this._idWarehouseLocation = _idWarehouseLocation;
    }


    /**
     * Leaves every field at its default, except params, which its own initializer sets to an empty
     * list.
     */
    public RentalDocumentLines() {

    }

   private String guid;

   public String getGuid() {
      return guid;
   }
   public void setGuid(String guid) {
      this.guid = guid;
   }
   /**
    * Starts as an empty list, so getParams returns a usable list unless setParams has stored null.
    * The getter hands out the live list, so adding to it changes this line directly, and setParams
    * stores the given reference without copying it.
    */
   private ArrayList<Param_Data> params = new ArrayList<>();

   public ArrayList<Param_Data> getParams() {
      return params;
   }
   public void setParams(ArrayList<Param_Data> params) {
      this.params = params;
   }

   /**
    * Sets only the two ids, prices, deposits, VAT id and rental unit id. Quantity, amounts, names,
    * remarks, discount, item, user, location and GUID keep their defaults, and params stays the
    * empty list.
    */
   public RentalDocumentLines(int id, int id_Document, double net_price, double gross_price,
                              double net_deposite, double gross_deposite, int idVat, int idRentalUnit) {
        super();
        this._id = id;
        this._id_Document = id_Document;
        this._net_price = net_price;
        this._gross_price = gross_price;
        this._net_deposite = net_deposite;
        this._gross_deposite = gross_deposite;
        this._idVat = idVat;
        this._idRentalUnit = idRentalUnit;
    }

}
