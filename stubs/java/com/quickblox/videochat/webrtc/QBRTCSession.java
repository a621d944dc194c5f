// Stand-in for the QuickBlox SDK (service not available here): a call session and its state; no media flows. startCall
// rings the opponents' listeners later on the main looper, as a message from the network; accepting, rejecting and
// hanging up reach the listeners of the caller and the opponents.
package com.quickblox.videochat.webrtc;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QBRTCSession {
    /**
     * Four states only; the SDK's enum also has CONNECTED and GOING_TO_CLOSE, so a session here
     * never reports being connected.
     */
    public enum QBRTCSessionState {
        QB_RTC_SESSION_NEW,
        QB_RTC_SESSION_PENDING,
        QB_RTC_SESSION_CONNECTING,
        QB_RTC_SESSION_CLOSED
    }

    private final QBRTCClient client;
    private final Integer callerId;
    private final List<Integer> opponents;
    private final QBRTCTypes.QBConferenceType conferenceType;
    private QBRTCSessionState state = QBRTCSessionState.QB_RTC_SESSION_NEW;

    QBRTCSession(QBRTCClient client, Integer callerId, List<Integer> opponents, QBRTCTypes.QBConferenceType conferenceType) {
        this.client = client;
        this.callerId = callerId;
        this.opponents = new ArrayList<>(opponents);
        this.conferenceType = conferenceType;
    }

    public Integer getCallerID() {
        return callerId;
    }

    public List<Integer> getOpponents() {
        return opponents;
    }

    public QBRTCTypes.QBConferenceType getConferenceType() {
        return conferenceType;
    }

    public synchronized QBRTCSessionState getState() {
        return state;
    }

    public synchronized void startCall(Map<String, String> userInfo) {
        if (state == QBRTCSessionState.QB_RTC_SESSION_NEW) {
            state = QBRTCSessionState.QB_RTC_SESSION_PENDING;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (QBRTCClientSessionCallbacks listener : client.listenersOf(opponents)) {
                        if (getState() != QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
                            listener.onReceiveNewSession(QBRTCSession.this);
                        }
                    }
                }
            });
        }
    }

    /** Accepted by the chat user. */
    public void acceptCall(Map<String, String> userInfo) {
        synchronized (this) {
            if (state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
                return;
            }
            state = QBRTCSessionState.QB_RTC_SESSION_CONNECTING;
        }
        QBUser user = QBChatService.getInstance().getUser();
        for (QBRTCClientSessionCallbacks listener : client.listenersOf(users())) {
            listener.onCallAcceptByUser(this, user == null ? null : user.getId(), userInfo);
        }
    }

    /**
     * Rejecting just closes the session, so listeners get only onSessionClosed and not the SDK's
     * separate rejection callback.
     */
    public void rejectCall(Map<String, String> userInfo) {
        close();
    }

    public void hangUp(Map<String, String> userInfo) {
        close();
    }

    private void close() {
        synchronized (this) {
            if (state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
                return;
            }
            state = QBRTCSessionState.QB_RTC_SESSION_CLOSED;
        }
        for (QBRTCClientSessionCallbacks listener : client.listenersOf(users())) {
            listener.onSessionClosed(this);
        }
    }

    /** The caller and the opponents. */
    private List<Integer> users() {
        List<Integer> users = new ArrayList<>(opponents);
        users.add(callerId);
        return users;
    }
}
