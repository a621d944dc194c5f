/*
 * Runs a taxi-meter screen that shows live speed and distance from the LocationData singleton and
 * lets the driver start a ride, toggle waiting, stop the ride, and view tariff and end-of-ride
 * dialogs. The ride is kept as a RideDataModel in PrefUtils, and the text on the two round buttons
 * ("Start", "Stop", "Start waiting", "Stop waiting") is the state that the click handlers branch
 * on. Starting a ride runs startNewRideConfirm, then startConfirmDialog, then
 * setStopButtnActive(true), then askForDiscount, which sends AddRideTask. Stopping runs
 * stopConfirmDialog, then setStartButtnActive(true), which fixes the price and sends
 * EditAllLocationUpdateTask. A local "LOCATION_SERVICE_UPDATE" broadcast, registered only between
 * onResume and onPause, refreshes the speed readouts, and updateRideInfo may switch waiting on or
 * off through autoWaitingMode when auto waiting is selected.
 */
package com.jallavex.hifitravels.taximeter.fragments;

import android.app.Dialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.taximeter.AddOrEditTarriff;
import com.jallavex.hifitravels.taximeter.ConnectivityReceiver;
import com.jallavex.hifitravels.taximeter.MyJSON;
import com.jallavex.hifitravels.taximeter.api.AddRideTask;
import com.jallavex.hifitravels.taximeter.api.CheckTariffAvaialbleTask;
import com.jallavex.hifitravels.taximeter.api.EditAllLocationUpdateTask;
import com.jallavex.hifitravels.taximeter.api.GetRideActiveByIdTask;
import com.jallavex.hifitravels.taximeter.models.RideDataModel;
import com.jallavex.hifitravels.taximeter.models.TarriffModel;
import com.jallavex.hifitravels.taximeter.models.UserProfile;
import com.jallavex.hifitravels.taximeter.models.VehicleModel;
import com.jallavex.hifitravels.taximeter.services.LocationData;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;
import com.jallavex.hifitravels.taximeter.utils.ViewUtils;

import java.util.Calendar;
import java.util.Locale;

public class InfoFragment extends Fragment {
    STAUSRIDE ridestaus = STAUSRIDE.START;
    /**
     * Live readouts from LocationData, written by updateSpeedInfo, resetRide and the new-ride path
     * in setStopButtnActive.
     */
    private TextView txtSpeedUnit, txtMaxSpeed, txtAvgSpeed, txtDistance, txtSpeed;
    ImageView imgParkOnOff;
    CheckBox chkOnsitePickUp;
    LinearLayout rippleViewTarriffPlan;

    /**
     * The current text of these two buttons holds the ride state: the click handlers compare it to
     * exact strings, so any label change here must match the equals checks in onCreateView and
     * startNewRideConfirm.
     */
    TextView circularStart, circularWaiting;
    LinearLayout linStartStopButtons;

    /**
     * Ride panel views, filled by updateRideInfo and resetRide from the ride stored in PrefUtils.
     */
    TextView txtStartTime, txtWaitingTimeMinutes, txtTotalRidePrice, txtTotalTime, txtRideCode, txtWaitingMode;

    /**
     * Handles local broadcasts on "LOCATION_SERVICE_UPDATE". Only an extra value of 1 refreshes
     * the speed views; any other value, or a missing extra (which reads as the default 0), is
     * ignored.
     */
    private BroadcastReceiver locationChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int action = intent.getIntExtra("LOCATION_SERVICE_UPDATE",
                    0);

