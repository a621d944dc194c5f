package com.jallavex.hifitravels.customer;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.io.WebServices;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the tariff of the ride shown in ViewRideInfoActivity (execute(tariffId)), stores the
 * first entry in ViewRideInfoActivity.TARIFF_MODEL and refreshes the screen.
 */
public class GetTarriffTask extends AsyncTask<String, String, String> {
	ViewRideInfoActivity mContext;
	String responseStr;

	public GetTarriffTask(ViewRideInfoActivity context) {
		mContext = context;
	}

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(WebServices.BASE_URL + "tarriff_list.php");
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			List<Pair<String, String>> requestParams = new ArrayList<>();
			requestParams.add(new Pair<>("tarriff_id", params[0]));
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			wr.writeBytes(Configs.getQuery(requestParams));
			wr.flush();
			wr.close();

			BufferedInputStream in;
			if (urlConnection.getResponseCode() >= 400) {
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
			Log.d("Tariff data::::", responseStr);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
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
			// A failed request (responseStr null) or an empty list leaves TARIFF_MODEL as it was.
			JSONObject jobject = new JSONObject(responseStr);
			if (jobject.optBoolean("status")) {
				JSONArray data = jobject.optJSONArray("data");
				if (data != null && data.length() > 0) {
					ViewRideInfoActivity.TARIFF_MODEL = new TarriffModel(data.optJSONObject(0).toString());
					mContext.updateRideInfo();
				}
			}
		} catch (Exception e) {
			// Also what updateRideInfo throws before the map is ready.
			e.printStackTrace();
		}
	}

}
