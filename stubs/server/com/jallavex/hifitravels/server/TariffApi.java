// Stand-in for the app's PHP web API: tariffs, ride history and rides by code.
package com.jallavex.hifitravels.server;

public class TariffApi {

    static void register(StubServer s) {
    }
}
