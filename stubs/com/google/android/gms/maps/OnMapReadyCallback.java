// Stand-in for the Google Maps library (not served here): the map callback that MapsActivity implements.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
