/*
 * Reads item groups from a result set in the background, taking the id from the first column and
 * the name from the second, and passes the list to the listener's group callback on the main
 * thread.
 */
package com.telbenor.lomag.lomagweb.db.resultAsyncTasks;

import android.os.AsyncTask;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItemGroups;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetGroupItemsResultProcedureAsyncTask extends AsyncTask<Void, Void, ArrayList<StockItemGroups>> {

    GetResultInterface listener;
    ResultSet resultSet;

    public GetGroupItemsResultProcedureAsyncTask(GetResultInterface listener, ResultSet resultSet) {
        this.listener = listener;
        this.resultSet = resultSet;
    }

    @Override
    protected ArrayList<StockItemGroups> doInBackground(Void... params) {
        try {
            ArrayList<StockItemGroups> list = new  ArrayList<StockItemGroups>();
            // Unlike the contact-person task, a null result set gives a null list here, the same
            // result as a failed read.
            if (resultSet != null) {
                while (resultSet.next()) {
                    // Columns are read by position, so the procedure must return the id first and
                    // the name second.
                    int id = resultSet.getInt(1);
                    String name = resultSet.getString(2);
                    StockItemGroups groups = new StockItemGroups();
                    groups.setName(name);
                    groups.setId(id);
                    list.add(groups);
                }
                // An SQLException from this close is caught below, so the rows already read are
                // dropped and the listener receives null.
                resultSet.getStatement().close();
                return list;
            }
        } catch (SQLException e) {
            Log.e(LomagApplication.APP_TAG, "GetGroupItemsResultProcedureAsyncTask - reading groups failed", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<StockItemGroups> result) {
        Log.i(LomagApplication.APP_TAG, "GetGroupItemsResultProcedureAsyncTask - onPostExecute" + " - list size:" + (result == null ? "null" : result.size()));
        listener.onGetGroupItemsGotResult(result);

    }
}
