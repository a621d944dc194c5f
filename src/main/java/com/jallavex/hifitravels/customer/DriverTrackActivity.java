/*
 * Shows one driver, found by the "driver_email" extra, on a map and as text, polling
 * get_driver_profile on a repeating Handler task. onCreate runs the task once at once; each run
 * sends a request and reposts itself, and onDestroy removes the pending post so polling ends with
 * the screen. Replies and map readiness can arrive in any order, so both paths call showDriver,
 * which draws only once a position and, for the marker, the map exist. The last known position is
 * kept when a later poll fails.
 */
package com.jallavex.hifitravels.customer;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.io.WebServices;

/**
 * The accepted driver's last reported position (extra "driver_email"), asked from the server
 * again every INTERVAL_SECOND seconds while the screen is open.
 */
public class DriverTrackActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Poll period in seconds; the repost below multiplies by 1000, giving 15000 ms between
     * requests.
     */
    static final int INTERVAL_SECOND = 15;
    GoogleMap map;
    String driverEmail;
    LatLng driverLatLng;
    String driverName = "";
    TextView txtDriverPosition;
    Handler mHandler = new Handler();
    /**
     * Each run reposts itself after starting a request, so requests keep going out on schedule
     * even when replies are slow or fail.
     */
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            getDriverPosition();
            mHandler.postDelayed(mHandlerTask, INTERVAL_SECOND * 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_track);
        showBackNevigation();
        txtDriverPosition = (TextView) findViewById(R.id.txtDriverPosition);
        driverEmail = getIntent().getStringExtra("driver_email");

        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
        mapFragment.getMapAsync(this);
        // Called directly so the first request goes out without waiting one interval.
        mHandlerTask.run();
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    protected void onDestroy() {
        // Removing the pending post before super.onDestroy stops the task from firing after the
        // screen is gone.
        mHandler.removeCallbacks(mHandlerTask);
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        showDriver();
    }

    /**
     * get_driver_profile answers with the driver's row, which holds the position the driver's
     * LocationUpdaterService last sent.
     */
    void getDriverPosition() {
        Ion.with(this)
                .load(WebServices.get_driver_profile)
                .setBodyParameter("email", driverEmail)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        try {
                            // A null result or a reply without "location" throws here and is
                            // caught below like any other failure.
                            JsonArray location = result.get("location").getAsJsonArray();
                            if (location.size() > 0) {
                                JsonObject driver = location.get(0).getAsJsonObject();
                                driverName = driver.get("name").getAsString();
                                driverLatLng = new LatLng(driver.get("latitude").getAsDouble(), driver.get("longitude").getAsDouble());
                                showDriver();
                                // Returning skips the unknown-position text on success.
                                return;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The unknown text is set only while no position has ever arrived; after a
                        // success, failures leave the last position shown.
                        if (driverLatLng == null) {
                            txtDriverPosition.setText(R.string.driver_position_unknown);
                        }
                    }
                });
    }

    void showDriver() {
        // Nothing is drawn until the first successful poll has set a position.
        if (driverLatLng == null) {
            return;
        }
        txtDriverPosition.setText(driverName + " : " + driverLatLng.latitude + "," + driverLatLng.longitude);
        // Without the map yet, only the text is updated; onMapReady calls this again to draw the
        // marker.
        if (map != null) {
            // Clearing first keeps a single marker on the map as the position moves.
            map.clear();
            map.addMarker(new MarkerOptions().position(driverLatLng).title(driverName));
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(driverLatLng, 15));
        }
    }
}
