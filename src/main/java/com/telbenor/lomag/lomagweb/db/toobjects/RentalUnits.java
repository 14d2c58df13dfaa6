/*
 * Holds one rental unit row from dbo.RentalUnits: an id, a name, a minute count and two flags. The
 * constants name the table and its columns. The fields cover every named column except Created and
 * Modified. Instances come either empty from the no-argument constructor or fully set from the
 * five-argument one, and the class performs no conversion or check on the minute value.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

public class RentalUnits {
    public static final String RentalUnits_TABLE_NAME = "dbo.RentalUnits";
    public static final String RentalUnits_CLASS_NAME = "RentalUnits";

    public final static String RentalUnits_IDRentalUnit = "IDRentalUnit";
    public final static String RentalUnits_Name = "Name";
    public final static String RentalUnits_Minutes = "Minutes";
    public final static String RentalUnits_FullUnits = "FullUnits";
    public final static String RentalUnits_IsDefault = "IsDefault";
    public final static String RentalUnits_Created = "Created";
    public final static String RentalUnits_Modified = "Modified";


    private int _idRentalUnit;
    public int get_idRentalUnit() {
        return _idRentalUnit;
    }
    public void set_idRentalUnit(int _idRentalUnit) {
        this._idRentalUnit = _idRentalUnit;
    }

    private String _name;
    public String get_name() {
        return _name;
    }
    public void set_name(String _name) {
        this._name = _name;
    }

    /**
     * Plain int taken as given; zero or negative values are not rejected here.
     */
    private int _minutes;
    public int get_minutes() {
        return _minutes;
    }
    public void set_minutes(int _minutes) {
        this._minutes = _minutes;
    }

    /**
     * Boolean getter named with the is prefix, hence is_fullUnits.
     */
    private boolean _fullUnits;
    public boolean is_fullUnits() {
        return _fullUnits;
    }
    public void set_fullUnits(boolean _fullUnits) {
        this._fullUnits = _fullUnits;
    }

    /**
     * Several rows may be flagged as default; this class does not enforce a single default.
     */
    private boolean _isDefault;
    public boolean is_isDefault() {
        return _isDefault;
    }
    public void set_isDefault(boolean _isDefault) {
        this._isDefault = _isDefault;
    }



    public RentalUnits() {
        super();
    }

    /**
     * Sets every field of the class in one call.
     */
    public RentalUnits(int idRentalUnit, String name, int minutes, boolean fullUnits, boolean isDefault) {
        super();
        this._idRentalUnit = idRentalUnit;
        this._name = name;
        this._minutes = minutes;
        this._fullUnits = fullUnits;
        this._isDefault = isDefault;

    }
}
