/*
 * Turns one driver's JSON text into a bean with org.json, putting each server key into the field
 * of the same name through its setter. The device-side distances and the chosen package are set
 * later by other screens. Gson writes every non-transient field under its field name. Renaming a
 * field therefore changes the JSON passed between screens and breaks reading it back.
 */
package com.jallavex.hifitravels;

import com.jallavex.hifitravels.customer.PackageModel;

import org.json.JSONObject;

/**
 * One driver from the "location" list of getlocations.php. The field names are the server keys, so
 * the object also goes through Gson as it is (the driver picked on the map is passed on as Gson
 * JSON).
 */
public class Driver {

    /**
     * Ids, costs and contact details stay as the server's text; nothing here parses them into
     * numbers.
     */
    private String driver_id, email, name, number, cost, cost1km, car_model, vehicle_registration_no, profile_image;
    private int vehicle_id;
    private String package_id;
    /**
     * Read with optInt, which gives 0 for a missing key or a value it cannot read as an int. A
     * quoted number such as "1" is still read as 1.
     */
    private int available, online;
    private String licence_expiry_date;
    private int dt_active;
    private String dt_gps, dt_date_time;
    private int dt_limit;
    /**
     * Gson uses the field name driver_avg_rate, while the accessors are named
     * getDriverAverageRating and setDriverAverageRating.
     */
    private float driver_avg_rate;
    /**
     * Worked out on the device, in metres: from the passenger, and from the drop point (DT). Left
     * out of the Gson text: only the list screens sort by them, and Gson refuses a NaN distance.
     */
    private transient double distance, distanceForDtOnly;
    /**
     * Not transient, so the package travels inside the driver's Gson JSON.
     */
    private PackageModel selectedPackage;

    /**
     * Missing numbers give 0, missing or null texts "". Invalid JSON is only printed.
     */
    public Driver(String json) {
        // If parsing fails, everything not yet set keeps Java defaults: null for texts and 0 for
        // numbers, not "". A failure partway through leaves the earlier fields filled.
        try {
            JSONObject jsonObject = new JSONObject(json);
            setDriver_id(text(jsonObject, "driver_id"));
            setEmail(text(jsonObject, "email"));
            setName(text(jsonObject, "name"));
            setNumber(text(jsonObject, "number"));
            setCost(text(jsonObject, "cost"));
            setCost1km(text(jsonObject, "cost1km"));
            setCar_model(text(jsonObject, "car_model"));
            setVehicle_registration_no(text(jsonObject, "vehicle_registration_no"));
            setProfile_image(text(jsonObject, "profile_image"));
            setVehicle_id(jsonObject.optInt("vehicle_id"));
            setPackage_id(text(jsonObject, "package_id"));
            setAvailable(jsonObject.optInt("available"));
            setOnline(jsonObject.optInt("online"));
            setLicence_expiry_date(text(jsonObject, "licence_expiry_date"));
            setDt_active(jsonObject.optInt("dt_active"));
            setDt_gps(text(jsonObject, "dt_gps"));
            // An array or its text both come back as the array text.
            setDt_date_time(text(jsonObject, "dt_date_time"));
            setDt_limit(jsonObject.optInt("dt_limit"));
            // optDouble falls back to 0 for a missing or non-numeric value. The result is narrowed
            // to float.
            setDriverAverageRating((float) jsonObject.optDouble("driver_avg_rate", 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isNull is true both for a missing key and for a JSON null. Without this check, optString
     * would give the text "null" for a JSON null.
     */
    private static String text(JSONObject jsonObject, String key) {
        return jsonObject.isNull(key) ? "" : jsonObject.optString(key);
    }

    public String getDriver_id() {
        return driver_id;
    }

    public void setDriver_id(String driver_id) {
        this.driver_id = driver_id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getCost1km() {
        return cost1km;
    }

    public void setCost1km(String cost1km) {
        this.cost1km = cost1km;
    }

    public String getCar_model() {
        return car_model;
    }

    public void setCar_model(String car_model) {
        this.car_model = car_model;
    }

    public String getVehicle_registration_no() {
        return vehicle_registration_no;
    }

    public void setVehicle_registration_no(String vehicle_registration_no) {
        this.vehicle_registration_no = vehicle_registration_no;
    }

    public String getProfile_image() {
        return profile_image;
    }

    public void setProfile_image(String profile_image) {
        this.profile_image = profile_image;
    }

    public int getVehicle_id() {
        return vehicle_id;
    }

    public void setVehicle_id(int vehicle_id) {
        this.vehicle_id = vehicle_id;
    }

    public String getPackage_id() {
        return package_id;
    }

    public void setPackage_id(String package_id) {
        this.package_id = package_id;
    }

    public int getAvailable() {
        return available;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public String getLicence_expiry_date() {
        return licence_expiry_date;
    }

    public void setLicence_expiry_date(String licence_expiry_date) {
        this.licence_expiry_date = licence_expiry_date;
    }

    public int getDt_active() {
        return dt_active;
    }

    public void setDt_active(int dt_active) {
        this.dt_active = dt_active;
    }

    public String getDt_gps() {
        return dt_gps;
    }

    public void setDt_gps(String dt_gps) {
        this.dt_gps = dt_gps;
    }

    public String getDt_date_time() {
        return dt_date_time;
    }

    public void setDt_date_time(String dt_date_time) {
        this.dt_date_time = dt_date_time;
    }

    public int getDt_limit() {
        return dt_limit;
    }

    public void setDt_limit(int dt_limit) {
        this.dt_limit = dt_limit;
    }

    public float getDriverAverageRating() {
        return driver_avg_rate;
    }

    public void setDriverAverageRating(float driver_avg_rate) {
        this.driver_avg_rate = driver_avg_rate;
    }

    /**
     * This is 0 until a screen sets it. It is also 0 on any Driver rebuilt from Gson text, because
     * the field is transient.
     */
    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistanceForDtOnly() {
        return distanceForDtOnly;
    }

    public void setDistanceForDtOnly(double distanceForDtOnly) {
        this.distanceForDtOnly = distanceForDtOnly;
    }

    /**
     * Set by the screen where the passenger picks the driver and a package; null when no package
     * was picked.
     */
    public PackageModel getSelectedPackage() {
        return selectedPackage;
    }

    /**
     * Called after parsing, so the constructor never touches this field.
     */
    public void setSelectedPackage(PackageModel selectedPackage) {
        this.selectedPackage = selectedPackage;
    }
}
