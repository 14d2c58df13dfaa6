/*
 * Turns a JDBC result set of contractor rows into ContactPerson objects on a background thread and
 * hands the list to a GetResultInterface listener on the main thread. doInBackground reads each
 * row's IDKontrahenta, Nazwa and NIP columns, replacing null text with an empty string, then
 * closes the statement that produced the rows. onPostExecute logs the list size and forwards the
 * list.
 */
package com.telbenor.lomag.lomagweb.db.resultAsyncTasks;

import android.os.AsyncTask;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.toobjects.ContactPerson;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetContactPersonResultProcedureAsyncTask extends AsyncTask<Void, Void, ArrayList<ContactPerson>> {

    GetResultInterface listener;
    ResultSet resultSet;

    public GetContactPersonResultProcedureAsyncTask(GetResultInterface listener, ResultSet resultSet) {
        this.listener = listener;
        this.resultSet = resultSet;
    }

    @Override
    protected ArrayList<ContactPerson> doInBackground(Void... params) {
        try {
            ArrayList<ContactPerson> contactPersons = new ArrayList<>();
            // A null result set gives an empty list, not null; only an SQLException while reading
            // makes the result null.
            if (resultSet != null) {
                int kontarktentId;
                String nazwa;
                ContactPerson showContactDialog;

                while (resultSet.next()) {
                    kontarktentId = resultSet.getInt("IDKontrahenta");
                    nazwa = resultSet.getString("Nazwa");
                    String nip = resultSet.getString("NIP");

                    showContactDialog = new ContactPerson();
                    showContactDialog.setName(nazwa == null ? "":nazwa);
                    showContactDialog.setId(kontarktentId);
                    showContactDialog.setNIP(nip == null ? "" : nip);
                    contactPersons.add(showContactDialog);
                }
                // Closing the statement also closes the result set, so the same result set cannot
                // be read by a second task.
                resultSet.getStatement().close();
            }
            return contactPersons;
        } catch (SQLException e1) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<ContactPerson> result) {
        Log.e(LomagApplication.APP_TAG, "GetContactPersonResultProcedureAsyncTask - onPostExecute" + " - list size:" + (result == null ? "null" : result.size()));
        // The listener gets null when reading failed, so its handler must accept a null list.
        listener.onGetContactPersonsGotResult(result);
    }
}
