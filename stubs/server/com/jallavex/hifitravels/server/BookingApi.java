// Stand-in for the app's PHP web API: the passenger home's booking buttons and their images.
package com.jallavex.hifitravels.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class BookingApi {

    static void register(StubServer s) {
        final Store store = StubServer.store;
        // The home screen's button icons: rows of table "buttons" ({"buttons":"passenger","name":..,"icon":..,"color":..,
        // "word":..}), each icon a plain placeholder of the row's colour showing the button's word, served under passanger_btn/.
        for (JsonElement e : store.table("buttons")) {
            JsonObject row = e.getAsJsonObject();
            store.saveFile("passanger_btn", row.get("icon").getAsString(), placeholder(new Color(Integer.parseInt(row.get("color").getAsString(), 16)), row.get("word").getAsString()));
        }
        s.route("btn_appers.php", new StubServer.Handler() {
            public Object handle(StubServer.Request r) {
                JsonArray rows = new JsonArray();
                for (JsonObject row : store.all("buttons", "buttons", r.p("buttons"))) {
                    JsonObject button = new JsonObject();
                    button.add("name", row.get("name"));
                    button.add("icon", row.get("icon"));
                    rows.add(button);
                }
                return StubServer.data(rows);
            }
        });
    }

    /** A small PNG of one colour, with a word across its middle. */
    public static byte[] placeholder(Color color, String word) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 96, 96);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        g.setColor(color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114 > 150000 ? Color.BLACK : Color.WHITE);
        g.drawString(word, (96 - g.getFontMetrics().stringWidth(word)) / 2, 52);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }
}
