/*
 * Keeps the device's latest location while the tracker object lives. The constructor registers
 * this object as a listener with each enabled provider, network first and then GPS, and seeds the
 * location from their last known fixes. After that, onLocationChanged replaces the stored
 * location, and the getters read it. canGetLocation only says whether at least one provider was
 * enabled when the tracker was built; it does not say whether a fix exists.
 */
package com.jallavex.hifitravels.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * The device's last known position, kept up to date while the tracker lives.
 */
public class GPSTracker implements LocationListener {

    /**
     * Milliseconds, so a provider reports at most once a minute.
     */
    private static final long MIN_TIME_BW_UPDATES = 60000;
    /**
     * Metres the device must move before a provider reports again.
     */
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private Location location;
    private boolean canGetLocation = false;

    public GPSTracker(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Because GPS is visited second, its last known fix overwrites the network one
            // whenever both exist.
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    canGetLocation = true;
                    locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null) {
                        location = last;
                    }
                }
            }
        } catch (SecurityException e) {
            // Without location permission only the stack trace is printed, and the location may
            // stay null.
            e.printStackTrace();
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        // Gives 0 while no fix has arrived, so a caller cannot tell "no fix" from a real zero
        // coordinate.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    /** Asks the user to turn location on, with a way to the settings. */
    public static void showSettingsAlert(final Context context) {
        new AlertDialog.Builder(context).setTitle("GPS settings")
                .setMessage("GPS is not enabled. Do you want to go to the settings menu?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // No result comes back from settings, so the caller must build a new
                        // tracker to see the change.
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The newest report from either provider wins, whatever its accuracy.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
