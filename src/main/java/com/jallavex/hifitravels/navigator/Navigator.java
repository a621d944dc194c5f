package com.jallavex.hifitravels.navigator;

import android.graphics.Color;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws the driving route between two points on a map, as Google Directions gives it.
 */
public class Navigator {

    /**
     * Read only in onPostExecute, which runs on the main thread where the map may be touched.
     */
    private GoogleMap map;
    private LatLng startPosition, endPosition;

    public Navigator(GoogleMap map, LatLng startPosition, LatLng endPosition) {
        this.map = map;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    /**
     * Asks for the route in the background and draws it (the caller passes false: no alternatives).
     * With no answer, or no route in it, nothing is drawn.
     */
    public void findDirections(final boolean alternatives) {
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                HttpURLConnection connection = null;
                try {
                    // built like RideRequestActivity.makeURL's distance matrix call
                    URL url = new URL("https://maps.googleapis.com/maps/api/directions/json?origin="
                            + startPosition.latitude + "," + startPosition.longitude
                            + "&destination=" + endPosition.latitude + "," + endPosition.longitude
                            + "&sensor=false&mode=driving");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    BufferedInputStream inputStream;
                    // For status 400 and above, getInputStream would throw, so the body is read
                    // from the error stream and Google's JSON error text still reaches
                    // onPostExecute.
                    if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        inputStream = new BufferedInputStream(connection.getErrorStream());
                    } else {
                        inputStream = new BufferedInputStream(connection.getInputStream());
                    }
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuffer sbuffer = new StringBuffer();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        sbuffer.append(line);
                        // JSONObject treats '\r' as whitespace, so joining the lines this way
                        // still parses as the same document.
                        sbuffer.append('\r');
                    }
                    bufferedReader.close();
                    return sbuffer.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Null only when something above threw; onPostExecute then returns without
                // drawing.
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (s == null) {
                    return;
                }
                try {
                    // A refusal (e.g. REQUEST_DENIED) comes with an empty routes list.
                    JSONArray routes = new JSONObject(s).optJSONArray("routes");
                    if (routes != null && routes.length() > 0) {
                        // Only the first route is used, and its overview polyline is a simplified
                        // path for the whole trip, not its individual steps.
                        String points = routes.getJSONObject(0).getJSONObject("overview_polyline").getString("points");
                        PolylineOptions lineOptions = new PolylineOptions();
                        for (LatLng point : decodePolyline(points)) {
                            lineOptions.add(point);
                        }
                        lineOptions.width(10);
                        lineOptions.color(Color.BLUE);
                        map.addPolyline(lineOptions);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // No arguments are passed; doInBackground reads the endpoints from the fields.
        task.execute();
    }

    /**
     * Google's encoded polyline format: per point, the latitude and longitude differences from the
     * previous point in 1e-5 degrees, zig-zag signed, in 5-bit chunks offset by 63.
     */
    static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> poly = new ArrayList<>();
        // lat and lng carry the running total across points, because each encoded pair is only the
        // change from the point before.
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0, result = 0, b;
                do {
                    // Chunks come least significant first; bit 0x20 of each chunk means another
                    // chunk follows, and the low five bits are shifted into place. An encoded
                    // string that ends mid-value makes charAt throw, and onPostExecute's catch
                    // swallows it.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Zig-zag sign: an odd result is negative. For example, 3 gives ~(3 >> 1) = ~1 =
                // -2, and 4 gives 4 >> 1 = 2.
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            // The total is in units of 1e-5 degrees, so for example lat 3850000 becomes 38.5.
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }
}
