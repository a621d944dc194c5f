/*
 * Holds one vehicle record with a name, two icon strings, price values kept as strings, a
 * commission percentage and discount data. The JSON constructor fills every field except the two
 * Bitmaps, which stay null until their setters are called. The discount and discount_type keys are
 * each read twice, once as a number and once as raw text.
 */
package com.jallavex.hifitravels.taximeter.models;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class VehicleModel {
    private int id;
    private String name, available_icon, busy_icon, first_km_block_price, add_km_price, wait_min_price;
    /**
     * Stays 0.0 after the empty constructor, but the JSON constructor sets it to NaN when the key
     * is absent or not numeric, since optDouble returns NaN there. Any arithmetic with NaN also
     * gives NaN.
     */
    private double comm_percentage;
    private double discount;
    private int discount_type;
    private String discount_type_Str;
    private String discount_Str;

    public VehicleModel() {

    }

    /**
     * Invalid or null JSON is caught and logged before any setter runs, so the fields keep their
     * defaults.
     */
    public VehicleModel(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // A missing key yields 0 for the int field and "" for the string fields.
            setId(jsonObject.optInt("id"));
            setName(jsonObject.optString("name"));
            setAvailable_icon(jsonObject.optString("available_icon"));
            setBusy_icon(jsonObject.optString("busy_icon"));
            setFirst_km_block_price(jsonObject.optString("first_km_block_price"));
            setAdd_km_price(jsonObject.optString("add_km_price"));
            setWait_min_price(jsonObject.optString("wait_min_price"));
            setComm_percentage(jsonObject.optDouble("comm_percentage"));
            // The same key is stored both ways. The double is NaN when the key is missing, and the
            // string is "" then, so the string shows whether the key was present at all.
            setDiscount(jsonObject.optDouble("discount"));
            setDiscount_Str(jsonObject.optString("discount"));
            // A missing or non-numeric discount_type gives 0 here, while the string copy holds the
            // raw text, or "" if the key is absent.
            setDiscount_type(jsonObject.optInt("discount_type"));
            setDiscount_type_Str(jsonObject.optString("discount_type"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvailable_icon() {
        return available_icon;
    }

    public void setAvailable_icon(String available_icon) {
        this.available_icon = available_icon;
    }

    public String getBusy_icon() {
        return busy_icon;
    }

    public void setBusy_icon(String busy_icon) {
        this.busy_icon = busy_icon;
    }

    public String getFirst_km_block_price() {
        return first_km_block_price;
    }

    public void setFirst_km_block_price(String first_km_block_price) {
        this.first_km_block_price = first_km_block_price;
    }

    public String getAdd_km_price() {
        return add_km_price;
    }

    public void setAdd_km_price(String add_km_price) {
        this.add_km_price = add_km_price;
    }

    public String getWait_min_price() {
        return wait_min_price;
    }

    public void setWait_min_price(String wait_min_price) {
        this.wait_min_price = wait_min_price;
    }

    /**
     * Not set from JSON, so these stay null until setAvilableBmp or setBusyBmp is called.
     */
    private Bitmap avilableBmp;
    private Bitmap busyBmp;

    public Bitmap getAvilableBmp() {
        return avilableBmp;
    }

    public void setAvilableBmp(Bitmap avilableBmp) {
        this.avilableBmp = avilableBmp;
    }

    public Bitmap getBusyBmp() {
        return busyBmp;
    }

    public void setBusyBmp(Bitmap busyBmp) {
        this.busyBmp = busyBmp;
    }

    public double getComm_percentage() {
        return comm_percentage;
    }

    public void setComm_percentage(double comm_percentage) {
        this.comm_percentage = comm_percentage;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public int getDiscount_type() {
        return discount_type;
    }

    public void setDiscount_type(int discount_type) {
        this.discount_type = discount_type;
    }

    public String getDiscount_type_Str() {
        return discount_type_Str;
    }

    public void setDiscount_type_Str(String discount_type_Str) {
        this.discount_type_Str = discount_type_Str;
    }

    public String getDiscount_Str() {
        return discount_Str;
    }

    public void setDiscount_Str(String discount_Str) {
        this.discount_Str = discount_Str;
    }
}
