/*
 * Holds a weather reading with a place name, main values and conditions. getTemperature converts
 * main.temp through TemperatureUtils.KelvinToCesius.
 */
package com.jallavex.hifitravels.taximeter.models;

import com.jallavex.hifitravels.taximeter.utils.TemperatureUtils;

import java.util.List;

public class Wheather {

  public MainData main;

  public String name;

  public List<Weather> weather;

  public int getTemperature() {
    // Throws NullPointerException when main was never set.
    return TemperatureUtils.KelvinToCesius(main.temp);
  }

  public String getTemperatureUnit() {
    return "°C";
  }

  public class MainData {

    public float temp;

    public int humidity;

    public float pressure;
  }

  public class Weather {

    public int id;

    public String main;

    public String description;

    public String icon;
  }
}
