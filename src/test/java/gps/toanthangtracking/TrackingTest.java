/*
 * Drives the vehicle list on MainActivity, the TrackingDetail map of one vehicle and the Review
 * route search against the test server that AppTest provides. Most tests sign in, edit the
 * server's JSON (server.data, server.vehicle, server.report) to set up a case, then tap views and
 * check what the screens show. The app loads over the network and on posted tasks, so any check
 * that depends on a reply goes through waitUntil or waitForToast instead of reading the view at
 * once. Common.urlService and Common.mPopupWindow are static app state that tests read directly
 * and sometimes swap.
 */
package gps.toanthangtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The vehicle list, a vehicle on the map, route replay. */
public class TrackingTest extends AppTest {

    /**
     * The activity this test signed into. Each test that uses it sets it first, and the helpers
     * below read it.
     */
    private MainActivity main;

    /**
     * Waits until the list holds exactly three rows, then returns it. A test that changes the row
     * count must wait on the new count itself.
     */
    private ListView vehicles() throws Exception {
        waitUntil("vehicle rows", () -> {
            // The list is looked up again on each poll because it can be absent until the screen
            // is built.
            ListView lv = main.findViewById(R.id.lvVehicleTracking);
            return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() == 3;
        });
        return main.findViewById(R.id.lvVehicleTracking);
    }

    /** Taps the first vehicle's row; returns its screen once its marker is drawn. */
    private TrackingDetail openFirstVehicle() throws Exception {
        ListView lv = vehicles();
        shadowOf(lv).performItemClick(0);
        final TrackingDetail detail = screen(main, TrackingDetail.class);
        waitUntil("the vehicle's marker", () -> detail.mMap != null && marker(detail.mMap, "29A-123.45") != null);
        return detail;
    }

