/*
 * Robolectric tests of the login screen. Each test starts the server helper, builds the activity,
 * types into its fields and clicks, then pumps the main looper until a started screen, toast or
 * dialog appears. It then checks where login leads and what it stored.
 */
package com.jallavex.hifitravels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.jallavex.hifitravels.customer.PassengerSplashActivity;
import com.jallavex.hifitravels.taximeter.HomeActivity;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;
import com.jallavex.hifitravels.util.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    LoginActivity activity;

    @Before
    public void open() {
        TestSupport.server();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Returns the intent of the screen that login started, or null when only a toast appeared, as
     * after a rejected password.
     */
    Intent logIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.edtPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        // Waiting for either outcome lets a failed login end the wait early instead of running the
        // full 20 seconds.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        // getNextStartedActivity consumes the intent, so a second call would not see it.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void passengerGoesToPassengerHome() {
        Intent next = logIn("passenger@example.com", "secret1");
        assertEquals(PassengerSplashActivity.class.getName(), next.getComponent().getClassName());
        // A passenger login also fills the static UserInfo and the Configs app settings and cancel
        // reasons, which are checked below.
        assertEquals("1", UserInfo.getId());
        assertEquals("Nimal Perera", UserInfo.getName());
        assertEquals("0", UserInfo.getComm_block());
        assertTrue(Configs.getAppSettingByName("Driver License Expire") != null);
        assertEquals("Driver is late", Configs.cancel_reason[0]);
    }

    @Test
    public void driverGoesToMeterHomeAsCurrentUser() {
        Intent next = logIn("driver@example.com", "secret2");
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, PrefUtils.getCurrentUser(activity).getId());
        assertEquals("driver@example.com", PrefUtils.getCurrentUser(activity).getEmail());
        // A driver login stores the current user and sets the boolean "type" in CRUZER_PREF to
        // true.
        assertTrue(activity.getSharedPreferences("CRUZER_PREF", 0).getBoolean("type", false));
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        // No screen starts on a wrong password; the server's message reaches the user only as a
        // toast.
        assertNull(logIn("passenger@example.com", "wrong"));
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordShowsReply() {
        ((EditText) activity.findViewById(R.id.edtEmail)).setText("passenger@example.com");
        activity.findViewById(R.id.txtForgotPassword).performClick();
        // A progress dialog shows first, and ProgressDialog is itself an AlertDialog, so the wait
        // ends only once the latest alert dialog is some other kind.
        TestSupport.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A link to reset your password was sent to passenger@example.com",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
