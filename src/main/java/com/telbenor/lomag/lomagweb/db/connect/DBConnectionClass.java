/*
 * Holds the current SQL Server connection settings and the open JDBC connection as static state
 * shared by the whole app, and opens that connection through the jTDS driver. Callers store
 * settings with setConnectionData, then call connect. connect resolves the server name to an IPv4
 * address, builds the jTDS URL, logs in and tags the session with user, warehouse and device data.
 * The other methods act only when the static connection is set: two queue stored-procedure tasks
 * and one deletes the active licence row directly.
 */
package com.telbenor.lomag.lomagweb.db.connect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddStockItemProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetUsersProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.ActiveLicence;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.network_discovery.HostBean;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

public class DBConnectionClass {

    /**
     * Value in seconds; used both as the driver login timeout in connect and, times 1000, as the
     * waiting limit in ConnectionThread.getConnection.
     */
    public static final int FISRT_TIMEOUT = 15;
    private static final int SECOND_TIMEOUT = 30;
    final static String JDBC_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    final static String DB_URL = "jdbc:sqlserver://203.0.113.10:1433;databaseName=SAMPLEDB1";
    /**
     * Driver class loaded by connect; it matches the jdbc:jtds URL scheme built there.
     */
    static String classs = "net.sourceforge.jtds.jdbc.Driver";
    static String dbName;
    static String user;
    static String password;
    static String sqlInstanceName;
    static String portNr;
    static String serverName;
    static ArrayList<HostBean> hosts;


    public static String getServerName() {
        return serverName;
    }


    public static String getClasss() {
        return classs;
    }


    public static String getDbName() {
        return dbName;
    }
    public static String getUser() {
        return user;
    }
    public static String getPassword() {
        return password;
    }


    public static String getSqlInstanceName() {
        return sqlInstanceName;
    }

    public static String getPortNr() {
        return portNr;
    }

    /**
     * Set by each successful connect and kept until the next one; the procedure and licence
     * methods do nothing while it is null.
     */
    public static Connection connection;
    public static Connection getConnection(){
        return connection;
    }

    public static PreparedStatement saveInventoryElementProcedureStatement;
    public static PreparedStatement saveCorrectionElementProcedureStatement;

