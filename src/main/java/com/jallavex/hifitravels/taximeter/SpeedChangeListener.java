/*
 * Single-method callback that receives a new speed as a float.
 */
package com.jallavex.hifitravels.taximeter;

public interface SpeedChangeListener {
    public void onSpeedChanged(float newSpeedInMS);
}
