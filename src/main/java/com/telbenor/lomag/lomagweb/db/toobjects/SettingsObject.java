/*
 * Holds one row of dbo.Ustawienia as a name and value pair with an id, plus a separate
 * accountMandatory flag. It also gathers string constants for setting names, document pattern
 * names and algorithm values, none of which is read inside the class. The value is kept as a raw
 * string, so callers convert it to a number, a flag or a choice among the constants themselves.
 * toString returns the name, so the name is the text shown wherever the object is turned into a
 * string.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

public class SettingsObject implements DBObject {
    /**
     * The Nazwa, Wartosc and IDUstawienia constants name the columns behind the name, value and id
     * fields.
     */
    public static final String TABLE_NAME = "dbo.Ustawienia";

    public static final String NAME_STRING = "Nazwa";
    public static final String VALUE_STRING = "Wartosc";
    public static final String ID_STRING = "IDUstawienia";

    /**
     * String constants from here on are not referenced by any method of this class; their values
     * must match the text stored elsewhere exactly, since they are plain strings.
     */
    public static final String LOCATION_SUPPORT = "WarehouseLocations";
    public static final String SERIES_SUPPORT = "Serie";
    public static final String SERIALS_SUPPORT = "NumerySeryjne";
    public static final String SERIALS_UNIQUENESS = "SerialsUniqueness";
    public static final String SERIALS_UNIQUENESS_GLOBAL = "Global";
    public static final String INSERT_METHODE_NAME = "MetodaLiczeniaWartosci";
    public static final String INSERT_LIFO = "LIFO";
    public static final String INSERT_FIFO = "FIFO";

    //typy dokumentow
    public static final String CORRECTION_INVOICE_PATTERN_NAME = "KorektaFaktury";
    public static final String RECEPIT_PATTERN_NAME = "Dostawa";
    public static final String ISSUE_PATTERN_NAME = "Sprzedaz";
    public static final String REGISTER_SHEET_PATTERN_NAME = "ArkuszSpisowy";
    public static final String INV_PATTERN_NAME = "Remanent";
    public static final String PROFORMA_PATTERN_NAME = "FakturaProforma";
    public static final String INVOICE_PATTERN_NAME = "Faktura";
    public static final String INTERNAL_GOODS_PW_PATTERN_NAME = "PrzychodWewnetrzny";
    public static final String INTERNAL_GOODS_RW_PATTERN_NAME = "RozchodWewnetrzny";
    public static final String CHANGE_LOCATION_PATTERN_NAME = "ZmianaLokalizacji";
    public static final String INTERBRANCH_TRANSFER_NAME = "PrzesuniecieMM";
    public static final String SUPPLIER_PATTERN_NAME = "ZamowienieDoDostawcy";
    public static final String CUSTOMER_PATTERN_NAME = "ZamowienieOdOdbiorcy";

    public static final String RENTAL_PATTERN_NAME = "Wypozyczenie";
    public static final String RETURN_FROM_RENTAL_PATTERN_NAME = "ZwrotWypozyczenia";

    public static final String OFFERS_PATTERN_NAME = "Oferta";

    //Correction
    public static final String CORRECTION_PATTERN_NAME = "Korekta";
    //Domyślna waluta
    public static final String DefaultCurrency = "DefaultCurrency";

    /**
     * The name and the three value constants below share an InvoiceAlgorithm prefix; the class
     * does not check a stored value against them.
     */
    public static  final String InvoiceAlgorithm = "InvoiceAlgorithm";

    public static  final String AccountMandatory = "IsAccountMandatory";

    /**
     * The only int constant among these; nothing in the class reads it.
     */
    public static  final int InvoiceAlgorithm_ID = 59;


    public static  final String InvoiceAlgorithm_Net_Invoice = "Netto";
    public static  final String InvoiceAlgorithm_Gross_Invoice = "Brutto";
    public static  final String InvoiceAlgorithm_Net_Gross_Invoice = "Question";

    public static final String SettingsObject_CLASS_NAME = "SettingsObject";

    private String name;
    private String value;
    private int id;
    /**
     * This flag has no column constant of its own; the AccountMandatory constant holds a setting
     * name, and nothing here links the two.
     */
    private boolean accountMandatory;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * May return null when no name has been set.
     */
    @Override
    public String toString() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The boolean getter uses a get prefix, unlike the is-prefixed boolean getters elsewhere in
     * this package.
     */
    public boolean getAccountMandatory() {
        return accountMandatory;
    }

    public void setAccountMandatory(boolean value) {
        accountMandatory = value;
    }
}
