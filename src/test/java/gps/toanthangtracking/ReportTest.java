/*
 * Drives the summary report screen and the trip statistics screen the way a user would. Each test
 * signs in, opens a screen from the navigation drawer and fills the vehicle, dates and times
 * through the same pickers a user taps. It then presses search and checks the toasts, list rows
 * and totals against the test server's data. The helpers share the activity in main, which open
 * sets and the tests later read for string resources. A last test calls Common's date conversion
 * and day counting directly, including across month and year ends and in a leap February.
 */
package gps.toanthangtracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The summary report and the trip statistics. */
public class ReportTest extends AppTest {

    /**
     * Set by open, and read afterwards for string resources; a test must call open before it uses
     * this.
     */
    private MainActivity main;

    /**
     * Signs in as the demo user and selects the drawer item the same way a tap does. It then
     * returns the fragment of the requested type that the main screen reports as shown.
     */
    private <T> T open(int item, Class<T> type) throws Exception {
        main = signIn("demo", "123456");
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        return screen(main, type);
    }

    private static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, so the calendar month 1 to 12 given here is
        // lowered by one; March, passed as 3, becomes 2.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the date listener posted by the positive button, so the
        // field shows the new date before the caller asserts on it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Writes the date text straight into the field without a dialog, so ranges far in the past are
     * quick to set. The text is whatever TrackingTest.day gives for that offset from today.
     */
    private static void setDay(View root, int id, int offset) {
        ((TextView) root.findViewById(id)).setText(TrackingTest.day(offset));
    }

