/*
 * Shows a map with the device's own position and a passenger pickup point passed in as string
 * extras under la_ and lo_, draws a route between them, and fills in distance and travel-time
 * text. onCreate creates the GPS tracker and asks for the map. onMapReady then reads the tracker's
 * coordinates and the extras, and either marks and routes to the pickup or hides the duration row
 * and shows a dialog that leaves the screen. The distance request runs in a background AsyncTask,
 * and its result is parsed back on the main thread into two text views.
 */
package com.jallavex.hifitravels.driver;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.customer.RideRequestActivity;
import com.jallavex.hifitravels.navigator.Navigator;
import com.jallavex.hifitravels.util.GPSTracker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackCustomerLocation extends BaseActivity implements OnMapReadyCallback {

    /**
     * Intent extra keys; the caller puts the coordinates as decimal strings under la and lo.
     */
    public static final String la = "la_";
    public static final String lo = "lo_";
    public static final String TITLE = "_title";
    GPSTracker gpsTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_customer_location);
        showBackNevigation();
        // Created here so it is ready before onMapReady reads its coordinates.
        gpsTracker = new GPSTracker(TrackCustomerLocation.this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // findFragmentById returns null if the layout has no fragment with id map, so the layout
        // must include one; the map then arrives through onMapReady.
        mapFragment.getMapAsync(this);

    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(true);
            // The device position is taken from the tracker once, at the moment the map is ready,
            // and is not updated afterwards.
            LatLng currentAddress = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
            MarkerOptions markerOptionscarLocation = new MarkerOptions().position(currentAddress).title("My Location");
            googleMap.addMarker(markerOptionscarLocation);

            String la_ = getIntent().getStringExtra(la);
            String lo_ = getIntent().getStringExtra(lo);
            // Both extras must be non-empty; each is parsed with Double.valueOf, so a non-numeric
            // string throws NumberFormatException.
            if (!la_.equals("") && !lo_.equals("")){
                LatLng customerCurrentAddress = new LatLng(Double.valueOf(la_), Double.valueOf(lo_));
                // Zoom level 14 centres the camera on the pickup point, not on the device
                // position.
                CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(customerCurrentAddress, 14);
                googleMap.animateCamera(zoom);

                MarkerOptions markerOptions = new MarkerOptions().position(customerCurrentAddress).title("Passenger PickUp Location");
                googleMap.addMarker(markerOptions);

                // Navigator draws the route, while calculateDistance separately fetches the
                // distance and time text for the same two points.
                Navigator navigator = new Navigator(googleMap, currentAddress, customerCurrentAddress);
                navigator.findDirections(false);
                calculateDistance(currentAddress, customerCurrentAddress);
            }else{
                ((LinearLayout)findViewById(R.id.linDuration)).setVisibility(View.GONE);
                // The dialog's OK button calls onBackPressed, leaving the screen because no pickup
                // can be shown.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(TrackCustomerLocation.this)
                        .content("Unable to find Passenger pickup location on map, Please contact Passenger for more information.")
                        .positiveText("OK")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                onBackPressed();
                            }
                        });
                builder.show();
            }
        }

    }


    /**
     * Geocodes an address string, asking for up to 5 matches and using only the first. Returns
     * null when the geocoder gives null, and also when it gives an empty list or throws, since
     * get(0) then fails inside the try and p1 is never set.
     */
    public LatLng getLocationFromAddress(Context context, String strAddress) {

        Geocoder coder = new Geocoder(context);
        List<Address> address;
        LatLng p1 = null;
        try {
            address = coder.getFromLocationName(strAddress, 5);
            if (address == null) {
                return null;
            }
            Address location = address.get(0);
            location.getLatitude();
            location.getLongitude();
            p1 = new LatLng(location.getLatitude(), location.getLongitude());
        } catch (Exception ex) {

            ex.printStackTrace();
        }
        return p1;
    }

    public void calculateDistance(final LatLng sourceLatLng, final LatLng destLatLng) {
        // The network call runs off the main thread in doInBackground; onPostExecute then runs on
        // the main thread, where touching views is allowed.
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(RideRequestActivity.makeURL(sourceLatLng.latitude, sourceLatLng.longitude, destLatLng.latitude, destLatLng.longitude));
                    System.out.println(url);
                    connection = (HttpURLConnection) url.openConnection();
                    // Sent as a POST with an empty body; every parameter is in the URL built from
                    // the two points.
                    connection.setRequestMethod("POST");
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    int status = connection.getResponseCode();
                    BufferedInputStream inputStream;
                    // Statuses of 400 and above are read from the error stream, so an error body
                    // is also returned as text and handed to the JSON parser.
                    if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        inputStream = new BufferedInputStream(connection.getErrorStream());
                    } else {
                        inputStream = new BufferedInputStream(connection.getInputStream());
                    }
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                    StringBuffer sbuffer = new StringBuffer();
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        sbuffer.append(line);
                        // Lines are joined with a carriage return, which the JSON parser treats as
                        // whitespace.
                        sbuffer.append('\r');
                    }
                    bufferedReader.close();
                    return sbuffer.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != connection) {
                        connection.disconnect();
                    }
                }
                // Reached only after an exception; a null result makes onPostExecute do nothing.
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (s != null) {
                    try {
                        JSONObject object = new JSONObject(s);
                        // Expects rows[0].elements[0] with distance.text and duration.text. A
                        // missing rows array or inner object throws, and the empty catch leaves
                        // both text views as they were.
                        JSONArray array = object.getJSONArray("rows");
                        JSONObject row = array.getJSONObject(0);
                        JSONArray jsonArray = row.optJSONArray("elements");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            String distanceCal = jsonArray.optJSONObject(0).optJSONObject("distance").optString("text");
                            String duration = jsonArray.optJSONObject(0).optJSONObject("duration").optString("text");
                            ((TextView) findViewById(R.id.txtDistanceKm)).setText(distanceCal + "");
                            ((TextView) findViewById(R.id.txtDuration)).setText(duration + "");
                        }
                    } catch (Exception e) {

                    }
                }
            }
        };
        // No parameters are passed; the task reads the two points captured from the enclosing
        // call.
        task.execute();
    }

}
