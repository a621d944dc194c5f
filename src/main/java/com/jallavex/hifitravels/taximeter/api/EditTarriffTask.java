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

/**
 * Posts the edited current tariff to tarriff_edit.php and tells SelectOrAddTarriff through
 * setResonseafterEdit when the server accepted it.
 */
public class EditTarriffTask extends AsyncTask<String, String, String> {


    SelectOrAddTarriff mContext;
    ProgressDialog progressDialog;

    String responseStr;


    public EditTarriffTask(SelectOrAddTarriff ctx) {

        this.mContext = ctx;
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {

        HttpURLConnection connection = null;

        try {

            URL url = new URL(WebServices.BASE_URL + "tarriff_edit.php");
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            List<Pair<String, String>> params_request = new ArrayList<Pair<String, String>>();

            UserProfile userProf = PrefUtils.getCurrentUser(mContext);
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


            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(Configs.getQuery(params_request));


            System.out.println(url + "?" + Configs.getQuery(params_request));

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
            Log.d("Edit Tariff::::", responseStr);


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
            JSONObject jobject = new JSONObject(responseStr);
            boolean status = jobject.optBoolean("status");
            if (status) {
                mContext.setResonseafterEdit();
            } else {
                Configs.showAlertDialog(mContext, "Server Error",
                        mContext.getResources().getString(R.string.server_error));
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