    @Test
    public void theSummaryReportListsEachDayWithTheTotals() throws Exception {
        ReportTotal report = open(R.id.nav_baocaotonghop, ReportTotal.class);
        final View view = report.getView();
        // The screen opens with a whole-day time range, 00:00 to 23:59, and today as the end date.
        assertEquals("00:00", text(view, R.id.tvfromtime_reporttotal));
        assertEquals("23:59", text(view, R.id.tvtotime_reporttotal));
        assertEquals(TrackingTest.day(0), text(view, R.id.tvtodate_reporttotal));

        // Searching before a vehicle is chosen is refused at once with the empty-plate toast,
        // checked without any wait.
        view.findViewById(R.id.btnsearch_reporttotal).performClick();
        assertEquals(main.getString(R.string.review_cph_empty), ShadowToast.getTextOfLatestToast());

        view.findViewById(R.id.tvcph_reporttotal).performClick();
        TrackingTest.pickVehicle(0);
        assertEquals("29A-123.45", text(view, R.id.tvcph_reporttotal));

        // The start date goes three days back through the real dialog, so both the month
        // conversion in pickDate and the listener are exercised.
        java.util.Calendar from = java.util.Calendar.getInstance();
        from.add(java.util.Calendar.DAY_OF_MONTH, -3);
        pickDate(view.findViewById(R.id.tvfromdate_reporttotal), from.get(java.util.Calendar.YEAR),
                from.get(java.util.Calendar.MONTH) + 1, from.get(java.util.Calendar.DAY_OF_MONTH));
        assertEquals(TrackingTest.day(-3), text(view, R.id.tvfromdate_reporttotal));
        view.findViewById(R.id.tvfromtime_reporttotal).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime takes a 24-hour hour and a minute; 6 and 5 are shown zero-padded as 06:05.
        time.updateTime(6, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("06:05", text(view, R.id.tvfromtime_reporttotal));

        view.findViewById(R.id.btnsearch_reporttotal).performClick();
        final ListView lv = view.findViewById(R.id.lvreporttotal);
        // The reply comes back asynchronously, so the test polls until the adapter holds the three
        // days instead of asserting at once.
        waitUntil("the days", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
        assertEquals("117.7 km", text(view, R.id.tvtotalkm_reporttotal));
        assertEquals("12.0 lít", text(view, R.id.tvtotalnlth_reporttotal));
        // Row 0 holds yesterday's day, with its times, distance, fuel and event counts as separate
        // labelled fields.
        View day = lv.getAdapter().getView(0, null, lv);
        assertEquals(TrackingTest.day(-1), text(day, R.id.tvdate_reporttotal_item));
        assertEquals("07:00:00 - 18:30:00", text(day, R.id.tvfromto_reporttotal_item));
        assertEquals("Quãng đường: 42.5 km", text(day, R.id.tvquangduong_reporttotal_item));
        assertEquals("Nhiên liệu tiêu hao: 4.3 lít", text(day, R.id.tvnlth_reporttotal_item));
        assertEquals("Quá tốc độ: 1", text(day, R.id.tvquatocdo_reporttotal_item));
        assertEquals("Dừng đỗ: 6", text(day, R.id.tvdungdo_reporttotal_item));
        assertEquals("Bật tắt máy: 4", text(day, R.id.tvbattatmay_reporttotal_item));
        assertEquals("Bật tắt điều hòa: 2", text(day, R.id.tvbattatdieuhoa_reporttotal_item));
        assertEquals("Đóng mở cửa: 8", text(day, R.id.tvdongmocua_reporttotal_item));

        // at most 31 days
        setDay(view, R.id.tvtodate_reporttotal, -9);
        // From 41 to 9 days back is 32 days, over the limit, so the search is refused. From 40
        // days back it is 31 days, which is accepted and returns one day of 30.0 km.
        setDay(view, R.id.tvfromdate_reporttotal, -41);
        view.findViewById(R.id.btnsearch_reporttotal).performClick();
        assertEquals(main.getString(R.string.thongkehanhtrinh_search_over), ShadowToast.getTextOfLatestToast());
        setDay(view, R.id.tvfromdate_reporttotal, -40);
        view.findViewById(R.id.btnsearch_reporttotal).performClick();
        waitUntil("the day 40 days ago", () -> lv.getAdapter().getCount() == 1);
        assertEquals("30.0 km", text(view, R.id.tvtotalkm_reporttotal));

        // a range with no data empties the list and the totals
        setDay(view, R.id.tvfromdate_reporttotal, -10);
        setDay(view, R.id.tvtodate_reporttotal, -9);
        view.findViewById(R.id.btnsearch_reporttotal).performClick();
        waitForToast(main.getString(R.string.thongkehanhtrinh_empty));
        assertEquals(0, lv.getAdapter().getCount());
        // With no rows the total reads 0 km without a decimal, unlike the one-decimal totals
        // above.
        assertEquals("0 km", text(view, R.id.tvtotalkm_reporttotal));
    }

    @Test
    public void aRefusalShowsTheServersStatus() throws Exception {
        ReportTotal report = open(R.id.nav_baocaotonghop, ReportTotal.class);
        View view = report.getView();
        // Setting UserID 2 on vehicle 103 at the test server leads to refusal for the demo user.
        // LoadParameter and Common.VehID both point the screen at that vehicle before the search.
        server.vehicle(103).put("UserID", 2);
        report.LoadParameter(103, "29C-111.22");
        Common.VehID = 103;
        view.findViewById(R.id.btnsearch_reporttotal).performClick();
        waitForToast("Không có quyền xem xe này");

        // A token the server does not know yields the expired-session message instead of the
        // access refusal.
        Common.Token = "old";
        view.findViewById(R.id.btnsearch_reporttotal).performClick();
        waitForToast("Phiên đăng nhập đã hết hạn");

        // Auth OK and ResultAccess 1 but NoData 0: the server's own words
        Common.urlService = fixedReply("[{\"Auth\":\"OK\",\"status\":\"Máy chủ bận\",\"ResultAccess\":1,\"NoData\":0}]");
        // This reply passes the auth, access and no-data checks, so the toast carries the status
        // field word for word.
        view.findViewById(R.id.btnsearch_reporttotal).performClick();
        waitForToast("Máy chủ bận");
    }

    @Test
    public void theTripStatisticsListEachDayWithTheTotals() throws Exception {
        ThongKeHanhTrinh tkht = open(R.id.nav_thongkehanhtrinh, ThongKeHanhTrinh.class);
        View view = tkht.getView();
        view.findViewById(R.id.btnsearch_tkht).performClick();
        // The trip statistics screen makes the same empty-plate check before anything else.
        assertEquals(main.getString(R.string.review_cph_empty), ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.tvcph_tkht).performClick();
        TrackingTest.pickVehicle(0);
        setDay(view, R.id.tvfromdate_tkht, -2);
        view.findViewById(R.id.btnsearch_tkht).performClick();
        final ListView lv = view.findViewById(R.id.lvReportTkht);
        waitUntil("the days", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        assertEquals("99.7 km", text(view, R.id.tvtotalkm_tkht));
        assertEquals("10.1 lít", text(view, R.id.tvtotal_nlth));
        // Row 1 is the day two days back, the older of the two rows returned.
        View day = lv.getAdapter().getView(1, null, lv);
        assertEquals(TrackingTest.day(-2), text(day, R.id.tvdate_tkht_item));
        assertEquals("06:45:00 - 19:10:00", text(day, R.id.tvfromto_tkht_item));
        assertEquals("Quãng đường: 57.2 km", text(day, R.id.tvquangduong_tkht_item));
        assertEquals("Nhiên liệu tiêu hao: 5.8 lít", text(day, R.id.tvnlth_tkht_item));

        setDay(view, R.id.tvfromdate_tkht, -40);
        view.findViewById(R.id.btnsearch_tkht).performClick();
        // Forty days back to today exceeds the limit, so the search is refused at once with the
        // over-range toast.
        assertEquals(main.getString(R.string.thongkehanhtrinh_search_over), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void daysAreCountedBetweenTheDatePartsAcrossMonthEnds() {
        // ConvertDateBack turns day/month/year into year-month-day.
        assertEquals("2026-03-05", Common.ConvertDateBack("05/03/2026"));
        // Only the date parts count, with or without seconds. 31 January to 1 March 2026 is 29
        // days, however late the start time or early the end time.
        assertEquals(29, Common.GetDaysBetweenTwoDateStr("2026-01-31 23:59", "2026-03-01 00:00:00"));
        // 2028 is a leap year, so 28 to 29 February is one day; across the year end 31 December to
        // 2 January is two.
        assertEquals(1, Common.GetDaysBetweenTwoDateStr("2028-02-28 00:00:00", "2028-02-29 23:59"));
        assertEquals(2, Common.GetDaysBetweenTwoDateStr("2026-12-31 10:00", "2027-01-02 09:00"));
        // The same date gives 0 even across nearly a full day, and an end before the start gives a
        // negative count.
        assertEquals(0, Common.GetDaysBetweenTwoDateStr("2026-03-29 00:00", "2026-03-29 23:59:59"));
        assertEquals(-1, Common.GetDaysBetweenTwoDateStr("2026-03-29 00:00", "2026-03-28 23:59"));
    }
}
