package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' CircleOptions (the real map needs the Google Play services app). */
public final class CircleOptions {
    LatLng center;
    double radius;

    public CircleOptions center(LatLng point) {
        center = point;
        return this;
    }

    public CircleOptions radius(double metres) {
        radius = metres;
        return this;
    }

    public CircleOptions strokeColor(int argb) {
        return this;
    }

    public CircleOptions fillColor(int argb) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }
}
