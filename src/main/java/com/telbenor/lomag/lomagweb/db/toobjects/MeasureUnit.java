package com.telbenor.lomag.lomagweb.db.toobjects;

import java.util.Date;

/**
 * Jednostka miary
 * 
 * 
 */
public class MeasureUnit implements ItemElement 
{
    /**
     * Nazwa tabeli w której przechowywane są jednostki miary
     */
    public final static String UNIT_TABLE_NAME = "JednostkaMiary";
    /**
     * Nazwa kolumny która przechowuje id jednostki miary
     */
    public final static String UNIT_ID_NAME = "IDJednostkiMiary";
    /**
     * Nazwa kolumny która przechowuje nazwe jednostki miary
     */
    public final static String UNIT_NAME_NAME = "Nazwa";

    /**
     * Nazwa
     */
    private String _name;
    /**
     * Data utworzenia
     */
    private java.util.Date _creationDate;
    /**
     * Data ostatniej modyfikacji
     */
    private java.util.Date _modicationDate;

    /**
     * Identyfikator
     */
    private int _id;
    
    
    /**
     * These assignments match the field defaults. The id stays 0.
     */
    public MeasureUnit()
    {
        // initialize:
        this._name = null;
        this._creationDate = null;
        this._modicationDate = null;
    }

    /**
     * @param name
     * @param creationDate
     * @param modicationDate
     */
    public MeasureUnit(String name, Date creationDate, Date modicationDate)
    {
        // initialize:
        this.setName(name);
        // The Date references are stored as given, not copied. Later changes to the caller's Date
        // objects show through here. The id stays 0 until setId is called.
        this.setCreationDate(creationDate);
        this.setModicationDate(modicationDate);
    }

    /**
     * @return the name
     */
	public String getName()
    {
        return _name;
    }

    /**
     * @param name
     *            the name to set
     */
	public void setName(String name)
    {
        // set:
        this._name = name;
    }

    /**
     * @return the creationDate
     */
	public java.util.Date getCreationDate()
    {
        // Returns the stored Date itself, so a caller changing it changes this unit.
        return _creationDate;
    }

    /**
     * @param creationDate
     *            the creationDate to set
     */
	public void setCreationDate(java.util.Date creationDate)
    {
        // set:
        this._creationDate = creationDate;
    }

    /**
     * @return the modicationDate
     */
	public java.util.Date getModicationDate()
    {
        return _modicationDate;
    }

    /**
     * @param modicationDate
     *            the modicationDate to set
     */
    public void setModicationDate(java.util.Date modicationDate)
    {
        // set:
        this._modicationDate = modicationDate;
    }

    /**
     * Returns 0 until setId is called.
     */
    @Override
    public int getId()
    {
        return _id;
    }
    
    public void setId(int id)
    {
        _id = id;
    }
    
    /**
     * Zwraca nazwę jednostki miary
     */
    @Override
    public String toString() {
    	// Returns the name, which is null when unset.
    	return _name;
    }
}
