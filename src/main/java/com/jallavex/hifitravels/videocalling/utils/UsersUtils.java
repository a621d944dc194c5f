package com.jallavex.hifitravels.videocalling.utils;

import android.content.Context;

import com.jallavex.hifitravels.videocalling.db.QbUsersDbManager;
import com.quickblox.sample.core.utils.SharedPrefsHelper;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;

public class UsersUtils {

    /**
     * Forgets the stored call user (and its room name) and the loaded opponents.
     */
    public static void removeUserData(Context context) {
        SharedPrefsHelper.getInstance().clearAllData();
        QbUsersDbManager.getInstance(context).saveAllUsers(new ArrayList<QBUser>(), true);
    }
}
