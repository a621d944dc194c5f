package com.jallavex.hifitravels.customer;

/**
 * A place the user saves as a favourite: its id, who saves it, its "lat,lng", its address and a title.
 */
public class FavoriteLocationModel {

    private int id, user_id;
    private String gps, gps_text, description;

    public FavoriteLocationModel() {

    }

    public int getId() {
        return id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getGps() {
        return gps;
    }

    public void setGps(String gps) {
        this.gps = gps;
    }

    public String getGps_text() {
        return gps_text;
    }

    public void setGps_text(String gps_text) {
        this.gps_text = gps_text;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
