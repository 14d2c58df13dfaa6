/*
 * Defines the single step each database action runs against a JDBC connection.
 */
package com.telbenor.lomag.lomagweb.db.procedures;

import java.sql.Connection;
import java.sql.SQLException;

public interface Procedure {
    Object executeProcedure(Connection sqlConnection) throws SQLException;
}
