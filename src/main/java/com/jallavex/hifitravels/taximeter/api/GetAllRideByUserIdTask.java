/*
 * Posts the current user's id to ride_user_list.php in the background and keeps the reply in
 * responseStr. On the main thread, the "data" array of a true-status reply becomes RideDataModel
 * objects passed to RideHistory.setResponse. A parse or other failure shows a server error dialog,
 * and setResponse is then not called. The progress dialog appears as soon as the task is
 * constructed.
 */
package com.jallavex.hifitravels.taximeter.api;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.taximeter.RideHistory;
import com.jallavex.hifitravels.taximeter.models.RideDataModel;
import com.jallavex.hifitravels.taximeter.models.UserProfile;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;
import com.jallavex.hifitravels.util.PostRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the driver's rides from ride_user_list.php and hands them to RideHistory.
 */
public class GetAllRideByUserIdTask extends AsyncTask<String, String, String> {

    RideHistory mContext;
    ProgressDialog progressDialog;

    /**
     * Written in doInBackground and read in onPostExecute; it stays null when the request threw.
     */
    String responseStr;

    public GetAllRideByUserIdTask(RideHistory ctx) {

        this.mContext = ctx;
        // Shown from the constructor, so the task must be created on the main thread.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {

        try {
            List<Pair<String, String>> params_request = new ArrayList<Pair<String, String>>();

            // The rides are requested for the stored user; with no stored user this throws, and
            // the error is caught below.
            UserProfile userProf = PrefUtils.getCurrentUser(mContext);

            params_request.add(new Pair<String, String>("user_id", String.valueOf(userProf.getId())));

            responseStr = PostRequest.send("ride_user_list.php", params_request);
            Log.d("Ride list::::", responseStr);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        try {
            JSONObject jobject = new JSONObject(responseStr);
            boolean status = jobject.optBoolean("status");
            ArrayList<RideDataModel> rideDataModels = new ArrayList<>();
            // A false status or no data gives an empty list, so the history stays empty.
            if (status) {
                JSONArray data = jobject.optJSONArray("data");
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        // Each item is turned back into JSON text because RideDataModel is built
                        // from a string. A non-object item gives null here, and the resulting
                        // exception goes to the error dialog with no list delivered.
                        rideDataModels.add(new RideDataModel(data.optJSONObject(i).toString()));
                    }
                }
            }
            // Called for an empty list too, so RideHistory can show an empty history.
            mContext.setResponse(rideDataModels);

        } catch (JSONException e) {
            e.printStackTrace();

            // Also reached when responseStr is null after a failed request.
            Configs.showAlertDialog(mContext, "Server Error",
                    mContext.getResources().getString(R.string.server_error));
        } catch (Exception e) {
            e.printStackTrace();
            Configs.showAlertDialog(mContext, "Server Error",
                    mContext.getResources().getString(R.string.server_error));
        }


    }
}
