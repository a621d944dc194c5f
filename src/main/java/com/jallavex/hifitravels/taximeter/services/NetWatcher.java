/*
 * Restarts background work when connectivity changes. When an active network exists, it starts
 * LocationUpdaterService and TrackingLocationService, and starts CallService when a QuickBlox user
 * is saved.
 */
package com.jallavex.hifitravels.taximeter.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.quickblox.sample.core.utils.SharedPrefsHelper;
import com.quickblox.users.model.QBUser;
import com.jallavex.hifitravels.videocalling.services.CallService;

public class NetWatcher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Any non-null active network counts as connected; NetworkInfo.isConnected is not checked.
        boolean isConnected = activeNetwork != null;
        if(isConnected){
            Intent i=new Intent(context,LocationUpdaterService.class);
            // Starting a service that is already running delivers another onStartCommand to the
            // running instance instead of creating a second one.
            context.startService(i);
            Intent locationService=new Intent(context,TrackingLocationService.class);
            context.startService(locationService);
            SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
            if (sharedPrefsHelper.hasQbUser()) {
                Log.d("Boot", "App have logined user");
                QBUser qbUser = sharedPrefsHelper.getQbUser();
                CallService.start(context, qbUser);

            }
        }

    }
}
