// Stand-in for the QuickBlox SDK (service not available here): events of the client's call sessions.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBRTCSession;

public interface QBRTCClientSessionCallbacks {
    /** An incoming call; none arrive here, as no call service can be reached. */
    void onReceiveNewSession(QBRTCSession session);

    void onSessionClosed(QBRTCSession session);
}
