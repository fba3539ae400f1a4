/*
 * Reads the active network once and reduces it to one code. A missing network and one that is not
 * yet connected are both reported as not connected.
 */
package com.obmeNex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity as a number: 0 not connected, 1 Wi-Fi, 2 any other network.
 */
public class NetworkUtil {
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        // Every connected network that is not Wi-Fi, such as Ethernet, is reported as TYPE_MOBILE.
        return netInfo.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
    }
}
