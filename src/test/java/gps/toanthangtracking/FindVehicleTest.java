/*
 * Tests the find-vehicle screen, which draws a route on a Google map from the phone's simulated
 * fix to the chosen vehicle, and tests DirectionsJSONParser and Common.Distance on their own.
 * phoneAt feeds a fix through Robolectric's location manager shadow. open signs in, opens the
 * screen from the drawer and waits for its map. search clears toasts, taps search and waits for
 * one message. Failure cases pick vehicles through the shared Common.VehID and point
 * Common.urlDirections at fixed replies.
 */
package gps.toanthangtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

/** The route from the phone to the vehicle. */
public class FindVehicleTest extends AppTest {

    private MainActivity main;
    private FindVehicle find;

    private static void phoneAt(double lat, double lng) {
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(lat);
        phone.setLongitude(lng);
        // The app is given this fix as the phone's position; calling this again moves the phone.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(phone);
    }

    private View open() throws Exception {
        main = signIn("demo", "123456");
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_findvehicle));
        find = screen(main, FindVehicle.class);
        waitUntil("the map", () -> find.mMap != null);
        return find.getView();
    }

    private void search(String toast) throws Exception {
        // Clearing toasts first stops an earlier toast with the same text from satisfying the
        // wait.
        ShadowToast.reset();
        find.getView().findViewById(R.id.btnsearch_findvehicle).performClick();
        waitForToast(toast);
    }

    @Test
    public void theRouteGoesFromThePhoneToTheVehicleAndFollowsThePhone() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phoneAt(21.0300, 105.8400);
        final View view = open();
        view.findViewById(R.id.btnsearch_findvehicle).performClick();
        // With no vehicle chosen yet, the search only shows findvehicle_not_found_vehicle.
        assertEquals(main.getString(R.string.findvehicle_not_found_vehicle), ShadowToast.getTextOfLatestToast());

        view.findViewById(R.id.tvcph_findvehicle).performClick();
        TrackingTest.pickVehicle(0);
        assertEquals("29A-123.45", text(view, R.id.tvcph_findvehicle));
        view.findViewById(R.id.btnsearch_findvehicle).performClick();
        // One polyline runs from the phone's fix to the vehicle's position. There is one marker at
        // each end, and the distance label reads "1.5 km".
        waitUntil("the route", () -> find.mMap.getPolylines().size() == 1);
        Polyline route = find.mMap.getPolylines().get(0);
        assertEquals(new LatLng(21.03, 105.84), route.getPoints().get(0));
        assertEquals(new LatLng(21.0285, 105.8542), route.getPoints().get(route.getPoints().size() - 1));
        assertEquals(2, find.mMap.getMarkers().size());
        assertEquals("1.5 km", text(view, R.id.tvdistance_findvehicle));

        // 111 m further the route is asked again from there
        phoneAt(21.0310, 105.8400);
        // Moving 0.001 degree of latitude is about 111 m, the distance checked at the end of this
        // file. That is enough for a new route to be asked for, starting at the new fix.
        waitUntil("the new route", () -> find.mMap.getPolylines().size() == 1
                && find.mMap.getPolylines().get(0).getPoints().get(0).equals(new LatLng(21.031, 105.84)));
    }

    @Test
    public void eachFailureShowsItsMessage() throws Exception {
        View view = open();
        Common.VehID = 101;
        // No location permission has been granted yet, so the search stops at
        // findvehicle_not_right_mylocation.
        view.findViewById(R.id.btnsearch_findvehicle).performClick();
        assertEquals(main.getString(R.string.findvehicle_not_right_mylocation), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phoneAt(21.0300, 105.8400);
        Common.VehID = 103;
        // Vehicle 103 gives findvehicle_nodata. Vehicle 102 fails once its UserID is set to 2.
        search(main.getString(R.string.findvehicle_nodata));
        server.vehicle(102).put("UserID", 2);
        Common.VehID = 102;
        search(main.getString(R.string.findvehicle_fail));
        Common.VehID = 101;
        // A reply that is OK but has no routes still counts as a failure: no polyline is drawn,
        // and the progress dialog is closed.
        Common.urlDirections = fixedReply("{\"status\":\"OK\",\"routes\":[]}");
        search(main.getString(R.string.findvehicle_fail));
        assertEquals(0, find.mMap.getPolylines().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Common.urlDirections = fixedReply("{\"status\":\"ZERO_RESULTS\",\"routes\":[]}");
        search(main.getString(R.string.findvehicle_fail));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // after a route, a reply that does not parse draws no route
        Common.urlDirections = server.url() + "directions/json";
        view.findViewById(R.id.btnsearch_findvehicle).performClick();
        waitUntil("the route", () -> find.mMap.getPolylines().size() == 1);
        // An empty reply after a good route shows findvehicle_fail and also removes the route
        // drawn before it.
        Common.urlDirections = fixedReply("");
        search(main.getString(R.string.findvehicle_fail));
        assertEquals(0, find.mMap.getPolylines().size());
    }

    @Test
    public void encodedPolylinesAreDecodedAndDistancesAreInMetres() throws Exception {
        JSONObject reply = new JSONObject("{\"routes\":[{\"legs\":[{\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC\"}},"
                + "{\"polyline\":{\"points\":\"_mqNvxq`@\"}}]}]}]}");
        // Parsing gives one route whose three points are the first step's two followed by the
        // second step's one. Each value is kept as a decimal string.
        List<List<HashMap<String, String>>> routes = new DirectionsJSONParser().parse(reply);
        assertEquals(1, routes.size());
        assertEquals(3, routes.get(0).size());
        assertEquals("38.5", routes.get(0).get(0).get("lat"));
        assertEquals("-120.2", routes.get(0).get(0).get("lng"));
        assertEquals("40.7", routes.get(0).get(1).get("lat"));
        assertEquals("-120.95", routes.get(0).get(1).get("lng"));
        // each step's line starts afresh
        assertEquals("2.552", routes.get(0).get(2).get("lat"));
        assertEquals("-5.503", routes.get(0).get(2).get("lng"));

        // Common.Distance returns metres; the two checks allow 5 m and 1 m of error.
        assertEquals(1209, Common.Distance(21.0278, 105.8523, 21.0245, 105.8412), 5);
        assertEquals(111, Common.Distance(21.0300, 105.8400, 21.0310, 105.8400), 1);
    }
}
