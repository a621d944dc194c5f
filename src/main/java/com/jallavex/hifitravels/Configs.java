/*
 * Keeps app-wide static state and small helpers in one place: lists that LoginActivity fills from
 * the server, the meter's file names, and the fare arithmetic. The fare methods read the current
 * ride and tariff saved through PrefUtils and turn their text fields into numbers with number();
 * getTotalPrice adds the distance part and the waiting part. Each fare method returns 0 if
 * anything in it throws. Several static helpers just pass the call on to static methods of other
 * screens, so callers need only Configs.
 */
package com.jallavex.hifitravels;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;

import com.jallavex.hifitravels.customer.AppSettingItem;
import com.jallavex.hifitravels.customer.PassengerSplashActivity;
import com.jallavex.hifitravels.customer.RideRequestActivity;
import com.jallavex.hifitravels.customer.VehicleModel;
import com.jallavex.hifitravels.customer.ViewRideInfoActivity;
import com.jallavex.hifitravels.taximeter.models.RideDataModel;
import com.jallavex.hifitravels.taximeter.models.TarriffModel;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * App-wide settings and helpers. The server lists (app settings, cancel reasons, other info)
 * are loaded into the static fields at login.
 */
public class Configs {

    /** Server root without a trailing "/"; the system property hifitravels.host overrides it. */
    public static final String HOST = System.getProperty("hifitravels.host", "http://127.0.0.1:8080");

    public static final String FOLDER_NAME = "HiFiTravels";

    public static boolean isVoipEnable = true;
    public static String status_notification = "";

    /** Seconds before an unanswered request is cancelled. */
    public static int AUTO_CANCEL_REQUEST = 60;
    /** Milliseconds between two automatic waiting checks. */
    public static long AUTO_WAITING_GAP = 30000;
    public static String Auto_Tariff_Select = "Y";

    /** 1: only DT drivers near the drop point, plus the other drivers. */
    public static int DT_ONLY = 0;
    /** Metres. */
    public static double DT_RADIUS = 1000;

    /**
     * LoginActivity.loadSettings clears this list and refills it from the "result" array of
     * getTaxiModels. That happens only when a reply arrives, so a failed load keeps the previous
     * contents.
     */
    public static ArrayList<VehicleModel> vehicle_models_arrayList = new ArrayList<VehicleModel>();
    /**
     * LoginActivity.loadSettings refills this from the "data" array of setting_data. Until that
     * reply arrives, getAppSettingByName finds nothing and returns null.
     */
    public static ArrayList<AppSettingItem> app_settings = new ArrayList<AppSettingItem>();
    /**
     * Stays as this one entry unless the login's cancel-reason reply has a non-empty "data" array.
     * In that case the array is replaced as a whole.
     */
    public static String[] cancel_reason = new String[]{"Other"};
    /**
     * Filled by Gson from each element of the admin_url "data" array. Gson matches the element's
     * keys to the field names of OtherInfo.
     */
    public static List<OtherInfo> OTHERINFO = new ArrayList<OtherInfo>();

    /** Meter files, in the app's files folder (set by MyApplication). */
    public static String fileDirectory = "";
    public static final String fileName = "track.json";
    public static final String fileNameWaitingTime = "waiting_time.json";
    public static final String log_temp = "log_temp";
    public static final String log_latest_temp = "log_latest_temp";

    private static Configs instance;
    public Typeface ROBOTO_CONDENSED_REGULAR = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

    /**
     * The object is created on the first call, and later calls return that same object. Its only
     * instance member is the typeface.
     */
    public static Configs getInstance() {
        if (instance == null) {
            instance = new Configs();
        }
        return instance;
    }

    /** One admin_list.php entry. */
    public static class OtherInfo {
        /**
         * Only Gson sets these two fields, through the JSON keys page_title and page_content. That
         * is why the class has no setters.
         */
        private String page_title;
        private String page_content;

        public String getPage_title() {
            return page_title;
        }

        public String getPage_content() {
            return page_content;
        }
    }

