/*
 * Reports whether the device lacks a connection it counts as usable; only Wi-Fi and cellular
 * count.
 */
package com.obrorex.prod.Util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class InternetConnection {

    public static boolean isNotConnecting(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            Network network = cm.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities activeNetwork = cm.getNetworkCapabilities(network);
                if (activeNetwork != null) {
                    // Returns true (not connected) when the service, the active network or its
                    // capabilities are missing. It also returns true when the network uses neither
                    // Wi-Fi nor cellular, Ethernet for example.
                    return !(activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }
}
