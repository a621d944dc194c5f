/*
 * Finds bookable drivers around the GPS position and lets the passenger pick one from the map.
 * onCreate starts both the map load and the driver request, and whichever finishes last draws the
 * markers: showMarkers does nothing while map is null, and each call rebuilds every marker. Each
 * driver marker is mapped back to its Driver in markerDrivers so that a tap can select it.
 * pickDriver may first fetch the driver's package, then always sends the passenger to MapsActivity
 * for a drop point. onActivityResult passes the drop extras, plus the Driver as JSON, on to
 * RideRequestActivity.
 */
package com.jallavex.hifitravels.customer;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.Driver;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.util.AppDialog;
import com.jallavex.hifitravels.util.GPSTracker;
import com.jallavex.hifitravels.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Book now: the drivers near the passenger on a map. Picking one (its marker) asks MapsActivity
 * for the drop location, then opens RideRequestActivity.
 */
public class DriverPositionActivityNew extends BaseActivity implements OnMapReadyCallback {

    /**
     * Request code that onActivityResult checks to recognise the answer from MapsActivity.
     */
    static final int GET_DROP_LOCATION = 142;
    GPSTracker tracker;
    GoogleMap map;
    ArrayList<Driver> drivers = new ArrayList<>();
    /**
     * Rebuilt by every showMarkers call, so it only ever holds markers that are currently on the
     * map.
     */
    HashMap<Marker, Driver> markerDrivers = new HashMap<>();
    // Where getlocations.php placed each driver.
    HashMap<Driver, LatLng> positions = new HashMap<>();
    /**
     * Set by pickDriver and read when the drop location comes back; with no pick, a returned
     * location is ignored.
     */
    Driver selectedDriver;
    TextView txtNoDriver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_position);
        showBackNevigation();
        tracker = new GPSTracker(this);
        txtNoDriver = (TextView) findViewById(R.id.txtNoDriver);

        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
        mapFragment.getMapAsync(this);

        // Without a location fix nothing is requested; only the settings alert is shown and the
        // map stays empty.
        if (!tracker.canGetLocation()) {
            GPSTracker.showSettingsAlert(this);
        } else if (Util.isConnectingToInternet(this)) {
            getDrivers();
        } else {
            Util.showNoInternetDialog(this);
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The own-position marker has no entry, so it returns false and the map's default
                // tap handling stays in place.
                Driver d = markerDrivers.get(marker);
                if (d != null) {
                    pickDriver(d);
                    // Returning true consumes the tap, so the map skips its default camera move
                    // and info window for driver markers.
                    return true;
                }
                return false;
            }
        });
        showMarkers();
    }

    /**
     * Drivers within the radius the passenger set (default prefs "seek_bar_value", 5) around the
     * current position. Only available and online drivers whose licence date is still ahead can be
     * booked, as in the passenger home's alert.
     */
    void getDrivers() {
        // The radius is sent as plain text, so the default gives "5".
        int radius = PreferenceManager.getDefaultSharedPreferences(this).getInt("seek_bar_value", 5);
        AppDialog.getInstance().showDialog(this);
        Ion.with(this)
                .load(WebServices.getDataUrl)
                .setBodyParameter("latitude", tracker.getLatitude() + "")
                .setBodyParameter("longitude", tracker.getLongitude() + "")
                .setBodyParameter("radius", radius + "")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        AppDialog.getInstance().dismissDialog();
                        // Both lists are emptied before parsing, so a failed or unsuccessful reply
                        // leaves no old drivers behind.
                        drivers.clear();
                        positions.clear();
                        try {
                            if (result != null && result.get("success").getAsInt() == 1) {
                                JsonArray location = result.get("location").getAsJsonArray();
                                for (int i = 0; i < location.size(); i++) {
                                    JsonObject obj = location.get(i).getAsJsonObject();
                                    Driver d = new Driver(obj.toString());
                                    // A row without latitude or longitude throws and ends the loop
                                    // in the catch below; drivers added before it stay listed.
                                    LatLng position = new LatLng(obj.get("latitude").getAsDouble(), obj.get("longitude").getAsDouble());
                                    // Rows that fail any of the three tests are skipped, so they
                                    // get no marker and cannot be picked.
                                    if (d.getAvailable() == 1 && d.getOnline() == 1 && licenceAhead(d)) {
                                        drivers.add(d);
                                        positions.put(d, position);
                                    }
                                }
                            } else if (result == null) {
                                // A non-null reply whose success is not 1 shows no toast; the
                                // empty list then shows the no-driver text.
                                Toast.makeText(DriverPositionActivityNew.this, getString(R.string.try_agin), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(DriverPositionActivityNew.this, getString(R.string.try_agin), Toast.LENGTH_SHORT).show();
                        }
                        // Runs after every reply, including failures, so the no-driver text
                        // matches the list shown.
                        txtNoDriver.setVisibility(drivers.isEmpty() ? View.VISIBLE : View.GONE);
                        showMarkers();
                    }
                });
    }

    /**
     * The date must be "yyyy/MM/dd". For example, "2030/01/15" parses to midnight at the start of
     * that day, so on that day itself the driver already counts as expired; a date that cannot be
     * parsed also gives false.
     */
    static boolean licenceAhead(Driver d) {
        try {
            return new Date().before(new SimpleDateFormat("yyyy/MM/dd").parse(d.getLicence_expiry_date()));
        } catch (ParseException e) {
            return false;
        }
    }

    void showMarkers() {
        if (map == null) {
            return;
        }
        // Clearing the map also drops the previous position marker, which is why it is added again
        // below.
        map.clear();
        markerDrivers.clear();
        LatLng me = new LatLng(tracker.getLatitude(), tracker.getLongitude());
        map.addMarker(new MarkerOptions().position(me).title(getString(R.string.map_my_location)));
        for (Driver d : drivers) {
            // The position comes from the positions map filled in the same loop as drivers, so
            // every listed driver has one.
            Marker marker = map.addMarker(new MarkerOptions().position(positions.get(d)).title(d.getName() + " - " + d.getCar_model()));
            markerDrivers.put(marker, d);
        }
        // Zoom level 13 around the passenger's own position, whatever the number of drivers found.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(me, 13));
    }

    /**
     * A driver who works to a package (package_id) is booked at that package's prices:
     * RideRequestActivity estimates from getSelectedPackage().
     */
    void pickDriver(final Driver d) {
        selectedDriver = d;
        // The package is fetched only once per driver; a driver with no package id, empty or "0",
        // is booked without one.
        if (d.getSelectedPackage() != null || d.getPackage_id().equals("") || d.getPackage_id().equals("0")) {
            askDropLocation();
            return;
        }
        Ion.with(this)
                .load(WebServices.list_packages)
                .setBodyParameter("package_id", d.getPackage_id())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Only the first package in data is used; a null or empty reply leaves the
                        // driver without a package.
                        if (result != null && result.get("status").getAsBoolean() && result.get("data").getAsJsonArray().size() > 0) {
                            d.setSelectedPackage(new PackageModel(result.get("data").getAsJsonArray().get(0).toString()));
                        }
                        // Called whatever the reply, so a failed package lookup still lets the
                        // booking go on.
                        askDropLocation();
                    }
                });
    }

    void askDropLocation() {
        Intent intent = new Intent(this, MapsActivity.class);
        // The "FLAGE" flag and the user_gps text "lat,lng" are extras that MapsActivity receives.
        intent.putExtra("FLAGE", true);
        intent.putExtra("user_gps", tracker.getLatitude() + "," + tracker.getLongitude());
        startActivityForResult(intent, GET_DROP_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GET_DROP_LOCATION && resultCode == RESULT_OK && selectedDriver != null) {
            Intent intent = new Intent(this, RideRequestActivity.class);
            // Every extra MapsActivity returned, such as the drop location, is copied unchanged to
            // the next screen.
            intent.putExtras(data.getExtras());
            // The Driver is sent as Gson JSON under the key that RideRequestActivity reads, with
            // whatever pickDriver set on it.
            intent.putExtra(RideRequestActivity.RIDE_REQUEST_DRIVER, new Gson().toJson(selectedDriver));
            startActivity(intent);
            // RideRequestActivity opens a new copy of this screen after a request is sent.
            finish();
        }
    }
}
