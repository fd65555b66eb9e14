/*
 * Tests the notification centre, the notification-type settings and Firebase push messages. open()
 * picks a drawer item on main and returns the shown fragment of the given class, so signIn must
 * have set main first. Tests point Common.urlService at fixed replies to see how status elements
 * and lists that do not parse are handled. They read back what the test server stored for its
 * first user.
 */
package gps.toanthangtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Notifications, their settings and push messages. */
public class NotificationTest extends AppTest {

    private MainActivity main;

    /**
     * Returns whatever screen() gives for that class once the drawer item has been selected.
     */
    private <T> T open(int item, Class<T> type) throws Exception {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        return screen(main, type);
    }

    @Test
    public void theLastSevenDaysOfNotificationsAreListed() throws Exception {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted before sign-in checks that opening the centre clears every shown
        // notification, leaving 0.
        manager.notify(9, new Notification.Builder(context(), "x").setSmallIcon(R.drawable.logogpv).build());
        main = signIn("demo", "123456");
        NotificationCenter screen = open(R.id.nav_notification, NotificationCenter.class);
        assertEquals(0, shadowOf(manager).size());
        final View view = screen.getView();
        final ListView lv = view.findViewById(R.id.lvNotificationCenter);
        // The default range lists three notifications, the unread one first.
        waitUntil("the notifications", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
        View unread = lv.getAdapter().getView(0, null, lv);
        assertEquals("Quá tốc độ", text(unread, R.id.tvtitle_notification_item));
        assertEquals("Xe 29A-123.45 chạy 72 km/h trên đường giới hạn 60 km/h", text(unread, R.id.tvbody_notification_item));
        assertEquals(TrackingTest.day(0) + " 00:00:00", text(unread, R.id.tvtime_notification_item));
        // An unread title is bold. A read title must not be bold, and a null typeface counts as
        // not bold.
        assertEquals(Typeface.BOLD, ((TextView) unread.findViewById(R.id.tvtitle_notification_item)).getTypeface().getStyle());
        View read = lv.getAdapter().getView(1, null, lv);
        assertFalse(((TextView) read.findViewById(R.id.tvtitle_notification_item)).getTypeface() != null
                && ((TextView) read.findViewById(R.id.tvtitle_notification_item)).getTypeface().isBold());

        // at most 7 days
        ((TextView) view.findViewById(R.id.tvfromdate_notification)).setText(TrackingTest.day(-8));
        ((TextView) view.findViewById(R.id.tvtodate_notification)).setText(TrackingTest.day(0));
        // A span of eight days is refused with notification_day_over, and nothing is searched.
        view.findViewById(R.id.btnfind_notification).performClick();
        assertEquals(main.getString(R.string.notification_day_over), ShadowToast.getTextOfLatestToast());

        ((TextView) view.findViewById(R.id.tvfromdate_notification)).setText(TrackingTest.day(-13));
        ((TextView) view.findViewById(R.id.tvtodate_notification)).setText(TrackingTest.day(-6));
        // Thirteen to six days back is a seven-day span, so it is accepted and finds the one older
        // notification.
        view.findViewById(R.id.btnfind_notification).performClick();
        waitUntil("the older one", () -> lv.getAdapter().getCount() == 1);
        assertEquals("Xe 29A-123.45 chạy 65 km/h trên đường giới hạn 50 km/h",
                text(lv.getAdapter().getView(0, null, lv), R.id.tvbody_notification_item));

        // a status element: its text, and an empty list
        ((TextView) view.findViewById(R.id.tvfromdate_notification)).setText(TrackingTest.day(-11));
        ((TextView) view.findViewById(R.id.tvtodate_notification)).setText(TrackingTest.day(-10));
        view.findViewById(R.id.btnfind_notification).performClick();
        // For these two days the server sends a status element; its text becomes a toast and the
        // list empties.
        waitForToast("Không có thông báo");
        assertEquals(0, lv.getAdapter().getCount());
    }

    @Test
    public void onlyAStatusElementThatIsNotAllRightIsRefused() throws Exception {
        main = signIn("demo", "123456");
        NotificationCenter screen = open(R.id.nav_notification, NotificationCenter.class);
        final ListView lv = screen.getView().findViewById(R.id.lvNotificationCenter);
        waitUntil("the notifications", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
        // Auth OK, ResultAccess 1, NoData 0: the element is a row like the others
        Common.urlService = fixedReply("[{\"Auth\":\"OK\",\"status\":\"\",\"ResultAccess\":1,\"NoData\":0,\"Id\":5,\"UserID\":1,"
                + "\"NotificationType\":3,\"Title\":\"T\",\"Body\":\"B\",\"Content\":\"\",\"Send_Successfully\":1,\"CreateDate\":\"\",\"Read\":0}]");
        screen.getView().findViewById(R.id.btnfind_notification).performClick();
        waitUntil("the row", () -> lv.getAdapter().getCount() == 1);
        Common.urlService = fixedReply("[{\"Auth\":\"OK\",\"status\":\"Không có quyền\",\"ResultAccess\":0,\"NoData\":0}]");
        screen.getView().findViewById(R.id.btnfind_notification).performClick();
        // ResultAccess 0 shows the element's status text and empties the list. Auth FAIL also
        // shows its status text.
        waitForToast("Không có quyền");
        assertEquals(0, lv.getAdapter().getCount());
        Common.urlService = fixedReply("[{\"Auth\":\"FAIL\",\"status\":\"Hết phiên\",\"ResultAccess\":1,\"NoData\":0}]");
        screen.getView().findViewById(R.id.btnfind_notification).performClick();
        waitForToast("Hết phiên");
    }

    @Test
    public void theChosenNotificationTypesAreSaved() throws Exception {
        main = signIn("demo", "123456");
        Setting setting = open(R.id.nav_setting, Setting.class);
        final ListView lv = setting.getView().findViewById(R.id.lvNotificationType);
        waitUntil("the types", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
        View speeding = lv.getAdapter().getView(0, null, lv);
        assertEquals("Quá tốc độ", text(speeding, R.id.tv_setting));
        // Row 0 starts on and row 2 starts off.
        assertTrue(((Switch) speeding.findViewById(R.id.sw_setting)).isChecked());
        assertFalse(((Switch) lv.getAdapter().getView(2, null, lv).findViewById(R.id.sw_setting)).isChecked());

        // the switch of the first row and a tap on the third row
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.sw_setting).performClick();
        shadowOf(lv).performItemClick(2);
        setting.getView().findViewById(R.id.btnsave_setting).performClick();
        // Row 0 is switched off and row 2 is tapped on, leaving rows 1 and 2 chosen. They are
        // saved as the ids 7 and 12.
        waitForToast(main.getString(R.string.setting_save_sucsess));
        assertEquals("[7,12]", server.data().getJSONArray("users").getJSONObject(0).getJSONArray("notificationTypes").toString());

        // none chosen is saved as none
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.sw_setting).performClick();
        lv.getAdapter().getView(2, null, lv).findViewById(R.id.sw_setting).performClick();
        ShadowToast.reset();
        setting.getView().findViewById(R.id.btnsave_setting).performClick();
        waitForToast(main.getString(R.string.setting_save_sucsess));
        // Turning rows 1 and 2 off saves an empty array, not a missing field.
        assertEquals("[]", server.data().getJSONArray("users").getJSONObject(0).getJSONArray("notificationTypes").toString());

        // a refused save
        Common.urlService = fixedReply("{\"Status\":\"FAIL\"}");
        setting.getView().findViewById(R.id.btnsave_setting).performClick();
        // A Status of FAIL shows setting_save_error.
        waitForToast(main.getString(R.string.setting_save_error));

        // a list whose second row does not parse says so, and no part of it is saved
        Common.urlService = fixedReply("[{\"ID\":3,\"NotificationType\":\"A\",\"Active\":true,\"UserID\":1,\"Use\":true},{\"ID\":7}]");
        open(R.id.nav_notification, NotificationCenter.class);
        settle();
        ShadowToast.reset();
        // Visiting the notification centre first makes the settings screen load again. Its second
        // element lacks fields, so the load shows thongkehanhtrinh_error.
        Setting broken = open(R.id.nav_setting, Setting.class);
        waitForToast(main.getString(R.string.thongkehanhtrinh_error));
        Common.urlService = server.url();
        ShadowToast.reset();
        broken.getView().findViewById(R.id.btnsave_setting).performClick();
        waitForToast(main.getString(R.string.setting_save_error));
        // Even with the real server back, saving after that broken list fails, and the stored
        // types stay empty.
        assertEquals("[]", server.data().getJSONArray("users").getJSONObject(0).getJSONArray("notificationTypes").toString());
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensTheNotifications() throws Exception {
        MyFirebaseService service = Robolectric.buildService(MyFirebaseService.class).create().get();
        // The new token is stored under Firebase_Client_Token_Pref in the "userdata" preferences.
        service.onNewToken("push-token-1");
        assertEquals("push-token-1", context().getSharedPreferences("userdata", Context.MODE_PRIVATE)
                .getString("Firebase_Client_Token_Pref", ""));

        Bundle data = new Bundle();
        data.putString("title", "Quá tốc độ");
        data.putString("body", "Xe 29A-123.45 chạy <b>80 km/h</b>");
        data.putString("notificationid", "42");
        // The data-only message is shown as notification 42, from "notificationid", on the channel
        // named by project_id. The HTML tags are removed from the body text.
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(42);
        assertNotNull(notification);
        assertEquals(context().getString(R.string.project_id), notification.getChannelId());
        assertEquals("Quá tốc độ", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Xe 29A-123.45 chạy 80 km/h", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // its tap opens the app's start, which signs in and opens the notifications
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent targets LoginActivity. Once the login form is filled and sent,
        // MainActivity opens on NotificationCenter.
        LoginActivity login = launch(LoginActivity.class, tap);
        type(login, R.id.login_username, "demo");
        type(login, R.id.login_password, "123456");
        login.findViewById(R.id.login_btnLogin).performClick();
        main = next(login, MainActivity.class);
        assertNotNull(screen(main, NotificationCenter.class));
        // Signing in sends the stored token to the server and clears the shown notification.
        assertEquals("push-token-1", server.data().getJSONArray("users").getJSONObject(0).getString("firebaseToken"));
        assertEquals(0, shadowOf(manager).size());
    }
}
