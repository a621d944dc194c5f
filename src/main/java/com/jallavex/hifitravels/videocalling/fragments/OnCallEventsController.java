/*
 * Callback telling a controller whether to use the headset.
 */
package com.jallavex.hifitravels.videocalling.fragments;

public interface OnCallEventsController {

    void onUseHeadSet(boolean flag);
}
