package com.telbenor.lomag.lomagweb.network_discovery;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;

import java.net.Inet4Address;

/**
 * The device's IPv4 address and network prefix length on the active network. Without one, ip is
 * "0.0.0.0", which MainActivity takes as "no network to search".
 */
public class NetInfo {

    public String ip = "0.0.0.0";
    public int cidr = 24;

    public NetInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties properties = cm == null ? null : cm.getLinkProperties(cm.getActiveNetwork());
        if (properties != null) {
            for (LinkAddress address : properties.getLinkAddresses()) {
                if (address.getAddress() instanceof Inet4Address) {
                    ip = address.getAddress().getHostAddress();
                    cidr = address.getPrefixLength();
                    break;
                }
            }
        }
    }

    /**
     * "192.168.1.10" gives 3232235786; text that is not a dotted IPv4 address gives 0.
     */
    public static long getUnsignedLongFromIp(String ip) {
        String[] parts = ip == null ? new String[0] : ip.split("\\.");
        if (parts.length != 4) {
            return 0;
        }
        long result = 0;
        try {
            for (String part : parts) {
                result = (result << 8) | (Integer.parseInt(part) & 0xFF);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return result;
    }
}
