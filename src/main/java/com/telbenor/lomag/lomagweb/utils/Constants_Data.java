/*
 * Shared static helpers and constants: date and decimal formatters, runtime permission lists with
 * their request codes, conversions of elapsed milliseconds, a license key check, and calls that
 * show or hide the soft keyboard for an activity's focused view. The members work independently of
 * each other. The one exception is that each decimal format reuses a symbol set declared just
 * before it.
 */
package com.telbenor.lomag.lomagweb.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.telbenor.lomag.lomagweb.LomagApplication;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public class Constants_Data {

  public static final SimpleDateFormat date_time_Formatter_display_yyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm");

  public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  public static final SimpleDateFormat date_time_Formatter_display = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

  public static final SimpleDateFormat date_Formatter_display = new SimpleDateFormat("dd-MM-yyyy");

  public static final SimpleDateFormat date_Formatter_display_Dot = new SimpleDateFormat("dd.MM.yyyy");

  public static final SimpleDateFormat time_Formatter_display = new SimpleDateFormat("HH:mm:ss");

  public final static DecimalFormatSymbols symbolsUS_US = DecimalFormatSymbols.getInstance(Locale.US);
  /**
   * Pattern #.## prints at most two fraction digits and drops trailing zeros, so 3.456 gives 3.46
   * and 2.0 gives 2. The symbol set must be declared above this field because static fields
   * initialize in textual order.
   */
  public static final DecimalFormat decimalFormatUS_US = new DecimalFormat("#.##", symbolsUS_US);

  public final static DecimalFormatSymbols symbolsDE_DE = DecimalFormatSymbols.getInstance(Locale.GERMANY);
  /**
   * Same pattern with German symbols, so 3.456 prints as 3,46.
   */
  public static final DecimalFormat decimalFormatDE_DE = new DecimalFormat("#.##", symbolsDE_DE);

  public static final DecimalFormat decimalFormat = new DecimalFormat("#.##", symbolsUS_US);



  public static final String[] Storage_requiredPermissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
          Manifest.permission.READ_EXTERNAL_STORAGE};

  /**
   * Distinct codes let a permission result for the storage-only request be told apart from one for
   * the full request.
   */
  public static final int REQUEST_CODE_ASK_Storage_PERMISSIONS = 101;
  public static final int REQUEST_CODE_ASK_All_PERMISSIONS = 100;

  public static final String[] All_requiredPermissions = new String[]{
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.CAMERA,
          Manifest.permission.VIBRATE
  };

  public static boolean hasPermissions(Activity activity, String... permissions) {
    // Stops at the first permission not granted, and returns true when no permissions are passed.
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  //===========================================================DATA
  public static String getGuid() {
    return UUID.randomUUID().toString();
  }

  public static long get_date_difference_in_hours(long millis_different) {
    Log.e(LomagApplication.APP_TAG, "get_date_difference_in_hours " + millis_different);
    // Integer division truncates at each step, so 5,400,000 ms (90 minutes) gives 1 hour.
    long longToReturn = millis_different / 1000 / 60 / 60;
    long days = longToReturn / 24;
    Log.e(LomagApplication.APP_TAG, "get_date_difference_in_hours " + longToReturn);
    return longToReturn;
  }

  public static long get_date_difference_in_seconds(long millis_different) {
    Log.e(LomagApplication.APP_TAG, "get_date_difference_in_seconds " + millis_different);
    long longToReturn = millis_different / 1000;
    long days = longToReturn / 60 / 60 / 24;
    Log.e(LomagApplication.APP_TAG, "get_date_difference_in_seconds " + longToReturn);
    return longToReturn;
  }

  public static long get_date_difference_in_minutes(long millis_different) {
    Log.e(LomagApplication.APP_TAG, "get_date_difference_in_minutes " + millis_different);
    long longToReturn = (millis_different / 1000 / 60);
    long days = longToReturn / 60 / 24;
    Log.e(LomagApplication.APP_TAG, "get_date_difference_in_minutes " + longToReturn);
    return longToReturn;
  }

  public static long get_date_difference_in_days(long millis_different) {
    Log.e(LomagApplication.APP_TAG, "get_date_difference_in_days " + millis_different);
    // Truncates like the other conversions: 172,799,999 ms, one millisecond short of two days,
    // gives 1.
    long longToReturn = (millis_different / 1000 / 60 / 60) / 24;
    Log.e(LomagApplication.APP_TAG, "get_date_difference_in_days " + longToReturn);
    return longToReturn;
  }

  public static long getCurrent_TimeInMillis_FULL() {
    return Calendar.getInstance().getTimeInMillis();
  }

  public static long getCurrent_TimeInMillis() {
    // Returns whole seconds since the epoch, not milliseconds.
    return Calendar.getInstance().getTimeInMillis() / 1000;
  }

  public static long get_CheckModules(String licenseKey) {
    try {
      Log.e("get_CheckModules str_licenseKey ", licenseKey);
      // A key that parses as a plain long is logged and yields 0 without further decoding.
      long licenseKey_check = Long.parseLong(licenseKey);
      Log.e("get_CheckModules licenseKey ", licenseKey_check + "");
      return 0;
    } catch (NumberFormatException nfe) {
      Log.e("get_CheckModules parseLong NumberFormatException ", nfe.toString() + "");
    } catch (Exception ex) {
      Log.e("get_CheckModules parseLong Exception ", ex.toString() + "");
    }

    // decode the key as a base-36 number
    long keyValue = 0;
    // The alphabet has 36 symbols: $ at 0, the digits 1 to 9 at their own values, and A to Z at 10
    // to 35. A character not in it adds -1.
    String chars = "$123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    String s = licenseKey.toUpperCase();
    String[] g = new String[s.length()];

    for (int i = 0; i < s.length(); i++)
      g[i] = String.valueOf(s.charAt(i));

    // The inner do-while consumes every remaining character, so the outer body runs once and an
    // empty key leaves 0. Each step multiplies by 36, so keys longer than twelve characters can
    // overflow and wrap.
    for (int i = 0; i < s.length(); i++) {
      do {
        keyValue = keyValue * 36 + chars.indexOf(g[i]);
        i++;
      } while (i < s.length());
    }

    // Divides by the fixed constant and keeps the remainder modulo 100. A short key such as A
    // decodes to 10, and 10 divided by the constant is 0, so it returns 0.
    return (keyValue / Long.parseLong("123457000000")) % 100;
  }

  public static void hideSoftKeyboard_for_startActivityForResult(Activity context) {
    try {
      // getCurrentFocus returns null when no view has focus. The exception that follows is caught
      // and logged, and the keyboard is left as it is.
      IBinder windowToken = context.getCurrentFocus().getWindowToken();
      if (windowToken != null) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 2 equals InputMethodManager.HIDE_NOT_ALWAYS, which leaves in place a keyboard
        // opened with SHOW_FORCED; hideSoftKeyboard below passes 0 instead.
        imm.hideSoftInputFromWindow(windowToken, 2);
      }
    } catch (Exception ex) {
      Log.e("hideSoftKeyboard Exception", ex.toString() + "");
    }
  }

  public static void hideSoftKeyboard(Activity context) {
    try {
      IBinder windowToken = context.getCurrentFocus().getWindowToken();
      if (windowToken != null) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
      }
    } catch (Exception ex) {
      Log.e("hideSoftKeyboard Exception", ex.toString() + "");
    }
  }

  public static void showSoftKeyboard(Activity context) {
    try {
      InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      View focusedView = context.getCurrentFocus();
      if (focusedView != null) {
        imm.showSoftInput(focusedView, InputMethodManager.SHOW_FORCED);
      } else {
        // Without a focused view, fall back to toggling with SHOW_FORCED.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
      }
    } catch (Exception ex) {
      Log.e("showSoftKeyboard Exception", ex.toString() + "");
    }
  }

}
