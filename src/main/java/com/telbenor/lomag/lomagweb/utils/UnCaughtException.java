/*
 * Formats the throwable's frames and those of up to five causes into one text block. It starts the
 * log-sending activity in a new task, passing that text under the "stackTrace" extra. It then
 * waits one second and exits the process with status 1.
 */
package com.telbenor.lomag.lomagweb.utils;

import android.content.Context;
import android.content.Intent;

import com.telbenor.lomag.lomagweb.SendLogActivity;

/**
 * Crash handler of ScanningActivity: hands the stack trace to SendLogActivity and ends the
 * process, the same way MainActivity.handleUncaughtException does.
 */
public class UnCaughtException implements Thread.UncaughtExceptionHandler {

    private final Context context;

    public UnCaughtException(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // Only the stack frames are written out; the exception's class name and message are not
        // included in the text.
        StringBuilder stackTrace = new StringBuilder();
        for (StackTraceElement element : e.getStackTrace()) {
            stackTrace.append(element.toString()).append("\n");
        }
        Throwable cause = e;
        int i = 0;
        // The cause is advanced before the limit is checked, so at most five causes are appended,
        // and the loop stops at the first null cause.
        while ((cause = cause.getCause()) != null && i < 5) {
            i++;
            stackTrace.append("Coused by:\n");
            for (StackTraceElement element : cause.getStackTrace()) {
                stackTrace.append(element.toString()).append("\n");
            }
        }
        e.printStackTrace();

        Intent intent = new Intent(context, SendLogActivity.class);
        // NEW_TASK is required because the stored context need not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("stackTrace", stackTrace.toString());
        context.startActivity(intent);

        try {
            // The pause gives the system time to start the log activity before System.exit ends
            // this process.
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        System.exit(1);
    }
}
