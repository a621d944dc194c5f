// Stand-in for the Google Maps SDK, which needs Play services: called when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