    /**
     * Returns the first marker with that title, or null, so a waitUntil condition can poll for a
     * marker that is not drawn yet.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void theListShowsEachVehicleWithItsAddress() throws Exception {
        main = login("demo", "123456");
        ListView lv = vehicles();
        final View first = lv.getAdapter().getView(0, null, lv);
        assertEquals("29A-123.45", text(first, R.id.txtCph));
        assertEquals("Đang chạy 35 km/h", text(first, R.id.txtStatusStr));
        assertEquals("0.0 km", text(first, R.id.txtQuangDuong));
        assertEquals(Color.BLACK, ((TextView) first.findViewById(R.id.txtStatusStr)).getCurrentTextColor());
        // The address arrives after the row is built, through a separate lookup that writes into
        // the row's text view, so the same row view is polled.
        waitUntil("the address", () -> text(first, R.id.txtAddress).equals("Địa chỉ: Hồ Hoàn Kiếm, Hoàn Kiếm, Hà Nội"));
        // In the third row the status is a fixed message in red instead of a speed.
        View expired = lv.getAdapter().getView(2, null, lv);
        assertEquals("Hết hạn dịch vụ", text(expired, R.id.txtStatusStr));
        assertEquals(Color.RED, ((TextView) expired.findViewById(R.id.txtStatusStr)).getCurrentTextColor());

        // the vehicles near expiry, under a header row
        waitUntil("the expiry popup", () -> Common.mPopupWindow != null && Common.mPopupWindow.isShowing());
        // The popup is static app state, so its list is reached through Common and not through the
        // activity.
        ListView expiry = Common.mPopupWindow.getContentView().findViewById(R.id.lvVehicleExpire);
        assertEquals(3, expiry.getAdapter().getCount());
        // Row 0 is the header and row 1 the first vehicle that is close to expiry.
        assertEquals("Bi\u00ea\u0309n s\u00f4\u0301", text(expiry.getAdapter().getView(0, null, expiry), R.id.tvCph_expire));
        assertEquals("Còn 10 ngày", text(expiry.getAdapter().getView(1, null, expiry), R.id.tvMessage_expire));

        // an expired vehicle only says so
        shadowOf(lv).performItemClick(2);
        // The tap shows the status as a toast and does not open the vehicle, so the screen found
        // afterwards is still OnlineTracking.
        assertEquals("Hết hạn dịch vụ", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(main, OnlineTracking.class) != null);
    }

    @Test
    public void anEmptyListSaysSo() throws Exception {
        // Emptying the vehicle array before sign-in makes the first reply an empty list, which the
        // app reports with a toast instead of rows.
        server.data().put("vehicles", new JSONArray());
        main = login("demo", "123456");
        waitForToast(main.getString(R.string.onlinetracking_lsvehicle_empty));
    }

    @Test
    public void aNewPollReplacesRowsByVehicleAndAddsNewOnes() throws Exception {
        main = signIn("demo", "123456");
        ListView lv = vehicles();
        // Speed 0 for vehicle 101 becomes the stopped status that the first row shows after the
        // next poll.
        server.report(101, 21.0300, 105.8550, 0);
        // Giving the third vehicle another UserID leaves it out of the next reply.
        server.data().getJSONArray("vehicles").getJSONObject(2).put("UserID", 2);
        // A copy of the second vehicle with a new VehID and plate is a vehicle the app has not
        // seen yet, so it should be appended as a fourth row.
        server.data().getJSONArray("vehicles").put(new org.json.JSONObject(server.data().getJSONArray("vehicles").getJSONObject(1).toString())
                .put("VehID", 104).put("Cph", "29D-444.44"));
        reopen(main);
        // The ListView fetched before the poll is reused, so the new row must show up in that same
        // list.
        waitUntil("the new row", () -> lv.getAdapter().getCount() == 4);
        assertEquals("Đang dừng", ((VehicleItem) lv.getAdapter().getItem(0)).getVehStatusApp());
        // a vehicle missing from the reply keeps its row
        assertEquals("29C-111.22", ((VehicleItem) lv.getAdapter().getItem(2)).getCph());
        assertEquals("29D-444.44", ((VehicleItem) lv.getAdapter().getItem(3)).getCph());
    }

    @Test
    public void aTappedVehicleIsFollowedOnTheMap() throws Exception {
        server.vehicle(101).put("Delay", 1);
        main = signIn("demo", "123456");
        final TrackingDetail detail = openFirstVehicle();
        final View view = detail.getView();
        final Marker marker = marker(detail.mMap, "29A-123.45");
        // Both the marker and the camera sit on the vehicle's reported point.
        assertEquals(new LatLng(21.0285, 105.8542), marker.getPosition());
        assertEquals(new LatLng(21.0285, 105.8542), detail.mMap.getCameraPosition().target);
        assertEquals("Đang chạy 35 km/h", text(view, R.id.txtStatus_detail));
        assertEquals("Bật", text(view, R.id.txtDongco_detail));
        // The icon loads from the vehicle's IconURL after the marker is drawn, so it starts out
        // null.
        waitUntil("the icon from IconURL", () -> marker.getIcon() != null);
        waitUntil("the address", () -> text(view, R.id.txtAddress_detail).equals("Hồ Hoàn Kiếm, Hoàn Kiếm, Hà Nội"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnvehicle_camera).getVisibility());

        // the next poll slides the marker to the new point
        server.report(101, 21.0300, 105.8560, 20);
        // The move is not instant, so the test polls until the marker reaches the new point.
        waitUntil("the marker moved", () -> marker.getPosition().equals(new LatLng(21.0300, 105.8560)));
        assertEquals("Đang chạy 20 km/h", text(view, R.id.txtStatus_detail));

        // the detail popup
        view.findViewById(R.id.btnDetail_detail).performClick();
        String info = text(Common.mPopupWindow.getContentView(), R.id.tvInfo_vehicleinfo);
        // The expected coordinates are the reported 21.0300 and 105.8560 as Double.toString writes
        // them, with trailing zeros dropped. Passing info as the message puts the whole text into
        // a failure report.
        assertTrue(info, info.contains("Biển số: 29A-123.45") && info.contains("Tọa độ: 21.03, 105.856"));

        // map type and traffic
        view.findViewById(R.id.btnMapType_detail).performClick();
        // The first tap gives satellite. Two more taps go through one further type and back to
        // normal, so the map type cycles over three values.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, detail.mMap.getMapType());
        assertEquals("Vệ tinh", ((Button) view.findViewById(R.id.btnMapType_detail)).getText().toString());
        view.findViewById(R.id.btnMapType_detail).performClick();
        view.findViewById(R.id.btnMapType_detail).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, detail.mMap.getMapType());
        view.findViewById(R.id.btnTraffic).performClick();
        assertTrue(detail.mMap.isTrafficEnabled());
    }

    @Test
    public void lockRelayAndViewsOfTheVehicle() throws Exception {
        main = signIn("demo", "123456");
        final TrackingDetail detail = openFirstVehicle();
        View view = detail.getView();

        // Vehicle 101 starts unlocked, so the first tap locks it and the server records
        // vehiclelock 1.
        view.findViewById(R.id.btnvehicle_lock).performClick();
        waitForToast(main.getString(R.string.vehicle_lock));
        assertEquals(1, server.vehicle(101).getInt("vehiclelock"));
        // a toggle that gets no answer changes nothing: the next one still unlocks
        String address = Common.urlService;
        // Points the app at fixedReply's address, which answers with an empty body. The real
        // address is kept in address so it can be restored afterwards.
        Common.urlService = fixedReply("");
        view.findViewById(R.id.btnvehicle_lock).performClick();
        waitForToast(main.getString(R.string.vehicle_unlock_error));
        // Restores the server so the next tap reaches it and is recorded.
        Common.urlService = address;
        view.findViewById(R.id.btnvehicle_lock).performClick();
        waitForToast(main.getString(R.string.vehicle_unlock));
        assertEquals(0, server.vehicle(101).getInt("vehiclelock"));

        view.findViewById(R.id.btnRelay_detail).performClick();
        final View relay = Common.mPopupWindow.getContentView();
        assertEquals(View.VISIBLE, relay.findViewById(R.id.btnFindCar).getVisibility());
        // The relay state is fetched after the popup opens, so its label is polled until the
        // server's "off" arrives.
        waitUntil("the relay state", () -> text(relay, R.id.tvRelayStatus).equals(main.getString(R.string.relay_state_off)));
        relay.findViewById(R.id.btnRelayOn).performClick();
        waitForToast(main.getString(R.string.relay_command_ok));
        // Relay "on" is recorded on the server as relayState 1.
        assertEquals(1, server.vehicle(101).getInt("relayState"));
        waitUntil("the relay state", () -> text(relay, R.id.tvRelayStatus).equals(main.getString(R.string.relay_state_on)));
        relay.findViewById(R.id.btnClose_popup).performClick();
        // The close button hides the shared popup but leaves it assigned in Common.
        assertFalse(Common.mPopupWindow.isShowing());

        // directions need the phone's position; the map and street views need the vehicle's
        view.findViewById(R.id.btnDirection_detail).performClick();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        view.findViewById(R.id.btnDirection_detail).performClick();
        // With the permission granted but no fix yet, the app cannot place the phone and says so
        // in a toast.
        assertEquals(main.getString(R.string.trackingdetail_unable_to_locate_phone), ShadowToast.getTextOfLatestToast());
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(21.02);
        phone.setLongitude(105.84);
        // A simulated GPS fix gives the phone's position to the directions link.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(phone);
        view.findViewById(R.id.btnDirection_detail).performClick();
        Intent maps = shadowOf(main).getNextStartedActivity();
        // Other intents may have been started before this one, so the queue is drained until the
        // ACTION_VIEW intent. If none was started, getNextStartedActivity gives null and the loop
        // throws NullPointerException.
        while (!Intent.ACTION_VIEW.equals(maps.getAction())) {
            maps = shadowOf(main).getNextStartedActivity();
        }
        // The path puts the origin first and the destination second: the phone at 21.02,105.84,
        // then the vehicle at 21.0285,105.8542.
        assertEquals("https://www.google.com/maps/dir/21.02,105.84/21.0285,105.8542", maps.getDataString());
        view.findViewById(R.id.btnViewImageLocationInGoogle).performClick();
        assertEquals("google.streetview:cbll=21.0285,105.8542", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void anotherVehicleIsPickedFromTheList() throws Exception {
        // Locks the first vehicle before sign-in so the later lock checks can tell the second
        // vehicle's state apart from the first's.
        server.vehicle(101).put("vehiclelock", 1);
        main = signIn("demo", "123456");
        final TrackingDetail detail = openFirstVehicle();
        detail.getView().findViewById(R.id.btnListCar_detail).performClick();
        // Row 1 of the list popup is vehicle 102. Picking it also sets Common.VehID.
        pickVehicle(1);
        assertEquals(102, Common.VehID);
        waitUntil("the other vehicle", () -> marker(detail.mMap, "30F-678.90") != null
                && marker(detail.mMap, "30F-678.90").getPosition().equals(new LatLng(20.9967, 105.8678)));
        assertEquals("30F-678.90", text(detail.getView(), R.id.txtCph_detail));
        // With its lock flag not yet set, the second vehicle's lock button is hidden even though
        // the first vehicle is locked.
        assertEquals(View.GONE, detail.getView().findViewById(R.id.btnvehicle_lock).getVisibility());
        // no relay commands while the vehicle has no signal
        waitUntil("its status", () -> text(detail.getView(), R.id.txtStatus_detail).equals("Mất tín hiệu"));
        detail.getView().findViewById(R.id.btnRelay_detail).performClick();
        assertEquals(main.getString(R.string.trackingdetail_relay_notactive), ShadowToast.getTextOfLatestToast());

        // the lock, once the vehicle has one, is its own, not the first vehicle's
        server.vehicle(102).put("use_vehcile_lock", 1);
        // Picks the same vehicle again so the detail reloads with the lock flag that was just set
        // on the server.
        detail.getView().findViewById(R.id.btnListCar_detail).performClick();
        pickVehicle(1);
        waitUntil("its lock", () -> detail.getView().findViewById(R.id.btnvehicle_lock).getVisibility() == View.VISIBLE);
        detail.getView().findViewById(R.id.btnvehicle_lock).performClick();
        waitForToast(main.getString(R.string.vehicle_lock));
        // The lock is recorded on vehicle 102, not on 101.
        assertEquals(1, server.vehicle(102).getInt("vehiclelock"));
    }

    @Test
    public void reviewDrawsAndReplaysTheRoute() throws Exception {
        main = signIn("demo", "123456");
        TrackingDetail detail = openFirstVehicle();
        settle();
        detail.getView().findViewById(R.id.btnReview_detail).performClick();
        final Review review = screen(main, Review.class);
        waitUntil("the map", () -> review.mMap != null);
        View view = review.getView();
        assertEquals("29A-123.45", text(view, R.id.tvcph_review));
        ((TextView) view.findViewById(R.id.tvfromdate_review)).setText(day(-1));
        view.findViewById(R.id.btnsearch_review).performClick();
        // Waits for exactly one line, so a search that drew the route twice would never pass.
        waitUntil("the route", () -> review.mMap.getPolylines().size() == 1);
        Polyline route = review.mMap.getPolylines().get(0);
        // The route has six points. The start marker sits on the first point and the end marker on
        // the vehicle's current position.
        assertEquals(6, route.getPoints().size());
        assertEquals(new LatLng(21.0181, 105.8294), route.getPoints().get(0));
        assertEquals(new LatLng(21.0181, 105.8294), marker(review.mMap, "Bắt đầu").getPosition());
        assertEquals(new LatLng(21.0285, 105.8542), marker(review.mMap, "Kết thúc").getPosition());
        final Marker vehicle = marker(review.mMap, "29A-123.45");
        // The vehicle marker replays the route and stops on its last point.
        waitUntil("the replay's end", () -> vehicle.getPosition().equals(new LatLng(21.0285, 105.8542)));

        // a day with no route
        ((TextView) view.findViewById(R.id.tvfromdate_review)).setText(day(-5));
        ((TextView) view.findViewById(R.id.tvtodate_review)).setText(day(-4));
        // Five to four days ago has no route, so the search shows the no-data toast and the
        // earlier line must be removed.
        view.findViewById(R.id.btnsearch_review).performClick();
        waitForToast(main.getString(R.string.review_nodata));
        assertEquals(0, review.mMap.getPolylines().size());

        // the label picks another vehicle
        view.findViewById(R.id.tvcph_review).performClick();
        pickVehicle(1);
        assertEquals("30F-678.90", text(view, R.id.tvcph_review));
        assertEquals(102, Common.VehID);
    }

    /** Picks a row of the vehicle list popup once the server has filled it. */
    static void pickVehicle(int row) throws Exception {
        // Common.mPopupWindow is shared by every popup in these tests, so the wait also requires
        // the list view inside it and not just any showing popup.
        waitUntil("the vehicle list", () -> Common.mPopupWindow != null && Common.mPopupWindow.isShowing()
                && Common.mPopupWindow.getContentView().findViewById(R.id.lvListVehicle) != null);
        // performItemClick goes through the list's item-click listener, as a tap on the row would.
        shadowOf((ListView) Common.mPopupWindow.getContentView().findViewById(R.id.lvListVehicle)).performItemClick(row);
    }

