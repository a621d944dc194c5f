/*
 * Sends the current ride's state to the server's ride edit endpoint as a form-encoded POST on a
 * background thread, then reconciles the reply with the locally stored ride on the main thread.
 * doInBackground builds the request from the stored tariff, the stored ride, the live location and
 * the latest log text, and keeps the reply body in responseStr. onPostExecute reads that field
 * rather than its argument. When the server reports a true status, ride status 1 sets the start
 * button active, and otherwise larger server waiting time or distance replace the local values.
 * Afterwards, for a ride with status 0, the stored location is appended to a saved JSON list of
 * points.
 */
package com.jallavex.hifitravels.taximeter.api;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.HomeActivity;
import com.jallavex.hifitravels.taximeter.MyJSON;
import com.jallavex.hifitravels.taximeter.fragments.InfoFragment;
import com.jallavex.hifitravels.taximeter.models.RideDataModel;
import com.jallavex.hifitravels.taximeter.models.TarriffModel;
import com.jallavex.hifitravels.taximeter.services.LocationData;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The arguments passed to execute are not read; every request value comes from PrefUtils,
 * LocationData and MyJSON through mContext.
 */
public class EditRideTask extends AsyncTask<String, String, String> {
    /**
     * Used for every preference, log and price lookup in both the background and the main-thread
     * phase.
     */
    Context mContext;
    /**
     * Written by doInBackground and read by onPostExecute; it stays null if the request throws, so
     * parsing it fails, the failure is caught, and only the location-saving finally block runs.
     */
    String responseStr;

