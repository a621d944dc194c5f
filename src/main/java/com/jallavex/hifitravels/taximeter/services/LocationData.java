package com.jallavex.hifitravels.taximeter.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.jallavex.hifitravels.MyApplication;
import com.jallavex.hifitravels.taximeter.utils.SpeedUtils;

/**
 * The meter's live position, the distance driven in metres and the speeds in km/h, shared by the
 * services and the screens. TrackingLocationService feeds it fix by fix.
 */
public class LocationData {

    private static LocationData instance;

    private Location currentLocation;
    private float distanceInMeter = 0;
    private float lastDistance = 0;
    private int currentSpeed = 0;
    private int maxSpeed = 0;
    private int avgSpeed = 0;
    /**
     * Time of the first fix since the distance was last reset to 0; 0 until that fix.
     */
    private long startTime = 0;

    private LocationData() {

    }

    public static synchronized LocationData getInstance() {
        if (instance == null) {
            instance = new LocationData();
        }
        return instance;
    }

    /**
     * Takes a new fix: the way from the previous fix is added to the distance and the speeds are
     * worked out. The same fix given again changes nothing. Either way the screens get the
     * "LOCATION_SERVICE_UPDATE" broadcast.
     */
    public void setCurrLocation(Location location, Context context) {
        if (location != null && location != currentLocation) {
            float speedMps = location.hasSpeed() ? location.getSpeed() : 0;
            if (currentLocation != null) {
                float meters = currentLocation.distanceTo(location);
                distanceInMeter += meters;
                float seconds = (location.getTime() - currentLocation.getTime()) / 1000f;
                if (!location.hasSpeed() && seconds > 0) {
                    speedMps = meters / seconds;
                }
            }
            if (startTime == 0) {
                startTime = location.getTime();
            }
            currentSpeed = SpeedUtils.toKmph(speedMps);
            if (currentSpeed > maxSpeed) {
                maxSpeed = currentSpeed;
            }
            float elapsed = (location.getTime() - startTime) / 1000f;
            if (elapsed > 0) {
                avgSpeed = SpeedUtils.toKmph(distanceInMeter / elapsed);
            }
            currentLocation = location;
        }

        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        Intent intent = new Intent("LOCATION_SERVICE_UPDATE");
        intent.putExtra("LOCATION_SERVICE_UPDATE", 1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public float getDistanceInMeter() {
        return distanceInMeter;
    }

    /**
     * Setting 0 after a distance was counted starts a new ride: the maximum and average speeds
     * start again too.
     */
    public void setDistance(float distance) {
        if (distance == 0 && distanceInMeter != 0) {
            maxSpeed = 0;
            avgSpeed = 0;
            startTime = 0;
        }
        distanceInMeter = distance;
    }

    public float getLastDistance() {
        return lastDistance;
    }

    public void setLastDistance(float lastDistance) {
        this.lastDistance = lastDistance;
    }

    public int getCurrentSpeed() {
        return currentSpeed;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public int getAvgSpeed() {
        return avgSpeed;
    }

    public String getSpeedUnit() {
        return "km/h";
    }
}
