/*
 * Loads the passenger's saved places from favorite_location_list into a two-line list and lets
 * each be removed by its id. The ArrayAdapter is built on the locations list itself, so the loader
 * clears and refills that list and then calls notifyDataSetChanged. Tapping a row asks for
 * confirmation; a confirmed remove calls remove_favorite_location and, on success, reloads the
 * whole list instead of editing it in place. Every request shows the AppDialog progress dialog and
 * dismisses it first in its callback.
 */
package com.jallavex.hifitravels.customer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.util.AppDialog;
import com.jallavex.hifitravels.util.UserInfo;
import com.jallavex.hifitravels.util.Util;

import java.util.ArrayList;

/**
 * The places the passenger saved from a ride's details; a tap offers to remove one.
 */
public class FavoriteLocationActivity extends BaseActivity {

    /**
     * Backing list shared with the adapter; it must only be changed together with a
     * notifyDataSetChanged call.
     */
    ArrayList<FavoriteLocationModel> locations = new ArrayList<>();
    ArrayAdapter<FavoriteLocationModel> adapter;
    TextView txtNoFavoriteLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_location);
        showBackNevigation();
        txtNoFavoriteLocation = (TextView) findViewById(R.id.txtNoFavoriteLocation);
        // The stock two-line row is used; text1 is the text view the base class fills with each
        // item's toString.
        adapter = new ArrayAdapter<FavoriteLocationModel>(this, android.R.layout.simple_list_item_2, android.R.id.text1, locations) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView sets text1 from toString, which the next lines overwrite with the
                // description and GPS text.
                View view = super.getView(position, convertView, parent);
                FavoriteLocationModel location = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(location.getDescription());
                ((TextView) view.findViewById(android.R.id.text2)).setText(location.getGps_text());
                return view;
            }
        };
        ListView favoriteLocationList = (ListView) findViewById(R.id.favoriteLocationList);
        favoriteLocationList.setAdapter(adapter);
        favoriteLocationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes the same list the adapter shows, so it picks the tapped
                // entry.
                askToRemove(locations.get(position));
            }
        });
        // Without connectivity the list stays empty and the empty-state text keeps its layout
        // default.
        if (Util.isConnectingToInternet(this)) {
            getFavoriteLocations();
        } else {
            Util.showNoInternetDialog(this);
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    void getFavoriteLocations() {
        AppDialog.getInstance().showDialog(this);
        Ion.with(this)
                .load(WebServices.favorite_location_list)
                .setBodyParameter("user_id", UserInfo.getId())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        AppDialog.getInstance().dismissDialog();
                        // On a failed request the current list is kept, since the return comes
                        // before the clear below.
                        if (result == null) {
                            Toast.makeText(FavoriteLocationActivity.this, getString(R.string.try_agin), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Clearing first means the new data replaces the list instead of being
                        // added to it.
                        locations.clear();
                        // A false status gives an empty list, which shows the no-favorites text.
                        if (result.get("status").getAsBoolean()) {
                            JsonArray data = result.get("data").getAsJsonArray();
                            for (int i = 0; i < data.size(); i++) {
                                // Each entry is mapped field by field by Gson; a fresh Gson object
                                // is created for every row.
                                locations.add(new Gson().fromJson(data.get(i), FavoriteLocationModel.class));
                            }
                        }
                        // Runs on every non-null reply so the list view matches the refilled
                        // locations.
                        adapter.notifyDataSetChanged();
                        txtNoFavoriteLocation.setVisibility(locations.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }

    void askToRemove(final FavoriteLocationModel location) {
        new AlertDialog.Builder(this)
                .setTitle(location.getDescription())
                .setMessage(R.string.favorite_location_remove_msg)
                .setPositiveButton(R.string.favorite_location_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The id is sent as text, since body parameters are strings.
                        removeFavoriteLocation(String.valueOf(location.getId()));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    void removeFavoriteLocation(String id) {
        AppDialog.getInstance().showDialog(this);
        Ion.with(this)
                .load(WebServices.remove_favorite_location)
                .setBodyParameter("id", id)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        AppDialog.getInstance().dismissDialog();
                        // A null reply or a false status both give the retry toast, and the list
                        // is left as it was.
                        if (result != null && result.get("status").getAsBoolean()) {
                            Toast.makeText(FavoriteLocationActivity.this, R.string.favorite_location_removed, Toast.LENGTH_SHORT).show();
                            // Reloading from the server shows the list as stored after the
                            // removal, instead of removing the row locally.
                            getFavoriteLocations();
                        } else {
                            Toast.makeText(FavoriteLocationActivity.this, getString(R.string.try_agin), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
