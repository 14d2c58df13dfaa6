package com.telbenor.lomag.lomagweb.db.toobjects;

/**
 * Reprezentacja lokalizacji
 * 
 * 
 */
public class Location implements DBObject
{
    /**
     * These names are static but not final. Assigning one anywhere changes the table or column
     * every caller sees.
     */
    public static String TABLE_NAME = "dbo.WarehouseLocations";
    public static String ID_NAME = "IDWarehouseLocation";
    public static String NAME_NAME = "LocationName";
    public static String CODE_NAME = "LocationCode";
    public static String WAREHOUSE_ID = "IDMagazynu";
    public static String IS_ARCHIVE_NAME = "IsArchive";
    
    /**
     * Nazwa lokalizacji
     */
    private String name;
    /**
     * Kod lokalizacji
     */
    private String code;
    /**
     * Magazyn do którego jest przypisana
     */
    private Warehouse stock;
    /**
     * Id lokalizacji w bazie
     */
    private int id;

    /**
     * The three-argument constructor sets this to false explicitly. The no-argument one leaves the
     * same default.
     */
    private boolean isArchive;
    
    public Location()
    {
    }

    /**
     * Ustawia nazwę i kod lokalizacji
     * 
     * @param name
     * @param code
     * @param selectedStock 
     */
    public Location(String name, String code, Warehouse selectedStock)
    {
        // Going through the setters applies the length limits here as well. The id stays 0 until
        // setId is called.
        setName(name);
        setCode(code);
        setArchive(false);
        setStock(selectedStock);
    }

    /**
     * @return the name
     * 
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name
     *            the name to set
     * 
     */
    public void setName(String name)
    {
        // A name longer than 255 characters is cut to its first 255, while exactly 255 is kept.
        // Null passes through unchanged.
        this.name = (name != null && name.length() > 255) ? name.substring(0, 255) : name;
    }

    /**
     * @return the code
     * 
     */
    public String getCode()
    {
        return code;
    }

    /**
     * @param code
     *            the code to set
     * 
     */
    public void setCode(String code)
    {
        // A code longer than 50 characters is cut to its first 50, while exactly 50 is kept. Null
        // passes through unchanged.
        this.code = (code != null && code.length() > 50) ? code.substring(0, 50) : code;
    }

    /**
     * @return the stock
     * 
     */
    public Warehouse getStock()
    {
        return stock;
    }

    /**
     * @param stock
     *            the stock to set
     * 
     */
    public void setStock(Warehouse stock)
    {
        this.stock = stock;
    }

    /**
     * @return the id
     * 
     */
    public int getId()
    {
        return id;
    }

    /**
     * @param id
     *            the id to set
     * 
     */
    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * @return the isArchive
     */
    public boolean isArchive()
    {
        return isArchive;
    }

    /**
     * @param isArchive the isArchive to set
     */
    public void setArchive(boolean isArchive)
    {
        this.isArchive = isArchive;
    }

    @Override
    public String toString()
    {
        // Returns the code, which is null when none was set.
        return code;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Location))
        {
            return false;
        }
        // Equality uses the id only, so name, code, stock and the archive flag are ignored. All
        // locations still at id 0 are equal to one another. hashCode hashes the same id to stay
        // consistent.
        return id == ((Location) o).getId();
    }
    
    @Override
    public int hashCode()
    {
        return Integer.valueOf(id).hashCode();
    }
}
