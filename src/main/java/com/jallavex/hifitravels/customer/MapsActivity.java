/*
 * Lets the passenger pick a pickup and a drop point on a map and returns them to the caller.
 * onCreate sets the starting pickup from the intent or GPS and adds the map fragment
 * asynchronously; until onMapReady runs, map is null and showPlaces draws nothing, so onMapReady
 * redraws what was already set. Each map click moves the point chosen by the radio button and
 * starts an AddressTask that writes that point's address into its text field. done checks both
 * fields and returns texts, coordinates and the distance.
 */
package com.jallavex.hifitravels.customer;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.util.GPSTracker;

import java.util.List;
import java.util.Locale;

/**
 * Picks a pickup and a drop place: a map click sets the one chosen by the radio buttons. The
 * pickup starts at extra "user_gps" ("lat,lng", else the GPS position) named "user_gps_text"
 * (else its address). "Done" returns RESULT_OK with the extras RideRequestActivity reads, plus
 * "distance_meter" between the two places.
 */
public class MapsActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener {

    GoogleMap map;
    /**
     * pickLatLng is set in onCreate and only replaced by clicked points; dropLatLng stays null
     * until a click with the drop option chosen.
     */
    LatLng pickLatLng, dropLatLng;
    /**
     * The passenger's own place: the intent text, else the first pickup address AddressTask finds;
     * later pickup moves leave it unchanged.
     */
    String userGpsText;
    EditText edtPickLocation, edtDropLocation;
    RadioButton radioPick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        showBackNevigation();
        edtPickLocation = (EditText) findViewById(R.id.edtPickLocation);
        edtDropLocation = (EditText) findViewById(R.id.edtDropLocation);
        radioPick = (RadioButton) findViewById(R.id.radioPick);
        ((Button) findViewById(R.id.btnDone)).setOnClickListener(this);

        String userGps = getIntent().getStringExtra("user_gps");
        // Both parts must parse as numbers; e.g. "12.97,77.59" gives LatLng(12.97, 77.59), and
        // text after a second comma is ignored.
        if (userGps != null && userGps.contains(",")) {
            pickLatLng = new LatLng(Double.parseDouble(userGps.split(",")[0]), Double.parseDouble(userGps.split(",")[1]));
        } else {
            GPSTracker tracker = new GPSTracker(this);
            pickLatLng = new LatLng(tracker.getLatitude(), tracker.getLongitude());
        }
        userGpsText = getIntent().getStringExtra("user_gps_text");
        if (userGpsText != null && !userGpsText.equals("")) {
            edtPickLocation.setText(userGpsText);
        } else {
            // With no name given, the pickup field is filled from the starting point's address,
            // and that result also becomes userGpsText.
            new AddressTask(true).execute(pickLatLng);
        }

        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        // The fragment is added in code into the R.id.map container; getMapAsync calls onMapReady
        // later.
        getSupportFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
        mapFragment.getMapAsync(this);
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Read at click time, so one click moves either point; when pickup is not checked,
                // the drop point moves.
                boolean pick = radioPick.isChecked();
                setPlace(pick, latLng);
                new AddressTask(pick).execute(latLng);
            }
        });
        showPlaces();
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(pickLatLng, 14));
    }

    @Override
    public void onClick(View v) {
        done();
    }

    void setPlace(boolean pick, LatLng latLng) {
        if (pick) {
            pickLatLng = latLng;
        } else {
            dropLatLng = latLng;
        }
        showPlaces();
    }

    void showPlaces() {
        if (map == null) {
            return;
        }
        // clear removes all markers, so each redraw replaces the old pair instead of adding to it.
        map.clear();
        map.addMarker(new MarkerOptions().position(pickLatLng).title(getString(R.string.map_pickup_location)));
        if (dropLatLng != null) {
            map.addMarker(new MarkerOptions().position(dropLatLng).title(getString(R.string.map_drop_location)));
        }
    }

    double distanceMeter() {
        // Only reached from done, after dropLatLng has been checked for null.
        return Configs.getDistanceTwoPlaces(pickLatLng.latitude, pickLatLng.longitude, dropLatLng.latitude, dropLatLng.longitude);
    }

    void done() {
        String pickText = edtPickLocation.getText().toString().trim();
        String dropText = edtDropLocation.getText().toString().trim();
        // The fields hold the geocoded or typed text, so Done pressed right after a click can fail
        // until AddressTask has written the address.
        if (dropLatLng == null || dropText.equals("")) {
            Toast.makeText(this, R.string.map_select_drop_location, Toast.LENGTH_SHORT).show();
            return;
        }
        if (pickText.equals("")) {
            Toast.makeText(this, R.string.map_select_pickup_location, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra(RideRequestActivity.PICK_LOCATION, pickText);
        data.putExtra("latitude", String.valueOf(pickLatLng.latitude));
        data.putExtra("longitude", String.valueOf(pickLatLng.longitude));
        data.putExtra(RideRequestActivity.DROP_LOCATION_TEXT, dropText);
        // The drop point goes as one "lat,lng" string, e.g. "12.97,77.59", while the pickup goes
        // as two separate strings.
        data.putExtra(RideRequestActivity.DROP_LOCATION_LAT_LNG, dropLatLng.latitude + "," + dropLatLng.longitude);
        // The passenger's own place: the text the caller gave, else the starting pickup address.
        data.putExtra(RideRequestActivity.USER_GPS_TEXT, userGpsText != null && !userGpsText.equals("") ? userGpsText : pickText);
        data.putExtra(RideRequestActivity.DISTANCE_IN_METER, distanceMeter());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Writes the address of a place into the pickup or drop field ("lat,lng" when the Geocoder
     * finds none).
     */
    class AddressTask extends AsyncTask<LatLng, Void, String> {
        boolean pick;

        AddressTask(boolean pick) {
            this.pick = pick;
        }

        @Override
        protected String doInBackground(LatLng... latLngs) {
            // Fallback text kept when the Geocoder finds no lines or throws, e.g. on an I/O error.
            String address = latLngs[0].latitude + "," + latLngs[0].longitude;
            try {
                List<Address> addresses = new Geocoder(MapsActivity.this, Locale.getDefault()).getFromLocation(latLngs[0].latitude, latLngs[0].longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    String lines = "";
                    // getMaxAddressLineIndex is -1 for an address without lines, so the loop does
                    // not run; lines "1 Main St" and "Springfield" join to "1 Main St,
                    // Springfield".
                    for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                        lines += (i > 0 ? ", " : "") + addresses.get(0).getAddressLine(i);
                    }
                    if (!lines.equals("")) {
                        address = lines;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return address;
        }

        @Override
        protected void onPostExecute(String address) {
            if (pick) {
                edtPickLocation.setText(address);
                // Only the first pickup address sets userGpsText, since an address is never empty
                // afterwards.
                if (userGpsText == null || userGpsText.equals("")) {
                    userGpsText = address;
                }
            } else {
                edtDropLocation.setText(address);
            }
        }
    }
}
