package com.jallavex.hifitravels.customer;

import org.json.JSONObject;

/**
 * A vehicle type from getTaxiModels.php, as the passenger and driver screens use it: the meter's
 * model plus the tariff the vehicle is priced by. Extending it lets Configs hand the same objects
 * to the meter.
 */
public class VehicleModel extends com.jallavex.hifitravels.taximeter.models.VehicleModel {

    /**
     * 0 when the vehicle has no tariff; its own prices are used then.
     */
    private int tariff_id;

    public VehicleModel(String jsonStr) {
        super(jsonStr);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            setTariff_id(jsonObject.optInt("tariff_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getTariff_id() {
        return tariff_id;
    }

    public void setTariff_id(int tariff_id) {
        this.tariff_id = tariff_id;
    }
}
