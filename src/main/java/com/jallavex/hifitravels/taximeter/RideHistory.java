/*
 * Shows the user's rides as a vertical list and opens a detail screen for a tapped ride. onCreate
 * keeps the screen on, binds the views, wires the tap and back handlers, and starts
 * GetAllRideByUserIdTask only when connected. setResponse takes a ride list and attaches a fresh
 * adapter. The adapter and the click handler both read rideListItems, so a row's position maps
 * directly to the entry at that index.
 */
package com.jallavex.hifitravels.taximeter;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.taximeter.api.GetAllRideByUserIdTask;
import com.jallavex.hifitravels.taximeter.models.RideDataModel;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;

import java.util.ArrayList;

public class RideHistory extends AppCompatActivity {
    ImageView rippleBack;
    RecyclerView ridelistRecyclerView;
    RideListADapter rideListADapter;
    /**
     * Starts empty, so the list shows nothing until setResponse supplies rides.
     */
    ArrayList<RideDataModel> rideListItems = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ride_history);
        intializeView();

        // The position from the touch helper indexes rideListItems, and the chosen model travels
        // to the detail activity as the "ride_data" extra.
        ridelistRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(RideHistory.this, ridelistRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        Intent intent = new Intent(RideHistory.this, ViewRideInDetailActivity.class);
                        intent.putExtra("ride_data", rideListItems.get(position));
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                })
        );
        rippleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // The transition is set right after finish() so the closing screen uses the back
                // animations.
                overridePendingTransition(R.anim.back_slide_in, R.anim.back_slide_out);
            }
        });

        // Without connectivity an alert is shown and no fetch starts, so the list stays empty.
        if (checkConnection()) {
            new GetAllRideByUserIdTask(RideHistory.this).execute();
        }
    }

    //checkConnection
    private boolean checkConnection() {
        // Shows the alert as a side effect when offline, so callers only need to check the result.
        boolean isConnected = ConnectivityReceiver.isConnected();
        if (!isConnected) {
            Configs.showAlertDialog(this, "Internet connection", "Sorry! Not connected to internet");
        }
        return isConnected;
    }

    private void intializeView() {
        rippleBack = (ImageView) findViewById(R.id.rippleBack);
        ridelistRecyclerView = (RecyclerView) findViewById(R.id.ridelistRecyclerView);
        // setHasFixedSize tells RecyclerView that item changes don't change its own size, so it
        // can skip full relayouts.
        ridelistRecyclerView.setHasFixedSize(true);
        ridelistRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * A null or empty response keeps the previous list instead of clearing it, but a new adapter
     * is attached either way.
     */
    public void setResponse(ArrayList<RideDataModel> response) {

        if (response != null && response.size() > 0) {
            rideListItems = response;
        }

        // A new adapter rebinds every row from scratch instead of notifying an existing adapter.
        rideListADapter = new RideListADapter();
        ridelistRecyclerView.setAdapter(rideListADapter);
    }

    class RideListADapter extends RecyclerView.Adapter<RecyclerViewRideHolders> {

        public RideDataModel getItemPosition(int position) {
            return rideListItems.get(position);
        }

        @Override
        public RecyclerViewRideHolders onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null parent means the row's layout_ attributes from XML are not
            // resolved against the RecyclerView.
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ride_list_item, null);
            return new RecyclerViewRideHolders(layoutView);
        }

        @Override
        public void onBindViewHolder(RecyclerViewRideHolders holder, int position) {
            holder.txtRideCode.setText(rideListItems.get(position).getRide_code());
            // A missing or empty price or discount shows as 0; a non-numeric string throws
            // NumberFormatException during binding.
            double price = 0;
            double discount = 0;
            if (rideListItems.get(position).getPrice() != null && !rideListItems.get(position).getPrice().equals("")) {
                price = Double.parseDouble(rideListItems.get(position).getPrice());
            }
            if (rideListItems.get(position).getDiscount_amount_value() != null && !rideListItems.get(position).getDiscount_amount_value().equals("")) {
                discount = Double.parseDouble(rideListItems.get(position).getDiscount_amount_value());
            }
            // Amounts show three decimals after the currency symbol, so 12.5 becomes "12.500";
            // String.format uses the default locale, so the decimal separator follows the device
            // settings.
            holder.txtTotalCost.setText(PrefUtils.getCurrencySymbol(RideHistory.this) + " " + String.format("%.3f", (price)));
            holder.txtDiscount.setText(PrefUtils.getCurrencySymbol(RideHistory.this) + " " + String.format("%.3f", (discount)));
        }

        @Override
        public int getItemCount() {
            return rideListItems.size();
        }
    }

    /**
     * Holds the three text views of one row, looked up once per inflated row so that binding
     * doesn't repeat findViewById.
     */
    public class RecyclerViewRideHolders extends RecyclerView.ViewHolder {
        public TextView txtRideCode, txtTotalCost, txtDiscount;

        public RecyclerViewRideHolders(View itemView) {
            super(itemView);
            txtRideCode = (TextView) itemView.findViewById(R.id.txtRideCode);
            txtTotalCost = (TextView) itemView.findViewById(R.id.txtTotalCost);
            txtDiscount = (TextView) itemView.findViewById(R.id.txtDiscount);

        }
    }
}
