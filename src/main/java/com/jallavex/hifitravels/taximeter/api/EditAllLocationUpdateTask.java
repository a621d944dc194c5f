/*
 * Sends the current state of the ongoing ride to the server as an edit of the ride that
 * AddRideTask registered. doInBackground reads the stored ride and tariff, chooses which location
 * data to send, computes the discount value, attaches the latest log, posts everything and keeps
 * the raw reply in responseStr. onPostExecute parses the reply on the UI thread. When the returned
 * ride has status 1, it moves the ride and tariff into the last-ride slots, resets both current
 * models and starts UploadLogTask. No dialog or alert is shown, so every failure is only logged.
 */
package com.jallavex.hifitravels.taximeter.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.MyJSON;
import com.jallavex.hifitravels.taximeter.models.RideDataModel;
import com.jallavex.hifitravels.taximeter.models.TarriffModel;
import com.jallavex.hifitravels.taximeter.services.LocationData;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAllLocationUpdateTask extends AsyncTask<String, String, String> {

    Context mContext;
    String responseStr;


    public EditAllLocationUpdateTask(Context ctx) {

        this.mContext = ctx;
    }

    @Override
    protected String doInBackground(String... params) {

        HttpURLConnection connection = null;

        try {

            URL url = new URL(WebServices.BASE_URL + "ride_edit.php");
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            List<Pair<String, String>> params_request = new ArrayList<Pair<String, String>>();

            TarriffModel tarriffModel = PrefUtils.getCurrentTarriff(mContext);
            RideDataModel rideDataModel = PrefUtils.getCurrentRideData(mContext);


            // ride_id and ride_code are the values AddRideTask stored from the insert reply.
            params_request.add(new Pair<String, String>("ride_id", String.valueOf(rideDataModel.getRide_id())));
            params_request.add(new Pair<String, String>("ride_code", rideDataModel.getRide_code()));
            params_request.add(new Pair<String, String>("tariff_id", String.valueOf(tarriffModel.getTarriff_id())));
            params_request.add(new Pair<String, String>("pick_location", rideDataModel.getPick_location()));
            params_request.add(new Pair<String, String>("drop_location", rideDataModel.getDrop_location()));

            // Zero stands for "no location": a coordinate that is exactly 0 is treated as missing
            // in the check below.
            double currLat = 0.0;
            double currLng = 0.0;
            double locLat = 0.0;
            double locLong = 0.0;


            if (LocationData.getInstance().getCurrentLocation() != null) {
                currLat = LocationData.getInstance().getCurrentLocation().getLatitude();
                currLng = LocationData.getInstance().getCurrentLocation().getLongitude();
            }

            // The ride's location is a "lat,lng" string; for example, "12.5,77.6" gives locLat
            // 12.5 and locLong 77.6. A value without a comma leaves both at 0, and a non-numeric
            // part throws, so nothing is posted.
            if (rideDataModel.getCurrnt_location() != null && !rideDataModel.getCurrnt_location().equals("") && rideDataModel.getCurrnt_location().split(",").length > 1) {
                locLat = Double.parseDouble(rideDataModel.getCurrnt_location().split(",")[0]);
                locLong = Double.parseDouble(rideDataModel.getCurrnt_location().split(",")[1]);
            }


            // Send all stored locations if present, otherwise only the current one
            String jsonData = MyJSON.getData(mContext);

            // The list returned by MyJSON is seeded by AddRideTask; lat_long is used only when
            // that list is null or empty.
            if (jsonData != null && !jsonData.equals("")) {
                params_request.add(new Pair<String, String>("lat_long_all", jsonData));
            } else {
                // The single location is sent only when the live location and the stored ride
                // location are both non-zero; otherwise lat_long goes out as an empty string
                // instead of being left out.
                if (currLat != 0 && currLng != 0 && locLat != 0 && locLong != 0) {
                    params_request.add(new Pair<String, String>("lat_long", rideDataModel.getCurrnt_location()));
                } else
                    params_request.add(new Pair<String, String>("lat_long", ""));
            }


            params_request.add(new Pair<String, String>("distance", rideDataModel.getDistance()));
            params_request.add(new Pair<String, String>("waiting_time", rideDataModel.getWaiting_time()));
            params_request.add(new Pair<String, String>("start_time", rideDataModel.getStart_time()));
            params_request.add(new Pair<String, String>("stop_time", rideDataModel.getStop_time()));
            params_request.add(new Pair<String, String>("price", rideDataModel.getPrice()));

            params_request.add(new Pair<String, String>("discount_type", String.valueOf(rideDataModel.getDiscount_type())));

            // Type 2 treats the amount as a percentage of the grand total, for example 10 on 250
            // gives "25.000", always with a decimal point whatever the device's locale. A
            // non-numeric amount or total throws, and no request is sent.
            // Other types send the amount unchanged.
            if (rideDataModel.getDiscount_type() == 2) {
                Double dis = Double.parseDouble(rideDataModel.getDiscount_amount());
                Double granPrice = Double.parseDouble(rideDataModel.getTempGrandToatal());
                params_request.add(new Pair<String, String>("discount_amount_value", String.format(Locale.US, "%.3f", granPrice * dis / 100)));
            } else {
                params_request.add(new Pair<String, String>("discount_amount_value", rideDataModel.getDiscount_amount()));
            }
            params_request.add(new Pair<String, String>("onsite_value", PrefUtils.getOnSitePick(mContext) ? "1" : "0"));
            // Unlike the insert, which always sends "false", this sends the waiting flag held in
            // PrefUtils.
            params_request.add(new Pair<String, String>("is_waiting", String.valueOf(PrefUtils.getIsWainting(mContext))));
            params_request.add(new Pair<String, String>("status", String.valueOf(rideDataModel.getStatus())));
            params_request.add(new Pair<String, String>("currency_symbole", PrefUtils.getCurrencySymbol(mContext)));

            String jsonLog = MyJSON.getLatestLogData(mContext);

            // A null or empty log is sent as an empty latest_log, so the key is always present.
            if (jsonLog != null && !jsonLog.equals("")) {
                params_request.add(new Pair<String, String>("latest_log", jsonLog));
            } else
                params_request.add(new Pair<String, String>("latest_log", ""));


            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(Configs.getQuery(params_request));


            System.out.println(url + "?" + Configs.getQuery(params_request));

            wr.flush();
            wr.close();

            int reqStatus = connection.getResponseCode();

            BufferedInputStream in;
            // Status 400 and above is read from the error stream so that its body still reaches
            // onPostExecute.
            if (reqStatus >= HttpURLConnection.HTTP_BAD_REQUEST) {

                in = new BufferedInputStream(connection.getErrorStream());
            } else {
                in = new BufferedInputStream(connection.getInputStream());
            }

            BufferedReader rd = new BufferedReader(new InputStreamReader(in));
            StringBuffer response = new StringBuffer();
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            rd.close();

            responseStr = response.toString();
            Log.d("Edit Task::::", responseStr);


        } catch (final Exception e) {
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
            // A null or non-JSON reply throws here and is only logged; the stored ride and tariff
            // stay as they were.
            JSONObject jobject = new JSONObject(responseStr);
            boolean status = jobject.optBoolean("status");
            if (status) {
                try {
                    // A missing "data" object makes toString throw; the inner catch logs it and
                    // nothing is archived.
                    RideDataModel rideDataModel = new RideDataModel(jobject.optJSONObject("data").toString());
                    if (rideDataModel != null) {
                        // Only status 1 in the returned ride archives and clears; any other status
                        // leaves the current ride and tariff stored as they were.
                        if (rideDataModel.getStatus() == 1) {
                            RideDataModel rideDataModelPrevious = PrefUtils.getCurrentRideData(mContext);
                            // The server's copy receives the grand total held in the locally
                            // stored ride before it is saved as the last ride.
                            rideDataModel.setTempGrandToatal(rideDataModelPrevious.getTempGrandToatal());
                            PrefUtils.setLastRideData(rideDataModel, mContext);
                            // The current tariff must be copied into the last-tariff slot before
                            // the next lines replace it with an empty model; swapping these steps
                            // would archive an empty tariff.
                            PrefUtils.setLastTarriff(PrefUtils.getCurrentTarriff(mContext), mContext);

                            PrefUtils.setCurrentRideData(new RideDataModel(), mContext);
                            PrefUtils.setCurrentTarriff(new TarriffModel(), mContext);

                            // Starts only after the ride is archived and the current models are
                            // cleared.
                            new UploadLogTask(mContext).execute();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
