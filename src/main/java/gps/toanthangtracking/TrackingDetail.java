/*
 * Shows one tracked vehicle on a Google map and keeps its position, status texts and action
 * buttons current by polling a server. Once the map is ready, TrackingTimer starts a Timer that
 * runs GetData every Delay seconds. GetData launches LoadData, whose result handler parses the
 * JSON reply, fills the info views, shows or hides buttons and places, jumps or animates the
 * vehicle marker. The vehicle's parameters are kept both in fields here and in static Common
 * fields, so a fragment created without arguments resumes the last vehicle. onStop and the destroy
 * callbacks cancel the timer, onResume restarts it once the map exists, and TrackingVehicle
 * switches to another vehicle and restarts polling at once.
 */
package gps.toanthangtracking;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class TrackingDetail extends Fragment implements OnMapReadyCallback {
    /**
     * Stays null until onMapReady, and is set back to null when the view or the fragment is
     * destroyed; onResume checks it to decide whether polling may restart.
     */
    protected GoogleMap mMap;
    private SupportMapFragment mapFragment;
    /**
     * Polling timer; at most one is kept, because TrackingTimer cancels any earlier one before it
     * creates a new timer, and onStop and the destroy callbacks cancel it and set it back to null.
     */
    private Timer myTimer;
    private Geocoder geocoder;
    private Marker currentMarker = null;
    /**
     * Selected vehicle; VehID_Cur holds the vehicle of the last processed response, and LoadData
     * compares the two to choose between jumping and animating the marker.
     */
    private int VehID = 0;
    private int VehID_Cur = 0;
    private String TrackerID = "";
    private String Cph = "";
    /**
     * Seconds between polls; TrackingTimer multiplies it by 1000, so the default 10 gives one
     * request every 10000 ms.
     */
    private int Delay = 10;
    private int IconIdx = 0;
    private double latitude = 0;
    /**
     * latitude_cur and longitude_cur hold the last point drawn for the marker; they start at 0,
     * which LoadData never accepts as a fix, so the first valid fix always counts as a move.
     */
    private double latitude_cur = 0;
    private double longitude = 0;
    private double longitude_cur = 0;
    private LatLng myLocation = null;
    LocationManager locationManager;
    private int Angle = 0;
    private String IconURL = "";
    private String address = "";
    /**
     * Duration in milliseconds passed to Common.animatedMarker when the same vehicle moves between
     * polls.
     */
    private int animateDelay = 3000;
    /**
     * Status text from the last OK response; relay_click compares it against one fixed text before
     * it opens the relay popup.
     */
    private String TrangThaiXe = "";

    /**
     * While false, the next phone location fix recenters the camera; SetMyLocation sets it back to
     * false for each press of the location button.
     */
    private boolean myLocationEnable = false;
    /**
     * Read from each OK response and passed on to the relay popup unchanged.
     */
    private int find_alarm_car = 0;

    /**
     * Lock state: -1 means not yet read, and the first OK response replaces it with the server's
     * value. After that, only a confirmed toggle changes it, until TrackingVehicle resets it to
     * -1.
     */
    private int vehiclelock = -1;
    /**
     * Set from each OK response; zero hides the lock button and any other value shows it.
     */
    private int use_vehcile_lock = 0;

    private String resultVehicleLock = "";
    /**
     * Set from each OK response; zero hides the camera button, any other value shows it.
     */
    private int CameraND10 = 0;

    private PopupWindow mPopupWindow;
    private View customView;

    /**
     * Traffic layer state: 0 off, 1 on; btnTraffic_click flips it.
     */
    private int TrafficeType = 0;

    private DrawerLayout drawer;

    //hieu ung
    private static Animator animator;

    /**
     * Hands the current vehicle's fields to MainActivity.ReView through Common.thisContext; if the
     * cast or the call throws, the click does nothing.
     */
    private View.OnClickListener Review_click = new View.OnClickListener() {
        public void onClick(View v) {
            try
            {
                MainActivity mainActivity = (MainActivity) Common.thisContext;
                mainActivity.ReView(VehID, TrackerID, Cph, IconIdx);
            }
            catch (Exception ex)
            {}
        }
    };

    /**
     * Opens the vehicle info popup with an address taken from Common.hash_Address when one is
     * stored for the current position.
     */
    private View.OnClickListener Detail_click = new View.OnClickListener() {
        public void onClick(View v) {
            // Key is both coordinates joined by an underscore through String.valueOf, so latitude
            // 21.5 and longitude 105.8 give "21.5_105.8". It matches only a stored key built with
            // the same text form; with no match the popup gets an empty address.
            String latlon = String.valueOf(latitude) + "_" + String.valueOf(longitude);
            String ads = "";
            if (Common.hash_Address.containsKey(latlon) == true) {
                ads = Common.hash_Address.get(latlon);
            }

            Common.ShowVehicleInfoPopup(getActivity(), getView(), ads);
        }
    };

    /**
     * Opens the vehicle list popup, tagged "trackingdetail" so Common knows which screen asked for
     * it.
     */
    private View.OnClickListener listcar_click = new View.OnClickListener() {
        public void onClick(View v) {
            Common.ShowListVehiclePopup(getActivity(), getView(), getActivity().getSupportFragmentManager(), "trackingdetail");
        }
    };

    private View.OnClickListener myLocation_click = new View.OnClickListener() {
        public void onClick(View v) {
            SetMyLocation();
        }
    };

    /**
     * Button and map are handed to Common.SetMapType, the true argument differing from the false
     * that onMapReady passes.
     */
    private View.OnClickListener maptype_click = new View.OnClickListener() {
        public void onClick(View v) {
            Button btnMapType = (Button)getView().findViewById(R.id.btnMapType_detail);
            Common.SetMapType(btnMapType, mMap, true);
        }
    };

    /**
     * Turns the traffic layer on or off. The button background shows the drawable for the opposite
     * action, so traffic_off is shown while traffic is on.
     */
    private View.OnClickListener btnTraffic_click = new View.OnClickListener() {
        public void onClick(View v) {
            Button btnTraffic = (Button)getView().findViewById(R.id.btnTraffic);
            if (TrafficeType == 0) {
                mMap.setTrafficEnabled(true);
                btnTraffic.setBackgroundResource(R.drawable.traffic_off);
                TrafficeType = 1;
            } else {
                mMap.setTrafficEnabled(false);
                btnTraffic.setBackgroundResource(R.drawable.traffic_on);
                TrafficeType = 0;
            }
        }
    };

    /**
     * Opens the relay popup with the last find_alarm_car value, unless the vehicle status blocks
     * it or a Common popup is already open.
     */
    private View.OnClickListener relay_click = new View.OnClickListener() {
        public void onClick(View v) {
            // TrangThaiXe is only set by an OK response, so before the first one it is empty and
            // this check passes.
            if (TrangThaiXe.equals("Mất tín hiệu")) {
                Toast.makeText(getActivity(), R.string.trackingdetail_relay_notactive,Toast.LENGTH_LONG).show();
                return;
            }
            // Skipping the call while Common.mPopupWindow is showing means repeated taps never
            // open a second relay popup.
            if (Common.mPopupWindow == null || !Common.mPopupWindow.isShowing()) {
                Common.RelayPopup(getActivity(), getView(), getActivity().getSupportFragmentManager(), "trackingdetail", find_alarm_car);
            }
        }
    };

    /**
     * Asks the server to flip the lock state off the UI thread, then reports the answer on the UI
     * thread. The local state changes only when the server replies "OK".
     */
    private View.OnClickListener lock_unlock_click = new View.OnClickListener() {
        public void onClick(View v) {
            final Activity activity = getActivity();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Each toggle waits for its own answer.
                    resultVehicleLock = "";
                    try
                    {
                        // Requests the opposite of the known state. Any state other than 1,
                        // including the unread -1, asks for 1 (locked).
                        int newvalue = vehiclelock == 1 ? 0 : 1;
                        String url = Common.GetUrlVehicleLock(VehID, newvalue);
                        String dt = Common.getDataFromInter(url);
                        // A null reply or a reply without "result" leaves resultVehicleLock empty,
                        // which the UI step treats as a failure.
                        if (dt != null) {
                            JSONObject parobj = new JSONObject(dt);
                            resultVehicleLock = parobj.getString("result");
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.getMessage();
                    }
                    // The Activity was captured on the UI thread before the background work,
                    // because getActivity may no longer return it once the fragment is detached.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Leaving the screen during the request drops the answer without
                            // changing vehiclelock.
                            if (getView() == null) {
                                return;
                            }
                            // Example: with vehiclelock 1 the request asked for 0; on "OK"
                            // vehiclelock becomes 0, the unlock toast shows and the button
                            // switches to the vehicle_lock drawable.
                            if (resultVehicleLock.equals("OK")) {
                                vehiclelock = vehiclelock == 1 ? 0 : 1;

                                Button btnvehicle_lock = (Button)getView().findViewById(R.id.btnvehicle_lock);
                                if (vehiclelock == 1) {
                                    Toast.makeText(getActivity(), R.string.vehicle_lock,Toast.LENGTH_LONG).show();
                                    btnvehicle_lock.setBackground(getResources().getDrawable(R.drawable.vehicle_unlock));
                                }
                                else {
                                    Toast.makeText(getActivity(), R.string.vehicle_unlock,Toast.LENGTH_LONG).show();
                                    btnvehicle_lock.setBackground(getResources().getDrawable(R.drawable.vehicle_lock));
                                }
                            } else {
                                // On failure vehiclelock still holds the old state, so 0 means a
                                // lock attempt failed and any other value means an unlock attempt
                                // failed.
                                if (vehiclelock == 0) {
                                    Toast.makeText(getActivity(), R.string.vehicle_lock_error,Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getActivity(), R.string.vehicle_unlock_error,Toast.LENGTH_LONG).show();
                                }

                            }

                        }
                    });
                }
            });
        }
    };

    /**
     * Opens the camera screen through MainActivity; unlike Review_click, this handler has no try
     * block.
     */
    private View.OnClickListener camera_click = new View.OnClickListener() {
        public void onClick(View v) {
            MainActivity mainActivity = (MainActivity) Common.thisContext;
            mainActivity.Camera();
        }
    };

    /**
     * Opens a route from the phone's position to the vehicle's last position in the maps app, or
     * in any handler of the link.
     */
    private View.OnClickListener direction_click = new View.OnClickListener() {
        public void onClick(View v) {
            try
            {
                // Refreshes myLocation from the GPS provider's last fix; with no fix, or without
                // permission, the value from the map's location listener stays in use.
                getMyLocation();
                // Only positive coordinates count as a vehicle fix, so 0 before the first
                // response, or any negative value, shows the unable-to-locate toast.
                if (latitude > 0 && longitude > 0)
                {
                    if (myLocation != null) {
                        // Path form is /dir/<origin>/<destination>: the phone first, then the
                        // vehicle.
                        Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/dir/" + myLocation.latitude + "," + myLocation.longitude + "/" + latitude + "," + longitude);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        // When the maps app cannot handle the intent, the package restriction is
                        // dropped so any app that can view the link may open it. If none can,
                        // startActivity throws and the catch shows the message.
                        if (mapIntent.resolveActivity(getActivity().getPackageManager()) == null) {
                            mapIntent.setPackage(null);
                        }
                        startActivity(mapIntent);
                    }
                    else{
                        Toast.makeText(getActivity(), R.string.trackingdetail_unable_to_locate_phone,Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.trackingdetail_unable_to_locate,Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception ex)
            {
                Toast.makeText(getActivity(), ex.getMessage(),Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Shows the vehicle's last position in an external map app, with the same positive-coordinate
     * check and package fallback as direction_click.
     */
    private View.OnClickListener mylocationonmap_click = new View.OnClickListener() {
        public void onClick(View v) {
            try
            {
                if (latitude > 0 && longitude > 0)
                {
                    // The geo URI centers the map at zoom 17 and its q part drops a pin on the
                    // same point.
                    Uri gmmIntentUri = Uri.parse("geo:" + latitude + "," + longitude + "?z=17&q=" + latitude + "," + longitude);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    if (mapIntent.resolveActivity(getActivity().getPackageManager()) == null) {
                        mapIntent.setPackage(null);
                    }
                    startActivity(mapIntent);
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.trackingdetail_unable_to_locate,Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception ex)
            {
                Toast.makeText(getActivity(), ex.getMessage(),Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Opens the street view scheme at the vehicle's position, falling back to any handler like the
     * other external map actions.
     */
    private View.OnClickListener ImageLocationOnGoogle_click = new View.OnClickListener() {
        public void onClick(View v) {
            try
            {
                if (latitude > 0 && longitude > 0)
                {
                    Uri gmmIntentUri = Uri.parse("google.streetview:cbll=" + latitude + "," + longitude);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    if (mapIntent.resolveActivity(getActivity().getPackageManager()) == null) {
                        mapIntent.setPackage(null);
                    }
                    startActivity(mapIntent);
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.trackingdetail_unable_to_locate,Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception ex)
            {
                Toast.makeText(getActivity(), ex.getMessage(),Toast.LENGTH_LONG).show();
            }
        }
    };

    public TrackingDetail() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Loads the vehicle parameters, inflates the layout and attaches or reuses the child map
     * fragment. Any exception returns null, so no view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            Common.thisContext = container.getContext();

            // With arguments the fragment stores them in Common, so a later instance created
            // without arguments reads the same vehicle back in the else branch.
            if (getArguments() != null) {
                VehID = getArguments().getInt("VehID");
                Delay = getArguments().getInt("Delay");
                TrackerID = getArguments().getString("TrackerID");
                Cph = getArguments().getString("Cph");
                IconIdx = getArguments().getInt("IconIdx");

                Common.SetParameterVehicle(VehID, Delay, TrackerID, Cph, IconIdx);
            } else {
                VehID = Common.VehID;
                Delay = Common.Delay;
                TrackerID = Common.TrackerID;
                Cph = Common.Cph;
                IconIdx = Common.IconIdx;
            }

            View rootView = inflater.inflate(R.layout.fragment_tracking_detail, container, false);

            // A restored child map fragment is reused; a new one is created only when none exists
            // under R.id.map.
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

            if (mapFragment == null) {
                mapFragment = SupportMapFragment.newInstance();

                getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
            }
            // onMapReady, and with it the polling timer, is wired up for a new or a restored map
            // fragment.
            mapFragment.getMapAsync(this);

            return rootView;
        }
        catch (Exception ex)
        {
            ex.getMessage();
            return null;
        }
    }


    /**
     * Attaches the click listeners to the buttons, then registers this screen as the current one
     * in Common and closes any open Common popup.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btnReview = (Button)view.findViewById(R.id.btnReview_detail);
        btnReview.setOnClickListener(Review_click);

        Button btnDetail = (Button)view.findViewById(R.id.btnDetail_detail);
        btnDetail.setOnClickListener(Detail_click);

        Button btnListCar = (Button)view.findViewById(R.id.btnListCar_detail);
        btnListCar.setOnClickListener(listcar_click);

        Button btnMapType = (Button)view.findViewById(R.id.btnMapType_detail);
        btnMapType.setOnClickListener(maptype_click);

        Button btnMyLocation = (Button)view.findViewById(R.id.btnMyLocation_detail);
        btnMyLocation.setOnClickListener(myLocation_click);

        Button btnRelay = (Button)view.findViewById(R.id.btnRelay_detail);
        btnRelay.setOnClickListener(relay_click);

        Button btnvehicle_lock = (Button)view.findViewById(R.id.btnvehicle_lock);
        btnvehicle_lock.setOnClickListener(lock_unlock_click);

        Button btnvehicle_camera = (Button)view.findViewById(R.id.btnvehicle_camera);
        btnvehicle_camera.setOnClickListener(camera_click);

        Button btnDirection_detail = (Button)view.findViewById(R.id.btnDirection_detail);
        btnDirection_detail.setOnClickListener(direction_click);

        Button btnMylocationOnMap = (Button)view.findViewById(R.id.btnMylocationOnMap_detail);
        btnMylocationOnMap.setOnClickListener(mylocationonmap_click);

        Button btnViewImageLocationInGoogle = (Button)view.findViewById(R.id.btnViewImageLocationInGoogle);
        btnViewImageLocationInGoogle.setOnClickListener(ImageLocationOnGoogle_click);


        Button btnTraffic = (Button)view.findViewById(R.id.btnTraffic);
        btnTraffic.setOnClickListener(btnTraffic_click);


        // Common.viewCurrent gets the view that onCreateView returned, since the fragment already
        // holds it when onViewCreated runs.
        Common.framelayout_current = "trackingdetail";
        Common.viewCurrent = getView();
        Common.DismissPopupWindow();
    }


    /**
     * Keeps the map, applies the map type, places a fixed starting marker and camera, installs the
     * phone-location listener and starts polling.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        Button btnMapType = (Button)getView().findViewById(R.id.btnMapType_detail);
        Common.SetMapType(btnMapType, mMap, false);

        // Fixed starting view that is shown until the first vehicle fix moves the camera; this
        // marker is separate from currentMarker.
        LatLng ho_hoan_kiem = new LatLng(21.027797, 105.852305);
        mMap.addMarker(new MarkerOptions().position(ho_hoan_kiem).title("Hồ Hoàn Kiếm"));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ho_hoan_kiem, 15));

        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                myLocation = new LatLng(location.getLatitude(), location.getLongitude());

                // Center on the phone's position only once after it is requested
                if (myLocationEnable == false) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 14), 2000, null);
                    myLocationEnable = true;
                }
            }
        });

        // The two overlay layouts are brought to the front so they are drawn above the map inside
        // the same parent.
        final LinearLayout ll_f_detail = getView().findViewById(R.id.ll_f_detail);
        ll_f_detail.bringToFront();
        final LinearLayout ll_fl_detail = getView().findViewById(R.id.ll_fl_detail);
        ll_fl_detail.bringToFront();

        geocoder = new Geocoder(getView().getContext(), Locale.getDefault());

        // Polling starts only here, after mMap is set, because LoadData draws on mMap.
        TrackingTimer();
    }

    /**
     * Replaces any running poll timer with a new one that calls GetData at once and then every
     * Delay seconds. Exceptions are swallowed.
     */
    private void TrackingTimer()
    {
        try
        {
            // Cancelling and purging the old timer first keeps only one poll loop running when the
            // vehicle changes or the screen resumes.
            if (myTimer != null) {
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }

            // Timer.schedule rejects a period of zero or less by throwing. The catch swallows
            // that, so a Delay of 0 leaves a new timer with nothing scheduled.
            int delayCall = 1000 * Delay;

            // schedule task
            myTimer = new Timer();
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    GetData();
                }

            }, 0, delayCall);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Fetches one tracking detail response in the background and applies it to the views, fields
     * and marker on the UI thread.
     */
    private class LoadData extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * params[0] is the URL built by Common.GetUrlTrackingDetail; the raw text, or null, is
         * handed to onPostExecute.
         */
        protected  String doInBackground(String...params){
            return Common.getDataFromInter(params[0]);
        }

        protected void onPostExecute(String result) {
            // A null response, or one after the screen was left, leaves every view and field
            // unchanged.
            if (result != null && getView() != null) {
                try {
                    JSONObject parobj = new JSONObject(result);
                    // The parsed response is shared through Common before the status check, so
                    // other code sees it even when Status is not OK.
                    Common.VehicleRealTime = parobj;
                    final TextView txtCph_detail = (TextView)getView().findViewById(R.id.txtCph_detail);
                    // The plate text is shown for every parsed response, even one whose status is
                    // not OK.
                    txtCph_detail.setText(Cph);

                    // Each getString, getInt and getDouble throws JSONException on a missing key.
                    // That ends the update, keeps the changes already made and skips the VehID_Cur
                    // update.
                    String status = parobj.getString("Status");
                    if (status.equals("OK")) {
                        final TextView txtLastTime_detail = (TextView)getView().findViewById(R.id.txtLastTime_detail);
                        txtLastTime_detail.setText(parobj.getString("LastTime"));

                        final TextView txtStatus_detail = (TextView)getView().findViewById(R.id.txtStatus_detail);
                        TrangThaiXe = parobj.getString("TrangThaiXe");
                        txtStatus_detail.setText(TrangThaiXe);

                        final TextView txtDongco_detail = (TextView)getView().findViewById(R.id.txtDongco_detail);
                        txtDongco_detail.setText(parobj.getString("Engine"));

                        final TextView txtQuangDuong_detail = (TextView)getView().findViewById(R.id.txtQuangDuong_detail);
                        txtQuangDuong_detail.setText(parobj.getString("QuangDuongDiTrongNgay"));

                        // Position, angle and icon URL are stored in fields, so the click handlers
                        // use the last reported position even when it is not drawn.
                        latitude = parobj.getDouble("Latitude");
                        longitude = parobj.getDouble("Longitude");
                        Angle = parobj.getInt("Angle");
                        IconURL = parobj.getString("IconURL");

                        // Zero hides the relay button and any other value shows it.
                        int relay = parobj.getInt("relay");
                        find_alarm_car = parobj.getInt("find_alarm_car");

                        CameraND10 = parobj.getInt("CameraND10");

                        final Button btnRelay = (Button)getView().findViewById(R.id.btnRelay_detail);
                        if (relay == 0) {
                            btnRelay.setVisibility(View.GONE);
                        } else {
                            btnRelay.setVisibility(View.VISIBLE);
                        }

                        final Button btnvehicle_camera = (Button)getView().findViewById(R.id.btnvehicle_camera);
                        if (CameraND10 == 0) {
                            btnvehicle_camera.setVisibility(View.GONE);
                        } else {
                            btnvehicle_camera.setVisibility(View.VISIBLE);
                        }

                        int isRunning = parobj.getInt("isRunning");
                        // Any positive isRunning becomes 10 and anything else 0; for example
                        // isRunning 3 gives 10. This value is passed to Common.GetCarID with the
                        // angle.
                        int running = (isRunning > 0 ? 10 : 0);
                        Common.GetCarID(Common.thisContext, "drawable", running, Angle, Common.IconIdx);
                        if (latitude > 0 && longitude > 0) {
                            // A change in latitude or longitude from the last drawn point counts as
                            // a move. The same point falls to the else branch, which only refreshes
                            // the title and icon.
                            if (latitude != latitude_cur || longitude != longitude_cur) {
                                LatLng latLng = new LatLng(latitude, longitude);
                                LatLng pre = new LatLng(latitude_cur, longitude_cur);
                                // First fix: the marker is created centered on its point, its icon
                                // loads from IconURL, and the camera jumps to it at zoom 15.
                                if (currentMarker == null) {
                                    MarkerOptions markerOptions = new MarkerOptions();
                                    markerOptions.position(latLng);
                                    markerOptions.title(Cph);
                                    markerOptions.anchor(0.5f, 0.5f);
                                    currentMarker = mMap.addMarker(markerOptions);
                                    new CreateIconOfMarkerFromUrl(currentMarker).execute(IconURL);

                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                                } else {
                                    new CreateIconOfMarkerFromUrl(currentMarker).execute(IconURL);
                                    // Jump straight to a newly selected vehicle, animate the same one
                                    if (VehID != VehID_Cur) {
                                        currentMarker.setPosition(latLng);
                                        currentMarker.setTitle(Cph);
                                        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                                    } else {
                                        // Same vehicle: the marker moves from the last drawn point
                                        // to the new one over animateDelay (3000 ms).
                                        Common.animatedMarker(pre, latLng, currentMarker, animateDelay);
                                    }
                                }
                                // In each of the three cases the info window is shown and the
                                // camera then pans to the new point over 2000 ms.
                                currentMarker.showInfoWindow();

                                mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng), 2000, null);
                                // The drawn point is saved only after a move, so the next response
                                // is compared with it.
                                latitude_cur = latitude;
                                longitude_cur = longitude;
                            } else {
                                // Only reached after the first move has created currentMarker,
                                // because latitude_cur starts at 0 and only positive fixes get
                                // this far.
                                currentMarker.setTitle(Cph);
                                new CreateIconOfMarkerFromUrl(currentMarker).execute(IconURL);
                            }
                        }

                        TextView txtAddress_detail = (TextView)getView().findViewById(R.id.txtAddress_detail);
                        // Runs for every OK response with the current coordinates, including 0
                        // when no positive fix has arrived.
                        new Geocoding(txtAddress_detail, "", latitude, longitude, 0);

                        use_vehcile_lock = parobj.getInt("use_vehcile_lock");
                        Button btnvehicle_lock = (Button)getView().findViewById(R.id.btnvehicle_lock);
                        if (use_vehcile_lock == 0) {
                            btnvehicle_lock.setVisibility(View.GONE);
                        } else {
                            btnvehicle_lock.setVisibility(View.VISIBLE);
                        }

                        // Lock state is read from the server only the first time
                        if (vehiclelock == -1) {
                            vehiclelock = parobj.getInt("vehiclelock");
                            if (vehiclelock == 1) {
                                btnvehicle_lock.setBackground(getResources().getDrawable(R.drawable.vehicle_unlock));
                            } else {
                                btnvehicle_lock.setBackground(getResources().getDrawable(R.drawable.vehicle_lock));
                            }

                        }

                    }
                    // Runs for any response that parsed without an exception, whatever its status,
                    // so the next move of the same vehicle animates.
                    VehID_Cur = VehID;
                } catch (JSONException e) {
                }
            }

        }
    }

    /**
     * One poll: called from the timer's thread, it starts a LoadData for the selected vehicle's
     * detail URL.
     */
    private void GetData()
    {
        new LoadData().execute(Common.GetUrlTrackingDetail());
    }

    /**
     * Downloads an image, scales it to 100 by 100 pixels into Common.bitmap, and sets it as the
     * marker's icon on the UI thread.
     */
    public static void setIconForMarker(final String iconURL, final Marker marker, final Activity context) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed download or decode leaves Common.bitmap as it was, and the UI step
                    // then uses whatever value it holds.
                    Common.bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(new URL(iconURL).openConnection().getInputStream()), 100, 100, false);
                } catch (Exception e) {
                    e.getMessage();
                }
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        // The icon is set only when both the bitmap and the marker are non-null;
                        // otherwise the marker keeps its icon.
                        if (Common.bitmap != null && marker != null) {
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(Common.bitmap));
                        }
                    }
                });
            }
        });
    }



    //// Hiệu ứng
    private void Resize(final int heightTblInfo)
    {
        final FrameLayout layout = (FrameLayout)getView().findViewById(R.id.TrackingDetail);
        final LinearLayout layouttblinfo = (LinearLayout)getView().findViewById(R.id.tblInfo);
        // The listener stays registered, so ResizeTableInfo runs again after each global layout
        // pass of the frame.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                ResizeTableInfo(getView(), layout, layouttblinfo, heightTblInfo);
            }
        });
    }

    /**
     * Splits the frame's height between the map area and the info table. The table keeps its
     * measured height and the map gets the rest; for example a 1200 px frame with a 300 px table
     * gives the map 900 px.
     */
    private void ResizeTableInfo(View view, FrameLayout layout, LinearLayout linearLayout, int height)
    {
        try
        {
            int ht = linearLayout.getHeight();
            double htOld = layout.getHeight();

            double per = Common.Round(height / htOld, 2);

            LinearLayout lnMapInfo = (LinearLayout)view.findViewById(R.id.mapInfo);
            lnMapInfo.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(htOld - ht)));

            LinearLayout tblInfo = (LinearLayout)view.findViewById(R.id.tblInfo);
            tblInfo.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ht));
        }
        catch (Exception ex)
        {
        }
    }

    //================================================================================
    // Location Permission
    // ================================================================================
    private boolean checkPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Request code 123 is the one that onRequestPermissionsResult checks.
     */
    private void askPermission() {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                123);
    }

    /**
     * When a result for code 123 arrives and the first permission was granted, the phone-location
     * layer is switched off and on again, with the built-in location button hidden.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 123: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkPermission()) {
                        mMap.setMyLocationEnabled(false);
                        mMap.setMyLocationEnabled(true);
                        // The built-in button is hidden; this screen's own location button calls
                        // SetMyLocation instead.
                        mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    }
                }
                break;
            }
        }
    }

    /**
     * Switches the screen to another vehicle: it stores the new parameters here and in Common,
     * then restarts polling so a request goes out at once.
     */
    public void TrackingVehicle(final int vehid, final int delay, final String trackerid, final String cph, int iconidx)
    {
        try
        {
            VehID = vehid;
            Delay = delay;
            TrackerID = trackerid;
            Cph = cph;
            IconIdx = iconidx;
            // the new vehicle's lock state comes with its first response
            vehiclelock = -1;
            Common.SetParameterVehicle(vehid, delay, trackerid, cph, iconidx);
            // VehID now differs from VehID_Cur, so the next move makes the marker jump to the new
            // vehicle instead of animating from the old one.
            TrackingTimer();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Re-arms the one-time recentering and turns on the map's phone-location layer, or requests
     * location permission when it is missing.
     */
    private void SetMyLocation()
    {
        try
        {
            myLocationEnable = false;
            if (checkPermission()) {
                mMap.setMyLocationEnabled(false);
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
            } else {
                askPermission();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Updates myLocation from the GPS provider's last known fix only; with no fix the earlier
     * value stays, and without permission it asks for it.
     */
    private void getMyLocation()
    {
        try
        {
            if (checkPermission()) {
                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                }

            } else {
                askPermission();
            }
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        try
        {
            // Polling is restarted only if onStop cancelled it, and only once the map exists
            // (onMapReady starts the first one). An active timer is left as it is.
            if (myTimer == null && mMap != null)
            {
                TrackingTimer();
            }
        }
        catch (Exception ex)
        {

        }

    }

    @Override
    public void onDetach() {
        super.onDetach();


    }

    /**
     * Stops polling and Common's relay timer while the screen is not visible; onResume can start
     * polling again because myTimer is back to null.
     */
    @Override
    public void onStop() {
        super.onStop();
        try
        {
            if (myTimer != null) {
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }

            Common.RemoveRelayTimer();
        }
        catch (Exception ex)
        {

        }


    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Clears the map, removes any map fragment found under R.id.map in the activity's fragment
     * manager, and stops both timers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // All steps share one try, so an exception in an early step skips the later ones.
        try
        {
            mMap.clear();
            mMap = null;

            SupportMapFragment f = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
            if (f != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(f).commit();
            }

            if (myTimer != null) {
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }

            Common.RemoveRelayTimer();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Does the same cleanup as onDestroy when only the view goes away, so the map is released and
     * both timers stop before any new view is created.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try
        {
            mMap.clear();
            mMap = null;

            Fragment fragment = (getActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.map));
            if (fragment != null) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }

            if (myTimer != null) {
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }

            Common.RemoveRelayTimer();
        }
        catch (Exception ex)
        {

        }

    }
}
