/*
 * Runs the call screen around the session held by WebRtcSessionManager. CallService stores an
 * incoming session there before opening this screen. onCreate finishes at once if that session is
 * missing or already closed. Otherwise it fills in the labels and registers for session events;
 * onDestroy removes that registration. An incoming call shows accept and reject, and may open
 * PermissionsActivity first. An outgoing call is started at once and shows hang-up. The screen
 * only closes from onSessionClosed, so reject and hang-up just send their request and wait for
 * that event.
 */
package com.jallavex.hifitravels.videocalling.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.videocalling.db.QbUsersDbManager;
import com.jallavex.hifitravels.videocalling.fragments.IncomeCallFragmentCallbackListener;
import com.jallavex.hifitravels.videocalling.utils.Consts;
import com.jallavex.hifitravels.videocalling.utils.PermissionsChecker;
import com.jallavex.hifitravels.videocalling.utils.WebRtcSessionManager;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The screen of the current call session: who is on the other side, then accept or reject for an
 * incoming call, hang up once the call goes on. It closes with the session.
 */
public class CallActivity extends BaseActivity implements IncomeCallFragmentCallbackListener, QBRTCClientSessionCallbacks {

    private static final String EXTRA_IS_INCOMING_CALL = "is_incoming_call";

    private QBRTCSession currentSession;
    private TextView txtCallState;
    private Button btnAcceptCall, btnRejectCall, btnHangUpCall;

    /**
     * NEW_TASK lets the call service open the screen.
     */
    public static void start(Context context, boolean isIncomingCall) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_IS_INCOMING_CALL, isIncomingCall);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentSession = WebRtcSessionManager.getInstance(this).getCurrentSession();
        // Returns before setContentView, so in this case none of the view fields are set.
        if (currentSession == null || currentSession.getState() == QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
            finish();
            return;
        }
        setContentView(R.layout.activity_call);
        // With the extra missing, the screen treats the call as outgoing and starts it.
        boolean isIncomingCall = getIntent().getBooleanExtra(EXTRA_IS_INCOMING_CALL, false);
        boolean isVideoCall = currentSession.getConferenceType() == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;

        ((TextView) findViewById(R.id.txtCallType)).setText(isVideoCall ? R.string.call_type_video : R.string.call_type_audio);
        ((TextView) findViewById(R.id.txtCallOpponents)).setText(getOpponentsNames(isIncomingCall));
        txtCallState = (TextView) findViewById(R.id.txtCallState);
        btnAcceptCall = (Button) findViewById(R.id.btnAcceptCall);
        btnRejectCall = (Button) findViewById(R.id.btnRejectCall);
        btnHangUpCall = (Button) findViewById(R.id.btnHangUpCall);
        btnAcceptCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAcceptCurrentSession();
            }
        });
        btnRejectCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRejectCurrentSession();
            }
        });
        btnHangUpCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hanging up does not finish the screen; onSessionClosed does that once the
                // session ends.
                currentSession.hangUp(new HashMap<String, String>());
            }
        });

        // Registered before startCall below, so the accept and close events for this session are
        // not missed.
        QBRTCClient.getInstance(this).addSessionCallbacksListener(this);
        if (isIncomingCall) {
            txtCallState.setText(R.string.call_state_incoming);
            btnHangUpCall.setVisibility(View.GONE);
            // !isVideoCall makes PermissionsActivity skip the camera for an audio call.
            if (new PermissionsChecker(getApplicationContext()).lacksPermissions(Consts.PERMISSIONS)) {
                PermissionsActivity.startActivity(this, !isVideoCall, Consts.PERMISSIONS);
            }
        } else {
            currentSession.startCall(new HashMap<String, String>());
            showCallGoingOn(R.string.call_state_calling);
        }
    }

    @Override
    protected void onDestroy() {
        QBRTCClient.getInstance(this).removeSessionsCallbacksListener(this);
        super.onDestroy();
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    /**
     * The caller of an incoming call, the opponents of an outgoing one, by the names loaded for
     * the ride; a user not loaded shows its id.
     */
    private String getOpponentsNames(boolean isIncomingCall) {
        // For users 5 and 7 where only user 5 has a stored full name, the result is that name, a
        // comma, then the unknown-user text formatted with 7. An empty full name also falls back
        // to the id text, and if one id is stored twice the last match wins.
        List<Integer> ids = new ArrayList<>();
        if (isIncomingCall) {
            ids.add(currentSession.getCallerID());
        } else {
            ids.addAll(currentSession.getOpponents());
        }
        ArrayList<QBUser> users = QbUsersDbManager.getInstance(this).getAllUsers();
        List<String> names = new ArrayList<>();
        for (Integer id : ids) {
            String name = getString(R.string.call_user_unknown, id);
            for (QBUser user : users) {
                if (id.equals(user.getId()) && !TextUtils.isEmpty(user.getFullName())) {
                    name = user.getFullName();
                }
            }
            names.add(name);
        }
        return TextUtils.join(", ", names);
    }

    private void showCallGoingOn(int stateResId) {
        txtCallState.setText(stateResId);
        btnAcceptCall.setVisibility(View.GONE);
        btnRejectCall.setVisibility(View.GONE);
        btnHangUpCall.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAcceptCurrentSession() {
        // The screen switches to "connected" right after sending the accept, without waiting for a
        // reply.
        currentSession.acceptCall(new HashMap<String, String>());
        showCallGoingOn(R.string.call_state_connected);
    }

    @Override
    public void onRejectCurrentSession() {
        // The call is only declined here; the screen closes when the session-closed event comes
        // back.
        currentSession.rejectCall(new HashMap<String, String>());
    }

    @Override
    public void onReceiveNewSession(QBRTCSession session) {
    }

    /**
     * The other side took the call.
     */
    @Override
    public void onCallAcceptByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
        // Compared by identity, so events from any other session leave this screen unchanged.
        if (session == currentSession) {
            showCallGoingOn(R.string.call_state_connected);
        }
    }

    /**
     * The screen ends with its session, whichever side closed it.
     */
    @Override
    public void onSessionClosed(QBRTCSession session) {
        if (session != currentSession) {
            return;
        }
        WebRtcSessionManager sessionManager = WebRtcSessionManager.getInstance(this);
        // The session is cleared only if the manager still holds this one. CallService makes the
        // same check, so whichever handler runs first clears it and the other leaves a newer
        // session alone.
        if (session == sessionManager.getCurrentSession()) {
            sessionManager.setCurrentSession(null);
        }
        finish();
    }
}
