package com.jallavex.hifitravels.videocalling.utils;

import android.content.Context;

import com.quickblox.videochat.webrtc.QBRTCSession;

/**
 * Holds the call session the app is busy with, outgoing or incoming, until it closes.
 */
public class WebRtcSessionManager {

    private static WebRtcSessionManager instance;

    private QBRTCSession currentSession;

    public static synchronized WebRtcSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebRtcSessionManager();
        }
        return instance;
    }

    public synchronized QBRTCSession getCurrentSession() {
        return currentSession;
    }

    public synchronized void setCurrentSession(QBRTCSession currentSession) {
        this.currentSession = currentSession;
    }
}
