/*
 * Runs one database connection attempt off the UI thread and reports the outcome to a
 * ConnectionListener. onPreExecute calls onStartConnecting. doInBackground checks for an active
 * network, may store the connection settings in the static DBConnectionClass state, then waits on
 * ConnectionThread for a JDBC connection. onPostExecute hands the resulting enum to
 * onFinishConnecting.
 */
package com.telbenor.lomag.lomagweb.db.connect;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.enums.ConnectionResultEnum;
import com.telbenor.lomag.lomagweb.db.toobjects.ConnectionData;
import com.telbenor.lomag.lomagweb.network_discovery.HostBean;

import java.sql.Connection;
import java.util.ArrayList;

public class ConnectingAsyncTask extends AsyncTask<Void, Void, ConnectionResultEnum> {

    private ConnectionListener listener;
    private Context context;

    private String serverName,  dbName, user, password, sqlInstanceName, portNr;
    private ArrayList<HostBean> hosts;

    /**
     * When true, doInBackground skips setConnectionData and reuses whatever settings
     * DBConnectionClass already holds from an earlier attempt.
     */
    private boolean reconnect;

    public ConnectingAsyncTask(String serverName, String dbName, String user, String password, String sqlInstanceName,
                               String portNr, ArrayList<HostBean> hosts, Context context, ConnectionListener listener){
        Log.i(LomagApplication.APP_TAG, "MainActivity - new ConnectingAsyncTask");
        this.serverName = serverName;
        this.dbName = dbName;
        this.user = user;
        this.password = password;
        this.sqlInstanceName = sqlInstanceName;
        this.portNr = portNr;
        this.reconnect = false;
        this.hosts = hosts;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Copies the six settings out of connectionDataObj when the task is built, so later changes to
     * that object do not affect this task.
     */
    public ConnectingAsyncTask(ConnectionData connectionDataObj, ArrayList<HostBean> hosts, Context context, ConnectionListener listener){
        this.serverName = connectionDataObj.getServerName();
        this.dbName = connectionDataObj.getDbName();
        this.user = connectionDataObj.getUser();
        this.password = connectionDataObj.getPassword();
        this.sqlInstanceName = connectionDataObj.getSqlInstanceName();
        this.portNr = connectionDataObj.getPortNr();
        this.reconnect = false;
        this.hosts = hosts;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Leaves the server fields null: with reconnect false the task would store null settings in
     * DBConnectionClass, and with true the listener receives a null serverName.
     */
    public ConnectingAsyncTask(boolean reconnect, Context context, ConnectionListener listener){
        this.reconnect = reconnect;
        this.context = context;
        this.listener = listener;
    }

    protected ConnectionResultEnum doInBackground(Void... params) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - ConnectingAsyncTask - doInBackground");

        // Without an active or connecting network the result is NO_INTERNET and no connection is
        // tried.
        if (DBConnectionClass.hasInternetConnection(context)) {
            if(!reconnect)
                DBConnectionClass.setConnectionData(serverName,user,password,dbName,sqlInstanceName, portNr, hosts);

            // getConnection blocks this background thread for up to FISRT_TIMEOUT seconds while a
            // separate worker connects; a null result, from a timeout or a failed login, maps to
            // NO_DB_CONNECTION.
            ConnectionThread connectionThread = new ConnectionThread();
            Connection connection = connectionThread.getConnection();
            if(connection!=null){
                return ConnectionResultEnum.SUCCESS;
            }else {
                return ConnectionResultEnum.NO_DB_CONNECTION;
            }
        } else {
            return ConnectionResultEnum.NO_INTERNET;
        }
    }

    protected void onPostExecute(ConnectionResultEnum result) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - ConnectingAsyncTask - onPostExecute - result:" + result);
        // Runs on the UI thread; serverName is the value given to this task, not the address
        // DBConnectionClass.connect may have resolved it to.
        listener.onFinishConnecting(result,reconnect,serverName);
    }

    @Override
    protected void onPreExecute() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - ConnectingAsyncTask - onPreExecute");
        listener.onStartConnecting();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - ConnectingAsyncTask - onProgressUpdate");
    }
}
