/*
 * Stand-in for the Google Maps Android API (play-services-maps), which is not served for this
 * build's support library and needs Google Play services on the device. It draws no map: it keeps
 * what the app puts on the map so that a run can read it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraPosition cameraPosition;

    public MarkerOptions addMarker(MarkerOptions options) {
        markers.add(options);
        return options;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
