package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' MapFragment (the real map needs the Google Play services app). The app
 * only looks it up to remove it; it holds no map.
 */
public class MapFragment extends android.app.Fragment {
}
