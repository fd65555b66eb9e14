/*
 * Robolectric tests of the account screens against a local test server whose stored data each test
 * reads back: the profile form opened from the menu, the profile asked for at a first sign-in, and
 * password changes with the hash kept in preferences. Each test drives the real activities through
 * AppTest's helpers such as signIn, next, type and waitForToast, and then checks what the server
 * stored through user(index). Some steps swap Common.urlService or Common.Token to make a request
 * fail, and that change carries over to the later steps of the same test.
 */
package gps.toanthangtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The profile, the first-sign-in profile and the password. */
public class AccountTest extends AppTest {

    /**
     * Set by the tests that sign in through signIn; open() reads it, so it must be called after
     * signIn.
     */
    private MainActivity main;

    /**
     * Selects the menu item as a tap would, then idles the main looper through screen() and
     * returns the root view of the fragment that fills the content area.
     */
    private View open(int item) throws Exception {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        return screen(main, androidx.fragment.app.Fragment.class).getView();
    }

    /**
     * Entry of the server's users array; the tests read index 0 after editing demo's profile and
     * index 1 after moi's.
     */
    private JSONObject user(int index) throws Exception {
        return server.data().getJSONArray("users").getJSONObject(index);
    }

    @Test
    public void theProfileIsShownAndUpdated() throws Exception {
        main = signIn("demo", "123456");
        final View view = open(R.id.nav_userinfor);
        assertEquals("demo", text(view, R.id.tvusername_userinfor));
        // The fields fill in only after the background load, so the test waits instead of reading
        // them at once.
        waitUntil("the profile", () -> text(view, R.id.edfullname_userinfor).equals("Nguyễn Văn An"));
        assertEquals("0101234567", text(view, R.id.edmst_userinfor));
        assertEquals("29A-123.45", text(view, R.id.edplate_userinfor));

        type(main, R.id.edemail_userinfor, "an@toanthang.vn");
        type(main, R.id.edadress_userinfor, "1 Tràng Tiền, Hà Nội");
        view.findViewById(R.id.btnchange_userinfor).performClick();
        waitForToast(main.getString(R.string.userinfor_success));
        assertEquals("an@toanthang.vn", user(0).getString("email"));
        assertEquals("1 Tràng Tiền, Hà Nội", user(0).getString("address"));
        assertEquals("0101234567", user(0).getString("mst"));

        // A malformed phone is sent and refused: the error toast shows and the stored phone keeps
        // its earlier value.
        type(main, R.id.edphone_userinfor, "09-12");
        view.findViewById(R.id.btnchange_userinfor).performClick();
        waitForToast(main.getString(R.string.userinfor_error));
        assertEquals("0912345678", user(0).getString("phone"));

        // a profile that does not load cannot be sent
        Common.Token = "expired";
        // Switching to another menu item and back opens the profile again, so it reloads with the
        // bad token; its save button is then hidden.
        open(R.id.nav_changepassword);
        final View again = open(R.id.nav_userinfor);
        waitUntil("the hidden button", () -> again.findViewById(R.id.btnchange_userinfor).getVisibility() == View.GONE);
        // nor one whose reply has no status
        Common.urlService = fixedReply("{}");
        open(R.id.nav_changepassword);
        // Reset so the wait below needs a toast from this load, not one already shown.
        ShadowToast.reset();
        View blank = open(R.id.nav_userinfor);
        waitForToast(main.getString(R.string.userinfor_error));
        assertEquals(View.GONE, blank.findViewById(R.id.btnchange_userinfor).getVisibility());
    }

    @Test
    public void aFirstSignInWithoutAPhoneAsksForTheProfile() throws Exception {
        // moi has no phone on the server, so the sign-in goes to Activity_UserInfo instead of
        // MainActivity.
        LoginActivity login = startApp();
        type(login, R.id.login_username, "moi");
        type(login, R.id.login_password, "123456");
        login.findViewById(R.id.login_btnLogin).performClick();
        final Activity_UserInfo profile = next(login, Activity_UserInfo.class);
        // The first-sign-in layout has no edmst_userinfor field, so findViewById returns null.
        assertNull(profile.findViewById(R.id.edmst_userinfor));
        waitUntil("the profile", () -> text(profile.getWindow().getDecorView(), R.id.edfullname_userinfor).equals("Trần Thị Bình"));
        assertEquals("moi", text(profile.getWindow().getDecorView(), R.id.tvusername_userinfor));

        // The screen's own checks in order: 09123456 fails the phone check, while 0912abc45 passes
        // it and the empty name, then the empty address, give their toasts; the letters are
        // refused only by the server, whose message is awaited below.
        type(profile, R.id.edphone_userinfor, "09123456");
        profile.findViewById(R.id.btnchange_userinfor).performClick();
        assertEquals(profile.getString(R.string.userinfor_phone_unvalid), ShadowToast.getTextOfLatestToast());
        type(profile, R.id.edphone_userinfor, "0912abc45");
        type(profile, R.id.edfullname_userinfor, "");
        profile.findViewById(R.id.btnchange_userinfor).performClick();
        assertEquals(profile.getString(R.string.userinfor_hoten_empty), ShadowToast.getTextOfLatestToast());
        type(profile, R.id.edfullname_userinfor, "Trần Thị Bình");
        profile.findViewById(R.id.btnchange_userinfor).performClick();
        assertEquals(profile.getString(R.string.userinfor_diachi_empty), ShadowToast.getTextOfLatestToast());
        type(profile, R.id.edadress_userinfor, "5 Kim Mã, Hà Nội");
        profile.findViewById(R.id.btnchange_userinfor).performClick();
        // This toast is the server's message text, not a string resource.
        waitForToast("Số điện thoại không hợp lệ");

        type(profile, R.id.edphone_userinfor, "0987000111");
        profile.findViewById(R.id.btnchange_userinfor).performClick();
        // Success moves on to MainActivity, and the server then holds the new phone and address.
        assertNotNull(next(profile, MainActivity.class));
        assertTrue(ShadowToast.showedToast(profile.getString(R.string.userinfor_success)));
        assertEquals("0987000111", user(1).getString("phone"));
        assertEquals("5 Kim Mã, Hà Nội", user(1).getString("address"));
    }

