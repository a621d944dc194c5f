package com.jallavex.hifitravels;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jallavex.hifitravels.server.StubServer;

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

    /** Runs the main looper until the condition holds or 10 s pass. */
    public static void idleUntil(BooleanSupplier done) {
        long deadline = System.nanoTime() + 10_000_000_000L;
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
