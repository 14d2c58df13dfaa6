package com.telbenor.lomag.lomagweb.utils;

/**
 * A location change already saved on the current document: ids of the source and destination
 * locations.
 */
public class LocationMulti {

    private int source;
    private int destination;

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getDestination() {
        return destination;
    }

    public void setDestination(int destination) {
        this.destination = destination;
    }
}
