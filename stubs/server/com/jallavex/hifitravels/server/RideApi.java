// Stand-in for the app's PHP web API: sign-up, vehicle models, tariffs, packages, drivers' positions and ride requests,
// which the passenger, driver and meter screens share.
package com.jallavex.hifitravels.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public class RideApi {

    static void register(StubServer s) {
        final Store store = StubServer.store;
        s.route("registration.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                if (store.find("users", "email", r.p("email")) != null) {
                    return StubServer.error("Email already exists");
                }
                JsonObject user = new JsonObject();
                for (String field : new String[]{"name", "email", "password", "number", "referred_by", "gender", "latitude", "longitude"}) {
                    user.addProperty(field, r.p(field) == null ? "" : r.p(field));
                }
                boolean driver = "driver".equals(r.p("category"));
                user.addProperty("category", driver ? "driver" : "passenger");
                user.addProperty("corporate", "0");
                user.addProperty("comm_block", "0");
                user.addProperty("user_image", "");
                store.insert("users", "id", user);
                if (r.file("image") != null) {
                    user.addProperty("user_image", "user_" + user.get("id").getAsString() + ".jpg");
                    store.saveFile("api/user_images", user.get("user_image").getAsString(), r.file("image"));
                }
                if (driver) {
                    // driver_register.php came first with the vehicle and licence
                    JsonObject pending = store.find("driver_details", "email", r.p("email"));
                    if (pending != null) {
                        for (String field : pending.keySet()) {
                            if (!user.has(field) || field.equals("user_image")) user.add(field, pending.get(field));
                        }
                    }
                    user.addProperty("available", 1);
                    user.addProperty("online", 0);
                }
                JsonObject info = user.deepCopy();
                info.remove("password");
                JsonArray array = new JsonArray();
                array.add(info);
                JsonObject reply = new JsonObject();
                reply.add("info", array);
                return reply;
            }
        });
        s.route("getTaxiModels.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonObject reply = new JsonObject();
                reply.add("result", store.table("vehicle_models"));
                return reply;
            }
        });
        s.route("tarriff_list.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                List<JsonObject> rows = store.all("tariffs", "tarriff_id", r.p("tarriff_id"));
                if (r.p("tarriff_id") == null && r.p("user_id") != null) {
                    // the meter's tariff list: the driver's own tariffs, then the vehicle's
                    rows = store.all("tariffs", "user_id", r.p("user_id"));
                    rows.addAll(store.all("tariffs", "vehicle_id", r.p("vehical_id")));
                    return StubServer.data(array(rows));
                }
                if (rows.isEmpty() && r.p("vehical_id") != null) {
                    rows = store.all("tariffs", "vehicle_id", r.p("vehical_id"));
                }
                return rows.isEmpty() ? StubServer.error("No tariff found") : StubServer.data(array(rows));
            }
        });
        s.route("packages_list.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                if (r.p("package_id") != null) {
                    return StubServer.data(array(store.all("packages", "package_id", r.p("package_id"))));
                }
                JsonObject model = store.find("vehicle_models", "id", r.p("vehicle_id"));
                return StubServer.data(model == null ? store.table("packages")
                        : array(store.all("packages", "vehicle_type", model.get("name").getAsString())));
            }
        });
        s.route("receievelocation.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonObject user = store.find("users", "email", r.p("email"));
                if (user == null) return success(0, "Unknown user");
                user.addProperty("latitude", r.p("latitude"));
                user.addProperty("longitude", r.p("longitude"));
                user.addProperty("date_time", r.p("date_time"));
                return success(1, "Location updated");
            }
        });
        s.route("getlocations.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                double lat = Double.parseDouble(r.p("latitude")), lng = Double.parseDouble(r.p("longitude"));
                double radiusKm = Double.parseDouble(r.p("radius"));
                JsonArray drivers = new JsonArray();
                for (JsonObject user : store.all("users", "category", "driver")) {
                    if (!user.has("latitude") || user.get("latitude").getAsString().isEmpty()) continue;
                    if (km(lat, lng, user.get("latitude").getAsDouble(), user.get("longitude").getAsDouble()) > radiusKm) continue;
                    drivers.add(driverRow(store, user));
                }
                JsonObject reply = success(1, "");
                reply.add("location", drivers);
                return reply;
            }
        });
        s.route("requesttaxi.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonObject request = new JsonObject();
                for (String field : new String[]{"driver_id", "driver_email", "driver_name", "sender_id", "name", "phone",
                        "driver_phone", "cost", "cost1km", "vehicle_id", "location", "droplocation", "drop_location_text",
                        "latitude", "longitude", "user_gps", "user_gps_text", "package_id", "distance", "price", "timedate"}) {
                    request.addProperty(field, r.p(field) == null ? "" : r.p(field));
                }
                request.addProperty("accept", "0");
                request.addProperty("cancelreason", "");
                store.insert("requests", "id", request);
                JsonObject reply = success(1, "Request sent");
                reply.addProperty("request_id", request.get("id").getAsInt());
                return reply;
            }
        });
        s.route("get_taxi_request.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonObject request = store.find("requests", "id", r.p("request_id"));
                if (request == null) return success(0, "No such request");
                JsonObject reply = success(1, "");
                reply.addProperty("accept", request.get("accept").getAsInt());
                return reply;
            }
        });
        s.route("update-request.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonObject request = store.find("requests", "id", r.p("id"));
                if (request == null) return success(0, "No such request");
                request.addProperty("accept", r.p("accept"));
                if (r.p("cancelreason") != null) request.addProperty("cancelreason", r.p("cancelreason"));
                return success(1, "Request updated");
            }
        });
        s.route("user-rides-list.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                return rides(store, store.all("requests", "sender_id", r.p("user_id")));
            }
        });
        s.route("requested-rides-list.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonObject driver = store.find("users", "email", r.p("user_email"));
                return rides(store, store.all("requests", "driver_id", driver == null ? "" : driver.get("id").getAsString()));
            }
        });
    }

    /** A driver as getlocations.php and the ride lists give it. */
    static JsonObject driverRow(Store store, JsonObject user) {
        JsonObject row = user.deepCopy();
        row.remove("password");
        row.addProperty("driver_id", user.get("id").getAsString());
        row.addProperty("profile_image", user.get("user_image").getAsString());
        JsonObject model = store.find("vehicle_models", "id", user.has("vehicle_id") ? user.get("vehicle_id").getAsString() : "");
        row.addProperty("car_model", model == null ? "" : model.get("name").getAsString());
        double sum = 0;
        List<JsonObject> reviews = store.all("reviews", "driver_id", user.get("id").getAsString());
        for (JsonObject review : reviews) {
            sum += review.has("customer_rate") ? review.get("customer_rate").getAsDouble() : 0;
        }
        row.addProperty("driver_avg_rate", reviews.isEmpty() ? 0 : sum / reviews.size());
        return row;
    }

    /** {"success":1,"ridelist":[...]} with each request's driver and package filled in. */
    static JsonObject rides(Store store, List<JsonObject> requests) {
        JsonArray list = new JsonArray();
        for (JsonObject request : requests) {
            JsonObject ride = request.deepCopy();
            JsonObject driver = store.find("users", "id", request.get("driver_id").getAsString());
            if (driver != null) {
                JsonObject row = driverRow(store, driver);
                ride.addProperty("driver_avg_rate", row.get("driver_avg_rate").getAsString());
                for (String field : new String[]{"profile_image", "company_image", "car_image_1", "car_image_2"}) {
                    ride.addProperty(field, row.has(field) ? row.get(field).getAsString() : "");
                }
            }
            JsonObject passenger = store.find("users", "id", request.get("sender_id").getAsString());
            ride.addProperty("customer_avg_rate", passenger != null && passenger.has("avg_rate") ? passenger.get("avg_rate").getAsString() : "0");
            JsonObject pack = store.find("packages", "package_id", request.get("package_id").getAsString());
            ride.addProperty("package_name", pack == null ? "" : pack.get("package_name").getAsString());
            list.add(ride);
        }
        JsonObject reply = success(1, "");
        reply.add("ridelist", list);
        return reply;
    }

    static JsonObject success(int success, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        return o;
    }

    static JsonArray array(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        for (JsonElement row : rows) array.add(row);
        return array;
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
