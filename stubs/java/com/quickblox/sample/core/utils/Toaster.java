// Stand-in for the QuickBlox sample-core module: shows toasts.
package com.quickblox.sample.core.utils;

import android.widget.Toast;

import com.quickblox.sample.core.CoreApp;

public class Toaster {
    public static void shortToast(int text) {
        Toast.makeText(CoreApp.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    public static void longToast(int text) {
        Toast.makeText(CoreApp.getInstance(), text, Toast.LENGTH_LONG).show();
    }

    public static void longToast(String text) {
        Toast.makeText(CoreApp.getInstance(), text, Toast.LENGTH_LONG).show();
    }
}
