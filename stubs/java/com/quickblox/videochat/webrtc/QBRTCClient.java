// Stand-in for the QuickBlox SDK (service not available here): makes call sessions. Each session listener is kept for
// the user whose chat is logged in when it is added; a session's events reach the listeners of its users, so two
// phones in one process each hear their own side.
package com.quickblox.videochat.webrtc;

import android.content.Context;

import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QBRTCClient {
    private static QBRTCClient instance;
    private final Map<Integer, Set<QBRTCClientSessionCallbacks>> listeners = new HashMap<>();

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

    public synchronized void addSessionCallbacksListener(QBRTCClientSessionCallbacks listener) {
        QBUser user = QBChatService.getInstance().getUser();
        Integer userId = user == null ? null : user.getId();
        if (!listeners.containsKey(userId)) {
            listeners.put(userId, new LinkedHashSet<QBRTCClientSessionCallbacks>());
        }
        listeners.get(userId).add(listener);
    }

    public synchronized void removeSessionsCallbacksListener(QBRTCClientSessionCallbacks listener) {
        for (Set<QBRTCClientSessionCallbacks> userListeners : listeners.values()) {
            userListeners.remove(listener);
        }
    }

    /** The listeners kept for these users, each once. */
    synchronized List<QBRTCClientSessionCallbacks> listenersOf(Collection<Integer> userIds) {
        Set<QBRTCClientSessionCallbacks> found = new LinkedHashSet<>();
        for (Integer userId : userIds) {
            if (listeners.containsKey(userId)) {
                found.addAll(listeners.get(userId));
            }
        }
        return new ArrayList<>(found);
    }
}
