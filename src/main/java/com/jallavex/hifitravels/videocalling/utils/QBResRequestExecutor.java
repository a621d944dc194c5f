/*
 * Thin wrappers around the chat service's user API. Each method builds one request and runs it
 * asynchronously, and the result or error goes to the given callback.
 */
package com.jallavex.hifitravels.videocalling.utils;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;

/**
 * The call service's user requests, answered on the main thread.
 */
public class QBResRequestExecutor {

    public void signUpNewUser(QBUser newUser, QBEntityCallback<QBUser> callback) {
        QBUsers.signUp(newUser).performAsync(callback);
    }

    public void signInUser(QBUser user, QBEntityCallback<QBUser> callback) {
        QBUsers.signIn(user).performAsync(callback);
    }

    public void deleteCurrentUser(int currentQbUserID, QBEntityCallback<Void> callback) {
        QBUsers.deleteUser(currentQbUserID).performAsync(callback);
    }

    public void loadUsersByTag(String tag, QBEntityCallback<ArrayList<QBUser>> callback) {
        // A one-element tag list, so only users carrying exactly this tag are loaded.
        StringifyArrayList<String> tags = new StringifyArrayList<String>();
        tags.add(tag);
        QBUsers.getUsersByTags(tags).performAsync(callback);
    }
}
