// Stand-in for the app's PHP web API: its database, tables of JSON rows kept in memory.
package com.jallavex.hifitravels.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Store {

    private final JsonObject tables;
    private final Map<String, byte[]> files = new HashMap<>();

    Store(InputStream seed) {
        tables = StubServer.parse(seed).getAsJsonObject();
    }

    public synchronized JsonArray table(String name) {
        if (!tables.has(name)) {
            tables.add(name, new JsonArray());
        }
        return tables.getAsJsonArray(name);
    }

    /** Adds the row with the next integer id in idField. */
    public synchronized JsonObject insert(String table, String idField, JsonObject row) {
        int max = 0;
        for (JsonElement e : table(table)) {
            max = Math.max(max, e.getAsJsonObject().get(idField).getAsInt());
        }
        row.addProperty(idField, max + 1);
        table(table).add(row);
        return row;
    }

    public synchronized JsonObject find(String table, String field, String value) {
        List<JsonObject> rows = all(table, field, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public synchronized List<JsonObject> all(String table, String field, String value) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : table(table)) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) {
                rows.add(e.getAsJsonObject());
            }
        }
        return rows;
    }

    /** Keeps an upload, served back at /folder/name and /api/folder/name. */
    public synchronized void saveFile(String folder, String name, byte[] data) {
        files.put("/" + folder + "/" + name, data);
    }

    synchronized byte[] file(String path) {
        return files.containsKey(path) ? files.get(path) : files.get(path.replaceFirst("^/api", ""));
    }
}
