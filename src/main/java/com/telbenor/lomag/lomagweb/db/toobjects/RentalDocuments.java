/*
 * Models the header of a rental document: issue and period dates, status id and name, document and
 * related-document ids, user, warehouse and account ids, number, remarks, algorithm id, source
 * invoice id, document type and contact person. The constants name the dbo.RentalDocuments table
 * and some of its columns. The class only stores values, so agreement between paired fields, such
 * as the status id and name or the type id and type object, rests with the caller. Dates are
 * java.util.Date objects that are stored and returned by reference.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

import java.util.Date;

public class RentalDocuments {
    public static final String RentalDocuments_TABLE_NAME = "dbo.RentalDocuments";
    public final static String RentalDocuments_IDRentalDocument = "IDRentalDocument";
    public final static String RentalDocuments_IDDocument = "IDDocument";
    /**
     * The class name constant is the bare type name, separate from the schema-qualified table
     * name.
     */
    public final static String RentalDocuments_CLASS_NAME = "RentalDocuments";

    public static final String RentalDocuments_IssuedDate = "IssuedDate";
    public static final String RentalDocuments_DateFrom = "DateFrom";
    public static final String RentalDocuments_DateTo = "DateTo";
    public static final String RentalDocuments_IDStatus = "IDStatus";
    public static final String RentalDocuments_Created = "Created";
    public static final String RentalDocuments_Modified = "Modified";

    /**
     * Held as a whole object rather than an id; it is null until setContactPerson is called.
     */
    private ContactPerson contactPerson;
    
    /**
     * This id is separate from _idDocument below; the constants name both IDRentalDocument and
     * IDDocument, and the constructor fills them from different arguments.
     */
    private int id;

    public ContactPerson getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(ContactPerson contactPerson) {
        this.contactPerson = contactPerson;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    //data wystawienia
    private Date _issuedDate;
    public Date get_issuedDate() {
        return _issuedDate;
    }
    public void set_issuedDate(Date _issuedDate) {
        this._issuedDate = _issuedDate;
    }

    //data od
    private Date _dateFrom;
    public Date get_dateFrom() {
        return _dateFrom;
    }
    public void set_dateFrom(Date _dateFrom) {
        this._dateFrom = _dateFrom;
    }

    //data do
    private Date _dateTo;
    public Date get_dateTo() {
        return _dateTo;
    }
    public void set_dateTo(Date _dateTo) {
        this._dateTo = _dateTo;
    }

    /**
     * The numeric type id and the DocumentType object below are stored independently; setting one
     * does not update the other.
     */
    private int documentTypeID;

    public int getDocumentTypeID() {
        return documentTypeID;
    }

    public void setDocumentTypeID(int documentTypeID) {
        this.documentTypeID = documentTypeID;
    }

    private DocumentType documentType;
    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }


    /**
     * Plain int with no link to SettingsObject's algorithm constants inside this class; 0 when
     * never set.
     */
    private int idAlgorithm;

    public int getIdAlgorithm() {
        return idAlgorithm;
    }

    public void setIdAlgorithm(int idAlgorithm) {
        this.idAlgorithm = idAlgorithm;
    }

    /**
     * Kept as a string even though the other ids in this class are ints.
     */
    private String srcInvoiceID;

    public String getSrcInvoiceID() {
        return srcInvoiceID;
    }

    public void setSrcInvoiceID(String srcInvoiceID) {
        this.srcInvoiceID = srcInvoiceID;
    }

    private String _documentNumber;
    public String get_documentNumber() {
        return _documentNumber;
    }
    public void set_documentNumber(String _documentNumber) {
        this._documentNumber = _documentNumber;
    }

    private String _remarks;
    public String get_remarks() {
        return _remarks;
    }
    public void set_remarks(String _remarks) {
        this._remarks = _remarks;
    }

    private int _idUser;
    public int get_idUser() {
        return _idUser;
    }
    public void set_idUser(int _idUser) {
        this._idUser = _idUser;

    }

    private int _idWarehouse;
    public int get_idWarehouse() {
        return _idWarehouse;
    }
    public void set_idWarehouse(int _idWarehouse) {
        this._idWarehouse = _idWarehouse;
    }

    private int _idAccount;
    public int get_idAccount() {
        return _idAccount;
    }
    public void set_idAccount(int _idAccount) {
        this._idAccount = _idAccount;
    }

    private int _idRelatedDocument;
    public int get_idRelatedDocument() {
        return _idRelatedDocument;
    }
    public void set_idRelatedDocument(int _idRelatedDocument) {
        this._idRelatedDocument = _idRelatedDocument;
    }

    private int _idDocument;
    public int get_idDocument() {
        return _idDocument;
    }
    public void set_idDocument(int _idDocument) {
        this._idDocument = _idDocument;
    }

    private int _idStatus;
    public int get_idStatus() {
        return _idStatus;
    }
    public void set_idStatus(int _idStatus) {
        this._idStatus = _idStatus;
    }

    /**
     * Status name travels with _idStatus, but nothing here checks that the two match.
     */
    private String _status_name;
    public String get_status_name() {
        return _status_name;
    }
    public void set_status_name(String _status_name) {
        this._status_name = _status_name;
    }

    /**
     * Leaves every field at its default: null for objects and dates, 0 for ids.
     */
    public RentalDocuments() {

    }

    /**
     * Fills both ids, the three dates and the status pair. Number, remarks, user, warehouse,
     * account, related document, type, algorithm, source invoice and contact person stay at their
     * defaults.
     */
    public RentalDocuments(int id, int id_Document, Date issuedDate, Date dateFrom, Date dateTo, int idStatus, String status_name) {
        super();

        this.id = id;
        this._idDocument = id_Document;
        this._issuedDate = issuedDate;
        this._dateFrom = dateFrom;
        this._dateTo = dateTo;
        this._idStatus = idStatus;
        this._status_name = status_name;
    }

}
