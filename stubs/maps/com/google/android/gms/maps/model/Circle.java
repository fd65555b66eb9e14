package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for Google Maps' Circle (the real map needs the Google Play services app). */
public final class Circle {
    private final List<Circle> map;
    private final LatLng center;
    private double radius;

    public Circle(CircleOptions options, List<Circle> map) {
        this.map = map;
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double metres) {
        radius = metres;
    }

    public void remove() {
        map.remove(this);
    }
}
