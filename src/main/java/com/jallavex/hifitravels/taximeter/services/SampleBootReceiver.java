/*
 * Shows a toast and starts both location services, plus CallService for a saved QuickBlox user.
 * Because it never checks the intent's action, every broadcast delivered here does the same.
 */
package com.jallavex.hifitravels.taximeter.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.quickblox.sample.core.utils.SharedPrefsHelper;
import com.quickblox.users.model.QBUser;
import com.jallavex.hifitravels.videocalling.services.CallService;

public class SampleBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context,"Restrated Appp.....",Toast.LENGTH_SHORT).show();
        Intent i=new Intent(context,LocationUpdaterService.class);
        context.startService(i);
        Intent locationService=new Intent(context,TrackingLocationService.class);
        context.startService(locationService);
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        // The call service starts only when a user is stored, and uses that saved QBUser.
        if (sharedPrefsHelper.hasQbUser()) {
            Log.d("Boot", "App have logined user");
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            CallService.start(context, qbUser);

        }

    }
}
