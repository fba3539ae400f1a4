/*
 * Registers a connectivity-change receiver on the given activity, which logs whether the device is
 * connected. The activity is kept in a static field.
 */
package com.obmeNex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

class NetworkService {
    private static MainActivity msActivity;
    private static LinphoneMiniActivity mainActivity;
    private static final int NOTIFICATION_ID = 222;

    /**
     * Each call registers another receiver, so repeated calls log each change more than once.
     */
    public static void startNetworkService(LinphoneMiniActivity msA) {
        IntentFilter intentFilter = new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION);
        msA.registerReceiver(new NetworkChangeReceiver(), intentFilter);
        mainActivity = msA;
    } 

    public static class NetworkChangeReceiver extends BroadcastReceiver {
        @SuppressWarnings("deprecation")
		@Override
        public void onReceive(final Context ctx, Intent intent) {
            final int status = NetworkUtil.getConnectivityStatus(ctx);
        	Log.e("NN: Network","Here is network reciever");
        	// Only CONNECTIVITY_ACTION broadcasts are examined; the status is computed before that
        	// check.
        	if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) { 
				if (status == NetworkUtil.TYPE_NOT_CONNECTED) {
					Log.e("NN: Network","Not Connected");
				} else {
					Log.e("NN: Network","Connected");
				}
			}
        }
    }	
 
}
