package com.jallavex.hifitravels.taximeter.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * A SharedPreferences file that stores whole objects as Gson JSON strings, one per key. Writes
 * are kept in the editor until commit.
 */
public class ComplexPreferences {

    private static final Gson GSON = new Gson();

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private ComplexPreferences(Context context, String namePreferences, int mode) {
        preferences = context.getSharedPreferences(namePreferences, mode);
        editor = preferences.edit();
    }

    public static ComplexPreferences getComplexPreferences(Context context, String namePreferences, int mode) {
        return new ComplexPreferences(context, namePreferences, mode);
    }

    /**
     * A null object removes the key, so a later read gives null.
     */
    public void putObject(String key, Object object) {
        if (object == null) {
            editor.remove(key);
        } else {
            editor.putString(key, GSON.toJson(object));
        }
    }

    public void commit() {
        editor.commit();
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public <T> T getObject(String key, Class<T> classOfT) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        return GSON.fromJson(json, classOfT);
    }
}
