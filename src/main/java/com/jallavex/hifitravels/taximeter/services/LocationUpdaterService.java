/*
 * Keeps a stored ride's location, distance, waiting time and price up to date while the app runs.
 * Two Runnables on Handlers each reschedule themselves. The first runs every 15 seconds: it
 * reloads the ride from the server while the ride screen is open, restarts location listening, and
 * then either pushes the latest position to the server or appends it to a saved JSON track. The
 * second runs every second and reconciles distance, waiting time and price. The location listener
 * accepts one better fix into mLastLocation and then stops listening, so each 15-second tick
 * reopens it. State is shared through PrefUtils, LocationData and MyJSON.
 */
package com.jallavex.hifitravels.taximeter.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.MyApplication;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.ConnectivityReceiver;
import com.jallavex.hifitravels.taximeter.HomeActivity;
import com.jallavex.hifitravels.taximeter.MyJSON;
import com.jallavex.hifitravels.taximeter.ViewRide;
import com.jallavex.hifitravels.taximeter.api.EditRideTask;
import com.jallavex.hifitravels.taximeter.api.GetTarriffTask;
import com.jallavex.hifitravels.taximeter.models.RideDataModel;
import com.jallavex.hifitravels.taximeter.models.TarriffModel;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationUpdaterService extends Service {
    /**
     * Seconds between runs of the slower task, and also the time window in isBetterLocation; at 15
     * both use 15000 ms, and since the field is public and static a change affects both at once.
     */
    public static int INTERVAL_SECOND=15;
    public LocationManager mLocationManager;
    public LocationUpdaterListener mLocationListener;
    /**
     * Latest fix accepted by the listener; the 15-second task reads it, and it stays in place
     * after listening stops, so later ticks reuse it until a better fix arrives.
     */
    public Location mLastLocation;
    /**
     * Static flag set by startListening, whether or not permission allowed updates to be
     * requested, and cleared by stopListening; the 15-second task checks it to decide whether to
     * restart listening.
     */
    public static Boolean isRunning=false;
    /**
     * Last fix that passed isBetterLocation; each new reading is compared with it, and nothing
     * resets it, so comparisons carry across listening cycles.
     */
    public Location previousBestLocation = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }
    @Override
    public void onCreate() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new LocationUpdaterListener();
        super.onCreate();
    }

    private boolean checkConnection() {
        return ConnectivityReceiver.isConnected();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each Runnable runs once here and posts itself again at its end, so these two calls start
        // both loops; onDestroy removes the pending posts to end them.
        mHandlerTask.run();
        mHandlerTaskEverySeonds.run();
        PrefUtils.setServiceRunning(true,getApplicationContext());
        System.out.println("Service is Started.....................................");
        // START_STICKY asks the system to recreate the service after it is killed, which restarts
        // both loops through onStartCommand.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        stopListening();
        mHandler.removeCallbacks(mHandlerTask);
        mHandlerEverySecond.removeCallbacks(mHandlerTaskEverySeonds);
        PrefUtils.setServiceRunning(false,getApplicationContext());
        super.onDestroy();
    }


    private void startListening() {
        // Updates are requested only with fine or coarse permission, from whichever of the network
        // and GPS providers the device has, with zero minimum time and distance, so every fix
        // reaches the listener until it calls stopListening.
        if((ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)||(ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)){
            if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, mLocationListener);
            if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, mLocationListener);

        }
        isRunning=true;
    }

    private void stopListening() {
        if((ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)||(ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)){
            mLocationManager.removeUpdates(mLocationListener);
        }

        isRunning=false;
    }

    /**
     * A Handler built with no arguments binds to the looper of the thread creating the service, so
     * both tasks and all their reposts run on that thread.
     */
    Handler mHandler=new Handler();
    Runnable mHandlerTask =new Runnable() {
        @Override
        public void run() {
            try {
                System.out.println("15 SEc...");
                // The ride is fetched by code only while the ride screen exists and a non-empty
                // code is stored; a failure here is caught so the location work below still runs.
                if (ViewRide.viewrideActivity != null) {
                    RideDataModel rideDataModel = PrefUtils.getCurrentRideData(MyApplication.getInstance().getApplicationContext());
                    if (rideDataModel.getRide_code() != null && !rideDataModel.getRide_code().equals("")) {
                        new GetRideDetailRideCodeTask().execute(rideDataModel.getRide_code());
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Listening must be reopened each tick because the listener stops itself after
            // accepting one fix.
            if(!isRunning){
                startListening();
            }
            try{
                RideDataModel rideDataModel=PrefUtils.getCurrentRideData(getApplicationContext());
                // A position is recorded only when a fix exists and the stored ride has a nonzero
                // id and status 0.
                if(mLastLocation!=null&&rideDataModel!=null&&rideDataModel.getRide_id()!=0&&rideDataModel.getStatus()==0) {
                    // Stored as "lat,lng", for example "10.5,20.25", which is the form the local
                    // track code later splits on the comma.
                    rideDataModel.setCurrnt_location(mLastLocation.getLatitude()+","+mLastLocation.getLongitude());
                    PrefUtils.setCurrentRideData(rideDataModel,getApplicationContext());
                    // With server updates on and a connection, the ride is sent through
                    // EditRideTask; with them on but no connection, only the ride data saved above
                    // changes this tick; with them off, the point goes to the local track.
                    if(PrefUtils.getIsServerUpdateOn(getApplicationContext())){
                        if(checkConnection()){
                            new EditRideTask(getApplicationContext()).execute();
                            if(MyJSON.isRideMismatchwithData(getApplicationContext())){
                                MyJSON.savelogData(getApplicationContext(),"Unauthorised activity detected in the meter app. Pls contact Admin.");
                                MyJSON.removeMismatchRideCode(getApplicationContext());
                            }
                        }
                    }else{
                        try{
                            // Appending needs LocationData to hold a current fix; without one, the
                            // track is left untouched.
                            if(LocationData.getInstance().getCurrentLocation()!=null) {
                                // The track is shaped {"data":[{"lat_long":"lat,lng"},...]}; saved
                                // text that is not valid JSON throws here and the catch below
                                // replaces it.
                                JSONObject oldData = new JSONObject(MyJSON.getData(getApplicationContext()));
                                JSONArray dataArray = oldData.optJSONArray("data");

                                if (oldData != null && dataArray != null && dataArray.length() != 0) {
                                    double cur_latitude = 0;
                                    double cur_longitude = 0;
                                    double latitude = 0;
                                    double longitude = 0;
                                    if (LocationData.getInstance().getCurrentLocation() != null) {
                                        cur_latitude = LocationData.getInstance().getCurrentLocation().getLatitude();
                                        cur_longitude = LocationData.getInstance().getCurrentLocation().getLongitude();
                                    }
                                    JSONObject lastObj = dataArray.optJSONObject(dataArray.length() - 1);
                                    String expectedLocation = lastObj.optString("lat_long");
                                    // The last point's lat_long is split on the comma; a missing
                                    // or malformed value leaves latitude and longitude at 0.
                                    if (expectedLocation != null && !expectedLocation.equals("") && expectedLocation.split(",").length > 1) {
                                        latitude = Double.parseDouble(expectedLocation.split(",")[0]);
                                        longitude = Double.parseDouble(expectedLocation.split(",")[1]);
                                    }
                                    // Any coordinate exactly 0 counts as missing and skips the
                                    // append; the appended value is the ride's current location
                                    // string, while LocationData's fix only gates the step.
                                    if (cur_latitude != 0 && cur_longitude != 0 && latitude != 0 && longitude != 0) {
                                        JSONObject cur_loc = new JSONObject();
                                        cur_loc.put("lat_long", rideDataModel.getCurrnt_location());
                                        dataArray.put(cur_loc);
                                        JSONObject object = new JSONObject();
                                        object.put("data", dataArray);
                                        MyJSON.saveData(getApplicationContext(), object.toString());
                                    }
                                }else{
                                    // With no data array, or an empty one, a fresh track holding
                                    // just this point is saved.
                                    JSONObject object = new JSONObject();
                                    JSONArray jsonArray = new JSONArray();
                                    JSONObject cur_loc = new JSONObject();
                                    cur_loc.put("lat_long", rideDataModel.getCurrnt_location());
                                    jsonArray.put(cur_loc);
                                    object.put("data", jsonArray);
                                    MyJSON.saveData(getApplicationContext(), object.toString());
                                }
                            }//current location


                        }catch (Exception e){
                            e.printStackTrace();
                            // Any failure above, such as unparseable saved data, replaces the
                            // whole track with a track of this single point.
                            try{
                                JSONObject object = new JSONObject();
                                JSONArray jsonArray = new JSONArray();
                                JSONObject cur_loc = new JSONObject();
                                cur_loc.put("lat_long", rideDataModel.getCurrnt_location());
                                jsonArray.put(cur_loc);
                                object.put("data", jsonArray);
                                MyJSON.saveData(getApplicationContext(), object.toString());
                            }catch (Exception e2){
                                e2.printStackTrace();
                            }
                        }
                    }
                }//not null
            }catch (Exception e){
                e.printStackTrace();
            }
            finally {

             // Reposting in finally keeps the 15000 ms loop alive even when a step throws.
             mHandler.postDelayed(mHandlerTask,INTERVAL_SECOND*1000);
            }


        }
    };
    Handler mHandlerEverySecond=new Handler();
    Runnable mHandlerTaskEverySeonds=new Runnable() {
        @Override
        public void run() {
            try {
                System.out.println(" Every SEc...");
                RideDataModel rideDataModel=PrefUtils.getCurrentRideData(getApplicationContext());
                // Reconciliation runs only while the ride screen is closed and the stored ride has
                // status 0; the home screen's waiting display is refreshed every second either
                // way.
                if (rideDataModel!=null&&ViewRide.viewrideActivity==null&&rideDataModel.getStatus()==0) {
                    if(PrefUtils.getIsWainting(getApplicationContext())){
                        try {
                            // If reading the waiting count throws, the finally block still updates
                            // distance and price, and the ride keeps its previous waiting time.
                            int waitingmin = (int) MyJSON.getWaitingTimeCout(getApplicationContext());
                            rideDataModel.setWaiting_time(String.valueOf(waitingmin));
                        }catch (Exception e){
                            e.printStackTrace();
                        }finally {
                            // Distance becomes the larger of LocationData's meter count and the
                            // stored ride distance, so neither goes backwards: 1250.0 against
                            // stored "1100" saves "1250.0", while 900.0 against "1100" resets
                            // LocationData to 1100.0. A non-numeric stored distance throws and
                            // skips the rest of the tick.
                            Float currencDista=LocationData.getInstance().getDistanceInMeter();
                            Float rideDistance=currencDista;
                            if(rideDataModel!=null&&rideDataModel.getDistance()!=null&&!rideDataModel.getDistance().equals("")){
                                rideDistance=Float.parseFloat(rideDataModel.getDistance());
                            }
                            if(currencDista>rideDistance){
                                rideDataModel.setDistance(String.valueOf(currencDista));
                                LocationData.getInstance().setDistance(currencDista);
                            }else {
                                LocationData.getInstance().setDistance(rideDistance);
                            }

                            // Price is recomputed from Configs.getTotalPrice only after distance
                            // is settled, then saved with the ride.
                            rideDataModel.setPrice(Configs.getTotalPrice(getApplicationContext())+"");
                            PrefUtils.setCurrentRideData(rideDataModel,getApplicationContext());
                        }
                    }else {
                        // Same distance and price update as the waiting branch, without touching
                        // the waiting time.
                        Float currencDista=LocationData.getInstance().getDistanceInMeter();
                        Float rideDistance=currencDista;
                        if(rideDataModel!=null&&rideDataModel.getDistance()!=null&&!rideDataModel.getDistance().equals("")){
                            rideDistance=Float.parseFloat(rideDataModel.getDistance());
                        }
                        if(currencDista>rideDistance){
                            rideDataModel.setDistance(String.valueOf(currencDista));
                            LocationData.getInstance().setDistance(currencDista);
                        }else {
                            LocationData.getInstance().setDistance(rideDistance);
                        }
                        rideDataModel.setPrice(Configs.getTotalPrice(getApplicationContext())+"");
                        PrefUtils.setCurrentRideData(rideDataModel,getApplicationContext());
                    }

                }
                if(HomeActivity.homeActivity!=null){
                    HomeActivity.homeActivity.updateWaitingTimeInfo();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // The catch above covers the whole body, so the one-second loop still reposts after
            // any Exception.
            mHandlerEverySecond.postDelayed(mHandlerTaskEverySeonds,1000);
        }
    };

    /**
     * Receives fixes from both providers; the first reading that beats previousBestLocation
     * becomes mLastLocation and ends listening until the next 15-second tick.
     */
    public class LocationUpdaterListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            if(location!=null) {
                System.out.println("Service location update"+location.getLongitude()+location.getLatitude());
                Log.d("Service","Service location update"+location.getLongitude()+location.getLatitude());

                if (isBetterLocation(location, previousBestLocation)) {
                    previousBestLocation = location;
                    if (location != null) {
                        try {
                            mLastLocation = location;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Stopping in finally ends listening after each accepted fix, which
                            // holds updates to roughly one per 15-second cycle.
                            stopListening();
                        }
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            // Losing either provider stops updates from both; the next tick requests them again.
            stopListening();
        }
    }

    /**
     * Fetches a ride by its code and adopts the server's copy; doInBackground returns null, so the
     * reply body travels to onPostExecute in responseStr.
     */
    class GetRideDetailRideCodeTask extends AsyncTask<String,String,String> {
        String responseStr;
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {


                // POSTs the ride_code parameter, encoded by Configs.getQuery, to
                // ride_code_list.php under WebServices.BASE_URL.
                URL url = new URL(WebServices.BASE_URL+"ride_code_list.php");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                List<Pair<String, String>> params_request = new ArrayList<>();
                params_request.add(new Pair<>("ride_code", params[0]));
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(Configs.getQuery(params_request));
                wr.flush();
                wr.close();
                BufferedInputStream in;
                // For status 400 and above, the error stream is read so the server's body is still
                // captured.
                if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    in = new BufferedInputStream(connection.getErrorStream());
                } else {
                    in = new BufferedInputStream(connection.getInputStream());
                }
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                String line;
                StringBuffer response = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    // Lines are rejoined with '\r', which the JSON parser skips as whitespace
                    // between tokens.
                    response.append('\r');
                }
                rd.close();
                responseStr = response.toString();
                Log.d("Ride data By Code::",responseStr);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // If the request failed, responseStr is null and parsing throws; the exception is
                // caught and the finally block still runs.
                JSONObject jobject = new JSONObject(responseStr);
                System.out.println("REsponse on post" + responseStr);
                boolean status = jobject.optBoolean("status");
                if (status) {
                    JSONObject data=jobject.optJSONObject("data");
                    JSONObject lat_long=data.optJSONObject("lat_long");
                    if(data!=null&&data.length()>0){
                        // A true status with a non-empty data object replaces the stored ride and
                        // currency symbol with the server's values.
                        RideDataModel rideDataModel=new RideDataModel(data.toString());
                        PrefUtils.setCurrencySymbol(rideDataModel.getCurrency_symbole(),getApplicationContext());
                        PrefUtils.setCurrentRideData(rideDataModel,MyApplication.getInstance().getApplicationContext());
                        // Replaces the locally stored track with the server's lat_long object,
                        // or empties it when the ride has none.
                        MyJSON.saveData(MyApplication.getInstance().getApplicationContext(),lat_long!=null?lat_long.toString():"");
                    }
                } else {
                    jobject.optString("status");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                // Whatever the outcome, a missing tariff, or one with id 0, triggers a tariff
                // fetch; otherwise the open ride screen refreshes its waiting-time display.
                TarriffModel tarriffModel=PrefUtils.getCurrentTarriff(getApplicationContext());
                if(tarriffModel==null||tarriffModel.getTarriff_id()==0){
                    new GetTarriffTask().execute();
                }else{
                    if(ViewRide.viewrideActivity!=null){
                        ViewRide.viewrideActivity.updateWaitingTimeInfo();
                    }
                }
            }
        }
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean returnValue = false;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            returnValue = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // With INTERVAL_SECOND at 15, a fix more than 15000 ms newer wins outright and one
            // more than 15000 ms older loses outright; anything in between is judged on accuracy.
            boolean isSignificantlyNewer = timeDelta > INTERVAL_SECOND*1000;
            boolean isSignificantlyOlder = timeDelta < -INTERVAL_SECOND*1000;
            boolean isNewer = timeDelta > 0;

            // If it's been more than INTERVAL_SECOND seconds since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                returnValue = true;
                // If the new location is more than INTERVAL_SECOND seconds older, it must be worse
            } else if (isSignificantlyOlder) {
                returnValue = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    returnValue = true;
                } else if (isNewer && !isLessAccurate) {
                    returnValue = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    returnValue = true;
                }
            }
        }
        return returnValue;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same; one null and one non-null do not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }


}
