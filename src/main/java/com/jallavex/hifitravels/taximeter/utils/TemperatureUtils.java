package com.jallavex.hifitravels.taximeter.utils;

public class TemperatureUtils {

    /**
     * Kelvin to whole degrees Celsius; 300.15 K gives 27.
     */
    public static int KelvinToCesius(float kelvin) {
        return Math.round(kelvin - 273.15f);
    }
}
