/*
 * Exercises the app from its first screen. It covers the support info and version check at start,
 * and sign-in by typing, by a kept login, by a saved account and by a scanned QR code. It also
 * covers each refusal, the drawer's screens with the back stack in Common.arrFragmentTag, logout,
 * and screens left while their reply is held. Common's static state and the userdata preferences
 * carry a sign-in from one step to the next. Tests therefore call Common.ResetParameter or edit
 * the preferences before starting the login screen again.
 */
package gps.toanthangtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/** The start, sign-in and the main screen. */
public class SignInTest extends AppTest {

    @Test
    public void startShowsTheFieldsAndTheSupportInfoFromTheServer() throws Exception {
        final LoginActivity login = startApp();
        // The support list fills only after the server replies, so the test waits for its adapter
        // before reading any rows.
        waitUntil("support info", () -> ((ListView) login.findViewById(R.id.lvSupportInfo)).getAdapter() != null);
        assertEquals("Công ty TNHH Công nghệ Toàn Thắng", text(login.findViewById(R.id.activity_login), R.id.tvCompany_login));
        ListView branches = login.findViewById(R.id.lvSupportInfo);
        assertEquals(2, branches.getAdapter().getCount());
        // Passing null as the recycled view makes the adapter build a fresh row for the second
        // branch.
        View second = branches.getAdapter().getView(1, null, branches);
        assertEquals("Chi nhánh TP. Hồ Chí Minh", text(second, R.id.tvTenChiNhanh_Login));
        // an empty field hides its block
        assertEquals(View.GONE, second.findViewById(R.id.llEmail_Login).getVisibility());
        // The hotline block stays visible while the empty email block is gone, so each field is
        // hidden separately.
        assertEquals(View.VISIBLE, second.findViewById(R.id.llHotline_Login).getVisibility());
        // the list gives the row back for another branch, which shows its email again
        assertEquals(View.VISIBLE, branches.getAdapter().getView(0, second, branches).findViewById(R.id.llEmail_Login).getVisibility());
        assertNotNull(login.findViewById(R.id.login_username));
        assertNotNull(login.findViewById(R.id.login_password));
    }

    @Test
    public void aNewerRequiredVersionOpensTheStoreAndCloses() throws Exception {
        // The server is set to require version 1028 with ActiveUpdate 1. The login screen must
        // then finish and start a view intent on the store page.
        server.data().getJSONObject("appVersion").put("VersionCode", 1028).put("ActiveUpdate", 1);
        final LoginActivity login = startApp();
        waitUntil("closing", login::isFinishing);
        Intent store = shadowOf(login).getNextStartedActivity();
        // Other activities can be started before the store intent, so the loop skips started
        // intents until it reaches one with the view action.
        while (!Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(login).getNextStartedActivity();
        }
        assertEquals("https://play.google.com/store/apps/details?id=gps.toanthangtracking", store.getDataString());
    }

    @Test
    public void signInOpensTheMainScreenWithTheVehicles() throws Exception {
        final MainActivity main = signIn("demo", "123456");
        // A plain sign-in starts the main screen with NOTIFICATION_ID 0, and Common.UserID holds
        // the demo user's id 1.
        assertEquals(0, main.getIntent().getIntExtra("NOTIFICATION_ID", -1));
        assertEquals(1, Common.UserID);
        // The vehicle list belongs to the OnlineTracking fragment, so the test waits until that
        // fragment is attached and its list shows three vehicles.
        waitUntil("vehicle rows", () -> main.getSupportFragmentManager().findFragmentByTag("OnlineTracking") != null
                && ((ListView) main.findViewById(R.id.lvVehicleTracking)).getCount() == 3);
    }

    @Test
    public void aUserWithoutAValidPhoneIsSentToTheProfile() throws Exception {
        LoginActivity login = startApp();
        // For the user moi the sign-in opens Activity_UserInfo instead of the main screen.
        type(login, R.id.login_username, "moi");
        type(login, R.id.login_password, "123456");
        login.findViewById(R.id.login_btnLogin).performClick();
        assertNotNull(next(login, Activity_UserInfo.class));
    }

