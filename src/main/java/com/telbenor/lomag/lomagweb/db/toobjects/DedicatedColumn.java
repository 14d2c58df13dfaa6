/*
 * Carries one dedicated-column definition: a numeric id plus nine string attributes such as
 * display name, target table, column, visibility, type, sequence, mandatory flag, precision and
 * limit flag. Values arrive either through the ten-argument constructor or through the no-argument
 * constructor followed by setters. Nothing validates or converts them, so flags and numbers stay
 * strings. It meets ItemElement through getId, and toString returns only the display name.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

//object to store SQL schema data about dedicated column
public class DedicatedColumn implements ItemElement {

    /**
     * DedicatedColumn_TABLE_Field is a column key, unlike DedicatedColumn_TABLE_NAME, which is the
     * schema-qualified table name itself.
     */
    public static final String DedicatedColumn_COLUMN_NAME = "Kolumna";
    public static final String DedicatedColumn_ID_NAME = "ID";
    public static final String DedicatedColumn_NAME_NAME = "Nazwa";
    public static final String DedicatedColumn_VISIBILITY_NAME = "Widocznosc";
    public static final String DedicatedColumn_TABLE_Field = "Tabela";
    public static final String DedicatedColumn_TABLE_NAME = "dbo.DedykowanaKolumna";
    public static final String DedicatedColumn_DATA_TYPE_NAME = "Typ";

    /**
     * Values of the column named by DedicatedColumn_DATA_TYPE_NAME; _type is kept as a plain
     * String, so a caller matching it must use these exact spellings, case included.
     */
    public static final String DedicatedColumn_DATA_TYPE_ITEMLINK = "ItemLink";
    public static final String DedicatedColumn_DATA_TYPE_DECIMAL = "Decimal";
    public static final String DedicatedColumn_DATA_TYPE_BOOL = "Bool";
    public static final String DedicatedColumn_DATA_TYPE_EXPRESSION = "Expression";
    public static final String DedicatedColumn_DATA_TYPE_LINK = "Link";
    public static final String DedicatedColumn_DATA_TYPE_ACCOUNTLINK = "AccountLink";
    public static final String DedicatedColumn_DATA_TYPE_DATE = "Date";
    public static final String DedicatedColumn_DATA_TYPE_STRING = "String";
    public static final String DedicatedColumn_DATA_TYPE_COMBO = "Combo";
    public static final String DedicatedColumn_DATA_TYPE_COMBODEF = "ComboDef";
    /**
     * More column keys; the fields _sequence, _mandatory, _precision and _isLimited are strings,
     * so numeric precision and yes/no flags are not parsed here.
     */
    public static final String DedicatedColumn_SEQUENCE_NAME = "Sequence";
    public static final String DedicatedColumn_MANDATORY_NAME = "Mandatory";
    public static final String DedicatedColumn_PRECISION_NAME = "Precision";
    public static final String DedicatedColumn_ISLIMITED_NAME = "IsLimited";

    private int _id;
    /**
     * Every attribute except the id is a String and starts null when the no-argument constructor
     * is used.
     */
    private String _name, _column, _visibility, _table_name, _type, _sequence, _mandatory, _precision, _isLimited;

    public DedicatedColumn() {
    }

    /**
     * Parameter order differs from field declaration order: table name comes third and column
     * fourth, so positional calls must follow this signature, not the field list.
     */
    public DedicatedColumn(int _id, String _name, String _table_name, String _column, String _visibility, String _type, String _sequence, String _mandatory, String _precision, String _isLimited) {
        this._id = _id;
        this._name = _name;
        this._table_name = _table_name;
        this._column = _column;
        this._visibility = _visibility;
        this._type = _type;
        this._sequence = _sequence;
        this._mandatory = _mandatory;
        this._precision = _precision;
        this._isLimited = _isLimited;
    }

    @Override
    public int getId() {
        return _id;
    }

    public void setId(int id) {
        this._id = id;
    }

    public String get_precision() {
        return _precision;
    }

    public void set_precision(String _precision) {
        this._precision = _precision;
    }

    public String get_visibility() {
        return _visibility;
    }

    public void set_visibility(String _visibility) {
        this._visibility = _visibility;
    }

    public String get_name() {
        return _name;
    }

    public void set_name(String _name) {
        this._name = _name;
    }

    public String get_column() {
        return _column;
    }

    public void set_column(String _column) {
        this._column = _column;
    }

    public String get_table_name() {
        return _table_name;
    }

    public void set_table_name(String _table_name) {
        this._table_name = _table_name;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    public String get_sequence() {
        return _sequence;
    }

    public void set_sequence(String _sequence) {
        this._sequence = _sequence;
    }

    public String get_mandatory() {
        return _mandatory;
    }

    public void set_mandatory(String _mandatory) {
        this._mandatory = _mandatory;
    }

    public String get_isLimited() {
        return _isLimited;
    }

    public void set_isLimited(String _isLimited) {
        this._isLimited = _isLimited;
    }

    /**
     * Returns only _name, so two columns with the same name print alike and a column built without
     * a name returns null.
     */
    @Override
    public String toString() {
        return _name;
    }
}
