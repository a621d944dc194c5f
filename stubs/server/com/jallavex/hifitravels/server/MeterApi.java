// Stand-in for the app's PHP web API: the endpoints of the taxi meter (rides in table "rides").
package com.jallavex.hifitravels.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class MeterApi {

    /** Fields a meter post may set on a ride. */
    static final String[] RIDE_FIELDS = {"tariff_id", "pick_location", "drop_location", "start_time", "stop_time",
            "price", "is_waiting", "currency_symbole", "discount_type", "discount_amount", "discount_amount_value", "onsite_value"};

    static void register(StubServer s) {
        final Store store = StubServer.store;
        s.route("ride_insert.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonObject ride = new JsonObject();
                ride.addProperty("user_id", r.p("user_id"));
                for (String field : RIDE_FIELDS) {
                    ride.addProperty(field, r.p(field) == null ? "" : r.p(field));
                }
                ride.addProperty("distance", r.p("distance") == null ? "0" : r.p("distance"));
                ride.addProperty("waiting_time", r.p("waiting_time") == null ? "0" : r.p("waiting_time"));
                ride.addProperty("status", 0);
                ride.add("lat_long", track(r.p("lat_long")));
                ride.addProperty("log", "");
                synchronized (store) {
                    store.insert("rides", "ride_id", ride);
                    // 11 characters, as the meter's log check expects
                    ride.addProperty("ride_code", String.format("HF%09d", ride.get("ride_id").getAsInt()));
                }
                JsonObject reply = StubServer.ok("Ride added");
                reply.addProperty("ride_id", ride.get("ride_id").getAsInt());
                reply.addProperty("ride_code", ride.get("ride_code").getAsString());
                return reply;
            }
        });
        s.route("ride_edit.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonObject ride = store.find("rides", "ride_id", r.p("ride_id"));
                if (ride == null || !ride.get("ride_code").getAsString().equals(r.p("ride_code"))) {
                    return StubServer.error("No such ride");
                }
                synchronized (store) {
                    // a closed ride stays closed; distance and waiting time only grow
                    if (ride.get("status").getAsInt() == 0) {
                        for (String field : RIDE_FIELDS) {
                            if (r.p(field) != null) ride.addProperty(field, r.p(field));
                        }
                        ride.addProperty("distance", String.valueOf(Math.max(number(ride, "distance"), number(r.p("distance")))));
                        ride.addProperty("waiting_time", String.valueOf((int) Math.max(number(ride, "waiting_time"), number(r.p("waiting_time")))));
                        if (r.p("lat_long_all") != null && !r.p("lat_long_all").isEmpty()) {
                            ride.add("lat_long", JsonParser.parseString(r.p("lat_long_all")));
                        } else if (r.p("lat_long") != null && !r.p("lat_long").isEmpty()) {
                            ride.getAsJsonObject("lat_long").getAsJsonArray("data").add(point(r.p("lat_long")));
                        }
                        ride.addProperty("status", "1".equals(r.p("status")) ? 1 : 0);
                    }
                    if (r.p("latest_log") != null) ride.addProperty("log", ride.get("log").getAsString() + r.p("latest_log"));
                }
                return rideReply(ride);
            }
        });
        s.route("ride_active_user.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                List<JsonObject> active = new ArrayList<>();
                for (JsonObject ride : store.all("rides", "user_id", r.p("user_id"))) {
                    if (ride.get("status").getAsInt() == 0) active.add(ride);
                }
                return StubServer.data(RideApi.array(active));
            }
        });
        s.route("ride_code_list.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonObject ride = store.find("rides", "ride_code", r.p("ride_code"));
                if (ride != null) return rideReply(ride);
                // the app shows the status itself as the error text
                JsonObject reply = new JsonObject();
                reply.addProperty("status", "No ride with this code");
                return reply;
            }
        });
        s.route("ride_user_list.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                return StubServer.data(RideApi.array(store.all("rides", "user_id", r.p("user_id"))));
            }
        });
        s.route("check_tariff.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                // the tariff of the driver's vehicle type
                JsonObject driver = store.find("users", "id", r.p("driver_id"));
                JsonObject model = driver == null || !driver.has("vehicle_id") ? null
                        : store.find("vehicle_models", "id", driver.get("vehicle_id").getAsString());
                JsonObject reply = StubServer.ok("");
                reply.addProperty("tariff_id", model == null || !model.has("tariff_id") ? 0 : model.get("tariff_id").getAsInt());
                return reply;
            }
        });
        s.route("upload_log.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonObject ride = store.find("rides", "ride_id", r.p("ride_id"));
                if (ride == null || !ride.get("ride_code").getAsString().equals(r.p("ride_code"))) {
                    return StubServer.error("No such ride");
                }
                ride.addProperty("full_log", r.p("log") == null ? "" : r.p("log"));
                return StubServer.ok("Log uploaded");
            }
        });
    }

    static JsonObject rideReply(JsonObject ride) {
        JsonObject reply = StubServer.ok("");
        reply.add("data", ride);
        return reply;
    }

    /** {"data":[{"lat_long":"lat,lng"}]}, empty without a point. */
    static JsonObject track(String latLong) {
        JsonObject track = new JsonObject();
        JsonArray points = new JsonArray();
        if (latLong != null && !latLong.isEmpty()) points.add(point(latLong));
        track.add("data", points);
        return track;
    }

    static JsonObject point(String latLong) {
        JsonObject point = new JsonObject();
        point.addProperty("lat_long", latLong);
        return point;
    }

    static double number(JsonObject row, String field) {
        return number(row.has(field) ? row.get(field).getAsString() : null);
    }

    static double number(String value) {
        try {
            return value == null || value.isEmpty() ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