    @Test
    public void eachRefusalShowsItsMessage() throws Exception {
        LoginActivity login = startApp();
        // With an empty username the toast appears at once, so no wait is needed; the later
        // refusals come with the reply and are awaited.
        login.findViewById(R.id.login_btnLogin).performClick();
        assertEquals(login.getString(R.string.login_username_empty), ShadowToast.getTextOfLatestToast());

        type(login, R.id.login_username, "demo");
        type(login, R.id.login_password, "sai");
        login.findViewById(R.id.login_btnLogin).performClick();
        waitForToast(login.getString(R.string.login_msgLoginFail));

        // The user khoa has the right password but gets the locked-account message instead of the
        // generic failure.
        type(login, R.id.login_username, "khoa");
        type(login, R.id.login_password, "123456");
        login.findViewById(R.id.login_btnLogin).performClick();
        waitForToast(login.getString(R.string.login_userlocked));

        // With no active network the button shows the not-connected toast. The next started intent
        // has no component, so no screen was opened by class.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login.findViewById(R.id.login_btnLogin).performClick();
        assertEquals(login.getString(R.string.app_not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity().getComponent());
    }

    @Test
    public void aKeptLoginSignsInByItselfAtTheNextStart() throws Exception {
        signIn("demo", "123456");
        // ResetParameter clears Common's state. The kept login left in the preferences then signs
        // in again by itself at the next start and restores the username.
        Common.ResetParameter();
        LoginActivity again = startApp();
        assertNotNull(next(again, MainActivity.class));
        assertEquals("demo", Common.Username);
    }

    @Test
    public void savedAccountsFillTheFieldsAndFilter() throws Exception {
        signIn("demo", "123456");
        Common.ResetParameter();
        // Turning KeeploginPref off stops the automatic sign-in, so the saved account list can be
        // tried from the login screen.
        context().getSharedPreferences("userdata", Context.MODE_PRIVATE).edit().putBoolean("KeeploginPref", false).commit();
        final LoginActivity login = startApp();
        // Common.lsUser fills after the start with the one account from the earlier sign-in.
        waitUntil("saved accounts", () -> Common.lsUser.size() == 1);
        login.findViewById(R.id.login_btnListUser).performClick();
        // The account list opens in the shared Common.mPopupWindow rather than in the login
        // layout, so its views are reached through the popup's content view.
        View popup = Common.mPopupWindow.getContentView();
        ListView users = popup.findViewById(R.id.lvListUser);
        assertEquals(1, users.getAdapter().getCount());

        ((EditText) popup.findViewById(R.id.edFilter_listuser)).setText("xyz");
        // Filtering runs asynchronously, hence the waits; "DE" still finds demo, so case is
        // ignored.
        waitUntil("filtered out", () -> users.getAdapter().getCount() == 0);
        ((EditText) popup.findViewById(R.id.edFilter_listuser)).setText("DE");
        waitUntil("filtered in", () -> users.getAdapter().getCount() == 1);

        // Picking a row copies the username into the field and closes the popup.
        shadowOf(users).performItemClick(0);
        assertEquals("demo", text(login.findViewById(R.id.activity_login), R.id.login_username));
        assertFalse(Common.mPopupWindow.isShowing());
        // the password kept is the one the server gave back, and it signs in
        login.findViewById(R.id.login_btnLogin).performClick();
        // Signing in works with the stored password and no typing.
        assertNotNull(next(login, MainActivity.class));
    }

    @Test
    public void aQrCodeSignsIn() throws Exception {
        LoginActivity login = startApp();
        login.findViewById(R.id.login_btnQRCode).performClick();
        // Without camera permission the button only requests it and opens no scanner.
        assertEquals(Manifest.permission.CAMERA, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        login.findViewById(R.id.login_btnQRCode).performClick();
        BarcodeScanner scanner = next(login, BarcodeScanner.class);
        // The scanner's callback gets a QR text of username and password separated by a space. The
        // scanner finishes with a result, which is handed back to the login screen as the activity
        // result and signs in.
        scanner.callback.barcodeResult(new BarcodeResult(new Result("demo 123456", null, null, BarcodeFormat.QR_CODE), null));
        assertTrue(scanner.isFinishing());
        shadowOf(login).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertNotNull(next(login, MainActivity.class));

        // A code of one word has no password part, so the login screen shows the invalid-code
        // toast.
        shadowOf(login).receiveResult(new Intent(login, BarcodeScanner.class), Activity.RESULT_OK, new Intent().putExtra("qr_code", "demo"));
        assertEquals(login.getString(R.string.login_qrcode_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelClosesTheScreen() throws Exception {
        LoginActivity login = startApp();
        login.findViewById(R.id.login_btnCancel).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void theDrawerOpensEachScreenAndBackWalksTheStack() throws Exception {
        final MainActivity main = signIn("demo", "123456");
        NavigationView nav = main.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_review, R.id.nav_baocaotonghop, R.id.nav_thongkehanhtrinh, R.id.nav_findvehicle,
                R.id.nav_camerand10, R.id.nav_fence, R.id.nav_notification, R.id.nav_setting, R.id.nav_userinfor,
                R.id.nav_changepassword};
        // screens[i] is the fragment class expected after selecting items[i], so the two arrays
        // must stay the same length and order.
        Class<?>[] screens = {Review.class, ReportTotal.class, ThongKeHanhTrinh.class, FindVehicle.class, CameraND10.class,
                Fence.class, NotificationCenter.class, Setting.class, UserInfor.class, changepassword.class};
        for (int i = 0; i < items.length; i++) {
            main.onNavigationItemSelected(nav.getMenu().findItem(items[i]));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(screens[i], main.getSupportFragmentManager().findFragmentById(R.id.fmContent).getClass());
            // as a user who waits for each screen's own load before the next
            settle();
        }
        // The ten screens plus the OnlineTracking screen shown after sign-in give 11 tags, one per
        // screen.
        assertEquals(11, Common.arrFragmentTag.size());

        // Back leaves the change-password screen and drops its tag, so UserInfor is on top again
        // with Setting below it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(UserInfor.class, main.getSupportFragmentManager().findFragmentById(R.id.fmContent).getClass());
        assertEquals("UserInfor", Common.GetFragmentLast());
        assertEquals("Setting", Common.GetFragmentPrevious());
        settle();

        // the support item shows the popup; back closes it before it walks the stack
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_support));
        assertTrue(Common.mPopupWindow.isShowing());
        assertEquals("Công ty TNHH Công nghệ Toàn Thắng", text(Common.mPopupWindow.getContentView(), R.id.tvCompany_support));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(Common.mPopupWindow.isShowing());
        assertEquals("UserInfor", Common.GetFragmentLast());

        // The toolbar back item walks one step to Setting. Home then returns to OnlineTracking and
        // cuts the stack down to that single tag.
        shadowOf(main).clickMenuItem(R.id.action_back);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Setting.class, main.getSupportFragmentManager().findFragmentById(R.id.fmContent).getClass());
        settle();
        shadowOf(main).clickMenuItem(R.id.action_home);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(OnlineTracking.class, main.getSupportFragmentManager().findFragmentById(R.id.fmContent).getClass());
        assertEquals(1, Common.arrFragmentTag.size());
    }

    /**
     * executePendingTransactions commits the fragment switch at once, so the following step
     * already sees the new screen.
     */
    private static void open(MainActivity main, int item) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /** The request starts with its reply held; the user goes to another screen; then the reply comes. */
    private void leaveBeforeTheReply(MainActivity main, String path, Runnable request, int away) throws Exception {
        // The latch from holdReplies is released only after the user has moved to another screen,
        // so the held reply arrives for a fragment that is no longer shown. Waiting on held first
        // makes sure the request has gone out before the switch.
        CountDownLatch open = holdReplies(path);
        request.run();
        waitUntil("the request", () -> held.get() > 0);
        open(main, away);
        open.countDown();
        settle();
        // Points Common.urlService back at the test server, so the next request is answered
        // normally.
        Common.urlService = server.url();
    }

    /**
     * Opens the screen and lets its own first load finish. It then presses the given button with
     * the reply held and leaves for the change-password screen.
     */
    private void searchAndLeave(MainActivity main, int item, int button, String path) throws Exception {
        open(main, item);
        settle();
        leaveBeforeTheReply(main, path, () -> main.findViewById(button).performClick(), R.id.nav_changepassword);
    }

    @Test
    public void aScreenLeftBeforeItsReplyLeavesTheAppRunning() throws Exception {
        // The test passes if each late reply is handled without stopping the app; later steps
        // still find and use the screens.
        final MainActivity main = signIn("demo", "123456");
        // the list's next poll
        leaveBeforeTheReply(main, "OnlineTracking", () -> { }, R.id.nav_changepassword);
        open(main, R.id.nav_tracing);
        final ListView lv = main.findViewById(R.id.lvVehicleTracking);
        waitUntil("the vehicles", () -> lv.getCount() > 0);
        // The list's own polling is allowed to finish before a row is tapped, so only the detail
        // request is held.
        settle();
        leaveBeforeTheReply(main, "TrackingDetail", () -> {
            shadowOf(lv).performItemClick(0);
            main.getSupportFragmentManager().executePendingTransactions();
        }, R.id.nav_changepassword);
        leaveBeforeTheReply(main, "NotificationCenter", () -> open(main, R.id.nav_notification), R.id.nav_changepassword);
        leaveBeforeTheReply(main, "NotificationType", () -> open(main, R.id.nav_setting), R.id.nav_changepassword);
        leaveBeforeTheReply(main, "UserInfor", () -> open(main, R.id.nav_userinfor), R.id.nav_changepassword);
        searchAndLeave(main, R.id.nav_baocaotonghop, R.id.btnsearch_reporttotal, "ReportTotal");
        searchAndLeave(main, R.id.nav_thongkehanhtrinh, R.id.btnsearch_tkht, "ThongKeHanhTrinh");
        searchAndLeave(main, R.id.nav_setting, R.id.btnsave_setting, "SettingSave");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        searchAndLeave(main, R.id.nav_findvehicle, R.id.btnsearch_findvehicle, "LastPosition");
        searchAndLeave(main, R.id.nav_review, R.id.btnsearch_review, "Review");
        leaveBeforeTheReply(main, "CameraLive", () -> open(main, R.id.nav_camerand10), R.id.nav_changepassword);
        // the recorded files and the pictures of a day without any
        int[][] pages = {{1, R.id.tvfromdate_playback, R.id.tvtodate_playback, R.id.btnfind_playback},
                {2, R.id.tvfromdate_camera_image, R.id.tvtodate_camera_image, R.id.btn_image_find}};
        // paths[i] belongs with pages[i], which gives the pager page, the two date fields and the
        // find button. Both dates are set four days back.
        String[] paths = {"CameraFiles", "CameraImage"};
        for (int i = 0; i < pages.length; i++) {
            open(main, R.id.nav_camerand10);
            settle();
            ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.viewPager_camera)).setCurrentItem(pages[i][0]);
            settle();
            type(main, pages[i][1], TrackingTest.day(-4));
            type(main, pages[i][2], TrackingTest.day(-4));
            int button = pages[i][3];
            leaveBeforeTheReply(main, paths[i], () -> main.findViewById(button).performClick(), R.id.nav_changepassword);
        }

        // what the user sent is still answered
        searchAndLeave(main, R.id.nav_userinfor, R.id.btnchange_userinfor, "UpdateUserInfor");
        // The saved-profile success toast still shows after the user has left the screen.
        assertEquals(main.getString(R.string.userinfor_success), ShadowToast.getTextOfLatestToast());
        type(main, R.id.edPassword_cur, "123456");
        type(main, R.id.edPassword_new, "abc789");
        type(main, R.id.edPassword_newconfirm, "abc789");
        // The user leaves for the find-vehicle screen, because here the change-password screen is
        // the one that sent the request.
        leaveBeforeTheReply(main, "ChangePassword", () -> main.findViewById(R.id.btnChangepassword).performClick(), R.id.nav_findvehicle);
        assertEquals(main.getString(R.string.changepassword_success), ShadowToast.getTextOfLatestToast());
        // After the reply, the stored password in the preferences is the SHA-256 hash of the new
        // password.
        assertEquals(Common.GetHash256("abc789", "SHA-256"),
                context().getSharedPreferences("userdata", Context.MODE_PRIVATE).getString("PasswordPref", ""));
    }

