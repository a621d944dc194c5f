// Stand-in for the app's PHP web API: the passenger's profile, password, pages, messages, finance, favourites, documents
// and active ride codes.
package com.jallavex.hifitravels.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class ProfileApi {

    static void register(StubServer s) {
        final Store store = StubServer.store;
        s.route("user-edit-profile.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonObject user = store.find("users", "id", r.p("id"));
                if (user == null || !user.get("email").getAsString().equals(r.p("email"))) {
                    return RideApi.success(0, "Unknown user");
                }
                user.addProperty("name", r.p("name"));
                user.addProperty("number", r.p("number"));
                if (r.file("image") != null) {
                    user.addProperty("user_image", "user_" + user.get("id").getAsString() + "_" + System.nanoTime() + ".jpg");
                    store.saveFile("api/user_images", user.get("user_image").getAsString(), r.file("image"));
                }
                JsonObject reply = RideApi.success(1, "Profile updated");
                reply.addProperty("user_image", AppApi.userImagePath(user));
                return reply;
            }
        });
        s.route("change_password.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonObject user = store.find("users", "email", r.p("email"));
                if (user == null || !user.get("password").getAsString().equals(r.p("old_password"))) {
                    return RideApi.success(0, "Old password is wrong");
                }
                user.addProperty("password", r.p("new_password"));
                return RideApi.success(1, "Password changed");
            }
        });
        // One row holding both texts, from the pages table.
        s.route("api_terms_about.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonObject pages = new JsonObject();
                for (String title : new String[]{"about", "terms"}) {
                    JsonObject page = store.find("pages", "page_title", title);
                    pages.addProperty(title, page == null ? "" : page.get("page_content").getAsString());
                }
                JsonArray data = new JsonArray();
                data.add(pages);
                JsonObject reply = RideApi.success(1, "");
                reply.add("data", data);
                return reply;
            }
        });
        s.route("get_user_msg.php", rowsOfUser("messages"));
        s.route("finance_list.php", rowsOfUser("finance"));
        // Rows of table favourite_locations, as DriverApi's favourite_locations_add.php stores them.
        s.route("favourite_locations_list.php", rowsOfUser("favourite_locations"));
        s.route("favourite_locations_delete.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                synchronized (store) {
                    JsonObject place = store.find("favourite_locations", "id", r.p("id"));
                    if (place == null) return StubServer.error("No such favourite location");
                    store.table("favourite_locations").remove(place);
                }
                return StubServer.ok("Favourite location removed");
            }
        });
        s.route("document_upload.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                if (store.find("users", "id", r.p("user_id")) == null || r.file("document") == null) {
                    return RideApi.success(0, "Unknown user or no document");
                }
                JsonObject document = new JsonObject();
                document.addProperty("user_id", r.p("user_id"));
                store.insert("documents", "id", document);
                document.addProperty("document", "document_" + document.get("id").getAsString() + ".jpg");
                store.saveFile("api/documents", document.get("document").getAsString(), r.file("document"));
                return RideApi.success(1, "Document uploaded");
            }
        });
        // The meter rides still running (status 0) of the drivers who accepted a request of this passenger.
        s.route("ride_active_list.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                List<JsonObject> active = new ArrayList<>();
                for (JsonObject request : store.all("requests", "sender_id", r.p("passenger_id"))) {
                    if (!"1".equals(request.get("accept").getAsString())) continue;
                    for (JsonObject ride : store.all("rides", "user_id", request.get("driver_id").getAsString())) {
                        if (ride.get("status").getAsInt() == 0 && !active.contains(ride)) active.add(ride);
                    }
                }
                return StubServer.data(RideApi.array(active));
            }
        });
    }

    /** {"status":true,"data":[the table's rows whose user_id is the request's user_id]} */
    static StubServer.Handler rowsOfUser(final String table) {
        return new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                return StubServer.data(RideApi.array(StubServer.store.all(table, "user_id", r.p("user_id"))));
            }
        };
    }
}
