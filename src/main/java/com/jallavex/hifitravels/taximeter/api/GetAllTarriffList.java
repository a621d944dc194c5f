/*
 * Fetches the tariff list for the current driver and gives it to AddOrEditTarriff. The user and
 * vehicle ids come from PrefUtils' stored user. The constructor shows a wait dialog, and
 * doInBackground closes it once the request ends. onPostExecute turns the reply into TarriffModel
 * objects and calls setResponse, or shows a server-error alert when the reply cannot be read.
 */
package com.jallavex.hifitravels.taximeter.api;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.taximeter.AddOrEditTarriff;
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
 * Fetches every tariff the driver may use, the driver's own and those of the driver's vehicle,
 * from tarriff_list.php (no tarriff_id, so the whole list) and hands them to AddOrEditTarriff.
 */
public class GetAllTarriffList extends AsyncTask<String, String, String> {

    /**
     * The screen that owns the dialog and receives the list.
     */
    AddOrEditTarriff mContext;
    ProgressDialog progressDialog;

    /**
     * Written in doInBackground and read in onPostExecute; it stays null when the request throws,
     * and that null fails to parse, ending in the error alert.
     */
    String responseStr;

    public GetAllTarriffList(AddOrEditTarriff ctx) {

        this.mContext = ctx;
        // The dialog is shown as soon as the task is created, so build the task on the UI thread.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {

        try {
            List<Pair<String, String>> params_request = new ArrayList<Pair<String, String>>();

            UserProfile userProf = PrefUtils.getCurrentUser(mContext);

            // Both ids are sent as text, for example user 7 with vehicle 3 as "7" and "3".
            params_request.add(new Pair<String, String>("user_id", String.valueOf(userProf.getId())));
            params_request.add(new Pair<String, String>("vehical_id", String.valueOf(userProf.getVehical_id())));

            responseStr = PostRequest.send("tarriff_list.php", params_request);
            Log.d("Tariff list::::", responseStr);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            // In finally, so the dialog closes whether the request succeeded or threw.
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
            ArrayList<TarriffModel> tarriffModels = new ArrayList<>();
            // A false status or no data gives an empty list, which keeps the rows already shown.
            if (status) {
                JSONArray data = jobject.optJSONArray("data");
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        // Each element becomes a TarriffModel built from its JSON text, in the
                        // order the server sent.
                        tarriffModels.add(new TarriffModel(data.optJSONObject(i).toString()));
                    }
                }
            }
            // Called even with an empty list.
            mContext.setResponse(tarriffModels);

        } catch (JSONException e) {
            e.printStackTrace();

            // Both catch branches show the same alert, and setResponse is not called then.
            Configs.showAlertDialog(mContext, "Server Error",
                    mContext.getResources().getString(R.string.server_error));
        } catch (Exception e) {
            e.printStackTrace();
            Configs.showAlertDialog(mContext, "Server Error",
                    mContext.getResources().getString(R.string.server_error));
        }


    }
}
