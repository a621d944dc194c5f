// Stand-in for the Google Maps SDK, which needs Play services: the stand-in map needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    /** Returns 0, ConnectionResult.SUCCESS: the stand-in map is always available. */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
