package com.telbenor.lomag.lomagweb.db.toobjects;

/**
 * Klasa reprezentująca strukturę Menu w bazie
 * 
 * 
 */
public class Menu implements ItemElement
{
    /**
     * Nazwa tabeli menu
     */
    public final static String MENU_TABLE_NAME = "dbo.Menu";

    /**
     * Kolumna przechowująca identyfikator
     */
    public final static String MENU_ID = MENU_TABLE_NAME + ".IDMenu";

    /**
     * Kolumna przechowująca nazwę elementu menu
     */
    public final static String MENU_NAME = MENU_TABLE_NAME + ".Nazwa";

    /**
     * Id elementu menu
     */
    private int _id;

    /**
     * The column constants are already qualified, e.g. MENU_ID is "dbo.Menu.IDMenu". The id is 0
     * until set_id is called.
     */
    @Override
    public int getId()
    {
        return _id;
    }

    public void set_id(int _id)
    {
        this._id = _id;
    }

}
