/*
 * Returns the latest movement date in the database plus one second, or the current time plus one
 * second when MAX yields NULL.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class GetLastDocumentDateProcedure implements Procedure{
    private static final String SELECT_LAST_DOCUMENT_DATE_STATEMENT =
            "SELECT MAX(Data) AS 'Data' FROM dbo.RuchMagazynowy";
    private PreparedStatement preparedStatement;
    private User user;

    @Override
    public Object executeProcedure(Connection connection) throws SQLException {
        user = new User();
        preparedStatement = connection.prepareStatement(SELECT_LAST_DOCUMENT_DATE_STATEMENT);
        // Default used when MAX yields NULL, which happens when the table is empty or holds no
        // dates.
        Date dataMax = new Date();
        // The try-with-resources closes the result set before the finally block closes the
        // statement.
        try (ResultSet resultSet = preparedStatement.executeQuery()) {
            if (resultSet != null) {
                // MAX without GROUP BY yields one row, so this loop body runs once.
                while (resultSet.next()) {
                    Timestamp timestamp = resultSet.getTimestamp("Data");
                    if (timestamp != null) {
                        dataMax = new Date(timestamp.getTime());
                    }
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dataMax);
                    // Adding one second gives a date strictly after every stored movement, so a
                    // latest date of 10:15:30 yields 10:15:31.
                    cal.add(Calendar.SECOND, 1);
                    dataMax = cal.getTime();
                }
            }
        } finally {
            preparedStatement.close();
        }
        return dataMax;
    }
}
