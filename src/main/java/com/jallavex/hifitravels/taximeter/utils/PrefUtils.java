/*
 * Stores and reads app state through ComplexPreferences, keeping each value in its own named
 * preferences file under one fixed key: the signed-in user, the current and last tariff, the
 * current and last ride, several on/off flags, the currency symbol, two waiting-method choices, a
 * previous location and a stored time. Each setter falls back to the application context when
 * given null, puts the value under its key and commits. Getters that read storage use the same
 * file and key as their setter. Most of them catch read failures, print the stack trace and return
 * a default, so callers get null, false, "Rs", "M" or 0 instead of an exception.
 */
package com.jallavex.hifitravels.taximeter.utils;

import android.content.Context;
import android.location.Location;

import com.jallavex.hifitravels.MyApplication;
import com.jallavex.hifitravels.taximeter.models.RideDataModel;
import com.jallavex.hifitravels.taximeter.models.TarriffModel;
import com.jallavex.hifitravels.taximeter.models.UserProfile;

import static android.content.Context.MODE_PRIVATE;

/**
 * Has only static methods and no fields, so it keeps no state of its own. Every call obtains its
 * preferences object afresh through getComplexPreferences, and there is no ordering between calls
 * beyond writing a value before reading it back.
 */
public class PrefUtils {

    //---object store pref

    public static void setCurrentUser(UserProfile user, Context context) {
        // A null context is replaced with the application context from MyApplication, so callers
        // without a Context can still store. Every method here repeats this fallback except
        // getIsServerUpdateOn, which never touches storage.
        if (context == null) context = MyApplication.getInstance().getApplicationContext();

        // The file name "user_prefs" and the key "current_user_value" must match getCurrentUser
        // exactly. Changing either string on one side leaves users stored earlier unreadable.
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "user_prefs", MODE_PRIVATE);

