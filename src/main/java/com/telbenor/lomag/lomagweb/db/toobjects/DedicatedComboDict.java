/*
 * Carries one value for a combo-type dedicated column: an id, the table and column it belongs to,
 * and the value text. It is filled through the four-argument constructor or the setters, with no
 * checks, and exposes its id to ItemElement through getId.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

//object to store SQL schema data about dedicated combo values
public class DedicatedComboDict implements ItemElement {

    /**
     * DedicatedComboDict_TABLE_FIELD is a column key, whereas DedicatedComboDict_TABLE_NAME is the
     * schema-qualified table itself.
     */
    public static final String DedicatedComboDict_ID_NAME = "IDDedicatedComboDict";
    public static final String DedicatedComboDict_TABLE_FIELD = "Table";
    public static final String DedicatedComboDict_Column_NAME = "ColumnName";
    public static final String DedicatedComboDict_VALUE = "Value";
    public static final String DedicatedComboDict_TABLE_NAME = "dbo.DedicatedComboDict";

    private int _id;
    private String _table_name, _column_name, _value_name;

    public DedicatedComboDict() {
    }

    public DedicatedComboDict(int _id, String _table_name, String _column_name, String _value_name) {
        this._id = _id;
        this._table_name = _table_name;
        this._column_name = _column_name;
        this._value_name = _value_name;
    }

    @Override
    public int getId() {
        return _id;
    }

    public void setId(int id) {
        this._id = id;
    }

    public String get_table_name() {
        return _table_name;
    }

    public void set_table_name(String _table_name) {
        this._table_name = _table_name;
    }

    public String get_column_name() {
        return _column_name;
    }

    public void set_column_name(String _column_name) {
        this._column_name = _column_name;
    }

    public String get_value_name() {
        return _value_name;
    }

    public void set_value_name(String _value_name) {
        this._value_name = _value_name;
    }
}
