// Stand-in for the Google Maps Android API class of the same name, which is not served, for this
// project's build.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
