/*
 * Lets a user pick a vehicle model from a spinner and lists the packages the server returns for
 * that model, each with a button that opens booking. onCreate fills the spinner from the shared
 * Configs.vehicle_models_arrayList, and each selection posts that model's id to
 * WebServices.list_packages through Ion. The response callback rebuilds packageModelsArrayList,
 * which PackageListADapter reads for both its item count and its rows. It then either attaches a
 * fresh adapter or shows the empty-state text. Tapping a package's button starts BookLaterActivity
 * with that package and closes this screen.
 */
package com.jallavex.hifitravels.customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;
import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.io.WebServices;

import java.util.ArrayList;

public class PackagesActivity extends BaseActivity {

    Spinner spnVehicleType;
    CustomAdapter adapter;
    RecyclerView recyclerViewPackage;
    TextView txtNoPackageFound;
    /**
     * Replaced with a new list on every non-null response; PackageListADapter reads this field
     * directly, so it must be filled before an adapter is attached.
     */
    ArrayList<PackageModel> packageModelsArrayList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.packages_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // Tints the support library's back arrow white; SRC_ATOP keeps the icon's shape and
            // paints its opaque pixels in the filter colour.
            final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            upArrow.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }

        spnVehicleType = (Spinner) findViewById(R.id.spnVehicleType);
        recyclerViewPackage = (RecyclerView) findViewById(R.id.recyclerViewPackage);
        txtNoPackageFound = (TextView) findViewById(R.id.txtNoPackageFound);

        // The spinner and the selection listener both index Configs.vehicle_models_arrayList, so a
        // spinner position maps to the entry at the same index in that list.
        adapter = new CustomAdapter(PackagesActivity.this, R.layout.vehicle_model_item, Configs.vehicle_models_arrayList);
        spnVehicleType.setAdapter(adapter);

        spnVehicleType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                // A Spinner also reports its initial selection, so this starts the first load too.
                // The id is sent as text, e.g. an id of 3 is posted as "3".
                getPackageListing(String.valueOf(Configs.vehicle_models_arrayList.get(position).getId()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    /**
     * Loads the packages offered for the given vehicle id.
     */
    public void getPackageListing(String vehicleId) {
        // Each selection starts its own request, and each response replaces the list and the
        // adapter in turn.
        Ion.with(this)
                .load(WebServices.list_packages)
                .setBodyParameter("vehicle_id", vehicleId)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject resultObj) {
                // A null result leaves the list and the views as they were; the exception e is not
                // inspected.
                if (resultObj != null) {
                    Log.v("package", resultObj.toString());
                    // Each response gets a new list, so packages for an earlier vehicle never
                    // carry over.
                    packageModelsArrayList = new ArrayList<>();
                    // A false status skips parsing and leaves the list empty, so the finally block
                    // shows the no-package text.
                    boolean status = resultObj.get("status").getAsBoolean();
                    try {
                        if (status) {
                            JsonArray resultArray = resultObj.get("data").getAsJsonArray();
                            for (int i = 0; i < resultArray.size(); i++) {
                                JsonObject packageObj = resultArray.get(i).getAsJsonObject();
                                // Each package is handed to PackageModel as its JSON text.
                                PackageModel dataModel = new PackageModel(packageObj.toString());
                                packageModelsArrayList.add(dataModel);
                            }
                        }
                    } catch (Exception ep) {
                        // A failure partway through keeps the items already added, and the finally
                        // block still shows them. For example, a failure at the third item leaves
                        // two cards.
                        ep.printStackTrace();
                    } finally {
                        // Runs after both a normal parse and a parse error, so the visible state
                        // always matches whatever the list holds.
                        if (packageModelsArrayList != null && packageModelsArrayList.size() > 0) {
                            txtNoPackageFound.setVisibility(View.GONE);
                            recyclerViewPackage.setVisibility(View.VISIBLE);
                            // The layout manager and a new adapter are attached on every load, so
                            // the RecyclerView picks up the list that was just built.
                            recyclerViewPackage.setLayoutManager(new LinearLayoutManager(PackagesActivity.this));
                            recyclerViewPackage.setHasFixedSize(true);
                            recyclerViewPackage.setAdapter(new PackageListADapter());
                        } else {
                            txtNoPackageFound.setVisibility(View.VISIBLE);
                            recyclerViewPackage.setVisibility(View.GONE);
                        }
                    }
                }
            }

        });
    }

    /**
     * Spinner adapter that renders each vehicle model as a name and icon row, both in the closed
     * spinner and in its dropdown. Entries are read back from data and cast to VehicleModel.
     */
    class CustomAdapter extends ArrayAdapter<String> {

        /**
         * Holds the model for the row being built and is overwritten on each getCustomView call.
         */
        VehicleModel tempValues = null;
        LayoutInflater inflater;
        public Resources res;
        private Activity activity;
        private ArrayList data;

        public CustomAdapter(
                Activity activitySpinner,
                int textViewResourceId,
                ArrayList objects) {
            super(activitySpinner, textViewResourceId, objects);

            /********** Take passed values **********/
            activity = activitySpinner;
            // The same list given to the superclass; getCustomView indexes it by position.
            data = objects;

            /***********  Layout inflater for the row layout **********************/
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        // This funtion called for each row ( Called data.size() times )
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed spinner shows the same name and icon row as the dropdown entries.
            return getCustomView(position, convertView, parent);
        }

        // This funtion called for each row ( Called data.size() times )
        public View getCustomView(final int position, View convertView, ViewGroup parent) {

            /********** Inflate vehicle_model_item.xml file for each row ************/
            View row = inflater.inflate(R.layout.vehicle_model_item, parent, false);

            /***** Get each Model object from Arraylist ********/
            tempValues = null;
            // The cast assumes every list entry is a VehicleModel.
            tempValues = (VehicleModel) data.get(position);

            TextView label = (TextView) row.findViewById(R.id.txtModelName);
            ImageView companyLogo = (ImageView) row.findViewById(R.id.vehicleModel);

            // Set values for spinner each row
            label.setText(tempValues.getName());

            // A bitmap the model already holds is shown directly. Otherwise Picasso loads the icon
            // from WebServices.BASE_URL joined straight onto the model's icon path, with no
            // separator added here.
            if (tempValues.getAvilableBmp() != null) {
                companyLogo.setImageBitmap(tempValues.getAvilableBmp());
            } else {
                Picasso.with(activity)
                        .load(WebServices.BASE_URL + Configs.vehicle_models_arrayList.get(position).getAvailable_icon())
                        .into(companyLogo);
            }
            return row;
        }
    }

    /**
     * Binds packageModelsArrayList into package cards; both the count and each row come from the
     * field at the moment they are read.
     */
    class PackageListADapter extends RecyclerView.Adapter<PackageListADapter.MyViewHolder> {
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.package_list_item, parent, false);

            return new MyViewHolder(itemView);

        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {

            final PackageModel packageModel = packageModelsArrayList.get(position);

            holder.txtPackageName.setText("Package Name : " + packageModel.getPackage_name());
            // These two rows go through Configs.fromHtml for their <sup> markup; the other rows
            // are plain concatenated text.
            holder.txtPrice.setText(Configs.fromHtml("Price for 1<sup>st</sup> km block : " + packageModel.getPrice()));
            holder.txtAddiKmPrice.setText("Price per additional km : " + packageModel.getAdditional_km_price());
            holder.txtAddMinPrice.setText("Price per additional minute : " + packageModel.getAdditional_minute_price());
            holder.txtTime.setText("Allocated Ride Time : " + packageModel.getTime());
            holder.txtKm.setText(Configs.fromHtml("1<sup>st</sup> km block : " + packageModel.getKm()));
            holder.txtRemark.setText("Remarks : " + packageModel.getRemark());
            // position is captured when the row is bound, and the click looks the package up by
            // that index in the current list.
            holder.bookPackage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PackagesActivity.this, BookLaterActivity.class);
                    // The chosen PackageModel is passed to BookLaterActivity under the key "book".
                    intent.putExtra("book", packageModelsArrayList.get(position));
                    startActivity(intent);
                    // finish() removes this screen, so leaving the booking screen does not come
                    // back here.
                    finish();
                }
            });

        }

        @Override
        public int getItemCount() {
            return packageModelsArrayList.size();
        }

        /**
         * Finds the card's views once when the holder is created, so binding only sets text and
         * the click listener.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView txtPackageName, txtPrice, txtKm, txtTime, txtAddiKmPrice, txtAddMinPrice, txtRemark;
            Button bookPackage;

            public MyViewHolder(View view) {
                super(view);
                txtPackageName = (TextView) view.findViewById(R.id.txtPackageName);
                txtPrice = (TextView) view.findViewById(R.id.txtPrice);
                txtKm = (TextView) view.findViewById(R.id.txtKm);
                txtTime = (TextView) view.findViewById(R.id.txtTime);
                txtAddiKmPrice = (TextView) view.findViewById(R.id.txtAddiKmPrice);
                txtAddMinPrice = (TextView) view.findViewById(R.id.txtAddMinPrice);
                bookPackage = (Button) view.findViewById(R.id.bookPackage);
                txtRemark = (TextView) view.findViewById(R.id.txtRemark);

            }
        }
    }


}
