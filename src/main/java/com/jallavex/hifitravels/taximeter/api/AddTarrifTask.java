/*
 * Uploads the tariff held in PrefUtils as a new server tariff and reports the outcome to the
 * SelectOrAddTarriff screen that started it. The constructor shows a progress dialog,
 * doInBackground posts the tariff fields with the current user id and keeps the raw reply in
 * responseStr, and onPostExecute parses it on the UI thread. A successful reply writes the new
 * tariff id into the stored current tariff and then calls setResonse(null). A reply with a false
 * status passes its status text to setResonse, and an unreadable reply shows a server-error alert.
 */
package com.jallavex.hifitravels.taximeter.api;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.SelectOrAddTarriff;
import com.jallavex.hifitravels.taximeter.models.TarriffModel;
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

public class AddTarrifTask extends AsyncTask<String, String, String> {


    /**
     * Kept as the concrete screen type rather than a plain Context because onPostExecute calls its
     * setResonse callback.
     */
    SelectOrAddTarriff mContext;
    ProgressDialog progressDialog;

    String responseStr;


    /**
     * The dialog is shown at once, so the task must be built on the UI thread; the finally block
     * of doInBackground dismisses it on success and failure alike.
     */
    public AddTarrifTask(SelectOrAddTarriff ctx) {

        this.mContext = ctx;
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {

        HttpURLConnection connection = null;

        try {

            URL url = new URL(WebServices.BASE_URL + "tarriff_insert.php");
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            List<Pair<String, String>> params_request = new ArrayList<Pair<String, String>>();

            // A null user or tariff makes the first getter call throw; the catch logs it, nothing
            // is posted and responseStr stays null.
            UserProfile userProf = PrefUtils.getCurrentUser(mContext);
            TarriffModel tarriffModel = PrefUtils.getCurrentTarriff(mContext);

            params_request.add(new Pair<String, String>("user_id", String.valueOf(userProf.getId())));
            params_request.add(new Pair<String, String>("tariff_name", tarriffModel.getTariff_name()));
            // Every tariff is sent with vehicle id "0"; no vehicle is chosen in this request.
            params_request.add(new Pair<String, String>("vehicle_id", "0"));
            params_request.add(new Pair<String, String>("first_km_distance_block", tarriffModel.getFirst_km_distance_block()));
            params_request.add(new Pair<String, String>("first_distance_block_price", tarriffModel.getFirst_distance_block_price()));
            params_request.add(new Pair<String, String>("additional_distance_price", tarriffModel.getAdditional_distance_price()));
            params_request.add(new Pair<String, String>("free_waiting_min", tarriffModel.getFree_waiting_min()));
            params_request.add(new Pair<String, String>("price_per_waiting_min", tarriffModel.getPrice_per_waiting_min()));


            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(Configs.getQuery(params_request));


            System.out.println(url + "?" + Configs.getQuery(params_request));

            wr.flush();
            wr.close();

            BufferedInputStream in;
            // Status 400 and above is read from the error stream so that its body still reaches
            // onPostExecute.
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


        // The reply travels through responseStr; this return value is not used.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        try {
            JSONObject jobject = new JSONObject(responseStr);
            boolean status = jobject.optBoolean("status");
            if (status) {
                try {
                    // A missing or non-numeric tarriff_id gives 0, in which case nothing is stored
                    // and setResonse is not called at all.
                    int tarriff_id = jobject.optInt("tarriff_id");
                    if (tarriff_id != 0) {

                        TarriffModel tarriffModel = PrefUtils.getCurrentTarriff(mContext);
                        tarriffModel.setTarriff_id(tarriff_id);
                        PrefUtils.setCurrentTarriff(tarriffModel, mContext);
                        if (tarriffModel != null && tarriffModel.getWaiting_mode() != null && !tarriffModel.getWaiting_mode().equals("")) {
                            // Only mode "M", compared ignoring case, is recorded through
                            // selectedWatingMethod; any other mode makes no call here.
                            if (tarriffModel.getWaiting_mode().equalsIgnoreCase("M")) {
                                PrefUtils.selectedWatingMethod("M", mContext);
                            }
                        }
                        // A null argument tells the screen the tariff was saved.
                        mContext.setResonse(null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Sends the status value as text, such as "false", or "" when the key is absent,
                // so on failure the screen always receives a non-null value.
                mContext.setResonse(jobject.optString("status"));
            }

        } catch (JSONException e) {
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
