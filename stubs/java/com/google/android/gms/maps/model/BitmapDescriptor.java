/*
 * Stand-in for the Google Maps Android API (play-services-maps), which is not served for this
 * build's support library and needs Google Play services on the device. It draws no map: it keeps
 * what the app puts on the map so that a run can read it.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
