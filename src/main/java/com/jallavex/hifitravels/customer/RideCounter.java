/*
 * Holds six ride counts read from a Gson JsonObject, one int field per key with the same name,
 * each with a getter and a setter.
 */
package com.jallavex.hifitravels.customer;

import com.google.gson.JsonObject;

public class RideCounter {

    int total_ride, total_ride_pass_dri, pending_ride, accept_ride, complete_ride, cancelled_ride;

    /**
     * Every key must be present and numeric. Gson's get returns null for a missing key, so
     * getAsInt then throws a NullPointerException, and a non-numeric value also throws. The
     * constructor fails rather than falling back to a default, but a numeric string such as "5"
     * still reads as 5.
     */
    public RideCounter(JsonObject object){
        total_ride = object.get("total_ride").getAsInt();
        total_ride_pass_dri = object.get("total_ride_pass_dri").getAsInt();
        pending_ride = object.get("pending_ride").getAsInt();
        accept_ride = object.get("accept_ride").getAsInt();
        complete_ride = object.get("complete_ride").getAsInt();
        cancelled_ride = object.get("cancelled_ride").getAsInt();
    }

    public int getTotal_ride() {
        return total_ride;
    }

    public void setTotal_ride(int total_ride) {
        this.total_ride = total_ride;
    }

    public int getTotal_ride_pass_dri() {
        return total_ride_pass_dri;
    }

    public void setTotal_ride_pass_dri(int total_ride_pass_dri) {
        this.total_ride_pass_dri = total_ride_pass_dri;
    }

    public int getPending_ride() {
        return pending_ride;
    }

    public void setPending_ride(int pending_ride) {
        this.pending_ride = pending_ride;
    }

    public int getAccept_ride() {
        return accept_ride;
    }

    public void setAccept_ride(int accept_ride) {
        this.accept_ride = accept_ride;
    }

    public int getComplete_ride() {
        return complete_ride;
    }

    public void setComplete_ride(int complete_ride) {
        this.complete_ride = complete_ride;
    }

    public int getCancelled_ride() {
        return cancelled_ride;
    }

    public void setCancelled_ride(int cancelled_ride) {
        this.cancelled_ride = cancelled_ride;
    }
}
