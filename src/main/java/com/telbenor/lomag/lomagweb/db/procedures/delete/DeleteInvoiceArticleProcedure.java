/*
 * Deletes the given invoice lines from dbo.InvoiceLines one at a time, each matched by its
 * IDInvoiceLine, and after each delete logs that line's fields. executeProcedure passes the stored
 * list to DeleteInvoiceLines and returns null. The method sets no commit mode of its own. Whether
 * lines deleted before a failure are kept therefore depends on the connection it is given.
 */
package com.telbenor.lomag.lomagweb.db.procedures.delete;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceLines;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DeleteInvoiceArticleProcedure implements Procedure {

	private ArrayList<InvoiceLines> invoiceLinesDeleteArrayList;
	private Context context;

	private static final String DELETE_InvoiceLines_STATEMENT = "DELETE from dbo.InvoiceLines WHERE IDInvoiceLine = ?";

	/**
	 * Holds the statement for the current line only; it is reassigned and closed on every loop
	 * pass.
	 */
	private PreparedStatement _serialStatement;

	public DeleteInvoiceArticleProcedure(ArrayList<InvoiceLines> invoiceLinesDeleteArrayList, Context context) {
		this.invoiceLinesDeleteArrayList = invoiceLinesDeleteArrayList;
		this.context = context;
	}

	@Override
	public ResultSet executeProcedure(Connection connection) throws SQLException {

		DeleteInvoiceLines(connection, invoiceLinesDeleteArrayList);

		return null;
	}

	/**
	 * A new statement is prepared for every line. Errors while preparing, binding or executing end
	 * the method with the exception; errors while binding or executing are logged first.
	 */
	private void DeleteInvoiceLines(Connection connection, ArrayList<InvoiceLines> invoiceLines_list) throws SQLException {

		// A null list does nothing; an empty list only logs a size of 0.
		if (invoiceLines_list != null) {
			Log.e("DeleteInvoiceArticleProcedure for invoiceLines_list ", "" + invoiceLines_list.size());
			Log.e("DeleteInvoiceArticleProcedure INSERT_InvoiceLines_STATEMENT ", DELETE_InvoiceLines_STATEMENT);
			for (InvoiceLines item : invoiceLines_list) {
				_serialStatement = connection.prepareStatement(DELETE_InvoiceLines_STATEMENT);
				try {

					// The line id is the row key. If no row has that id, executeUpdate affects 0
					// rows and no error is raised, so the loop carries on.
					_serialStatement.setInt(1, item.get_idInvoiceLines());

					_serialStatement.executeUpdate();

				} catch (Exception e) {
					Log.e("DeleteInvoiceArticleProcedure for execute ", e.toString());
					throw e;
				} finally {
					// Runs whether the delete succeeded or threw, so each pass closes its own
					// statement before the next one is prepared.
					_serialStatement.close();
				}
				// Field logging runs only after a successful delete. Its own failures are caught
				// and logged, so an error here never stops the loop or undoes the delete.
				try {
					Log.e("DeleteInvoiceArticleProcedure  ", " ");
					Log.e("DeleteInvoiceArticleProcedure get_idInvoice ", item.get_idInvoice() + " ");
					Log.e("DeleteInvoiceArticleProcedure get_idItem ", item.get_idItem() + " ");
					Log.e("DeleteInvoiceArticleProcedure get_Quantity ", item.get_Quantity() + " ");
					Log.e("DeleteInvoiceArticleProcedure get_PriceNet ", item.get_PriceNet() + " ");
					Log.e("DeleteInvoiceArticleProcedure get_PriceGross ", item.get_PriceGross() + " ");
					Log.e("DeleteInvoiceArticleProcedure get_idVat ", item.get_idVat() + " ");
					Log.e("DeleteInvoiceArticleProcedure get_idUser ", item.get_idUser() + " ");
					Log.e("DeleteInvoiceArticleProcedure get_Remarks ", item.get_Remarks() + " ");
					Log.e("DeleteInvoiceArticleProcedure get_idInvoiceLines ", item.get_idInvoiceLines() + " ");
				} catch (Exception e) {
					Log.e("DeleteInvoiceArticleProcedure for inside insertOrder ", e.toString());
				}

			}
		}
	}
}
