/*
 * Several row classes here implement this empty marker so they share one type.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

public interface DBObject {
}
