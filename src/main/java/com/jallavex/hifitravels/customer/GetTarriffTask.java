package com.jallavex.hifitravels.customer;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.util.PostRequest;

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
		try {
			List<Pair<String, String>> requestParams = new ArrayList<>();
			requestParams.add(new Pair<>("tarriff_id", params[0]));
			responseStr = PostRequest.send("tarriff_list.php", requestParams);
			Log.d("Tariff data::::", responseStr);
		} catch (Exception e) {
			e.printStackTrace();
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
