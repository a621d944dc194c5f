// Stand-in for the app's PHP web API: the endpoints of the passenger screens.
package com.jallavex.hifitravels.server;

import com.google.gson.JsonObject;

public class CustomerApi {

    static void register(StubServer s) {
        final Store store = StubServer.store;
        // A trip booked for later, kept as sent (names as the app spells them) in table book_later.
        s.route("book_later_insert.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                if (store.find("users", "id", r.p("passenger_id")) == null) {
                    return StubServer.error("Unknown passenger");
                }
                if (r.p("departure_date") == null || r.p("departure_date").isEmpty() || r.p("pickup_loc_type") == null) {
                    return StubServer.error("Pickup and departure date are required");
                }
                JsonObject booking = new JsonObject();
                for (String field : new String[]{"package_id", "passenger_id", "vehicle_type", "vehicle_id", "pickup_loc_type",
                        "drop_loc_type", "trip_type", "departure_date", "departure_time", "retern_date", "retern_time",
                        "user_gps", "user_gps_text", "passanger_remark", "pickup_lat_long", "drop_lat_long"}) {
                    booking.addProperty(field, r.p(field) == null ? "" : r.p(field));
                }
                store.insert("book_later", "id", booking);
                return StubServer.ok("Booking saved");
            }
        });
    }
}
