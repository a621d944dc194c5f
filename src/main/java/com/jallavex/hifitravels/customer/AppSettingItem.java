package com.jallavex.hifitravels.customer;

import org.json.JSONObject;

/**
 * One app setting from the server: a name and its value as text ("y"/"n", a number, a file name).
 */
public class AppSettingItem {

    private String name, value;

    /**
     * Reads the keys "name" and "value"; missing keys give "". Invalid JSON is only printed.
     */
    public AppSettingItem(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            setName(jsonObject.optString("name"));
            setValue(jsonObject.optString("value"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
