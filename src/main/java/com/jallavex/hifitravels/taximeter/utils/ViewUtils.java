package com.jallavex.hifitravels.taximeter.utils;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewUtils {

    /**
     * Gives the typeface to the view, when it is a TextView, and to every TextView below it.
     */
    public static void setTypeface(Typeface typeface, View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTypeface(typeface, group.getChildAt(i));
            }
        }
    }
}
