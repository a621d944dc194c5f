package com.jallavex.hifitravels.customer;

import org.json.JSONObject;

/**
 * A metered ride as the passenger sees it: an element of ride_active_list.php, or the ride that
 * ride_code_list.php returns for a code.
 */
public class RideDataModel {

    private int ride_id, tariff_id, status;
    /**
     * Kept as the text received: waiting_time in seconds, distance in metres, times as
     * "date time".
     */
    private String ride_code, waiting_time, start_time, stop_time, distance, currency_symbole;
    /**
     * The path as JSON text: {"data":[{"lat_long":"lat,lng"},...]}.
     */
    private String lat_lng;

    /**
     * Missing numbers give 0. A missing or null text field stays null, which the ride screen shows
     * as "-", 0 or "$"; lat_long, an object, is kept as its JSON text. Invalid JSON is only printed.
     */
    public RideDataModel(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            setRide_id(jsonObject.optInt("ride_id"));
            setRide_code(text(jsonObject, "ride_code"));
            setTariff_id(jsonObject.optInt("tariff_id"));
            setStatus(jsonObject.optInt("status"));
            setWaiting_time(text(jsonObject, "waiting_time"));
            setStart_time(text(jsonObject, "start_time"));
            setStop_time(text(jsonObject, "stop_time"));
            setDistance(text(jsonObject, "distance"));
            setCurrency_symbole(text(jsonObject, "currency_symbole"));
            setLat_lng(text(jsonObject, "lat_long"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String text(JSONObject jsonObject, String key) {
        return jsonObject.isNull(key) ? null : jsonObject.optString(key);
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

    public int getTariff_id() {
        return tariff_id;
    }

    public void setTariff_id(int tariff_id) {
        this.tariff_id = tariff_id;
    }

    /**
     * 1 when the ride is finished.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getCurrency_symbole() {
        return currency_symbole;
    }

    public void setCurrency_symbole(String currency_symbole) {
        this.currency_symbole = currency_symbole;
    }

    public String getLat_lng() {
        return lat_lng;
    }

    public void setLat_lng(String lat_lng) {
        this.lat_lng = lat_lng;
    }
}
