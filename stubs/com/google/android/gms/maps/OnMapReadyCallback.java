// Stand-in for Google Play services' map renderer (not on this machine).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
