package com.telbenor.lomag.lomagweb.network_discovery;

/**
 * A host of the local network that answered on the database server port.
 */
public class HostBean {

    public String hostname;
    public String ipAddress;
}
