package com.jallavex.hifitravels.videocalling.utils;

import android.Manifest;

/**
 * Values shared by the call screens.
 */
public class Consts {

    /**
     * What a call needs: the camera for a video call and the microphone for every call.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
}
