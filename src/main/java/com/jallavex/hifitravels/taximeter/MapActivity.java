/*
 * Shows a map whose display type is picked from the options menu, and two buttons that open a
 * route in the Google Maps app. A click stores the device position in sourceAddress and calls
 * getRideRequestDriver. That method posts the stored user's email to the server, and its callback
 * hands the reply to handleResponseRides. handleResponseRides takes the first accepted ride, fills
 * destAddress, falls back to fixed coordinates for any empty address, then starts the maps intent.
 * Both fields are shared between the click handler and the later callback, so each click
 * overwrites them.
 */
package com.jallavex.hifitravels.taximeter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.fragments.CustomMapFragment;
import com.jallavex.hifitravels.taximeter.models.UserProfile;
import com.jallavex.hifitravels.taximeter.services.LocationData;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapActivity extends AppCompatActivity {

	private Toolbar toolbar;
	private CustomMapFragment mapFragment;
	ImageView imgVoiceNavigation,imgPickVoiceNavigation;
    /**
     * Set anew on each click: the source from the device position, or empty when it can't be read,
     * and the destination from the response, or empty when it has no accepted ride.
     */
    String sourceAddress = "";
    String destAddress = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while this activity is visible, so the map stays up during a ride.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_map);

		toolbar =  (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The menu handler later calls setMapType on this same fragment instance.
		mapFragment = new CustomMapFragment();

		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.mapContainer, mapFragment)
				.commit();

		// Both buttons run the same steps and differ only in the flag they pass: this one routes
		// to the ride's drop location, and the other routes to the ride's latitude and longitude.
		imgVoiceNavigation=(ImageView)findViewById(R.id.imgVoiceNavigation);
		imgPickVoiceNavigation=(ImageView)findViewById(R.id.imgPickVoiceNavigation);
		imgVoiceNavigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // If the current location is unavailable, sourceAddress is emptied, and the request
                // still runs.
                try {
                    sourceAddress = LocationData.getInstance().getCurrentLocation().getLatitude()+","+LocationData.getInstance().getCurrentLocation().getLongitude();

                }catch(Exception e){
                    e.printStackTrace();
                    sourceAddress = "";
                }finally {
                    getRideRequestDriver(true);
                }
			}
		});

		imgPickVoiceNavigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					sourceAddress = LocationData.getInstance().getCurrentLocation().getLatitude()+","+LocationData.getInstance().getCurrentLocation().getLongitude();

				}catch(Exception e){
					e.printStackTrace();
					sourceAddress = "";
				}finally {
					getRideRequestDriver(false);
				}
			}
		});


	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		int id = item.getItemId();

		// Each map id sets the type and reports the event as handled. Any other item, such as the
		// up arrow, goes to the superclass.
		switch(id){
			case R.id.map_action_normal:
				mapFragment.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;

			case R.id.map_action_satellite:
				mapFragment.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				break;

			case R.id.map_action_hybrid:
				mapFragment.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;

			case R.id.map_action_terrain:
				mapFragment.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				break;

			case R.id.map_action_none:
				mapFragment.setMapType(GoogleMap.MAP_TYPE_NONE);
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	/**
	 * Does nothing when no user is stored. The callback ignores the exception and acts only on a
	 * non-null body, so a failed request opens no route at all.
	 */
	public void getRideRequestDriver(final boolean isdestination) {
		UserProfile userProfile = PrefUtils.getCurrentUser(this);
		if (userProfile != null) {
			Ion.with(this)
					.load(WebServices.BASE_URL + "requested-rides-list.php")
					.setBodyParameter("user_email", userProfile.getEmail())
					.asString().setCallback(new FutureCallback<String>() {
				@Override
				public void onCompleted(Exception e, String result) {
					if (result != null) {
						handleResponseRides(result,isdestination);
					}
				}
			});

		}

	}

	/**
	 * destAddress is cleared first so a value from an earlier click can't leak into this route. A
	 * reply such as
	 * {"success":1,"ridelist":[{"accept":"1","droplocation":"...","latitude":"6.9","longitude":"79.8"}]}
	 * yields one accepted ride. The getInt and getString calls throw on missing keys, and the
	 * finally block still launches the map in that case.
	 */
	public void handleResponseRides(String result, boolean isdestination) {
		destAddress = "";
		try {
			Log.v("result",result);
			JSONObject jobj = new JSONObject(result);
			if (jobj.getInt("success") == 1) {
				JSONArray jAr = jobj.getJSONArray("ridelist");
				for(int i =0;i<jAr.length();i++) {
					JSONObject job = jAr.getJSONObject(i);
					// Only the first ride with accept "1" is used, because of the break below.
					if (job.getString("accept").equals("1")) {
						if(isdestination){
							destAddress = job.optString("droplocation");
						}else {
							destAddress = job.optString("latitude") + "," + job.optString("longitude");
						}
						// When the device position was unavailable, the source becomes the ride's
						// own coordinates. With the flag false, source and destination are then
						// the same, for example both "6.9,79.8".
						if(sourceAddress==null || sourceAddress.equals("")) {
							sourceAddress = job.optString("latitude") + "," + job.optString("longitude");
						}
						break;
					}
				}
			}
		}catch (Exception ee){
			ee.printStackTrace();
		}finally {
			// Fall back to a fixed default position when no address is known
			if(sourceAddress==null || sourceAddress.equals(""))
				sourceAddress = "6.928740,79.843240";
			if(destAddress==null || destAddress.equals(""))
				destAddress = "6.928740,79.843240";
			// For example, saddr=12.5,80.1&daddr=12.6,80.2 gives the route between two "lat,lng"
			// pairs. An address is sent encoded, e.g. "A & B" as A%20%26%20B.
			String uri = "http://maps.google.com/maps?saddr="+Uri.encode(sourceAddress, ",")+"&daddr="+Uri.encode(destAddress, ",");
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			// Restricts the intent to the Google Maps app. If that app is not installed,
			// startActivity throws ActivityNotFoundException.
			intent.setPackage("com.google.android.apps.maps");
			startActivity(intent);
		}
	}

}
