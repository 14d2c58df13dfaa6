/*
 * Loads every invoice status from dbo.InvoiceStatus, sorted by name. executeProcedure maps each
 * row into an InvoiceStatus and keeps them in a list, which getGetInvoiceStatusList returns once
 * the call is done; the method itself returns null.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetInvoiceStatusProcedure implements Procedure{

    private String key;
    /**
     * The query takes no parameters, so the whole table comes back, ordered alphabetically by
     * Name.
     */
    private static String SELECT_InvoiceStatus_STATEMENT = "SELECT * FROM dbo.InvoiceStatus ORDER BY Name ASC";

    private PreparedStatement statement;
    private ArrayList<InvoiceStatus> InvoiceStatusArrayList = new ArrayList<>();

    public GetInvoiceStatusProcedure() {
    }

    public GetInvoiceStatusProcedure(String key) {
        this.key = key;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        Log.e("GetInvoiceStatusProcedure SELECT_InvoiceStatus_STATEMENT ", ""+SELECT_InvoiceStatus_STATEMENT);

        statement = connection.prepareStatement(SELECT_InvoiceStatus_STATEMENT);
        ResultSet resultSet = statement.executeQuery();

        // The list is replaced on each call. If the query returns no rows, it stays empty rather
        // than null.
        InvoiceStatusArrayList = new ArrayList<>();
        if(resultSet != null){
            while (resultSet.next()){
                // A row whose ID, name or SetupAction cannot be read is logged and skipped, so the
                // list may hold fewer entries than the table.
                try{
                    InvoiceStatus InvoiceStatus = new InvoiceStatus();
                    InvoiceStatus.set_id(resultSet.getInt("IDInvoiceStatus"));
                    InvoiceStatus.set_name(resultSet.getString("Name"));
                    InvoiceStatus.set_setupAction(resultSet.getInt("SetupAction"));

                    // Created and Modified are read separately, so a missing or unreadable value
                    // does not drop the status; that field is simply left unset.
                    try{
                        InvoiceStatus.set_created(resultSet.getString("Created"));
                    }catch (Exception e){
                        Log.e("GetInvoiceStatusProcedure InvoiceStatus_Modified ", "Modified");
                    }
                    try{
                        InvoiceStatus.set_modified(resultSet.getString("Modified"));
                    }catch (Exception e){
                        Log.e("GetInvoiceStatusProcedure InvoiceStatus_Modified ", "Modified");
                    }

                    InvoiceStatusArrayList.add(InvoiceStatus);

                }catch (Exception e){
                    Log.e("GetInvoiceStatusProcedure ", ""+e.toString());
                }
            }
        }
        // Closing the statement also closes its result set.
        statement.close();
        return null;
    }

    public ArrayList<InvoiceStatus> getGetInvoiceStatusList() {
        return InvoiceStatusArrayList;
    }
}
