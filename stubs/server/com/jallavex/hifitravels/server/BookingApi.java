// Stand-in for the app's PHP web API: ride booking: button images, alerts to the nearest drivers.
package com.jallavex.hifitravels.server;

public class BookingApi {

    static void register(StubServer s) {
    }
}
