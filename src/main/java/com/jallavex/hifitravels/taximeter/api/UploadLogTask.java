package com.jallavex.hifitravels.taximeter.api;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.taximeter.HomeActivity;
import com.jallavex.hifitravels.taximeter.MyJSON;
import com.jallavex.hifitravels.taximeter.fragments.InfoFragment;
import com.jallavex.hifitravels.taximeter.models.RideDataModel;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;
import com.jallavex.hifitravels.util.PostRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs once a ride is closed: uploads the ride's whole log (log_temp) to upload_log.php for the
 * last ride, then shows the ride summary on the meter screen. The summary comes whatever the
 * upload's outcome, because the ride is already closed.
 */
public class UploadLogTask extends AsyncTask<String, String, String> {

    Context mContext;
    String responseStr;

    public UploadLogTask(Context ctx) {

        this.mContext = ctx;
    }

    @Override
    protected String doInBackground(String... params) {

        try {
            List<Pair<String, String>> params_request = new ArrayList<Pair<String, String>>();

            // The closed ride was saved as the last ride before this task started.
            RideDataModel rideDataModel = PrefUtils.getLastRideData(mContext);

            params_request.add(new Pair<String, String>("ride_id", String.valueOf(rideDataModel.getRide_id())));
            params_request.add(new Pair<String, String>("ride_code", rideDataModel.getRide_code()));

            String log = MyJSON.getLogData(mContext);
            if (log != null && !log.equals("")) {
                params_request.add(new Pair<String, String>("log", log));
            } else
                params_request.add(new Pair<String, String>("log", ""));

            responseStr = PostRequest.send("upload_log.php", params_request);
            Log.d("Upload Log::::", responseStr);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        try {
            if (HomeActivity.homeActivity != null) {
                Fragment fragment = HomeActivity.homeActivity.getSupportFragmentManager().findFragmentById(R.id.infoContainer);
                if (fragment instanceof InfoFragment) {
                    ((InfoFragment) fragment).endRideDialog();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