            // Value 1 is what this fragment itself sends in onResume when a location is already
            // known.
            switch (action) {
                case 1:
                    updateSpeedInfo();
                    break;
                default:
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The typeface is applied to the whole inflated tree before the individual views are
        // looked up.
        View view = inflater.inflate(R.layout.temp_info_fragment, container, false);
        ViewUtils.setTypeface(Configs.getInstance().ROBOTO_CONDENSED_REGULAR, view);
        txtSpeedUnit = (TextView) view.findViewById(R.id.txtSpeedUnit);
        txtMaxSpeed = (TextView) view.findViewById(R.id.txtMaxSpeed);
        txtAvgSpeed = (TextView) view.findViewById(R.id.txtAvgSpeed);
        txtDistance = (TextView) view.findViewById(R.id.txtDistance);
        txtSpeed = (TextView) view.findViewById(R.id.txtSpeed);

        imgParkOnOff = (ImageView) view.findViewById(R.id.imgParkOnOff);
        chkOnsitePickUp = (CheckBox) view.findViewById(R.id.chkOnsitePickUp);

        circularStart = (TextView) view.findViewById(R.id.circularStart);
        circularWaiting = (TextView) view.findViewById(R.id.circularWaiting);

        rippleViewTarriffPlan = (LinearLayout) view.findViewById(R.id.rippleViewTarriffPlan);
        linStartStopButtons = (LinearLayout) view.findViewById(R.id.linStartStopButtons);

        txtStartTime = (TextView) view.findViewById(R.id.txtStartTime);
        txtWaitingTimeMinutes = (TextView) view.findViewById(R.id.txtWaitingTimeMinutes);
        txtTotalRidePrice = (TextView) view.findViewById(R.id.txtTotalRidePrice);
        txtTotalTime = (TextView) view.findViewById(R.id.txtTotalTime);
        txtRideCode = (TextView) view.findViewById(R.id.txtRideCode);
        txtWaitingMode = (TextView) view.findViewById(R.id.txtWaitingMode);

        // Read once here and used further down to decide whether the active ride is fetched from
        // the server.
        UserProfile userProfile = PrefUtils.getCurrentUser(getActivity());
        linStartStopButtons.setVisibility(View.VISIBLE);
        rippleViewTarriffPlan.setVisibility(View.VISIBLE);

        // The park icon is restored from the stored flag, so it survives the view being recreated.
        if (PrefUtils.getPark(getActivity())) {
            imgParkOnOff.setImageResource(R.drawable.ic_park_on);
        } else {
            imgParkOnOff.setImageResource(R.drawable.ic_park_off);
        }

        // The checked state is set before the change listener is attached further down, so this
        // restore does not write back to PrefUtils.
        if (PrefUtils.getOnSitePick(getActivity())) {
            chkOnsitePickUp.setChecked(true);
        } else {
            chkOnsitePickUp.setChecked(false);
        }

        // start / stop ride
        circularStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Start" means no ride is running. With auto tariff selection set to "Y" (case
                // ignored) and on-site pickup off, the tariff availability task gets this
                // fragment. Otherwise the flow goes straight to startNewRideConfirm, which still
                // requires a stored tariff.
                if (circularStart.getText().toString().equals("Start")) {
                    if (Configs.Auto_Tariff_Select.equalsIgnoreCase("Y") && !PrefUtils.getOnSitePick(getActivity())) {
                        new CheckTariffAvaialbleTask(InfoFragment.this).execute();
                    } else {
                        startNewRideConfirm();
                    }
                } else {
                    stopConfirmDialog();
                }
            }
        });

        // start / stop waiting
        circularWaiting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Start waiting" means a ride is running and not waiting. Any other text ("Stop
                // waiting") goes back to plain running with false, which only resets the waiting
                // state and labels and creates no new ride.
                if (circularWaiting.getText().toString().equals("Start waiting")) {
                    setStopWaitingButtnActive();
                } else {
                    setStopButtnActive(false);
                }
            }
        });

        rippleViewTarriffPlan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the tariff editor with the same slide animation used when no tariff is
                // stored.
                Intent intent = new Intent(getActivity(), AddOrEditTarriff.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });

        // Only a stored user with a nonzero id fetches the active ride; the task receives the
        // activity, not this fragment.
        if (userProfile != null && userProfile.getId() != 0) {
            new GetRideActiveByIdTask(getActivity()).execute();
        }

        imgParkOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon and the stored flag are switched together. In auto waiting mode a set
                // park flag forces waiting on in autoWaitingMode.
                boolean isPark = PrefUtils.getPark(getActivity());

                if (isPark) {
                    PrefUtils.setPark(false, getActivity());
                    imgParkOnOff.setImageResource(R.drawable.ic_park_off);
                } else {
                    imgParkOnOff.setImageResource(R.drawable.ic_park_on);
                    PrefUtils.setPark(true, getActivity());
                }
            }
        });

