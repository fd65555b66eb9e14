/*
 * Exercises the vehicle camera screen under Robolectric, from sign-in through the three pager
 * pages: live stream, recorded files and pictures. openCamera must run first, because it sets the
 * main and pages fields that page() reads. page() moves the pager, runs the main looper and
 * returns the resumed child fragment's view. Tests check the app's views, the static state in
 * Common, Robolectric shadows of DownloadManager, toasts and permissions, and vehicle 101's record
 * on the test server.
 */
package gps.toanthangtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/** The vehicle's camera. */
public class CameraTest extends AppTest {

    /**
     * Null until openCamera runs; page() and the picture test use it to reach the CameraND10
     * fragment.
     */
    private MainActivity main;
    private ViewPager pages;

    /** From the vehicle list: the first vehicle, then its camera button. */
    private void openCamera() throws Exception {
        main = signIn("demo", "123456");
        ListView lv = main.findViewById(R.id.lvVehicleTracking);
        // The click on row 0 is what opens TrackingDetail. The camera button is clicked only after
        // it reports VISIBLE, not straight away.
        shadowOf(lv).performItemClick(0);
        final TrackingDetail detail = screen(main, TrackingDetail.class);
        waitUntil("the camera button", () -> detail.getView().findViewById(R.id.btnvehicle_camera).getVisibility() == View.VISIBLE);
        settle();
        detail.getView().findViewById(R.id.btnvehicle_camera).performClick();
        View view = screen(main, CameraND10.class).getView();
        pages = view.findViewById(R.id.viewPager_camera);
        TabLayout tabs = view.findViewById(R.id.tabLayout_camera);
        // The screen must have exactly three tabs; the first title is compared in the app's own
        // language.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Trực tiếp", tabs.getTabAt(0).getText().toString());
        // the live page's own load, before another page is shown
        settle();
    }

