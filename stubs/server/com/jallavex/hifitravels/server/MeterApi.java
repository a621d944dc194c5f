// Stand-in for the app's PHP web API: the endpoints of the taxi meter.
package com.jallavex.hifitravels.server;

public class MeterApi {

    static void register(StubServer s) {
    }
}
