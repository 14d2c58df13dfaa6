/*
 * Collects document numbers from the NrDokumentu column of a result set into Document objects in
 * the background and delivers the list to the listener's matching-document callback on the main
 * thread.
 */
package com.telbenor.lomag.lomagweb.db.resultAsyncTasks;

import android.os.AsyncTask;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetMatchingDocumentNrProcedureResultAsyncTask extends AsyncTask<Void, Void, ArrayList<Document>> {

    GetResultInterface listener;
    ResultSet resultSet;

    public GetMatchingDocumentNrProcedureResultAsyncTask(GetResultInterface listener, ResultSet resultSet) {
        this.listener = listener;
        this.resultSet = resultSet;
    }

    @Override
    protected ArrayList<Document> doInBackground(Void... params) {
        try {
            ArrayList<Document> nameList = new ArrayList<>();
            // A null result set and an SQLException both lead to a null list for the listener.
            if (resultSet != null) {
                while (resultSet.next()) {
                    String returnedRowName = resultSet.getString("NrDokumentu");
                    Document doc = new Document();
                    // Only the document number is set; the other Document fields keep their
                    // defaults.
                    doc.setName(returnedRowName);
                    nameList.add(doc);

                }
                return nameList;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<Document> result) {
        Log.i(LomagApplication.APP_TAG, "GetMatchingDocumentNrProcedureResultAsyncTask - onPostExecuted");
        listener.onGetMatchingDocNrProcedureResult(result);

    }
}
