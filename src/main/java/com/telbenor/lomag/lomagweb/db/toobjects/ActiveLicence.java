/*
 * Holds one active-licence record as a plain mutable bean: an integer id, computer name and IP, a
 * timestamp, a user and a connection id, each read and written through a getter and setter pair
 * with no checks. It implements the empty DBObject marker, so code typed against that interface
 * can carry it.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

import java.util.Date;

public class ActiveLicence implements DBObject {
    /**
     * Each constant is a column key for this record; no method here reads them, so renaming a
     * field leaves them unchanged.
     */
    public static final String LICENCE_ID_NAME = "IDAktywnejLicencji";
    public static final String LICENCE_USER_ID_NAME = "IDUzytkownika";
    public static final String LICENCE_COMP_NAME_NAME = "NazwaKomputera";
    public static final String LICENCE_COMP_IP_NAME = "IPKomputera";
    public static final String LICENCE_USER_NAME_NAME = "NazwaUzytkownika";
    public static final String LICENCE_DATE_NAME = "Date";
    public static final String LICENCE_CONNECTION_ID_NAME = "IDPolaczenia";


    private int licenceID;
    private String ComputeName,ComputerIP;
    private Date date;
    private User user,loggedUser;

    private String ConnectionID;

    public int getLicenceID() {
        return licenceID;
    }

    public void setLicenceID(int licenceID) {
        this.licenceID = licenceID;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getComputeName() {
        return ComputeName;
    }

    public void setComputeName(String computeName) {
        ComputeName = computeName;
    }

    public String getComputerIP() {
        return ComputerIP;
    }

    public void setComputerIP(String computerIP) {
        ComputerIP = computerIP;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getConnectionID() {
        return ConnectionID;
    }

    public void setConnectionID(String connectionID) {
        ConnectionID = connectionID;
    }


}
