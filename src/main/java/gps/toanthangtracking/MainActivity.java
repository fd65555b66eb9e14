/*
 * Hosts the app's main screen: a toolbar, a navigation drawer and one content area (fmContent)
 * where every screen is shown as a fragment. callFragment is the single entry point for changing
 * screens and records each shown tag in the tag list kept in Common. Action_Back reads that list
 * to rebuild the previous screen, and the drawer, toolbar actions, the back key and the helper
 * methods called from fragments all route through these two methods. Screens are identified only
 * by string tags, so the tags used in callFragment and in Action_Back's lookup must stay
 * identical.
 */
package gps.toanthangtracking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set from the launching intent; any value above zero makes onCreate open NotificationCenter
     * instead of OnlineTracking. A missing extra leaves it at 0.
     */
    private int NOTIFICATION_ID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The hasExtra check keeps the field at 0 for a normal launch, so only an intent that
        // carries NOTIFICATION_ID can redirect the first screen.
        if(getIntent().hasExtra("NOTIFICATION_ID")) {
            NOTIFICATION_ID = getIntent().getIntExtra("NOTIFICATION_ID", 0);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Passing the toolbar lets the toggle draw the drawer icon in it, and syncState below
        // matches that icon to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Example: an intent with NOTIFICATION_ID 15 opens NotificationCenter; 0, a negative value
        // or no extra opens OnlineTracking.
        if(NOTIFICATION_ID > 0) {
            callFragment(new NotificationCenter(), "NotificationCenter", true);
        } else {
            callFragment(new OnlineTracking(), "OnlineTracking", true);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        int id = item.getItemId();

        // Handled items still fall through to the superclass call below, whose result is returned.
        if (id == R.id.action_back) {
            Action_Back();
        }else if (id == R.id.action_home) {
            Action_Home();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each branch passes a fixed tag that Action_Back later matches by string, so a new drawer
        // entry needs a matching branch there too.
        if (id == R.id.nav_tracing) {
            callFragment(new OnlineTracking(), "OnlineTracking", true);
        } else if (id == R.id.nav_review) {
            callFragment(new Review(),"Review", true);
        }else if (id == R.id.nav_baocaotonghop) {
            callFragment(new ReportTotal(),"ReportTotal", true);
        }else if (id == R.id.nav_thongkehanhtrinh) {
            callFragment(new ThongKeHanhTrinh(),"ThongKeHanhTrinh", true);
        }else if (id == R.id.nav_support) {
            // Support and logout open no fragment, but the drawer still closes and the item is
            // still marked checked below.
            Common.ShowSupportInfo();
        }else if (id == R.id.nav_changepassword) {
            callFragment(new changepassword(),"ChangePassword", true);
        }else if (id == R.id.nav_userinfor) {
            callFragment(new UserInfor(),"UserInfor", true);
        }else if (id == R.id.nav_findvehicle) {
            callFragment(new FindVehicle(),"FindVehicle", true);
        }else if (id == R.id.nav_notification) {
            callFragment(new NotificationCenter(),"NotificationCenter", true);
        }else if (id == R.id.nav_setting) {
            callFragment(new Setting(),"Setting", true);
        }else if (id == R.id.nav_fence) {
            callFragment(new Fence(),"Fence", true);
        }else if (id == R.id.nav_camerand10) {
            callFragment(new CameraND10(),"Camera", true);
        }else if (id == R.id.nav_logout) {
            Logout();
        }
        // Runs after every selection, including an unmatched id, so the drawer always closes once
        // the user picks something.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        item.setChecked(true);

        return true;
    }

    /**
     * Replaces the content area with objfragment under tag nameFragment and records that tag in
     * Common's list. The boolean argument is not read. Choosing a tag that is already last in the
     * list does nothing, so tapping the current screen again does not reload it.
     */
    public void callFragment(Fragment objfragment, String nameFragment, boolean AddFragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        try {

            // A null fragment or an empty tag falls back to OnlineTracking. A null tag is not
            // handled here and throws from length(), which the catch below turns into the same
            // fallback.
            if (objfragment == null || nameFragment.length() == 0) {
                objfragment = new OnlineTracking();
                nameFragment = "OnlineTracking";
            }

            // OnlineTracking is the root screen, so opening it clears the recorded history and the
            // list starts again from this one tag.
            if (nameFragment.equals("OnlineTracking")) {
                Common.ResetArrFragment();
            }

            // With an empty list there is nothing to compare against, so the list is reset and the
            // fragment is shown at once.
            if (Common.arrFragmentTag.size() == 0) {
                Common.ResetArrFragment();
                transaction.replace(R.id.fmContent, objfragment, nameFragment);
                transaction.commit();
                Common.AddFragment(nameFragment);
            } else {
                // Example: with the list ending in "Review", calling with "Review" is skipped,
                // while calling with "Setting" replaces the view and records "Setting".
                if (!Common.GetFragmentLast().equals(nameFragment)) {
                    // Any earlier entry with this tag is dropped by name before the tag is
                    // appended again.
                    Common.RemoveFragment(nameFragment);
                    transaction.replace(R.id.fmContent, objfragment, nameFragment);
                    transaction.commit();
                    Common.AddFragment(nameFragment);
                }

            }

        } catch (Exception e) {
            // On any failure the history is cleared and the content falls back to OnlineTracking,
            // keeping the list consistent with what is on screen.
            Common.ResetArrFragment();
            transaction.replace(R.id.fmContent, new OnlineTracking(), "OnlineTracking");
            transaction.commit();
            Common.AddFragment("OnlineTracking");
        }
    }

    /**
     * Clears the saved login values in the "userdata" preferences, turns keep-login off, resets
     * the shared state in Common and then opens LoginActivity.
     */
    private void Logout(){
        try {
            SharedPreferences settings = getSharedPreferences("userdata", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor =  settings.edit();

            editor.putBoolean("KeeploginPref", false);
            editor.putString("UsernamePref", "");
            editor.putString("PasswordPref", "");
            editor.putString("UseridPref", "0");
            // commit writes synchronously, so the cleared credentials are stored before
            // LoginActivity starts and reads them.
            editor.commit();

            Common.ResetArrFragment();
            Common.ResetParameter();

            startActivity(new Intent(MainActivity.this, LoginActivity.class));
        }
        catch(Exception e){

        }
    }

    //exit tool
    public void exit() {
        try {

            Common.ResetArrFragment();
            // Starts this activity again and then the home screen with CLEAR_TOP before finishing
            // and ending the process with System.exit(0).
            Intent startMain = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(startMain);

            startMain = new Intent(Intent.ACTION_MAIN);
            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.putExtra("Exit me", true);
            startActivity(startMain);

            this.finish();
            System.exit(0);
        }
        catch(Exception e) {

        }
    }

    /**
     * Packs the vehicle values into a Bundle under fixed keys that the TrackingDetail fragment
     * reads as its arguments, then shows it through callFragment.
     */
    public void TrackingDetail(int vehId, int delay, String TrackId, String cph, int IconIdx) {

        Bundle bundle = new Bundle();
        bundle.putInt("VehID", vehId);
        bundle.putInt("Delay", delay);
        bundle.putString("TrackerID", TrackId);
        bundle.putString("Cph", cph);
        bundle.putInt("IconIdx", IconIdx);

        // set Fragmentclass Arguments
        Fragment frTrackingDetail = new TrackingDetail();
        frTrackingDetail.setArguments(bundle);
        callFragment(frTrackingDetail, "TrackingDetail", true);
    }

    /**
     * Same as TrackingDetail but without a delay value; the Bundle becomes the Review fragment's
     * arguments.
     */
    public void ReView(int vehId, String TrackId, String cph, int IconIdx) {

        Bundle bundle = new Bundle();
        bundle.putInt("VehID", vehId);
        bundle.putString("TrackerID", TrackId);
        bundle.putString("Cph", cph);
        bundle.putInt("IconIdx", IconIdx);

        // set Fragmentclass Arguments
        Fragment frReview = new Review();
        frReview.setArguments(bundle);
        callFragment(frReview, "Review", true);
    }

    public void Camera() {

        callFragment(new CameraND10(), "Camera", true);
    }

    /**
     * Goes one screen back using the last two tags in Common's list, or sends the whole task to
     * the background when already on the root screen.
     */
    public void Action_Back() {

        try {

            String frBackPre = Common.GetFragmentPrevious();
            String frBackLast = Common.GetFragmentLast();

            // On OnlineTracking, or when only one screen is recorded, there is nothing to go back
            // to, so the app is moved to the background instead of being closed.
            if (frBackLast.equals("OnlineTracking") || Common.arrFragmentTag.size() == 1) {
                moveTaskToBack(true);
            } else {
                String frBack = "";
                // Both the current and the previous tag are removed; otherwise the previous tag
                // would already be last and callFragment would skip the replace. callFragment then
                // appends the previous tag again.
                if (frBackLast.length() != 0 && frBackPre.length() != 0) {
                    Common.RemoveFragment(frBackLast);
                    Common.RemoveFragment(frBackPre);
                    frBack = frBackPre;
                } else {
                    // If either tag is empty the history cannot be followed, so the root screen is
                    // used.
                    frBack = "OnlineTracking";
                }
                // Fragments rebuilt here get no arguments, unlike those built by TrackingDetail
                // and ReView. An unknown tag falls back to OnlineTracking.
                if (frBack.equals("OnlineTracking")) {
                    callFragment(new OnlineTracking(), frBack, false);
                } else if (frBack.equals("Review")) {
                    callFragment(new Review(), frBack, false);
                } else if (frBack.equals("TrackingDetail")) {
                    callFragment(new TrackingDetail(), frBack, false);
                } else if (frBack.equals("ReportTotal")) {
                    callFragment(new ReportTotal(), frBack, false);
                } else if (frBack.equals("ThongKeHanhTrinh")) {
                    callFragment(new ThongKeHanhTrinh(), frBack, false);
                } else if (frBack.equals("ChangePassword")) {
                    callFragment(new changepassword(), frBack, false);
                } else if (frBack.equals("UserInfor")) {
                    callFragment(new UserInfor(), frBack, false);
                } else if (frBack.equals("FindVehicle")) {
                    callFragment(new FindVehicle(), frBack, false);
                } else if (frBack.equals("NotificationCenter")) {
                    callFragment(new NotificationCenter(), frBack, false);
                } else if (frBack.equals("Setting")) {
                    callFragment(new Setting(), frBack, false);
                } else if (frBack.equals("Fence")) {
                    callFragment(new Fence(), frBack, false);
                } else if (frBack.equals("Camera")) {
                    callFragment(new CameraND10(), frBack, false);
                } else {
                    callFragment(new OnlineTracking(), "OnlineTracking", false);
                }
            }

        }
        catch(Exception e) {

            callFragment(new OnlineTracking(), "OnlineTracking", false);
        }
    }

    /**
     * Returns to the root screen, and callFragment clears the history when given the
     * OnlineTracking tag.
     */
    public void Action_Home() {
        try{
            callFragment(new OnlineTracking(),"OnlineTracking", false);
        }
        catch (Exception e){
            e.getMessage();
        }
    }

    //Back key closes the popup if shown, otherwise goes back to the previous fragment
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // The back key first closes a popup shown through Common, and only when none is showing
        // does it go back a screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(Common.mPopupWindow != null && Common.mPopupWindow.isShowing()) {
                Common.DismissPopupWindow();
            }
            else {
                this.Action_Back();
            }
            // Returning true consumes the key, so the system's own back handling does not run for
            // it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Left empty, so back navigation goes only through onKeyDown and Action_Back.
     */
    @Override
    public void onBackPressed() {
    }
}
