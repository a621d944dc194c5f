/*
 * Shows a summary of the current ride and its tariff. onCreateView inflates the layout, applies a
 * typeface and binds every TextView field through initializeView. updateRideInfo then reads the
 * saved ride and tariff through PrefUtils, asks Configs for computed prices, and writes formatted
 * text into those fields. It must run only after onCreateView has bound the views. Nested
 * try/catch/finally blocks keep a failure in one group of values from stopping the groups after
 * it.
 */
package com.jallavex.hifitravels.taximeter.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.taximeter.models.RideDataModel;
import com.jallavex.hifitravels.taximeter.models.TarriffModel;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;
import com.jallavex.hifitravels.taximeter.utils.ViewUtils;

public class ViewRideInforFragment extends Fragment {

    /**
     * Bound once in initializeView. The txt* views receive ride and tariff values, while
     * priceDistamce, priceWaitingMin and totalPrice receive only the currency symbol.
     */
    TextView txtRideCode,txtStartTime,txtEndTime,txtDistamceKm,txtWaitingTimeMin,
     txtDistamcePrice,txtWaitingMinPrice, txtTotalPrice,txtTarriffName,txtFirstBlockDistance,
     txtFirstDistanceBlockPrice,txtAdditionalDistancePrice,txtFreeWaitingMinute,txtAdditionalWaitingMinutesPrice,
     priceDistamce,priceWaitingMin,totalPrice,txtRealTime;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.viewrideinforfragment,container,false);
        // The typeface is applied before the views are looked up, so every bound TextView already
        // carries it.
        ViewUtils.setTypeface(Configs.getInstance().ROBOTO_CONDENSED_REGULAR,view);
        initializeView(view);
        return view;
    }

    private void initializeView(View view) {

        txtRideCode = (TextView)view.findViewById(R.id.txtRideCode);
        txtStartTime = (TextView)view.findViewById(R.id.txtStartTime);
        txtEndTime = (TextView)view.findViewById(R.id.txtEndTime);
        txtDistamceKm = (TextView)view.findViewById(R.id.txtDistamceKm);
        txtWaitingTimeMin = (TextView)view.findViewById(R.id.txtWaitingTimeMin);
        txtDistamcePrice = (TextView)view.findViewById(R.id.txtDistamcePrice);
        txtWaitingMinPrice = (TextView)view.findViewById(R.id.txtWaitingMinPrice);
        txtTotalPrice = (TextView)view.findViewById(R.id.txtTotalPrice);

        txtTarriffName = (TextView)view.findViewById(R.id.txtTarriffName);
        txtFirstBlockDistance = (TextView)view.findViewById(R.id.txtFirstBlockDistance);
        txtFirstDistanceBlockPrice = (TextView)view.findViewById(R.id.txtFirstDistanceBlockPrice);
        txtAdditionalDistancePrice = (TextView)view.findViewById(R.id.txtAdditionalDistancePrice);
        txtFreeWaitingMinute = (TextView)view.findViewById(R.id.txtFreeWaitingMinute);
        txtAdditionalWaitingMinutesPrice = (TextView)view.findViewById(R.id.txtAdditionalWaitingMinutesPrice);
        priceDistamce = (TextView)view.findViewById(R.id.priceDistamce);
        priceWaitingMin = (TextView)view.findViewById(R.id.priceWaitingMin);
        totalPrice = (TextView)view.findViewById(R.id.totalPrice);
        txtRealTime = (TextView)view.findViewById(R.id.txtRealTime);

    }

    public void updateRideInfo() {

        try {

            // A null result makes the next line throw. The outer catch handles that, so the ride
            // fields are skipped and only the tariff and price blocks in the outer finally run.
            RideDataModel dataModel = PrefUtils.getCurrentRideData(getActivity());

            // The waiting time is a whole number of seconds held as a string. A null, empty or
            // non-digit value such as "-5" or "12.5" gives 0. TextUtils.isDigitsOnly returns true
            // for "", so the empty check is what keeps "" away from Integer.valueOf. A digit
            // string too large for an int throws and lands in the outer catch.
            int waitingTime = dataModel.getWaiting_time() != null && !(dataModel.getWaiting_time().equals("")) && TextUtils.isDigitsOnly(dataModel.getWaiting_time()) ? Integer.valueOf(dataModel.getWaiting_time()) : 0;
            // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as
            // "01:02:05". Past 99 hours the hour field simply grows wider.
            int hours = waitingTime / 3600;
            int minutes = (waitingTime % 3600) / 60;
            int seconds = waitingTime % 60;

            String waitingStr = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            txtWaitingTimeMin.setText(waitingStr);
            // String.format without a Locale uses the device default, so the decimal separator may
            // be a comma.
            txtTotalPrice.setText(String.format("%.2f", Configs.getTotalPrice(getActivity())));
            try {

                // splitTimeFromFullDate may throw. That is caught below, and the finally block
                // still fills the ride code and distance.
                if (dataModel.getStart_time() != null && !(dataModel.getStart_time().equals(""))){
                    txtStartTime.setText(Configs.splitTimeFromFullDate(dataModel.getStart_time()));
                }else {
                    txtStartTime.setText("-");
                }

                if (dataModel.getStop_time() != null && !(dataModel.getStop_time().equals(""))){
                    txtEndTime.setText(Configs.splitTimeFromFullDate(dataModel.getStop_time()));
                }else {
                    txtEndTime.setText("-");
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Placed in finally so the ride code and distance appear even when start or stop
                // time parsing failed.
                txtRideCode.setText(dataModel.getRide_code());
                try {
                    // A value that is not numeric throws NumberFormatException, caught below,
                    // which leaves the distance view with its previous text.
                    double distance = dataModel.getDistance() != null && !(dataModel.getDistance().equals("")) ? Double.parseDouble(dataModel.getDistance()) : 0;
                    // The stored distance is divided by 1000 and shown with three decimals, so
                    // "1534" becomes "1.534".
                    txtDistamceKm.setText(String.format("%.3f", (distance/1000)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {

            // Any failure in the ride block ends here, and the outer finally still runs.
            e.printStackTrace();
        } finally {

            // Tariff details are shown even when the ride data could not be displayed
            TarriffModel tarriffModel = PrefUtils.getCurrentTarriff(getActivity());

            // Float.parseFloat throws on a null or non-numeric tariff value, and a missing tariff
            // throws too. That stops the tariff fields only; the prices and currency below are
            // still filled in.
            try {
                txtTarriffName.setText(tarriffModel.getTariff_name());
                // The fields run in order, so when one parse throws, the views set before it show
                // new text and the ones after it keep their old text.
                txtFirstBlockDistance.setText(String.format("%.2f", Float.parseFloat(tarriffModel.getFirst_km_distance_block())));
                txtFirstDistanceBlockPrice.setText(String.format("%.2f",Float.parseFloat(tarriffModel.getFirst_distance_block_price())));
                txtAdditionalDistancePrice.setText(String.format("%.2f", Float.parseFloat(tarriffModel.getAdditional_distance_price())));
                txtFreeWaitingMinute.setText(String.format("%.2f", Float.parseFloat(tarriffModel.getFree_waiting_min())));
                txtAdditionalWaitingMinutesPrice.setText(String.format("%.2f",Float.parseFloat(tarriffModel.getPrice_per_waiting_min())));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Both prices come from Configs. If either call throws, the currency labels are
                // still set in the finally block.
                txtDistamcePrice.setText(String.format("%.2f", Configs.getDistancePrice(getActivity())));
                txtWaitingMinPrice.setText(String.format("%.2f", Configs.getWaitingMinPrice(getActivity())));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                String currenc_sysmo = PrefUtils.getCurrencySymbol(getActivity());
                // Only null falls back to "$". Any other stored value, empty included, is used as
                // it is.
                if (currenc_sysmo == null)
                    currenc_sysmo = "$";
                // The same symbol goes to all three price labels, beside the distance, waiting and
                // total amounts.
                priceDistamce.setText(currenc_sysmo);
                priceWaitingMin.setText(currenc_sysmo);
                totalPrice.setText(currenc_sysmo);
            }
        }
    }
}