    /** The page's view once the pager shows it. */
    private View page(int position) throws Exception {
        // setCurrentItem alone does not run the pending fragment work. Idling the main looper lets
        // the page's fragment be attached and resumed before its view is looked up.
        pages.setCurrentItem(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The page shown is taken to be the first resumed child fragment. If no child is resumed,
        // the helper fails and names the requested position.
        for (androidx.fragment.app.Fragment f : screen(main, CameraND10.class).getChildFragmentManager().getFragments()) {
            if (f.isResumed()) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static String uri(VideoView video) {
        // Reads the URI that the app handed to the VideoView, through ShadowVideoView. It is null
        // until a video has been set, which is what the waits test for.
        return ((ShadowVideoView) org.robolectric.shadow.api.Shadow.extract(video)).getVideoURIString();
    }

    /** The controller's own full-screen button, the last one FullScreenMediaController adds. */
    private static void fullScreenButton(VideoView video) {
        // Reflection reads VideoView's private controller field, which the app must have set. The
        // newest child is taken, so with three children index 2 is clicked.
        MediaController controller = ReflectionHelpers.getField(video, "mMediaController");
        controller.getChildAt(controller.getChildCount() - 1).performClick();
    }

    @Test
    public void theLiveStreamPlaysFullScreenAndClosesWhenLeft() throws Exception {
        openCamera();
        final VideoView live = page(0).findViewById(R.id.videoView_live);
        // The URI appears only once the live page has loaded. It must point at the server's media
        // file under Common.urlService.
        waitUntil("the stream", () -> uri(live) != null);
        assertEquals(Common.urlService + "media/video.mp4", uri(live));
        // Common.isLiveOrPlayback is static and shared: 1 here after live, and 2 after a recorded
        // file plays in the next test.
        assertEquals(1, Common.isLiveOrPlayback);
        // Starting the live view marks vehicle 101 as streaming on the server. A real HTTP request
        // then checks that the URL serves with status 200.
        assertTrue(server.vehicle(101).getBoolean("streaming"));
        assertEquals(200, ((HttpURLConnection) new URL(uri(live)).openConnection()).getResponseCode());

        fullScreenButton(live);
        // The full-screen activity must play the same URI. Its own full-screen button finishes it,
        // and that also clears the server's streaming flag.
        VideoFullscreen full = next(main, VideoFullscreen.class);
        VideoView big = full.findViewById(R.id.videoView_fullscreen);
        assertEquals(uri(live), uri(big));
        fullScreenButton(big);
        assertTrue(full.isFinishing());
        waitUntil("the stream closed", () -> !server.vehicle(101).getBoolean("streaming"));

        // leaving the camera closes a stream that plays
        server.vehicle(101).put("streaming", true);
        // The flag is put back to true above, so that leaving through Action_Home can be seen to
        // clear it a second time.
        main.Action_Home();
        waitUntil("the stream closed", () -> !server.vehicle(101).getBoolean("streaming"));
    }

    @Test
    public void recordedFilesAreListedPlayedAndDownloaded() throws Exception {
        openCamera();
        View view = page(1);
        ((TextView) view.findViewById(R.id.tvfromdate_playback)).setText(TrackingTest.day(-1));
        view.findViewById(R.id.btnfind_playback).performClick();
        final ListView files = view.findViewById(R.id.lvPlayback);
        waitUntil("the files", () -> files.getCount() == 2);
        // The expected label reverses the three dash-separated numbers of the server's "when" and
        // joins them with slashes, keeping the rest of the string as it is.
        assertEquals("Cam 1 - " + server.vehicle(101).getJSONArray("files").getJSONObject(0).getString("when")
                        .replaceAll("(\\d+)-(\\d+)-(\\d+)(.*)", "$3/$2/$1$4"),
                text(files.getAdapter().getView(0, null, files), R.id.txtFilename_Display));

        // Tapping row 0 plays CAM1_REC01.mp4 through Common.GetUrl_CameraFile and switches
        // Common.isLiveOrPlayback to 2.
        shadowOf(files).performItemClick(0);
        VideoView player = view.findViewById(R.id.videoView_playback);
        assertEquals(Common.GetUrl_CameraFile("CAM1_REC01.mp4"), uri(player));
        assertEquals(2, Common.isLiveOrPlayback);
        assertEquals(200, ((HttpURLConnection) new URL(uri(player)).openConnection()).getResponseCode());

        // The row view is freshly inflated, yet its download icon still queues exactly one
        // DownloadManager request, for the second camera's file.
        files.getAdapter().getView(1, null, files).findViewById(R.id.img_download).performClick();
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(Uri.parse(Common.GetUrl_CameraFile("CAM2_REC01.mp4")), shadowOf(request).getUri());

        ((TextView) view.findViewById(R.id.tvfromdate_playback)).setText(TrackingTest.day(-2));
        // A from-date two days back is refused with the FindData_Than1day toast, and no search is
        // made.
        view.findViewById(R.id.btnfind_playback).performClick();
        assertEquals(main.getString(R.string.FindData_Than1day), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void picturesAreListedShownAndSaved() throws Exception {
        openCamera();
        final View view = page(2);
        // A first search runs with the default dates before any date is typed; nothing is asserted
        // on its result.
        view.findViewById(R.id.btn_image_find).performClick();
        ((TextView) view.findViewById(R.id.tvfromdate_camera_image)).setText(TrackingTest.day(-2));
        view.findViewById(R.id.btn_image_find).performClick();
        assertEquals(main.getString(R.string.FindData_Than1day), ShadowToast.getTextOfLatestToast());

        ((TextView) view.findViewById(R.id.tvfromdate_camera_image)).setText(TrackingTest.day(-1));
        view.findViewById(R.id.btn_image_find).performClick();
        final ListView lv = view.findViewById(R.id.lvImage);
        // The adapter is null until the first reply arrives, so it is checked before getCount.
        waitUntil("the pictures", () -> lv.getAdapter() != null && lv.getCount() == 2);
        final View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("Cam 2", text(row, R.id.tvcamera_image_camid));
        // The thumbnail loads asynchronously; it counts as shown once the ImageView holds a
        // BitmapDrawable.
        waitUntil("the picture", () -> ((ImageView) row.findViewById(R.id.img_camera)).getDrawable() instanceof BitmapDrawable);

        // Tapping row 1 fills the static Common.mPopupWindow. Its camera and time copy the row,
        // and the address text arrives later.
        shadowOf(lv).performItemClick(1);
        final View popup = Common.mPopupWindow.getContentView();
        assertEquals("Cam 2", text(popup, R.id.tvCam_popup));
        assertEquals(text(row, R.id.tvcamera_image_time), text(popup, R.id.tvTime_popup));
        waitUntil("the address", () -> text(popup, R.id.tvAddress_popup).equals("Văn Miếu, Đống Đa, Hà Nội"));
        waitUntil("the picture", () -> ((ImageView) popup.findViewById(R.id.img_popup)).getDrawable() instanceof BitmapDrawable);
        // The popup is dismissed so that it does not stay open into the download steps below.
        Common.DismissPopupWindow();

        // the storage permission first, then the picture is saved
        row.findViewById(R.id.img_download).performClick();
        // The first tap only asks for WRITE_EXTERNAL_STORAGE. Robolectric records the request but
        // does not answer it.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraND10_Image images = (CameraND10_Image) screen(main, CameraND10.class).getChildFragmentManager().getFragments().get(2);
        // The grant is delivered by hand to the pictures fragment, found at child index 2, with
        // request code 1. After that the file is written.
        images.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The picture is expected as Download/cam2.png under the public Pictures directory. The
        // toast joins download_saved, a space and that absolute path.
        File saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "Download/cam2.png");
        waitUntil("the saved picture", saved::isFile);
        assertEquals(main.getString(R.string.download_saved) + " " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        // a day without pictures: the server's message row
        ((TextView) view.findViewById(R.id.tvfromdate_camera_image)).setText(TrackingTest.day(-4));
        ((TextView) view.findViewById(R.id.tvtodate_camera_image)).setText(TrackingTest.day(-3));
        // For days four to three back, the server answers with a message. It is shown as a toast
        // and the list empties to 0 rows.
        view.findViewById(R.id.btn_image_find).performClick();
        waitForToast("Không có hình ảnh trong khoảng thời gian này");
        assertEquals(0, lv.getCount());

        // after the live page, the pictures page is made anew and lists again
        page(0);
        settle();
        // Coming back from the live page gives a new view, so every lookup is made again on
        // "again" rather than on the old view.
        final View again = page(2);
        ((TextView) again.findViewById(R.id.tvfromdate_camera_image)).setText(TrackingTest.day(-1));
        again.findViewById(R.id.btn_image_find).performClick();
        final ListView list = again.findViewById(R.id.lvImage);
        waitUntil("the pictures again", () -> list.getAdapter() != null && list.getCount() == 2);
    }
}
