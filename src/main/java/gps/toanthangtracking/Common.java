/*
 * Screens talk to each other through the static fields here: picking a vehicle writes VehID,
 * Delay, TrackerID, Cph and IconIdx through SetParameterVehicle, and the URL builders read those
 * fields and UserID and Token at call time, so a URL reflects the selection current when it is
 * built. Server calls go through getDataFromInter, which blocks, so callers run it on a background
 * thread and post results back with runOnUiThread. Each popup below is opened by ShowPopup, which
 * first closes the one in mPopupWindow, so at most one is open; the relay popup adds a polling
 * timer that lives until that popup is dismissed.
 */
package gps.toanthangtracking;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import gps.toanthangtracking.Adapter.ListUser_Adapter;
import gps.toanthangtracking.Adapter.Login_Support_Adapter;
import gps.toanthangtracking.Entity.SupportInfo;
import gps.toanthangtracking.Entity.VehicleExpire;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State shared by every screen (the signed-in user, the selected vehicle, the fragment stack, the
 * open popup) and the helpers they share: server URLs, network, dates, popups and the map.
 */
public class Common {
    /**
     * Set by the screen being shown (CameraND10 sets it from its container); used for toasts and
     * dialogs and for the directions key, and cast to Activity in ShowSupportInfo, so it must hold
     * an Activity's context there.
     */
    public static Context thisContext;
    /**
     * Set by screens to their root view, as CameraND10 does in onViewCreated.
     */
    public static View viewCurrent;
    public static String framelayout_current = "";
    /**
     * The one open popup, if any; ShowPopup replaces it and DismissPopupWindow closes it.
     */
    public static PopupWindow mPopupWindow;

    public static String Username = "";
    public static String Password = "";
    public static int UserID = 0;
    public static String Fullname = "";
    /**
     * Sent with every UserUrl request beside UserID; empty and 0 until set.
     */
    public static String Token = "";
    public static String Firebase_Client_Token = "";

    /**
     * Base address of the tracking server and of the directions service: settings, read from the
     * system properties "urlService" and "urlDirections".
     */
    public static String urlService = System.getProperty("urlService", "http://localhost:8080/");
    public static String urlDirections = System.getProperty("urlDirections", "https://maps.googleapis.com/maps/api/directions/json");

    /**
     * 0 means no vehicle is selected; the camera pages check this before calling the server.
     */
    public static int VehID = 0;
    /**
     * Default 10, restored by ResetParameter.
     */
    public static int Delay = 10;
    public static String TrackerID = "";
    public static String Cph = "";
    public static int IconIdx = 0;
    /**
     * Tracking reply of the shown vehicle; ShowVehicleInfoPopup reads its fields and treats null
     * as an empty object.
     */
    public static JSONObject VehicleRealTime = null;

    public static HashMap<String, String> hash_Address = new HashMap<String, String>();
    public static Bitmap bitmap = null;
    public static ArrayList<UserItem> lsUser = new ArrayList<UserItem>();
    public static ListUser_Adapter listUser_adapter = null;
    public static ArrayList<SupportInfo> lsSupport = null;
    public static ArrayList<VehicleExpire> lsVehExp = null;
    /**
     * Fragment tags in the order they were added; the last entry is the top of the stack.
     */
    public static ArrayList<String> arrFragmentTag = new ArrayList<String>();

    /**
     * Read by PlayVideo; the camera pages set it just before playing.
     */
    public static String Video_Url = "";
    /**
     * 1 while a live stream plays, 2 while a recorded file plays.
     */
    public static int isLiveOrPlayback = 0;

    /**
     * Static, so the chosen map type carries over from one map screen to the next.
     */
    private static int MapType = GoogleMap.MAP_TYPE_NORMAL;
    /**
     * At most one relay polling timer; RemoveRelayTimer cancels it and sets null.
     */
    private static Timer relayTimer = null;

    //region Network

