/*
 * Represents a warehouse document type as an integer id, a short code and an optional display
 * name. makeFromId logs the id, switches on the integer constants and calls the matching make
 * method, which sets id and shortName; an id with no case throws IllegalArgumentException.
 * makeRelease also resets picking state on the SelectedWarehouseData singleton, which
 * DocumentElement.toString later reads. toString prefers name and falls back to shortName, and
 * name is set only through setName.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;

public class DocumentType implements DBObject {
	public static final String TABLE_NAME="dbo.RodzajRuchuMagazynowego";
	public static final String ID_STRING="IDRodzajuRuchuMagazynowego";
	public static final String NAME_STRING="Nazwa";
	/**
	 * Numeric type ids; makeFromId has a case for each of these except SUPPLIER_ORDER_KM_ID,
	 * which, like any other unlisted id, reaches the default branch and throws.
	 */
	public static final int RECEIVE_ID=1;
	public static final int RELEASE_ID=2;
	public static final int CORECTION_ID=6;
	public static final int INV_ID=5;
	public static final int INTERNAL_GOODS_PW_ID=11;	
	public static final int INTERNAL_GOODS_RW_ID=10;
	public static final int INTERBRANCH_TRANSFER_ID=9;
	public static final int SUPPLIER_ORDER_ZD_ID=14;
	public static final int SUPPLIER_ORDER_KM_ID=13;
	public static final int CUSTOMER_ORDER_ZO_ID=15;
	public static final int OFFER_OF_ID=16;
	public static final int INVOICE_OF_ID=17;
	public static final int PROFORMA_OF_ID=20;
	public static final int CORRECTION_INVOICE_OF_ID=18;
	public static final int DISCOUNT_ID=8;
	public static final int REGISTER_SHEET_ID=7;
	public static final int RENTAL_ID=25;
	public static final int RETURN_FROM_RENTAL_ID=26;
	public static final int CHANGE_LOCATION_ID=27;
	
	/**
	 * Short codes assigned by the make methods and returned by toString when name is null.
	 */
	public static final String RECEIVE_SHORT_NAME = "PZ";
	public static final String SUPPLIER_ORDER_ZD_SHORT_NAME = "ZD";
	public static final String SUPPLIER_ORDER_KM_SHORT_NAME = "KM";
	public static final String OFFER_OF_SHORT_NAME = "OF";
	public static final String CUSTOMER_ORDER_ZO_SHORT_NAME = "ZO";
	public static final String INVOICE_OF_SHORT_NAME = "FV";
	public static final String PROFORMA_OF_SHORT_NAME = "PRO";
	public static final String CORRECTION_INVOICE_OF_SHORT_NAME = "FK";
	public static final String RELEASE_SHORT_NAME = "WZ";
	public static final String CORECTION_SHORT_NAME = "K";
	public static final String INV_SHORT_NAME = "R";	
	public static final String INTERNAL_GOODS_PW_SHORT_NAME = "PW";
	public static final String INTERNAL_GOODS_RW_SHORT_NAME = "RW";
	public static final String INTERBRANCH_TRANSFER_SHORT_NAME = "MM";
	public static final String DISCOUNT_SHORT_NAME = "P";
	public static final String REGISTER_SHEET_SHORT_NAME = "AS";
	public static final String RENTAL_SHORT_NAME = "WY";
	public static final String RETURN_FROM_RENTAL_SHORT_NAME = "ZW";
	public static final String CHANGE_LOCATION_SHORT_NAME = "ZL";
	
	/**
	 * Long names; no method here copies them into name, so a caller wanting them shown must call
	 * setName.
	 */
	public static final String RECEIVE_NAME = "Przyjęcie na magazyn";
	public static final String RELEASE_NAME = "Wydanie z magazynu";
	public static final String RENTAL_NAME = "Wypożyczenie";
	public static final String RETURN_FROM_RENTAL_NAME = "Zwrot Wypożyczenia";
	public static final String CORRECTION_NAME = "Korekta stanu magazynu";
	public static final String SUPPLIER_ORDER_NAME = "Zamówienie do dostawcy";
	public static final String CUSTOMER_ORDER_NAME = "Zamówienie od odbiorcy";
	public static final String OFFER_NAME = "Oferta";
	public static final String INVOICE_NAME = "Faktura";
	public static final String PROFORMA_NAME = "Faktura proforma";
	public static final String CORRECTION_INVOICE_NAME = "Korekta faktury";	
	public static final String INV_NAME = "Remanent";
	public static final String INTERNAL_GOODS_PW_NAME = "Przychód wewnętrzny";
	public static final String INTERNAL_GOODS_RW_NAME = "Rozchód wewnętrzny";
	public static final String INTERBRANCH_TRANSFER_NAME = "Przesunięcie międzymagazynowe";
	public static final String DISCOUNT_NAME = "Przecena";
	public static final String REGISTER_SHEET_NAME = "Arkusz spisowy";
	public static final String CHANGE_LOCATION_NAME = "Zmiana lokalizacji";
	private int id;
	private String name;
	private String shortName;

	 /**
	  * Example: makeFromId(2) runs makeRelease(0), so id becomes 2, shortName becomes WZ and the
	  * singleton's picking mode is reset to 0; makeFromId(13) throws. The log line is written at
	  * error level on every call, successful ones included.
	  */
	 public void makeFromId(int id){
		Log.e(LomagApplication.APP_TAG, "DocumentType makeFromId :"+id);
		switch(id){
			case RECEIVE_ID: makeReceive();
								 break;
			case RELEASE_ID: makeRelease(0);
								 break;
			case INV_ID: makeInv();
								 break;
			case CORECTION_ID: makeCorrection();
								 	break;		
			case INTERNAL_GOODS_PW_ID: makeInternalGoodsPW();
										break;
			case INTERNAL_GOODS_RW_ID: makeInternalGoodsRW();
										break;	
			case INTERBRANCH_TRANSFER_ID: makeInterbranchTransfer();
										break;
			case SUPPLIER_ORDER_ZD_ID: makeSupplierOrder();
										break;		
			case CUSTOMER_ORDER_ZO_ID: makeCustomerOrder();
										 break;
			case OFFER_OF_ID: makeOffer();
										 break;		
			case INVOICE_OF_ID: makeInvoices();
										 break;	
			case PROFORMA_OF_ID: makeProForma();
												break;	
			case CORRECTION_INVOICE_OF_ID: makeCorrectionInvoices();
											 break;		
			case DISCOUNT_ID:makeDiscount();
										 break;	
			case REGISTER_SHEET_ID:makeRegister_Sheet();
										 break;
			case RENTAL_ID:makeRental();
														break;
			case RETURN_FROM_RENTAL_ID:makeReturn_Rental();
														break;
			case CHANGE_LOCATION_ID:makeChangeLocation();
														break;
			default:throw new IllegalArgumentException("An unknown id "+id);		
		}
	}
	
	 /**
	  * Each make method overwrites id and shortName only, so a name set earlier survives and
	  * toString keeps showing that name after a type change.
	  */
	 public void makeRegister_Sheet(){
		 id=REGISTER_SHEET_ID;	
		 shortName=REGISTER_SHEET_SHORT_NAME;
	 }
	 
	 public void makeChangeLocation(){
		 id=CHANGE_LOCATION_ID;	
		 shortName=CHANGE_LOCATION_SHORT_NAME;
	 }
	 
	 public void makeDiscount(){
		 id=DISCOUNT_ID;	
		 shortName=DISCOUNT_SHORT_NAME;
	 }
	 
	 public void makeRental(){
		 id=RENTAL_ID;	
		 shortName=RENTAL_SHORT_NAME;
	 }
	 public void makeReturn_Rental(){
		 id=RETURN_FROM_RENTAL_ID;	
		 shortName=RETURN_FROM_RENTAL_SHORT_NAME;
	 }
	  public void makeProForma(){
		 id=PROFORMA_OF_ID;	
		 shortName=PROFORMA_OF_SHORT_NAME;
	 }
	  public void makeInvoices(){
		 id=INVOICE_OF_ID;	
		 shortName=INVOICE_OF_SHORT_NAME;
	 }
	  
	 public void makeCorrectionInvoices(){
		 id=CORRECTION_INVOICE_OF_ID;	
		 shortName=CORRECTION_INVOICE_OF_SHORT_NAME;
	 }
	 
	public void makeOffer(){
		 id=OFFER_OF_ID;	
		 shortName=OFFER_OF_SHORT_NAME;
	 }
	 public void makeCustomerOrder(){
		 id=CUSTOMER_ORDER_ZO_ID;	
		 shortName=CUSTOMER_ORDER_ZO_SHORT_NAME;
	 }
	 
	 public void makeSupplierOrder(){
		 id=SUPPLIER_ORDER_ZD_ID;	
		 shortName=SUPPLIER_ORDER_ZD_SHORT_NAME;
	 }

	 
	 public void makeReceive(){
		 id=RECEIVE_ID;	
		 shortName=RECEIVE_SHORT_NAME;
	 }
	 /**
	  * Besides id and shortName, clears the add-picking flag and stores the given picking mode on
	  * the shared SelectedWarehouseData instance; DocumentElement.toString hides counts when this
	  * type is current and the mode is 4. makeFromId always passes 0.
	  */
	 public void makeRelease(int modeWzPicking){
		 id=RELEASE_ID;	
		 shortName=RELEASE_SHORT_NAME;
		 SelectedWarehouseData.getInstance().setAddWzPicking(false);
		 SelectedWarehouseData.getInstance().setModeWzPicking(modeWzPicking);
	 }
	 
	 public void makeInv(){
		 id=INV_ID;	
		 shortName=INV_SHORT_NAME;
	 }
	 
	 public void makeCorrection(){
		 id=CORECTION_ID;	
		 shortName=CORECTION_SHORT_NAME;
	 }
	 
	 public void makeInternalGoodsPW(){
		 id=INTERNAL_GOODS_PW_ID;	
		 shortName=INTERNAL_GOODS_PW_SHORT_NAME;
	 }
	 
	 public void makeInternalGoodsRW(){
		 id=INTERNAL_GOODS_RW_ID;	
		 shortName=INTERNAL_GOODS_RW_SHORT_NAME;
	 }
	 
	 public void makeInterbranchTransfer(){
		 id=INTERBRANCH_TRANSFER_ID;	
		 shortName=INTERBRANCH_TRANSFER_SHORT_NAME;
	 }
	 
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getId() {
		return id;
	}
	/**
	 * Sets only the id; shortName keeps its previous value, so setId(2) on a fresh object still
	 * gives a null toString unless a name is set.
	 */
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * There is no setter for shortName; only the make methods assign it.
	 */
	public String getShortName() {
		return shortName;
	}
	/**
	 * Returns name whenever it is non-null, even if empty, otherwise shortName; after makeReceive
	 * with no name it returns PZ, and on a fresh object it returns null.
	 */
	@Override
	public String toString() {
		String result=null;
		if (name!=null){
			result=name;
		}
		else {
			result=shortName;
		}
		return result;
	}
}
