/*
 * A background service that holds the chat login for calls and receives call sessions. Commands
 * arrive as start intents carrying EXTRA_COMMAND. Login registers the service for session events
 * only after the chat session exists, so calls before that are not seen. An incoming session is
 * stored in WebRtcSessionManager and opens CallActivity, unless a call is already held there. A
 * closed session is cleared from the manager. Logout drops the listener first and stops the
 * service whether or not the chat logout succeeds.
 */
package com.jallavex.hifitravels.videocalling.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.jallavex.hifitravels.videocalling.activities.CallActivity;
import com.jallavex.hifitravels.videocalling.utils.WebRtcSessionManager;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import java.util.Map;

/**
 * Keeps the call user logged in to the chat and listens for call sessions: an incoming session
 * becomes the current one and opens CallActivity. start() logs in (and answers a PendingIntent
 * with LOGIN_RESULT_CODE and the extras login_result, login_error_message); logout() logs out
 * and stops the service.
 */
public class CallService extends Service implements QBRTCClientSessionCallbacks {
    private static final String TAG = CallService.class.getSimpleName();

    private static final int LOGIN_RESULT_CODE = 1002;
    private static final String EXTRA_COMMAND = "command";
    private static final String EXTRA_QB_USER = "qb_user";
    private static final String EXTRA_PENDING_INTENT = "pending_intent";
    private static final String EXTRA_LOGIN_RESULT = "login_result";
    private static final String EXTRA_LOGIN_ERROR_MESSAGE = "login_error_message";
    private static final int COMMAND_LOGIN = 1;
    private static final int COMMAND_LOGOUT = 2;

    private QBChatService chatService;
    private QBRTCClient rtcClient;

    public static void start(Context context, QBUser qbUser, PendingIntent pendingIntent) {
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra(EXTRA_COMMAND, COMMAND_LOGIN);
        intent.putExtra(EXTRA_QB_USER, qbUser);
        intent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
        context.startService(intent);
    }

    public static void start(Context context, QBUser qbUser) {
        start(context, qbUser, null);
    }

    public static void logout(Context context) {
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra(EXTRA_COMMAND, COMMAND_LOGOUT);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        chatService = QBChatService.getInstance();
        rtcClient = QBRTCClient.getInstance(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // An intent without the command extra reads as 0 and is ignored.
            if (intent.getIntExtra(EXTRA_COMMAND, 0) == COMMAND_LOGIN) {
                login((QBUser) intent.getSerializableExtra(EXTRA_QB_USER),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PENDING_INTENT));
            } else if (intent.getIntExtra(EXTRA_COMMAND, 0) == COMMAND_LOGOUT) {
                logout();
            }
        }
        // If the process is killed, the last intent is delivered again, so a pending login or
        // logout is repeated.
        return START_REDELIVER_INTENT;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        rtcClient.removeSessionsCallbacksListener(this);
        super.onDestroy();
    }

    /**
     * A user already logged in (same id) is only answered; otherwise the chat logs in first.
     */
    private void login(QBUser qbUser, final PendingIntent pendingIntent) {
        QBUser loggedInUser = chatService.getUser();
        // Ids are compared with equals because they are Integer objects; a logged-in user without
        // an id always goes through a full login.
        if (loggedInUser != null && loggedInUser.getId() != null && loggedInUser.getId().equals(qbUser.getId())) {
            // The session listener is added on this shortcut too, so a reused chat login still
            // receives calls.
            rtcClient.addSessionCallbacksListener(this);
            sendLoginResult(pendingIntent, true, null);
            return;
        }
        chatService.login(qbUser, new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void result, Bundle params) {
                rtcClient.addSessionCallbacksListener(CallService.this);
                sendLoginResult(pendingIntent, true, null);
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e(TAG, "Chat login failed: " + e.getMessage());
                // On failure the listener is not added, so no calls reach this service until a
                // later login succeeds.
                sendLoginResult(pendingIntent, false, e.getMessage());
            }
        });
    }

    private void logout() {
        // Removed before the chat logout, so no session can arrive while the logout is in
        // progress.
        rtcClient.removeSessionsCallbacksListener(this);
        chatService.logout(new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void result, Bundle params) {
                stopSelf();
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e(TAG, "Chat logout failed: " + e.getMessage());
                stopSelf();
            }
        });
    }

    private void sendLoginResult(PendingIntent pendingIntent, boolean isLoginSuccess, String errorMessage) {
        // The one-argument start passes null here, so its login result is dropped.
        if (pendingIntent == null) {
            return;
        }
        Intent result = new Intent();
        result.putExtra(EXTRA_LOGIN_RESULT, isLoginSuccess);
        result.putExtra(EXTRA_LOGIN_ERROR_MESSAGE, errorMessage);
        try {
            // The receiver gets code 1002 along with the success flag and the error text, which is
            // null on success.
            pendingIntent.send(this, LOGIN_RESULT_CODE, result);
        } catch (PendingIntent.CanceledException e) {
            // If the PendingIntent was cancelled, the result is only logged and the login still
            // stands.
            Log.e(TAG, "The login result could not be sent", e);
        }
    }

    /**
     * An incoming call opens the call screen, unless another call is going on: then it is refused.
     */
    @Override
    public void onReceiveNewSession(QBRTCSession session) {
        WebRtcSessionManager sessionManager = WebRtcSessionManager.getInstance(this);
        if (sessionManager.getCurrentSession() != null) {
            // A second incoming call is declined while one is held, so the manager holds at most
            // one session.
            session.rejectCall(null);
            return;
        }
        sessionManager.setCurrentSession(session);
        // true marks the call as incoming, so the screen shows accept and reject instead of
        // calling out.
        CallActivity.start(this, true);
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
    }

    @Override
    public void onSessionClosed(QBRTCSession session) {
        WebRtcSessionManager sessionManager = WebRtcSessionManager.getInstance(this);
        // Same identity check as in CallActivity, so a closing session never clears a different
        // current one.
        if (session == sessionManager.getCurrentSession()) {
            sessionManager.setCurrentSession(null);
        }
    }
}
