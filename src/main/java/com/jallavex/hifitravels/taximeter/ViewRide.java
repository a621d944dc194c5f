package com.jallavex.hifitravels.taximeter;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.taximeter.fragments.ViewRideInforFragment;
import com.jallavex.hifitravels.taximeter.services.LocationUpdaterService;

/**
 * Ride screen that keeps the display awake and runs LocationUpdaterService while the activity
 * exists.
 */
public class ViewRide extends AppCompatActivity {

    public static ViewRide viewrideActivity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // To prevent phone from sleeping in this activity
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.view_ride);
        // Static handle to the most recently created instance.
        this.viewrideActivity = this;
        getSupportFragmentManager().beginTransaction().replace(R.id.infoViewContainer, new ViewRideInforFragment()).commit();

        // This start pairs with stopService in onDestroy, so the service ends with this activity
        // (and starts afresh for the driver's home meter).
        startService(new Intent(this, LocationUpdaterService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {

        stopService(new Intent(this, LocationUpdaterService.class));
        // The driver's home meter runs on the same service, so it starts again for it.
        if (HomeActivity.homeActivity != null) startService(new Intent(this, LocationUpdaterService.class));
        viewrideActivity = null;
        super.onDestroy();
    }

    /**
     * Refreshes ride info only when the container holds a ViewRideInforFragment, and otherwise
     * does nothing.
     */
    public void updateWaitingTimeInfo() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.infoViewContainer);
        if (f instanceof ViewRideInforFragment) {
            ((ViewRideInforFragment) f).updateRideInfo();
        }
    }
}
