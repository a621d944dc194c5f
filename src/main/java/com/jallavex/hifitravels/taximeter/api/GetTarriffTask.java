/*
 * Fetches the tariff for the stored ride's tariff_id and the user's vehicle and saves the first
 * entry in preferences. It shows no dialog and uses the application context, so it can run without
 * an activity. If a ViewRide is open, its waiting-time display is refreshed. Failures are only
 * logged and leave the stored tariff unchanged.
 */
package com.jallavex.hifitravels.taximeter.api;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.MyApplication;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.ViewRide;
import com.jallavex.hifitravels.taximeter.models.RideDataModel;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTarriffTask extends AsyncTask<String, String, String> {
	/**
	 * Raw reply, set in doInBackground and read in onPostExecute; null if the request threw.
	 */
	String responseStr;

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection urlConnection = null;
		try {
			String strURL = WebServices.BASE_URL + "tarriff_list.php";
			URL url = new URL(strURL);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setUseCaches (false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);



			List<Pair<String,String>> requestParams = new ArrayList<>();
			// The ride and user are read when the task runs, so both must already be saved.
			// Callers save the ride just before starting this task.
			RideDataModel dataModel = PrefUtils.getCurrentRideData(MyApplication.getInstance().getApplicationContext());
			requestParams.add(new Pair<>("tarriff_id", String.valueOf(dataModel.getTariff_id())));
			UserProfile userProfile = PrefUtils.getCurrentUser(MyApplication.getInstance().getApplicationContext());
			requestParams.add(new Pair<>("vehical_id", String.valueOf(userProfile.getVehical_id())));
			// Prints the endpoint followed by the query it is about to post.
			System.out.println(url+ Configs.getQuery(requestParams));
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream ());


			wr.writeBytes(Configs.getQuery(requestParams));
			wr.flush();
			wr.close();
			// Get response
			BufferedInputStream in;
			// Error replies (400 and up) are read from the error stream so their body still
			// reaches responseStr.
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

			responseStr = response.toString();
			Log.d("Login data::::", responseStr);
			System.out.println("Login data::::" + responseStr);

		} catch (Exception e) {
			e.printStackTrace();
			// Logs errors
		}finally {

			// Unlike the other tasks, there is no dialog to dismiss here; only the connection is
			// released.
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

			// A null responseStr makes parsing fail into the catch blocks, so the stored tariff is
			// not replaced.
			JSONObject jobject = new JSONObject(responseStr);
			System.out.println("REsponse on post" + responseStr);
			boolean status = jobject.optBoolean("status");
			if (status) {
				JSONArray data = jobject.optJSONArray("data");
				// Only the first element is used; any further tariffs in the array are ignored.
				if (data != null && data.length() > 0) {
					TarriffModel tarriffModel = new TarriffModel(
							data.optJSONObject(0).toString());

					PrefUtils.setCurrentTarriff(tarriffModel, MyApplication.getInstance().getApplicationContext());
					// viewrideActivity is a static reference. When it is null, the tariff is still
					// saved but no screen is refreshed.
					if(ViewRide.viewrideActivity != null){
						ViewRide.viewrideActivity.updateWaitingTimeInfo();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
