package com.jallavex.hifitravels.taximeter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jallavex.hifitravels.MyApplication;

/**
 * Tells the meter screens whether the device has a network. The static check reads the
 * application's ConnectivityManager, so it works from any thread and without a Context.
 */
public class ConnectivityReceiver {

    /**
     * True when there is an active network that is connected or connecting.
     */
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
