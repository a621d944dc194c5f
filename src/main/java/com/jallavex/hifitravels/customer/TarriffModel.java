/*
 * Serializable value object for one tariff, with two int ids and seven text fields for the
 * distance block, prices, waiting minutes and remarks. It can be built from explicit values, left
 * empty, or parsed from a JSON string with org.json. Price and distance values are kept as strings
 * exactly as given, and nothing here parses or computes with them.
 */
package com.jallavex.hifitravels.customer;

import java.io.Serializable;

import org.json.JSONObject;

public class TarriffModel implements Serializable {

    private int tarriff_id, user_id;
    private String tariff_name, first_km_distance_block, first_distance_block_price, additional_distance_price, free_waiting_min, price_per_waiting_min, remarks;

    public TarriffModel(int tarriff_id, int user_id, String tariff_name, String first_km_distance_block, String first_distance_block_price, String additional_distance_price, String free_waiting_min, String price_per_waiting_min, String remarks) {
        this.tarriff_id = tarriff_id;
        this.user_id = user_id;
        this.tariff_name = tariff_name;
        this.first_km_distance_block = first_km_distance_block;
        this.first_distance_block_price = first_distance_block_price;
        this.additional_distance_price = additional_distance_price;
        this.free_waiting_min = free_waiting_min;
        this.price_per_waiting_min = price_per_waiting_min;
        this.remarks = remarks;
    }

    /**
     * Leaves both ints at 0 and every string null.
     */
    public TarriffModel() {

    }

    /**
     * Uses opt lookups, so a missing key does not throw. An absent "tariff_name" becomes "", and
     * an absent or non-numeric "user_id", such as "abc", becomes 0.
     */
    public TarriffModel(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // The key is spelled "tarriff_id", the same as the field.
            setTarriff_id(jsonObject.optInt("tarriff_id"));
            setUser_id(jsonObject.optInt("user_id"));
            setTariff_name(jsonObject.optString("tariff_name"));
            setFirst_km_distance_block(jsonObject.optString("first_km_distance_block"));
            // optString returns a number's text form, so a price sent as 40 is stored as "40".
            setFirst_distance_block_price(jsonObject.optString("first_distance_block_price"));
            setAdditional_distance_price(jsonObject.optString("additional_distance_price"));
            setFree_waiting_min(jsonObject.optString("free_waiting_min"));
            setPrice_per_waiting_min(jsonObject.optString("price_per_waiting_min"));
            setRemarks(jsonObject.optString("remarks"));
        } catch (Exception ex) {
            // Only malformed JSON reaches here. The object then keeps its defaults, with strings
            // left null rather than the "" a missing key would give.
            ex.printStackTrace();
        }
    }

    public int getTarriff_id() {
        return tarriff_id;
    }

    public void setTarriff_id(int tarriff_id) {
        this.tarriff_id = tarriff_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getTariff_name() {
        return tariff_name;
    }

    public void setTariff_name(String tariff_name) {
        this.tariff_name = tariff_name;
    }

    public String getFirst_km_distance_block() {
        return first_km_distance_block;
    }

    public void setFirst_km_distance_block(String first_km_distance_block) {
        this.first_km_distance_block = first_km_distance_block;
    }

    public String getFirst_distance_block_price() {
        return first_distance_block_price;
    }

    public void setFirst_distance_block_price(String first_distance_block_price) {
        this.first_distance_block_price = first_distance_block_price;
    }

    public String getAdditional_distance_price() {
        return additional_distance_price;
    }

    public void setAdditional_distance_price(String additional_distance_price) {
        this.additional_distance_price = additional_distance_price;
    }

    public String getFree_waiting_min() {
        return free_waiting_min;
    }

    public void setFree_waiting_min(String free_waiting_min) {
        this.free_waiting_min = free_waiting_min;
    }

    public String getPrice_per_waiting_min() {
        return price_per_waiting_min;
    }

    public void setPrice_per_waiting_min(String price_per_waiting_min) {
        this.price_per_waiting_min = price_per_waiting_min;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
