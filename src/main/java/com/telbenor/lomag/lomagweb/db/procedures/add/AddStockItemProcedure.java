/*
 * Creates a stock item in two stages. The DodajTowar stored procedure is called first and returns
 * the new item's id through an output parameter. A series of UPDATEs keyed by that id then
 * follows: remarks, four boolean flags, optional dedicated-column values, VAT rate and image.
 * Every follow-up depends on that id, so the creation call must come first. The
 * _insertRemarksStatement field is reused for each follow-up statement, and the new id is returned
 * boxed as the result.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.text.TextUtils;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.DedicatedColumn;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Klasa definuje zalożenie nowego towaru
 */
public class AddStockItemProcedure implements Procedure {
    /**
     * Each single-column update binds the new value first and the item id second.
     */
    private static final String INSERT_REMARKS = "UPDATE " + StockItem.TABLE_NAME + " SET " + StockItem.REMARKS_NAME
                                                                        + "=?  WHERE " + StockItem.ID_NAME + "=?";

    private static final String INSERT_VAT_RATES = "UPDATE " + StockItem.TABLE_NAME + " SET "
                                                                        + StockItem.VAT_RATES_ID_NAME + "=?  WHERE " + StockItem.ID_NAME + "=?";
 
    private static final String INSERT_IMAGE = "UPDATE " + StockItem.TABLE_NAME + " SET "
                                                                        + StockItem.IMAGE_NAME + "=?  WHERE " + StockItem.ID_NAME + "=?";
    
    /**
     * Writes the service, archive, product and serial-number flags, which are applied only after
     * the item exists.
     */
    private static final String EDIT_ITEM_STATEMENT   = 
											    "UPDATE " + StockItem.TABLE_NAME + 
												" SET " +
												StockItem.PRODUCT_SERVICE         +  "=?, " +
												StockItem.PRODUCT_ARCHIV          +  "=?, "  +
												StockItem.PRODUCT_PROD		  +  "=?, " + 
												StockItem.PRODUCT_SN		  +  "=?" 
												+ " WHERE " + StockItem.ID_NAME + "=? ;";
	private PreparedStatement _insertRemarksStatement;
    
    
    private StockItem _stockItem;
    private CallableStatement _statement;

    public AddStockItemProcedure(StockItem stockItem) {
        _stockItem = stockItem;
    }

    public StockItem getStockItem() {
        return _stockItem;
    }

