// Stand-in for the app's PHP web API: a driver adds and edits own tariffs (table "tariffs", vehicle_id 0).
package com.jallavex.hifitravels.server;

import com.google.gson.JsonObject;

public class TariffApi {

    /** How many own tariffs a driver may keep; tarriff_insert.php refuses past it (the app: "Tariff Limit Exceeded"). */
    static final int TARIFF_LIMIT = 3;

    static final String[] FIELDS = {"tariff_name", "first_km_distance_block", "first_distance_block_price",
            "additional_distance_price", "free_waiting_min", "price_per_waiting_min"};

    static void register(StubServer s) {
        final Store store = StubServer.store;
        s.route("tarriff_insert.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                if (r.p("user_id") == null || store.find("users", "id", r.p("user_id")) == null) {
                    return StubServer.error("Unknown user");
                }
                int own = 0;
                for (JsonObject row : store.all("tariffs", "user_id", r.p("user_id"))) {
                    if (row.get("vehicle_id").getAsInt() == 0) own++;
                }
                if (own >= TARIFF_LIMIT) {
                    // the app shows the status itself as the refusal's text
                    JsonObject refusal = new JsonObject();
                    refusal.addProperty("status", "A driver may keep " + TARIFF_LIMIT + " tariffs");
                    return refusal;
                }
                JsonObject tariff = new JsonObject();
                tariff.addProperty("user_id", Integer.parseInt(r.p("user_id")));
                for (String field : FIELDS) {
                    tariff.addProperty(field, r.p(field) == null ? "" : r.p(field));
                }
                tariff.addProperty("remarks", "");
                tariff.addProperty("vehicle_id", 0);
                tariff.addProperty("waiting_mode", "");
                store.insert("tariffs", "tarriff_id", tariff);
                JsonObject reply = StubServer.ok("Tariff added");
                reply.addProperty("tarriff_id", tariff.get("tarriff_id").getAsInt());
                return reply;
            }
        });
        s.route("tarriff_edit.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonObject tariff = store.find("tariffs", "tarriff_id", r.p("tarriff_id"));
                if (tariff == null || !tariff.get("user_id").getAsString().equals(r.p("user_id"))
                        || tariff.get("vehicle_id").getAsInt() != 0) {
                    return StubServer.error("No such tariff of this driver");
                }
                for (String field : FIELDS) {
                    if (r.p(field) != null) tariff.addProperty(field, r.p(field));
                }
                return StubServer.ok("Tariff updated");
            }
        });
    }
}
