// Stand-in for the app's PHP web API: the endpoints of the driver screens.
package com.jallavex.hifitravels.server;

public class DriverApi {

    static void register(StubServer s) {
    }
}
