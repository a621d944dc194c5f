package com.jallavex.hifitravels.taximeter.models;

/**
 * The signed-in driver as the meter keeps it. LoginActivity builds it with Gson from the login
 * reply's info object, so the field names are the reply's keys.
 */
public class UserProfile {

    private int id, vehical_id;
    private String email, referred_by;

    public int getId() {
        return id;
    }

    public int getVehical_id() {
        return vehical_id;
    }

    public String getEmail() {
        return email;
    }

    public String getReferred_by() {
        return referred_by;
    }
}
