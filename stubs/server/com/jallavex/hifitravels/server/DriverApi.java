// Stand-in for the app's PHP web API: the endpoints of the driver screens (sign-up, profile, mode, requests' extras,
// call pushes, reviews of both sides, ride counts, favourite places).
package com.jallavex.hifitravels.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

public class DriverApi {

    static void register(StubServer s) {
        final Store store = StubServer.store;
        // First step of a driver's sign-up: vehicle, rates and licence, kept by email until registration.php makes the
        // user and merges this row into it (so the names here are the user row's names).
        s.route("driver_register.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                if (r.p("email") == null || store.find("users", "email", r.p("email")) != null) {
                    return RideApi.success(0, "Email address already exists");
                }
                JsonObject details = store.find("driver_details", "email", r.p("email"));
                if (details == null) {
                    details = new JsonObject();
                    store.table("driver_details").add(details);
                }
                String[][] names = {{"email", "email"}, {"company_name", "company_name"}, {"licence_expiry_date", "licence_expiry_date"},
                        {"licence_no", "licence_no"}, {"vehicle_registration_no", "vehicle_registration_no"},
                        {"vehicle_brand", "vehicle_brand"}, {"vehicle_color", "vehicle_color"}, {"vehical_id", "vehical_id"},
                        {"vehical_id", "vehicle_id"}, {"cost1km", "cost1km"}, {"costpkm", "cost"}, {"passengers", "allow_passengers"},
                        {"remarks", "remarks"}, {"token", "token"}};
                for (String[] name : names) {
                    details.addProperty(name[1], r.p(name[0]) == null ? "" : r.p(name[0]));
                }
                saveImage(store, details, r, "image", "user_image", "user_images");
                saveImage(store, details, r, "company_image", "company_image", "user_images");
                saveImage(store, details, r, "car_image_1", "car_image_1", "vehicle_images");
                saveImage(store, details, r, "car_image_2", "car_image_2", "vehicle_images");
                return RideApi.success(1, "Driver details saved");
            }
        });
        s.route("get_driver_profile.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonArray location = new JsonArray();
                JsonObject user = store.find("users", "email", r.p("email"));
                if (user != null && "driver".equals(user.get("category").getAsString())) {
                    JsonObject row = RideApi.driverRow(store, user);
                    for (String field : new String[]{"name", "email", "company_name", "number", "cost", "cost1km", "referred_by",
                            "company_image", "licence_expiry_date", "car_image_1", "car_image_2", "vehicle_registration_no",
                            "vehical_id", "latitude", "longitude", "vehicle_brand", "vehicle_color", "allow_passengers", "licence_no"}) {
                        row.addProperty(field, text(user, field));
                    }
                    row.addProperty("info", text(user, "vehicle_brand") + "," + row.get("car_model").getAsString()
                            + ",Colour:" + text(user, "vehicle_color") + "," + text(user, "allow_passengers") + " passengers");
                    location.add(row);
                }
                JsonObject reply = new JsonObject();
                reply.add("location", location);
                return reply;
            }
        });
        s.route("update_driver_profile_new.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonObject user = store.find("users", "email", r.p("email"));
                if (user == null || !"driver".equals(user.get("category").getAsString())) {
                    return RideApi.success(0, "No driver has this email address");
                }
                if ("update_image_only".equals(r.p("action"))) {
                    boolean saved = saveImage(store, user, r, "profile", "user_image", "user_images")
                            | saveImage(store, user, r, "company_image", "company_image", "user_images")
                            | saveImage(store, user, r, "car_image_1", "car_image_1", "vehicle_images")
                            | saveImage(store, user, r, "car_image_2", "car_image_2", "vehicle_images");
                    return saved ? RideApi.success(1, "Image updated") : RideApi.success(0, "No image received");
                }
                String[][] names = {{"name", "name"}, {"company_name", "company_name"}, {"latitude", "latitude"},
                        {"longitude", "longitude"}, {"number", "number"}, {"vehicle_color", "vehicle_color"},
                        {"vehicle_brand", "vehicle_brand"}, {"vehicle_id", "vehicle_id"}, {"vehicle_id", "vehical_id"},
                        {"cost1km", "cost1km"}, {"costpkm", "cost"}, {"passengers", "allow_passengers"}};
                for (String[] name : names) {
                    if (r.p(name[0]) != null) user.addProperty(name[1], r.p(name[0]));
                }
                return RideApi.success(1, "Profile updated");
            }
        });
        s.route("receievemode.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonObject user = store.find("users", "email", r.p("email"));
                if (user == null || !("1".equals(r.p("mode")) || "0".equals(r.p("mode")))) {
                    return RideApi.success(0, "Unknown driver or mode");
                }
                user.addProperty("online", Integer.parseInt(r.p("mode")));
                return RideApi.success(1, "1".equals(r.p("mode")) ? "You are online" : "You are offline");
            }
        });
        s.route("user_notification.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                if (store.find("users", "id", r.p("user_id")) == null) {
                    return RideApi.success(0, "Unknown passenger");
                }
                JsonObject notification = new JsonObject();
                notification.addProperty("user_id", r.p("user_id"));
                notification.addProperty("message", "Your driver is at the pickup location");
                store.insert("notifications", "id", notification);
                return RideApi.success(1, "Notification sent to passenger");
            }
        });
        // The push that a call is coming, sent by both ride screens to the other side.
        s.route("send_push.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonObject push = new JsonObject();
                push.addProperty("user_id", r.p("user_id"));
                push.addProperty("message", "Incoming call");
                store.insert("notifications", "id", push);
                return RideApi.success(1, "Push sent");
            }
        });
        // The passenger's review of the driver (category customer) goes to table reviews, which the drivers' average
        // rate is computed from; the driver's review of the passenger (category driver) to table passenger_reviews.
        s.route("taxi_ride_review.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                String side = "driver".equals(r.p("category")) ? "driver" : "customer";
                String table = side.equals("driver") ? "passenger_reviews" : "reviews";
                if (store.find("requests", "id", r.p("taxi_ride_id")) == null || r.p(side + "_rate") == null) {
                    return RideApi.success(0, "Unknown ride or no rating");
                }
                JsonObject review = store.find(table, "taxi_ride_id", r.p("taxi_ride_id"));
                if (review == null) {
                    review = new JsonObject();
                    store.table(table).add(review);
                }
                for (String field : new String[]{"taxi_ride_id", "driver_id", "customer_id", side + "_review"}) {
                    review.addProperty(field, r.p(field) == null ? "" : r.p(field));
                }
                review.addProperty(side + "_rate", Double.parseDouble(r.p(side + "_rate")));
                if (side.equals("driver")) {
                    // the passenger's average of the drivers' ratings, as the ride lists show it
                    double sum = 0;
                    List<JsonObject> given = store.all(table, "customer_id", r.p("customer_id"));
                    for (JsonObject row : given) {
                        sum += row.get("driver_rate").getAsDouble();
                    }
                    JsonObject passenger = store.find("users", "id", r.p("customer_id"));
                    if (passenger != null) passenger.addProperty("avg_rate", String.valueOf(sum / given.size()));
                }
                return RideApi.success(1, "Review saved");
            }
        });
        s.route("get_taxi_ride_review.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonObject customer = store.find("reviews", "taxi_ride_id", r.p("taxi_ride_id"));
                JsonObject driver = store.find("passenger_reviews", "taxi_ride_id", r.p("taxi_ride_id"));
                if (customer == null && driver == null) return RideApi.success(0, "No review yet");
                JsonObject row = new JsonObject();
                row.addProperty("customer_review", customer == null ? "" : customer.get("customer_review").getAsString());
                row.addProperty("customer_avg_rate", customer == null ? "" : customer.get("customer_rate").getAsString());
                row.addProperty("driver_review", driver == null ? "" : driver.get("driver_review").getAsString());
                row.addProperty("driver_avg_rate", driver == null ? "" : driver.get("driver_rate").getAsString());
                JsonArray result = new JsonArray();
                result.add(row);
                JsonObject reply = RideApi.success(1, "");
                reply.add("result", result);
                return reply;
            }
        });
        // total_ride "driver": the driver looks at the passenger, so the total is the passenger's; else the driver's.
        s.route("dashboard.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                // between the two: all, pending (0, or 4 sent again), accepted (1), completed (2), cancelled (3)
                int[] counts = new int[5];
                for (JsonObject request : store.all("requests", "sender_id", r.p("customer_id"))) {
                    if (!request.get("driver_id").getAsString().equals(r.p("driver_id"))) continue;
                    int accept = request.get("accept").getAsInt();
                    counts[0]++;
                    counts[accept == 4 ? 1 : accept + 1]++;
                }
                JsonObject row = new JsonObject();
                row.addProperty("total_ride", "driver".equals(r.p("total_ride"))
                        ? store.all("requests", "sender_id", r.p("customer_id")).size()
                        : store.all("requests", "driver_id", r.p("driver_id")).size());
                row.addProperty("total_ride_pass_dri", counts[0]);
                row.addProperty("pending_ride", counts[1]);
                row.addProperty("accept_ride", counts[2]);
                row.addProperty("complete_ride", counts[3]);
                row.addProperty("cancelled_ride", counts[4]);
                JsonArray data = new JsonArray();
                data.add(row);
                return StubServer.data(data);
            }
        });
        // Rows of table favourite_locations: id, user_id, description, gps, gps_text, status.
        s.route("favourite_locations_add.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                if (store.find("users", "id", r.p("user_id")) == null || r.p("gps") == null) {
                    return StubServer.error("Unknown user or no place");
                }
                JsonObject place = new JsonObject();
                for (String field : new String[]{"user_id", "description", "gps", "gps_text", "status"}) {
                    place.addProperty(field, r.p(field) == null ? "" : r.p(field));
                }
                store.insert("favourite_locations", "id", place);
                return StubServer.ok("Favourite location added");
            }
        });
    }

    /** Keeps an uploaded part as <folder>/<field>_<email>.jpg and names it in the row's field; false if none came. */
    static boolean saveImage(Store store, JsonObject row, StubServer.Request r, String part, String field, String folder) {
        if (r.file(part) == null) {
            if (!row.has(field)) row.addProperty(field, "");
            return false;
        }
        String name = field + "_" + row.get("email").getAsString().replaceAll("[^A-Za-z0-9]", "_") + "_" + System.nanoTime() + ".jpg";
        store.saveFile("api/" + folder, name, r.file(part));
        row.addProperty(field, name);
        return true;
    }

    static String text(JsonObject row, String field) {
        return row.has(field) && !row.get(field).isJsonNull() ? row.get(field).getAsString() : "";
    }
}
