/*
 * Sends the tariff currently stored in PrefUtils, together with the current user's id, to
 * tarriff_edit.php as POST fields. The request runs in doInBackground and its text is kept in
 * responseStr. onPostExecute parses responseStr and calls setResonseafterEdit only for a true
 * status, otherwise showing a server error dialog. The progress dialog appears as soon as the task
 * is constructed.
 */
package com.jallavex.hifitravels.taximeter.api;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.taximeter.SelectOrAddTarriff;
import com.jallavex.hifitravels.taximeter.models.TarriffModel;
import com.jallavex.hifitravels.taximeter.models.UserProfile;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;
import com.jallavex.hifitravels.util.PostRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the edited current tariff to tarriff_edit.php and tells SelectOrAddTarriff through
 * setResonseafterEdit when the server accepted it.
 */
public class EditTarriffTask extends AsyncTask<String, String, String> {


    SelectOrAddTarriff mContext;
    ProgressDialog progressDialog;

    /**
     * Written in doInBackground and read in onPostExecute; it stays null when the request threw.
     */
    String responseStr;


    public EditTarriffTask(SelectOrAddTarriff ctx) {

        this.mContext = ctx;
        // The dialog is shown by the constructor, so the task must be created on the main thread,
        // just before execute.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {

        try {
            List<Pair<String, String>> params_request = new ArrayList<Pair<String, String>>();

            UserProfile userProf = PrefUtils.getCurrentUser(mContext);
            // The edit is read from the stored current tariff, so the caller must save the edited
            // tariff there before executing. A missing user or tariff throws, the catch below
            // swallows it, and responseStr stays null.
            TarriffModel tarriffModel = PrefUtils.getCurrentTarriff(mContext);

            params_request.add(new Pair<String, String>("tarriff_id", String.valueOf(tarriffModel.getTarriff_id())));
            params_request.add(new Pair<String, String>("user_id", String.valueOf(userProf.getId())));
            params_request.add(new Pair<String, String>("tariff_name", tarriffModel.getTariff_name()));
            params_request.add(new Pair<String, String>("vehicle_id", String.valueOf(tarriffModel.getVehicle_id())));
            params_request.add(new Pair<String, String>("first_km_distance_block", tarriffModel.getFirst_km_distance_block()));
            params_request.add(new Pair<String, String>("first_distance_block_price", tarriffModel.getFirst_distance_block_price()));
            params_request.add(new Pair<String, String>("additional_distance_price", tarriffModel.getAdditional_distance_price()));
            params_request.add(new Pair<String, String>("free_waiting_min", tarriffModel.getFree_waiting_min()));
            params_request.add(new Pair<String, String>("price_per_waiting_min", tarriffModel.getPrice_per_waiting_min()));

            responseStr = PostRequest.send("tarriff_edit.php", params_request);
            Log.d("Edit Tariff::::", responseStr);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        // The task's result is unused; onPostExecute reads responseStr instead.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        try {
            JSONObject jobject = new JSONObject(responseStr);
            // Only a true status counts as success; a missing, false or non-boolean value shows
            // the error dialog.
            boolean status = jobject.optBoolean("status");
            if (status) {
                // SelectOrAddTarriff hears back only on success; every failure ends in the same
                // alert.
                mContext.setResonseafterEdit();
            } else {
                Configs.showAlertDialog(mContext, "Server Error",
                        mContext.getResources().getString(R.string.server_error));
            }

        } catch (JSONException e) {
            // An unparsable body gives the same "Server Error" dialog as a false status.
            e.printStackTrace();

            Configs.showAlertDialog(mContext, "Server Error",
                    mContext.getResources().getString(R.string.server_error));
        } catch (Exception e) {
            e.printStackTrace();
            Configs.showAlertDialog(mContext, "Server Error",
                    mContext.getResources().getString(R.string.server_error));
        }


    }
}
