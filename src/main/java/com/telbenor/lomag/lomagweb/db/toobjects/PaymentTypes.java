/*
 * Holds one payment type row from dbo.PaymentTypes: the static constants give the table and column
 * names, and private fields with accessors carry the row's name, default flag, created and
 * modified strings, day count and id. Nothing here validates values, and each field keeps Java's
 * default of null, false or 0 until its setter runs.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

public class PaymentTypes {
    public static final String PaymentTypes_TABLE_NAME = "dbo.PaymentTypes";
    public final static String PaymentTypes_ID_NAME = "IDPaymentType";
    public final static String PaymentTypes_NAME = "Name";
    public final static String PaymentTypes_IsDefault = "IsDefault";
    public final static String PaymentTypes_Modified = "Modified";
    public final static String PaymentTypes_Created = "Created";
    public final static String PaymentTypes_Days = "Days";

    private String _name;
    public String get_name() {
        return _name;
    }
    public void set_name(String _name) {
        this._name = _name;
    }
    /**
     * The boolean getter uses the is prefix, which yields the name is_isDefault.
     */
    private boolean _isDefault;
    public boolean is_isDefault() {
        return _isDefault;
    }
    public void set_isDefault(boolean _isDefault) {
        this._isDefault = _isDefault;
    }
    private String _created;
    public String get_created() {
        return _created;
    }
    public void set_created(String _created) {
        this._created = _created;
    }
    private String _modified;
    public String get_modified() {
        return _modified;
    }
    public void set_modified(String _modified) {
        this._modified = _modified;
    }
    /**
     * Held as an int for the Days column, with no range check; it is 0 when never set.
     */
    private int _Days;
    public int get_Days() {
        return _Days;
    }
    public void set_Days(int _Days) {
        this._Days = _Days;
    }

    private int _id;
    public int get_id() {
        return _id;
    }
    public void set_id(int _id) {
        this._id = _id;
    }

}