    public EditRideTask(Context ctx) {
        mContext = ctx;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection urlConnection = null;
        URL url;
        try {
            url = new URL(WebServices.BASE_URL + "ride_edit.php");
            urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            // Output must be enabled before getOutputStream can carry the form body.
            urlConnection.setDoOutput(true);

            List<Pair<String, String>> params_request = new ArrayList<>();

            // If either stored model is null, the getter calls below throw and the whole request
            // is skipped through the catch.
            TarriffModel tarriffModel = PrefUtils.getCurrentTarriff(mContext);
            RideDataModel rideDataModel = PrefUtils.getCurrentRideData(mContext);

            params_request.add(new Pair<>("ride_id", String.valueOf(rideDataModel.getRide_id())));
            params_request.add(new Pair<>("ride_code", rideDataModel.getRide_code()));
            params_request.add(new Pair<>("tariff_id", String.valueOf(tarriffModel.getTarriff_id())));
            params_request.add(new Pair<>("pick_location", rideDataModel.getPick_location()));
            params_request.add(new Pair<>("drop_location", rideDataModel.getDrop_location()));


            // Zero stands for an unknown coordinate in the checks below.
            double curLat = 0, curLng = 0, lastLat = 0, lastLng = 0;

            if ((LocationData.getInstance()).getCurrentLocation() != null) {
                curLat = (LocationData.getInstance()).getCurrentLocation().getLatitude();
                curLng = (LocationData.getInstance()).getCurrentLocation().getLongitude();
            }

            // The stored location is a "lat,lng" string, so "12.5,77.6" yields 12.5 and 77.6; a
            // string without a comma keeps both at zero.
            if (rideDataModel.getCurrnt_location() != null && !rideDataModel.getCurrnt_location().equals("") && rideDataModel.getCurrnt_location().split(",").length > 1) {
                lastLat = Double.parseDouble(rideDataModel.getCurrnt_location().split(",")[0]);
                lastLng = Double.parseDouble(rideDataModel.getCurrnt_location().split(",")[1]);
            }

            // Only send the stored location when both the live and stored coordinates are known
            if (curLat != 0 && curLng != 0 && lastLat != 0 && lastLng != 0) {
                params_request.add(new Pair<>("lat_long", rideDataModel.getCurrnt_location()));
            } else {
                params_request.add(new Pair<>("lat_long", ""));
            }

            // Always sent empty.
            params_request.add(new Pair<>("lat_long_all", ""));
            params_request.add(new Pair<>("distance", rideDataModel.getDistance()));
            params_request.add(new Pair<>("waiting_time", rideDataModel.getWaiting_time()));
            params_request.add(new Pair<>("start_time", rideDataModel.getStart_time()));
            params_request.add(new Pair<>("stop_time", rideDataModel.getStop_time()));
            params_request.add(new Pair<>("price", rideDataModel.getPrice()));
            params_request.add(new Pair<>("is_waiting", String.valueOf(PrefUtils.getIsWainting(mContext))));
            params_request.add(new Pair<>("status", String.valueOf(rideDataModel.getStatus())));
            // The on-site flag is sent as "1" or "0" rather than as a boolean string.
            params_request.add(new Pair<>("onsite_value", PrefUtils.getOnSitePick(mContext) ? "1" : "0"));
            params_request.add(new Pair<>("currency_symbole", PrefUtils.getCurrencySymbol(mContext)));

            String logStr = MyJSON.getLatestLogData(mContext);
            // A null or empty log is sent as "", so the pair never carries null.
            if (logStr == null || logStr.equals("")) {
                params_request.add(new Pair<>("latest_log", ""));
            } else {
                params_request.add(new Pair<>("latest_log", logStr));
            }


            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            // The same query string is built again for the debug print below.
            wr.writeBytes(Configs.getQuery(params_request));

            System.out.println("" + url + "?" + Configs.getQuery(params_request));
            wr.flush();
            wr.close();

            // Blocks until the server answers, after the body has been flushed and closed.
            int status = urlConnection.getResponseCode();

            BufferedInputStream in;

            // For codes of 400 and above the body is read from the error stream, so an error reply
            // still ends up in responseStr.
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                in = new BufferedInputStream(urlConnection.getErrorStream());
            } else {
                in = new BufferedInputStream(urlConnection.getInputStream());
            }
            BufferedReader rd = new BufferedReader(new InputStreamReader(in));

            StringBuffer response = new StringBuffer();
            String line;
            // readLine strips line breaks, so each line is followed by '\r'; JSON parsing treats
            // it as whitespace.
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            rd.close();

            responseStr = response.toString();
            Log.d("Edit Task::::", responseStr);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // The result always travels through responseStr, never through the return value.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        try {
            JSONObject jobject = new JSONObject(responseStr);
            // A missing or false status skips the reconciliation and the temp-file deletion and
            // goes straight to the outer finally block.
            if (jobject.optBoolean("status")) {

                try {
                    // If "data" is missing, optJSONObject returns null and toString throws; the
                    // inner catch takes it, and its finally still deletes the temp log file.
                    RideDataModel ridenew = new RideDataModel(jobject.optJSONObject("data").toString());
                    if (ridenew != null && ridenew.getStatus() == 1) {
                        //resetStartBtnStatus
                        if (HomeActivity.homeActivity != null) {
                            // Reaches the fragment in infoContainer through the static
                            // homeActivity reference; any other fragment type is left alone.
                            Fragment fragment = HomeActivity.homeActivity.getSupportFragmentManager().findFragmentById(R.id.infoContainer);
                            if (fragment instanceof InfoFragment) {
                                ((InfoFragment) fragment).setStartButtnActive(true);
                            }
                        }
                    } else {
                        if (ridenew != null) {
                            //check old data is less than new data

                            boolean ismismatchFound = false;
                            RideDataModel rideOldDataFromrPref = PrefUtils.getCurrentRideData(mContext);
                            // Reconciles only when the server's ride is the same ride as the one
                            // stored locally.
                            if (rideOldDataFromrPref != null && rideOldDataFromrPref.getRide_id() == ridenew.getRide_id()) {
                                //minitues check
                                int waitingmin = (int) MyJSON.getWaitingTimeCout(mContext);
                                int waitingminServer = Integer.valueOf(ridenew.getWaiting_time());
                                if (waitingmin < waitingminServer) {
                                    rideOldDataFromrPref.setWaiting_time(String.valueOf(waitingminServer));
                                    rideOldDataFromrPref.setPrice("" + Configs.getTotalPrice(mContext));
                                    PrefUtils.setCurrentRideData(rideOldDataFromrPref, mContext);
                                    ismismatchFound = true;
                                    MyJSON.setMissingWaitingMinit(mContext);
                                }
                                //distance  Check
                                Float currencDista = LocationData.getInstance().getDistanceInMeter();
                                // Defaults to the local distance, so an absent or empty server
                                // distance makes the comparison false and nothing changes.
                                Float rideDistance = currencDista;
                                if (ridenew != null && ridenew.getDistance() != null && !ridenew.getDistance().equals("")) {
                                    rideDistance = Float.parseFloat(ridenew.getDistance());
                                }
                                // With 1200.0 metres locally and "1350.5" from the server, 1350.5
                                // is written both to the stored ride and to LocationData before
                                // the price is recomputed.
                                if (currencDista < rideDistance) {
                                    rideOldDataFromrPref.setDistance(String.valueOf(rideDistance));
                                    LocationData.getInstance().setDistance(rideDistance);
                                    rideOldDataFromrPref.setPrice("" + Configs.getTotalPrice(mContext));
                                    PrefUtils.setCurrentRideData(rideOldDataFromrPref, mContext);
                                    ismismatchFound = true;
                                }
                                // When waiting time or distance was corrected, the live location
                                // is passed back through setCurrLocation with the context.
                                if (ismismatchFound) {
                                    (LocationData.getInstance()).setCurrLocation
                                            (
                                                (LocationData.getInstance()).getCurrentLocation(),
                                                  mContext
                                    );
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    // Reached after any true-status reply, whether or not the reconciliation above
                    // threw.
                    File file = new File(Configs.fileDirectory + Configs.log_latest_temp);
                    if (file.exists()) {
                        if (file.delete()) {
                            System.out.println("file Deleted :" + file.getPath());
                        } else {
                            System.out.println("file not Deleted :" + file.getPath());
                        }
                    }
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //Saveing Location
            try {
                // Runs whatever the request or reconciliation outcome, re-reading the ride that
                // may have just been corrected.
                RideDataModel rideDataModel = PrefUtils.getCurrentRideData(mContext);

                if (rideDataModel.getCurrnt_location() != null && !rideDataModel.getCurrnt_location().equals("")) {
                    // Points are recorded only while the stored ride status is 0.
                    if (rideDataModel.getStatus() == 0) {
                        JSONObject oldData = new JSONObject(MyJSON.getData(mContext));
                        JSONArray dataArray = oldData.optJSONArray("data");

                        // A saved list that is missing or empty is replaced by a new list holding
                        // only the stored location.
                        if (oldData == null || dataArray == null || dataArray.length() == 0) {
                            JSONObject newObj = new JSONObject();
                            JSONArray arry = new JSONArray();
                            JSONObject cur_loc = new JSONObject();
                            cur_loc.put("lat_long", rideDataModel.getCurrnt_location());
                            arry.put(cur_loc);
                            newObj.put("data", arry);
                            MyJSON.saveData(mContext, newObj.toString());

                        } else {
                            // A point is appended only when both the live location and the last
                            // saved point have non-zero coordinates; otherwise the saved list is
                            // left as it was.
                            double curLat = 0, curLng = 0, lastLat = 0, lastLng = 0;
                            if ((LocationData.getInstance()).getCurrentLocation() != null) {
                                curLat = (LocationData.getInstance()).getCurrentLocation().getLatitude();
                                curLng = (LocationData.getInstance()).getCurrentLocation().getLongitude();
                            }
                            // If the last element is not a JSON object, optJSONObject returns null
                            // and the call throws, which sends control to the fallback below.
                            String lastLocationStr = dataArray.optJSONObject(dataArray.length() - 1).optString("lat_long");
                            if (lastLocationStr != null && !lastLocationStr.equals("") && lastLocationStr.split(",").length > 1) {
                                lastLat = Double.parseDouble(lastLocationStr.split(",")[0]);
                                lastLng = Double.parseDouble(lastLocationStr.split(",")[1]);
                            }
                            if (curLat != 0 && curLng != 0 && lastLat != 0 && lastLng != 0) {
                                JSONObject cur_loc = new JSONObject();
                                cur_loc.put("lat_long", rideDataModel.getCurrnt_location());
                                // The stored ride location is appended, not the live coordinates
                                // used in the check above.
                                dataArray.put(cur_loc);

                                JSONObject newObj = new JSONObject();
                                newObj.put("data", dataArray);
                                MyJSON.saveData(mContext, newObj.toString());
                            }

                        }
                    }
                }
            } catch (Exception e) {
                // Also reached when the saved data is not valid JSON or the stored ride is null.
                e.printStackTrace();
                // Fall back to a fresh location list holding only the current location
                try {
                    RideDataModel rideDataModel = PrefUtils.getCurrentRideData(mContext);
                    if (rideDataModel != null) {
                        // The fallback overwrites the whole saved list with a single point,
                        // discarding earlier ones.
                        if (rideDataModel.getStatus() == 0) {
                            JSONObject newObj = new JSONObject();
                            JSONArray arry = new JSONArray();
                            JSONObject cur_loc = new JSONObject();
                            cur_loc.put("lat_long", rideDataModel.getCurrnt_location());
                            arry.put(cur_loc);
                            newObj.put("data", arry);
                            MyJSON.saveData(mContext, newObj.toString());
                        }
                    }

                } catch (Exception e1) {
                    // A failure here is only printed, so no points are saved for this call.
                    e1.printStackTrace();
                }
            }

        }


    }

}
