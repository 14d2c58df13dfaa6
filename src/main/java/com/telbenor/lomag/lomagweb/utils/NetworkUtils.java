/*
 * Two independent static checks that share no state and can be called in any order. One asks the
 * ConnectivityManager whether the active network is connected. The other walks the device's
 * network interfaces for its own address.
 */
package com.telbenor.lomag.lomagweb.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network, so the method
        // returns false instead of throwing.
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The first non-loopback address of the device (IPv4 when useIPv4, else IPv6), or "" if none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // An IPv4 address has exactly 4 bytes, so this length test separates the
                    // families. The first match in enumeration order wins.
                    if (!address.isLoopbackAddress() && (address.getAddress().length == 4) == useIPv4) {
                        String ip = address.getHostAddress();
                        // The part from '%' onward is cut off, so fe80::1%wlan0 becomes fe80::1.
                        int zone = ip.indexOf('%');
                        return zone < 0 ? ip : ip.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
