/*
 * Stand-in for the Google Maps Android API (play-services-maps), which is not served for this
 * build's support library and needs Google Play services on the device. It draws no map: it keeps
 * what the app puts on the map so that a run can read it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }
}
