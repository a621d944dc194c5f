// Stand-in for the app's PHP web API: the passenger's profile, password, pages, messages, finance, favourites, documents
// and active ride codes.
package com.jallavex.hifitravels.server;

public class ProfileApi {

    static void register(StubServer s) {
    }
}
