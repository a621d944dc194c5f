// Stand-in for the QuickBlox sample-core module: keeps the QuickBlox user and a few values in SharedPreferences.
package com.quickblox.sample.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.sample.core.CoreApp;
import com.quickblox.users.model.QBUser;

import java.util.Arrays;

public class SharedPrefsHelper {
    private static final String SHARED_PREFS_NAME = "qb";
    private static final String QB_USER_ID = "qb_user_id";
    private static final String QB_USER_LOGIN = "qb_user_login";
    private static final String QB_USER_PASSWORD = "qb_user_password";
    private static final String QB_USER_FULL_NAME = "qb_user_full_name";
    private static final String QB_USER_TAGS = "qb_user_tags";

    private static SharedPrefsHelper instance;

    public static synchronized SharedPrefsHelper getInstance() {
        if (instance == null) {
            instance = new SharedPrefsHelper();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return CoreApp.getInstance().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Saves a String, Integer, Long, Float or Boolean. */
    public void save(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            throw new IllegalArgumentException("Attempting to save non-supported preference");
        }
        editor.apply();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) prefs().getAll().get(key);
    }

    public void clearAllData() {
        prefs().edit().clear().apply();
    }

    public void saveQbUser(QBUser qbUser) {
        SharedPreferences.Editor editor = prefs().edit();
        if (qbUser.getId() != null) {
            editor.putInt(QB_USER_ID, qbUser.getId());
        }
        editor.putString(QB_USER_LOGIN, qbUser.getLogin());
        editor.putString(QB_USER_PASSWORD, qbUser.getPassword());
        editor.putString(QB_USER_FULL_NAME, qbUser.getFullName());
        editor.putString(QB_USER_TAGS, qbUser.getTags() == null ? null : TextUtils.join(",", qbUser.getTags()));
        editor.apply();
    }

    public boolean hasQbUser() {
        return prefs().contains(QB_USER_LOGIN) && prefs().contains(QB_USER_PASSWORD);
    }

    /** The saved user, or null. */
    public QBUser getQbUser() {
        if (!hasQbUser()) {
            return null;
        }
        SharedPreferences prefs = prefs();
        QBUser user = new QBUser();
        if (prefs.contains(QB_USER_ID)) {
            user.setId(prefs.getInt(QB_USER_ID, 0));
        }
        user.setLogin(prefs.getString(QB_USER_LOGIN, null));
        user.setPassword(prefs.getString(QB_USER_PASSWORD, null));
        user.setFullName(prefs.getString(QB_USER_FULL_NAME, null));
        String tags = prefs.getString(QB_USER_TAGS, null);
        if (tags != null) {
            StringifyArrayList<String> list = new StringifyArrayList<>();
            list.addAll(Arrays.asList(tags.split(",")));
            user.setTags(list);
        }
        return user;
    }
}
