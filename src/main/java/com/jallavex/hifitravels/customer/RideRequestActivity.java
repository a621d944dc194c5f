/*
 * Shows a booking summary for one chosen driver and, on confirmation, posts the booking to the
 * server. onCreate reads the driver as JSON, plus the pickup, drop and GPS values, from the intent
 * extras, fills the labels and finds the driver's vehicle model in Configs, then calls
 * calculateDistance. That task gets a road distance from the distance matrix service, or a
 * straight-line distance when it can't. It then prices the ride from one of three sources: the
 * driver's selected package, a tariff fetched by getTarriff, or the vehicle model's own prices.
 * distanceCal, totaldistanceCal, estimateCost and fstDistanceBlock carry the result to
 * confirmRide, which sends them and, on success, opens DriverPositionActivityNew.
 */
package com.jallavex.hifitravels.customer;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.OnClick;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.Driver;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.driver.LocationUpdaterService;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.util.AppDialog;
import com.jallavex.hifitravels.util.GPSTracker;
import com.jallavex.hifitravels.util.UserInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RideRequestActivity extends BaseActivity {

    /**
     * Intent extra keys the caller fills; DROP_LOCATION_TEXT and DROP_LOCATION have the same
     * value, so both name one extra.
     */
    public static final String RIDE_REQUEST_DRIVER = "ride_request_driver";
    public static final String PICK_LOCATION = "pick_up_location";
    public static final String DROP_LOCATION_LAT_LNG = "drop_location_latlng";
    public static final String DROP_LOCATION_TEXT = "drop_location";
    public static final String DROP_LOCATION = "drop_location";
    public static final String USER_GPS_TEXT="user_location";
    public static final String DISTANCE_IN_METER="distance_meter";
    String userGpsLocation;
    private String pickLocation;
    private String dropLocation;
    private String dropLocation_text;
    private Driver driver;
    /**
     * Pickup coordinates kept as the strings from the extras; onCreate parses them with
     * Double.parseDouble, and confirmRide posts them unchanged.
     */
    private String latitude, longitude;
    /**
     * distanceCal holds metres when the distance arrives, km after pricing divides it, and then
     * only the km beyond the first block; estimateCost is the running price.
     */
    double distanceCal, estimateCost;
    /**
     * Full trip length in km, set during pricing and posted as "distance"; it stays 0 until a
     * pricing branch gets past parsing its prices.
     */
    double totaldistanceCal;
    /**
     * Length of the included first-distance block in km; confirmRide appends it to the per-km
     * cost, for example "50(3 km)".
     */
    int fstDistanceBlock = 0;
    GPSTracker tracker;
    /**
     * Chosen in onCreate by matching the driver's vehicle id, and never left null there, so the
     * pricing code can use it without a check.
     */
    VehicleModel vehicleModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = new GPSTracker(this);
        setContentView(R.layout.activity_ride_request_layout);
        showBackNevigation();

        Gson gson = new Gson();
        Type driverType = new TypeToken<Driver>() {
        }.getType();
        // The previous screen passes the driver as a JSON string that Gson turns back into a
        // Driver; a missing extra leaves driver null and the next uses fail.
        driver = gson.fromJson(getIntent().getExtras().getString(RIDE_REQUEST_DRIVER), driverType);
        pickLocation = getIntent().getExtras().getString(PICK_LOCATION);
        dropLocation = getIntent().getExtras().getString(DROP_LOCATION_LAT_LNG);
        dropLocation_text = getIntent().getExtras().getString(DROP_LOCATION_TEXT);
        userGpsLocation = getIntent().getExtras().getString(USER_GPS_TEXT);
        latitude = getIntent().getExtras().getString("latitude");
        longitude = getIntent().getExtras().getString("longitude");


        TextView txtPickUp = (TextView) findViewById(R.id.pickup_address);
        txtPickUp.setText(pickLocation);
        TextView txtDrop = (TextView) findViewById(R.id.drop_address);
        txtDrop.setText(dropLocation_text);
        TextView name = (TextView) findViewById(R.id.name);
        name.setText(driver.getName());
        // The phone number shows only when the "Driver Tel number display" setting exists and its
        // value is "y" or "Y"; any other value shows the placeholder text.
        if (Configs.getAppSettingByName("Driver Tel number display") != null
                && !Configs.getAppSettingByName("Driver Tel number display").getValue().equals("")
                && Configs.getAppSettingByName("Driver Tel number display").getValue().equalsIgnoreCase("y")) {
            TextView phone = (TextView) findViewById(R.id.phone);
            phone.setText(driver.getNumber());
        } else {
            TextView phone = (TextView) findViewById(R.id.phone);
            phone.setText("Display after Booking confirmed");
        }

        TextView driverVehicleInfo = (TextView) findViewById(R.id.driverVehicleInfo);
        driverVehicleInfo.setText(driver.getCar_model());


        // The first model whose id equals the driver's vehicle id wins.
        for (int k = 0; k < Configs.vehicle_models_arrayList.size(); k++) {
            if (driver.getVehicle_id() == Configs.vehicle_models_arrayList.get(k).getId()) {
                vehicleModel = Configs.vehicle_models_arrayList.get(k);
                break;
            }
        }
        if (vehicleModel == null) {
            // a vehicle type missing from the list has no prices here: the estimate stays 0
            vehicleModel = new VehicleModel("{}");
        }

        // Expects numeric latitude/longitude extras and a drop value written as "lat,lng", for
        // example "1.5,2.25" giving 1.5 and 2.25; other text makes parseDouble throw.
        LatLng from = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
        LatLng to = new LatLng(Double.parseDouble(dropLocation.split(",")[0]), Double.parseDouble(dropLocation.split(",")[1]));
        // Runs in the background; labels and cost fields fill in only when it finishes.
        calculateDistance(from, to);
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @OnClick(R.id.cancel)
    public void onCancel() {
        // Cancelling just leaves the screen as the back button would; nothing is sent.
        onBackPressed();
    }


    @OnClick(R.id.confirm_ride)
    public void confirmRide() {

        // Booking goes ahead only when the user's commission block flag is present, not empty and
        // not "1"; a null or empty flag also counts as blocked.
        if (UserInfo.getComm_block() != null && UserInfo.getComm_block().equals("") == false && UserInfo.getComm_block().equals("1") == false) {
            AppDialog.getInstance().showDialog(this);
            Calendar c = Calendar.getInstance();
            // Calendar months start at 0, hence the +1; no field is zero-padded, so 9:07:02 is
            // sent as "9:7:2".
            String timedate = c.get(Calendar.DAY_OF_MONTH) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR) + " " +
                    c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
            System.out.println(UserInfo.getId() + ":" + UserInfo.getName() + ":" + UserInfo.getPhonenumber());
            // Sends the current cost, distance and first-block values; if the user confirms before
            // calculateDistance finishes, these are still 0.
            Ion.with(this)
                    .load(WebServices.taxiRequUrl)
                    .setBodyParameter("driver_id", driver.getDriver_id())
                    .setBodyParameter("driver_email", driver.getEmail())
                    .setBodyParameter("driver_name", driver.getName())
                    .setBodyParameter("sender_id", UserInfo.getId())
                    .setBodyParameter("name", UserInfo.getName())
                    .setBodyParameter("phone", UserInfo.getPhonenumber())
                    .setBodyParameter("driver_phone", driver.getNumber())
                    .setBodyParameter("cost", driver.getCost())
                    .setBodyParameter("vehicle_id", String.valueOf(driver.getVehicle_id()))
                    .setBodyParameter("cost1km", driver.getCost1km() + "(" + fstDistanceBlock + " km)")
                    .setBodyParameter("location", pickLocation)
                    .setBodyParameter("droplocation", dropLocation)
                    .setBodyParameter("drop_location_text", dropLocation_text)
                    .setBodyParameter("latitude", latitude)
                    .setBodyParameter("longitude", longitude)
                    .setBodyParameter("user_gps", tracker.getLatitude() + "," + tracker.getLongitude())
                    .setBodyParameter("user_gps_text", userGpsLocation)
                    .setBodyParameter("package_id", String.valueOf(driver.getPackage_id()))
                    .setBodyParameter("distance", String.valueOf(totaldistanceCal))
                    .setBodyParameter("price", String.valueOf(estimateCost))
                    .setBodyParameter("timedate", timedate)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {

                        @Override
                        public void onCompleted(Exception e, JsonObject jsonObject) {
                            // The progress dialog opened before the request is closed on every
                            // outcome, including network failure, where jsonObject is null.
                            AppDialog.getInstance().dismissDialog();
                            if (jsonObject != null) {
                                // The server signals success with an integer 1 in "success"; any
                                // other value or a null reply shows a retry message and keeps this
                                // screen open.
                                if (jsonObject.get("success").getAsInt() == 1) {
                                    // The new request id is passed on so LocationUpdaterService
                                    // can watch whether the ride gets cancelled.
                                    LocationUpdaterService.checkCancelRideOrNot(getApplicationContext(), jsonObject.get("request_id").getAsString());
                                    Toast.makeText(RideRequestActivity.this, "Ride request send successfully.", Toast.LENGTH_SHORT).show();
                                    startActivity(new Intent(RideRequestActivity.this, DriverPositionActivityNew.class));
                                    finish();
                                } else {
                                    Toast.makeText(RideRequestActivity.this, getString(R.string.try_agin), Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(RideRequestActivity.this, getString(R.string.try_agin), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });


        } else {
            Configs.commisionBlockedshowAlertDialog(this, "Blocked", "You can not place bookings, because there are pending payments to be settled. Pls contact Admin Office.");
        }

    }

    /**
     * Reverse-geocodes one point to a multi-line address, one line per address line with a
     * trailing newline each; it returns null when the geocoder finds nothing or fails with
     * IOException.
     */
    public String getLocationGPS(LatLng latLng) {
        Geocoder gcd = new Geocoder(this, Locale.getDefault());
        String address = null;
        try {
            List<Address> addresses = gcd.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses.size() > 0) {
                address = "";
                if (addresses.size() > 0) {
                    // getMaxAddressLineIndex() is the last valid index, so it is included
                    for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                        address += addresses.get(0).getAddressLine(i) + "\n";
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return address;
    }

    /**
     * Runs the network call off the main thread; onPostExecute then runs on the main thread, where
     * it can touch views and the shared price fields.
     */
    public void calculateDistance(final LatLng sourceLatLng, final LatLng destLatLng) {
        AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(makeURL(sourceLatLng.latitude, sourceLatLng.longitude, destLatLng.latitude, destLatLng.longitude));
                    System.out.println(url);

                    conn = (HttpURLConnection) url.openConnection();
                    // Sends the query as a POST with an empty body; all parameters are in the URL
                    // that makeURL builds.
                    conn.setRequestMethod("POST");

                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    int status = conn.getResponseCode();
                    BufferedInputStream in;
                    // HTTP 400 and above make the connection throw on getInputStream, so error
                    // replies are read from the error stream and still returned as text.
                    if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        in = new BufferedInputStream(conn.getErrorStream());
                    } else {
                        in = new BufferedInputStream(conn.getInputStream());
                    }
                    BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                    StringBuffer response = new StringBuffer();
                    String line;
                    while ((line = rd.readLine()) != null) {
                        response.append(line);
                        // Lines are joined with '\r', which the JSON parser accepts as whitespace.
                        response.append('\r');
                    }
                    rd.close();
                    return response.toString();
                } catch (final Exception e) {
                    e.printStackTrace();
                    // A null result tells onPostExecute to use the straight-line fallback.
                    return null;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Reset first so a leftover value is never priced again.
                distanceCal = 0;
                try {
                    if (s != null) {
                        JSONObject object = new JSONObject(s);
                        JSONArray array = object.getJSONArray("rows");
                        JSONObject row = array.getJSONObject(0);
                        JSONArray elements = row.optJSONArray("elements");
                        if (elements != null && elements.length() > 0) {
                            // The matrix reply gives distance.value in metres, as an integer here,
                            // and distance.text as readable text for the label.
                            distanceCal = elements.optJSONObject(0).optJSONObject("distance").optInt("value");
                            elements.optJSONObject(0).optJSONObject("duration").optString("text");
                            TextView estimateDistance = (TextView) findViewById(R.id.estimateDistance);
                            estimateDistance.setText("Estimate Distance : " + elements.optJSONObject(0).optJSONObject("distance").optString("text"));
                        } else {
                            // No elements, no reply or a parse error all fall back to the
                            // great-circle distance in metres, and the estimate-distance label is
                            // not updated.
                            distanceCal = getDistanceTwoPlaces(sourceLatLng.latitude, sourceLatLng.longitude, destLatLng.latitude, destLatLng.longitude);
                        }
                    } else {
                        distanceCal = getDistanceTwoPlaces(sourceLatLng.latitude, sourceLatLng.longitude, destLatLng.latitude, destLatLng.longitude);
                    }
                } catch (Exception e) {
                    // an error reply (no rows, or no distance in them) falls back as no reply does
                    distanceCal = getDistanceTwoPlaces(sourceLatLng.latitude, sourceLatLng.longitude, destLatLng.latitude, destLatLng.longitude);
                } finally {
                    // Pricing runs in this finally block so it happens whatever the distance
                    // source was; a package chosen for the driver takes priority over vehicle
                    // prices.
                    estimateCost = 0;
                    if (driver.getSelectedPackage() != null) {
                        PackageModel selectedPackage = driver.getSelectedPackage();
                        try {
                            // Integer.valueOf rejects decimals such as "100.50"; all three prices
                            // are parsed before anything changes, so a bad value leaves the
                            // estimate at 0.00 while the labels still fill.
                            int firstKmBlockPrice = Integer.valueOf(selectedPackage.getPrice());
                            int addKmPrice = Integer.valueOf(selectedPackage.getAdditional_km_price());
                            int fstDistance = Integer.valueOf(selectedPackage.getKm());
                            fstDistanceBlock = fstDistance;
                            estimateCost = estimateCost + firstKmBlockPrice;
                            distanceCal = distanceCal / 1000;
                            totaldistanceCal = distanceCal;
                            // Example: price 100, extra 20 per km, block 5 km, distance 8200 m
                            // gives 8.2 km, 3.2 km over, 100 + 3.2 × 20 = 164.00; at 4000 m only
                            // the 100 is charged.
                            if (distanceCal > fstDistance) {
                                distanceCal = distanceCal - fstDistance;
                                estimateCost = estimateCost + ((distanceCal) * (addKmPrice));
                            }
                        } catch (Exception e) {
                        } finally {
                            TextView selectedPackageTxt = (TextView) findViewById(R.id.selectedPackage);
                            selectedPackageTxt.setText("Selected Package : " + selectedPackage.getPackage_name());
                            TextView waitingMin = (TextView) findViewById(R.id.waitingMin);
                            waitingMin.setText("Waiting Minute Price : " + selectedPackage.getAdditional_minute_price());
                            TextView textView = (TextView) findViewById(R.id.estimateCost);
                            textView.setText("Estimated Cost For Ride : " + String.format("%.2f", estimateCost));
                            ((TextView) findViewById(R.id.driverCostPer1km)).setText(selectedPackage.getPrice());
                            ((TextView) findViewById(R.id.driverCostPerkm)).setText(selectedPackage.getAdditional_km_price());
                        }
                    } else {
                        // A vehicle model with a nonzero id and tariff id is priced from the
                        // server tariff; otherwise its own prices are used, and a model built from
                        // "{}" ends here with cost 0.
                        if (vehicleModel.getId() != 0 && vehicleModel.getTariff_id() != 0) {
                            getTarriff();
                        } else {
                            try {
                                int firstKmBlockPrice = Integer.valueOf(vehicleModel.getFirst_km_block_price());
                                int addKmPrice = Integer.valueOf(vehicleModel.getAdd_km_price());
                                // only validates the waiting price; a bad value skips the calculation
                                Integer.valueOf(vehicleModel.getWait_min_price());
                                // Vehicle model prices have a fixed first block of 1 km, so 3500 m
                                // with block price 40 and 10 per km costs 40 + 2.5 × 10 = 65.00.
                                int fstDistance = 1;
                                fstDistanceBlock = fstDistance;
                                estimateCost = estimateCost + firstKmBlockPrice;
                                distanceCal = distanceCal / 1000;
                                totaldistanceCal = distanceCal;
                                if (distanceCal > fstDistance) {
                                    distanceCal = distanceCal - fstDistance;
                                    estimateCost = estimateCost + ((distanceCal) * (addKmPrice));
                                }
                            } catch (Exception e) {

                            } finally {
                                TextView noPackage = (TextView) findViewById(R.id.selectedPackage);
                                noPackage.setText("Selected Package : No Package Selected");
                                TextView waitingMin = (TextView) findViewById(R.id.waitingMin);
                                waitingMin.setText("Waiting Minute Price : " + vehicleModel.getWait_min_price());
                                TextView textView = (TextView) findViewById(R.id.estimateCost);
                                textView.setText("Estimated Cost For Ride : " + String.format("%.2f", estimateCost));
                                ((TextView) findViewById(R.id.driverCostPer1km)).setText(vehicleModel.getFirst_km_block_price());
                                ((TextView) findViewById(R.id.driverCostPerkm)).setText(vehicleModel.getAdd_km_price());
                            }


                        }

                    }
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Needs distanceCal still in metres and estimateCost at 0, as onPostExecute's finally block
     * leaves them just before calling it. It updates the cost views only when the server replies
     * with a true "status" and a non-empty "data" array; otherwise no view changes.
     */
    public void getTarriff() {
        Ion.with(this)
                .load(WebServices.tarriff_list)
                .setBodyParameter("vehical_id", String.valueOf(vehicleModel.getId()))
                .setBodyParameter("tarriff_id", String.valueOf(vehicleModel.getTariff_id()))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            Log.v("model", result.toString());
                            // "status" here is a boolean, unlike the integer "success" flag of the
                            // booking reply.
                            boolean status = result.get("status").getAsBoolean();
                            if (status) {
                                JsonArray jsonArray = result.get("data").getAsJsonArray();
                                if (jsonArray != null && jsonArray.size() > 0) {
                                    // Only the first tariff in the array is used.
                                    TarriffModel tarriffModel = new TarriffModel(jsonArray.get(0).getAsJsonObject().toString());

                                    try {
                                        int firstKmBlockPrice = Integer.valueOf(tarriffModel.getFirst_distance_block_price());
                                        int addKmPrice = Integer.valueOf(tarriffModel.getAdditional_distance_price());
                                        int fstDistance = Integer.valueOf(tarriffModel.getFirst_km_distance_block());
                                        fstDistanceBlock = fstDistance;
                                        estimateCost = estimateCost + firstKmBlockPrice;
                                        distanceCal = distanceCal / 1000;
                                        totaldistanceCal = distanceCal;
                                        if (distanceCal > fstDistance) {
                                            distanceCal = distanceCal - fstDistance;
                                            estimateCost = estimateCost + ((distanceCal) * (addKmPrice));
                                        }
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    } finally {
                                        TextView noPackage = (TextView) findViewById(R.id.selectedPackage);
                                        noPackage.setText("Selected Package : No Package Selected");
                                        TextView waitingMin = (TextView) findViewById(R.id.waitingMin);
                                        waitingMin.setText("Waiting Minute Price : " + tarriffModel.getPrice_per_waiting_min());
                                        TextView textView = (TextView) findViewById(R.id.estimateCost);
                                        textView.setText("Estimated Cost For Ride : " + String.format("%.2f", estimateCost));
                                        ((TextView) findViewById(R.id.driverCostPer1km)).setText(tarriffModel.getFirst_distance_block_price());
                                        ((TextView) findViewById(R.id.driverCostPerkm)).setText(tarriffModel.getAdditional_distance_price());

                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Straight-line distance over a sphere by the spherical law of cosines, returned in metres.
     */
    public static double getDistanceTwoPlaces(double lat1, double lon1, double lat2,
                                              double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        // One degree of arc is taken as 60 × 1.1515 = 69.09 miles, times 1609.344 metres per mile;
        // for example, one degree of latitude comes out near 111,190 m.
        dist = dist * 60 * 1.1515 * 1609.344;
        return (dist);
    }

    public static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    public static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

    /**
     * Builds a distance matrix query for driving between two points, for example
     * origins=1.5,2.25&destinations=3.0,4.75, using Double.toString for each coordinate.
     */
    public static String makeURL(double sourcelat, double sourcelog, double destlat,
                                 double destlog) {
        StringBuilder urlString = new StringBuilder();
        urlString.append("https://maps.googleapis.com/maps/api/distancematrix/json");
        urlString.append("?origins=");// from
        urlString.append(Double.toString(sourcelat));
        urlString.append(",");
        urlString
                .append(Double.toString(sourcelog));
        urlString.append("&destinations=");// to
        urlString
                .append(Double.toString(destlat));
        urlString.append(",");
        urlString.append(Double.toString(destlog));
        urlString.append("&sensor=false&mode=driving");
        return urlString.toString();
    }

}
