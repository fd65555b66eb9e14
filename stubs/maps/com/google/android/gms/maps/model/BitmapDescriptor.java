package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' BitmapDescriptor (the real map needs the Google Play services app). */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
