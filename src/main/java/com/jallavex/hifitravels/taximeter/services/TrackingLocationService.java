package com.jallavex.hifitravels.taximeter.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

/**
 * The meter's distance and speed source: a started service that listens to the GPS and network
 * providers and gives every fix to LocationData, which broadcasts "LOCATION_SERVICE_UPDATE".
 */
public class TrackingLocationService extends Service {

    LocationManager mLocationManager;
    boolean isListening = false;

    LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }
            LocationData.getInstance().setCurrLocation(location, getApplicationContext());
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
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Every start tries to listen, so a start after the location permission was granted begins
     * tracking; a service already listening is left as it is.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isListening) {
            startListening();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (isListening) {
            mLocationManager.removeUpdates(mLocationListener);
            isListening = false;
        }
        super.onDestroy();
    }

    private void startListening() {
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0F, mLocationListener);
                isListening = true;
            }
            if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0.0F, mLocationListener);
                isListening = true;
            }
        }
    }
}
