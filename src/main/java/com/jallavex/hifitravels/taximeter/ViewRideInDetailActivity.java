/*
 * Shows one ride's details and its fare breakdown. onCreate reads the ride from the intent, binds
 * the views and, when online, starts GetTarriffActivityTask, which posts the ride's tariff id to
 * tarriff_list.php on a background thread. onPostExecute parses the JSON reply, builds
 * tarriffModel from the first entry of "data" and only then calls updateRideInfo. updateRideInfo
 * fills the ride fields and prices the fare through getDistancePrice and getWaitingMinPrice. All
 * three methods read tarriffModel, so they rely on the task having set it first.
 */
package com.jallavex.hifitravels.taximeter;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.models.RideDataModel;
import com.jallavex.hifitravels.taximeter.models.TarriffModel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewRideInDetailActivity extends AppCompatActivity {
    ImageView rippleBack;
    RideDataModel rideDataModel;
    /**
     * Stays null until onPostExecute parses a tariff, and updateRideInfo is only called after that
     * assignment.
     */
    TarriffModel tarriffModel;
    TextView txtRideCode, txtStartTime, txtEndTime, txtDistamceKm, txtWaitingTimeMin, txtDistamcePrice,
            txtWaitingMinPrice, txtTotalPrice, txtDiscountAmount, txtTarriffName, txtFirstBlockDistance, txtFirstDistanceBlockPrice,
            txtAdditionalDistancePrice, txtFreeWaitingMinute, txtAdditionalWaitingMinutesPrice, txtTarrifRemark, priceDistamce, priceWaitingMin, totalPrice, discount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is in the foreground.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.viewridedetail_activity);
        // Holds the ride passed by the caller under the "ride_data" key; every text field below is
        // derived from it.
        rideDataModel = (RideDataModel) getIntent().getSerializableExtra("ride_data");
        intitalizeView();
        rippleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pending transition is overridden right after finish so the closing uses the
                // back-slide animation pair instead of the default one.
                finish();
                overridePendingTransition(R.anim.back_slide_in,
                        R.anim.back_slide_out);
            }
        });

        // When offline, only the alert is shown and no tariff is fetched, so updateRideInfo never
        // runs and the views keep their layout defaults.
        if (checkConnection()) {
            new GetTarriffActivityTask().execute();
        }


    }


    /**
     * Asks ConnectivityReceiver for the current state and warns the user once per call when there
     * is no connection.
     */
    private boolean checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        if (!isConnected) {
            Configs.showAlertDialog(ViewRideInDetailActivity.this, "Internet connection", "Sorry! Not connected to internet");
        }
        return isConnected;
    }

    private void intitalizeView() {
        rippleBack = (ImageView) findViewById(R.id.rippleBack);
        txtRideCode = (TextView) findViewById(R.id.txtRideCode);
        txtStartTime = (TextView) findViewById(R.id.txtStartTime);
        txtEndTime = (TextView) findViewById(R.id.txtEndTime);
        txtDistamceKm = (TextView) findViewById(R.id.txtDistamceKm);
        txtWaitingTimeMin = (TextView) findViewById(R.id.txtWaitingTimeMin);
        txtDistamcePrice = (TextView) findViewById(R.id.txtDistamcePrice);
        txtWaitingMinPrice = (TextView) findViewById(R.id.txtWaitingMinPrice);
        txtTotalPrice = (TextView) findViewById(R.id.txtTotalPrice);
        txtDiscountAmount = (TextView) findViewById(R.id.txtDiscountAmount);
        txtTarriffName = (TextView) findViewById(R.id.txtTarriffName);
        txtFirstBlockDistance = (TextView) findViewById(R.id.txtFirstBlockDistance);
        txtFirstDistanceBlockPrice = (TextView) findViewById(R.id.txtFirstDistanceBlockPrice);
        txtAdditionalDistancePrice = (TextView) findViewById(R.id.txtAdditionalDistancePrice);
        txtFreeWaitingMinute = (TextView) findViewById(R.id.txtFreeWaitingMinute);
        txtAdditionalWaitingMinutesPrice = (TextView) findViewById(R.id.txtAdditionalWaitingMinutesPrice);
        txtTarrifRemark = (TextView) findViewById(R.id.txtTarrifRemark);
        priceDistamce = (TextView) findViewById(R.id.priceDistamce);
        priceWaitingMin = (TextView) findViewById(R.id.priceWaitingMin);
        totalPrice = (TextView) findViewById(R.id.totalPrice);


        discount = (TextView) findViewById(R.id.discount);


    }

    /**
     * Nested try/finally blocks let each group of fields be filled on its own: a failure in the
     * times still sets the ride code and distance, and any failure in the ride part still runs the
     * tariff and currency section.
     */
    public void updateRideInfo() {
        int HH, MM, SS;
        try {
            int waiting_time_value = 0;
            // Waiting time is a count of seconds; the digits-only check makes a signed or decimal
            // value such as "12.5" fall back to 0 here. A digit string too long for an int throws
            // and jumps to the outer catch.
            if (rideDataModel.getWaiting_time() != null && !rideDataModel.getWaiting_time().equals("") && TextUtils.isDigitsOnly(rideDataModel.getWaiting_time()))
                waiting_time_value = Integer.valueOf(rideDataModel.getWaiting_time());
            // Splits seconds into hours, minutes and seconds, e.g. 3725 gives 1, 2 and 5, shown as
            // "01:02:05".
            HH = waiting_time_value / 3600;
            MM = (waiting_time_value % 3600) / 60;
            SS = waiting_time_value % 60;

            String timerText = String.format("%02d:%02d:%02d", HH, MM, SS);

            txtWaitingTimeMin.setText(timerText);

            double total_price_value = 0;
            if (rideDataModel.getPrice() != null && !rideDataModel.getPrice().equals("")) {
                // A non-numeric price throws here and skips straight to the outer catch, leaving
                // the total, discount, times, ride code and distance unset while the tariff
                // section still runs.
                total_price_value = Double.parseDouble(rideDataModel.getPrice());
            }
            txtTotalPrice.setText(String.format("%.2f", total_price_value));


            double discount_val = 0;
            if (rideDataModel.getDiscount_amount_value() != null && !rideDataModel.getDiscount_amount_value().equals("")) {
                discount_val = Double.parseDouble(rideDataModel.getDiscount_amount_value());
            }
            txtDiscountAmount.setText(String.format("%.2f", discount_val));

            // Start and stop times are formatted by Configs.splitTimeFromFullDate; a missing value
            // shows "-".
            try {
                if (rideDataModel.getStart_time() != null && !rideDataModel.getStart_time().equals("")) {
                    txtStartTime.setText(Configs.splitTimeFromFullDate(rideDataModel.getStart_time()));
                } else {
                    txtStartTime.setText("-");
                }

                if (rideDataModel.getStop_time() != null && !rideDataModel.getStop_time().equals("")) {
                    txtEndTime.setText(Configs.splitTimeFromFullDate(rideDataModel.getStop_time()));
                } else {
                    txtEndTime.setText("-");
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs in finally, so the ride code and distance are shown even when time
                // formatting fails.
                txtRideCode.setText(rideDataModel.getRide_code());
                double distance = 0;
                try {
                    if (rideDataModel.getDistance() != null && !rideDataModel.getDistance().equals("")) {
                        distance = Double.parseDouble(rideDataModel.getDistance());
                    }
                    // The ride distance is stored in metres and shown in kilometres with three
                    // decimals, e.g. "2500" becomes "2.500".
                    txtDistamceKm.setText(String.format("%.3f", distance / 1000));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // An empty or non-numeric tariff value stops the numeric tariff fields only; the
            // remark, prices and currency below are still filled in.
            try {
                txtTarriffName.setText(tarriffModel.getTariff_name());
                txtFirstBlockDistance.setText(String.format("%.2f", Float.parseFloat(tarriffModel.getFirst_km_distance_block())));
                txtFirstDistanceBlockPrice.setText(String.format("%.2f", Float.parseFloat(tarriffModel.getFirst_distance_block_price())));
                txtAdditionalDistancePrice.setText(String.format("%.2f", Float.parseFloat(tarriffModel.getAdditional_distance_price())));
                txtFreeWaitingMinute.setText(String.format("%.2f", Float.parseFloat(tarriffModel.getFree_waiting_min())));
                txtAdditionalWaitingMinutesPrice.setText(String.format("%.2f", Float.parseFloat(tarriffModel.getPrice_per_waiting_min())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sits outside the try above, so the remark is set even when a tariff number fails to
            // parse.
            txtTarrifRemark.setText(tarriffModel.getRemarks());

            try {
                // Both price methods catch their own errors and return 0, so this catch only
                // covers formatting.
                txtDistamcePrice.setText(String.format("%.2f", getDistancePrice()));
                txtWaitingMinPrice.setText(String.format("%.2f", getWaitingMinPrice()));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Falls back to "$" when the ride carries no currency symbol; the same symbol
                // labels the distance, waiting, total and discount amounts.
                String currenc_sysmo = rideDataModel.getCurrency_symbole();
                if (currenc_sysmo == null || currenc_sysmo.equals("")) {
                    currenc_sysmo = "$";
                }
                priceDistamce.setText(currenc_sysmo);
                priceWaitingMin.setText(currenc_sysmo);
                totalPrice.setText(currenc_sysmo);
                discount.setText(currenc_sysmo);


            }
        }


    }


    /**
     * Charges the first block price as a flat amount and adds the per-km rate only for kilometres
     * past the block. For 7500 m, a 5 km block at 50 and 10 per extra km: 7.5 km, (7.5 - 5) * 10 =
     * 25, total 75. A ride within the block costs just 50.
     */
    public double getDistancePrice() {
        try {


            float totaldistance = 0;
            float firstDistanceBlock = 0f;
            float firstDistanceBlockPrice = 0f;
            float additionaldistaceprice = 0f;
            float additionalDistancePriceTotal = 0f;

            // Empty or null values count as 0; a non-numeric value throws and the whole price
            // becomes 0 through the catch.
            if (rideDataModel.getDistance() != null && !rideDataModel.getDistance().equals(""))
                totaldistance = Float.valueOf(rideDataModel.getDistance()) / 1000;

            if (tarriffModel.getFirst_km_distance_block() != null && !tarriffModel.getFirst_km_distance_block().equals(""))
                firstDistanceBlock = Float.valueOf(tarriffModel.getFirst_km_distance_block());

            if (tarriffModel.getFirst_distance_block_price() != null && !tarriffModel.getFirst_distance_block_price().equals(""))
                firstDistanceBlockPrice = Float.valueOf(tarriffModel.getFirst_distance_block_price());

            if (tarriffModel.getAdditional_distance_price() != null && !tarriffModel.getAdditional_distance_price().equals(""))
                additionaldistaceprice = Float.valueOf(tarriffModel.getAdditional_distance_price());

            if (totaldistance > firstDistanceBlock) {
                additionalDistancePriceTotal = (totaldistance - firstDistanceBlock) * additionaldistaceprice;
            }
            return firstDistanceBlockPrice + additionalDistancePriceTotal;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }


    /**
     * Charges only the waiting minutes past the free allowance; there is no base amount, so the
     * result is 0 whenever waiting stays within it. Unlike updateRideInfo, a decimal waiting time
     * such as "12.5" parses here.
     */
    public double getWaitingMinPrice() {
        try {
            float waitingmun = 0;
            float freewainting = 0;
            float additionalWaitingPrice = 0;
            float additionalWaitingPriceTotal = 0;

            if (rideDataModel.getWaiting_time() != null && !rideDataModel.getWaiting_time().equals(""))
                waitingmun = Float.valueOf(rideDataModel.getWaiting_time());

            if (tarriffModel.getFree_waiting_min() != null && !tarriffModel.getFree_waiting_min().equals(""))
                freewainting = Float.valueOf(tarriffModel.getFree_waiting_min());

            if (tarriffModel.getPrice_per_waiting_min() != null && !tarriffModel.getPrice_per_waiting_min().equals(""))
                additionalWaitingPrice = Float.valueOf(tarriffModel.getPrice_per_waiting_min());


            // Converts seconds to minutes before comparing, e.g. 600 s is 10 min; with 3 free
            // minutes at 2 each, (10 - 3) * 2 = 14.
            waitingmun = waitingmun / 60;

            if (waitingmun > freewainting) {
                additionalWaitingPriceTotal = (waitingmun - freewainting) * additionalWaitingPrice;
            }
            return additionalWaitingPriceTotal;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }


    /**
     * Fetches the ride's tariff over HTTP and hands the parsed result to updateRideInfo on the UI
     * thread.
     */
    class GetTarriffActivityTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        /**
         * Carries the response body from doInBackground to onPostExecute; the task's own result
         * value is always null.
         */
        String responseStr;


        /**
         * Runs on the thread that creates the task (the UI thread, from onCreate), so the progress
         * dialog is shown before the request starts.
         */
        public GetTarriffActivityTask() {
            progressDialog = new ProgressDialog(ViewRideInDetailActivity.this);
            progressDialog.setMessage("Please Wait...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;

            try {
                URL url = new URL(WebServices.BASE_URL + "tarriff_list.php");
                connection = (HttpURLConnection) url.openConnection();

                //set header
                connection.setRequestMethod("POST");

                //set prams
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                List<Pair<String, String>> params_request = new ArrayList<>();
                // The only request parameter is the ride's tariff id, sent as the POST body built
                // by Configs.getQuery.
                params_request.add(new Pair<String, String>("tarriff_id", String.valueOf(rideDataModel.getTariff_id())));
                // fire the request
                System.out.println(url + Configs.getQuery(params_request));
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(Configs.getQuery(params_request));
                wr.flush();
                wr.close();


                //get the response
                BufferedInputStream in = null;
                // Status codes of 400 and above are read from the error stream, so the server's
                // error body is still captured in responseStr.
                if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    in = new BufferedInputStream(connection.getErrorStream());
                } else {
                    in = new BufferedInputStream(connection.getInputStream());
                }

                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                String line;
                StringBuffer response = new StringBuffer();
                // readLine drops line endings, so each line is re-joined with a carriage return.
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();
                responseStr = response.toString();
                //print the response
                Log.d("Login data::::", responseStr);
                System.out.println("Login data::::" + responseStr);

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // In finally, so the dialog is dismissed and the connection closed whether the
                // request succeeds or fails.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (connection != null)
                    connection.disconnect();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                // If the request failed, responseStr is still null and parsing throws; the catches
                // below absorb that, and the tariff section is never filled.
                JSONObject jobject = new JSONObject(responseStr);
                System.out.println("REsponse on post" + responseStr);
                // optBoolean yields false when "status" is missing, so such a reply is ignored
                // like a failed one.
                boolean status = jobject.optBoolean("status");
                if (status) {

                    JSONArray data = jobject.optJSONArray("data");
                    if (data != null && data.length() > 0) {


                        // Only the first tariff in the array is used, and the screen is filled
                        // only once it is set.
                        tarriffModel = new TarriffModel(data.optJSONObject(0).toString());
                        updateRideInfo();

                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }
}
