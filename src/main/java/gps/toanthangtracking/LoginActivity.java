/*
 * Signs a user in from typed fields, a scanned QR code or saved credentials, then opens the next
 * screen. onCreate first asks for notification permission and starts a background version check.
 * If the server reports a newer version with updates active, the store page opens and this screen
 * closes; otherwise CheckUserData reloads the stored credentials and may log in automatically.
 * Every login path puts the credentials into Common.Username/Password and runs LoadData on
 * Common.GetUrlLogin(), which parses the JSON reply, saves the credentials and the saved-user list
 * to the "userdata" preferences, and moves on. Support details are fetched separately into
 * Common.lsSupport and shown in a list.
 */
package gps.toanthangtracking;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import gps.toanthangtracking.Adapter.Login_Support_Adapter;
import gps.toanthangtracking.Entity.SupportInfo;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both the Cancel button and the back key move the task to the background instead of returning to
 * an earlier screen.
 */
public class LoginActivity extends AppCompatActivity {
    EditText edtUsername, edtPassword;
    CheckBox chkKeepLogin;
    Button btnLogin,btnListUser, btnQRCode,btnCancel;

    String status;
    /**
     * Copied from the login reply; when true nothing is saved and the user stays on this screen
     * with a locked-account message.
     */
    boolean Locked = false;
    /**
     * Picks the screen after a successful login: true opens MainActivity, false opens
     * Activity_UserInfo.
     */
    boolean PhonenumberValid = true;

    /**
     * Comes from the checkbox on button or QR login, or from KeeploginPref in CheckUserData, and
     * is written back on success, so it decides whether the next launch logs in by itself.
     */
    boolean keeplogin= true;
    /**
     * True for a button login, false for an automatic one; after a failed automatic login only,
     * the fields are refilled with the saved username, an empty password and the saved checkbox
     * state.
     */
    boolean button_login_click = true;

    /**
     * Read from the launching intent (0 when absent) and passed on unchanged to MainActivity.
     */
    private int NOTIFICATION_ID = 0;
    /**
     * Request code for the scanner activity, matched in onActivityResult.
     */
    int SELECT_QRCODE = 101;

    /**
     * Matched in onRequestPermissionsResult so the scanner opens as soon as camera access is
     * granted.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;

    /**
     * onRequestPermissionsResult acts only on the camera code, so the outcome of this request
     * changes nothing on this screen.
     */
    private int REQUEST_MESSAGE_NOTIFICATION = 3;

    /**
     * Runs once when the class loads, before any instance inflates its layout, so vector drawables
     * from resources can be used by compat views.
     */
    static
    {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }



    /**
     * Written on a background thread and read in the runnable it posts to the UI thread; if the
     * request fails ActiveUpdate stays 0 and the update branch cannot be taken, and being static,
     * values from an earlier check in the same process remain until overwritten.
     */
    private static int VersionCodeLast= 0;
    private static int ActiveUpdate = 0;

    private Login_Support_Adapter support_adapter;




    /**
     * Shared by all LoadData runs; each onPreExecute replaces the reference, so the dismiss calls
     * reach only the newest dialog.
     */
    ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Stored in Common before any of the Common helpers below are called.
        Common.thisContext = this;
        Request_POST_NOTIFICATIONS();
        // Automatic login is started only from this check's UI callback, so a forced update
        // prevents any login attempt, and a failed package lookup means no automatic login.
        CheckAppVersionForUpdate();

        // Present when the screen was opened from a notification; the id is forwarded after login.
        if(getIntent().hasExtra("NOTIFICATION_ID")){
            NOTIFICATION_ID = getIntent().getIntExtra("NOTIFICATION_ID",0);
        }

        edtUsername = (EditText)findViewById(R.id.login_username);
        edtPassword = (EditText) findViewById(R.id.login_password);
        chkKeepLogin = (CheckBox)findViewById(R.id.chkKeepLogin);
        btnLogin = (Button)findViewById(R.id.login_btnLogin);
        btnListUser = (Button)findViewById(R.id.login_btnListUser);
        btnQRCode = (Button)findViewById(R.id.login_btnQRCode);
        btnCancel = (Button)findViewById(R.id.login_btnCancel);

