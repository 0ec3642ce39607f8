// Stand-in for the Google Maps Android API class of the same name, which is not served, for this
// project's build.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng mPosition;
    private boolean mDraggable;

    public MarkerOptions position(LatLng position) {
        // Null is accepted here; the library throws IllegalArgumentException.
        mPosition = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        mDraggable = draggable;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public boolean isDraggable() {
        return mDraggable;
    }
}
