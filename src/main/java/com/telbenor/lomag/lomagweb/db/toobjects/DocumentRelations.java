/*
 * Holds one relation row linking two records: a relation id, two record ids and a type id for
 * each, all ints that default to 0. It does not implement DBObject, and its String constants give
 * the class name, table name and column keys.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

public class DocumentRelations {

    public static final String DocumentRelations_CLASS_NAME = "DocumentRelations";
    public static final String DocumentRelations_TABLE_NAME = "dbo.DocumentRelations";

    public static final String DocumentRelations_ID1 = "ID1";
    public static final String DocumentRelations_ID2 = "ID2";
    public static final String DocumentRelations_IDType1 = "IDType1";
    public static final String DocumentRelations_IDType2 = "IDType2";
    public static final String DocumentRelations_IDRelation = "IDRelation";

    /**
     * The numeric suffix pairs the fields: _id_1 goes with _id_type_1 and _id_2 with _id_type_2,
     * as ID1 with IDType1 and ID2 with IDType2.
     */
    private int _idRelation,_id_1,_id_2,_id_type_1,_id_type_2;

    public int get_idRelation() {
        return _idRelation;
    }

    public void set_idRelation(int _idRelation) {
        this._idRelation = _idRelation;
    }

    public int get_id_type_1() {
        return _id_type_1;
    }

    public void set_id_type_1(int _id_type_1) {
        this._id_type_1 = _id_type_1;
    }

    public int get_id_type_2() {
        return _id_type_2;
    }

    public void set_id_type_2(int _id_type_2) {
        this._id_type_2 = _id_type_2;
    }


    public int get_id_1() {
        return _id_1;
    }

    public void set_id_1(int _id_1) {
        this._id_1 = _id_1;
    }

    public int get_id_2() {
        return _id_2;
    }

    public void set_id_2(int _id_2) {
        this._id_2 = _id_2;
    }
}
