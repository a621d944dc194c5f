// Stand-in for the app's PHP web API: the endpoints of the passenger screens.
package com.jallavex.hifitravels.server;

public class CustomerApi {

    static void register(StubServer s) {
    }
}
