package gps.toanthangtracking;

import android.app.Activity;

import com.google.android.gms.maps.model.Marker;

/**
 * Sets a marker's icon from an image URL; the download and the update on the UI thread are
 * TrackingDetail.setIconForMarker's.
 */
public class CreateIconOfMarkerFromUrl {
    private Marker marker;

    public CreateIconOfMarkerFromUrl(Marker marker) {
        this.marker = marker;
    }

    public void execute(String iconURL) {
        TrackingDetail.setIconForMarker(iconURL, marker, (Activity) Common.thisContext);
    }
}