// check box

        chkOnsitePickUp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved at once; the next "Start" tap reads it to decide whether the tariff
                // availability check is skipped.
                PrefUtils.setOnSitePickUp(isChecked, getActivity());

            }
        });
        return view;
    }

    /**
     * Redraws the ride panel from the stored ride, but only when one exists with a nonzero id.
     * Waiting seconds come from MyJSON unless the ride record holds a non-empty waiting_time,
     * which then wins. A non-numeric waiting_time throws into the outer catch and skips the rest
     * of the panel, yet the finally block still runs.
     */
    public void updateRideInfo() {
        try {
            RideDataModel rideDataModel = PrefUtils.getCurrentRideData(getActivity());
            if (rideDataModel != null && rideDataModel.getRide_id() != 0) {
                // The cast drops any fractional seconds.
                int waintingcount = (int) MyJSON.getWaitingTimeCout(getActivity());

                if (rideDataModel.getWaiting_time() != null && !rideDataModel.getWaiting_time().equals("")) {
                    waintingcount = Integer.valueOf(rideDataModel.getWaiting_time());
                }

                // Worked example: 3725 seconds gives 1 hour, (3725 % 3600) / 60 = 2 minutes and
                // 3725 % 60 = 5 seconds, shown as "01:02:05".
                int hours = waintingcount / 3600;
                int minutes = (waintingcount % 3600) / 60;
                int seconds = waintingcount % 60;

                String timeString = String.format("%02d:%02d:%02d", hours, minutes,
                        seconds);

                txtWaitingTimeMinutes.setText(timeString);
                // Shown with two decimals in the default locale, while setStartButtnActive stores
                // the same total with three decimals in Locale.US.
                txtTotalRidePrice.setText(PrefUtils.getCurrencySymbol(getActivity()) + " " + String.format("%.2f", Configs.getTotalPrice(getActivity())));
                try {
                    // The inner catch keeps a time-parsing failure from skipping the ride code
                    // below.
                    if (rideDataModel.getStart_time() != null && !rideDataModel.getStart_time().equals("")) {
                        txtStartTime.setText(Configs.splitTimeFromFullDate(rideDataModel.getStart_time()));
                    } else {
                        txtStartTime.setText("-");
                    }
                    // A stop time means the ride has ended, so the duration is fixed; without one,
                    // the current time is used and the shown duration grows on each redraw.
                    if (rideDataModel.getStop_time() != null && !rideDataModel.getStop_time().equals("")) {

                        txtTotalTime.setText(Configs.getRideDataTime(rideDataModel.getStop_time(), rideDataModel.getStart_time()));
                    } else {
                        txtTotalTime.setText(Configs.getRideDataTime(Configs.getCurrentDateAndTime(), rideDataModel.getStart_time()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                txtRideCode.setText(rideDataModel.getRide_code());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even with no ride or after an exception, so auto waiting is checked and the
            // mode label is set on every call. autoWaitingMode can call back into
            // setResponseFromService, which can call this method again; the nested call finds the
            // waiting flag already set, or the gap timestamp just reset, and does not flip again.
            autoWaitingMode();
            String selectedWaitint = PrefUtils.getSelectedWaitingMethod(getActivity());
            // Only "A" (case ignored) shows Auto; null or any other value shows Manual.
            if (selectedWaitint != null && selectedWaitint.equalsIgnoreCase("A")) {
                txtWaitingMode.setText("Auto");
            } else {
                txtWaitingMode.setText("Manual");
            }
        }
    }

    /**
     * Needs a stored tariff with a nonzero id. Without one, the driver is sent to the tariff
     * editor and no ride is started. With one, the start button's current text chooses between the
     * start and stop confirmations.
     */
    public void startNewRideConfirm() {
        TarriffModel tarriffModel = PrefUtils.getCurrentTarriff(getActivity());
        if (tarriffModel != null && tarriffModel.getTarriff_id() != 0) {

            if (circularStart.getText().toString().equals("Start")) {
                startConfirmDialog();
            } else {
                stopConfirmDialog();
            }
        } else {
            Intent intent = new Intent(getActivity(), AddOrEditTarriff.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so broadcasts reach the views only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(
                        locationChange,
                        new IntentFilter(
                                "LOCATION_SERVICE_UPDATE"));
        // When a fix already exists, the fragment sends itself a value-1 broadcast so the receiver
        // just registered paints the speeds at once instead of waiting for the next location
        // update. LocalBroadcastManager delivers it asynchronously on the main thread.
        if (LocationData.getInstance().getCurrentLocation() != null) {
            Intent intent = new Intent("LOCATION_SERVICE_UPDATE");
            intent.putExtra("LOCATION_SERVICE_UPDATE", 1);
            LocalBroadcastManager.getInstance(getActivity())
                    .sendBroadcast(intent);
        }

        // Refreshed on every resume, so a unit change made while another screen was showing is
        // picked up.
        updateUnit();
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, matching the registration in onResume.
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(locationChange);
        super.onPause();
    }

    /**
     * Speeds are printed as LocationData returns them. Distance is stored in meters and shown in
     * kilometers with three decimals in the default locale, for example 1500 meters becomes
     * "1.500".
     */
    private void updateSpeedInfo() {
        txtSpeed.setText(String.valueOf(LocationData.getInstance()
                .getCurrentSpeed()));

        txtMaxSpeed.setText(String.valueOf(LocationData.getInstance()
                .getMaxSpeed()));

        txtDistance.setText(String.format("%.3f", (LocationData.getInstance()
                .getDistanceInMeter() / 1000)));

        txtAvgSpeed.setText(String.valueOf(LocationData.getInstance()
                .getAvgSpeed()));
    }

    private void updateUnit() {
        txtSpeedUnit.setText(LocationData.getInstance().getSpeedUnit());
    }


    /**
     * Shows the current tariff in a dialog that cannot be cancelled, so only Ok closes it. It
     * reads the tariff from PrefUtils at call time and does not check it for null.
     */
    void showTarrifPlanDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle("Tariff");
        alertDialog.setCancelable(false);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.tarriff_dialog, null);

        TextView txtTarriffName, txtFirstBlockDistance, txtFirstDistanceBlockPrice,
                txtAdditionalDistancePrice, txtFreeWaitingMinute, txtAdditionalWaitingMinutesPrice;

        txtTarriffName = (TextView) view.findViewById(R.id.txtTarriffName);
        txtFirstBlockDistance = (TextView) view.findViewById(R.id.txtFirstBlockDistance);
        txtFirstDistanceBlockPrice = (TextView) view.findViewById(R.id.txtFirstDistanceBlockPrice);
        txtAdditionalDistancePrice = (TextView) view.findViewById(R.id.txtAdditionalDistancePrice);
        txtFreeWaitingMinute = (TextView) view.findViewById(R.id.txtFreeWaitingMinute);
        txtAdditionalWaitingMinutesPrice = (TextView) view.findViewById(R.id.txtAdditionalWaitingMinutesPrice);

        TarriffModel tarriffModel = PrefUtils.getCurrentTarriff(getActivity());

        txtTarriffName.setText(tarriffModel.getTariff_name());
        // The first distance block is labelled in kilometers; both prices are prefixed with the
        // stored currency symbol.
        txtFirstBlockDistance.setText(tarriffModel.getFirst_km_distance_block() + " KM");
        txtFirstDistanceBlockPrice.setText(PrefUtils.getCurrencySymbol(getActivity()) + " " + tarriffModel.getFirst_distance_block_price());
        txtAdditionalDistancePrice.setText(PrefUtils.getCurrencySymbol(getActivity()) + " " + tarriffModel.getAdditional_distance_price());
        // The free minutes and the per-minute price are shown as the raw strings stored in the
        // tariff.
        txtFreeWaitingMinute.setText(tarriffModel.getFree_waiting_min());
        txtAdditionalWaitingMinutesPrice.setText(tarriffModel.getPrice_per_waiting_min());

        alertDialog.setView(view);

        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Turns the stored ride into a button state. Status 0 is a running ride, split on the waiting
     * flag. Status 1 is a finished ride and shows Start. No ride, or a ride id of 0, also shows
     * Start. Any other status leaves the buttons as they are.
     */
    public void setResponseFromService() {
        RideDataModel rideDataModel = PrefUtils.getCurrentRideData(getActivity());
        if (rideDataModel != null && rideDataModel.getRide_id() != 0) {
            if (rideDataModel.getStatus() == 0) {
                if (PrefUtils.getIsWainting(getActivity())) {
                    setStopWaitingButtnActive();

                } else {
                    setStopButtnActive(false);


                }
            } else if (rideDataModel.getStatus() == 1) {
                setStartButtnActive(false);
            }
        } else {
            setStartButtnActive(false);
        }
    }

    /**
     * Always clears the waiting flag, hides the waiting button and shows Start. With isStop true
     * it also closes the stored ride: drop location, stop time, distance in meters, status 1, and
     * price and tempGrandToatal both set to the current total. The discount is then taken off
     * price only, so tempGrandToatal keeps the pre-discount total that endRideDialog shows.
     */
    public void setStartButtnActive(boolean isStop) {
        PrefUtils.setIsWaiting(false, getActivity());
        circularWaiting.setVisibility(View.GONE);
        circularStart.setText("Start");
        if (isStop) {
            // The stored ride is used without a null check here.
            RideDataModel rideDataModel = PrefUtils.getCurrentRideData(getActivity());
            if (LocationData.getInstance().getCurrentLocation() != null) {
                Location location = LocationData.getInstance().getCurrentLocation();
                // Saved as "latitude,longitude". With no fix, the drop location keeps its stored
                // value, which the new-ride path sets to "".
                rideDataModel.setDrop_location(location.getLatitude() + "," + location.getLongitude());
                rideDataModel.setCurrnt_location(location.getLatitude() + "," + location.getLongitude());
            }
            rideDataModel.setStop_time(Configs.getCurrentDateAndTime());
            // Saved in meters, for example "1500.0"; endRideDialog divides by 1000 to show
            // kilometers.
            rideDataModel.setDistance(String.valueOf(LocationData.getInstance().getDistanceInMeter()));
            rideDataModel.setStatus(1);
            // Locale.US keeps the decimal point a dot, so the Double.parseDouble calls below and
            // in endRideDialog can read it back on any device locale.
            rideDataModel.setPrice(String.format(Locale.US, "%.3f", Configs.getTotalPrice(getActivity())));
            rideDataModel.setTempGrandToatal(String.format(Locale.US, "%.3f", Configs.getTotalPrice(getActivity())));

            try {
                // Discount type 1 is a fixed amount and type 2 is a percentage. For a total of
                // 120.000, type 1 with 15 gives "105.000", and type 2 with 10 gives 120 - 12 =
                // "108.000". Any other type leaves the price undiscounted.
                if (rideDataModel.getDiscount_type() == 1) {
                    Double discountAmt = Double.parseDouble(rideDataModel.getDiscount_amount());
                    Double totalPrice = Double.parseDouble(rideDataModel.getPrice());
                    rideDataModel.setPrice(String.format(Locale.US, "%.3f", totalPrice - discountAmt));

                } else if (rideDataModel.getDiscount_type() == 2) {
                    Double discountAmt = Double.parseDouble(rideDataModel.getDiscount_amount());
                    Double totalPrice = Double.parseDouble(rideDataModel.getPrice());

                    rideDataModel.setPrice(String.format(Locale.US, "%.3f", totalPrice - ((totalPrice * discountAmt) / 100)));

                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                PrefUtils.setCurrentRideData(rideDataModel, getActivity());
            }
            // The panel is redrawn first; the sync task is only sent when connected, otherwise the
            // closed ride stays stored locally.
            updateRideInfo();

            if (checkConnection()) {
                new EditAllLocationUpdateTask(getActivity()).execute();
            }
        }
    }

    /**
     * Delegates to ConnectivityReceiver's static check.
     */
    private boolean checkConnection() {
        return ConnectivityReceiver.isConnected();
    }

    /**
     * With true it builds and stores a new running ride, then hands the labels to askForDiscount.
     * With false it returns a running ride from waiting to plain running. If reading the user or
     * tariff throws, the exception is printed and the finally block still carries out the UI
     * branch.
     */
    void setStopButtnActive(boolean isStartWaiting) {
        try {
            UserProfile userProfile = PrefUtils.getCurrentUser(getActivity());
            TarriffModel tarriffModel = PrefUtils.getCurrentTarriff(getActivity());
            if (isStartWaiting) {
                RideDataModel rideDataModel = new RideDataModel();
                // The new ride takes the user and tariff ids read above; no ride id is set here.
                rideDataModel.setUser_id(userProfile.getId());
                rideDataModel.setTariff_id(tarriffModel.getTarriff_id());

                // Pick and current location are saved as "latitude,longitude" only when a fix
                // exists.
                if (LocationData.getInstance().getCurrentLocation() != null) {
                    Location location = LocationData.getInstance().getCurrentLocation();
                    rideDataModel.setPick_location(location.getLatitude() + "," + location.getLongitude());
                    rideDataModel.setCurrnt_location(location.getLatitude() + "," + location.getLongitude());
                }

                // Each counter starts at zero as a string and the status is 0 (running), the value
                // setResponseFromService treats as an active ride.
                rideDataModel.setDrop_location("");
                rideDataModel.setStart_time(Configs.getCurrentDateAndTime());
                rideDataModel.setWaiting_time("0");
                rideDataModel.setDistance("0");
                rideDataModel.setPrice("0");
                rideDataModel.setRemarks("");
                rideDataModel.setStatus(0);
                PrefUtils.setCurrentRideData(rideDataModel, getActivity());
                // The distance counter is zeroed so the meter counts from the new pickup, and the
                // readout is redrawn to match.
                LocationData.getInstance().setDistance(0);
                txtDistance.setText(String.format("%.3f", (LocationData.getInstance()
                        .getDistanceInMeter() / 1000)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (isStartWaiting) {
                // The labels change only after the discount step, in askForDiscount or its dialog.
                askForDiscount();
            } else {
                // Resets the timestamp that autoWaitingMode measures its gap from, so auto waiting
                // waits a full interval after this change.
                Calendar cla = Calendar.getInstance();
                PrefUtils.setPreviousDistanceTime(cla.getTimeInMillis(), getActivity());
                // false here is the counterpart of the true passed when waiting starts in
                // setStopWaitingButtnActive.
                MyJSON.setwaintingTime(getActivity(), false);
                PrefUtils.setIsWaiting(false, getActivity());
                circularWaiting.setVisibility(View.VISIBLE);
                circularWaiting.setText("Start waiting");
                circularStart.setText("Stop");
                updateRideInfo();
            }
        }
    }

    /**
     * Attaches a discount to the new ride and sends it with AddRideTask when online. If the user's
     * vehicle has a discount type string or a discount string of "0", no dialog is shown and no
     * discount is saved. Otherwise a dialog asks for one, which also happens when no vehicle model
     * is found for the id. With no user, or a vehicle id of 0, neither branch runs, so no task is
     * sent and the labels are not changed.
     */
    void askForDiscount() {
        UserProfile userProfile = PrefUtils.getCurrentUser(getActivity());

        if (userProfile != null && userProfile.getVehical_id() != 0) {
            VehicleModel vehicleModel = Configs.getVehicleModelById(userProfile.getVehical_id());
            if (vehicleModel != null && (vehicleModel.getDiscount_type_Str().equalsIgnoreCase("0") || vehicleModel.getDiscount_Str().equalsIgnoreCase("0"))) {
                RideDataModel rideDataModel = PrefUtils.getCurrentRideData(getActivity());
                rideDataModel.setDiscount_type(0);
                rideDataModel.setDiscount_amount("0");
                PrefUtils.setCurrentRideData(rideDataModel, getActivity());
                if (checkConnection()) {
                    new AddRideTask(getActivity()).execute();
                }

                // The no-dialog path sets the running labels here, because the dialog's shared
                // tail does not run in this case.
                PrefUtils.setIsWaiting(false, getActivity());
                circularWaiting.setVisibility(View.VISIBLE);
                circularWaiting.setText("Start waiting");
                circularStart.setText("Stop");
                updateRideInfo();
            } else {
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.discount_dialog);

                // The current window attributes are copied first, so only width and height change
                // and the dialog fills the screen width.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
//    This makes the dialog take up the full width
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);

                dialog.setTitle("Discount");

                // Spinner positions match the stored discount types: 0 none, 1 fixed amount, 2
                // percentage.
                final Spinner spinner = (Spinner) dialog.findViewById(R.id.spinnerDiscountType);
                final EditText edtDiscount = (EditText) dialog.findViewById(R.id.edtDiscount);
                final TextView txtDiscountSign = (TextView) dialog.findViewById(R.id.txtDiscountSign);
                final TextView discountErrorText = (TextView) dialog.findViewById(R.id.discountErrorText);

                // A vehicle discount of type 1 or 2 locks the spinner and the field to the
                // vehicle's own values. Any other type lets the driver choose, starting from no
                // discount.
                if (userProfile != null && userProfile.getVehical_id() != 0) {
                    if (vehicleModel != null && vehicleModel.getDiscount_type() == 1) {
                        spinner.setSelection(1);
                        spinner.setEnabled(false);
                        txtDiscountSign.setText(PrefUtils.getCurrencySymbol(getActivity()));
                        edtDiscount.setEnabled(false);
                        edtDiscount.setText("" + vehicleModel.getDiscount());
                    } else if (vehicleModel != null && vehicleModel.getDiscount_type() == 2) {
                        spinner.setSelection(2);
                        spinner.setEnabled(false);
                        edtDiscount.setEnabled(false);
                        txtDiscountSign.setText("%");
                        edtDiscount.setText("" + vehicleModel.getDiscount());
                    } else {
                        spinner.setEnabled(true);
                        edtDiscount.setEnabled(true);
                        spinner.setSelection(0);
                        txtDiscountSign.setText("-");
                        edtDiscount.setText("0");
                    }
                }


                // Spinner calls this for its initial selection as well as for user changes.
                // Position 0 resets the field to "0", while positions 1 and 2 only change the
                // sign, so a prefilled vehicle discount is kept.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                        switch (pos) {
                            case 0:
                                txtDiscountSign.setText("-");
                                edtDiscount.setText("0");
                                break;
                            case 1:
                                txtDiscountSign.setText(PrefUtils.getCurrencySymbol(getActivity()));
                                break;
                            case 2:
                                txtDiscountSign.setText("%");
                                break;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                // Position 0 saves no discount. Positions 1 and 2 need a non-empty field; when it
                // is empty, an error is shown and the early return keeps the dialog open with the
                // labels unchanged. The amount is stored via String.valueOf(double), so "10"
                // becomes "10.0", which setStartButtnActive parses again.
                Button dialogButton = (Button) dialog.findViewById(R.id.btnStartRide);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (spinner.getSelectedItemPosition() == 0) {
                            dialog.dismiss();
                            // FOR NO DISCOUNT

                            RideDataModel rideDataModel = PrefUtils.getCurrentRideData(getActivity());
                            rideDataModel.setDiscount_type(0);
                            rideDataModel.setDiscount_amount("0");

                            PrefUtils.setCurrentRideData(rideDataModel, getActivity());
                            if (checkConnection()) {
                                new AddRideTask(getActivity()).execute();
                            }

                        } else if (spinner.getSelectedItemPosition() == 1) {
                            // FOR FIXED AMOUNT

                            if (edtDiscount != null && !edtDiscount.getText().toString().trim().equals("")) {
                                dialog.dismiss();
                                double fixedDis = Double.parseDouble(edtDiscount.getText().toString().trim());

                                RideDataModel rideDataModel = PrefUtils.getCurrentRideData(getActivity());
                                rideDataModel.setDiscount_type(1);
                                rideDataModel.setDiscount_amount(String.valueOf(fixedDis));

                                PrefUtils.setCurrentRideData(rideDataModel, getActivity());

                                if (checkConnection()) {
                                    new AddRideTask(getActivity()).execute();
                                }
                            } else {
                                discountErrorText.setVisibility(View.VISIBLE);
                                discountErrorText.setText("Enter Discount Amount");
                                return;
                            }

                        } else if (spinner.getSelectedItemPosition() == 2) {

                            // FOR PERCENTAGE
                            if (edtDiscount != null && !edtDiscount.getText().toString().trim().equals("")) {
                                dialog.dismiss();
                                double fixedDis = Double.parseDouble(edtDiscount.getText().toString().trim());

                                RideDataModel rideDataModel = PrefUtils.getCurrentRideData(getActivity());
                                rideDataModel.setDiscount_type(2);
                                rideDataModel.setDiscount_amount(String.valueOf(fixedDis));
                                PrefUtils.setCurrentRideData(rideDataModel, getActivity());

                                if (checkConnection()) {
                                    new AddRideTask(getActivity()).execute();
                                }
                            } else {
                                discountErrorText.setVisibility(View.VISIBLE);
                                discountErrorText.setText("Enter Discount Percentage");
                                return;
                            }
                        }

                        // The running labels are set only after a valid choice has been saved and
                        // the dialog closed.
                        PrefUtils.setIsWaiting(false, getActivity());
                        circularWaiting.setVisibility(View.VISIBLE);
                        circularWaiting.setText("Start waiting");
                        circularStart.setText("Stop");
                        updateRideInfo();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Puts a running ride into waiting. The stored timestamp is the one autoWaitingMode compares
     * against AUTO_WAITING_GAP, so a manual toggle also restarts the auto-mode interval.
     */
    void setStopWaitingButtnActive() {
        Calendar cal = Calendar.getInstance();
        PrefUtils.setPreviousDistanceTime(cal.getTimeInMillis(), getActivity());

        MyJSON.setwaintingTime(getActivity(), true);
        PrefUtils.setIsWaiting(true, getActivity());
        circularWaiting.setVisibility(View.VISIBLE);
        circularWaiting.setText("Stop waiting");
        circularStart.setText("Stop");
        updateRideInfo();
    }

    /**
     * Yes creates and stores the new ride through setStopButtnActive(true); No only closes the
     * dialog.
     */
    public void startConfirmDialog() {
        AlertDialog.Builder alerBuilder = new AlertDialog.Builder(getActivity());
        alerBuilder.setTitle("Confirm Start of a New Ride");
        alerBuilder.setMessage("Do you want to START a New Ride?");
        alerBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setStopButtnActive(true);
                    }
                });
        alerBuilder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
        alerBuilder.show();
    }

    /**
     * Yes closes the ride and prices it through setStartButtnActive(true); No only closes the
     * dialog.
     */
    public void stopConfirmDialog() {
        AlertDialog.Builder alerBuilder = new AlertDialog.Builder(getActivity());
        alerBuilder.setTitle("Confirmation on Ride  Stop");
        alerBuilder.setMessage("Do you want to STOP the Current Ride?");
        alerBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setStartButtnActive(true);
                    }
                });
        alerBuilder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
        alerBuilder.show();
    }

    /**
     * Summarises a ride from the last saved ride and tariff in PrefUtils (getLastRideData and
     * getLastTarriff), not the current ones. The dialog cannot be cancelled; its Ok button clears
     * the current ride and resets the panel.
     */
    public void endRideDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle("Summary of the Ride");
        alertDialog.setCancelable(false);
        // This dialog only supplies the starting window attributes. show() at the end builds a new
        // dialog from the builder, and lp is applied to that one.
        Dialog dialog = alertDialog.create();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.endride_dialog, null);

        TextView txtTotalWaitingMin, txtTotalDistanceKm, txtTotalRidePrice, txtDiscountType, txtDicount, txtNetCost;

        txtTotalWaitingMin = (TextView) view.findViewById(R.id.txtTotalWaitingMin);
        txtTotalDistanceKm = (TextView) view.findViewById(R.id.txtTotalDistanceKm);
        txtTotalRidePrice = (TextView) view.findViewById(R.id.txtTotalRidePrice);
        txtDiscountType = (TextView) view.findViewById(R.id.txtDiscountType);
        txtDicount = (TextView) view.findViewById(R.id.txtDicount);
        txtNetCost = (TextView) view.findViewById(R.id.txtNetCost);

        float waitingmun = 0;
        float freewainting = 0;
        float additionalWaitingPrice = 0;
        float totaldistance = 0;
        TarriffModel tarriffModel = PrefUtils.getLastTarriff(getActivity());
        RideDataModel rideDataModel = PrefUtils.getLastRideData(getActivity());

        // Empty or missing strings leave these values at 0; non-numeric strings throw, since
        // nothing here catches them.
        if (rideDataModel.getWaiting_time() != null && !rideDataModel.getWaiting_time().equals("")) {
            waitingmun = Float.valueOf(rideDataModel.getWaiting_time());
        }
        if (tarriffModel.getFree_waiting_min() != null && !tarriffModel.getFree_waiting_min().equals("")) {
            freewainting = Float.valueOf(tarriffModel.getFree_waiting_min());
        }

        if (tarriffModel.getPrice_per_waiting_min() != null && !tarriffModel.getPrice_per_waiting_min().equals("")) {
            additionalWaitingPrice = Float.valueOf(tarriffModel.getPrice_per_waiting_min());
        }

        // waitingmun is in seconds here, so 125 seconds is shown as "00:02:05".
        int hours = (int) waitingmun / 3600;
        int minutes = (int) (waitingmun % 3600) / 60;
        int seconds = (int) waitingmun % 60;

        String timeString = String.format("%02d:%02d:%02d", hours, minutes,
                seconds);

        waitingmun = waitingmun / 60;

        float chargedWaitingMinutes = 0;
        if (waitingmun > freewainting) {
            chargedWaitingMinutes = waitingmun - freewainting;
        }

        txtTotalWaitingMin.setText(timeString);
        float waitingCost = chargedWaitingMinutes * additionalWaitingPrice;

        if (rideDataModel.getDistance() != null && !rideDataModel.getDistance().equals("")) {
            // The stored distance is in meters, so "1500.0" is shown as "1.500".
            totaldistance = Float.valueOf(rideDataModel.getDistance()) / 1000;
        }

        txtTotalDistanceKm.setText("" + String.format("%.3f", totaldistance));


        // add check for discount
        if (rideDataModel.getDiscount_type() == 0) {
            txtDiscountType.setText(getResources().getString(R.string.discount) + "(-)");
            txtDicount.setText("-");
            txtTotalRidePrice.setText(rideDataModel.getPrice());
            txtNetCost.setText(rideDataModel.getTempGrandToatal());
        } else if (rideDataModel.getDiscount_type() == 1) {
            txtDiscountType.setText(getResources().getString(R.string.discount) + "(Fix)");
            txtDicount.setText(rideDataModel.getDiscount_amount());
            txtTotalRidePrice.setText(rideDataModel.getTempGrandToatal());

            txtNetCost.setText(rideDataModel.getPrice());
        } else if (rideDataModel.getDiscount_type() == 2) {
            Double grandTotal = Double.parseDouble(rideDataModel.getTempGrandToatal());
            Double discountAmt = Double.parseDouble(rideDataModel.getDiscount_amount());
            txtDiscountType.setText(getResources().getString(R.string.discount) + "(" + discountAmt + "%" + ")");

            txtDicount.setText(String.format("%.3f", ((grandTotal * discountAmt) / 100)));
            txtTotalRidePrice.setText(rideDataModel.getTempGrandToatal());

            txtNetCost.setText(rideDataModel.getPrice());
        }
        alertDialog.setView(view);

        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Replaces the current ride with an empty record whose tariff id is 0, then resets
                // the panel from it.
                RideDataModel rideDataModel = new RideDataModel();
                UserProfile userProfile = PrefUtils.getCurrentUser(getActivity());
                rideDataModel.setUser_id(userProfile.getId());
                rideDataModel.setTariff_id(0);

                rideDataModel.setPick_location("");
                rideDataModel.setCurrnt_location("");

                rideDataModel.setDrop_location("");
                rideDataModel.setStart_time("");
                rideDataModel.setWaiting_time("0");
                rideDataModel.setDistance("0");
                rideDataModel.setPrice("0");
                rideDataModel.setRemarks("");
                rideDataModel.setStatus(0);
                PrefUtils.setCurrentRideData(rideDataModel, getActivity());
                resetRide();
                dialog.dismiss();

            }
        });


        // Showing Alert Message
        alertDialog.show().getWindow().setAttributes(lp);
    }

    /**
     * Clears the panel after a ride. Waiting data in MyJSON is emptied, the waiting time shows
     * 00:00:00, and price, times and code are redrawn from whatever ride is now stored. The
     * distance counter is zeroed before its readout is redrawn, so it shows "0.000". The outer
     * catch keeps any failure from leaving this method.
     */
    public void resetRide() {
        try {
            MyJSON.saveWaitindTimeData(getActivity(), "");
            RideDataModel rideDataModel = PrefUtils.getCurrentRideData(getActivity());
            txtWaitingTimeMinutes.setText(String.format("%02d:%02d:%02d", 0, 0,
                    0));

            txtTotalRidePrice.setText(PrefUtils.getCurrencySymbol(getActivity()) + " " + String.format("%.2f", Configs.getTotalPrice(getActivity())));
            try {
                if (rideDataModel.getStart_time() != null && !rideDataModel.getStart_time().equals("")) {
                    txtStartTime.setText(Configs.splitTimeFromFullDate(rideDataModel.getStart_time()));
                } else {
                    txtStartTime.setText("-");
                }
                if (rideDataModel.getStop_time() != null && !rideDataModel.getStop_time().equals("")) {

                    txtTotalTime.setText(Configs.getRideDataTime(rideDataModel.getStop_time(), rideDataModel.getStart_time()));
                } else {
                    txtTotalTime.setText(Configs.getRideDataTime(Configs.getCurrentDateAndTime(), rideDataModel.getStart_time()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            txtRideCode.setText(rideDataModel.getRide_code());


            txtSpeed.setText(String.valueOf(LocationData.getInstance()
                    .getCurrentSpeed()));

            txtMaxSpeed.setText(String.valueOf(LocationData.getInstance()
                    .getMaxSpeed()));

            LocationData.getInstance().setDistance(0);


            txtDistance.setText(String.format("%.3f", (LocationData.getInstance()
                    .getDistanceInMeter() / 1000)));

            txtAvgSpeed.setText(String.valueOf(LocationData.getInstance()
                    .getAvgSpeed()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when the waiting method is "A". With park on, waiting is forced on. With park off,
     * once more than AUTO_WAITING_GAP milliseconds have passed since the stored timestamp, the
     * distance now is compared with the distance at the last check. setResponseFromService is
     * called only when the flag actually changes, which avoids redundant redraws.
     */
    void autoWaitingMode() {
        String selecWaitingMethod = PrefUtils.getSelectedWaitingMethod(getActivity());
        if (selecWaitingMethod != null && selecWaitingMethod.equalsIgnoreCase("A")) {
            if (PrefUtils.getPark(getActivity())) {
                if (!PrefUtils.getIsWainting(getActivity())) {
                    PrefUtils.setIsWaiting(true, getActivity());
                    setResponseFromService();
                }
            } else {
                float distantre = LocationData.getInstance().getDistanceInMeter();

                float lastDis = LocationData.getInstance().getLastDistance();
                Calendar cal = Calendar.getInstance();
                long curtimedevice = cal.getTimeInMillis();
                long previouse = PrefUtils.getPreviousDistnaceTime(getActivity());

                // Math.abs keeps the check working if the device clock moves backwards past the
                // stored time.
                if (Math.abs(curtimedevice - previouse) > Configs.AUTO_WAITING_GAP) {


                    // Moving at most 5 meters either way counts as standing still. With 1203 m
                    // now, the window is 1198 to 1208, so a last distance of 1200 means waiting;
                    // with 1210 m now, 1200 is outside and waiting ends.
                    if (lastDis >= (distantre - 5) && lastDis <= (distantre + 5)) {
                        // show the wating mod [is waiting true]
                        if (!PrefUtils.getIsWainting(getActivity())) {
                            PrefUtils.setIsWaiting(true, getActivity());
                            setResponseFromService();
                        }
                    } else {

                        if (PrefUtils.getIsWainting(getActivity())) {
                            PrefUtils.setIsWaiting(false, getActivity());
                            setResponseFromService();
                        }
                    }

                    // The baseline distance and time move forward only when the gap has passed, so
                    // each comparison spans at least one full interval.
                    LocationData.getInstance().setLastDistance(distantre);
                    PrefUtils.setPreviousDistanceTime(curtimedevice, getActivity());
                }
            }
        }
    }

    enum STAUSRIDE {

        START, STARTWAITING, STOPWATING, STOP;
    }
}
