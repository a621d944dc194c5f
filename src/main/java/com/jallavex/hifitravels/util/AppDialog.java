/*
 * A single lazily created instance holds one shared ProgressDialog, so showing and dismissing from
 * different screens acts on the same dialog. The context passed in must be an Activity, because it
 * is cast to one.
 */
package com.jallavex.hifitravels.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

public class AppDialog {

    private static AppDialog INSTANCE = null;
    public ProgressDialog dialog;

    private static synchronized void createInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AppDialog();
        }
    }

    public static AppDialog getInstance() {
        // The synchronized helper checks again, so two threads passing this check still create
        // only one instance.
        if (INSTANCE == null) createInstance();
        return INSTANCE;
    }

    public void showDialog(Context context) {
        if (context != null && !((Activity) context).isFinishing()) {
            // While a dialog is showing, a second call does nothing rather than stacking another
            // one.
            if (dialog == null || !dialog.isShowing())
                dialog = ProgressDialog.show(context, null, "Please wait ...");
        }
    }

    public void showDialog(Context context, boolean isCancelable) {
        if (context != null && !((Activity) context).isFinishing()) {
            if (dialog == null || !dialog.isShowing())
                dialog = ProgressDialog.show(context, null, "Please wait ...", true,
                        isCancelable);
        }
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
}
