/*
 * Adds one serial-numbered unit to the current location-change document. It first finds the serial
 * in the selected warehouse and stages it as a row in the Parameters table under a fresh GUID. It
 * then calls the stored procedure with that GUID, deletes the staged row, and registers a matching
 * one-unit DocumentElement with SelectedWarehouseData. The staged row must exist before the call,
 * because the procedure receives only the GUID and not the serial itself. Returns false if the
 * serial is not found or the insert yields no identity, and true otherwise.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AddSerialsToLocationChangeDocumentProcedure implements Procedure {

	/**
	 * Returns the item id and the movement-element id of one row whose number matches the serial
	 * and whose item belongs to the bound warehouse. With no ORDER BY, the row picked when several
	 * match is unspecified.
	 */
	private static final String CHECK_SERIAL_NR_STATEMENT = "SELECT  TOP 1  st.IDTowaru, sn.IDElementuRuchuMagazynowego " +
															"FROM SerialNumberStock AS st " +
																	"INNER JOIN SerialNumbers AS sn ON st.IDSerialNumber = sn.IDSerialNumber " +
																	"INNER JOIN Towar AS t ON t.IDTowaru = st.IDTowaru " +
															"WHERE     (st.Number = ?) AND (t.IDMagazynu = ? )";
	//we are using here UUID for command id
	private static final String INSERT_PARAMETERS_STATEMENT = "INSERT INTO Parameters (GUID, IntParam, StringParam, DecParam) VALUES (?, ?, ?, 1) Select CAST (SCOPE_IDENTITY() AS INT)";
	private static final String INSERT_SERIAL = "INSERT INTO SerialNumbers(IDElementuRuchuMagazynowego, Number) VALUES(?,?)";
	private static final String REMOVE_PARAMETERS_STATEMENT = "DELETE FROM Parameters WHERE IDParameter = ?";
	/**
	 * The placeholders in order are document id, destination location id, staging GUID and user
	 * id.
	 */
	private static final String EXEC_SAVE_CORRECTION_ELEMENT_STATEMENTS = "call dbo.AddSerialsToLocationChangeDocument (?, ?, ?, ?)";
	
    private PreparedStatement _statement;
    private String serialNr;
    private Location destinationLocation;
    private Location location;
    private int elemId = -1;
    /**
     * Key that links the staged Parameters row to the stored procedure call; it is generated anew
     * on each successful lookup.
     */
    private String guid;
    private int itemId;
    private int warehouseElementId;
    /**
     * Identity of the staged Parameters row, kept so that the row can be deleted after the call.
     */
    private int paramId;

    
    public AddSerialsToLocationChangeDocumentProcedure(String serialNr, Location destination) {
    	this.serialNr = serialNr;
    	this.destinationLocation = destination;
	}
    
    //we are creating GUID for procedure execution
    private String getGuid() {
    	// Each call returns a new random value, so every execution stages its serial under a
    	// distinct key.
    	return UUID.randomUUID().toString();
    }
    
    
    @Override
    public Boolean executeProcedure(Connection connection) throws SQLException {
        Log.i(LomagApplication.APP_TAG, "AddSerialsToLocationChangeDocumentProcedure -- execute procedure");

        //check if serial number is in warehouse
        _statement = connection.prepareStatement(CHECK_SERIAL_NR_STATEMENT);
        _statement.setString(1, serialNr);
        // Requires a selected warehouse; only serials whose item belongs to it are matched.
        _statement.setInt(2, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
        ResultSet rs = _statement.executeQuery();
        
        //if id does exist, get ItemId and warehouseElementId
        if (rs.next()) {
        	Log.i(LomagApplication.APP_TAG, "AddSerialsToLocationChangeDocumentProcedure -- found serial");
        	// Column 1 is the item id, used later to resolve the StockItem; column 2 is the
        	// movement-element id, staged as IntParam.
        	itemId = rs.getInt(1);
        	warehouseElementId = rs.getInt(2);
        	
        	//creating GUID for serials commands
        	guid = this.getGuid();
        	
        	//add new entry in parameters table
        	rs.close();
        	_statement.close();
        	// The insert and the SCOPE_IDENTITY select run as one batch, so executeQuery returns
        	// the identity of the row just inserted. IntParam gets the movement-element id,
        	// StringParam the serial, and DecParam is fixed at 1.
        	_statement = connection.prepareStatement(INSERT_PARAMETERS_STATEMENT);
        	_statement.setString(1, guid);
        	_statement.setInt(2, warehouseElementId);
        	_statement.setString(3, serialNr);
        	rs = _statement.executeQuery();
        	if (rs.next()) {

        		paramId = rs.getInt(1);
        		rs.close();
        		_statement.close();
        		
        		//get current document from SelectedWarehouseData
        		Document doc = SelectedWarehouseData.getInstance().getCurrentDocument();
        		
                //execute procedure adding the serial to the location change document
        		CallableStatement cs;
        		cs = connection.prepareCall(EXEC_SAVE_CORRECTION_ELEMENT_STATEMENTS);
        		cs.setInt(1, doc.getId());
        		cs.setInt(2, destinationLocation.getId());
        		cs.setString(3, guid);
        		cs.setInt(4, doc.getUser().getId());
        		try {
        			// The finally closes the callable statement even on failure; an exception then
        			// propagates before the staged row is deleted below.
        			cs.executeUpdate();
        		} finally {
        			cs.close();
        		}
        		
                //delete parameter record that we have inserted earlier
            	_statement = connection.prepareStatement(REMOVE_PARAMETERS_STATEMENT);
            	// Runs only after the procedure call, because the procedure reads the staged row
            	// through the GUID.
            	_statement.setInt(1, paramId);


            	_statement.executeUpdate();
            	_statement.close();

            	//create DocumentElement and add to doc
            	DocumentElement docElem = new DocumentElement();
            	
                //item
                StockItem item = SelectedWarehouseData.getInstance().getItemsFromIds().get(itemId);
            	// The item comes from the cached id-to-item map, using the item id returned by the
            	// lookup query.
            	docElem.setItem(item);
            	// One serial stands for one unit, so the count is 1 and the total value equals the
            	// unit price, for example 12.50 × 1 = 12.50.
            	docElem.setCount(1);
                docElem.setUnitPrice(item.getInitialPrice());
            	docElem.setDocument(SelectedWarehouseData.getInstance().getCurrentDocument());
            	docElem.setUser(doc.getUser());
            	docElem.setRemarks("");
            	docElem.setTotalValue(item.getInitialPrice());
                List<SerialNumber> serialNrsList = new ArrayList<SerialNumber>();
            	SerialNumber sn = new SerialNumber();
            	sn.setSerialNr(serialNr);
            	serialNrsList.add(sn);
            	docElem.setChosenSerialNumbers(serialNrsList);
                
                // Destination is the location given to the constructor; source is whatever the
                // location field holds.
                docElem.setLocationDestination(destinationLocation);
                docElem.setLocation(location);
                docElem.setValidationDate(null);

                // The copy made by the copy constructor, not docElem itself, is what gets added to
                // the shared list.
                DocumentElement added = new DocumentElement(docElem);
                SelectedWarehouseData
                    .getInstance()
                    .setAddListDocElemet(added);
            }
            else {
            	// No identity came back, so neither the procedure call nor the delete has run.
            	rs.close();
            	_statement.close();
            	return false;
            }
        }
        else {

            Log.i(LomagApplication.APP_TAG, "AddSerialsToLocationChangeDocumentProcedure -- hasn't found serial");
            rs.close();
            _statement.close();

            return false;
        } 
        return true;
    }
}
