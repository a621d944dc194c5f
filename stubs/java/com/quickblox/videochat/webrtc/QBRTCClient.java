// Stand-in for the QuickBlox SDK (service not available here): makes call sessions; no calls come in.
package com.quickblox.videochat.webrtc;

import android.content.Context;

import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBRTCClient {
    private static QBRTCClient instance;
    final CopyOnWriteArrayList<QBRTCClientSessionCallbacks> listeners = new CopyOnWriteArrayList<>();

    public static synchronized QBRTCClient getInstance(Context context) {
        if (instance == null) {
            instance = new QBRTCClient();
        }
        return instance;
    }

    /** A new session from the chat user to the opponents; the chat must be logged in. */
    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents, QBRTCTypes.QBConferenceType type) {
        QBUser caller = QBChatService.getInstance().getUser();
        if (caller == null) {
            throw new IllegalStateException("Chat is not logged in");
        }
        return new QBRTCSession(this, caller.getId(), opponents, type);
    }

    public void addSessionCallbacksListener(QBRTCClientSessionCallbacks listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeSessionsCallbacksListener(QBRTCClientSessionCallbacks listener) {
        listeners.remove(listener);
    }
}
