/*
 * Shows the passenger's ride requests in a two-line list, reloading them from getUserRidesUrl for
 * the current user in every onResume, so the list is fresh after returning from the details
 * screen. Each ride is flattened into a map of texts; a tap hands that map to
 * UserRequestDetailsActivity through its static request field before starting it. The callback
 * refills the same list the adapter shows and shows txtNoRides when it is empty.
 */
package com.jallavex.hifitravels.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.HomeActivity;
import com.jallavex.hifitravels.util.AppDialog;
import com.jallavex.hifitravels.util.UserInfo;
import com.jallavex.hifitravels.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The passenger's ride requests, newest as the server orders them. A tap fills
 * UserRequestDetailsActivity.request and opens it; the list reloads on every return.
 */
public class UserRequestActivity extends BaseActivity {

    /**
     * The adapter's backing list; positions here match the rows, which the click handler relies
     * on.
     */
    ArrayList<HashMap<String, String>> rides = new ArrayList<>();
    ArrayAdapter<HashMap<String, String>> adapter;
    TextView txtNoRides;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_request);
        showBackNevigation();
        txtNoRides = (TextView) findViewById(R.id.txtNoRides);
        ListView rideList = (ListView) findViewById(R.id.rideList);
        adapter = new ArrayAdapter<HashMap<String, String>>(this, android.R.layout.simple_list_item_2, android.R.id.text1, rides) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // A key missing from a ride makes get return null, which string concatenation
                // prints as "null"; the accept value goes to HomeActivity.requestState as text.
                HashMap<String, String> ride = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(ride.get("driver_name") + " - " + HomeActivity.requestState(ride.get("accept")));
                ((TextView) view.findViewById(android.R.id.text2)).setText(ride.get("location") + " -> " + ride.get("drop_location_text"));
                return view;
            }
        };
        rideList.setAdapter(adapter);
        rideList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set before startActivity so the details screen finds this ride there; the map
                // itself is shared, not copied.
                UserRequestDetailsActivity.request = rides.get(position);
                startActivity(new Intent(UserRequestActivity.this, UserRequestDetailsActivity.class));
            }
        });
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Util.isConnectingToInternet(this)) {
            // Runs on first show as well as on each return, since onResume follows onCreate.
            getRides();
        } else {
            Util.showNoInternetDialog(this);
        }
    }

    void getRides() {
        AppDialog.getInstance().showDialog(this);
        Ion.with(this)
                .load(WebServices.getUserRidesUrl)
                .setBodyParameter("user_id", UserInfo.getId())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        AppDialog.getInstance().dismissDialog();
                        if (result == null) {
                            Toast.makeText(UserRequestActivity.this, getString(R.string.try_agin), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Cleared first because onResume reloads every time; without it each
                        // return would append the rides again.
                        rides.clear();
                        // Only success 1 fills the list; any other value leaves it empty and shows
                        // txtNoRides.
                        if (result.get("success").getAsInt() == 1) {
                            JsonArray ridelist = result.get("ridelist").getAsJsonArray();
                            for (int i = 0; i < ridelist.size(); i++) {
                                // Every value as text, as UserRequestDetailsActivity reads them;
                                // a null becomes "".
                                HashMap<String, String> ride = new HashMap<>();
                                for (Map.Entry<String, JsonElement> entry : ridelist.get(i).getAsJsonObject().entrySet()) {
                                    // Each value must be a primitive or null: a JSON number 3
                                    // becomes "3", true becomes "true", and a nested object or
                                    // array makes getAsString throw.
                                    ride.put(entry.getKey(), entry.getValue().isJsonNull() ? "" : entry.getValue().getAsString());
                                }
                                rides.add(ride);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        txtNoRides.setVisibility(rides.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }
}
