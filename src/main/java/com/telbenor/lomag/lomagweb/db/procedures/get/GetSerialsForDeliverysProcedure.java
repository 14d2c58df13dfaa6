/*
 * Loads the serial numbers attached to a set of document elements (deliveries) from
 * dbo.SerialNumbers and returns the ones that apply. It reads the current document type, current
 * item and per-item serial map from SelectedWarehouseData, so these must be set before the call.
 * For document type 26 it leaves out serials still in SerialNumberStock and keeps every other row.
 * For any other type it keeps only serials already listed for the current item.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class GetSerialsForDeliverysProcedure implements Procedure {

    private Collection<DocumentElement> deliverys;

    private PreparedStatement _statement;

    public GetSerialsForDeliverysProcedure(Collection<DocumentElement> deliverys) {
        this.deliverys = deliverys;
    }

    @Override
    public Object executeProcedure(Connection connection) throws SQLException {

		// The document type is read before the empty-input check, so it must be set even when
		// there are no deliveries.
		int documentId = SelectedWarehouseData.getInstance().getCurrentDocType().getId();

        Log.e(LomagApplication.APP_TAG, "GetSerialsForDeliverysProcedure -- execute procedure documentId " + documentId);
        // Returning early avoids running a query with an empty IN () list. The result is an empty
        // list in both the null and the empty case.
        if (deliverys == null || deliverys.isEmpty()) {
            return new ArrayList<>();
        }

        // Builds the id list for the IN clause. For example, element ids 5 and 9 give "5,9," here,
        // and after the trailing comma is removed below this becomes "5,9".
        StringBuilder sb = new StringBuilder();
        // The current item is read on every path, so it must be set even for type 26, which never
        // uses it.
        int itemId = SelectedWarehouseData.getInstance().getCurrentItem().getId();

        for(DocumentElement element:deliverys){
            sb.append(element.getId()).append(",");
        }

        // Removes the last comma. The input is known to be non-empty here, so there is always one
        // to remove.
        sb.deleteCharAt(sb.length()-1);

		String selectQuery = "";

		// document type 26: skip serials that are still in SerialNumberStock
		if(documentId==26) {
			selectQuery = String
					.format("SELECT %s, %s, %s FROM %s WHERE %s IN (%s) AND Number not in (SELECT Number FROM SerialNumberStock);", "Number",
							"IDSerialNumber", "IDElementuRuchuMagazynowego", "dbo.SerialNumbers",
							"IDElementuRuchuMagazynowego",
							sb.toString());
		}else {
			selectQuery = String
					.format("SELECT %s, %s, %s FROM %s WHERE %s IN (%s);", "Number",
							"IDSerialNumber", "IDElementuRuchuMagazynowego", "dbo.SerialNumbers",
							"IDElementuRuchuMagazynowego",
							sb.toString());
		}

        Log.e(LomagApplication.APP_TAG, "GetSerialsForDeliverysProcedure -- execute procedure " + selectQuery);

		// The query text is already complete with the ids written in, so no parameters are bound.
		_statement = connection.prepareStatement(selectQuery);

        ResultSet rs = _statement.executeQuery();

		SerialNumber serialNumber;

        ArrayList<SerialNumber> serialNumbers = new ArrayList<>();

		if (rs != null) {

			while (rs.next()) {

                // Each row becomes a SerialNumber holding its number, its id and the id of the
                // element it belongs to.
                serialNumber = new SerialNumber();
                serialNumber.setSerialNr(rs.getString("Number"));
                serialNumber.setId(rs.getInt("IDSerialNumber"));
                serialNumber.setDocElementId(rs.getInt("IDElementuRuchuMagazynowego"));
                
                Log.e(LomagApplication.APP_TAG, "GetSerialsForDeliverysProcedure getSerialNr-- " + serialNumber.getSerialNr());
                Log.e(LomagApplication.APP_TAG, "GetSerialsForDeliverysProcedure getId-- " + serialNumber.getId());

				// document type 26: no check against the item's available serials
				if(documentId==26){
					serialNumbers.add(serialNumber);
				}else {	// other documents: only serials available for the current item
					// The map must hold a collection for the current item id. contains uses
					// SerialNumber's equals, so whether a row is kept depends on how that class
					// defines equality.
					if (SelectedWarehouseData.getInstance().getSerialsForItems().get(itemId).contains(serialNumber)) {
						serialNumbers.add(serialNumber);
					}
				}

			}
			// The result set is closed only when it is non-null, while the statement below is
			// closed on every path that gets this far.
			rs.close();
		}
		_statement.close();
        Log.e(LomagApplication.APP_TAG, "GetSerialsForDeliverysProcedure -- serialNumbers " + serialNumbers.size());
        return serialNumbers;

    }


}
