/*
 * Loads the locations of one warehouse, adds one placeholder entry, and returns the list sorted by
 * code. Each database row becomes a Location carrying its ID, code and archive flag. The
 * placeholder gets empty strings where rows get their code, so if getCode returns that empty
 * string it sorts ahead of every non-empty code. The statement is closed in a finally block after
 * the list is built.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GetLocationsProcedure implements Procedure {
    /**
     * Column and table names come from Location's constants, and the single parameter is the
     * warehouse ID.
     */
    private static final String SELECT_LOCATIONS_STATEMENT =
            "SELECT " + Location.ID_NAME + "," + Location.CODE_NAME + "," + Location.IS_ARCHIVE_NAME + " FROM " + Location.TABLE_NAME + " WHERE " + Location.WAREHOUSE_ID + " = ?";
    private PreparedStatement _statement;
    private Warehouse warehouse;

    public GetLocationsProcedure(Warehouse warehouse) {
        this.warehouse = warehouse;
    }

    @Override
    public Object executeProcedure(Connection connection) throws SQLException {

        String str_SQL = SELECT_LOCATIONS_STATEMENT;

        Log.e("GetLocationsProcedure  ", ""+str_SQL);
        Log.e("GetLocationsProcedure warehouse.getId() ", ""+warehouse.getId());

        _statement = connection.prepareStatement(str_SQL);
        try {
        _statement.setInt(1, warehouse.getId());

        ResultSet resultSet = _statement.executeQuery();
        List<Location> locations = new ArrayList<Location>();

        // The placeholder is added before sorting, so its position comes from the comparator and
        // not from insertion order.
        locations.add(new Location("", "",warehouse));
        while (resultSet.next()) {
            String code = resultSet.getString(Location.CODE_NAME);
            int id = resultSet.getInt(Location.ID_NAME);
            boolean is_archive = resultSet.getBoolean(Location.IS_ARCHIVE_NAME);
            // Rows get no name and no warehouse reference, only code, ID and archive flag, and
            // archived locations are included.
            Location location = new Location(null, code, null);
            location.setId(id);
            location.setArchive(is_archive);

            locations.add(location);
        }

        // The null checks cover list entries that are themselves null. Codes are compared with
        // String.compareTo, which is case-sensitive and orders by character code, so "B1" sorts
        // before "a1".
        Collections.sort(locations, new Comparator<Location>() {
            @Override
            public int compare(Location object1, Location object2) {
                if(object1 == null) {
                    return -1;
                }
                else if (object2 == null ) {
                    return 1;
                }
                else {
                    return object1.getCode().compareTo(object2.getCode());
                }
            }
        });

        // Returning inside the try still runs the finally, so the statement is closed before the
        // caller receives the list.
        return locations;
        } finally {
            _statement.close();
        }
    }
}
