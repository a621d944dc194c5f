/*
 * Static helpers for screens: a connectivity check, a no-internet dialog, a short toast and an
 * email format check.
 */
package com.jallavex.hifitravels.util;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;
import android.widget.Toast;

public class Util {

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as offline.
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showNoInternetDialog(Context context) {
        new AlertDialog.Builder(context).setTitle("No Internet")
                .setMessage("Please check your internet connection and try again.")
                .setPositiveButton("Ok", null).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean validEmail(String email) {
        // matches() needs the whole string to be an address, not just a part of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
