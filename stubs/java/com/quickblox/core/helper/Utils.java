// Stand-in for the QuickBlox SDK (service not available here): device helpers.
package com.quickblox.core.helper;

import android.content.Context;
import android.provider.Settings;

public class Utils {
    /** The device's Android id. */
    public static String generateDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
