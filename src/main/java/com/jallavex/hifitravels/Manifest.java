/*
 * Holds the string names of the app's C2D_MESSAGE and MAPS_RECEIVE permissions.
 */
package com.jallavex.hifitravels;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.jallavex.hifitravels.permission.C2D_MESSAGE";

    public static final String MAPS_RECEIVE = "com.jallavex.hifitravels.permission.MAPS_RECEIVE";
  }
}