    /**
     * Linear search on the exact name, returning the first match. name must not be null, because
     * equals is called on it.
     */
    public static AppSettingItem getAppSettingByName(String name) {
        for (AppSettingItem item : app_settings) {
            if (name.equals(item.getName())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the first model whose id matches. It returns null when none matches or the list has
     * not loaded yet.
     */
    public static com.jallavex.hifitravels.taximeter.models.VehicleModel getVehicleModelById(int id) {
        for (VehicleModel model : vehicle_models_arrayList) {
            if (model.getId() == id) {
                return model;
            }
        }
        return null;
    }

    public static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException {
        return PassengerSplashActivity.getQuery(params);
    }

    /** Metres between two points. */
    public static double getDistanceTwoPlaces(double lat1, double lng1, double lat2, double lng2) {
        return RideRequestActivity.getDistanceTwoPlaces(lat1, lng1, lat2, lng2);
    }

    public static String getCurrentDateAndTime() {
        // Uses the device's local time. Locale.US keeps the digits ASCII, the same pattern
        // getRideDataTime parses.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String splitTimeFromFullDate(String fullDate) {
        return ViewRideInfoActivity.splitTimeFromFullDate(fullDate);
    }

    /** Time from start to end, "HH:mm:ss". */
    public static String getRideDataTime(String end, String start) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Both texts must have the format "yyyy-MM-dd HH:mm:ss". A bad or null text lands in
            // the catch and gives "00:00:00".
            long seconds = (format.parse(end).getTime() - format.parse(start).getTime()) / 1000;
            // Hours do not wrap at 24. For example, 3725 seconds gives "01:02:05", and 90000
            // seconds gives "25:00:00".
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        } catch (Exception e) {
            e.printStackTrace();
            return "00:00:00";
        }
    }

    /** Fare of the current meter ride: distance price plus waiting price. */
    public static double getTotalPrice(Context context) {
        return getDistancePrice(context) + getWaitingMinPrice(context);
    }

    /** First block price, plus the kilometres beyond the block at the additional rate. */
    public static double getDistancePrice(Context context) {
        try {
            RideDataModel ride = PrefUtils.getCurrentRideData(context);
            TarriffModel tarriff = PrefUtils.getCurrentTarriff(context);
            // The stored distance is in metres and becomes kilometres here. For example, with
            // "12500", block "3", block price "50" and additional "10": 12.5 km costs 50 + 9.5 ×
            // 10 = 145.
            double km = number(ride.getDistance()) / 1000;
            double block = number(tarriff.getFirst_km_distance_block());
            double price = number(tarriff.getFirst_distance_block_price());
            // At or below the block, only the block price is charged, even for 0 km.
            if (km > block) {
                price += (km - block) * number(tarriff.getAdditional_distance_price());
            }
            return price;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Waiting minutes beyond the free minutes, at the price per waiting minute. */
    public static double getWaitingMinPrice(Context context) {
        try {
            RideDataModel ride = PrefUtils.getCurrentRideData(context);
            TarriffModel tarriff = PrefUtils.getCurrentTarriff(context);
            // The stored waiting time is in seconds. For example, 600 s is 10 minutes; with 3 free
            // minutes at price 2, that gives 7 × 2 = 14.
            double minutes = number(ride.getWaiting_time()) / 60;
            double free = number(tarriff.getFree_waiting_min());
            return minutes > free ? (minutes - free) * number(tarriff.getPrice_per_waiting_min()) : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static double number(String value) {
        // Empty or null text counts as 0. Any other text that is not a number throws, and the fare
        // methods catch that and return 0.
        return value == null || value.equals("") ? 0 : Double.parseDouble(value);
    }

    public static void showAlertDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("Ok", null).show();
    }

    /** The same alert, which only Ok closes. */
    public static void commisionBlockedshowAlertDialog(Activity activity, String title, String message) {
        // setCancelable(false) means back and touches outside the dialog do not close it.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton("Ok", null).show();
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // On API 24 and up, the two-argument form in legacy mode is used. Older devices only have
        // the one-argument form, which is marked deprecated, hence the annotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /** Decodes the file at a sample size that keeps it near w x h. */
    public static Bitmap decodeFile(String path, int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the size into outWidth and outHeight and decodes no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int scale = 1;
        // The scale keeps doubling while halving the image again still leaves both sides at or
        // above the target. For example, a 4000×3000 file with w = h = 500 stops at 4 (1000×750),
        // because 3000/8 = 375 < 500. An unreadable file never enters the loop.
        while (options.outWidth / (scale * 2) >= w && options.outHeight / (scale * 2) >= h) {
            scale *= 2;
        }
        // A fresh Options object is needed, so that inJustDecodeBounds is false and the pixels
        // really get decoded.
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, options);
    }
}
