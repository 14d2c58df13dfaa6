package com.telbenor.lomag.lomagweb.db.enums;

/**
 * Outcome of one attempt to reach the database.
 */
public enum ConnectionResultEnum {
    /**Internet connection error*/
    NO_INTERNET,
    /**SQL Server instance is not running/error of connectionString etc*/
    NO_DB_CONNECTION,
    /**Connected to DB successfully*/
    SUCCESS;
}
