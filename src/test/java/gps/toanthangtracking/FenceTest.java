/*
 * Tests the fence screens: listing, creating a fence at the map centre with a typed radius,
 * validation, editing, a server refusal and deletion. openFences signs in, opens the fence item
 * from the navigation drawer and waits for the two fences the server starts with. The tests check
 * each change both in the list rows and in the "fences" array that server.data() holds.
 */
package gps.toanthangtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Fences. */
public class FenceTest extends AppTest {

    private MainActivity main;
    /**
     * Set by openFences; row() and the count waits read it.
     */
    private ListView fences;

    private void openFences() throws Exception {
        main = signIn("demo", "123456");
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_fence));
        fences = screen(main, Fence.class).getView().findViewById(R.id.lvFence);
        waitUntil("the fences", () -> fences.getCount() == 2);
        assertEquals("Hồ Hoàn Kiếm", text(row(0), R.id.txtName));
    }

    private View row(int position) {
        // Passing a null convertView makes the adapter inflate a new row, so each call shows the
        // current data.
        return fences.getAdapter().getView(position, null, fences);
    }

    private static Circle circle(FenceDetail detail) {
        // Gives the first circle or null, so the waits can run before the map has drawn anything.
        // mMap is read straight from FenceDetail.
        return detail.mMap.getCircles().isEmpty() ? null : detail.mMap.getCircles().get(0);
    }

    private JSONObject fence(int index) throws Exception {
        // Indexes the server's own array; after one creation, index 2 is the new third fence.
        return server.data().getJSONArray("fences").getJSONObject(index);
    }

    @Test
    public void aNewFenceIsTheMapCentreWithTheRadiusTyped() throws Exception {
        // The permission and the phone's fix are set before the screen opens, so the new fence's
        // map starts at the phone.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(21.0300);
        phone.setLongitude(105.8400);
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(phone);
        openFences();
        screen(main, Fence.class).getView().findViewById(R.id.btnadd_fence).performClick();
        final FenceDetail detail = next(main, FenceDetail.class);
        // A new fence starts with the radius field at "100".
        assertEquals("100", text(detail.getWindow().getDecorView(), R.id.etR_fencedetail));
        // the camera goes to the phone and the circle follows the centre
        waitUntil("the circle at the phone", () -> detail.mMap != null && circle(detail) != null
                && circle(detail).getCenter().equals(new LatLng(21.0300, 105.8400)));
        // Moving the camera moves the circle's centre with it, and this is checked at once,
        // without a wait.
        detail.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(21.0310, 105.8410)));
        assertEquals(new LatLng(21.0310, 105.8410), circle(detail).getCenter());

        // Saving with an empty name is refused with the fence_name_empty toast.
        detail.findViewById(R.id.fence_save).performClick();
        assertEquals(detail.getString(R.string.fence_name_empty), ShadowToast.getTextOfLatestToast());
        type(detail, R.id.etName_fencedetail, "Nhà");
        type(detail, R.id.etR_fencedetail, "250");
        // A typed radius resizes the circle at once. A non-number gives the
        // alert_nhapsonguyenduong toast and keeps 250, so 250 is typed again before saving.
        assertEquals(250, circle(detail).getRadius(), 0);
        type(detail, R.id.etR_fencedetail, "hai");
        assertEquals(detail.getString(R.string.alert_nhapsonguyenduong), ShadowToast.getTextOfLatestToast());
        assertEquals(250, circle(detail).getRadius(), 0);
        type(detail, R.id.etR_fencedetail, "250");

        detail.findViewById(R.id.fence_save).performClick();
        waitUntil("closing", detail::isFinishing);
        assertEquals(detail.getString(R.string.fence_detail_updatesuccsessfull), ShadowToast.getTextOfLatestToast());
        // The stored fence has the camera centre, not the phone's fix, with radius 250 and Active
        // 1.
        JSONObject created = fence(2);
        assertEquals("Nhà", created.getString("Name"));
        assertEquals(21.0310, created.getDouble("Lat"), 0);
        assertEquals(105.8410, created.getDouble("Lng"), 0);
        assertEquals(250, created.getDouble("R"), 0);
        assertEquals(1, created.getInt("Active"));

        reopen(main);
        // After reopen, the list reads three fences, with the new one last.
        waitUntil("the new fence in the list", () -> fences.getCount() == 3);
        assertEquals("Nhà", text(row(2), R.id.txtName));
    }

    @Test
    public void aFenceIsEditedAndDeleted() throws Exception {
        openFences();
        row(0).findViewById(R.id.img_edit).performClick();
        final FenceDetail detail = next(main, FenceDetail.class);
        View view = detail.getWindow().getDecorView();
        assertEquals("Hồ Hoàn Kiếm", text(view, R.id.etName_fencedetail));
        assertEquals("300", text(view, R.id.etR_fencedetail));
        // Editing row 0 fills the fields and centres the map on that fence's coordinates, with a
        // 300 m circle.
        waitUntil("the map on the fence", () -> detail.mMap != null
                && detail.mMap.getCameraPosition().target.equals(new LatLng(21.0278, 105.8523)) && circle(detail) != null);
        assertEquals(300, circle(detail).getRadius(), 0);

        type(detail, R.id.etName_fencedetail, "Hồ Gươm");
        // One click turns Alert_Out from 1 to 0. FenceID stays 1, so the save updated the existing
        // fence and did not add one.
        detail.findViewById(R.id.chk_Alert_Out_fencedetail).performClick();
        detail.findViewById(R.id.fence_save).performClick();
        waitUntil("closing", detail::isFinishing);
        assertEquals("Hồ Gươm", fence(0).getString("Name"));
        assertEquals(0, fence(0).getInt("Alert_Out"));
        assertEquals(1, fence(0).getInt("FenceID"));

        // a refusal keeps the screen open with the server's words
        row(1).findViewById(R.id.img_edit).performClick();
        // turned, the screen has its map and circle again
        final FenceDetail other = turn(next(main, FenceDetail.class));
        waitUntil("the map after a turn", () -> other.mMap != null && circle(other) != null);
        // A radius of 0 goes to the server, which refuses it. The screen stays open and shows the
        // server's text; its back button then finishes it.
        type(other, R.id.etR_fencedetail, "0");
        other.findViewById(R.id.fence_save).performClick();
        waitForToast("Bán kính phải lớn hơn 0");
        other.findViewById(R.id.fence_back).performClick();
        assertTrue(other.isFinishing());

        row(1).findViewById(R.id.img_delete).performClick();
        // Deleting row 1 leaves one fence in both the list and the server, and it is the renamed
        // one.
        waitUntil("one fence left", () -> fences.getCount() == 1);
        assertEquals(1, server.data().getJSONArray("fences").length());
        assertEquals("Hồ Gươm", text(row(0), R.id.txtName));
    }
}
