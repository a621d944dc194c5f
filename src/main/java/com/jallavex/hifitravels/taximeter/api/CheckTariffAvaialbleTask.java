/*
 * Asks the server whether the current driver already has a tariff and decides how InfoFragment
 * continues. doInBackground posts the driver id and leaves the raw reply in responseStr.
 * onPostExecute then either hands the returned tariff id to GetAutoTariffTask or calls
 * startNewRideConfirm on the fragment. No dialog is shown, and every outcome, including network
 * and parse failures, ends in one of those two calls.
 */
package com.jallavex.hifitravels.taximeter.api;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.MyApplication;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.fragments.InfoFragment;
import com.jallavex.hifitravels.taximeter.models.UserProfile;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckTariffAvaialbleTask extends AsyncTask<String, String, String> {


    InfoFragment infoFragment;

    String responseStr;


    /**
     * Only the fragment is kept; no dialog is created, so the check runs without blocking the
     * screen.
     */
    public CheckTariffAvaialbleTask(InfoFragment infoFragment) {

        this.infoFragment = infoFragment;
    }

    @Override
    protected String doInBackground(String... param) {

        HttpURLConnection connection = null;

        try {


            URL url = new URL(WebServices.BASE_URL + "check_tariff.php");

            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            List<Pair<String, String>> params_request = new ArrayList<Pair<String, String>>();
            // The user is read through the application-wide context, so no fragment context is
            // needed; a null user makes the getId call throw and no request is sent.
            UserProfile userProfile = PrefUtils.getCurrentUser(MyApplication.getInstance().getApplicationContext());

            // The same user id that other tasks send as user_id goes out here under driver_id.
            params_request.add(new Pair<String, String>("driver_id", String.valueOf(userProfile.getId())));

            System.out.println(url + Configs.getQuery(params_request));


            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(Configs.getQuery(params_request));

            wr.flush();
            wr.close();

            BufferedInputStream in;
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {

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
            Log.d("Tariff::::", responseStr);
            System.out.println("Tariff::::" + responseStr);


        } catch (Exception e) {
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

            // A null or non-JSON reply throws here and falls through to startNewRideConfirm.
            JSONObject jobject = new JSONObject(responseStr);
            System.out.println("REsponse on post" + responseStr);

            boolean status = jobject.optBoolean("status");
            if (status) {
                // The id is tested as an int, where 0 covers a missing or non-numeric value, but
                // passed on as its string form; a reply with 12 reaches GetAutoTariffTask as "12".
                int tariff_id = jobject.optInt("tariff_id");
                if (tariff_id != 0) {
                    new GetAutoTariffTask(infoFragment).execute(jobject.optString("tariff_id"));
                } else {
                    infoFragment.startNewRideConfirm();
                }
            } else {
                infoFragment.startNewRideConfirm();

            }

        } catch (JSONException e) {
            e.printStackTrace();
            infoFragment.startNewRideConfirm();
        } catch (Exception e) {
            e.printStackTrace();
            infoFragment.startNewRideConfirm();
        }
    }
}
