/*
 * Registers a new ride on the server in the background and stores the server's ride identifiers
 * locally. The constructor shows a progress dialog. doInBackground reads the current user, tariff
 * and ride from PrefUtils, posts them as form fields and keeps the raw reply in responseStr.
 * onPostExecute parses that reply on the UI thread. On success it writes the ride id and code into
 * the stored current ride, seeds the location list that MyJSON keeps, clears two temporary log
 * files and writes a marker line carrying the ride code; a reply that cannot be read or parsed
 * ends in a server-error alert.
 */
package com.jallavex.hifitravels.taximeter.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.MyJSON;
import com.jallavex.hifitravels.taximeter.models.RideDataModel;
import com.jallavex.hifitravels.taximeter.models.TarriffModel;
import com.jallavex.hifitravels.taximeter.models.UserProfile;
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

public class AddRideTask extends AsyncTask<String, String, String> {


    Context mContext;
    ProgressDialog progressDialog;

    /**
     * Carries the reply body from doInBackground to onPostExecute, because doInBackground always
     * returns null and onPostExecute ignores its argument. It stays null when the request throws.
     */
    String responseStr;


    /**
     * The dialog is created and shown here, so the task must be built on the UI thread with a
     * context that can host a dialog; the finally block of doInBackground dismisses it whether the
     * request succeeds or fails.
     */
    public AddRideTask(Context ctx) {

        this.mContext = ctx;
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {

        HttpURLConnection connection = null;

        try {


            URL url = new URL(WebServices.BASE_URL + "ride_insert.php");

            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // All three stored models are read before anything is written. If PrefUtils returns
            // null for any of them, the first getter call on it throws, the catch below logs it
            // and nothing is posted.
            List<Pair<String, String>> params_request = new ArrayList<Pair<String, String>>();

            UserProfile userProf = PrefUtils.getCurrentUser(mContext);
            TarriffModel tarriffModel = PrefUtils.getCurrentTarriff(mContext);
            RideDataModel rideDataModel = PrefUtils.getCurrentRideData(mContext);


            params_request.add(new Pair<String, String>("user_id", String.valueOf(userProf.getId())));
            params_request.add(new Pair<String, String>("tariff_id", String.valueOf(tarriffModel.getTarriff_id())));
            params_request.add(new Pair<String, String>("pick_location", rideDataModel.getPick_location()));
            params_request.add(new Pair<String, String>("drop_location", rideDataModel.getDrop_location()));
            params_request.add(new Pair<String, String>("lat_long", rideDataModel.getCurrnt_location()));
            params_request.add(new Pair<String, String>("distance", rideDataModel.getDistance()));
            params_request.add(new Pair<String, String>("waiting_time", rideDataModel.getWaiting_time()));
            params_request.add(new Pair<String, String>("start_time", rideDataModel.getStart_time()));
            params_request.add(new Pair<String, String>("stop_time", rideDataModel.getStop_time()));
            params_request.add(new Pair<String, String>("price", rideDataModel.getPrice()));
            // A new ride is always registered as not waiting; EditAllLocationUpdateTask later
            // sends the waiting flag held in PrefUtils.
            params_request.add(new Pair<String, String>("is_waiting", "false"));
            params_request.add(new Pair<String, String>("currency_symbole", PrefUtils.getCurrencySymbol(mContext)));
            params_request.add(new Pair<String, String>("discount_type", String.valueOf(rideDataModel.getDiscount_type())));
            params_request.add(new Pair<String, String>("discount_amount", rideDataModel.getDiscount_amount()));
            // The on-site flag goes to the server as "1" or "0", not as "true" or "false" like
            // is_waiting above.
            params_request.add(new Pair<String, String>("onsite_value", PrefUtils.getOnSitePick(mContext) ? "1" : "0"));


            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(Configs.getQuery(params_request));


            System.out.println(url + "?" + Configs.getQuery(params_request));

            wr.flush();
            wr.close();

            BufferedInputStream in;
            // Replies with status 400 or above expose their body only through the error stream, so
            // reading it still gives onPostExecute text to parse.
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {

                in = new BufferedInputStream(connection.getErrorStream());
            } else {
                in = new BufferedInputStream(connection.getInputStream());
            }

            BufferedReader rd = new BufferedReader(new InputStreamReader(in));
            StringBuffer response = new StringBuffer();
            String line;
            // Lines are rejoined with '\r', which the JSON parser skips as whitespace.
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            rd.close();

            responseStr = response.toString();
            Log.d("Login data::::", responseStr);


        } catch (final Exception e) {
            e.printStackTrace();
        } finally {

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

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
            // If responseStr is null or not JSON this throws, and either catch branch below shows
            // the same server-error alert.
            JSONObject jobject = new JSONObject(responseStr);
            // optBoolean gives false when "status" is missing, so such a reply is handled as a
            // failure.
            boolean status = jobject.optBoolean("status");
            if (status) {
                try {
                    int ride_id = jobject.optInt("ride_id");
                    String ride_code = jobject.optString("ride_code");

                    // optInt returns 0 for a missing or non-numeric ride_id, so 0 means no id was
                    // issued and the stored ride is left unchanged.
                    if (ride_id != 0) {
                        RideDataModel rideModel = PrefUtils.getCurrentRideData(mContext);
                        rideModel.setRide_id(ride_id);
                        rideModel.setRide_code(ride_code);
                        PrefUtils.setCurrentRideData(rideModel, mContext);

                        try {
                            // Saves {"data":[{"lat_long":<location>}]} as the first entry of the
                            // stored location list, which EditAllLocationUpdateTask later sends as
                            // lat_long_all.
                            if (rideModel.getCurrnt_location() != null && !rideModel.getCurrnt_location().equals("")) {
                                JSONObject object = new JSONObject();
                                JSONArray jsonArray = new JSONArray();
                                JSONObject cur_loc = new JSONObject();
                                cur_loc.put("lat_long", rideModel.getCurrnt_location());
                                jsonArray.put(cur_loc);
                                object.put("data", jsonArray);

                                MyJSON.saveData(mContext, object.toString());

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // Runs whether or not a ride id came back: each of the two log files is
                    // deleted if present, and a failed delete is only printed.
                    try {

                        File logTempFile = new File(Configs.fileDirectory + Configs.log_temp);
                        if (logTempFile.exists()) {
                            if (logTempFile.delete()) {
                                System.out.println("file Deleted :" + logTempFile.getPath());
                            } else {
                                System.out.println("file not Deleted :" + logTempFile.getPath());
                            }
                        }
                        File latestLogTempFile = new File(Configs.fileDirectory + Configs.log_latest_temp);
                        if (latestLogTempFile.exists()) {
                            if (latestLogTempFile.delete()) {
                                System.out.println("file Deleted :" + latestLogTempFile.getPath());
                            } else {
                                System.out.println("file not Deleted :" + latestLogTempFile.getPath());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The marker is written even if a delete threw; when the reply has no
                        // ride_code, optString gives an empty code between the dashes.
                        MyJSON.savelogData(mContext, "------------<" + ride_code + ">----------");
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                Configs.showAlertDialog(mContext, "Server Error", mContext.getResources().getString(R.string.server_error));

            }

        } catch (JSONException e) {
            e.printStackTrace();

            Configs.showAlertDialog(mContext, "Server Error", mContext.getResources().getString(R.string.server_error));

        } catch (Exception e) {
            e.printStackTrace();
            Configs.showAlertDialog(mContext, "Server Error", mContext.getResources().getString(R.string.server_error));

        }


    }
}
