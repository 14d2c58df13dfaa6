/*
 * Wraps DBConnectionClass.connect in a worker thread and lets a caller wait for its result with a
 * time limit. The volatile conn field is written by the worker and polled by the waiting thread.
 */
package com.telbenor.lomag.lomagweb.db.connect;

import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionThread extends Thread {
    private volatile Connection conn = null;

    public void run() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - ConnectionThread - run");
        try {
            conn = DBConnectionClass.connect();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            Log.e(LomagApplication.APP_TAG, e.getLocalizedMessage());
        } catch (Exception e) {
            Log.e(LomagApplication.APP_TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    public Connection getConnection() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - ConnectionThread - getConnection");
        // Each call starts a fresh worker, so the conn of the instance getConnection is called on
        // is not the one read here.
        ConnectionThread connectionThread = new ConnectionThread();
        connectionThread.start();
        long totalTime = 0;
        // Polls every 300 ms until conn is set or 15000 ms (FISRT_TIMEOUT times 1000) have passed,
        // so at most 50 polls; an interrupt ends the wait early and returns whatever conn holds.
        do {
            try {
                ConnectionThread.sleep(300);
                totalTime += 300;
            } catch (InterruptedException e) {
                break;
            }
            if (connectionThread.conn != null){
                return connectionThread.conn;
            }

        } while (totalTime < DBConnectionClass.FISRT_TIMEOUT * 1000);
        return connectionThread.conn;  //even null connection object
    }

}
