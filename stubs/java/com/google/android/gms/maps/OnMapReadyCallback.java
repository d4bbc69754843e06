/*
 * Stand-in for Play Services' map callback (Play Services does not exist here).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
