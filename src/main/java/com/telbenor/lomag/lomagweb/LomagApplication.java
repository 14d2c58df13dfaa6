package com.telbenor.lomag.lomagweb;

import android.app.Application;

/**
 * The app's Application class; it holds the tag of the app's log lines.
 */
public class LomagApplication extends Application {

    public static final String APP_TAG = "lomagweb";
}
