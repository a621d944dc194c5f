// Stand-in for the app's PHP web API: log-in, password reset, app settings, cancel reasons and company info.
package com.jallavex.hifitravels.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class AppApi {

    static void register(StubServer s) {
        s.route("login.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonObject user = StubServer.store.find("users", "email", r.p("email"));
                if (user == null || !user.get("password").getAsString().equals(r.p("password"))) {
                    return StubServer.error("Invalid email or password");
                }
                JsonObject info = user.deepCopy();
                info.remove("password");
                info.addProperty("user_image", userImagePath(user));
                JsonArray array = new JsonArray();
                array.add(info);
                JsonObject reply = StubServer.ok("Login successful");
                reply.add("info", array);
                return reply;
            }
        });
        s.route("forgot_password.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                if (StubServer.store.find("users", "email", r.p("email")) == null) {
                    return StubServer.error("No account uses this email address");
                }
                return StubServer.ok("A link to reset your password was sent to " + r.p("email"));
            }
        });
        s.route("setting_list.php", table("settings"));
        s.route("cancel_reason_list.php", table("cancel_reasons"));
        s.route("admin_list.php", table("admin_info"));
    }

    /** The user's picture as the app loads it, relative to /api/ (the store keeps the file name). */
    static String userImagePath(JsonObject user) {
        String file = user.has("user_image") ? user.get("user_image").getAsString() : "";
        return file.isEmpty() ? "" : "user_images/" + file;
    }

    /** {"status":true,"data":[every row of the table]} */
    static StubServer.Handler table(final String name) {
        return new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                return StubServer.data(StubServer.store.table(name));
            }
        };
    }
}
