package com.telbenor.lomag.lomagweb.db.toobjects;

/**
 * Obiekt reprezentujący element online
 * 
 * 
 */
public interface ItemElement extends DBObject
{

    /**
     * @return Id elementu
     */
    public int getId();

}