    @Override
    public Object executeProcedure(Connection connection) throws SQLException {
    	int newStockItemId = 0;
    	// Parameter 1 is the INTEGER return value and parameters 2 to 13 are inputs, so the input
    	// indexes are shifted by one.
    	_statement = connection.prepareCall("{? = call dbo.DodajTowar (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
        _statement.registerOutParameter(1, Types.INTEGER);
        _statement.setString ( 2, _stockItem.getName());
        _statement.setString( 3, _stockItem.getBarcode());
        // A missing unit or a missing group is passed as an empty string rather than as null.
        _statement.setString(4, (_stockItem.getMeassureUnit() != null) ? (_stockItem.getMeassureUnit()).getName() : "" );
        _statement.setInt(5, _stockItem.getStock().getId());
        _statement.setString(6, (_stockItem.getStockItemGroup() != null) ? (_stockItem.getStockItemGroup().getName()) : "" );
        _statement.setDouble(7, _stockItem.getBuyPrice());
        _statement.setDouble(8, _stockItem.getSellPrice());
        _statement.setDouble(9, _stockItem.getDefaultMargin());
        _statement.setDouble(10, _stockItem.getMinimalState());
        _statement.setDouble(11, _stockItem.getMaximalState());
        _statement.setBoolean(12, _stockItem.isService());
        _statement.setInt(13, (int) _stockItem.getPackageId());
        _statement.execute();

        // Read only after execute; this id is the key for every UPDATE below.
        newStockItemId = _statement.getInt(1);
        _statement.close();
        // Remarks are written only when they are non-null and non-empty.
        if ( (_stockItem.getRemarks() != null) &&
             (_stockItem.getRemarks().length() > 0)) {

            Log.e(LomagApplication.APP_TAG, "executeProcedure INSERT_REMARKS " + INSERT_REMARKS);
            _insertRemarksStatement = connection.prepareStatement(INSERT_REMARKS);

            _insertRemarksStatement.setString(1, _stockItem.getRemarks());
            _insertRemarksStatement.setInt(2, newStockItemId);

            _insertRemarksStatement.executeUpdate();
            _insertRemarksStatement.close();
        }
        try{
        	Log.e(LomagApplication.APP_TAG, "AddStockItemProcedure : " + EDIT_ITEM_STATEMENT);
    		_insertRemarksStatement = connection.prepareStatement(EDIT_ITEM_STATEMENT);

    		_insertRemarksStatement.setBoolean(1, _stockItem.isService());
    		_insertRemarksStatement.setBoolean(2, _stockItem.isArchiv());
    		_insertRemarksStatement.setBoolean(3, _stockItem.isProduct());
    		_insertRemarksStatement.setBoolean(4, _stockItem.isSerialNumber());
    		_insertRemarksStatement.setInt(5, newStockItemId);


    		_insertRemarksStatement.executeUpdate();
    		_insertRemarksStatement.close();
        }catch( Exception ex ){
            Log.e(LomagApplication.APP_TAG, "executeProcedure getStockItems_values_list " + ex.toString());
            throw ex;
        }
        if ( _stockItem.getStockItems_values_list() != null ){
        	
        	try{
            	
        		String condition_str = "";
        		ArrayList<String> condition_values = new ArrayList<String>();
        		ArrayList<Object> _stockItems_values_list = _stockItem.getStockItems_values_list();
        		ArrayList<DedicatedColumn> _dedicatedColumnArrayList = _stockItem.getDedicatedColumnArrayList();
        		// Values and column definitions are paired by index. If the list sizes differ, the
        		// loop is skipped and condition_str stays empty, so no UPDATE is issued.
        		if ( _stockItems_values_list.size() == _dedicatedColumnArrayList.size() )
        			for ( int i = 0; i < _dedicatedColumnArrayList.size() ; i++ ){
        				DedicatedColumn column_properties = _dedicatedColumnArrayList.get(i);
        				
        				String column = column_properties.get_column();
        				Object value =  _stockItems_values_list.get(i);
        				String condition = "";
        				// An empty value for a non-string column becomes a literal null assignment
        				// with no placeholder, while string columns bind the empty string. For
        				// example, columns A (string) and B (int) with values "" and "" produce
        				// "A=?, B = null", and only "" is bound.
        				if ( TextUtils.isEmpty( value.toString() )  && !column_properties.get_type().trim().equalsIgnoreCase("string"))   
        					condition = column + " = null";
        				else {
        					// value is bound as a parameter instead of being put into the SQL text
        					condition = column+"=?";
        					// Values are bound as strings in the same order as their placeholders
        					// appear in condition_str.
        					condition_values.add(value.toString());
        				}
        			
        				
        				// Joins the assignments with ", " and puts no separator before the first
        				// one.
        				if( TextUtils.isEmpty( condition_str )    )
        					condition_str = condition;	
        				else
        					condition_str = condition_str + ", "+condition;
        				
        			}
        		
        		if ( ! TextUtils.isEmpty( condition_str ) ){
        			 String INSERT_DEDICATED_VALUES = "UPDATE " + StockItem.TABLE_NAME + " SET "
                     										+ condition_str + " WHERE "+ StockItem.ID_NAME+"=?";
        			 
        			 

        			 Log.e(LomagApplication.APP_TAG, "executeProcedure INSERT_DEDICATED_VALUES " + INSERT_DEDICATED_VALUES);
        			 _insertRemarksStatement = connection.prepareStatement(INSERT_DEDICATED_VALUES);
        			 for ( int i = 0; i < condition_values.size(); i++ )
        				 _insertRemarksStatement.setString(i + 1, condition_values.get(i));
        			 // The id placeholder comes after all value placeholders: with 3 bound values,
        			 // the id goes to index 4.
        			 _insertRemarksStatement.setInt(condition_values.size() + 1, newStockItemId);
        			        	            
        			 _insertRemarksStatement.executeUpdate();
        			 _insertRemarksStatement.close();
        		}
            	
            	 
		        
	        }catch( Exception ex ){
	            Log.e(LomagApplication.APP_TAG, "executeProcedure getStockItems_values_list " + ex.toString());
	            throw ex;
	        }
        }


						        
        // The VAT rate is updated only when the item has one set.
        if ((_stockItem.getVatRate() != null)) {

	        Log.e(LomagApplication.APP_TAG, "executeProcedure INSERT_VAT_RATES " + INSERT_VAT_RATES);
	        _insertRemarksStatement = connection.prepareStatement(INSERT_VAT_RATES);
	
	        _insertRemarksStatement.setInt(1, _stockItem.getVatRate().getId());
	        _insertRemarksStatement.setInt(2, newStockItemId);
	
	        _insertRemarksStatement.executeUpdate();
	        _insertRemarksStatement.close();
        }

		if (_stockItem.getImage() != null) {
			
           FileInputStream fsim = null;
           try {
				Log.e(LomagApplication.APP_TAG, "executeProcedure INSERT_IMAGE "
						+ INSERT_IMAGE);
				_insertRemarksStatement = connection
						.prepareStatement(INSERT_IMAGE);
				// The image defaults to NULL and is replaced by the file stream only when the file
				// has a non-zero length, so a zero-length file stores NULL.
				_insertRemarksStatement.setNull(1, java.sql.Types.BINARY);// upodatae image row
				_insertRemarksStatement.setInt(2, newStockItemId);
				// The file length is narrowed to int for setBinaryStream.
				int size = (int) _stockItem.getImage().length();
				
				if (size != 0) {
					fsim = new FileInputStream(_stockItem.getImage());
					_insertRemarksStatement.setBinaryStream(1, fsim, size);
				}

		

           } catch (FileNotFoundException e) {
				// The stream was never bound, so the update in the finally still runs and writes
				// NULL.
				e.printStackTrace();
				Log.e(LomagApplication.APP_TAG, "file not found", e);
			} finally {

				// The update runs whether or not the file opened, and the stream is closed only
				// afterwards, because the driver reads it during execution.
				_insertRemarksStatement.executeUpdate();
				_insertRemarksStatement.close();
				if (fsim != null) {
					try {
						fsim.close();
					} catch (IOException e) {
						Log.e(LomagApplication.APP_TAG, "file close failed", e);
					}
				}
			}
		}

		// The boxed int is returned as the procedure's Object result.
		return newStockItemId;
    }
}
