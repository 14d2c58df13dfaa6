/*
 * Updates each given invoice line in dbo.InvoiceLines, matched by IDInvoiceLine, overwriting its
 * other columns with the values from the object, and then logs the line's fields. executeProcedure
 * passes the stored list to UpdateInvoiceLines and returns null. A failure ends the run at that
 * line, and this class rolls nothing back; whether earlier updates are kept depends on the
 * connection's commit mode.
 */
package com.telbenor.lomag.lomagweb.db.procedures.edit;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceLines;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class EditInvoiceArticleProcedure implements Procedure {

	private ArrayList<InvoiceLines> invoiceLinesArrayList;
	private Context context;

	/**
	 * Ten placeholders: the first nine are the new column values, and the tenth is the
	 * IDInvoiceLine key used in WHERE.
	 */
	private static final String UPDATE_InvoiceLines_STATEMENT = "UPDATE dbo.InvoiceLines SET IDInvoice = ?, IDItem = ?, ItemName = ?, Quantity = ?, PriceNet = ?, PriceGross = ?, IDVat=?, Remarks=?, IDUser=? WHERE IDInvoiceLine=? ;";

	/**
	 * Reassigned on every loop pass and closed before the next line is prepared.
	 */
	private PreparedStatement _serialStatement;

	public EditInvoiceArticleProcedure(ArrayList<InvoiceLines> invoiceLinesArrayList, Context context) {
		this.invoiceLinesArrayList = invoiceLinesArrayList;
		this.context = context;
	}

	@Override
	public ResultSet executeProcedure(Connection connection) throws SQLException {

		UpdateInvoiceLines(connection, invoiceLinesArrayList);

		return null;
	}

	/**
	 * A null list does nothing, and an empty one only logs a size of 0. Each line is written with
	 * its own statement, in list order.
	 */
	private void UpdateInvoiceLines(Connection connection, ArrayList<InvoiceLines> invoiceLines_list) throws SQLException {

		if (invoiceLines_list != null) {
			Log.e("EditInvoiceArticleProcedure for invoiceLines_list ", "" + invoiceLines_list.size());
			Log.e("EditInvoiceArticleProcedure INSERT_InvoiceLines_STATEMENT ", UPDATE_InvoiceLines_STATEMENT);
			for (InvoiceLines item : invoiceLines_list) {
				// Errors while preparing, binding or executing end the method with the exception,
				// after it is logged.
				_serialStatement = connection.prepareStatement(UPDATE_InvoiceLines_STATEMENT);
				try {

					_serialStatement.setInt(1, item.get_idInvoice());
					_serialStatement.setInt(2, item.get_idItem());
					_serialStatement.setString(3, item.get_nameItem());

					_serialStatement.setDouble(4, item.get_Quantity());

					_serialStatement.setDouble(5, item.get_PriceNet());
					_serialStatement.setDouble(6, item.get_PriceGross());
					_serialStatement.setInt(7, item.get_idVat());
					_serialStatement.setString(8, item.get_Remarks());
					_serialStatement.setInt(9, item.get_idUser());
					// Index 10 binds the key. If no row has that id, the update changes 0 rows and
					// raises no error.
					_serialStatement.setInt(10, item.get_idInvoiceLines());

					_serialStatement.executeUpdate();

				} catch (Exception e) {
					Log.e("EditInvoiceArticleProcedure for execute ", e.toString());
					throw e;
				} finally {
					// Runs whether the update succeeded or threw, so no statement from an earlier
					// pass stays open.
					_serialStatement.close();
				}
				// Logging runs only after a successful update. Its errors are caught and logged,
				// so they never stop the loop; ItemName is not among the logged fields.
				try {
					Log.e("EditInvoiceArticleProcedure  ", " ");
					Log.e("EditInvoiceArticleProcedure get_idInvoice ", item.get_idInvoice() + " ");
					Log.e("EditInvoiceArticleProcedure get_idItem ", item.get_idItem() + " ");
					Log.e("EditInvoiceArticleProcedure get_Quantity ", item.get_Quantity() + " ");
					Log.e("EditInvoiceArticleProcedure get_PriceNet ", item.get_PriceNet() + " ");
					Log.e("EditInvoiceArticleProcedure get_PriceGross ", item.get_PriceGross() + " ");
					Log.e("EditInvoiceArticleProcedure get_idVat ", item.get_idVat() + " ");
					Log.e("EditInvoiceArticleProcedure get_idUser ", item.get_idUser() + " ");
					Log.e("EditInvoiceArticleProcedure get_Remarks ", item.get_Remarks() + " ");
					Log.e("EditInvoiceArticleProcedure get_idInvoiceLines ", item.get_idInvoiceLines() + " ");
				} catch (Exception e) {
					Log.e("EditInvoiceArticleProcedure for inside insertOrder ", e.toString());
				}

			}
		}
	}
}
