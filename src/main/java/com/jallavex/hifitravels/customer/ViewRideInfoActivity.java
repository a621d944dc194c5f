/*
 * Shows one ride's details, its fare breakdown and its recorded route on a map. The ride and its
 * tariff sit in the static fields RIDE_MODEL and TARIFF_MODEL, which other code fills; RIDE_MODEL
 * is read in onCreate, so it must be set before this screen opens. onCreate starts a tariff fetch
 * and a runnable that re-runs every INTERVAL_SECOND seconds, and each run fetches ride details
 * again unless the ride's status is 1. When updateRideInfo is called, it fills the text views from
 * both models, works out the distance, waiting and total prices, and redraws the route. The map
 * arrives asynchronously: onMapReady stores it, draws the route and centres the camera.
 */
package com.jallavex.hifitravels.customer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.util.GPSTracker;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewRideInfoActivity extends AppCompatActivity implements OnMapReadyCallback {

    ImageView rippleBack;
    private GoogleMap map;
    LatLng latLng;
    GPSTracker tracker;

    /**
     * Seconds between polls; mHandlerTask multiplies it by 1000 to get the delay that postDelayed
     * needs.
     */
    public static int INTERVAL_SECOND = 15;

    TextView txtRideCode, txtStartTime, txtEndTime, txtDistamceKm, txtWaitingTimeMin,
            txtDistamcePrice, txtWaitingMinPrice, txtTotalPrice, txtTarriffName, txtFirstBlockDistance, txtFirstDistanceBlockPrice,
            txtAdditionalDistancePrice, txtFreeWaitingMinute, txtAdditionalWaitingMinutesPrice,
            priceDistamce, priceWaitingMin, totalPrice,txtRealTime;

    /**
     * Built while the activity is being constructed, so it uses the main looper, and posted
     * runnables run on the UI thread.
     */
    Handler mHandler = new Handler();

    /**
     * Shared by all instances and by the static price helpers; onCreate dereferences it at once,
     * so a null value throws there.
     */
    public static RideDataModel RIDE_MODEL;
    /**
     * Read by the price methods and by the finally block of updateRideInfo; the null check in
     * getTotalPrice is the only guard against it being unset.
     */
    public static TarriffModel TARIFF_MODEL;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_ride_info);

        tracker = new GPSTracker(ViewRideInfoActivity.this);

        initializeView();

        // The tariff id is passed as a string because the task takes String arguments.
        new GetTarriffTask(ViewRideInfoActivity.this).execute(String.valueOf(RIDE_MODEL.getTariff_id()));

        // Calling run() directly does the first fetch now, instead of waiting one interval, and
        // also schedules the next run.
        mHandlerTask.run();

        rippleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Any initialization failure is only logged, and map setup below goes ahead anyway.
        try {
            MapsInitializer.initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // If the layout holds no map fragment, one is created and swapped into the R.id.map
        // container, so mapFragment is never null at getMapAsync.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
        }

        mapFragment.getMapAsync(ViewRideInfoActivity.this);
    }


    private void initializeView() {
        txtRideCode = (TextView) findViewById(R.id.txtRideCode);
        txtStartTime = (TextView) findViewById(R.id.txtStartTime);
        txtEndTime = (TextView) findViewById(R.id.txtEndTime);
        txtDistamceKm = (TextView) findViewById(R.id.txtDistamceKm);
        txtWaitingTimeMin = (TextView) findViewById(R.id.txtWaitingTimeMin);

        txtDistamcePrice = (TextView) findViewById(R.id.txtDistamcePrice);
        txtWaitingMinPrice = (TextView) findViewById(R.id.txtWaitingMinPrice);
        txtTotalPrice = (TextView) findViewById(R.id.txtTotalPrice);
        txtTarriffName = (TextView) findViewById(R.id.txtTarriffName);
        txtFirstBlockDistance = (TextView) findViewById(R.id.txtFirstBlockDistance);
        txtFirstDistanceBlockPrice = (TextView) findViewById(R.id.txtFirstDistanceBlockPrice);
        txtAdditionalDistancePrice = (TextView) findViewById(R.id.txtAdditionalDistancePrice);
        txtFreeWaitingMinute = (TextView) findViewById(R.id.txtFreeWaitingMinute);
        txtAdditionalWaitingMinutesPrice = (TextView) findViewById(R.id.txtAdditionalWaitingMinutesPrice);
        priceDistamce = (TextView) findViewById(R.id.priceDistamce);
        priceWaitingMin = (TextView) findViewById(R.id.priceWaitingMin);
        totalPrice = (TextView) findViewById(R.id.totalPrice);
        txtRealTime = (TextView) findViewById(R.id.txtRealTime);

        rippleBack = (ImageView) findViewById(R.id.rippleBack);
    }

    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Status 1 skips the detail fetch. The finally block still reposts the runnable on
                // every run, including this branch, so the runnable keeps firing every interval
                // until onDestroy removes it.
                if (RIDE_MODEL.getStatus() == 1) {
                    mHandler.removeCallbacks(mHandlerTask);
                } else {
                    new GetRideDetailByRideCodeTask(ViewRideInfoActivity.this).execute(RIDE_MODEL.getRide_code());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mHandler.postDelayed(mHandlerTask, INTERVAL_SECOND * 1000);
            }
        }
    };


    /**
     * Nested try/finally blocks let each later group of views be filled even when an earlier group
     * throws. Exceptions from the inner blocks are only logged. The tariff parses in the outer
     * finally are not guarded, so a throw there leaves the method early.
     */
    public void updateRideInfo() {

        try {

            int waitingtime = 0;

            // isDigitsOnly keeps Integer.valueOf from failing on values like "12.5" or "-3"; those
            // are shown as 00:00:00. The value is treated as seconds: 3725 gives 1 hour, (3725 %
            // 3600) / 60 = 2 minutes and 3725 % 60 = 5 seconds, so "01:02:05".
            if (RIDE_MODEL.getWaiting_time() != null
                    && !RIDE_MODEL.getWaiting_time().equals("")
                    && TextUtils.isDigitsOnly(RIDE_MODEL.getWaiting_time())) {
                waitingtime = Integer.valueOf(RIDE_MODEL.getWaiting_time());
            }

            int hours = waitingtime / 3600;
            int minutes = (waitingtime % 3600) / 60;
            int seconds = waitingtime % 60;

            String timeString = String.format("%02d:%02d:%02d", hours, minutes, seconds);

            txtWaitingTimeMin.setText(timeString);

            // getTotalPrice returns 0 while either model is missing or has id 0, so the total
            // shows 0.00 until both are loaded.
            txtTotalPrice.setText(String.format("%.2f", getTotalPrice()));

            try {

                // Only the time part after the first space is shown; an empty or missing time
                // shows "-".
                if (RIDE_MODEL.getStart_time() != null && !RIDE_MODEL.getStart_time().equals("")) {
                    txtStartTime.setText(splitTimeFromFullDate(RIDE_MODEL.getStart_time()));
                } else {
                    txtStartTime.setText("-");
                }

                if (RIDE_MODEL.getStop_time() != null && !RIDE_MODEL.getStop_time().equals("")) {
                    txtEndTime.setText(splitTimeFromFullDate(RIDE_MODEL.getStop_time()));
                } else {
                    txtEndTime.setText("-");
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even if the time formatting above threw, so the ride code and distance are
                // still filled in.
                txtRideCode.setText(RIDE_MODEL.getRide_code());
                double distance = 0;
                try {

                    if (RIDE_MODEL.getDistance() != null && !RIDE_MODEL.getDistance().equals("")) {
                        distance = Double.parseDouble(RIDE_MODEL.getDistance());
                    }

                    // The distance is treated as metres and shown in kilometres with three
                    // decimals, so 2500 shows as 2.500.
                    txtDistamceKm.setText(String.format("%.3f", (distance / 1000)));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            // Float.parseFloat has no guard here, so a null or non-numeric tariff field throws out
            // of updateRideInfo. The price, currency and route steps below are then skipped.
            txtTarriffName.setText(TARIFF_MODEL.getTariff_name());
            txtFirstBlockDistance.setText(String.format("%.2f", Float.parseFloat(TARIFF_MODEL.getFirst_km_distance_block())));
            txtFirstDistanceBlockPrice.setText(String.format("%.2f", Float.parseFloat(TARIFF_MODEL.getFirst_distance_block_price())));
            txtAdditionalDistancePrice.setText(String.format("%.2f", Float.parseFloat(TARIFF_MODEL.getAdditional_distance_price())));

            txtFreeWaitingMinute.setText(String.format("%.2f", Float.parseFloat(TARIFF_MODEL.getFree_waiting_min())));
            txtAdditionalWaitingMinutesPrice.setText(String.format("%.2f", Float.parseFloat(TARIFF_MODEL.getPrice_per_waiting_min())));

            try {
                txtDistamcePrice.setText(String.format("%.2f", getDistancePrice(ViewRideInfoActivity.this)));
                txtWaitingMinPrice.setText(String.format("%.2f", getWaitingMinPrice()));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                // A ride without a currency symbol falls back to "$" for all three price labels.
                String currenc_sysmo = RIDE_MODEL.getCurrency_symbole();

                if (currenc_sysmo == null) {
                    currenc_sysmo = "$";
                }

                priceDistamce.setText(currenc_sysmo);
                priceWaitingMin.setText(currenc_sysmo);
                totalPrice.setText(currenc_sysmo);
            }

            // The route is redrawn only when the ride holds a non-empty route string.
            if (RIDE_MODEL != null
                    && RIDE_MODEL.getLat_lng() != null
                    && !RIDE_MODEL.getLat_lng().equals("")) {
                drawRoute();
            }


        }
    }


    /**
     * Fare = waiting charge + first block price + extra distance charge. Example: waiting 600 s is
     * 10 minutes; with 5 free minutes at 2 per minute, that costs 10. Distance 7500 is 7.5 km;
     * with a 3 km block priced 20 and 4 per extra km, that adds 20 + 4.5 * 4 = 38, for a total of
     * 48. The block price is always charged, even for zero distance.
     */
    public float getTotalPrice() {
        float totalPrice = 0;

        try {
            // A tariff id or ride id of 0 is taken as "not loaded", and the method returns 0
            // without parsing anything.
            if (TARIFF_MODEL != null
                    && TARIFF_MODEL.getTarriff_id() != 0
                    && RIDE_MODEL != null && RIDE_MODEL.getRide_id() != 0) {

                float waitingmun = 0;
                float freewainting = 0;
                float additionalWaitingPrice = 0;
                float totaldistance = 0;
                float firstDistanceBlock = 0;
                float firstDistanceBlockPrice = 0;
                float additionaldistaceprice = 0;

                if (RIDE_MODEL.getWaiting_time() != null && !RIDE_MODEL.getWaiting_time().equals("")) {
                    waitingmun = Float.valueOf(RIDE_MODEL.getWaiting_time());
                }

                if (TARIFF_MODEL.getFree_waiting_min() != null && !TARIFF_MODEL.getFree_waiting_min().equals("")) {
                    freewainting = Float.valueOf(TARIFF_MODEL.getFree_waiting_min());
                }

                if (TARIFF_MODEL.getPrice_per_waiting_min() != null && !TARIFF_MODEL.getPrice_per_waiting_min().equals("")) {
                    additionalWaitingPrice = Float.valueOf(TARIFF_MODEL.getPrice_per_waiting_min());
                }


                // Waiting time arrives in seconds and is converted to minutes before it is
                // compared with the free minutes.
                waitingmun = waitingmun / 60;

                float chargedWaitingMinutes = 0;

                if (waitingmun > freewainting) {
                    chargedWaitingMinutes = waitingmun - freewainting;
                }

                float waitingMinutePriceTotal = chargedWaitingMinutes * additionalWaitingPrice;

                // distance


                if (RIDE_MODEL.getDistance() != null && !RIDE_MODEL.getDistance().equals("")) {
                    totaldistance = Float.valueOf(RIDE_MODEL.getDistance());
                    totaldistance = (totaldistance / 1000);
                }


                if (TARIFF_MODEL.getFirst_km_distance_block() != null && !TARIFF_MODEL.getFirst_km_distance_block().equals("")) {
                    firstDistanceBlock = Float.valueOf(TARIFF_MODEL.getFirst_km_distance_block());
                }

                if (TARIFF_MODEL.getFirst_distance_block_price() != null && !TARIFF_MODEL.getFirst_distance_block_price().equals("")) {
                    firstDistanceBlockPrice = Float.valueOf(TARIFF_MODEL.getFirst_distance_block_price());
                }

                if (TARIFF_MODEL.getAdditional_distance_price() != null && !TARIFF_MODEL.getAdditional_distance_price().equals("")) {
                    additionaldistaceprice = Float.valueOf(TARIFF_MODEL.getAdditional_distance_price());
                }

                float additionalDistancePriceTotal = 0;

                if (totaldistance > firstDistanceBlock) {
                    float diff = totaldistance - firstDistanceBlock;
                    additionalDistancePriceTotal = diff * additionaldistaceprice;
                }

                totalPrice = waitingMinutePriceTotal + (firstDistanceBlockPrice + additionalDistancePriceTotal);

            }

        } catch (Exception exception) {
            exception.printStackTrace();
            totalPrice = 0;
        }

        return totalPrice;
    }


    /**
     * Returns the second space-separated token, so "D 14:05:30" gives "14:05:30". With no space,
     * or a null input, the thrown exception is caught and "00:00:00" is returned. Extra tokens
     * after the second are dropped.
     */
    public static String splitTimeFromFullDate(String endtime) {

        String time = "00:00:00";

        try {
            time = endtime.split(" ")[1];
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;
    }

    /**
     * Returns the same distance part as getTotalPrice: the block price plus the per-km charge past
     * the block. Example: 2000 m with a 3 km block priced 20 gives 2 km, which is under the block,
     * so 20. The context argument plays no part in the result. A null model throws inside the try,
     * and the method returns 0.
     */
    public static double getDistancePrice(Context mContext) {

        double totalPrice = 0;

        try {

            float totaldistance = 0;
            float firstDistanceBlock = 0;
            float firstDistanceBlockPrice = 0;
            float additionaldistaceprice = 0;

            // distance

            if (RIDE_MODEL.getDistance() != null && !RIDE_MODEL.getDistance().equals("")) {
                totaldistance = Float.valueOf(RIDE_MODEL.getDistance());
                totaldistance = (totaldistance / 1000);
            }

            if (TARIFF_MODEL.getFirst_km_distance_block() != null && !TARIFF_MODEL.getFirst_km_distance_block().equals("")) {
                firstDistanceBlock = Float.valueOf(TARIFF_MODEL.getFirst_km_distance_block());
            }

            if (TARIFF_MODEL.getFirst_distance_block_price() != null && !TARIFF_MODEL.getFirst_distance_block_price().equals("")) {
                firstDistanceBlockPrice = Float.valueOf(TARIFF_MODEL.getFirst_distance_block_price());
            }

            if (TARIFF_MODEL.getAdditional_distance_price() != null && !TARIFF_MODEL.getAdditional_distance_price().equals("")) {
                additionaldistaceprice = Float.valueOf(TARIFF_MODEL.getAdditional_distance_price());
            }

            float additionalDistancePriceTotal = 0;

            if (totaldistance > firstDistanceBlock) {
                float diff = totaldistance - firstDistanceBlock;
                additionalDistancePriceTotal = diff * additionaldistaceprice;
            }

            totalPrice = firstDistanceBlockPrice + additionalDistancePriceTotal;

        } catch (Exception exception) {
            exception.printStackTrace();
            totalPrice = 0;
        }

        return totalPrice;
    }


    /**
     * Returns the waiting part of getTotalPrice: seconds are turned into minutes, and only minutes
     * past the free allowance are charged. Example: 240 s is 4 minutes; against 5 free minutes,
     * that gives 0. Any parse failure or null model also gives 0.
     */
    public double getWaitingMinPrice() {

        double totalPrice = 0;

        try {
            float waitingmun = 0;
            float freewainting = 0;
            float additionalWaitingPrice = 0;

            if (RIDE_MODEL.getWaiting_time() != null && !RIDE_MODEL.getWaiting_time().equals("")) {
                waitingmun = Float.valueOf(RIDE_MODEL.getWaiting_time());
            }

            if (TARIFF_MODEL.getFree_waiting_min() != null && !TARIFF_MODEL.getFree_waiting_min().equals("")) {
                freewainting = Float.valueOf(TARIFF_MODEL.getFree_waiting_min());
            }

            if (TARIFF_MODEL.getPrice_per_waiting_min() != null && !TARIFF_MODEL.getPrice_per_waiting_min().equals("")) {
                additionalWaitingPrice = Float.valueOf(TARIFF_MODEL.getPrice_per_waiting_min());
            }


            waitingmun = waitingmun / 60;

            float chargedWaitingMinutes = 0;

            if (waitingmun > freewainting) {
                chargedWaitingMinutes = waitingmun - freewainting;
            }

            totalPrice = chargedWaitingMinutes * additionalWaitingPrice;

        } catch (Exception exception) {
            exception.printStackTrace();
            totalPrice = 0;
        }

        return totalPrice;
    }

    /**
     * Removing the callbacks stops the repeating poll, so no more fetch tasks start after the
     * screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mHandlerTask);
    }

    /**
     * Called once getMapAsync has a map ready. Before this, map is null.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // drawRoute sets latLng to the first route point, so the camera centres on the route
        // start. If the route gave no point, the device location is used instead.
        drawRoute();


        if (latLng != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16);
            map.animateCamera(cameraUpdate);
        } else {
            // When no location is available either, the camera stays where it was.
            if (tracker.canGetLocation()) {
                latLng = new LatLng(tracker.getLatitude(), tracker.getLongitude());

                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16);
                map.animateCamera(cameraUpdate);
            }
        }

        // setMyLocationEnabled throws a SecurityException without a location permission, so it is
        // enabled only when fine or coarse permission has been granted.
        if (ActivityCompat.checkSelfPermission(ViewRideInfoActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(ViewRideInfoActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
    }


    /**
     * Expects a JSON object whose "data" array holds objects with a "lat_long" string of the form
     * "lat,lng". The points are joined in array order into one red line, 10 pixels wide. clear()
     * removes earlier overlays, so repeated polls replace the line instead of stacking copies.
     */
    private void drawRoute() {

        map.clear();

        try {

            JSONObject jsonObject = new JSONObject(RIDE_MODEL.getLat_lng());

            JSONArray jsonArray = jsonObject.optJSONArray("data");

            PolylineOptions lineOptions = new PolylineOptions();


            if (jsonArray != null && jsonArray.length() > 0) {

                for (int i = 0; i < jsonArray.length(); i++) {

                    String lat_long = jsonArray.optJSONObject(i).optString("lat_long");

                    // An entry that does not split into exactly two parts is skipped. A
                    // non-numeric part throws, and the catch block then drops the whole line.
                    if (lat_long.split(",").length == 2) {
                        LatLng point = new LatLng(Double.parseDouble(lat_long.split(",")[0]),
                                Double.parseDouble(lat_long.split(",")[1]));

                        // Only a valid first entry sets latLng; if entry 0 is malformed, latLng
                        // keeps its earlier value.
                        if (i == 0) {
                            latLng = point;
                        }

                        lineOptions.add(point);
                    }

                }

                lineOptions.width(10);
                lineOptions.color(Color.RED);

                if (lineOptions != null) {
                    map.addPolyline(lineOptions);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