        Common.DismissPopupWindow();
        // Runs independently of login and the version check.
        GetSupportInfo();

        btnLogin.setOnClickListener(login_click);
        btnListUser.setOnClickListener(listuser_click);
        btnQRCode.setOnClickListener(qrcode_click);
        btnCancel.setOnClickListener(cancel_click);

        //setdrawble left edit username, password
        Common.setDrawableLeftForPreLollipop(edtUsername, R.drawable.username240, 60, 60, getBaseContext(), "DRAWABLE_LEFT");
        // Both icons are drawn at 60 by 60 on the left of their fields.
        Common.setDrawableLeftForPreLollipop(edtPassword, R.drawable.password240, 60, 60, getBaseContext(), "DRAWABLE_LEFT");

    }

    /**
     * Finds both fields again before filling them; any exception is swallowed, so a failed call
     * leaves the screen unchanged.
     */
    public void LoadUserInfo(String Username, String Password){
        try{
            edtUsername = (EditText)findViewById(R.id.login_username);
            edtPassword = (EditText) findViewById(R.id.login_password);
            edtUsername.setText(Username);
            edtPassword.setText(Password);
        }catch (Exception ex){}
    }

    /*Click*/
    //region

    private View.OnClickListener listuser_click = new View.OnClickListener(){

        public void onClick(View v){
            try {
                    View view = findViewById(R.id.activity_login).getRootView();
                    // Shows the saved-user popup over the root view, tagged with this screen's
                    // name.
                    Common.ShowListUserPopup(LoginActivity.this,view, "activity_login");
            }catch (Exception ex){
              ex.getMessage();
            }
        }
    };

    private View.OnClickListener cancel_click = new View.OnClickListener(){

        public void onClick(View v){
            try {
                // The activity is finished and the task is also sent to the background.
                finish();
                moveTaskToBack(true);

            }catch (Exception ex){ ex.getMessage();}
        }
    };

    private View.OnClickListener login_click = new View.OnClickListener(){
        public void onClick(View v) {
            // The fields are read only when online; offline shows a toast and nothing else
            // changes.
            if (Common.isOnline(getBaseContext())) {
                Common.Username = edtUsername.getText().toString();
                Common.Password = edtPassword.getText().toString();
                button_login_click = true;
                // Taken at click time and saved to preferences only when the login succeeds.
                keeplogin = chkKeepLogin.isChecked();

                // Only an empty username is rejected here; an empty password is still sent to the
                // server.
                if (Common.Username.length() == 0)
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_username_empty), Toast.LENGTH_LONG).show();
                else {
                    // The URL is the only parameter; the credentials reach the request through
                    // Common.Username and Common.Password set above.
                    new LoadData().execute(Common.GetUrlLogin());
                }
            } else
                Common.ShowToast(getBaseContext(), getString(R.string.app_not_connected));
        }
    };

    private View.OnClickListener qrcode_click = new View.OnClickListener(){

        public void onClick(View v){
            try {
                // With camera access already granted the scanner opens at once.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent_QRCODE = new Intent(LoginActivity.this, BarcodeScanner.class);
                    startActivityForResult(intent_QRCODE,SELECT_QRCODE);
                }else
                {
                    // The scanner is opened later from onRequestPermissionsResult if the user
                    // grants access.
                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.CAMERA},REQUEST_CAMERA_PERMISSION);
                }
            }catch (Exception ex){ ex.getMessage();}
        }
    };

    //endregion

    private boolean CheckUserData(){
        // Returns true only when an automatic login was started; offline, missing credentials or
        // any exception while loading give false.
        boolean login = false;
        try {
            if (Common.isOnline(getBaseContext())) {
                //region Load Data User UserData
                SharedPreferences sharedPref = getSharedPreferences("userdata", MODE_PRIVATE);
                // Serializing an empty list gives a default that deserializes to an empty list on
                // first run, so Common.lsUser is never left unset by a missing key.
                String lsUserDefault = ObjectSerializer.serialize(new ArrayList<UserItem>());
                String lsUserSaved = sharedPref.getString("lsuser", lsUserDefault);
                Common.lsUser = (ArrayList<UserItem>) ObjectSerializer.deserialize(lsUserSaved);

                // Defaults to true, so a user who never unchecked the box is logged in
                // automatically once credentials exist.
                keeplogin = sharedPref.getBoolean("KeeploginPref", true);
                Common.Username = sharedPref.getString("UsernamePref", "");
                Common.Password = sharedPref.getString("PasswordPref", "");
                // The id is saved as text; a value that is not a number throws, is caught, and no
                // automatic login happens.
                Common.UserID = Integer.parseInt(sharedPref.getString("UseridPref", "0"));
                Common.Token = sharedPref.getString("TokenPref", "");
                Common.Firebase_Client_Token = sharedPref.getString("Firebase_Client_Token_Pref", "");


                // Automatic login needs keep-login and both a username and a password; otherwise
                // the user logs in by hand.
                if (keeplogin && Common.Username.length() != 0 && Common.Password.length() != 0) {
                    // Marks the attempt as automatic so a failure refills the fields from the
                    // saved values.
                    button_login_click = false;
                    new LoadData().execute(Common.GetUrlLogin());
                    login = true;
                }
                //endregion
            } else
                Common.ShowToast(getBaseContext(), getString(R.string.app_not_connected));
        }catch (Exception ex){ }
        return login;
    }

    /**
     * Runs on the AsyncTask shared executor and posts the UI update back to the main thread.
     */
    private void GetSupportInfo(){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The network is skipped while Common.lsSupport already has entries, so the
                    // list is fetched once per process unless it is empty.
                    if(Common.lsSupport == null || Common.lsSupport.size() <=0) {
                        String data = Common.getDataFromInter(Common.GetUrlSupportInfo());
                        if (data != null) {
                            // The list is replaced before parsing, so a failure midway keeps the
                            // branches added so far: with three branches and the third lacking
                            // "Email", two entries remain.
                            Common.lsSupport = new ArrayList<SupportInfo>();
                            JSONObject jsonCompany = new JSONObject(data);
                            String CompanyName = jsonCompany.getString("CompanyName");
                            // dsChiNhanh is read as a string and then parsed again as a JSON array
                            // of branches.
                            String dsChiNhanh = jsonCompany.getString("dsChiNhanh");
                            JSONArray jArray = new JSONArray(dsChiNhanh);
                            if (jArray.length() > 0) {
                                for (int k = 0; k < jArray.length(); k++) {
                                    JSONObject js = jArray.getJSONObject(k);
                                    SupportInfo supportItem = new SupportInfo();

                                    // Each branch entry carries the company name so the adapter
                                    // needs only this list.
                                    supportItem.setCompanyName(CompanyName);
                                    supportItem.setTenChiNhanh(js.getString("TenChiNhanh"));
                                    supportItem.setAddress(js.getString("DiaChi"));
                                    supportItem.setEmail(js.getString("Email"));
                                    supportItem.setHotline(js.getString("Hotline"));
                                    supportItem.setTechSupport(js.getString("TechSupport"));

                                    Common.lsSupport.add(supportItem);
                                }
                            }
                        }
                    };
                }catch (Exception ex){ex.getMessage();}
                // Posted even after a failed request; the UI side returns early when there is
                // nothing to show.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Support info may be missing when the request failed
                        if (Common.lsSupport == null || Common.lsSupport.size() <= 0)
                            return;
                        ListView lv = (ListView)findViewById(R.id.lvSupportInfo);
                        TextView coName = (TextView)findViewById(R.id.tvCompany_login);
                        // The company title is taken from the first entry, since every entry holds
                        // the same name.
                        coName.setText(Common.lsSupport.get(0).getCompanyName());
                        support_adapter = new Login_Support_Adapter(Common.lsSupport,getBaseContext());
                        lv.setAdapter(support_adapter);
                    }
                });
            }
        });
    }


    /**
     * The installed version code is read on the calling thread; the server lookup and the
     * follow-up decision run later.
     */
    private void CheckAppVersionForUpdate(){
        final String appPackageName = getPackageName();
        int versionCode;
        try {
            versionCode = getApplicationContext().getPackageManager().getPackageInfo(appPackageName, 0).versionCode;
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try{
                        // The store lookup is keyed by this app's package name.
                        String data = Common.getDataFromInter(Common.GetUrlAppVersion(appPackageName));
                        if (data != null) {
                            JSONObject js = new JSONObject(data);
                            VersionCodeLast = js.getInt("VersionCode");
                            ActiveUpdate = js.getInt("ActiveUpdate");
                        }
                    }catch (Exception ex){ ex.getMessage();}
                    runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Example: installed 12, server VersionCode 14 and ActiveUpdate 1
                                // opens the store and closes this screen; ActiveUpdate 0 or a
                                // server code of 12 goes on to CheckUserData.
                                if ((versionCode < VersionCodeLast) && (ActiveUpdate == 1))
                                {
                                    // Opens the store listing for this package in whatever app
                                    // handles the view intent.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    finish();
                                } else {
                                    // The return value is not used here; CheckUserData starts the
                                    // login itself.
                                    CheckUserData();
                                }
                            }
                        });
                }
            });
        } catch (ActivityNotFoundException | PackageManager.NameNotFoundException anfe) { }
    }

    private void Request_POST_NOTIFICATIONS(){
        try{
            // The notification permission is requested at run time only on API 33 and later; older
            // versions need no request.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                if(ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS},REQUEST_MESSAGE_NOTIFICATION);
                }
            }
        }catch (Exception ex){

        }
    }

    /***************CLASSES**************/
    //region

    private class LoadData extends AsyncTask<String, Void, String> {

        /**
         * LoadData sends the login request off the UI thread and handles the reply on it; this
         * step shows a cancelable spinner first.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = new ProgressDialog(LoginActivity.this);
            progressBar.setCancelable(true);
            progressBar.setMessage("Loading ...");
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the login URL; the result may be null, which onPostExecute treats as a
            // failure.
            return Common.getDataFromInter(params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // A null or empty reply counts as a failed login, the same as a non-OK status.
                if (s != null && s.length() > 0) {
                    JSONObject data = new JSONObject(s);
                    // Only a status of exactly "OK" counts as success; the reply's fields then
                    // replace the values held in Common.
                    if (data.getString("Status").equals("OK")) {
                        Common.UserID = data.getInt("Userid");
                        Common.Username = data.getString("Username");
                        Common.Password = data.getString("Password");
                        Common.Fullname = data.getString("Fullname");
                        status = data.getString("Status");
                        Locked = data.getBoolean("Locked");
                        Common.Token = data.getString("Token");
                        // A reply missing any of these keys throws JSONException before anything
                        // is saved.
                        PhonenumberValid = data.getBoolean("Valid_phonenumber");

                        //region If User is Locked
                        if (!Locked) {
                            /*Save data user in LocalStore*/
                            SharedPreferences sharedPref = getSharedPreferences("userdata", MODE_PRIVATE);
                            // Preferences are written only for an unlocked account, so a locked
                            // login leaves the stored credentials as they were.
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putBoolean("KeeploginPref", keeplogin);
                            editor.putString("UsernamePref", Common.Username);
                            editor.putString("PasswordPref", Common.Password);
                            // The service URL in Common is saved along with the credentials.
                            editor.putString("UrlServicePref", Common.urlService);
                            editor.putString("TokenPref", Common.Token);
                            editor.putString("Firebase_Client_Token_Pref", Common.Firebase_Client_Token);
                            // Stored as text to match the parseInt read in CheckUserData.
                            editor.putString("UseridPref", Integer.toString(Common.UserID));
                            //region Save Data UserInfo
                            boolean checkUser = false;
                            // Inserts or updates the saved user by exact username match.
                            UserItem userItem = new UserItem();
                            userItem.setUsername(Common.Username);
                            userItem.setPassword(Common.Password);
                            // Example: saved [a, b] and a login as b replaces index 1 with the new
                            // password; a login as c appends a third entry.
                            for (int k = 0; k < Common.lsUser.size(); k++) {
                                if (Common.lsUser.get(k).getUsername().equals(Common.Username)) {
                                    Common.lsUser.set(k,userItem);
                                    checkUser = true;
                                    break;
                                }
                            }
                            if (!checkUser)
                            {
                                Common.lsUser.add(userItem);
                            }

                            // The whole list is serialized again so the saved-user popup sees the
                            // change on the next load.
                            editor.putString("lsuser", ObjectSerializer.serialize(Common.lsUser));
                            //endregion

                            editor.commit();


                            // Both branches finish this screen, so back from the next screen does
                            // not return here.
                            if (PhonenumberValid) {
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                // Forwards the notification id received in onCreate.
                                intent.putExtra("NOTIFICATION_ID",NOTIFICATION_ID);
                                startActivity(intent);
                                finish();
                            } else {
                                Intent intent = new Intent(getApplicationContext(), Activity_UserInfo.class);
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            // A locked account keeps the user here with credentials entered but
                            // not saved.
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_userlocked), Toast.LENGTH_LONG).show();
                        }
                        //endregion

                    } else {
                        // Server rejected the credentials.
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_msgLoginFail), Toast.LENGTH_LONG).show();
                        // Only automatic logins reset the fields; after a button login the typed
                        // values stay for correction.
                        if(!button_login_click){
                            edtUsername.setText(Common.Username);
                            edtPassword.setText("");
                            chkKeepLogin.setChecked(keeplogin);
                        }
                    }

                } else {
                    // Same handling as a rejected login when the reply is null or empty.
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_msgLoginFail), Toast.LENGTH_LONG).show();
                    if(!button_login_click){
                        edtUsername.setText(Common.Username);
                        edtPassword.setText("");
                        chkKeepLogin.setChecked(keeplogin);
                    }
                }
                // Also reached after navigation, so the dialog does not outlive the finished
                // screen.
                if (progressBar != null && progressBar.isShowing())
                    progressBar.dismiss();
            }catch (JSONException ex) {
                // A reply that is not valid JSON, or lacks a required key, ends here with the
                // dialog closed and a failure toast.
                if (progressBar != null && progressBar.isShowing())
                    progressBar.dismiss();
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_msgLoginFail), Toast.LENGTH_LONG).show();
            }
            catch (IOException ex){ex.getMessage();}
        }
    }

    //endregion

    /*Override*/
    //region
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request leads to an action; other request codes are passed to the
        // superclass only.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty if the request was interrupted, so its length is checked
        // before reading it.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent_QRCODE = new Intent(LoginActivity.this, BarcodeScanner.class);
            startActivityForResult(intent_QRCODE,SELECT_QRCODE);
        }

    }

    /**
     * Handles the scanner's result; a cancelled scan or another request code does nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == SELECT_QRCODE  && resultCode == Activity.RESULT_OK) {
                //QR_CODE
                String result = data.getStringExtra("qr_code").trim();

                // An empty scan is ignored without a message; connection is checked before
                // parsing.
                if (Common.isOnline(getBaseContext())) {
                    if (result.length() > 0) {
                        // The payload is split on single spaces: "alice secret" gives username
                        // alice and password secret, extra words are ignored and one word is
                        // reported as an invalid code.
                        String[] arrStr = result.split(" ");
                        if (arrStr.length >= 2) {
                            Common.Username = arrStr[0];
                            Common.Password = arrStr[1];
                            // The checkbox still decides keep-login for a QR login, as for a
                            // button login.
                            keeplogin = chkKeepLogin.isChecked();
                            // Two consecutive spaces give an empty token, which is caught here
                            // rather than sent.
                            if (Common.Username.length() != 0 && Common.Password.length() != 0) {
                                new LoadData().execute(Common.GetUrlLogin());
                            } else
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_username_empty), Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_qrcode_invalid), Toast.LENGTH_LONG).show();
                    }
                } else
                    Common.ShowToast(getBaseContext(), getString(R.string.app_not_connected));
            }
        }catch (Exception ex){}
    }

    /**
     * Back sends the task to the background instead of finishing, so the screen stays alive.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        // Every other key goes through the default handling.
        return super.onKeyDown(keyCode, event);
    }

    //endregion
}
