package com.google.android.gms.maps;

/** Stand-in for Google Maps' UiSettings (the real map needs the Google Play services app). */
public class UiSettings {
    /** Nothing is drawn, so there is no button to show or hide. */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
