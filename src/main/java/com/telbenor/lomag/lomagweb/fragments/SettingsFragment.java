/*
 * Builds the settings screen from an XML preference resource and exposes static getters and
 * setters over the app's default SharedPreferences, which other code calls with any Context.
 * Getters read the stored value on each call and return a fixed default when it is unset. Setters
 * write with apply(). The connection-screen checkbox is stored under a different key from the flag
 * that getters read. onCreate therefore copies the flag into the checkbox, and a change listener
 * copies each new checkbox value back into the flag. On each resume the fragment sets the host's
 * action bar to the settings title with an up arrow and hides the refresh control.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.utils.Keyboard;

/**
 * Uses the framework android.preference classes, so findPreference and the change listener come
 * from that API rather than androidx.
 */
public class SettingsFragment extends PreferenceFragment {


    /**
     * Keyboard shortcut preferences are stored as strings, and their getters default to
     * Keyboard.unknownKey().
     */
    private static final String ADD_ITEMS_SHORTCUT = "prefAddItemsShortcut";
    private static final String SAVE_SHORTCUT = "prefSaveShortcut" ;
    private static final String SAVE_AND_EXIT_SHORTCUT = "prefSaveAndExitShortcut";
    private static final String SN_SHORTCUT = "prefSnShortcut";
    private static final String INSERT_NEXT_SHORTCUT = "prefInsertNextShortcut";
    /**
     * Count-on-remove is stored as a string, not an int; see isCountOnRemove1 for how it is
     * mapped.
     */
    private static final String KEY_LIST_PREFERENCE = "pref_count_on_remove";
    private static final String INC_PRICE_KEY = "pref_price_included";
    private static final String NO_SCAN_MODE = "pref_mode_no_scan";
    /**
     * These two keys are public so other classes can refer to the DataMatrix and QR code
     * preferences directly.
     */
    public static final String DATAMATRIX = "data_matrix";
    public static final String QR_CODE = "qr_code";
    /**
     * Barcode format toggles whose defaults are fixed in the matching is... getters below.
     */
    private static final String PDF417 = "pdf417";
    private static final String ITF = "itf";
    private static final String CODE39 = "code_39";
    private static final String CODE128 = "code_128";
    private static final String CODE93 = "code_93";
    private static final String EAN13 = "ean13";
    private static final String EAN8 = "ean8";
    private static final String UPCE = "upce";
    private static final String UPCA = "upca";
    /**
     * Read with a default of true, so a fresh install treats the connection screen as hidden.
     */
    private static final String Hide_Connection_Screen_KEY =  "pref_hide_connection_screen";
    private static final String SIZE_KEY = "pref_photo_size";
    private static final String REM_UNITS_KEY = "pref_remove_units";
    private static final String AUTO_SCAN = "pref_auto_scan";


    /**
     * Assumes the host is both an AppCompatActivity with a support action bar and a MainActivity;
     * another host fails with ClassCastException.
     */
    private void setActionBar(){
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setTitle(R.string.settings);
        ((MainActivity)getActivity()).setRefreashVisibility(false);

    }



