// Stand-in for the QuickBlox SDK (service not available here): events of the client's call sessions.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBRTCSession;

import java.util.Map;

public interface QBRTCClientSessionCallbacks {
    /** An incoming call: a session that another user started with this listener's user among the opponents. */
    void onReceiveNewSession(QBRTCSession session);

    void onCallAcceptByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo);

    void onSessionClosed(QBRTCSession session);
}
