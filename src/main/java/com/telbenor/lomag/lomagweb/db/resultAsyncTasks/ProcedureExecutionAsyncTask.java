/*
 * Runs a Procedure against a newly opened database connection off the main thread and reports
 * either its result or a failure to a ProcedureExecutionListener. A static counter, raised in
 * onPreExecute and lowered when a task finishes or is cancelled, tracks how many procedures are in
 * flight. IdleTimeListeners queued through invokeDuringNearestIdleTime run once that counter drops
 * to zero and are then discarded. Any exception cancels the task, so onCancelled, not
 * onPostExecute, reports it.
 */
package com.telbenor.lomag.lomagweb.db.resultAsyncTasks;

import android.os.AsyncTask;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.connect.DBConnectionClass;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ProcedureExecutionAsyncTask extends AsyncTask<Void, Void, Object> {

    private Procedure procedure;
    /**
     * Shared by all instances; changed only from onPreExecute, onPostExecute and onCancelled,
     * which AsyncTask runs on the main thread.
     */
    private static int proceduresExecutingRightNowCounter = 0;
    private static List<IdleTimeListener> allIdleTimeListeners = new ArrayList<>();

    private ProcedureExecutionListener listener;

    public ProcedureExecutionAsyncTask(Procedure procedure, ProcedureExecutionListener listener) {
        this.procedure = procedure;
        this.listener = listener;
    }

    private Exception e;

    private boolean cancelHandeled = false;

    @Override
    protected Object doInBackground(Void... params) {

        try {
            // A new connection is opened for each run and stored in the shared static field before
            // the procedure uses it.
            DBConnectionClass.connection = DBConnectionClass.connect();
            Log.i(LomagApplication.APP_TAG, "executing procedure connectionOpened:" + !DBConnectionClass.connection.isClosed());
            return procedure.executeProcedure(DBConnectionClass.connection);
        } catch (SQLException e) {
            Log.i(LomagApplication.APP_TAG, "TEST " + e.getMessage());
            Log.e(LomagApplication.APP_TAG, "ProcedureExecutionAsyncTask - SQLException", e);
            e.printStackTrace();
            this.e = e;
            // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, which passes
            // the stored exception to onConnectionFailed.
            cancel(true);
        } catch (Exception e) {
            Log.i(LomagApplication.APP_TAG, "TEST " + e.getMessage());
            Log.e(LomagApplication.APP_TAG, "ProcedureExecutionAsyncTask - Exception", e);
            e.printStackTrace();
            this.e = e;
            cancel(true);
        }
        return null;
    }

    @Override
    protected void onCancelled(Object o) {
        Log.i(LomagApplication.APP_TAG, "cancelling procedure  " + o);
        finalizeProcedure();
        handleCancel();
    }

    protected void handleCancel() {
        // Calling setCancelHandeled(true) beforehand suppresses this callback, and it fires at
        // most once per task.
        if (!cancelHandeled) {
            listener.onConnectionFailed(procedure, listener, e);
        }
        cancelHandeled = true;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(Object result) {
        Log.i(LomagApplication.APP_TAG, "ProcedureEcecutionAsyncTask - onPostExecute");
        finalizeProcedure();
        listener.onProcedureExecuted(result, procedure);
    }

    private static void finalizeProcedure(){
        // Each task that ran onPreExecute reaches this exactly once, whether it finished or was
        // cancelled, so the count returns to zero when all are done.
        proceduresExecutingRightNowCounter--;
        if(proceduresExecutingRightNowCounter == 0) {
            for (IdleTimeListener idleTimeListener : allIdleTimeListeners) {
                idleTimeListener.onIdleTime();
            }
            allIdleTimeListeners.clear();
        }
    }

    @Override
    protected void onPreExecute() {
        proceduresExecutingRightNowCounter++;
    }

    public void setCancelHandeled(boolean cancelHandeled) {
        this.cancelHandeled = cancelHandeled;
    }


    public interface ProcedureExecutionListener {
        void onProcedureExecuted(Object result, Procedure procedure);

        void onConnectionFailed(Procedure procedure, ProcedureExecutionListener listener, Exception e);
    }

    public static void invokeDuringNearestIdleTime(IdleTimeListener listener){
        // When no procedure is running the listener is called at once; otherwise it waits until
        // the counter next returns to zero.
        if(listener != null && proceduresExecutingRightNowCounter == 0){
            listener.onIdleTime();
        }else {
            allIdleTimeListeners.add(listener);
        }
    }

    public interface IdleTimeListener {
        void onIdleTime();
    }
}