    @Override
    public void onResume() {
        super.onResume();
        // Run on every resume, so the action bar is restored when this fragment comes back after
        // another screen has changed it.
        setActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findPreference, which returns only preferences that are already loaded.
        addPreferencesFromResource(R.xml.preferances);
        // The checkbox key differs from Hide_Connection_Screen_KEY, so checked means hidden and
        // the two values are kept in step by hand below.
        CheckBoxPreference HidePref_Connection = (CheckBoxPreference)
                getPreferenceManager().findPreference("pref_show_connection_screen");
        // With no stored flag the default is true, so the box starts checked.
        if (isHide_Connection_Screen_KEY(getActivity())){
            HidePref_Connection.setChecked(true);
    }
        else {
            HidePref_Connection.setChecked(false);
        }
            // For a CheckBoxPreference, newValue is a Boolean whose toString is "true" or "false",
            // so the flag is written to the same state as the box.
            HidePref_Connection.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue.toString().equalsIgnoreCase("true")) {
                        set_Hide_Connection_Screen_KEY(getActivity(), true );
                    } else {
                        set_Hide_Connection_Screen_KEY(getActivity(), false );
                    }
                    Log.e("SettingsFragment ","Pref "+ preference.getKey()+" changed to "+newValue.toString() );
                    // Returning true accepts the change, so the checkbox also saves its own value
                    // under its own key.
                    return true;
                }
            });
    }

    public static boolean isManualScanMode(Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(NO_SCAN_MODE, false);
    }

    public static boolean isPriceIncluded(Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(INC_PRICE_KEY, false);
    }

    /**
     * Defaults to true, unlike isManualScanMode and isPriceIncluded, which default to false.
     */
    public static boolean isHide_Connection_Screen_KEY (Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(Hide_Connection_Screen_KEY, true);
    }

    public static void set_Hide_Connection_Screen_KEY (Context context, boolean hide) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putBoolean(Hide_Connection_Screen_KEY, hide);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so later reads in the same process already see the new value.
        editor.apply();
    }

    /**
     * Defaults to "1" when nothing is stored.
     */
    public static String getCountOnRemove(Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(KEY_LIST_PREFERENCE, "1");
    }

    /**
     * Defaults to the first entry of the photo_sizes string array.
     */
    public static String getPhotoSize (Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(SIZE_KEY, context.getResources()
                        .getStringArray(R.array.photo_sizes)[0]);

    }

    public static String getInsertNextShortcut(Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(INSERT_NEXT_SHORTCUT, Keyboard.unknownKey());
    }

    /**
     * Shortcut setters take the key value first and the Context second, the reverse of
     * set_Hide_Connection_Screen_KEY.
     */
    public static void setInsertNextShortcut(String key, Context context){
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString(INSERT_NEXT_SHORTCUT, key);
        editor.apply();
    }

    public static String getSaveAndExitShortcut(Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(SAVE_AND_EXIT_SHORTCUT, Keyboard.unknownKey());
    }

    public static void setSaveAndExitShortcut(String key, Context context){
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString(SAVE_AND_EXIT_SHORTCUT, key);
        editor.apply();
    }


    public static String getAddItemsShortcut(Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(ADD_ITEMS_SHORTCUT, Keyboard.unknownKey());
    }

    public static void setAddItemsShortcut(String key, Context context){
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString(ADD_ITEMS_SHORTCUT, key);
        editor.apply();
    }


    public static String getSaveShortcut(Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(SAVE_SHORTCUT, Keyboard.unknownKey());
    }

    public static void setSaveShortcut(String key, Context context){
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString(SAVE_SHORTCUT, key);
        editor.apply();
    }

    public static String getSNShortcut(Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(SN_SHORTCUT, Keyboard.unknownKey());
    }

    public static void setSnShortcut(String key, Context context){
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString(SN_SHORTCUT, key);
        editor.apply();
    }

    /**
     * Maps the stored string to a number: "1" gives 1 and "0" gives 0. Any other value gives -1,
     * so a stored "2" returns -1. The preference is read again for the second comparison.
     */
    public static int isCountOnRemove1(Context context){
        if (getCountOnRemove(context).equals("1")){
            return 1;
        } else if (getCountOnRemove(context).equals("0")) {
            return 0;
        }
        return -1;
    }

    /**
     * Barcode defaults: every format defaults to enabled except EAN-8 and UPC-E, which default to
     * disabled.
     */
    public static boolean isPdf417(Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(PDF417, true);
    }

    public static boolean isItf(Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(ITF, true);
    }

    public static boolean isCode39(Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(CODE39, true);
    }

    public static boolean isCode128(Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(CODE128, true);
    }

    public static boolean isCode93(Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(CODE93, true);
    }

    public static boolean isEan13(Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(EAN13, true);
    }

    public static boolean isEan8(Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(EAN8, false);
    }

    public static boolean isUPCE(Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(UPCE, false);
    }

    public static boolean isUPCA(Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(UPCA, true);
    }

    public static boolean isDatamatrix(Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(DATAMATRIX, true);
    }

    public static boolean isQrCode(Context context){
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(QR_CODE, true);
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The superclass builds the preference list view; this only gives it a white background
        // before returning it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(getResources().getColor(R.color.white));
        return view;
    }

}
