/*
 * Callback for accepting or rejecting the current incoming call session.
 */
package com.jallavex.hifitravels.videocalling.fragments;

public interface IncomeCallFragmentCallbackListener {

    void onAcceptCurrentSession();

    void onRejectCurrentSession();
}
