package com.jallavex.hifitravels.taximeter.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One meter ride, kept Serializable so it can travel in an intent extra. Distance is in metres,
 * waiting time in whole seconds, times are "yyyy-MM-dd HH:mm:ss" and amounts are strings.
 */
public class RideDataModel implements Serializable {

    private int ride_id, user_id, tariff_id, status, discount_type;
    private String ride_code, pick_location, drop_location, currnt_location, distance, waiting_time,
            start_time, stop_time, price, discount_amount, discount_amount_value, is_waiting,
            currency_symbole, remarks;
    /**
     * Local only: the gross fare before the discount, kept for the ride summary.
     */
    private String tempGrandToatal;

    /**
     * Leaves every string null and every number 0 until the setters are called.
     */
    public RideDataModel() {

    }

    /**
     * Builds the ride from a server ride object. Missing keys give 0 through optInt and "" through
     * optString; invalid JSON is only printed. The current location is not read, because the
     * server's lat_long may be the whole track object.
     */
    public RideDataModel(String rideStr) {
        try {
            JSONObject jsonObject = new JSONObject(rideStr);

            ride_id = jsonObject.optInt("ride_id");
            ride_code = jsonObject.optString("ride_code");
            user_id = jsonObject.optInt("user_id");
            tariff_id = jsonObject.optInt("tariff_id");
            pick_location = jsonObject.optString("pick_location");
            drop_location = jsonObject.optString("drop_location");
            distance = jsonObject.optString("distance");
            waiting_time = jsonObject.optString("waiting_time");
            start_time = jsonObject.optString("start_time");
            stop_time = jsonObject.optString("stop_time");
            price = jsonObject.optString("price");
            status = jsonObject.optInt("status");
            discount_type = jsonObject.optInt("discount_type");
            discount_amount = jsonObject.optString("discount_amount");
            discount_amount_value = jsonObject.optString("discount_amount_value");
            is_waiting = jsonObject.optString("is_waiting");
            currency_symbole = jsonObject.optString("currency_symbole");
            remarks = jsonObject.optString("remarks");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getRide_id() {
        return ride_id;
    }

    public void setRide_id(int ride_id) {
        this.ride_id = ride_id;
    }

    public String getRide_code() {
        return ride_code;
    }

    public void setRide_code(String ride_code) {
        this.ride_code = ride_code;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getTariff_id() {
        return tariff_id;
    }

    public void setTariff_id(int tariff_id) {
        this.tariff_id = tariff_id;
    }

    public String getPick_location() {
        return pick_location;
    }

    public void setPick_location(String pick_location) {
        this.pick_location = pick_location;
    }

    public String getDrop_location() {
        return drop_location;
    }

    public void setDrop_location(String drop_location) {
        this.drop_location = drop_location;
    }

    public String getCurrnt_location() {
        return currnt_location;
    }

    public void setCurrnt_location(String currnt_location) {
        this.currnt_location = currnt_location;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getWaiting_time() {
        return waiting_time;
    }

    public void setWaiting_time(String waiting_time) {
        this.waiting_time = waiting_time;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getStop_time() {
        return stop_time;
    }

    public void setStop_time(String stop_time) {
        this.stop_time = stop_time;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDiscount_type() {
        return discount_type;
    }

    public void setDiscount_type(int discount_type) {
        this.discount_type = discount_type;
    }

    public String getDiscount_amount() {
        return discount_amount;
    }

    public void setDiscount_amount(String discount_amount) {
        this.discount_amount = discount_amount;
    }

    public String getDiscount_amount_value() {
        return discount_amount_value;
    }

    public String getTempGrandToatal() {
        return tempGrandToatal;
    }

    public void setTempGrandToatal(String tempGrandToatal) {
        this.tempGrandToatal = tempGrandToatal;
    }

    /**
     * The server's waiting flag as text, "true" or "false".
     */
    public String getIsWainting() {
        return is_waiting;
    }

    public String getCurrency_symbole() {
        return currency_symbole;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
