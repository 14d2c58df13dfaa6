/*
 * Wraps the app's private SharedPreferences file to store login, server, scanner and display
 * settings under fixed keys. Each setter writes one key through a typed helper that opens an
 * editor and commits synchronously, so the value is on disk when the call returns. Arrays are
 * flattened into a size key plus one key per index, and loadArray and loadIntArray rebuild them
 * from those keys; getPerrmissions reads the permissions array this way. Getters supply a default
 * when a key is absent, such as "1433" for the port and true for the first-run flag.
 */
package com.telbenor.lomag.lomagweb.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DefaultDataMemory {
    /**
     * Every instance opens this same file, so values written through one instance are visible
     * through any other.
     */
    private static final String PREFS_NAME = "LomagWebPref";
    private static final String USER = "user";
    private static final String PASSWORD = "password";
    private static final String DB_NAME = "dbName";
    private static final String LicenseKey ="LicenseKey";
    private static final String CURRENT_PHOTO_PATH = "current_photo_path";
    private static final String SERVER_NAME = "serverName";
    private static final String SQL_INSTANCE_NAME = "sqlInstanceName";
    private static final String PORT_NR = "portNr";
    private static final String AUTO_SCAN_NAME = "autoScan";
    private static final String FLASH = "flash";
    private static final String Succesfull_Conection = "succesfull_connection";
    private static final String FirstTime = "is_FirstTime";
    private static final String HAS_SAVED_OPTIONS = "HasSavedOptions";
    /**
     * These keys are public so other code can pass them as array names to saveArray or loadArray.
     */
    public static final String LOGED_AS = "logged_as";
    public static final String NAMES_ARRAY = "user_names";
    public static final String USERS_ARRAY = "users";
    public static final String USER_IDS_ARRAY = "user_ids";
    public static final String PERMISSIONS_ARRAY = "perm_array";
    public static final String LOGED_AS_NAME = "logged_as_name";
    public static final String PASS_ARRAY = "passwords";
    private static final String ORIENTATION_MODE = "orientation_mode";
    private static final String LAST_LOGED_SERVER = "last_loged_server";
    private static final String LAST_LOGED_DATABASE = "last_loged_db";
    private static final String CURRENT_SERVER = "current_server";
    private static final String CURRENT_DATABASE = "current_db";

    private static final String Selected_InvoiceAlgorithm = "InvoiceAlgorithm";

    private SharedPreferences preferences;
    private Context context;

    public DefaultDataMemory(Context context)
    {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences(DefaultDataMemory.PREFS_NAME, Context.MODE_PRIVATE);
        this.context = context;
    }

    private void putString(String key, String value) {
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously and returns whether it succeeded; the helpers discard that
        // result.
        editor.commit();
    }

    private void putLong(String key, long value) {
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }
    private void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private void putInt(String key, int value) {
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Example: saveArray({"a","b"}, "users") writes users_size=2, users_0="a" and users_1="b" in
     * one commit and returns the commit result; saving a shorter array later leaves old
     * higher-index keys behind, but the size key stops loadArray from reading them.
     */
    public boolean saveArray(String[] array, String arrayName) {
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putInt(arrayName + "_size", array.length);
        for(int i=0;i<array.length;i++)
            editor.putString(arrayName + "_" + i, array[i]);
        return editor.commit();
    }

    public String[] loadArray(String arrayName) {


        // A missing size key yields 0 and an empty array, and a missing element key yields null at
        // that index.
        int size = preferences.getInt(arrayName + "_size", 0);
        String array[] = new String[size];
        for(int i=0;i<size;i++)
            array[i] = preferences.getString(arrayName + "_" + i, null);
        return array;
    }

    /**
     * Uses the same size-plus-index layout as saveArray, but with int values.
     */
    public boolean saveIntArray(int[] array, String arrayName) {
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putInt(arrayName + "_size", array.length);
        for(int i=0;i<array.length;i++) {
           editor.putInt(arrayName + "_" + i, array[i]);
        }
        return editor.commit();
    }

    public int[] loadIntArray( String arrayName) {

        int size = preferences.getInt(arrayName + "_size", 0);
        int array[] = new int[size];
        for(int i=0;i<size;i++)
            array[i] = preferences.getInt(arrayName + "_" + i, -1);
        return array;
    }


    private String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    private int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }
    private long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }
    private boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }


    public void setInvoiceAlgorithmValue(String value) {
        putString(Selected_InvoiceAlgorithm, value);
    }
    public String getInvoiceAlgorithmValue() {
        // Returns an empty string until a value has been saved.
        return getString(Selected_InvoiceAlgorithm, "");
    }



    public void setDefaultServerName(String value) {
        putString(SERVER_NAME, value);
    }
    public String getDefaultServerName() {
        return getString(SERVER_NAME, "");
    }

    public void setDefaultUser(String value) {
        putString(USER, value);
    }
    public String getDefaultUser() {
        return getString(USER, "");
    }

    public void setDefaultPassword(String value) {
        putString(PASSWORD, value);
    }
    public String getDefaultPassword() {
        return getString(PASSWORD, "");
    }

    public void setDefaultDBName(String value) {
        putString(DB_NAME, value);
    }
    public String getDefaultDBName() {
        return getString(DB_NAME, "");
    }

    public void setLicenseKey(String value) {
        putString(LicenseKey, value);
    }
    public String getLicenseKey() {
        // Unlike most string getters here, the default is "0" rather than an empty string.
        return getString(LicenseKey, "0");
    }

    public void setCurrentPhotoPath(String value) {
        putString(CURRENT_PHOTO_PATH, value);
    }
    public String getCurrentPhotoPath() { return getString(CURRENT_PHOTO_PATH, ""); }

    public void setDefaultSQLInstanceName(String value) {
        putString(SQL_INSTANCE_NAME, value);
    }
    public String getDefaultSQLInstanceName() {
        return getString(SQL_INSTANCE_NAME, "");
    }


    public void setDefaultPortNr(String value) {
        putString(PORT_NR, value);
    }
    public String getDefaultPortNr() {
        // The port is kept as a string and defaults to "1433" when none was saved.
        return getString(PORT_NR, "1433");
    }


    public void setAutoScanMode(boolean value){
        putBoolean(AUTO_SCAN_NAME, value);
    }
    public boolean isAutoScanMode() {
        return getBoolean(AUTO_SCAN_NAME, false);
    }

    public void setFlash(boolean value){
        putBoolean(FLASH, value);
    }
    public boolean isflashOn() {
        return getBoolean(FLASH, false);
    }

    public void setSuccesfull_Conection(boolean value){
        putBoolean(Succesfull_Conection, value);
    }
    public boolean isSuccesfull_Conection() {
        return getBoolean(Succesfull_Conection, false);
    }

    public void setFirstTime(boolean value){
        putBoolean(FirstTime, value);
    }
    public boolean isFirstTime() {
        // Defaults to true, so the app counts as running for the first time until
        // setFirstTime(false) is stored.
        return getBoolean(FirstTime, true);
    }

    public void setHasSavedOptions(boolean value){
        putBoolean(HAS_SAVED_OPTIONS, value);
    }
    public boolean hasSavedOptions() {
        return getBoolean(HAS_SAVED_OPTIONS, false);
    }

    public int getLoggedUserId(){
        // Returns -1 when no user id has been stored through setLoggedUser.
        return getInt(LOGED_AS, -1);
    }
    public void setLoggedName(String name) {
        putString(LOGED_AS_NAME, name);
    }
    public String getLoggedUserName(){
        return getString(LOGED_AS_NAME, "");
    }
    /**
     * Stores the id under the same key that getLoggedUserId and AndroidUserData.getUser read.
     */
    public void setLoggedUser(int value) {
        putInt(LOGED_AS, value);
    }
    /**
     * Builds a set from the stored permissions array, so duplicates collapse; a missing element
     * key puts null into the set.
     */
    public Set<String> getPerrmissions(){
        String[] permArray = loadArray(PERMISSIONS_ARRAY);
        return new HashSet<String>(Arrays.asList(permArray));
    }


    public int getOrientationMode() {
        // Defaults to 0 when no mode was saved.
        return getInt(ORIENTATION_MODE, 0);
    }
    public void setOrientationMode(int value) {
        putInt(ORIENTATION_MODE, value);
    }


    public String getLastLogedServer() {
        return getString(LAST_LOGED_SERVER, "");
    }
    public void setLastLogedServer(String value) {
        putString(LAST_LOGED_SERVER, value);
    }
    public String getLastLogedDB() {
        return getString(LAST_LOGED_DATABASE, "");
    }
    public void setLastLogedDB(String value) {
        putString(LAST_LOGED_DATABASE, value);
    }

    public String getCurrentServer() {
        return getString(CURRENT_SERVER, "");
    }
    public void setCurrentServer(String value) {
        putString(CURRENT_SERVER, value);
    }

    public String getCurrentDB() {
        return getString(CURRENT_DATABASE, "");
    }
    public void setCurrentDB(String value) {
        putString(CURRENT_DATABASE, value);
    }

}
