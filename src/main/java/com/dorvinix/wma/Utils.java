package com.dorvinix.wma;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Utils {

    /**
     * Returns this device's first address that is not loopback, IPv4 or IPv6 as asked, as text;
     * an empty string when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4)
                        return addr.getHostAddress();
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }
}