    @Test
    public void aFirstProfileThatDoesNotLoadCannotBeSent() throws Exception {
        LoginActivity login = startApp();
        type(login, R.id.login_username, "moi");
        type(login, R.id.login_password, "123456");
        login.findViewById(R.id.login_btnLogin).performClick();
        // the sign-in's own address is made; the profile's reply has no status
        Common.urlService = fixedReply("{}");
        Activity_UserInfo profile = next(login, Activity_UserInfo.class);
        waitForToast(profile.getString(R.string.userinfor_error));
        // With no status in the reply, the save button stays hidden, so nothing can be sent.
        assertEquals(View.GONE, profile.findViewById(R.id.btnchange_userinfor).getVisibility());
    }

    @Test
    public void aChangedPasswordIsKeptForTheNextStart() throws Exception {
        main = signIn("demo", "123456");
        View view = open(R.id.nav_changepassword);
        // The current password is checked first, then the confirmation, which must equal the new
        // password: "abc789" against "abc780" gives the mismatch toast.
        view.findViewById(R.id.btnChangepassword).performClick();
        assertEquals(main.getString(R.string.changepassword_passcurrentempty), ShadowToast.getTextOfLatestToast());
        type(main, R.id.edPassword_cur, "123456");
        type(main, R.id.edPassword_new, "abc789");
        view.findViewById(R.id.btnChangepassword).performClick();
        assertEquals(main.getString(R.string.changepassword_passnewempty), ShadowToast.getTextOfLatestToast());
        type(main, R.id.edPassword_newconfirm, "abc780");
        view.findViewById(R.id.btnChangepassword).performClick();
        assertEquals(main.getString(R.string.changepassword_passwordnewincorrect), ShadowToast.getTextOfLatestToast());

        // A wrong current password with a matching pair passes the screen's checks and is refused
        // by the server.
        type(main, R.id.edPassword_cur, "654321");
        type(main, R.id.edPassword_newconfirm, "abc789");
        view.findViewById(R.id.btnChangepassword).performClick();
        waitForToast(main.getString(R.string.changepassword_nosucess));

        type(main, R.id.edPassword_cur, "123456");
        view.findViewById(R.id.btnChangepassword).performClick();
        waitForToast(main.getString(R.string.changepassword_success));
        // After success the preference holds the SHA-256 hex of the new password, not the password
        // itself.
        String kept = context().getSharedPreferences("userdata", Context.MODE_PRIVATE).getString("PasswordPref", "");
        assertEquals(Common.GetHash256("abc789", "SHA-256"), kept);
        // a later change that gets no answer is no success, and the kept password stays
        String address = Common.urlService;
        // An empty body counts as a failure; the address is put back afterwards so the next step
        // reaches the real server.
        Common.urlService = fixedReply("");
        type(main, R.id.edPassword_new, "xyz000");
        type(main, R.id.edPassword_newconfirm, "xyz000");
        view.findViewById(R.id.btnChangepassword).performClick();
        waitForToast(main.getString(R.string.changepassword_error));
        assertEquals(kept, context().getSharedPreferences("userdata", Context.MODE_PRIVATE).getString("PasswordPref", ""));
        Common.urlService = address;
        ShadowToast.reset();

        // an error on the server
        Common.Token = "expired";
        // With the server restored, only the expired token makes this change fail.
        view.findViewById(R.id.btnChangepassword).performClick();
        waitForToast(main.getString(R.string.changepassword_error));

        // the next start signs in by itself with the kept password
        Common.ResetParameter();
        MainActivity again = next(startApp(), MainActivity.class);
        settle();
        // after a sign-out, the old password no longer signs in
        again.onNavigationItemSelected(((NavigationView) again.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_logout));
        LoginActivity login = next(again, LoginActivity.class);
        type(login, R.id.login_username, "demo");
        type(login, R.id.login_password, "123456");
        login.findViewById(R.id.login_btnLogin).performClick();
        // demo's password on the server is now abc789, so 123456 fails.
        waitForToast(login.getString(R.string.login_msgLoginFail));
    }

    @Test
    public void theKeptPasswordIsTheLowerCaseHexOfItsSha256() {
        // Pins the output format: 64 lower-case hex characters, including for input with non-ASCII
        // characters.
        assertEquals("8d969eef6ecad3c29a3a629280e686cf0c3f5d5a86aff3ca12020c923adc6c92", Common.GetHash256("123456", "SHA-256"));
        assertEquals("3803f86ee0e4542c2228934aecd5d8d16dec617c19c49e0666ab16434037611b", Common.GetHash256("Mật khẩu", "SHA-256"));
    }
}
