/*
 * Runs as a sticky background service that, on a repeating timer, turns on network and GPS
 * location updates, keeps the first fix that beats the previous best, and then turns updates off
 * again until the next tick. The timer runnable reloads its period in seconds from default shared
 * preferences on every tick, and isBetterLocation uses the same static value as its time window.
 * Each fix received, kept or not, can trigger a form POST of the last kept fix. That POST happens
 * only when the device has a connection and the CRUZER_PREF preferences have both type and
 * isdonline true. Two static helpers also live here: a URL query builder and a delayed ride
 * auto-cancel check.
 */
package com.jallavex.hifitravels.driver;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.util.Log;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.customer.AutoCancelTask;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class LocationUpdaterService extends Service {

    public LocationManager mLocationManager;
    /**
     * Fix sent to the server; it is set only when a fix is judged better, so a send triggered by a
     * rejected fix posts the earlier kept one.
     */
    Location mLastLocation;
    public static int PASSENGER_INTERVAL_HOURS = 1;
    public static final int NOTIFY_INTERVAL = 2 * 60 * 60 * 1000;    // Every Two Hours
    /**
     * Timer period in seconds, loaded at start and on every tick; being static, isBetterLocation
     * reads the same value as its time window.
     */
    public static int INTERVAL_SECOND;
    /**
     * Static, so the flag is shared across instances. It is true from a startListening that had a
     * location permission until stopListening, and while it is true the timer does not request
     * updates again.
     */
    public static Boolean isRunning = false;
    public LocationUpdaterListener mLocationListener;
    /**
     * Baseline for isBetterLocation; it starts null, so the first fix is always accepted.
     */
    public Location previousBestLocation = null;
    /**
     * Built while the service object is constructed, so it posts to that thread's looper and every
     * timer tick runs there.
     */
    Handler mHandler = new Handler();

    /**
     * One timer tick: refresh the period, start listening only if no request is active, then
     * schedule itself again. If the preference read throws, INTERVAL_SECOND keeps its previous
     * value.
     */
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            try {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                INTERVAL_SECOND = settings.getInt(UpdateDriverProfile.driver_value, UpdateDriverProfile.default_radius);
                System.out.println(INTERVAL_SECOND + " SEc...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!isRunning) {
                startListening();   // Request Location
            }
            // Rescheduled on every tick, whether or not listening was started, so the chain runs
            // until onDestroy removes it; with a period of 30 the next tick comes 30000 ms later.
            mHandler.postDelayed(mHandlerTask, INTERVAL_SECOND * 1000); // Reset the timer
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Manager and listener must exist before onStartCommand runs the first tick, because that
        // tick calls startListening with them.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new LocationUpdaterListener();
        super.onCreate();
    }

    private boolean checkConnection() {
        return Util.isConnectingToInternet(getApplicationContext());
    }

    /**
     * Start Service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        INTERVAL_SECOND = settings.getInt(UpdateDriverProfile.driver_value, UpdateDriverProfile.default_radius);
        // Runs the first tick at once on this thread rather than posting it; every later tick
        // comes from the postDelayed inside the task.
        mHandlerTask.run(); // Start Runnable Task....
        System.out.println("Service is Started.....................................");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and restarts the timer.
        return START_STICKY;
    }

    /**
     * Stop Service
     */
    @Override
    public void onDestroy() {
        stopListening();
        // removeCallbacks drops every pending post of the task, which ends the self-rescheduling
        // chain.
        mHandler.removeCallbacks(mHandlerTask); // Stop the Runnable task
        super.onDestroy();
        // Starts a fresh instance of this service right after this one is torn down, so the timer
        // resumes in the new instance.
        startService(new Intent(getApplicationContext(), LocationUpdaterService.class));
    }

    /**
     * Enable Location Listener
     */
    private void startListening() {
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                // Zero minimum time and distance ask for every fix. The same listener serves both
                // providers, so stopListening removes it from both at once.
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
            }

            if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
            }
            // Set only once updates are requested, so without a permission the next tick tries
            // again.
            isRunning = true;
        }
    }

    /**
     * Stop Location Listener
     */
    private void stopListening() {
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // The permission check mirrors startListening; isRunning is cleared below even without
            // a permission, so the next tick tries to start again.
            mLocationManager.removeUpdates(mLocationListener);
        }
        System.out.println("Stop Service....................................");
        isRunning = false;
    }

    public void sendDriverLocationUpdates(String loginemail) {

        // Skipped until a fix has been kept. The body goes as form fields, with coordinates as
        // decimal strings and the time taken from Configs.
        if (mLastLocation != null) {
            Ion.with(getApplicationContext())
                    .load(WebServices.dataSendUrl)
                    .setBodyParameter("email", loginemail)
                    .setBodyParameter("latitude", "" + mLastLocation.getLatitude())
                    .setBodyParameter("longitude", "" + mLastLocation.getLongitude())
                    .setBodyParameter("date_time", Configs.getCurrentDateAndTime())
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // A failed request gives a null result and is ignored; only success
                            // equal to 1 is logged, and nothing retries.
                            if (result != null) {
                                int success = result.get("success").getAsInt();
                                if (success == 1) {
                                    Log.v("Passenger Location", "Location updated successfully");
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Receive Location Update
     */
    public class LocationUpdaterListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if (null != location) {
                System.out.println("Service location update" + location.getLongitude() + location.getLatitude());
                Log.d("Service", "Service location update" + location.getLongitude() + location.getLatitude());
                // A better fix is stored and ends the request cycle through stopListening, which
                // clears isRunning so the next tick asks again. A worse fix leaves updates running
                // until a better one arrives.
                if (isBetterLocation(location, previousBestLocation)) {
                    previousBestLocation = location;
                    if (null != location) {
                        try {
                            mLastLocation = location;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {

                            // In finally so updates stop even if the assignment threw.
                            stopListening();
                        }
                    } else {
                        stopListening();
                    }
                }

                // Read on every fix. The send needs a connection and both type and isdonline true;
                // the email defaults to empty when none is stored.
                SharedPreferences driverOptions = getSharedPreferences("CRUZER_PREF", MODE_PRIVATE);
                boolean user_type = driverOptions.getBoolean("type", false);
                boolean isdriverOnline = driverOptions.getBoolean("isdonline", false);
                String useremail = driverOptions.getString("loginemail", "");

                System.out.println("Driver :" + user_type + "isonline" + isdriverOnline);
                if (checkConnection() && user_type && isdriverOnline) {
                    sendDriverLocationUpdates(useremail);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Removes updates from every provider, not only the disabled one, and clears
            // isRunning, so the next tick requests again from whichever providers the manager
            // lists.
            stopListening();
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    /**
     * Judges a new fix against the kept one by age first, then by accuracy. Example with
     * INTERVAL_SECOND 30: a fix 45000 ms newer is taken outright and one 45000 ms older is
     * rejected. Within 30000 ms, a fix 10 s newer with accuracy 50 m against 20 m has a delta of
     * 30, so it wins only if it comes from the same provider.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetterLocation;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetterLocation = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > LocationUpdaterService.INTERVAL_SECOND * 1000;
            boolean isSignificantlyOlder = timeDelta < -LocationUpdaterService.INTERVAL_SECOND * 1000;
            boolean isNewer = timeDelta > 0;

            // If it's been more than the update interval since the current location, use the new location
            if (isSignificantlyNewer) {
                isBetterLocation = true;
                // If the new location is older than the current one by more than the update interval,
                // don't use it
            } else if (isSignificantlyOlder) {
                isBetterLocation = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new fix are from the same source
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                isBetterLocation = isMoreAccurate
                        || isNewer && !isLessAccurate
                        || isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
            }
        }
        return isBetterLocation;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same; one null and one non-null do not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Joins pairs as name=value with & between, URL-encoding both sides as UTF-8. Example: (email,
     * a b) and (x, null) give email=a+b&x=, since a null value becomes empty and a space encodes
     * as a plus. An empty list gives an empty string.
     */
    public static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair<String, String> pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second != null ? pair.second : "", "UTF-8"));
        }

        return result.toString();
    }

    public static void checkCancelRideOrNot(final Context mContext, final String request_id) {
        // Handler() binds to the calling thread's looper, so callers need a thread with one, and
        // the task later runs on that thread.
        Handler mHandlerautoCancel = new Handler();
        Runnable mHandlerTaskAutoCancel = new Runnable() {
            @Override
            public void run() {

                try {
                    // A new task is built on each run; an exception while creating or starting it
                    // is printed and otherwise ignored.
                    AutoCancelTask autoCancelTask = new AutoCancelTask(mContext, request_id);
                    autoCancelTask.execute();

                } catch (Exception e) {

                    e.printStackTrace();

                }

            }
        };

        // The delay is Configs.AUTO_CANCEL_REQUEST seconds; no handle is returned, so the caller
        // cannot withdraw a scheduled check.
        mHandlerautoCancel.postDelayed(mHandlerTaskAutoCancel, Configs.AUTO_CANCEL_REQUEST * 1000); // Run the auto-cancel check after the delay

    }
}
