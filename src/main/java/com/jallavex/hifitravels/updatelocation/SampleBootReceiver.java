/*
 * Shows a toast and starts two location services on every broadcast delivered to it, without
 * checking the intent's action. It then starts the call service, but only when a user is saved in
 * shared preferences.
 */
package com.jallavex.hifitravels.updatelocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.quickblox.sample.core.utils.SharedPrefsHelper;
import com.quickblox.users.model.QBUser;
import com.jallavex.hifitravels.taximeter.services.LocationUpdaterService;
import com.jallavex.hifitravels.taximeter.services.TrackingLocationService;
import com.jallavex.hifitravels.videocalling.services.CallService;

public class SampleBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Toast.makeText(context, "Restrated Appp.....", Toast.LENGTH_SHORT).show();

        Intent i = new Intent(context,LocationUpdaterService.class);
        context.startService(i);

        Intent locationService = new Intent(context, TrackingLocationService.class);
        context.startService(locationService);

        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        // With no saved user the call service is not started, and the location services keep
        // running regardless.
        if (sharedPrefsHelper.hasQbUser()) {
            Log.d("Boot","App have logined user");
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            CallService.start(context, qbUser);
        }

    }

}
