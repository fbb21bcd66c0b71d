/*
 * Network helpers for device records: a connectivity check on a given Context and a lookup of the
 * device's local IPv4 address as dotted text. getLocalIpAddress chooses the source by connection
 * type. On Wi-Fi it decodes WifiManager's integer with intToIpString. On mobile data it takes the
 * first non-loopback IPv4 address from the network interfaces. Otherwise it returns an empty
 * string. The library class with the same simple name is referred to by its full name, because
 * this class takes the short name in this package.
 */
package com.mx.garralia.pwdmaster.securityinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.mx.brisarex.log.ApplicationHolder;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetworkUtils {
    /**
     * True only when an active network exists and reports itself available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            return true;
        }
        return false;
    }

    /**
     * Takes the lowest byte first, matching the byte order in which WifiInfo packs the address.
     * For example, 0x0101A8C0 gives 192.168.1.1. Masking with 0xff after each shift keeps every
     * octet between 0 and 255, even when the sign bit is set.
     */
    public static String intToIpString(int addr) {
        StringBuilder ipString = new StringBuilder();
        ipString.append(addr & 0xff).append(".");
        ipString.append((addr >> 8) & 0xff).append(".");
        ipString.append((addr >> 16) & 0xff).append(".");
        ipString.append((addr >> 24) & 0xff);
        return ipString.toString();
    }

    public static String getLocalIpAddress() {
        if (com.mx.brisarex.network.NetworkUtils.isWifiNetwork()) {
            return getWifiIpAddress(ApplicationHolder.getApplicationContext());
        } else if (com.mx.brisarex.network.NetworkUtils.isMobileNetwork()) {
            return getIpv4Address();
        }
        return "";
    }

    /**
     * Returns the first match in enumeration order. Returns "" when no interface has a
     * non-loopback IPv4 address or any exception is thrown.
     */
    public static String getIpv4Address() {
        try {
            String ipaddress = "";
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress addr = enumIpAddr.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        ipaddress = addr.getHostAddress().toString();
                        return ipaddress;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

    public static String getWifiIpAddress(Context context) {
        String ip = "";
        try {
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddressInt = wifiInfo.getIpAddress();
            ip = NetworkUtils.intToIpString(ipAddressInt);
        } catch (Exception e) {
        }
        return ip;
    }
}