    public static String getDataFromInter(String url)
    {
        // Stays empty on any IOException (unreachable host, HTTP error status, timeout), so
        // callers get "" and fail when parsing it as JSON.
        String rs = "";
        URL aurl;
        BufferedReader in = null;
        try{



            int timeout = 60000;
            aurl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) aurl.openConnection();


            // The 60 s limit is for connecting; no read limit is set here.
            conn.setConnectTimeout(timeout);
            InputStream is = conn.getInputStream();

            in = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = in.readLine()) != null) {
                // Lines are joined with their line breaks dropped: a reply of "[1," and "2]" on
                // two lines comes back as "[1,2]".
                rs = rs + line;
            }

        }catch (IOException e) { e.printStackTrace();}
        finally {
            // The reader is closed even when reading failed part-way.
            if(in != null){
                try{ in.close(); }catch (IOException e) { e.printStackTrace(); }
            }
        }
        // Whatever was read before an error is returned as well.
        return rs;
    }

    /**
     * True only when an active network exists and reports itself connected; no server is
     * contacted.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    //endregion

    //region URLs

    /**
     * urlService + path, then the query: each name followed by its value, URL-encoded.
     */
    private static String Url(String path, Object... query) {
        StringBuilder url = new StringBuilder(urlService + path);
        try {
            // query holds name, value pairs: index 0 is a name, 1 its value, and so on. Only
            // values are URL-encoded in UTF-8, where a space becomes "+", so Url("AppVersion",
            // "package", "a b") gives urlService + "AppVersion?package=a+b".
            for (int i = 0; i < query.length; i += 2) {
                url.append(i == 0 ? "?" : "&").append(query[i]).append("=")
                        .append(URLEncoder.encode(String.valueOf(query[i + 1]), "UTF-8"));
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
        return url.toString();
    }

    /**
     * As Url, with the signed-in user's UserID and Token first.
     */
    private static String UserUrl(String path, Object... query) {
        // The user's two pairs fill indexes 0 to 3 and the caller's pairs are copied after them,
        // so UserUrl("FenceDelete", "fenceid", 7) ends in
        // FenceDelete?userid=<UserID>&token=<Token>&fenceid=7.
        Object[] all = new Object[query.length + 4];
        all[0] = "userid";
        all[1] = UserID;
        all[2] = "token";
        all[3] = Token;
        System.arraycopy(query, 0, all, 4, query.length);
        return Url(path, all);
    }

    public static String GetUrlLogin() {
        // Built with Url, not UserUrl: this call carries the stored credentials and push token
        // instead of userid and token.
        return Url("Login", "username", Username, "password", Password, "firebasetoken", Firebase_Client_Token);
    }

    public static String GetUrlSupportInfo() {
        return Url("SupportInfo");
    }

    /**
     * Sent without user id or token, like SupportInfo.
     */
    public static String GetUrlAppVersion(String packageName) {
        return Url("AppVersion", "package", packageName);
    }

    public static String GetUrlOnlineTracking() {
        return UserUrl("OnlineTracking");
    }

    public static String GetUrlVehicleExpire() {
        return UserUrl("VehicleExpire");
    }

    public static String GetUrlTrackingDetail() {
        return UserUrl("TrackingDetail", "vehid", VehID);
    }

    public static String GetUrlVehicleLock(int vehid, int value) {
        return UserUrl("VehicleLock", "vehid", vehid, "value", value);
    }

    /**
     * command: "on" or "off" for the relay, "alarm" for the find-car alarm, "status" to read both.
     */
    public static String GetUrlRelay(int vehid, String command) {
        // One URL for each command; the reply's result, relay and alarm fields are read by
        // RelayCommand.
        return UserUrl("Relay", "vehid", vehid, "command", command);
    }

    public static String GetUrlLastPosition() {
        return UserUrl("LastPosition", "vehid", VehID);
    }

    /**
     * Goes to urlDirections, not urlService; origin and destination are inserted as given, without
     * encoding.
     */
    public static String GetUrlDirections(String origin, String destination) {
        String url = urlDirections + "?origin=" + origin + "&destination=" + destination;
        // Needs thisContext set, for the key string resource.
        return url + "&key=" + thisContext.getString(R.string.google_maps_key_directions);
    }

    public static String GetUrl_GeoCoding(double lat, double lng, int type) {
        // Sent without user id or token.
        return Url("Geocoding", "lat", lat, "lng", lng, "type", type);
    }

    public static String GetUrlReview(String fromdate, String todate) {
        return UserUrl("Review", "vehid", VehID, "fromdate", fromdate, "todate", todate);
    }

    public static String GetUrlReportTotal(String fromdate, String todate) {
        return UserUrl("ReportTotal", "vehid", VehID, "fromdate", fromdate, "todate", todate);
    }

    public static String GetUrlThongKeHanhTrinh(String fromdate, String todate) {
        return UserUrl("ThongKeHanhTrinh", "vehid", VehID, "fromdate", fromdate, "todate", todate);
    }

    public static String GetUrlNotificationCenter(String fromdate, String todate) {
        // Per user, not per vehicle: no vehid is sent.
        return UserUrl("NotificationCenter", "fromdate", fromdate, "todate", todate);
    }

    public static String GetUrlNotificationType() {
        return UserUrl("NotificationType");
    }

    public static String GetUrlSettingSave(String ids) {
        return UserUrl("SettingSave", "ids", ids);
    }

    public static String GetUrlChangePassword(String passwordcur, String passwordnew) {
        return UserUrl("ChangePassword", "passwordcur", passwordcur, "passwordnew", passwordnew);
    }

    public static String GetUrlUserInfor() {
        return UserUrl("UserInfor");
    }

    public static String GetUrlUpdateUserInfor(String fullname, String email, String phone, String mst, String address, String plate) {
        return UserUrl("UpdateUserInfor", "fullname", fullname, "email", email, "phone", phone,
                "mst", mst, "address", address, "plate", plate);
    }

    public static String GetUrl_FenceList() {
        return UserUrl("FenceList");
    }

    public static String GetUrl_FenceUpdate(int fenceid, String name, int type, double lat, double lng, double r,
                                            String list_latlng, int alert_in, int alert_out, int active) {
        // Every fence field is sent on each update, whatever the fence type.
        return UserUrl("FenceUpdate", "fenceid", fenceid, "name", name, "type", type, "lat", lat, "lng", lng,
                "r", r, "list_latlng", list_latlng, "alert_in", alert_in, "alert_out", alert_out, "active", active);
    }

    public static String GetUrl_FenceDelete(int fenceid) {
        return UserUrl("FenceDelete", "fenceid", fenceid);
    }

    public static String GetUrl_GetImage(String fromdate, String todate) {
        return UserUrl("CameraImage", "vehid", VehID, "fromdate", fromdate, "todate", todate);
    }

    /**
     * CameraND10_Live reads the reply's ok, url and msg fields.
     */
    public static String GetUrl_CameraLive() {
        return UserUrl("CameraLive", "vehid", VehID);
    }

    public static String GetUrl_CameraClose() {
        return UserUrl("CameraClose", "vehid", VehID);
    }

    public static String GetUrl_CameraFiles(String fromdate, String todate) {
        return UserUrl("CameraFiles", "vehid", VehID, "fromdate", fromdate, "todate", todate);
    }

    /**
     * Used both to play a recorded file and to download it, so both requests carry the user's id
     * and token.
     */
    public static String GetUrl_CameraFile(String filename) {
        return UserUrl("CameraFile", "vehid", VehID, "filename", filename);
    }

    //endregion

    //region Fragment stack and parameters

    public static void ResetArrFragment() {
        arrFragmentTag.clear();
    }

    public static void AddFragment(String name) {
        arrFragmentTag.add(name);
    }

    public static void RemoveFragment(String name) {
        // Removes the first entry equal to name; a name not in the list changes nothing.
        arrFragmentTag.remove(name);
    }

    /**
     * Top of the stack; "" when empty, so callers can compare without a size check.
     */
    public static String GetFragmentLast() {
        return arrFragmentTag.size() > 0 ? arrFragmentTag.get(arrFragmentTag.size() - 1) : "";
    }

    /**
     * Second from the top; "" with fewer than two tags.
     */
    public static String GetFragmentPrevious() {
        return arrFragmentTag.size() > 1 ? arrFragmentTag.get(arrFragmentTag.size() - 2) : "";
    }

    /**
     * Only assigns the shared fields; no screen is told. ShowListVehiclePopup passes OwnNo as
     * trackerid.
     */
    public static void SetParameterVehicle(int vehid, int delay, String trackerid, String cph, int iconidx) {
        VehID = vehid;
        Delay = delay;
        TrackerID = trackerid;
        Cph = cph;
        IconIdx = iconidx;
    }

    /**
     * Forgets the signed-in user and the selected vehicle.
     */
    public static void ResetParameter() {
        // Firebase_Client_Token, the saved accounts, the support list and the fragment stack stay
        // as they are.
        Username = "";
        Password = "";
        UserID = 0;
        Fullname = "";
        Token = "";
        VehicleRealTime = null;
        lsVehExp = null;
        SetParameterVehicle(0, 10, "", "", 0);
    }

    //endregion

    //region UI helpers

    public static void ShowToast(Context context, String msg) {
        // Long duration for every message shown through here.
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Leaves mPopupWindow set after closing it; the isShowing check lets a second call do nothing.
     */
    public static void DismissPopupWindow() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Puts the drawable, scaled to width x height px, on the left ("DRAWABLE_LEFT") or the right
     * ("DRAWABLE_RIGHT") of the text.
     */
    public static void setDrawableLeftForPreLollipop(TextView view, int drawable, int width, int height, Context context, String position) {
        Drawable d = ContextCompat.getDrawable(context, drawable);
        // setCompoundDrawables uses the bounds as given, so they must be set first or the drawable
        // has no size.
        d.setBounds(0, 0, width, height);
        // Any other position text, not only DRAWABLE_RIGHT, puts the drawable on the right.
        if (position.equals("DRAWABLE_LEFT")) {
            view.setCompoundDrawables(d, null, null, null);
        } else {
            view.setCompoundDrawables(null, null, d, null);
        }
    }

    /**
     * Opens at the date the field shows (dd/MM/yyyy), else today, and writes the pick back in that
     * form.
     */
    public static void showDatePickerDialog(Context context, final TextView tv) {
        Calendar c = Calendar.getInstance();
        try {
            // A blank or malformed field throws here, leaving c at now.
            c.setTime(new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(tv.getText().toString()));
        } catch (Exception ex) {
            ex.getMessage();
        }
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months start at 0, hence month + 1: day 5 with month index 2 gives
                // "05/03/" followed by the four-digit year.
                tv.setText(String.format(Locale.US, "%02d/%02d/%04d", day, month + 1, year));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Opens at the time the field shows (HH:mm), else now, and writes the pick back in that form.
     */
    public static void showTimePickerDialog(Context context, final TextView tv) {
        Calendar c = Calendar.getInstance();
        try {
            // Parsing "HH:mm" alone leaves the date part at the formatter's default day; only hour
            // and minute are read from c below.
            c.setTime(new SimpleDateFormat("HH:mm", Locale.US).parse(tv.getText().toString()));
        } catch (Exception ex) {
            ex.getMessage();
        }
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                // The picker is in 24-hour mode; a 9:05 pick is written as "09:05", a 14:05 pick
                // as "14:05".
                tv.setText(String.format(Locale.US, "%02d:%02d", hour, minute));
            }
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
    }

    public static String GetDateCurrent(String format) {
        // Uses the device's time zone, with US digits whatever the format.
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    /**
     * dd/MM/yyyy as shown on screen to the server's yyyy-MM-dd. Text that is no such date is
     * returned as it is.
     */
    public static String ConvertDateBack(String date) {
        try {
            // The default lenient parsing rolls out-of-range parts over instead of failing:
            // 32/01/YYYY comes out as YYYY-02-01.
            Date d = new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(date);
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
        } catch (Exception ex) {
            return date;
        }
    }

    /**
     * Whole days between the date parts of two "yyyy-MM-dd ..." texts (the time after the date is
     * ignored); 0 when either cannot be read.
     */
    public static int GetDaysBetweenTwoDateStr(String fromDate, String toDate) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // UTC keeps daylight-saving shifts out, so each day is exactly 24 h of milliseconds
            // and the division below comes out whole.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // parse(String) stops once the pattern is matched and does not need the whole text to
            // match; that is how the trailing time is skipped.
            long ms = format.parse(toDate).getTime() - format.parse(fromDate).getTime();
            // Truncating division on date parts: from day 5 10:00 to day 6 09:00 gives 1; a to
            // date before the from date gives a negative count.
            return (int) (ms / (24 * 60 * 60 * 1000L));
        } catch (Exception ex) {
            return 0;
        }
    }

    public static double Round(double value, int digits) {
        // BigDecimal.valueOf uses the double's shortest decimal text, so Round(2.345, 2) is 2.35,
        // not the 2.34 that scaling the exact binary value would give.
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Distance in metres between two points.
     */
    public static double Distance(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        // Android writes the distance into results[0] as a float; it is widened to double on
        // return.
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    /**
     * The digest of the text's UTF-8 bytes in lower-case hex, "" when the algorithm is unknown.
     */
    public static String GetHash256(String text, String algorithm) {
        try {
            // Any algorithm name MessageDigest knows works, whatever the method's name; "SHA-256"
            // gives 64 hex digits.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x of a byte prints its unsigned value, so -1 becomes "ff" and 10 becomes
                // "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    //endregion

    //region Popups

    /**
     * Shows the content in the middle of the parent's window and keeps it in mPopupWindow; a
     * btnClose_popup inside closes it.
     */
    private static void ShowPopup(View content, View parent) {
        // Closing the old popup first keeps mPopupWindow the only one open.
        DismissPopupWindow();
        // Full width, as tall as its content, and focusable so fields inside, such as the filter
        // box, can take typing.
        mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Popups without a btnClose_popup are closed only through DismissPopupWindow or the window
        // itself.
        View close = content.findViewById(R.id.btnClose_popup);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DismissPopupWindow();
                }
            });
        }
        // Centered in the window that holds parent, so parent must already be attached to a
        // window.
        mPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * Saved accounts with a filter box; a pick fills LoginActivity's fields.
     */
    public static void ShowListUserPopup(final Activity activity, View view, String screen) {
        View popupView = activity.getLayoutInflater().inflate(R.layout.popup_listuser, null);
        ListView lv = (ListView) popupView.findViewById(R.id.lvListUser);
        // The adapter's filter writes its result through listUser_adapter.
        listUser_adapter = new ListUser_Adapter(lsUser, activity);
        // listUser_adapter is static, so it outlives the popup and is replaced on the next call.
        lv.setAdapter(listUser_adapter);
        // activity must be a LoginActivity, which the cast inside requires.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                UserItem user = listUser_adapter.getItem(position);
                ((LoginActivity) activity).LoadUserInfo(user.getUsername(), user.getPassword());
                DismissPopupWindow();
            }
        });
        EditText edFilter = (EditText) popupView.findViewById(R.id.edFilter_listuser);
        edFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refilters on every change; an emptied box passes "" to the filter.
                listUser_adapter.getFilter().filter(s.toString());
            }
        });
        ShowPopup(popupView, view);
    }

    /**
     * The user's vehicles from the server. A pick becomes Common's vehicle and is handed to the
     * screen that asked (found by its fragment tag).
     */
    public static void ShowListVehiclePopup(final Activity activity, final View view, final FragmentManager fragmentManager, final String screen) {
        // The reply is fetched on a pool thread; the popup itself is built on the UI thread below.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<VehicleItem> lsVehicle = new ArrayList<VehicleItem>();
                try {
                    // A failed or empty reply makes JSONArray throw; a bad entry stops the loop
                    // with the earlier vehicles kept.
                    JSONArray json = new JSONArray(getDataFromInter(GetUrlOnlineTracking()));
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject jo = json.getJSONObject(i);
                        VehicleItem item = new VehicleItem();
                        item.setVehID(jo.getInt("VehID"));
                        item.setCph(jo.getString("Cph"));
                        item.setOwnNo(jo.getString("OwnNo"));
                        item.setDelay(jo.getInt("Delay"));
                        item.setIconIdx(jo.getInt("IconIdx"));
                        lsVehicle.add(item);
                    }
                } catch (Exception ex) {
                    ex.getMessage();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both no reply and a reply with no vehicles end here, with a toast and no
                        // popup.
                        if (lsVehicle.size() == 0) {
                            ShowToast(activity, activity.getString(R.string.onlinetracking_lsvehicle_empty));
                            return;
                        }
                        // lsCph is built in lsVehicle's order, so a tapped position indexes the
                        // same vehicle in lsVehicle.
                        ArrayList<String> lsCph = new ArrayList<String>();
                        for (VehicleItem item : lsVehicle) {
                            lsCph.add(item.getCph());
                        }
                        View popupView = activity.getLayoutInflater().inflate(R.layout.popup_listvehicle, null);
                        ListView lv = (ListView) popupView.findViewById(R.id.lvListVehicle);
                        lv.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, lsCph));
                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                VehicleItem item = lsVehicle.get(position);
                                // OwnNo becomes TrackerID. The shared fields are set before the
                                // popup closes and the screen is called, and the call below reads
                                // them back.
                                SetParameterVehicle(item.getVehID(), item.getDelay(), item.getOwnNo(), item.getCph(), item.getIconIdx());
                                DismissPopupWindow();
                                // screen picks the fragment by tag; that fragment must be in
                                // fragmentManager under the tag, and any other screen value only
                                // changes the selected vehicle.
                                if (screen.equals("trackingdetail")) {
                                    ((TrackingDetail) fragmentManager.findFragmentByTag("TrackingDetail"))
                                            .TrackingVehicle(VehID, Delay, TrackerID, Cph, IconIdx);
                                } else if (screen.equals("findvehicle")) {
                                    ((FindVehicle) fragmentManager.findFragmentByTag("FindVehicle")).LoadParameter(VehID, Cph);
                                } else if (screen.equals("reporttotal")) {
                                    ((ReportTotal) fragmentManager.findFragmentByTag("ReportTotal")).LoadParameter(VehID, Cph);
                                } else if (screen.equals("thongkehanhtrinh")) {
                                    ((ThongKeHanhTrinh) fragmentManager.findFragmentByTag("ThongKeHanhTrinh")).LoadParameter(VehID, Cph);
                                } else if (screen.equals("review")) {
                                    ((Review) fragmentManager.findFragmentByTag("Review")).LoadParameter(VehID, Cph);
                                }
                            }
                        });
                        ShowPopup(popupView, view);
                    }
                });
            }
        });
    }

    /**
     * The last tracking reply (VehicleRealTime) of the shown vehicle, with its address.
     */
    public static void ShowVehicleInfoPopup(Activity activity, View view, String address) {
        // optString gives "" for a missing key, so with no reply yet the popup shows empty fields
        // rather than failing.
        JSONObject js = VehicleRealTime != null ? VehicleRealTime : new JSONObject();
        View popupView = activity.getLayoutInflater().inflate(R.layout.popup_vehicleinfo, null);
        TextView tvInfo = (TextView) popupView.findViewById(R.id.tvInfo_vehicleinfo);
        // These eight values fill the placeholders of the vehicleinfo string in this order.
        tvInfo.setText(activity.getString(R.string.vehicleinfo, Cph, js.optString("LastTime"),
                js.optString("TrangThaiXe"), js.optString("Engine"), js.optString("QuangDuongDiTrongNgay"),
                js.optString("Latitude"), js.optString("Longitude"), address));
        ShowPopup(popupView, view);
    }

    /**
     * Relay on/off and, when find_alarm_car is 1, the find-car alarm for Common's vehicle. The state
     * is read at once and every 5 s until the popup closes.
     */
    public static void RelayPopup(final Activity activity, View view, FragmentManager fragmentManager, String screen, int find_alarm_car) {
        View popupView = activity.getLayoutInflater().inflate(R.layout.popup_relay, null);
        final TextView tvStatus = (TextView) popupView.findViewById(R.id.tvRelayStatus);
        // Each button's tag must hold its command text, which is cast to String and sent to the
        // server as given.
        View.OnClickListener command_click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelayCommand(activity, tvStatus, (String) v.getTag());
            }
        };
        popupView.findViewById(R.id.btnRelayOn).setOnClickListener(command_click);
        popupView.findViewById(R.id.btnRelayOff).setOnClickListener(command_click);
        Button btnFindCar = (Button) popupView.findViewById(R.id.btnFindCar);
        btnFindCar.setOnClickListener(command_click);
        // GONE takes the button out of the layout unless find_alarm_car is 1.
        btnFindCar.setVisibility(find_alarm_car == 1 ? View.VISIBLE : View.GONE);
        ShowPopup(popupView, view);
        // Set after ShowPopup, which creates the window this listener is attached to; closing the
        // popup by any means stops the polling.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                RemoveRelayTimer();
            }
        });
        // Drops a timer left from an earlier popup so only one polls.
        RemoveRelayTimer();
        relayTimer = new Timer();
        // First poll at once, then every 5000 ms on the timer's own thread; RelayCommand moves the
        // network work to a pool thread in any case.
        relayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                RelayCommand(activity, tvStatus, "status");
            }
        }, 0, 5000);
    }

    private static void RelayCommand(final Activity activity, final TextView tvStatus, final String command) {
        // Runs on a pool thread, since getDataFromInter blocks; tvStatus is touched only inside
        // runOnUiThread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String result = "";
                // A failed reply keeps result "" and leaves the status text as it was.
                int relay = 0, alarm = 0;
                try {
                    JSONObject js = new JSONObject(getDataFromInter(GetUrlRelay(VehID, command)));
                    // Fields are read in order; if result is read but relay or alarm is missing,
                    // result keeps its value and the missing ones stay 0.
                    result = js.getString("result");
                    relay = js.getInt("relay");
                    alarm = js.getInt("alarm");
                } catch (Exception ex) {
                    ex.getMessage();
                }
                // Only an "OK" result updates the status: relay 1 and alarm 1 give the on text, a
                // line break and the alarm text.
                final boolean ok = result.equals("OK");
                final String state = activity.getString(relay == 1 ? R.string.relay_state_on : R.string.relay_state_off)
                        + (alarm == 1 ? "\n" + activity.getString(R.string.relay_alarm_on) : "");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            tvStatus.setText(state);
                        }
                        // Polls stay silent; button commands get a success or an error toast.
                        if (!command.equals("status")) {
                            Toast.makeText(activity, ok ? R.string.relay_command_ok : R.string.relay_command_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Does nothing when no timer exists, so it may run both from the dismiss listener and before a
     * new timer starts.
     */
    public static void RemoveRelayTimer() {
        if (relayTimer != null) {
            relayTimer.cancel();
            // purge drops the cancelled task from the queue; null lets the next popup start a new
            // timer.
            relayTimer.purge();
            relayTimer = null;
        }
    }

    /**
     * The rows of lsVehExp (the first is the header row): plate, expiry date and state.
     */
    public static void ShowListVehicleExpirePopup(Activity activity, View view, FragmentManager fragmentManager, String screen) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        // lsVehExp must be loaded first; a null list throws here.
        for (VehicleExpire item : lsVehExp) {
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("Cph", item.getCph());
            row.put("ExpireDate", item.getExpireDate());
            row.put("Message", item.getMessage());
            rows.add(row);
        }
        View popupView = activity.getLayoutInflater().inflate(R.layout.popup_vehicleexpire, null);
        ListView lv = (ListView) popupView.findViewById(R.id.lvVehicleExpire);
        // The three keys map, in order, to the three TextViews of vehicleexpire_item.
        lv.setAdapter(new SimpleAdapter(activity, rows, R.layout.vehicleexpire_item,
                new String[]{"Cph", "ExpireDate", "Message"},
                new int[]{R.id.tvCph_expire, R.id.tvExpireDate_expire, R.id.tvMessage_expire}));
        ShowPopup(popupView, view);
    }

    /**
     * The company's support branches (lsSupport, loaded at sign-in) over the current screen.
     */
    public static void ShowSupportInfo() {
        // Does nothing until support info has been loaded.
        if (lsSupport == null || lsSupport.size() == 0) {
            return;
        }
        // thisContext must be an Activity here, or the cast fails.
        Activity activity = (Activity) thisContext;
        View popupView = activity.getLayoutInflater().inflate(R.layout.popup_support, null);
        ((TextView) popupView.findViewById(R.id.tvCompany_support)).setText(lsSupport.get(0).getCompanyName());
        ((ListView) popupView.findViewById(R.id.lvSupport)).setAdapter(new Login_Support_Adapter(lsSupport, activity));
        // Anchored to the window's root view, so no caller view is needed.
        ShowPopup(popupView, activity.getWindow().getDecorView());
    }

    /**
     * One camera picture with its time, camera and address.
     */
    public void ShowImagePopup(Activity activity, View view, String time, int camid, double lat, double lng, String url) {
        View popupView = activity.getLayoutInflater().inflate(R.layout.popup_image, null);
        new DownloadImageFromInternet(activity, (ImageView) popupView.findViewById(R.id.img_popup), false).execute(url);
        ((TextView) popupView.findViewById(R.id.tvTime_popup)).setText(time);
        ((TextView) popupView.findViewById(R.id.tvCam_popup)).setText("Cam " + camid);
        new Geocoding((TextView) popupView.findViewById(R.id.tvAddress_popup), "", lat, lng, 0);
        ShowPopup(popupView, view);
    }

    /**
     * Tells the server to close the live stream of Common's vehicle.
     */
    public void CloseRTMP(Activity activity) {
        // The reply is not read, and nothing on screen waits for it.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                getDataFromInter(GetUrl_CameraClose());
            }
        });
    }

    /**
     * Plays Video_Url in the view under a FullScreenMediaController; fullscreen "y" is the
     * full-screen player, whose button leaves full screen.
     */
    public static void PlayVideo(Activity activity, VideoView videoView, String fullscreen) {
        FullScreenMediaController controller = new FullScreenMediaController(activity, activity, videoView, fullscreen);
        // The controller is anchored to the video so its bar sits over it.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // Video_Url must be set before this call, as the camera pages do.
        videoView.setVideoURI(Uri.parse(Video_Url));
        videoView.start();
    }

    //endregion

    //region Map

    /**
     * With toggle, moves to the next type (normal, satellite, hybrid); then applies the current
     * type to the map and names it on the button.
     */
    public static void SetMapType(Button button, GoogleMap map, boolean toggle) {
        if (toggle) {
            // Normal goes to satellite, satellite to hybrid, and hybrid or any other value back to
            // normal.
            MapType = MapType == GoogleMap.MAP_TYPE_NORMAL ? GoogleMap.MAP_TYPE_SATELLITE
                    : MapType == GoogleMap.MAP_TYPE_SATELLITE ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL;
        }
        // With toggle false the stored type is only reapplied, for example to a freshly created
        // map.
        map.setMapType(MapType);
        button.setText(MapType == GoogleMap.MAP_TYPE_NORMAL ? R.string.maptype_normal
                : MapType == GoogleMap.MAP_TYPE_SATELLITE ? R.string.maptype_satellite : R.string.maptype_hybrid);
    }

    /**
     * Slides the marker in a straight line from one point to the other over ms milliseconds.
     */
    public static void animatedMarker(final LatLng from, final LatLng to, final Marker marker, int ms) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(ms);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Linear in latitude and longitude: at fraction 0.5 a move from (10, 20) to (12,
                // 24) sits at (11, 22).
                float f = animation.getAnimatedFraction();
                marker.setPosition(new LatLng(from.latitude + (to.latitude - from.latitude) * f,
                        from.longitude + (to.longitude - from.longitude) * f));
            }
        });
        animator.start();
    }

    /**
     * Id of the car icon "car{iconIdx}_{running + heading}", heading 0-7 in 45 degree steps from
     * north; 0 when there is no such resource.
     */
    public static int GetCarID(Context context, String defType, int running, int angle, int iconIdx) {
        // Adding 22 centres each 45-degree sector on its direction: angle 337 gives 359 / 45 = 7,
        // 338 gives 360 % 360 = 0, and 100 gives 122 / 45 = 2.
        int heading = ((angle + 22) % 360) / 45;
        // The name adds running to heading, so iconIdx 3, running 0, angle 100 asks for "car3_2";
        // getIdentifier returns 0 when that resource is missing.
        return context.getResources().getIdentifier("car" + iconIdx + "_" + (running + heading), defType, context.getPackageName());
    }

    //endregion
}
