/*
 * Shows a vehicle's recorded path for a chosen span on a Google map and plays it back.
 * onCreateView picks the vehicle from the arguments or from Common and requests the map
 * asynchronously, and onViewCreated fills the span with today from 00:00 to 23:59. The search
 * button builds the two date-time strings, and LoadRoute fetches the points, draws the line and
 * markers and starts replayStep. replayStep moves vehicleMarker one point per stepDelay through
 * the Handler until the last point is reached. StopReplay runs before each new route and when the
 * view is destroyed, so no pending step fires on a cleared map.
 */
package gps.toanthangtracking;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replays one vehicle's route between two dates and times: the route is drawn as a line with
 * start and end markers, and a vehicle marker moves along it point by point.
 */
public class Review extends Fragment implements OnMapReadyCallback {
    /**
     * Set in onMapReady; the route drawing uses it, so the map must be ready before a route reply
     * is handled.
     */
    protected GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private int VehID = 0;
    private String TrackerID = "";
    private String Cph = "";
    private int IconIdx = 0;
    /**
     * Points of the last route in reply order; a load replaces the list instead of clearing it.
     */
    private ArrayList<LatLng> lsPoint = new ArrayList<LatLng>();
    private Marker vehicleMarker = null;
    /**
     * Index of the point the vehicle marker stands on; each step slides it to the next one over
     * stepDelay ms.
     */
    private int replayIndex = 0;
    /**
     * Milliseconds per replay step, used both as the Handler delay and as the marker animation's
     * length, so each slide ends as the next one is posted.
     */
    private int stepDelay = 1000;
    /**
     * Bound to the looper of the thread that constructs the fragment, and replayStep runs on that
     * looper.
     */
    private Handler handler = new Handler();
    ProgressDialog progressBar;

    public Review() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Common.thisContext = container.getContext();

        // As TrackingDetail: arguments first, pushed into Common; otherwise Common's vehicle.
        if (getArguments() != null) {
            VehID = getArguments().getInt("VehID");
            TrackerID = getArguments().getString("TrackerID");
            Cph = getArguments().getString("Cph");
            IconIdx = getArguments().getInt("IconIdx");

            // Makes this vehicle Common's current one while keeping Common.Delay as it is, so
            // search_click and other screens see it.
            Common.SetParameterVehicle(VehID, Common.Delay, TrackerID, Cph, IconIdx);
        } else {
            VehID = Common.VehID;
            TrackerID = Common.TrackerID;
            Cph = Common.Cph;
            IconIdx = Common.IconIdx;
        }

        View view = inflater.inflate(R.layout.fragment_review, container, false);

