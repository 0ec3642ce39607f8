// Stand-in for the Google Maps Android API class of the same name, which is not served, for this
// project's build.
// It draws nothing: it keeps the markers, the camera, the map type and the listeners it is given.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private LatLng mCameraTarget;
    private float mCameraZoom;
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    /**
     * These listeners are only stored; this stub never calls them.
     */
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnMyLocationChangeListener mOnMyLocationChangeListener;
    private OnMyLocationButtonClickListener mOnMyLocationButtonClickListener;

    GoogleMap() {
    }

    public void clear() {
        mMarkers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * Moves the camera at once; the callback, if any, is told the move finished.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // The duration is ignored and onCancel is never called, whereas the library animates and
        // cancels if interrupted.
        mCameraTarget = update.target;
        mCameraZoom = update.zoom;
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No permission check here; the library throws SecurityException without location
        // permission.
        mMyLocationEnabled = enabled;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mOnMyLocationChangeListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mOnMyLocationButtonClickListener = listener;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }
}
