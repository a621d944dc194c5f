/*
 * Shows a live taximeter screen: a speedometer, distance, and max and average speed read from the
 * LocationData singleton, plus the current ride's waiting time, price, start time, elapsed time
 * and code read back from PrefUtils. Speed values are refreshed by local broadcasts on
 * "LOCATION_SERVICE_UPDATE", and the receiver is registered only between onResume and onPause.
 * Starting a ride builds and saves a new RideDataModel with status 0 and resets the distance.
 * Stopping it fills in the drop point, stop time, distance, price and status 1, saves it, and
 * syncs it when online. setResponseFromService restores these states from stored data, and
 * endRideDialog computes a fare from the last ride and the last tariff.
 */
package com.jallavex.hifitravels.taximeter.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.taximeter.AddOrEditTarriff;
import com.jallavex.hifitravels.taximeter.ConnectivityReceiver;
import com.jallavex.hifitravels.taximeter.api.AddRideTask;
import com.jallavex.hifitravels.taximeter.api.EditAllLocationUpdateTask;
import com.jallavex.hifitravels.taximeter.models.RideDataModel;
import com.jallavex.hifitravels.taximeter.models.TarriffModel;
import com.jallavex.hifitravels.taximeter.models.UserProfile;
import com.jallavex.hifitravels.taximeter.services.LocationData;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;
import com.jallavex.hifitravels.taximeter.utils.ViewUtils;
import com.jallavex.hifitravels.taximeter.widget.Speedometer;

public class ViewInforFragment extends Fragment {


    private Speedometer speedometer;

    private TextView txtDistance;
    private TextView txtSpeedUnit;
    private TextView txtMaxSpeed;
    private TextView txtAvgSpeed;
    /**
     * Clickable row that opens the AddOrEditTarriff screen; it is forced visible in onCreateView.
     */
    LinearLayout rippleViewTarriffPlan;

    TextView txtStartTime, txtWaitingTimeMinutes, txtTotalRidePrice, txtTotalTime, txtRideCode;
    ;


    InfoFragment.STAUSRIDE ridestaus = InfoFragment.STAUSRIDE.START;

