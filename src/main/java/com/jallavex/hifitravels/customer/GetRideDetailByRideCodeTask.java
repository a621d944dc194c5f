package com.jallavex.hifitravels.customer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.util.PostRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Looks up a ride by its code and stores it in ViewRideInfoActivity.RIDE_MODEL. From the passenger
 * home (PassengerSplashActivity) it answers with setResponseAfter: "" opens the ride, any other
 * text is the error to show. From ViewRideInfoActivity (polling) it refreshes the screen with
 * updateRideInfo and stays silent on errors.
 */
public class GetRideDetailByRideCodeTask extends AsyncTask<String, String, String> {
	Activity mContext;
	ProgressDialog progressDialog;
	String responseStr;

	/**
	 * context is a PassengerSplashActivity or a ViewRideInfoActivity. The wait dialog is shown only
	 * for the passenger home, so create the task on the UI thread.
	 */
	public GetRideDetailByRideCodeTask(Activity context) {
		mContext = context;
		if (context instanceof PassengerSplashActivity) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Please Wait...");
			progressDialog.show();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			List<Pair<String, String>> requestParams = new ArrayList<>();
			requestParams.add(new Pair<>("ride_code", params[0]));
			responseStr = PostRequest.send("ride_code_list.php", requestParams);
			Log.d("Ride data::::", responseStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		// Stays set when the ride was found; any other end leaves RIDE_MODEL as it was.
		String message = mContext.getString(R.string.try_agin);
		try {
			JSONObject jobject = new JSONObject(responseStr);
			if (jobject.optBoolean("status")) {
				JSONObject data = jobject.optJSONObject("data");
				if (data != null && data.length() > 0) {
					ViewRideInfoActivity.RIDE_MODEL = new RideDataModel(data.toString());
					message = "";
				}
			} else {
				// On failure the status holds the error text.
				message = jobject.optString("status");
			}
		} catch (Exception e) {
			// No reply (responseStr null) or not JSON.
			e.printStackTrace();
		}

		try {
			if (mContext instanceof PassengerSplashActivity) {
				((PassengerSplashActivity) mContext).setResponseAfter(message);
			} else if (mContext instanceof ViewRideInfoActivity && message.equals("")) {
				((ViewRideInfoActivity) mContext).updateRideInfo();
			}
		} catch (Exception e) {
			// updateRideInfo throws while the tariff or the map is not ready yet; the next poll
			// or the tariff task shows it.
			e.printStackTrace();
		}
	}

}
