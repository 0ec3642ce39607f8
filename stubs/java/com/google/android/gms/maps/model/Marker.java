// Stand-in for the Google Maps Android API class of the same name, which is not served, for this
// project's build.
package com.google.android.gms.maps.model;

public final class Marker {

    /**
     * Position is fixed here; the library's marker can be moved.
     */
    private final LatLng mPosition;
    private final boolean mDraggable;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mDraggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public boolean isDraggable() {
        return mDraggable;
    }
}
