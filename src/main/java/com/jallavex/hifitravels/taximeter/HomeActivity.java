/*
 * Runs the driver's main screen. It hosts the meter fragment, asks for location permission before
 * starting the meter's two services, and exposes itself through a static field so the meter
 * service can push refreshes. The options menu opens the driver's other screens, lists ride
 * requests from the server, and switches online mode. The online flag "isdonline" in the
 * CRUZER_PREF preferences is shared by onCreate, the menu title, setDriverMode and logOut. It
 * changes only after the server confirms the change, and logging out first goes offline through
 * the same path.
 */
package com.jallavex.hifitravels.taximeter;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.ChangePasswordActivity;
import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.LoginActivity;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.driver.RequestedUserActivity;
import com.jallavex.hifitravels.driver.UpdateDriverProfile;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.fragments.InfoFragment;
import com.jallavex.hifitravels.taximeter.models.UserProfile;
import com.jallavex.hifitravels.taximeter.services.LocationUpdaterService;
import com.jallavex.hifitravels.taximeter.services.TrackingLocationService;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;
import com.jallavex.hifitravels.videocalling.services.CallService;
import com.jallavex.hifitravels.videocalling.utils.UsersUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The driver's home: the meter (InfoFragment) fills the screen, and the options menu opens the
 * driver's other screens. It starts the meter's services once the location permission has been
 * answered, and the meter service refreshes it every second through updateWaitingTimeInfo.
 */
public class HomeActivity extends BaseActivity {

    /**
     * Set in onCreate and cleared in onDestroy. Callers from other components must expect null
     * whenever no home screen exists.
     */
    public static HomeActivity homeActivity;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the location request made
     * in onCreate.
     */
    static final int REQUEST_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        homeActivity = this;

