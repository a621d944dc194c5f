package com.jallavex.hifitravels.taximeter.api;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.MyApplication;
import com.jallavex.hifitravels.taximeter.fragments.InfoFragment;
import com.jallavex.hifitravels.taximeter.models.TarriffModel;
import com.jallavex.hifitravels.taximeter.models.UserProfile;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;
import com.jallavex.hifitravels.util.PostRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the tariff that check_tariff.php chose for the driver from tarriff_list.php, stores it as
 * the current tariff with its waiting mode, then lets InfoFragment confirm the new ride. No dialog
 * is shown.
 */
public class GetAutoTariffTask extends AsyncTask<String, String, String> {

    InfoFragment infoFragment;

    String responseStr;

    public GetAutoTariffTask(InfoFragment infoFragment) {

        this.infoFragment = infoFragment;
    }

    @Override
    protected String doInBackground(String... param) {

        try {
            List<Pair<String, String>> params_request = new ArrayList<Pair<String, String>>();
            UserProfile userProfile = PrefUtils.getCurrentUser(MyApplication.getInstance().getApplicationContext());

            // The tariff id is the one given to execute.
            params_request.add(new Pair<String, String>("tarriff_id", param[0]));
            params_request.add(new Pair<String, String>("vehical_id", String.valueOf(userProfile.getVehical_id())));

            responseStr = PostRequest.send("tarriff_list.php", params_request);
            Log.d("Auto Tariff::::", responseStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        try {

            JSONObject jobject = new JSONObject(responseStr);
            System.out.println("REsponse on post" + responseStr);

            boolean status = jobject.optBoolean("status");
            if (status) {
                JSONArray data = jobject.optJSONArray("data");
                if (data != null && data.length() > 0) {
                    TarriffModel tarriffModel = new TarriffModel(data.optJSONObject(0).toString());
                    PrefUtils.setCurrentTarriff(tarriffModel, MyApplication.getInstance().getApplicationContext());

                    // The waiting method follows the tariff, as when the driver picks it by hand.
                    if (tarriffModel.getWaiting_mode() != null && tarriffModel.getWaiting_mode().equalsIgnoreCase("M"))
                        PrefUtils.selectedWatingMethod("M", MyApplication.getInstance().getApplicationContext());
                    else if (tarriffModel.getWaiting_mode() != null && tarriffModel.getWaiting_mode().equalsIgnoreCase("A"))
                        PrefUtils.selectedWatingMethod("A", MyApplication.getInstance().getApplicationContext());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Every outcome goes on to the start confirmation. Without a stored tariff it opens
            // the tariff list instead.
            infoFragment.startNewRideConfirm();
        }
    }
}
