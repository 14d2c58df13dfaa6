/*
 * Collects failed procedure calls with their listeners and shows one dialog for the whole batch
 * when the owner asks. Callers add each failure with addProcedure. They check
 * isRecycleDialogVisible so that a second dialog is not stacked, and then call showRecycleDialog.
 * Either button empties the batch: one after resubmitting it, the other without.
 */
package com.telbenor.lomag.lomagweb.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;

import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the procedures whose connection failed until the user answers the retry dialog: "try
 * again" runs each of them again for its own listener, "cancel" drops them.
 */
public class ProceduresRecycleBin {

    private final Activity activity;
    /**
     * procedures and listeners are kept index-aligned, so entry i of one belongs to entry i of the
     * other; retryAll depends on this pairing.
     */
    private final List<Procedure> procedures = new ArrayList<>();
    private final List<ProcedureExecutionAsyncTask.ProcedureExecutionListener> listeners = new ArrayList<>();
    /**
     * Only the most recent failure is kept, and its message becomes the dialog text; it is null
     * when no failure has been added since the last clear.
     */
    private Exception lastException;
    private AlertDialog dialog;

    public ProceduresRecycleBin(Activity activity) {
        this.activity = activity;
    }

    public void addProcedure(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Exception e) {
        procedures.add(procedure);
        listeners.add(listener);
        lastException = e;
    }

    public boolean isRecycleDialogVisible() {
        return dialog != null && dialog.isShowing();
    }

    public void showRecycleDialog() {
        // Because the dialog cannot be cancelled, only its two buttons close it, and both end by
        // clearing the batch.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.connection_to_database_failed)
                .setMessage(lastException == null ? null : lastException.getMessage())
                .setCancelable(false)
                .setPositiveButton(R.string.try_again, (d, which) -> retryAll())
                .setNegativeButton(R.string.cancel, (d, which) -> clear())
                .show();
    }

    private void retryAll() {
        // Snapshots are taken so that clear() and any addProcedure made while the loop runs do not
        // change what gets retried.
        List<Procedure> toRetry = new ArrayList<>(procedures);
        List<ProcedureExecutionAsyncTask.ProcedureExecutionListener> toNotify = new ArrayList<>(listeners);
        clear();
        for (int i = 0; i < toRetry.size(); i++) {
            // Each retry goes to the shared thread pool, so the tasks run in parallel instead of
            // one after another on AsyncTask's serial executor.
            new ProcedureExecutionAsyncTask(toRetry.get(i), toNotify.get(i))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void clear() {
        procedures.clear();
        listeners.clear();
        lastException = null;
    }
}
