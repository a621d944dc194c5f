/*
 * Holds one package parsed from its JSON text; the constructor is the only code that reads JSON,
 * the rest are plain getters and setters. Every field is an int or a String, so the object
 * serializes with no extra code.
 */
package com.jallavex.hifitravels.customer;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One fixed-price package from packages_list.php. Serializable, so it can go in the "book" extra.
 */
public class PackageModel implements Serializable {

    /**
     * Set through optInt, which coerces numeric text: "7" and 7 both give 7, while a missing or
     * non-numeric value gives 0.
     */
    private int package_id;
    /**
     * Prices, km and minutes are kept as the text received.
     */
    private String package_name, vehicle_type, price, km, time, additional_km_price, additional_minute_price, remark;

    /**
     * optInt and optString give 0 and "" for missing keys. Invalid JSON is only printed.
     */
    public PackageModel(String json) {
        try {
            // Text that is not a JSON object throws here before any setter runs, so the id stays 0
            // and every text field stays null, not "".
            JSONObject jsonObject = new JSONObject(json);
            setPackage_id(jsonObject.optInt("package_id"));
            // No isNull check is made, so a JSON null value is coerced by optString into text
            // rather than giving "" or null.
            setPackage_name(jsonObject.optString("package_name"));
            setVehicle_type(jsonObject.optString("vehicle_type"));
            // Kept exactly as received, e.g. "250.00" keeps its decimals; a caller that needs a
            // number must parse it.
            setPrice(jsonObject.optString("price"));
            setKm(jsonObject.optString("km"));
            setTime(jsonObject.optString("time"));
            setAdditional_km_price(jsonObject.optString("additional_km_price"));
            setAdditional_minute_price(jsonObject.optString("additional_minute_price"));
            setRemark(jsonObject.optString("remark"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getPackage_id() {
        return package_id;
    }

    public void setPackage_id(int package_id) {
        this.package_id = package_id;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getVehicle_type() {
        return vehicle_type;
    }

    public void setVehicle_type(String vehicle_type) {
        this.vehicle_type = vehicle_type;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getKm() {
        return km;
    }

    public void setKm(String km) {
        this.km = km;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAdditional_km_price() {
        return additional_km_price;
    }

    public void setAdditional_km_price(String additional_km_price) {
        this.additional_km_price = additional_km_price;
    }

    public String getAdditional_minute_price() {
        return additional_minute_price;
    }

    public void setAdditional_minute_price(String additional_minute_price) {
        this.additional_minute_price = additional_minute_price;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
