/*
 * Fetches the default invoice status, which is the first row of dbo.InvoiceStatus whose
 * SetupAction has its lowest bit set. executeProcedure runs the query and stores the mapped status
 * in a list that getGetInvoiceStatusList returns afterwards; executeProcedure returns null.
 * Because of TOP 1 the list holds zero or one element. It is empty when no status has the bit set
 * or when the row fails to map.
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

public class GetInvoiceStatusDefaultProcedure implements Procedure{

    private String key;

    /**
     * SetupAction & 1 tests bit 0: a value of 5 (binary 101) matches, and 4 (binary 100) does not.
     * With no ORDER BY, the database decides which matching row TOP 1 picks.
     */
    private static String SELECT_InvoiceStatus_STATEMENT = "SELECT TOP 1 * FROM dbo.InvoiceStatus WHERE (SetupAction & 1) > 0";

    private PreparedStatement statement;
    private ArrayList<InvoiceStatus> InvoiceStatusArrayList = new ArrayList<>();

    public GetInvoiceStatusDefaultProcedure() {
    }

    public GetInvoiceStatusDefaultProcedure(String key) {
        this.key = key;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        Log.e("GetInvoiceStatusDefaultProcedure SELECT_InvoiceStatus_STATEMENT ", ""+SELECT_InvoiceStatus_STATEMENT);

        statement = connection.prepareStatement(SELECT_InvoiceStatus_STATEMENT);
        try {
        ResultSet resultSet = statement.executeQuery();

        // The list is reset on each call, so earlier results do not remain.
        InvoiceStatusArrayList = new ArrayList<>();
        if(resultSet != null){
            while (resultSet.next()){
                try{
                    InvoiceStatus InvoiceStatus = new InvoiceStatus();
                    InvoiceStatus.set_id(resultSet.getInt("IDInvoiceStatus"));
                    InvoiceStatus.set_name(resultSet.getString("Name"));
                    InvoiceStatus.set_setupAction(resultSet.getInt("SetupAction"));
                    Log.e("GetInvoiceStatusDefaultProcedure InvoiceStatus.get_name() ", ""+InvoiceStatus.get_name());

                    // Created and Modified are optional. A failure reading either one is logged,
                    // and the status is still added without that value.
                    try{
                        InvoiceStatus.set_created(resultSet.getString("Created"));
                    }catch (Exception e){
                        Log.e("GetInvoiceStatusDefaultProcedure InvoiceStatus_Modified ", "Modified");
                    }
                    try{
                        InvoiceStatus.set_modified(resultSet.getString("Modified"));
                    }catch (Exception e){
                        Log.e("GetInvoiceStatusDefaultProcedure InvoiceStatus_Modified ", "Modified");
                    }
                    InvoiceStatusArrayList.add(InvoiceStatus);

                }catch (Exception e){
                    Log.e("GetInvoiceStatusDefaultProcedure ", ""+e.toString());
                }
            }
        }
        } finally {
            statement.close();
        }
        return null;
    }

    public ArrayList<InvoiceStatus> getGetInvoiceStatusList() {
        return InvoiceStatusArrayList;
    }
}