    @Test
    public void logoutForgetsTheKeptLogin() throws Exception {
        MainActivity main = signIn("demo", "123456");
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_logout));
        LoginActivity login = next(main, LoginActivity.class);
        // Logout clears Common.Username and turns KeeploginPref off, so the next start does not
        // sign in by itself.
        assertEquals("", Common.Username);
        assertFalse(context().getSharedPreferences("userdata", Context.MODE_PRIVATE).getBoolean("KeeploginPref", true));
        // no sign-in by itself
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(login).getNextStartedActivity()) != null) {
            assertNull(started.getComponent());
        }
    }

    @Test
    public void theFragmentStackKeepsEachScreenOnceInOrder() {
        // ResetArrFragment empties the stack. GetFragmentLast and GetFragmentPrevious give an
        // empty string when the stack has too few entries, including with one entry for Previous.
        Common.ResetArrFragment();
        assertEquals("", Common.GetFragmentLast());
        assertEquals("", Common.GetFragmentPrevious());
        Common.AddFragment("OnlineTracking");
        assertEquals("", Common.GetFragmentPrevious());
        Common.AddFragment("Review");
        Common.AddFragment("Fence");
        // as callFragment does for a screen already on the stack: it moves to the top
        Common.RemoveFragment("Review");
        Common.AddFragment("Review");
        // Review appears once and at the top; Fence stays below it in its old place.
        assertEquals(new ArrayList<>(java.util.Arrays.asList("OnlineTracking", "Fence", "Review")), Common.arrFragmentTag);
        assertEquals("Review", Common.GetFragmentLast());
        assertEquals("Fence", Common.GetFragmentPrevious());
    }

    @Test
    public void theFilterMatchesPartOfTheNameInAnyCase() throws Exception {
        UserItem tuan = new UserItem();
        tuan.setUsername("Tuan");
        UserItem anh = new UserItem();
        anh.setUsername("ANH");
        UserItem binh = new UserItem();
        binh.setUsername("binh");
        Common.lsUser = new ArrayList<>(java.util.Arrays.asList(tuan, anh, binh));
        final gps.toanthangtracking.Adapter.ListUser_Adapter adapter = new gps.toanthangtracking.Adapter.ListUser_Adapter(Common.lsUser, context());
        Common.listUser_adapter = adapter;
        // The surrounding spaces are trimmed and case is ignored, so " an " matches Tuan and ANH
        // but not binh.
        adapter.getFilter().filter(" an ");
        waitUntil("two", () -> adapter.getCount() == 2);
        adapter.getFilter().filter("zz");
        waitUntil("none", () -> adapter.getCount() == 0);
        adapter.getFilter().filter("");
        // An empty filter hands back the very list in Common.lsUser, which is checked by identity.
        waitUntil("all", () -> adapter.getListData() == Common.lsUser);
    }
}