        // Reuses a map fragment the child manager already holds and only makes and adds a new one
        // when none is found.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_review);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.map_review, mapFragment).commit();
        }
        // onMapReady is called later, so mMap stays null until then.
        mapFragment.getMapAsync(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView car = view.findViewById(R.id.tvcph_review);
        car.setOnClickListener(Car_click);
        TextView fromdate = view.findViewById(R.id.tvfromdate_review);
        fromdate.setOnClickListener(date_click);
        TextView fromTime = view.findViewById(R.id.tvfromtime_review);
        fromTime.setOnClickListener(time_click);
        TextView todate = view.findViewById(R.id.tvtodate_review);
        todate.setOnClickListener(date_click);
        TextView toTime = view.findViewById(R.id.tvtotime_review);
        toTime.setOnClickListener(time_click);
        // Default span is today from 00:00 to 23:59, the date in dd/MM/yyyy as the user sees it.
        fromTime.setText("00:00");
        fromdate.setText(Common.GetDateCurrent("dd/MM/yyyy"));
        todate.setText(Common.GetDateCurrent("dd/MM/yyyy"));
        toTime.setText("23:59");

        Button ButtonSearch = view.findViewById(R.id.btnsearch_review);
        ButtonSearch.setOnClickListener(search_click);
        Common.framelayout_current = "review";
        Common.viewCurrent = getView();
        Common.DismissPopupWindow();
        // Passing 0 makes the label take Common's vehicle, which onCreateView has just set.
        LoadParameter(0, "");
        Common.setDrawableLeftForPreLollipop(car, R.drawable.dropdown, 60, 60, Common.thisContext, "DRAWABLE_RIGHT");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Starts at a fixed point at zoom 15 until a route moves the camera.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(21.027797, 105.852305), 15));
        ((LinearLayout) getView().findViewById(R.id.ll_f_review)).bringToFront();
    }

    /**
     * A vehid above 0 overrides; otherwise Common's vehicle is used. The label changes only when
     * there is a vehicle.
     */
    public void LoadParameter(int vehid, String cph) {
        // For example LoadParameter(0, "") takes VehID and Cph from Common, while
        // LoadParameter(12, "X") uses 12 and "X"; neither call writes to Common.
        if (vehid > 0) {
            VehID = vehid;
            Cph = cph;
        } else {
            VehID = Common.VehID;
            Cph = Common.Cph;
        }
        if (VehID > 0) {
            TextView txt = getView().findViewById(R.id.tvcph_review);
            txt.setText(Cph);
        }
    }

    private View.OnClickListener Car_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes "review", the same value this screen stores in Common.framelayout_current.
            Common.ShowListVehiclePopup(getActivity(), getView(), getActivity().getSupportFragmentManager(), "review");
        }
    };

    private View.OnClickListener date_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Common.showDatePickerDialog(Common.thisContext, (TextView) v);
        }
    };

    private View.OnClickListener time_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Common.showTimePickerDialog(Common.thisContext, (TextView) v);
        }
    };

    private View.OnClickListener search_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 0 in Common.VehID means no vehicle has been picked yet, and only a toast is shown.
            if (Common.VehID == 0) {
                Common.ShowToast(Common.thisContext, getString(R.string.review_cph_empty));
            } else {
                SearchData();
            }
        }
    };

    /**
     * Each bound is the date turned back by ConvertDateBack, a space and the time; the loading
     * dialog shown here is hidden by LoadRoute once the reply is handled.
     */
    private void SearchData() {
        ShowLoading();
        TextView fromDate = getView().findViewById(R.id.tvfromdate_review);
        TextView fromtime = getView().findViewById(R.id.tvfromtime_review);
        TextView todate = getView().findViewById(R.id.tvtodate_review);
        TextView totime = getView().findViewById(R.id.tvtotime_review);
        String s_date = Common.ConvertDateBack(fromDate.getText().toString()) + " " + fromtime.getText().toString();
        String e_date = Common.ConvertDateBack(todate.getText().toString()) + " " + totime.getText().toString();
        new LoadRoute().execute(Common.GetUrlReview(s_date, e_date));
    }

    /**
     * The reply is the route's points in time order, each with "lat" and "lng".
     */
    private class LoadRoute extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return Common.getDataFromInter(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Leaving early still hides the dialog that SearchData showed.
            if (getView() == null) {
                HideLoading();
                return;
            }
            // Drops any pending step of the previous replay and clears the old route before the
            // new one is drawn, so the old replay's next step does not run on the new points.
            StopReplay();
            mMap.clear();
            // A reply that fails partway through parsing still draws the points read before the
            // bad entry.
            lsPoint = new ArrayList<LatLng>();
            try {
                JSONArray json = new JSONArray(result);
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jo = json.getJSONObject(i);
                    lsPoint.add(new LatLng(jo.getDouble("lat"), jo.getDouble("lng")));
                }
            } catch (JSONException e) {
                e.getMessage();
            }
            // Zero points covers both an empty array and a reply that does not parse as a JSON
            // array.
            if (lsPoint.size() == 0) {
                Toast.makeText(Common.thisContext, R.string.review_nodata, Toast.LENGTH_LONG).show();
            } else {
                LatLng start = lsPoint.get(0);
                mMap.addPolyline(new PolylineOptions().addAll(lsPoint).width(10)
                        .color(getResources().getColor(R.color.c00B3FD)));
                mMap.addMarker(new MarkerOptions().position(start).title(getString(R.string.review_start)));
                // With a single point, the start, end and vehicle markers all stand on it and
                // replayStep moves nothing.
                mMap.addMarker(new MarkerOptions().position(lsPoint.get(lsPoint.size() - 1)).title(getString(R.string.review_end)));
                // An anchor of 0.5, 0.5 centres the icon on the point.
                vehicleMarker = mMap.addMarker(new MarkerOptions().position(start).title(Cph).anchor(0.5f, 0.5f));
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 15));
                replayIndex = 0;
                // replayIndex 0 is the start point, where the marker already stands; the first
                // slide begins after one stepDelay.
                handler.postDelayed(replayStep, stepDelay);
            }
            HideLoading();
        }
    }

    private Runnable replayStep = new Runnable() {
        @Override
        public void run() {
            // Runs only while a next point exists: with 5 points it slides 0 to 1, 1 to 2, 2 to 3
            // and 3 to 4, then ends by not posting again.
            if (replayIndex < lsPoint.size() - 1) {
                Common.animatedMarker(lsPoint.get(replayIndex), lsPoint.get(replayIndex + 1), vehicleMarker, stepDelay);
                replayIndex++;
                handler.postDelayed(replayStep, stepDelay);
            }
        }
    };

    /**
     * Each step posts the next, so removing the waiting one ends the replay.
     */
    private void StopReplay() {
        handler.removeCallbacks(replayStep);
    }

    private void ShowLoading() {
        // A new dialog for each search; setCancelable(true) lets the user close it with back while
        // the load keeps running.
        progressBar = new ProgressDialog(getActivity());
        progressBar.setCancelable(true);
        progressBar.setMessage("Loading ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();
    }

    private void HideLoading() {
        // Does nothing when no dialog was ever shown or it has already been dismissed or
        // cancelled.
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, the pending step would keep firing after the view is gone.
        StopReplay();
    }
}
