package com.jallavex.hifitravels.customer;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.util.JSONParser;
import com.jallavex.hifitravels.util.UserInfo;
import com.jallavex.hifitravels.util.PostRequest;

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
        String responseStr = null;
        try {
            // Read with PostRequest, not JSONParser: JSONParser hands back its previous reply when
            // a request fails, which must not pass for "pending".
            List<Pair<String, String>> params_request = new ArrayList<Pair<String, String>>();
            params_request.add(new Pair<>("request_id", request_id));
            responseStr = PostRequest.send("get_taxi_request.php", params_request);
            Log.d("Request state::::", responseStr);
        } catch (Exception e) {
            e.printStackTrace();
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
