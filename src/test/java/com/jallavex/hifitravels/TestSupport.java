package com.jallavex.hifitravels;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.content.Intent;
import android.widget.EditText;

import com.jallavex.hifitravels.server.StubServer;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Starts the stand-in server before the app reads its host, and waits for replies. */
public class TestSupport {

    public static StubServer server() {
        try {
            return StubServer.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Logs in on the login screen as a user would; returns the screen it opens next (null if none). */
    public static Intent login(String email, String password) {
        server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds or 20 s pass. */
    public static void idleUntil(BooleanSupplier done) {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