    @Test
    public void theExpiryHeaderComesOnlyWithAFirstRowThatIsOk() throws Exception {
        main = signIn("demo", "123456");
        vehicles();
        // The first element is not OK, so no header is added and the single OK vehicle, with plate
        // X, becomes row 0.
        Common.urlService = fixedReply("[{\"Ok\":\"NO\"},{\"Ok\":\"OK\",\"TrackerID\":\"1\",\"Cph\":\"X\",\"PayDate\":\"\","
                + "\"ExpireDate\":\"01/01/2027\",\"Message\":\"Còn 15 ngày\",\"Hotline\":\"\"}]");
        // Clearing the popup first means the wait below can only be met by a popup that this
        // Action_Home call opens.
        Common.mPopupWindow = null;
        main.Action_Home();
        waitUntil("the expiry popup", () -> Common.mPopupWindow != null && Common.mPopupWindow.isShowing());
        ListView expiry = Common.mPopupWindow.getContentView().findViewById(R.id.lvVehicleExpire);
        assertEquals(1, expiry.getAdapter().getCount());
        assertEquals("X", text(expiry.getAdapter().getView(0, null, expiry), R.id.tvCph_expire));
    }

    @Test
    public void theAddressCacheAnswersWithoutTheServer() throws Exception {
        TextView first = new TextView(context());
        // Geocoding writes the prefix plus the address into the given TextView.
        new Geocoding(first, "> ", 21.0246, 105.8411, 0);
        waitUntil("the address", () -> first.getText().toString().equals("> Văn Miếu, Đống Đa, Hà Nội"));
        // A closed local port makes any server call fail, so the text checked next must come from
        // the cache filled by the first lookup.
        Common.urlService = "http://127.0.0.1:1/";
        TextView again = new TextView(context());
        new Geocoding(again, "", 21.0246, 105.8411, 0);
        // No wait comes before this check, so the cached answer is written at once, with the empty
        // prefix.
        assertEquals("Văn Miếu, Đống Đa, Hà Nội", again.getText().toString());
    }

    /** A day from today, as the date fields show it. */
    static String day(int offset) {
        // Calendar.add rolls over months and years; for example, day(-1) on 1 March gives the last
        // day of February. Locale.US keeps the digits ASCII under any default locale.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, offset);
        return new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.US).format(c.getTime());
    }
}
