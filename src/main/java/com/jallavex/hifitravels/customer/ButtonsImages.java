/*
 * Holds a name and an icon file name read from JSON text. optString gives "" for a missing key,
 * while text that is not a JSON object prints the stack trace and leaves both fields null.
 */
package com.jallavex.hifitravels.customer;

import org.json.JSONObject;

/**
 * One home screen button icon from btn_appers.php: the button's name and its icon file.
 */
public class ButtonsImages {

    private String name, icon;

    public ButtonsImages(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            setName(jsonObject.optString("name"));
            setIcon(jsonObject.optString("icon"));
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