        // Added only on first creation; after a recreation the fragment manager has already
        // restored the InfoFragment into the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.infoContainer, new InfoFragment()).commit();
        }

        // The services only look for the permission when they start listening, so they start
        // after it has been asked for.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startMeterServices();
        } else {
            // Fine and coarse location are asked for together. The answer arrives in
            // onRequestPermissionsResult with REQUEST_LOCATION.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }

        // A driver who was online keeps reporting the position.
        if (getSharedPreferences("CRUZER_PREF", MODE_PRIVATE).getBoolean("isdonline", false)) {
            // This is the driver package's LocationUpdaterService, which is separate from the
            // taximeter one started in startMeterServices.
            startService(new Intent(this, com.jallavex.hifitravels.driver.LocationUpdaterService.class));
        }

        // The driver signs up or in to the call service as the passenger's home does.
        if (Configs.isVoipEnable) {
            signinQuickblox();
        }
    }

    /**
     * Also started without the permission: the meter still counts waiting time and price.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            // The grant results are not checked, so the services start whether the driver allowed
            // or denied.
            startMeterServices();
        }
    }

    /**
     * startService on a service that is already running only delivers another start command, so
     * calling this twice does not create a second instance.
     */
    void startMeterServices() {
        startService(new Intent(this, TrackingLocationService.class));
        startService(new Intent(this, LocationUpdaterService.class));
    }

    @Override
    protected void onDestroy() {
        // The static is cleared only while it still points here, so a newer HomeActivity that has
        // already registered itself is not wiped.
        if (homeActivity == this) {
            homeActivity = null;
        }
        super.onDestroy();
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    /**
     * Refreshes the meter when the container holds the InfoFragment, and otherwise does nothing.
     */
    public void updateWaitingTimeInfo() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.infoContainer);
        if (f instanceof InfoFragment) {
            ((InfoFragment) f).updateRideInfo();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.home_action_online);
        if (item != null) {
            // The title follows the stored flag. invalidateOptionsMenu after a confirmed mode
            // change makes this run again.
            item.setTitle(isDriverOnline() ? R.string.meter_go_offline : R.string.meter_go_online);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.home_action_requests) {
            getRideRequests();
        } else if (id == R.id.home_action_profile) {
            openScreen(UpdateDriverProfile.class);
        } else if (id == R.id.home_action_online) {
            // Sends the opposite of the stored mode. The flag and the menu title change only once
            // the server agrees.
            setDriverMode(!isDriverOnline(), false);
        } else if (id == R.id.home_action_tariffs) {
            openScreen(AddOrEditTarriff.class);
        } else if (id == R.id.home_action_history) {
            openScreen(RideHistory.class);
        } else if (id == R.id.home_action_ride_code) {
            openScreen(MeterLoginActivity.class);
        } else if (id == R.id.home_action_navigation) {
            openScreen(MapActivity.class);
        } else if (id == R.id.home_action_settings) {
            openScreen(SettingActivity.class);
        } else if (id == R.id.home_action_password) {
            openScreen(ChangePasswordActivity.class);
        } else if (id == R.id.home_action_about) {
            new AboutDialog(this).show();
        } else if (id == R.id.home_action_logout) {
            logOut();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    void openScreen(Class<?> screen) {
        startActivity(new Intent(this, screen));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    boolean isDriverOnline() {
        return getSharedPreferences("CRUZER_PREF", MODE_PRIVATE).getBoolean("isdonline", false);
    }

    /**
     * Lists the driver's ride requests; picking one opens it in RequestedUserActivity.
     */
    void getRideRequests() {
        // With no stored user the menu item silently does nothing.
        UserProfile userProfile = PrefUtils.getCurrentUser(this);
        if (userProfile == null) {
            return;
        }
        if (!ConnectivityReceiver.isConnected()) {
            Toast.makeText(this, "Sorry! Not connected to internet", Toast.LENGTH_SHORT).show();
            return;
        }
        Ion.with(this)
                .load(WebServices.getRidesUrl)
                .setBodyParameter("user_email", userProfile.getEmail())
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Only a null result shows the retry message; the exception itself is not
                // inspected.
                if (result == null) {
                    Toast.makeText(HomeActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                } else {
                    showRideRequests(result);
                }
            }
        });
    }

    /**
     * Each request becomes a map of all its fields as strings, the form RequestedUserActivity
     * reads.
     */
    void showRideRequests(String result) {
        final ArrayList<HashMap<String, String>> requests = new ArrayList<>();
        try {
            JSONObject jobj = new JSONObject(result);
            // A success other than 1, or a parse error, leaves the list empty. The driver then
            // sees the "no requests" toast, the same as for a real empty list. An error partway
            // through the array keeps the entries read before it.
            if (jobj.getInt("success") == 1) {
                JSONArray jAr = jobj.getJSONArray("ridelist");
                for (int i = 0; i < jAr.length(); i++) {
                    JSONObject job = jAr.getJSONObject(i);
                    HashMap<String, String> request = new HashMap<>();
                    Iterator<String> keys = job.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        request.put(key, job.optString(key));
                    }
                    requests.add(request);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (requests.size() == 0) {
            Toast.makeText(this, R.string.meter_no_requests, Toast.LENGTH_SHORT).show();
            return;
        }
        String[] labels = new String[requests.size()];
        for (int i = 0; i < requests.size(); i++) {
            // The label has the name and state on one line and the location on the next. For
            // example, accept "2" gives "name (Completed)". A missing key concatenates as the text
            // "null".
            labels[i] = requests.get(i).get("name") + " (" + requestState(requests.get(i).get("accept")) + ")\n"
                    + requests.get(i).get("location");
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.meter_ride_requests)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen request is handed over through a static field, not the
                        // Intent. It is set before startActivity so the new screen finds it.
                        RequestedUserActivity.request = requests.get(which);
                        startActivity(new Intent(HomeActivity.this, RequestedUserActivity.class));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The request's accept code as RequestedUserActivity treats it.
     */
    public static String requestState(String accept) {
        // Any other code, including null or "0", counts as Pending.
        if ("1".equals(accept)) {
            return "Accepted";
        } else if ("2".equals(accept)) {
            return "Completed";
        } else if ("3".equals(accept)) {
            return "Cancelled";
        }
        return "Pending";
    }

    /**
     * Reports the mode to the server; when it agrees, the mode is kept and an online driver's
     * position reporting starts. driver.LocationUpdaterService restarts itself when stopped, so
     * going offline only clears isdonline, which it checks before every report.
     */
    void setDriverMode(final boolean online, final boolean thenLogOut) {
        // Offline, nothing is sent and the stored mode stays as it was.
        if (!ConnectivityReceiver.isConnected()) {
            Toast.makeText(this, "Sorry! Not connected to internet", Toast.LENGTH_SHORT).show();
            return;
        }
        // The server identifies the driver by the stored login email, which is an empty string if
        // none is stored.
        final SharedPreferences driverOptions = getSharedPreferences("CRUZER_PREF", MODE_PRIVATE);
        Ion.with(this)
                .load(WebServices.driverModeOnOfflineUrl)
                .setBodyParameter("email", driverOptions.getString("loginemail", ""))
                .setBodyParameter("mode", online ? "1" : "0")
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                try {
                    // Any failure, meaning a null result, success not 1 or unparsable JSON, falls
                    // through to the retry toast with the flag unchanged.
                    if (result != null && new JSONObject(result).getInt("success") == 1) {
                        driverOptions.edit().putBoolean("isdonline", online).commit();
                        if (online) {
                            startService(new Intent(HomeActivity.this, com.jallavex.hifitravels.driver.LocationUpdaterService.class));
                        }
                        Toast.makeText(HomeActivity.this, online ? R.string.meter_now_online : R.string.meter_now_offline, Toast.LENGTH_SHORT).show();
                        invalidateOptionsMenu();
                        if (thenLogOut) {
                            // The flag is now false, so this second logOut call skips going
                            // offline and clears the session. If the server refuses, the driver
                            // stays logged in and online.
                            logOut();
                        }
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Toast.makeText(HomeActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** An online driver goes offline first, as through the menu's "Go offline". */
    void logOut() {
        if (isDriverOnline()) {
            setDriverMode(false, true);
            // The session is cleared later, in setDriverMode's callback, only after the server has
            // confirmed offline mode.
            return;
        }
        // Removes the stored credentials and resets "type" to false.
        getSharedPreferences("CRUZER_PREF", MODE_PRIVATE).edit()
                .remove("loginemail").remove("loginpass").putBoolean("type", false).commit();
        // The call service logs out and forgets the call user, as the passenger's log out does.
        CallService.logout(this);
        UsersUtils.removeUserData(getApplicationContext());
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing keeps Back from returning to the driver's home after logging out.
        finish();
    }
}
