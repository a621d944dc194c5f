/*
 * Tells whether any of the given runtime permissions is still denied, for both the call screen and
 * PermissionsActivity.
 */
package com.jallavex.hifitravels.videocalling.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Tells whether runtime permissions are still missing.
 */
public class PermissionsChecker {

    private final Context context;

    public PermissionsChecker(Context context) {
        this.context = context;
    }

    public boolean lacksPermissions(String... permissions) {
        for (String permission : permissions) {
            // Returns on the first denied permission, so one missing permission is enough. An
            // empty argument list gives false.
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }
}
