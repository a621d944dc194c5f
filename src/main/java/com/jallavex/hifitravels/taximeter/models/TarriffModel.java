/*
 * Holds one tariff record: integer ids plus a name, remarks, waiting mode and pricing values kept
 * as strings. An instance is built from ten explicit values, from a JSON string, or empty and then
 * filled through setters. Callers turn the numeric strings into numbers themselves.
 * ViewRideInforFragment, for example, applies Float.parseFloat, which throws on a null or
 * non-numeric value. Implementing Serializable lets instances be written with standard Java
 * serialization.
 */
package com.jallavex.hifitravels.taximeter.models;

import java.io.Serializable;

import org.json.JSONObject;

public class TarriffModel implements Serializable {

    private int tarriff_id,user_id,vehicle_id;
    /**
     * Distances and prices stay strings here, so no numeric check happens when a value is stored.
     */
    private String tariff_name,first_km_distance_block,
    first_distance_block_price,additional_distance_price,free_waiting_min,price_per_waiting_min,remarks,waiting_mode;

    /**
     * waiting_mode is not a parameter and stays null until setWaiting_mode is called.
     */
    public TarriffModel(int tarriff_id, int user_id,
                        String tariff_name, String first_km_distance_block,
                        String first_distance_block_price, String additional_distance_price, String free_waiting_min, String price_per_waiting_min, String remarks, int vehicle_id) {
        this.tarriff_id = tarriff_id;
        this.user_id = user_id;
        this.tariff_name = tariff_name;
        this.first_km_distance_block = first_km_distance_block;
        this.first_distance_block_price = first_distance_block_price;
        this.additional_distance_price = additional_distance_price;
        this.free_waiting_min = free_waiting_min;
        this.price_per_waiting_min = price_per_waiting_min;
        this.remarks = remarks;
        this.vehicle_id = vehicle_id;
    }

    public TarriffModel() {

    }

    /**
     * The JSON is parsed first, and only the parse can throw, so either every field below is set
     * or none is. Malformed or null input is logged, and the fields keep their defaults: 0 for the
     * ids and null for the strings.
     */
    public TarriffModel(String tarriffStr) {

        try {

            JSONObject jsonObject = new JSONObject(tarriffStr);

            // With opt* lookups, a missing key yields 0 for the int fields and "" for the string
            // fields, and no exception is thrown.
            setTarriff_id(jsonObject.optInt("tarriff_id"));
            setUser_id(jsonObject.optInt("user_id"));
            setTariff_name(jsonObject.optString("tariff_name"));
            setFirst_km_distance_block(jsonObject.optString("first_km_distance_block"));
            setFirst_distance_block_price(jsonObject.optString("first_distance_block_price"));
            setAdditional_distance_price(jsonObject.optString("additional_distance_price"));
            setFree_waiting_min(jsonObject.optString("free_waiting_min"));
            setPrice_per_waiting_min(jsonObject.optString("price_per_waiting_min"));
            setRemarks(jsonObject.optString("remarks"));
            setVehicle_id(jsonObject.optInt("vehicle_id"));
            // Only this constructor fills waiting_mode from input. The ten-argument constructor
            // leaves it null.
            setWaiting_mode(jsonObject.optString("waiting_mode"));

        }catch (Exception e){

            e.printStackTrace();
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

    public int getVehicle_id() {
        return vehicle_id;
    }

    public void setVehicle_id(int vehicle_id) {
        this.vehicle_id = vehicle_id;
    }

    public String getWaiting_mode() {
        return waiting_mode;
    }

    public void setWaiting_mode(String waiting_mode) {
        this.waiting_mode = waiting_mode;
    }
}
