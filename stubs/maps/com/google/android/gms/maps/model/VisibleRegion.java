package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' VisibleRegion (the real map needs the Google Play services app). */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
