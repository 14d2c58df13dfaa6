/*
 * Holds one order status row as a plain data holder: the static constants name the dbo.OrderStatus
 * table and its columns, and the private fields with get_/set_ pairs carry one row's values.
 * Created and Modified are kept as strings rather than dates, so any parsing or formatting falls
 * to the caller.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

public class OrderStatus {
    /**
     * The table name carries the dbo schema prefix, while the column names that follow are
     * unqualified.
     */
    public static final String OrderStatus_TABLE_NAME = "dbo.OrderStatus";
    public final static String OrderStatus_ID_NAME = "IDOrderStatus";
    public final static String OrderStatus_NAME = "Name";
    public final static String OrderStatus_Modified = "Modified";
    public final static String OrderStatus_Created = "Created";
    public final static String OrderStatus_SetupAction = "SetupAction";

    private String _name;
    public String get_name() {
        return _name;
    }
    public void set_name(String _name) {
        this._name = _name;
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
     * Stored as a plain int with no range check; it stays 0 until set_setupAction is called.
     */
    private int _setupAction;
    public int get_setupAction() {
        return _setupAction;
    }
    public void set_setupAction(int _setupAction) {
        this._setupAction = _setupAction;
    }
    private int _id;
    public int get_id() {
        return _id;
    }
    public void set_id(int _id) {
        this._id = _id;
    }
}