    // true jesli jest internet, false jesli nie ma
    public static boolean hasInternetConnection(Context context){
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // isConnectedOrConnecting counts a network that is still coming up as available; whether
        // the database server itself can be reached is not checked here.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    /**
     * Only stores the values; nothing is checked or connected until connect runs. The parameter
     * order puts user before dbName, unlike the field declarations.
     */
    public static void setConnectionData(String _serverName, String _user, String _password, String _dbName, String _sqlInstanceName, String _portNr, ArrayList<HostBean> _hosts){
        serverName = _serverName;
        user = _user;
        password = _password;
        dbName = _dbName;
        portNr = _portNr;
        sqlInstanceName = _sqlInstanceName;
        hosts = _hosts;
    }

    /**
     * Resolves the name through DNS and takes the first address. An IP literal comes back
     * unchanged, and an unknown host leaves the input as it is, so the caller can fall back to the
     * hosts list.
     */
    private static String translateServerAdressIfNeeded(String serverNameLocal){
        Log.i(LomagApplication.APP_TAG, "DBConnectionClass - translateServerAdressIfNeeded - serverName:" + serverNameLocal);
        String newServerName = serverNameLocal;
        try {
            InetAddress[] ack = InetAddress.getAllByName(serverNameLocal);
            newServerName = ack[0].getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            Log.e(LomagApplication.APP_TAG, "DBConnectionClass - translateServerAdressIfNeeded - UnknownHostException", e);
        }
        Log.i(LomagApplication.APP_TAG, "DBConnectionClass - translateServerAdressIfNeeded - newServerName:" + newServerName);
        return newServerName;
    }

    /**
     * Matches hostname without regard to case against the discovered hosts. The first match wins,
     * entries with a null hostname are skipped, and with no match the name is returned unchanged.
     */
    private static String translateServerAdressFromHostsList(String serverNameLocal){
        String newServerName = serverNameLocal;
        for(HostBean host: hosts){
            if(host.hostname!=null && serverNameLocal.toLowerCase().equals(host.hostname.toLowerCase())){
                newServerName = host.ipAddress;
                break;
            }
        }
        return newServerName;
    }

    public static Connection connect() throws Exception {
        Log.i(LomagApplication.APP_TAG,"DBConnectionClass - connect");
        // Permits network access on the calling thread, so the blocking login below is not stopped
        // by a StrictMode policy.
        StrictMode.ThreadPolicy.Builder policyBuilder = new StrictMode.ThreadPolicy.Builder().permitAll();
        if(policyBuilder != null){
            StrictMode.ThreadPolicy policy = policyBuilder.build();
            StrictMode.setThreadPolicy(policy);
        }

        Log.i(LomagApplication.APP_TAG,"server name:" + serverName);
        // The static serverName is overwritten with the resolved address, so a later reconnect
        // starts from that address rather than from the name first entered.
        serverName = translateServerAdressIfNeeded(serverName);
        if(!validIP(serverName)){
            Log.i(LomagApplication.APP_TAG,"trying to find host:" + serverName);
            serverName = translateServerAdressFromHostsList(serverName);
        }

        Log.i(LomagApplication.APP_TAG,"server name after translate:" + serverName);
        Class.forName(classs);
        // A null instance is set to empty so the equals checks below cannot throw and no instance
        // parameter is added.
        if(sqlInstanceName == null)
            sqlInstanceName = "";
        String url = "jdbc:jtds:sqlserver://" + serverName + ":" + portNr + ";" +
                (sqlInstanceName.equals("") ? "" : "instance=" + sqlInstanceName + ";") +
                "databaseName=" + dbName;

        DriverManager.setLoginTimeout(FISRT_TIMEOUT);
        Connection con;
        try {
            con = DriverManager.getConnection(url, user, password);
            connection = con;
        }
        catch (SQLException e) {
            // retry the default sa account with its alternative password
            if(user.equals("sa") && password.equals("YOUR_SA_PASSWORD")) {
                // Here the credentials travel inside the URL; if this second login also fails, its
                // SQLException propagates out of connect. Any other failed login is rethrown
                // unchanged.
                String url2 = "jdbc:jtds:sqlserver://" + serverName + ":" + portNr + ";" +
                        (sqlInstanceName.equals("") ? "" : "instance=" + sqlInstanceName + ";") +
                        "databaseName=" + dbName + ";" +
                        "user=" + user + ";" +
                        "password=YOUR_SA_FALLBACK_PASSWORD;";
                con = DriverManager.getConnection(url2);
                connection = con;
            } else {
                throw e;
            }
        }

        // Runs after each successful login because CONTEXT_INFO belongs to the new session; its
        // errors are only logged, so connect still returns the connection.
        startContextInfo();
        return con;
    }


    // stores user id, warehouse id and device model in the session's CONTEXT_INFO
    private static void startContextInfo() {
        // Returns without touching the session when no warehouse is selected or when either id is
        // zero or negative.
        Warehouse warehouse = SelectedWarehouseData.getInstance().getSelectedWarehouse();
        if(warehouse==null){
            return;
        }
        int warehouseId = warehouse.getId();
        int idPracownika = SelectedWarehouseData.getInstance().getUserId();
        String deviceId = Build.MODEL;

        if (idPracownika <= 0 || warehouseId <= 0) {
            return;
        }

        if(connection!=null) {
            try {
                // Builds a varbinary of 4 bytes of user id, 4 bytes of warehouse id and 4 zero
                // bytes, then the device model cast to varbinary(50), which keeps at most 25
                // nvarchar characters. At most 62 bytes fit within the 128 that CONTEXT_INFO
                // takes. The ids are positive ints, so only digits go into the SQL text, while the
                // model is bound as the single parameter.
                String sql = " DECLARE @nazwax varbinary(128); " +
                        "DECLARE @nazwa nvarchar(50); " +
                        "Set @nazwa = ? " +
                        "select @nazwax = CAST(" + idPracownika + " AS varbinary(4)) + " +
                        "CAST(" + warehouseId + " AS varbinary(4)) + " +
                        "CAST(0 AS varbinary(4)) + " +
                        "CAST(@nazwa AS varbinary(50)); " +
                        "SET CONTEXT_INFO @nazwax; ";

                PreparedStatement getUsers = connection.prepareStatement(sql);
                try {
                    getUsers.setString(1, deviceId);

                    getUsers.executeUpdate();
                } finally {
                    getUsers.close();
                }

            } catch (SQLException e) {
                e.printStackTrace();
                Log.e(LomagApplication.APP_TAG, "startContextInfo - error", e);
            }
        } else {
            Log.e(LomagApplication.APP_TAG, "DBConnectionClass.connection null");
        }
    }


    public static boolean validIP(String ip) {
        try {
            if ( ip == null || ip.isEmpty() ) {
                return false;
            }

            String[] parts = ip.split( "\\." );
            if ( parts.length != 4 ) {
                return false;
            }

            for ( String s : parts ) {
                int i = Integer.parseInt( s );
                if ( (i < 0) || (i > 255) ) {
                    return false;
                }
            }
            if ( ip.endsWith(".") ) {
                return false;
            }

            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }


    /**
     * Queues GetUsersProcedure with setFromLogin(false) on its own async task; when no connection
     * is open nothing runs and the listener is never called.
     */
    public static void getStockShortInfo(Context context, ProcedureExecutionAsyncTask.ProcedureExecutionListener executionListener){
        try {
            if(connection!=null) {
                GetUsersProcedure procedure = new GetUsersProcedure(context);
                procedure.setFromLogin(false);
                new ProcedureExecutionAsyncTask(procedure, executionListener).execute();
                Log.i(LomagApplication.APP_TAG, "get stock short info executed");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues AddStockItemProcedure for stockItem. The log line follows execute, which only
     * schedules the task, so the procedure may still be running or may fail later. Without a
     * connection the listener is never called.
     */
    public static void addStockItem(Context context, StockItem stockItem, ProcedureExecutionAsyncTask.ProcedureExecutionListener executionListener){
        try {
            if(connection!=null) {
                AddStockItemProcedure procedure = new AddStockItemProcedure(stockItem);
                new ProcedureExecutionAsyncTask(procedure, executionListener).execute();
                Log.i(LomagApplication.APP_TAG, "add Warehouse item procedure executed successfully");
            }

        } catch (Exception e) {
            Log.e(LomagApplication.APP_TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs on the calling thread and deletes the AktywnaLicencja row whose IDPolaczenia equals the
     * stored licence's connection id. Returns true when the DELETE ran without an SQLException,
     * even if it removed no row. Returns false when there was no connection, no licence or an
     * error.
     */
    public static boolean startDeleteLicenceProcedure(){
        Log.e(LomagApplication.APP_TAG, "DBConnectionClass startDeleteLicenceProcedure");
        boolean ret = false;
        if(connection!=null) {
            ActiveLicence licence = AndroidUserData.getInstance().getLicence();
            if(licence!=null) {
                Log.e(LomagApplication.APP_TAG, "ActiveLicence delete: " + licence.getConnectionID());
                try {
                    String query = "DELETE FROM AktywnaLicencja WHERE (IDPolaczenia = ?)";
                    Log.e(LomagApplication.APP_TAG, "DBConnectionClass DeleteLicenceProcedure Delete -- execute : " + query);
                    PreparedStatement statement = DBConnectionClass.connection.prepareStatement(query);
                    statement.setString(1, licence.getConnectionID());

                    statement.executeUpdate();

                    ret = true;
                } catch (SQLException e) {
                    e.printStackTrace();
                    Log.e(LomagApplication.APP_TAG, "DeleteLicenceProcedure - error", e);
                }
                // The stored licence is cleared whether or not the DELETE succeeded.
                AndroidUserData.getInstance().setLicence(null);

            } else {
                Log.e(LomagApplication.APP_TAG, "DBConnectionClass licence null");
            }
        } else {
            Log.e(LomagApplication.APP_TAG, "DBConnectionClass.connection null");

        }
        return ret;
    }

}
