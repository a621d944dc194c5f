/*
 * Looks up a ride by its code and, on success, resumes it on the meter screen. doInBackground
 * posts the code to the server and keeps the reply in responseStr. onPostExecute stores the ride,
 * its waiting flag and its track, starts the tariff fetch, and replaces the login activity with
 * ViewRide. A false status shows an alert. A failed request or bad JSON is only logged.
 */
package com.jallavex.hifitravels.taximeter.api;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.MeterLoginActivity;
import com.jallavex.hifitravels.taximeter.MyJSON;
import com.jallavex.hifitravels.taximeter.ViewRide;
import com.jallavex.hifitravels.taximeter.models.RideDataModel;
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

public class GetRideDetailByRideCodeTask extends AsyncTask<String, String, String> {
	MeterLoginActivity mContext;
	ProgressDialog progressDialog;
	String responseStr;

	/**
	 * The progress dialog shows as soon as the task is built and closes in the finally of
	 * doInBackground.
	 */
	public GetRideDetailByRideCodeTask(MeterLoginActivity context) {
		mContext = context;
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Please Wait...");
		progressDialog.show();

	}

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection urlConnection = null;
		try {
			String strURL = WebServices.BASE_URL + "ride_code_list.php";
			URL url = new URL(strURL);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setUseCaches (false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);



			List<Pair<String,String>> requestParams = new ArrayList<>();
			// params[0] must hold the ride code, so execute needs at least one argument.
			requestParams.add(new Pair<>("ride_code",params[0]));
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream ());

			wr.writeBytes(Configs.getQuery(requestParams));
			wr.flush();
			wr.close();
			// Get response
			BufferedInputStream in;
			// Error replies (400 and up) are read from the error stream and parsed like normal
			// ones.
			if (urlConnection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
				in = new BufferedInputStream(urlConnection.getErrorStream());
			} else {
				in = new BufferedInputStream(urlConnection.getInputStream());
			}
			BufferedReader rd = new BufferedReader(new InputStreamReader(in));
			String line;
			StringBuffer response = new StringBuffer();
			while ((line = rd.readLine()) != null) {
				response.append(line);
				response.append('\r');
			}
			rd.close();

			// Stays null if the request threw; parsing it below then fails into the catch blocks,
			// so nothing is stored and no alert appears.
			responseStr = response.toString();
			Log.d("Login data::::", responseStr);
			System.out.println("Login data::::" + responseStr);

		} catch (Exception e) {
			e.printStackTrace();
			// Logs errors
		} finally {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			JSONObject jobject = new JSONObject(responseStr);
			System.out.println("REsponse on post" + responseStr);
			boolean status = jobject.optBoolean("status");
			if (status) {
				JSONObject data = jobject.optJSONObject("data");
				JSONObject lat_long = data.optJSONObject("lat_long");
				if (data != null && data.length() > 0) {
					RideDataModel rideDataModel = new RideDataModel(data.toString());
					// The ride is saved before GetTarriffTask starts, because that task reads
					// tariff_id from the stored ride.
					PrefUtils.setCurrentRideData(rideDataModel, mContext);
					// Boolean.parseBoolean yields true only for "true", ignoring case; null or
					// other text gives false.
					PrefUtils.setIsWaiting(Boolean.parseBoolean(rideDataModel.getIsWainting()),mContext);
					// Without lat_long the ride has no track yet, so the stored track is emptied.
					MyJSON.saveData(mContext,lat_long != null ? lat_long.toString() : "");
					new GetTarriffTask().execute();
					Intent inten = new Intent(mContext,ViewRide.class);
					mContext.startActivity(inten);
					// finish removes the login screen from the back stack, so Back from ViewRide
					// does not return to it.
					mContext.finish();
					mContext.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

				}
			} else {
				// The alert's message is the text of the status field itself.
				Configs.showAlertDialog(mContext, "Ride Error", jobject.optString("status"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
