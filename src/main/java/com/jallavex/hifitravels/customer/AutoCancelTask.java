package com.jallavex.hifitravels.customer;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.util.JSONParser;
import com.jallavex.hifitravels.util.UserInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Run some time after a ride request is sent: if the driver has still not answered it (accept 0),
 * the request is cancelled as "Automatically Cancelled". An accepted, finished or already cancelled
 * request is left alone.
 */
public class AutoCancelTask extends AsyncTask<String, String, String> {
    Context mContext;
    String request_id;

    public AutoCancelTask(Context context, String request_id) {
        mContext = context;
        this.request_id = request_id;
    }

    @Override
    protected String doInBackground(String... st) {
        HttpURLConnection connection = null;
        String responseStr = null;
        try {
            // The state is read here directly: JSONParser hands back its previous reply when a
            // request fails, which must not pass for "pending".
            URL url = new URL(WebServices.BASE_URL + "get_taxi_request.php");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            List<Pair<String, String>> params_request = new ArrayList<Pair<String, String>>();
            params_request.add(new Pair<>("request_id", request_id));
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(Configs.getQuery(params_request));
            wr.flush();
            wr.close();

            BufferedInputStream in;
            if (connection.getResponseCode() >= 400) {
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
            Log.d("Request state::::", responseStr);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        try {
            // No reply, or any state but pending: nothing to do.
            JSONObject state = new JSONObject(responseStr);
            if (state.optInt("success") == 1 && state.optInt("accept") == 0) {
                List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                params.add(new Pair<>("id", request_id));
                params.add(new Pair<>("customer_id", UserInfo.getId()));
                params.add(new Pair<>("accept", "3"));
                params.add(new Pair<>("cancelreason", "Automatically Cancelled"));
                new JSONParser().makeHttpRequest(WebServices.requested_user_dataSendUrl, "POST", params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
