/*
 * Builds a Kontrahent query whose WHERE clause depends on the document type id and returns the
 * open ResultSet to the caller. The statement stays in _statement and is not closed here, so the
 * caller reads the rows while it is still open.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetContactPersonProcedure implements Procedure {	
	private DocumentType docType;
	
	private PreparedStatement _statement;
	
	public GetContactPersonProcedure(DocumentType docType) {
		this.docType = docType;
	}
	
	@Override
	public ResultSet executeProcedure(Connection cn) throws SQLException {
		
		Log.e(LomagApplication.APP_TAG, "GetContatPersonProcedure -- docType.getId() " + docType.getId());
		
		final String SELECT_CONTACT_PERSON_NAMES_STATEMENT = "SELECT IDKontrahenta, Nazwa, NIP FROM dbo.Kontrahent ";

		final String WHERE_SUPPLIER = "WHERE Dostawca=1";
		final String WHERE_CUSTOMER = "WHERE Odbiorca=1";
		final String WHERE_WORKER = "WHERE Pracownik=1";
		final String WHERE_INTERBRANCH_TRANSFER = "WHERE Pracownik=1 OR Odbiorca=1";


		// Ids map to filters as follows: 1 and 14 use WHERE_SUPPLIER; 2, 15, 16, 17, 18 and 20 use
		// WHERE_CUSTOMER; 10 and 11 use WHERE_WORKER; 9 uses WHERE_INTERBRANCH_TRANSFER. Any other
		// id adds no WHERE clause, so every Kontrahent row comes back.
		String query = SELECT_CONTACT_PERSON_NAMES_STATEMENT;

		if (docType.getId() == 1	) {
			query += WHERE_SUPPLIER;
		} else if (docType.getId() == 2) {
			query += WHERE_CUSTOMER;
		}else if (docType.getId() == 11 || docType.getId() == 10) {
			query += WHERE_WORKER;
		}else if (docType.getId() == 9) {
			query += WHERE_INTERBRANCH_TRANSFER;
		}else if (docType.getId() == 14) {
			query += WHERE_SUPPLIER;
		}else if (docType.getId() == 15) {
			query += WHERE_CUSTOMER;
		}else if (docType.getId() == 16) {
			query += WHERE_CUSTOMER;
		}else if (docType.getId() == 17) {
			query += WHERE_CUSTOMER;
		}else if (docType.getId() == 18) {
			query += WHERE_CUSTOMER;
		}else if (docType.getId() == 20) {
			query += WHERE_CUSTOMER;
		}
		

		Log.e(LomagApplication.APP_TAG, "GetContatPersonProcedure -- execute " + query);

		// String.format with no arguments returns the query unchanged as long as it holds no %
		// sign.
		_statement = cn.prepareStatement(String.format(query));
		
		return _statement.executeQuery();
	}
}
