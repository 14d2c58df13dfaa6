/*
 * Holds one order line as a mutable bean with its table and column-name constants. It is tied to
 * its order through _idOrder, which shares the IDOrder column name with the order class.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

public class OrderLines {
		
		private int _idOrderLine;
		private int _idOrder;
		private int _idItem;
		private double _Quantity;
		private double _PriceNet;
		private double _PriceGross;
		private int _idVat;
		private String _Remarks;
		/**
		 * The discount is stored as given; nothing here applies it to the net or gross price.
		 */
		private double _discount;
		private int _idUser;
		
		public double get_discount() {
			return _discount;
		}
		public void set_discount(double _discount) {
			this._discount = _discount;
		}
		public int get_idOrderLine() {
			return _idOrderLine;
		}
		public void set_idOrderLine(int _idOrderLine) {
			this._idOrderLine = _idOrderLine;
		}
		public int get_idOrder() {
			return _idOrder;
		}
		public void set_idOrder(int _idOrder) {
			this._idOrder = _idOrder;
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
			
		/**
		 * The table name is schema-qualified, while the column constants are bare names.
		 */
		public final static String OrderLines_TABLE_NAME = "dbo.OrderLines";	
			
		public final static String OrderLines_IDOrderLine = "IDOrderLine";
		public final static String OrderLines_IDOrder = "IDOrder";
		public final static String OrderLines_IDItem = "IDItem";
		public final static String OrderLines_Quantity = "Quantity";
		public final static String OrderLines_PriceNet = "PriceNet";
		public final static String OrderLines_PriceGross = "PriceGross";
		public final static String OrderLines_Discount = "Discount";
		public final static String OrderLines_IDVat = "IDVat";
		public final static String OrderLines_Remarks = "Remarks";
		public final static String OrderLines_IDUser = "IDUser";
		
		/**
		 * Discount comes after idVat and before remarks in the argument list, unlike its place
		 * among the fields. Quantity, PriceNet and PriceGross are adjacent doubles, so passing
		 * 10.0 and 2.0 in swapped places compiles and stores a quantity of 10 with a net price of
		 * 2.
		 */
		public OrderLines(int idOrderLine, int idOrder, int idItem, double Quantity, double PriceNet, double PriceGross, int idVat, double discount, String remarks, int idUser){
			this._idOrderLine = idOrderLine;
			this._idOrder = idOrder;
			this._idItem = idItem;
			this._Quantity = Quantity;
			this._PriceNet = PriceNet;
			this._PriceGross = PriceGross;
			this._idVat = idVat;
			this._Remarks = remarks;
			this._idUser = idUser;
			this._discount = discount; 
		}
		/**
		 * Leaves every field at its default, null or 0, for filling through setters.
		 */
		public OrderLines() {}
}
