/*
 * Converts speeds in metres per second to rounded km/h or mph, and distances in metres to
 * kilometres or miles as floats.
 */
package com.jallavex.hifitravels.taximeter.utils;

public class SpeedUtils {
    public static int toKmph(float mps) {
        return Math.round(mps * 3600 / 1000);
    }

    public static int toMph(float mps) {
        return Math.round(3600 * mps * 0.000621371f);
    }

    public static float toKM(float meters) {
        return meters / 1000;
    }

    public static float toMiles(float meters) {
        return 0.000621371f * meters;
    }
}
