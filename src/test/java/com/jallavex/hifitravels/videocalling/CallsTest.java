/*
 * Robolectric tests of the calling flow between a passenger and a driver, run against StubServer.
 * Two shadows fill in for the activity manager: createPendingResult records each PendingIntent
 * with its activity and request code in PENDING_RESULTS, and sending one of those delivers
 * onActivityResult to that activity. runCallService turns the CallService starts that Robolectric
 * only records into real starts on one kept controller, so the logins, incoming calls and logout
 * that the service handles run inside the test. Both users share one process, so whichever logged
 * in last owns SharedPrefsHelper, QBChatService and the current WebRTC session.
 */
package com.jallavex.hifitravels.videocalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jallavex.hifitravels.LoginActivity;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.TestSupport;
import com.jallavex.hifitravels.customer.PassengerSplashActivity;
import com.jallavex.hifitravels.customer.UserRequestDetailsActivity;
import com.jallavex.hifitravels.driver.RequestedUserActivity;
import com.jallavex.hifitravels.server.StubServer;
import com.jallavex.hifitravels.videocalling.activities.CallActivity;
import com.jallavex.hifitravels.videocalling.activities.PermissionsActivity;
import com.jallavex.hifitravels.videocalling.db.QbUsersDbManager;
import com.jallavex.hifitravels.videocalling.services.CallService;
import com.jallavex.hifitravels.videocalling.utils.QBEntityCallbackImpl;
import com.jallavex.hifitravels.videocalling.utils.WebRtcSessionManager;
import com.quickblox.chat.QBChatService;
import com.quickblox.sample.core.utils.SharedPrefsHelper;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    /** Activities and request codes of the PendingIntents made by createPendingResult. */
    static final Map<PendingIntent, Object[]> PENDING_RESULTS = new IdentityHashMap<>();

    /** Robolectric has no activity manager, so createPendingResult would give null; this one works as on a device. */
    @Implements(Activity.class)
    public static class PendingResultActivity extends ShadowActivity {
        /**
         * The activity this shadow is attached to.
         */
        @RealObject Activity activity;

        @Implementation
        protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
            // A broadcast PendingIntent with the request code stands in for the result channel the
            // platform would create.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, data, PendingIntent.FLAG_MUTABLE);
            // An identity map matches only the exact PendingIntent returned here, even if another
            // one compares equal.
            PENDING_RESULTS.put(pendingIntent, new Object[]{activity, requestCode});
            return pendingIntent;
        }
    }

    /** Sending such a PendingIntent delivers onActivityResult(requestCode, code, data), as on a device. */
    @Implements(PendingIntent.class)
    public static class PendingResultIntent extends ShadowPendingIntent {
        @RealObject PendingIntent pendingIntent;

        @Implementation
        protected void send(Context context, int code, Intent intent) throws PendingIntent.CanceledException {
            Object[] target = PENDING_RESULTS.get(pendingIntent);
            // A PendingIntent not made by createPendingResult keeps Robolectric's usual send.
            if (target == null) {
                super.send(context, code, intent);
            } else {
                // The stored request code goes back to the activity with the sender's result code
                // and data, as onActivityResult(requestCode, code, data).
                shadowOf((Activity) target[0]).callOnActivityResult((Integer) target[1], code, intent);
            }
        }
    }

    Application app;
    /**
     * Created by the first run of runCallService and reused after it, so each later start reaches
     * the same service instance.
     */
    ServiceController<CallService> callService;

    @Before
    public void setUp() {
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // Cleared so that activities from earlier tests get no results.
        PENDING_RESULTS.clear();
        // The session manager is a single instance, so the current session left by an earlier test
        // is dropped.
        WebRtcSessionManager.getInstance(app).setCurrentSession(null);
    }

    /** Logs in on the login screen and opens the screen it goes to. */
    Activity logIn(String email, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // Login starts its next screen asynchronously, so the test waits for the start before
        // opening it.
        TestSupport.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        // Opens whatever class login started, so the same call gives the passenger's or the
        // driver's home.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** Runs CallService for the starts asked for (Robolectric only records them); true if there was one. */
    boolean runCallService() {
        boolean started = false;
        Intent intent;
        // Each started service is taken off the queue; starts of other services are taken too, but
        // not run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(CallService.class.getName())) {
                // The first CallService start creates the service; later ones only give the same
                // controller a new intent.
                callService = callService == null ? Robolectric.buildService(CallService.class, intent).create() : callService.withIntent(intent);
                callService.startCommand(0, 1);
                started = true;
            }
        }
        return started;
    }

    /** The passenger logs in; the home signs the passenger up to calls and CallService logs in. */
    Activity passengerLoggedInToCalls() throws Exception {
        Activity home = logIn("passenger@example.com", "secret1");
        // Polls until the home has asked for CallService and it has run once.
        TestSupport.idleUntil(() -> runCallService());
        // The QB user is stored only after the sign-up and the service's login complete.
        TestSupport.idleUntil(() -> SharedPrefsHelper.getInstance().hasQbUser());
        return home;
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void passengerHomeSignsUpAndLogsInToCalls() throws Exception {
        passengerLoggedInToCalls();
        QBUser stored = SharedPrefsHelper.getInstance().getQbUser();
        // The stored login is the app user id, 1 for the passenger.
        assertEquals("1", stored.getLogin());
        // The room name is "ID" plus the user id, so user 1 gets "ID1" and driver 2 gets "ID2".
        assertEquals("ID1", SharedPrefsHelper.getInstance().get("current_room_name"));
        assertTrue(QBChatService.getInstance().isLoggedIn());
        assertEquals(stored.getId(), QBChatService.getInstance().getUser().getId());
    }

    /** The passenger (user 1) has asked driver 2 for a ride. */
    void rideRequested() {
        JsonObject ride = new JsonObject();
        // Each listed field is present as an empty string.
        for (String field : new String[]{"driver_email", "driver_name", "phone", "driver_phone", "vehicle_id", "droplocation",
                "latitude", "longitude", "user_gps", "user_gps_text", "package_id", "distance", "price", "timedate", "cancelreason"}) {
            ride.addProperty(field, "");
        }
        ride.addProperty("driver_id", "2");
        ride.addProperty("sender_id", "1");
        ride.addProperty("name", "Nimal Perera");
        ride.addProperty("location", "Colombo Fort");
        ride.addProperty("drop_location_text", "Kandy");
        ride.addProperty("cost", "100");
        ride.addProperty("cost1km", "50");
        // Accept "0": the driver has not yet accepted the request.
        ride.addProperty("accept", "0");
        StubServer.store.insert("requests", "id", ride);
    }

    /** Opens the newest of the ride requests that the driver's home lists. */
    RequestedUserActivity openNewestRide(Activity home) {
        shadowOf(home).clickMenuItem(R.id.home_action_requests);
        // The requests item opens an AlertDialog with one row per request.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView rides = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the last row, which openNewestRide takes as the newest request.
        rides.performItemClick(null, rides.getCount() - 1, 0);
        return Robolectric.buildActivity(RequestedUserActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @Test
    public void driverCallsPassengerFromTheRide() throws Exception {
        passengerLoggedInToCalls();
        QBUser passenger = SharedPrefsHelper.getInstance().getQbUser();
        rideRequested();
        Activity home = logIn("driver@example.com", "secret2");
        TestSupport.idleUntil(() -> {
            runCallService();
            // The driver's login replaces the passenger's in the shared preferences, so the room
            // changes to "ID2" once CallService has logged the driver in.
            return "ID2".equals(SharedPrefsHelper.getInstance().get("current_room_name"));
        });
        assertEquals("2", QBChatService.getInstance().getUser().getLogin());
        RequestedUserActivity ride = openNewestRide(home);
        ride.findViewById(R.id.requestDetailsAccBtn).performClick();
        // Accepting finishes the request screen; opening it again shows the accepted request.
        TestSupport.idleUntil(ride::isFinishing);

        RequestedUserActivity accepted = openNewestRide(home);
        // The call menu is used only after QbUsersDbManager holds users.
        TestSupport.idleUntil(() -> !QbUsersDbManager.getInstance(app).getAllUsers().isEmpty());
        // PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(accepted, null).getMenu();
        accepted.onCreateOptionsMenu(menu);
        assertEquals("Audio call", menu.getItem(0).getTitle().toString());
        // the microphone refused: the permission screen opens and nothing rings
        accepted.onOptionsItemSelected(menu.getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        // Without RECORD_AUDIO the permission screen is started through the application and no
        // session is made.
        assertEquals(PermissionsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(WebRtcSessionManager.getInstance(app).getCurrentSession());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        accepted.onOptionsItemSelected(menu.getItem(0));
        // create() only: setup() would run the main looper, and the passenger's phone must first be stood in for
        CallActivity driverCall = Robolectric.buildActivity(CallActivity.class, shadowOf(accepted).getNextStartedActivity()).create().get();
        // The driver's side shows the calling state before anyone answers.
        assertEquals("Calling…", text(driverCall, R.id.txtCallState));
        assertEquals("Nimal Perera", text(driverCall, R.id.txtCallOpponents));

        // the passenger's phone: no call of its own, the passenger logged in to chat
        WebRtcSessionManager.getInstance(app).setCurrentSession(null);
        QBChatService.getInstance().login(passenger, new QBEntityCallbackImpl<Void>());
        // Logging the passenger in to chat lets the driver's pending call arrive, and CallService
        // starts CallActivity for it.
        TestSupport.idleUntil(() -> passenger.getId().equals(QBChatService.getInstance().getUser().getId()));
        Intent incoming = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), incoming.getComponent().getClassName());
        CallActivity passengerCall = Robolectric.buildActivity(CallActivity.class, incoming).setup().get();
        assertEquals("Incoming call…", text(passengerCall, R.id.txtCallState));

        passengerCall.findViewById(R.id.btnAcceptCall).performClick();
        // Accepting on one side marks both screens connected.
        assertEquals("Connected", text(passengerCall, R.id.txtCallState));
        assertEquals("Connected", text(driverCall, R.id.txtCallState));
        driverCall.findViewById(R.id.btnHangUpCall).performClick();
        // Hanging up on the driver's side finishes both call screens.
        assertTrue(driverCall.isFinishing());
        assertTrue(passengerCall.isFinishing());
    }

    @Test
    public void rideScreenStartedForCallOpensCallScreen() throws Exception {
        passengerLoggedInToCalls();
        // A call comes in: CallService makes it the current session and opens the call screen.
        QBRTCSession call = QBRTCClient.getInstance(app).createNewSessionWithOpponents(
                Collections.singletonList(2), QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO);
        // onReceiveNewSession is called directly on the running service, as the WebRTC client
        // would call it.
        callService.get().onReceiveNewSession(call);
        assertEquals(call, WebRtcSessionManager.getInstance(app).getCurrentSession());
        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The true argument asks the ride screen to go to the call.
        UserRequestDetailsActivity.start(app, true);
        UserRequestDetailsActivity rideScreen = Robolectric.buildActivity(UserRequestDetailsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // With a current session, the ride screen starts CallActivity and finishes itself.
        Intent next = shadowOf(rideScreen).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(rideScreen.isFinishing());

        CallActivity callScreen = Robolectric.buildActivity(CallActivity.class, next).setup().get();
        assertEquals("Incoming call…", text(callScreen, R.id.txtCallState));
        // The opponent line reads "User " followed by the caller ID, so caller 1 shows "User 1".
        assertEquals("User " + call.getCallerID(), text(callScreen, R.id.txtCallOpponents));
        callScreen.findViewById(R.id.btnAcceptCall).performClick();
        assertEquals("Connected", text(callScreen, R.id.txtCallState));
        assertEquals(View.VISIBLE, callScreen.findViewById(R.id.btnHangUpCall).getVisibility());
        callScreen.findViewById(R.id.btnHangUpCall).performClick();
        // Hanging up closes the session and clears it from the manager.
        assertEquals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_CLOSED, call.getState());
        assertNull(WebRtcSessionManager.getInstance(app).getCurrentSession());
        assertTrue(callScreen.isFinishing());
    }

    void restart() {
        // Sends the broadcasts of a device restart and of a network change; runCallService
        // afterwards shows whether they asked for CallService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logOutEndsCallsUntilAUserIsStoredAgain() throws Exception {
        PassengerSplashActivity home = (PassengerSplashActivity) passengerLoggedInToCalls();
        restart();
        // While a QB user is stored, the restart broadcasts start CallService.
        assertTrue(runCallService());

        // the drawer's log out
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_logout));
        // Runs the service start that logout asks for, which logs out of chat.
        runCallService();
        TestSupport.idleUntil(() -> !QBChatService.getInstance().isLoggedIn());
        assertFalse(QBChatService.getInstance().isLoggedIn());
        // The service stops itself after the logout.
        assertTrue(shadowOf(callService.get()).isStoppedBySelf());
        assertFalse(SharedPrefsHelper.getInstance().hasQbUser());

        restart();
        // With no QB user stored, the same broadcasts start nothing.
        assertFalse(runCallService());
    }
}