        objectlComplexPreferences.putObject("current_user_value", user);
        // Every setter in this class calls commit straight after putObject. New setters should
        // keep that pairing.
        objectlComplexPreferences.commit();

    }


    public static UserProfile getCurrentUser(Context context) {

        if (context == null) context = MyApplication.getInstance().getApplicationContext();

        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "user_prefs", MODE_PRIVATE);
        // Unlike the other object getters, this read is not wrapped in try/catch, so any exception
        // thrown by getObject reaches the caller.
        return objectlComplexPreferences.getObject("current_user_value", UserProfile.class);

    }


    //--tariff

    public static void setCurrentTarriff(TarriffModel model, Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        // The current tariff lives in "user_tarriff" and the last tariff in "user_lat_tarriff", so
        // saving one never overwrites the other.
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "user_tarriff", MODE_PRIVATE);

        objectlComplexPreferences.putObject("current_tarriff_value", model);
        objectlComplexPreferences.commit();

    }


    public static TarriffModel getCurrentTarriff(Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "user_tarriff", MODE_PRIVATE);
        // Starting at null means both a throwing read and a missing value end in a null return.
        // The finally check returns the same null that the final return would give.
        TarriffModel value = null;
        try {
            value = objectlComplexPreferences.getObject("current_tarriff_value", TarriffModel.class);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (value == null) return null;
        }

        return value;

    }

    //--ridedata

    public static void setCurrentRideData(RideDataModel model, Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        // The current ride is kept in "user_ridedata", separate from the last ride in
        // "user_lstridedata", so the two can hold different rides at the same time.
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "user_ridedata", MODE_PRIVATE);

        objectlComplexPreferences.putObject("current_ridedata_value", model);
        objectlComplexPreferences.commit();

    }


    public static RideDataModel getCurrentRideData(Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "user_ridedata", MODE_PRIVATE);
        // Same null outcome as getCurrentTarriff: a failed or empty read yields null, and any
        // other RideDataModel is returned unchanged.
        RideDataModel value = null;
        try {
            value = objectlComplexPreferences.getObject("current_ridedata_value", RideDataModel.class);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (value == null) return null;
        }

        return value;

    }


    /**--is waiting

     */

    public static void setIsWaiting(Boolean isWaiting, Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "ride_iswaiting", MODE_PRIVATE);

        objectlComplexPreferences.putObject("iswaiting_value", isWaiting);
        objectlComplexPreferences.commit();

    }


    public static Boolean getIsWainting(Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "ride_iswaiting", MODE_PRIVATE);
        // Starting at false covers a read that throws, and the finally check turns a null read
        // into false. This getter therefore returns only true or false, never null.
        Boolean value = false;
        try {
            value = objectlComplexPreferences.getObject("iswaiting_value", Boolean.class);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (value == null) return false;
        }

        return value;

    }


    //--- store last ride

    public static void setLastRideData(RideDataModel model, Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "user_lstridedata", MODE_PRIVATE);

        objectlComplexPreferences.putObject("last_ridedata_value", model);
        objectlComplexPreferences.commit();

    }


    public static RideDataModel getLastRideData(Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "user_lstridedata", MODE_PRIVATE);
        // A missing or unreadable last ride gives null, so callers must check for it before use.
        RideDataModel value = null;
        try {
            value = objectlComplexPreferences.getObject("last_ridedata_value", RideDataModel.class);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (value == null) return null;
        }

        return value;

    }

    // --- store last tariff

    public static void setLastTarriff(TarriffModel model, Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "user_lat_tarriff", MODE_PRIVATE);

        objectlComplexPreferences.putObject("lst_tarriff_value", model);
        objectlComplexPreferences.commit();

    }


    public static TarriffModel getLastTarriff(Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "user_lat_tarriff", MODE_PRIVATE);
        // Reads the "user_lat_tarriff" file, not the current-tariff file, so a null here says
        // nothing about whether a current tariff is stored.
        TarriffModel value = null;
        try {
            value = objectlComplexPreferences.getObject("lst_tarriff_value", TarriffModel.class);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (value == null) return null;
        }

        return value;

    }

    //---string store pref

    /*

    Currncy

     */

    public static void setCurrencySymbol(String currncy, Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        // Stored under "curr_val" in the "currency" file; getCurrencySymbol reads the same pair
        // and writes "Rs" back when it finds nothing.
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "currency", MODE_PRIVATE);

        objectlComplexPreferences.putObject("curr_val", currncy);
        objectlComplexPreferences.commit();

    }

    /**
     * If the read throws, value keeps its initial "Rs", the finally branch is skipped and nothing
     * is written. If the read yields null, "Rs" is stored and returned, so later calls return the
     * same symbol.
     */
    public static String getCurrencySymbol(Context context) {

        if (context == null) context = MyApplication.getInstance().getApplicationContext();

        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "currency", MODE_PRIVATE);
        String value = "Rs";
        try {
            value = objectlComplexPreferences.getObject("curr_val", String.class);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (value == null) {
                String currncySymbol = "Rs";

                // context is already non-null here because of the fallback at the top, so the
                // setter uses the same context that was just read from.
                PrefUtils.setCurrencySymbol(currncySymbol, context);
                return "Rs";
            }
        }

        return value;
    }

    /*

    activate server Update

     */


    public static void setServerUpdate(Boolean isUpdateOn, Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "serv_upda", MODE_PRIVATE);

        objectlComplexPreferences.putObject("isupdate_on", isUpdateOn);
        objectlComplexPreferences.commit();

    }


    public static Boolean getIsServerUpdateOn(Context context) {

        // Returns true on every call. It opens no preferences file and does not read the
        // "isupdate_on" value written by setServerUpdate.
        return true;

    }


    /*

    Remember me option

     */


    public static void setRememberMe(Boolean iscurrentUserSet, Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "rem_me", MODE_PRIVATE);

        objectlComplexPreferences.putObject("rem_value", iscurrentUserSet);
        objectlComplexPreferences.commit();

    }


    public static Boolean getRememberMe(Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();

        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "rem_me", MODE_PRIVATE);
        // Same false default as getIsWainting, so a remember-me value that was never stored reads
        // as false.
        Boolean value = false;
        try {
            value = objectlComplexPreferences.getObject("rem_value", Boolean.class);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (value == null) return false;
        }

        return value;

    }

    /*

     Park option

      */

    public static void setPark(Boolean isPark, Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "_park", MODE_PRIVATE);

        objectlComplexPreferences.putObject("park_val", isPark);
        objectlComplexPreferences.commit();

    }


    public static Boolean getPark(Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();

        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "_park", MODE_PRIVATE);
        // A park flag that is missing, null or unreadable reads as false.
        Boolean value = false;
        try {
            value = objectlComplexPreferences.getObject("park_val", Boolean.class);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (value == null) return false;
        }

        return value;

    }



    /*

    On Site Pick up

     */


    public static void setOnSitePickUp(Boolean isonsite, Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "_onsite", MODE_PRIVATE);

        objectlComplexPreferences.putObject("onsite_val", isonsite);
        objectlComplexPreferences.commit();

    }


    public static Boolean getOnSitePick(Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();

        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "_onsite", MODE_PRIVATE);
        // A missing or unreadable on-site value reads as false, the same pattern as the other
        // Boolean getters.
        Boolean value = false;
        try {
            value = objectlComplexPreferences.getObject("onsite_val", Boolean.class);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (value == null) return false;
        }

        return value;

    }


    /*

    Service Running..

     */


    public static void setServiceRunning(Boolean isserviceactive, Context context) {
        // Same null fallback as the other setters.
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "_servicerun", MODE_PRIVATE);

        objectlComplexPreferences.putObject("isservicerun", isserviceactive);
        objectlComplexPreferences.commit();

    }


    public static Boolean isServiceRunning(Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();

        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "_servicerun", MODE_PRIVATE);
        // Starts false and returns false for a null read, so callers can unbox the result without
        // a null check.
        Boolean value = false;
        try {
            value = objectlComplexPreferences.getObject("isservicerun", Boolean.class);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (value == null) return false;
        }

        return value;

    }


    /*

    Previous location

     */

    public static void setPreviousLocation(Location loc, Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        // The Location object is passed to putObject as is; getPreviousLocation checks the stored
        // value's type before handing it back.
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "loca_pre", MODE_PRIVATE);

        objectlComplexPreferences.putObject("prev_loc", loc);
        objectlComplexPreferences.commit();

    }


    public static Location getPreviousLocation(Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();

        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "loca_pre", MODE_PRIVATE);
        Location value = null;
        try {
            // The value is first read as a plain Object so its runtime type can be checked. The
            // typed read happens only when that check finds a Location.
            Object testobject = objectlComplexPreferences.getObject("prev_loc", Object.class);

            if (testobject != null && testobject instanceof Location) {
                value = objectlComplexPreferences.getObject("prev_loc", Location.class);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // null when nothing is stored, when the stored value is not a Location, or when either
        // read throws.
        return value;

    }


    /*

      Setting Method

       */

    public static void setSettingWaitingMethod(String settingType, Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        // The configured waiting method is kept in "sett_wait", apart from the selected one in
        // "select_wait", so the two can differ.
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "sett_wait", MODE_PRIVATE);

        objectlComplexPreferences.putObject("settin_value", settingType);
        objectlComplexPreferences.commit();

    }

    public static String getSettingWaitingMethod(Context context) {

        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "sett_wait", MODE_PRIVATE);
        String value = null;
        try {
            value = objectlComplexPreferences.getObject("settin_value", String.class);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // A missing or unreadable setting becomes "M". Here the default is assigned rather
            // than returned, so control reaches the single return below.
            if (value == null) value = "M";
        }
        return value;
    }


    /*

    Set Waiting Method

     */
    public static void selectedWatingMethod(String settingType, Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        // Writes to "select_wait", which getSelectedWaitingMethod reads. Like the setting method,
        // it defaults to "M" when absent.
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "select_wait", MODE_PRIVATE);

        objectlComplexPreferences.putObject("select_wait_value", settingType);
        objectlComplexPreferences.commit();

    }


    public static String getSelectedWaitingMethod(Context context) {

        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "select_wait", MODE_PRIVATE);
        String value = null;
        try {
            value = objectlComplexPreferences.getObject("select_wait_value", String.class);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Same "M" fallback as getSettingWaitingMethod, applied in finally so it covers both a
            // null read and a thrown exception.
            if (value == null) value = "M";
        }
        return value;
    }



    /*

    Pre Time Check

     */

    public static void setPreviousDistanceTime(long time, Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();
        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "pre_time", MODE_PRIVATE);

        // time is autoboxed to Long for putObject, which matches the Long.class read in
        // getPreviousDistnaceTime.
        objectlComplexPreferences.putObject("pre_time_value", time);
        objectlComplexPreferences.commit();

    }


    public static long getPreviousDistnaceTime(Context context) {
        if (context == null) context = MyApplication.getInstance().getApplicationContext();

        final ComplexPreferences objectlComplexPreferences = ComplexPreferences.getComplexPreferences(context, "pre_time", MODE_PRIVATE);
        // If the read throws, value stays 0. That includes the NullPointerException raised when a
        // null Long is unboxed into this primitive, so a missing time reads as 0.
        long value = 0;
        try {
            value = objectlComplexPreferences.getObject("pre_time_value", Long.class);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return value;
    }


}