    /**
     * Reads an int extra stored under the same key as the action name, defaulting to 0 when it is
     * absent. Only the value 1 triggers a refresh, and any other value is ignored.
     */
    private BroadcastReceiver locationChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            int action = intent.getIntExtra("LOCATION_SERVICE_UPDATE", 0);
            switch (action) {
                case 1:
                    updateSpeedInfo();
                    break;
            }
        }
    };


    /**
     * Pulls every value straight from the LocationData singleton rather than from the intent, so
     * it always shows the latest state. It needs the views bound in onCreateView first.
     */
    private void updateSpeedInfo() {
        speedometer.onSpeedChanged(LocationData.getInstance().getCurrentSpeed());
        txtMaxSpeed.setText(String.valueOf(LocationData.getInstance().getMaxSpeed()));
        // Converts stored meters to kilometers with three decimals, so 2500 m is shown as "2.500".
        // String.format uses the default locale, so the decimal separator can be a comma.
        txtDistance.setText(String.format("%.3f", LocationData.getInstance().getDistanceInMeter() / 1000f));
        txtAvgSpeed.setText(String.valueOf(LocationData.getInstance().getAvgSpeed()));
    }

    /**
     * Rereads the current ride from preferences on every call, so it reflects whatever was last
     * saved by the start and stop methods. Any exception, such as one from a null ride, ends the
     * remaining updates and is only printed.
     */
    public void updateRideInfo() {

        try {
            RideDataModel rideDataModel = PrefUtils.getCurrentRideData(getActivity());

            int waitingtimeinsecond = 0;

            // The waiting time is parsed only when it is non-empty and all digits, so values like
            // "-5" or "12.5" leave it at 0. A digit string too large for an int throws, and the
            // outer catch handles it.
            if (rideDataModel.getWaiting_time() != null && !rideDataModel.getWaiting_time().equals(""))
                if (TextUtils.isDigitsOnly(rideDataModel.getWaiting_time())) {
                    waitingtimeinsecond = Integer.valueOf(rideDataModel.getWaiting_time());
                }

            // Splits seconds into hours, minutes and seconds. For example, 3725 s gives 3725/3600
            // = 1 h, (3725%3600)/60 = 125/60 = 2 min and 3725%60 = 5 s, shown as "01:02:05".
            int hours = waitingtimeinsecond / 3600;
            int minutes = (waitingtimeinsecond % 3600) / 60;
            int seconds = waitingtimeinsecond % 60;


            String timeString = String.format("%02d:%02d:%02d", hours, minutes, seconds);

            txtWaitingTimeMinutes.setText(timeString);

            // The total comes from Configs.getTotalPrice, rounded to two decimals and prefixed by
            // the stored currency symbol and a space.
            txtTotalRidePrice.setText(PrefUtils.getCurrencySymbol(getActivity())+" " + String.format("%.2f",Configs.getTotalPrice(getActivity())));

            // An inner try keeps a date-parsing failure from skipping the ride-code update below.
            try {
                if (rideDataModel.getStart_time() != null && !rideDataModel.getStart_time().equals(""))
                    txtStartTime.setText(Configs.splitTimeFromFullDate(rideDataModel.getStart_time()));
                else
                    txtStartTime.setText("-");

                // With a stop time set, the elapsed time runs from start to stop. Otherwise it
                // runs from start to now, so a running ride shows a growing duration on each
                // refresh. The end time is passed first.
                if (rideDataModel.getStop_time() != null && !rideDataModel.getStop_time().equals(""))
                    txtTotalTime.setText(Configs.getRideDataTime(rideDataModel.getStop_time(),                            rideDataModel.getStart_time()));
                else
                    txtTotalTime.setText(Configs.getRideDataTime(Configs.getCurrentDateAndTime(), rideDataModel.getStart_time()));

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            txtRideCode.setText(rideDataModel.getRide_code());


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateUnit() {
        txtSpeedUnit.setText(LocationData.getInstance().getSpeedUnit());
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.viewinforfragment, container, false);
        // Applies the Roboto Condensed typeface across the inflated view tree.
        ViewUtils.setTypeface(Configs.getInstance().ROBOTO_CONDENSED_REGULAR, view);
        speedometer = (Speedometer) view.findViewById(R.id.Speedometer);
        txtSpeedUnit = (TextView) view.findViewById(R.id.txtSpeedUnit);
        txtMaxSpeed = (TextView) view.findViewById(R.id.txtMaxSpeed);
        txtAvgSpeed = (TextView) view.findViewById(R.id.txtAvgSpeed);
        txtDistance = (TextView) view.findViewById(R.id.txtDistance);
        rippleViewTarriffPlan = (LinearLayout) view.findViewById(R.id.rippleViewTarriffPlan);


        txtStartTime = (TextView) view.findViewById(R.id.txtStartTime);
        txtWaitingTimeMinutes = (TextView) view.findViewById(R.id.txtWaitingTimeMinutes);
        txtTotalRidePrice = (TextView) view.findViewById(R.id.txtTotalRidePrice);
        txtTotalTime = (TextView) view.findViewById(R.id.txtTotalTime);
        txtRideCode = (TextView) view.findViewById(R.id.txtRideCode);


        PrefUtils.getCurrentUser(getActivity());
        rippleViewTarriffPlan.setVisibility(View.VISIBLE);

        rippleViewTarriffPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AddOrEditTarriff.class);
                startActivity(intent);
                // Called right after startActivity so the slide animations replace the default
                // transition.
                getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });


        return view;

    }

    @Override
    public void onResume() {
        // The receiver is registered before the self-sent broadcast below so it can receive that
        // broadcast.
        super.onResume();
        // register for location service.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationChange, new IntentFilter("LOCATION_SERVICE_UPDATE"));
        // When a location is already known, the fragment sends itself an update with action 1 so
        // the speed views fill at once instead of waiting for the next service update.
        if (LocationData.getInstance().getCurrentLocation() != null) {
            Intent intent = new Intent("LOCATION_SERVICE_UPDATE");
            // add data
            intent.putExtra("LOCATION_SERVICE_UPDATE", 1);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }

        // Re-applied on each resume, so a unit change made elsewhere shows when the screen
        // returns.
        updateUnit();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so a paused fragment gets no location updates.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationChange);
        super.onPause();
    }



    /**
     * Builds a non-cancelable dialog listing the current tariff. The distance prices get the
     * currency symbol, while the free waiting minutes and price per waiting minute are shown as
     * stored, with no symbol or unit.
     */
    void showTarrifPlanDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle("Tariff");
        alertDialog.setCancelable(false);
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because the dialog provides its own container via setView.
        View dialogview = layoutInflater.inflate(R.layout.tarriff_dialog, null);

        TextView txtTarriffName, txtFirstBlockDistance, txtFirstDistanceBlockPrice, txtAdditionalDistancePrice, txtFreeWaitingMinute, txtAdditionalWaitingMinutesPrice;


        txtTarriffName = (TextView) dialogview.findViewById(R.id.txtTarriffName);
        txtFirstBlockDistance = (TextView) dialogview.findViewById(R.id.txtFirstBlockDistance);
        txtFirstDistanceBlockPrice = (TextView) dialogview.findViewById(R.id.txtFirstDistanceBlockPrice);
        txtAdditionalDistancePrice = (TextView) dialogview.findViewById(R.id.txtAdditionalDistancePrice);
        txtFreeWaitingMinute = (TextView) dialogview.findViewById(R.id.txtFreeWaitingMinute);
        txtAdditionalWaitingMinutesPrice = (TextView) dialogview.findViewById(R.id.txtAdditionalWaitingMinutesPrice);

        TarriffModel tarriffModel = PrefUtils.getCurrentTarriff(getActivity());

        txtTarriffName.setText(tarriffModel.getTariff_name());
        txtFirstBlockDistance.setText(tarriffModel.getFirst_km_distance_block() + " KM");
        txtFirstDistanceBlockPrice.setText(PrefUtils.getCurrencySymbol(getActivity())+" " + tarriffModel.getFirst_distance_block_price());
        txtAdditionalDistancePrice.setText(PrefUtils.getCurrencySymbol(getActivity())+" " + tarriffModel.getAdditional_distance_price());


        txtFreeWaitingMinute.setText(tarriffModel.getFree_waiting_min());

        txtAdditionalWaitingMinutesPrice.setText(tarriffModel.getPrice_per_waiting_min());


        alertDialog.setView(dialogview);

        // On pressing Ok button
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }


    /**
     * Maps the stored ride to a screen state. A ride with a non-zero id and status 0 goes to
     * waiting if the waiting flag is set, and to running otherwise (setStopButtnActive(false) only
     * clears the flag and refreshes). Status 1, or no ride or an id of 0, calls
     * setStartButtnActive(false). A status other than 0 or 1 on a saved ride changes nothing.
     */
    public void setResponseFromService() {
        RideDataModel rideDataModel = PrefUtils.getCurrentRideData(getActivity());
        if (rideDataModel != null && rideDataModel.getRide_id() != 0) {

            if (rideDataModel.getStatus() == 0) {

                if (PrefUtils.getIsWainting(getActivity()))
                    setStopWaitingButtnActive();
                else
                    setStopButtnActive(false);
            } else if (rideDataModel.getStatus() == 1)
                setStartButtnActive(false);
        } else
            setStartButtnActive(false);

    }

    /**
     * Ends the current ride. With isStop false, it only clears the waiting flag.
     */
    void setStartButtnActive(boolean isStop) {

        // The waiting flag is cleared first, in both modes.
        PrefUtils.setIsWaiting(false,getActivity());

        if (isStop) {
            RideDataModel rideDataModel = PrefUtils.getCurrentRideData(getActivity());
            // With no known location, the drop and current location keep whatever values the
            // stored ride already had.
            if (LocationData.getInstance().getCurrentLocation() != null) {
                Location location = LocationData.getInstance().getCurrentLocation();
                rideDataModel.setDrop_location(location.getLatitude() + "," + location.getLongitude());

                rideDataModel.setCurrnt_location(location.getLatitude() + "," + location.getLongitude());

            }

            rideDataModel.setStop_time(Configs.getCurrentDateAndTime());
            // Distance is saved in meters as a string; endRideDialog later divides it by 1000 to
            // get kilometers.
            rideDataModel.setDistance(String.valueOf(LocationData.getInstance().getDistanceInMeter()));
            rideDataModel.setStatus(1);
            // If the price computation throws, the finally block still saves the ride with its
            // stop time, distance and status 1, only without an updated price.
            try {
                rideDataModel.setPrice( String.format("%.2f",Configs.getTotalPrice(getActivity())));
            } catch (Exception ex) {
                ex.printStackTrace();
            }finally {
                PrefUtils.setCurrentRideData(rideDataModel, getActivity());
            }
            // Runs after the save because updateRideInfo reads the ride back from preferences.
            updateRideInfo();

            // The upload task is started only when ConnectivityReceiver reports a connection.
            if (checkConnection()) {
                new EditAllLocationUpdateTask(getActivity()).execute();
            }
        }

    }

    private boolean checkConnection() {
        return ConnectivityReceiver.isConnected();
    }

    /**
     * With isStartWaiting true, this starts a new ride. With false, it only runs the finally
     * block, which clears the waiting flag and refreshes. The profile and tariff are read in both
     * cases, and any exception is printed and then followed by the same finally steps.
     */
    void setStopButtnActive( boolean isStartWaiting)
    {

        try
        {

            UserProfile userProfile=PrefUtils.getCurrentUser(getActivity());
            TarriffModel tarriffModel=PrefUtils.getCurrentTarriff(getActivity());
            if (isStartWaiting) {
                // A fresh model replaces any current ride saved before.
                RideDataModel rideDataModel = new RideDataModel();
                rideDataModel.setUser_id(userProfile.getId());
                rideDataModel.setTariff_id(tarriffModel.getTarriff_id());
                if (LocationData.getInstance().getCurrentLocation() != null) {
                    Location location = LocationData.getInstance().getCurrentLocation();
                    // Locations are stored as "latitude,longitude" strings, and the pick and
                    // current locations start equal.
                    rideDataModel.setPick_location(location.getLatitude() + "," + location.getLongitude());

                    rideDataModel.setCurrnt_location(location.getLatitude() + "," + location.getLongitude());

                }
                rideDataModel.setDrop_location("");
                rideDataModel.setStart_time(Configs.getCurrentDateAndTime());
                // The numeric fields start as the string "0", which updateRideInfo parses as zero
                // waiting seconds.
                rideDataModel.setWaiting_time("0");
                rideDataModel.setDistance("0");
                rideDataModel.setPrice("0");
                rideDataModel.setRemarks("");
                // Status 0 marks a running ride, which setResponseFromService relies on when
                // restoring state.
                rideDataModel.setStatus(0);
                PrefUtils.setCurrentRideData(rideDataModel,getActivity());
                // Resets the distance kept by LocationData, so the new ride counts from zero
                // rather than from the previous ride's total.
                LocationData.getInstance().setDistance(0);

                if (checkConnection()) {
                    // The create request is sent only when online; the ride is already saved
                    // locally above.
                    new AddRideTask(getActivity()).execute();
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            PrefUtils.setIsWaiting(false,getActivity());
            updateRideInfo();
        }
    }

    /**
     * Only the waiting flag changes here; no ride field is edited.
     */
    void setStopWaitingButtnActive() {

        PrefUtils.setIsWaiting(true, getActivity());
        updateRideInfo();
    }


    /**
     * Confirm starts a new ride through setStopButtnActive(true), and Cancel just dismisses the
     * dialog.
     */
    void startConfirmDialog() {

        AlertDialog.Builder alerBuilder = new AlertDialog.Builder(getActivity());
        alerBuilder.setTitle("Confirm start");
        alerBuilder.setMessage("you are starting new ride. Confirm");
        alerBuilder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                setStopButtnActive(true);
            }
        });
        alerBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alerBuilder.show();
    }

    /**
     * Confirm ends the ride through setStartButtnActive(true), which saves it with status 1 and a
     * stop time; Cancel only dismisses the dialog.
     */
    void stopConfirmDialog() {

        AlertDialog.Builder alerBuilder = new AlertDialog.Builder(getActivity());
        alerBuilder.setTitle("Confirm stop");
        alerBuilder.setMessage("you are stopping your ride. Confirm");
        alerBuilder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setStartButtnActive(true);


            }
        });
        alerBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alerBuilder.show();
    }


    /**
     * Computes the fare from the last ride and last tariff, not the current ones. For example, 150
     * s of waiting gives 2.5, rounded up to 3 min; with 2 free minutes at 10 per minute, that
     * charges 1 min for 10. Then 5500 m gives 5.5 km; a 2 km first block priced at 50 plus 12 per
     * extra km adds 50 + 3.5 × 12 = 92, so the total shown is 102.00.
     */
    public void endRideDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle("Ride Detail");
        alertDialog.setCancelable(false);
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View dialogview = layoutInflater.inflate(R.layout.endride_dialog, null);

        TextView txtTotalWaitingMin, txtTotalDistanceKm, txtTotalRidePrice;
        txtTotalWaitingMin = (TextView) dialogview.findViewById(R.id.txtTotalWaitingMin);
        txtTotalDistanceKm = (TextView) dialogview.findViewById(R.id.txtTotalDistanceKm);
        txtTotalRidePrice = (TextView) dialogview.findViewById(R.id.txtTotalRidePrice);

        TarriffModel tarriffModel = PrefUtils.getLastTarriff(getActivity());
        RideDataModel rideDataModel = PrefUtils.getLastRideData(getActivity());

        float waitingmun = 0;
        float freewainting = 0;
        float additionalWaitingPrice = 0;
        float totaldistance = 0;
        float firstDistanceBlock = 0;
        float firstDistanceBlockPrice = 0;
        float additionaldistaceprice = 0;


        // Each stored string must be numeric when it is non-empty, because Float.valueOf throws on
        // anything else and nothing here catches it. Empty or null fields count as 0.
        if (rideDataModel.getWaiting_time() != null && !rideDataModel.getWaiting_time().equals(""))
            waitingmun = Float.valueOf(rideDataModel.getWaiting_time());
        if (tarriffModel.getFree_waiting_min() != null && !tarriffModel.getFree_waiting_min().equals(""))
            freewainting = Float.valueOf(tarriffModel.getFree_waiting_min());
        if (tarriffModel.getPrice_per_waiting_min() != null && !tarriffModel.getPrice_per_waiting_min().equals(""))
            additionalWaitingPrice = Float.valueOf(tarriffModel.getPrice_per_waiting_min());


        // Stored waiting time is in seconds, and any partial minute is rounded up to a whole one,
        // so 61 s becomes 1.0167 and then 2.
        waitingmun = waitingmun / 60;

        waitingmun = (int) Math.ceil(waitingmun);

        float chargedWaitingMinutes = 0;

        // Only minutes beyond the free allowance are charged. Waiting at or below it charges
        // nothing.
        if (waitingmun > freewainting) {
            chargedWaitingMinutes = waitingmun - freewainting;
        }

        // The float is shown with its default string form, for example "1.0".
        txtTotalWaitingMin.setText(chargedWaitingMinutes + "");

        float waitingMinutePriceTotal = chargedWaitingMinutes * additionalWaitingPrice;


        if (rideDataModel.getDistance() != null && !rideDataModel.getDistance().equals(""))
            totaldistance = (Float.valueOf(rideDataModel.getDistance())) / 1000;


        txtTotalDistanceKm.setText(totaldistance + "");

        if (tarriffModel.getFirst_km_distance_block() != null && !tarriffModel.getFirst_km_distance_block().equals(""))
            firstDistanceBlock = Float.valueOf(tarriffModel.getFirst_km_distance_block());
        if (tarriffModel.getFirst_distance_block_price() != null && !tarriffModel.getFirst_distance_block_price().equals(""))
            firstDistanceBlockPrice = Float.valueOf(tarriffModel.getFirst_distance_block_price());
        if (tarriffModel.getAdditional_distance_price() != null && !tarriffModel.getAdditional_distance_price().equals(""))
            additionaldistaceprice = Float.valueOf(tarriffModel.getAdditional_distance_price());


        float additionalDistancePriceTotal = 0;

        // Only the distance past the first block is charged at the additional rate.
        if (totaldistance > firstDistanceBlock) {
            additionalDistancePriceTotal = (totaldistance - firstDistanceBlock) * additionaldistaceprice;

        }

        // The first block price is always included, so even a zero-distance ride costs at least
        // that amount plus any waiting charge.
        float totalRidePrice = (waitingMinutePriceTotal + (firstDistanceBlockPrice + additionalDistancePriceTotal));

        txtTotalRidePrice.setText(PrefUtils.getCurrencySymbol(getActivity())+" " + String.format("%.2f",totalRidePrice));


        alertDialog.setView(dialogview);

        // On pressing Ok button
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }


    enum STAUSRIDE {
        START,
        STARTWAITING,
        STOPWATING,
        STOP
    }

}
