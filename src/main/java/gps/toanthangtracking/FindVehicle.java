/*
 * Shows on a map the road route from the user's own location to the last reported position of the
 * selected vehicle. Tapping search fetches that position on a worker thread, then downloads a
 * route and draws it as polylines with end markers, putting the distance text in a label. Worker
 * threads write fields that the UI thread later reads, and the vehicle position and status are
 * reset before each fetch. After a search, the location listener sums movement and fetches again
 * each time the sum reaches 100. The selected vehicle, context and current screen are held in
 * Common.
 */
package gps.toanthangtracking;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.GeoApiContext;
import com.google.maps.model.DirectionsResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindVehicle extends Fragment implements OnMapReadyCallback {
    /**
     * Set in onMapReady and set back to null in onDestroyView and onDestroy.
     */
    protected GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private Marker currentMarker = null;
    private int VehID = 0;
    private int VehID_Cur = 0;
    private String TrackerID = "";
    private String Cph = "";

    /**
     * Last reported vehicle position; zero in either coordinate is treated as no data when
     * deciding whether to draw a route.
     */
    private double lat_last = 0, lng_last = 0;
    /**
     * The user's latest my-location fix, written by the location listener and used as the route
     * origin.
     */
    private double lat_cur = 0, lng_cur = 0;
    /**
     * Status from the last-position response; it is reset to "FAIL" before each fetch so that a
     * failed or empty response reads as failure.
     */
    private String Ok = "OK";
    ProgressDialog progressBar;
    /**
     * False until the first fix after SetMyLocation, which animates the camera once and sets this,
     * so later fixes leave the camera alone.
     */
    private boolean myLocationEnable = false;

    //direction
    private JSONObject jsonObj = null;
    private DirectionsResult directionsResult;
    /**
     * Becomes true on the first search and is never reset in this class, so from then on movement
     * can trigger a new fetch.
     */
    private boolean isDirection = false;
    /**
     * Movement summed across location fixes since the last fetch, in whatever unit Common.Distance
     * returns.
     */
    private double totalDistance = 0;


    /**
     * Applies the map type through Common, passing true where onMapReady passes false.
     */
    private View.OnClickListener maptype_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Common.SetMapType(((Button) getView().findViewById(R.id.btnMapType_findvehicle)), mMap, true);
        }
    };

    private View.OnClickListener myLocation_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SetMyLocation();
        }
    };

    /**
     * Opens Common's vehicle list popup with the tag "findvehicle", the same string this fragment
     * stores in Common.framelayout_current.
     */
    private View.OnClickListener Car_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Common.ShowListVehiclePopup(getActivity(),
                    getView(),
                    getActivity().getSupportFragmentManager(),
                    "findvehicle");
        }
    };

    private View.OnClickListener findvehicle_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the old position and setting the status to "FAIL" first stops a stale
            // result from being reused if the new fetch fails.
            lat_last = 0;
            lng_last = 0;
            Ok = "FAIL";
            // Without fine location there is no origin for the route, so only a toast is shown.
            if (checkPermission()) {
                // Reads the global selection Common.VehID, not this fragment's VehID field; zero
                // means no vehicle has been chosen.
                if (Common.VehID == 0) {
                    Common.ShowToast(Common.thisContext, getString(R.string.findvehicle_not_found_vehicle));
                } else {
                    try {
                        ShowLoading();
                        mMap.clear();
                        // Turning this on lets the location listener fetch the route again as the
                        // user moves.
                        isDirection = true;
                        GetLastPosition();
                    } catch (Exception ex) {
                        // Any exception here, for example from mMap still being null before the
                        // map is ready, only closes the spinner.
                        ex.getMessage();
                        HideLoading();
                    }
                }
            } else {
                Toast.makeText(Common.thisContext, R.string.findvehicle_not_right_mylocation, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared context is taken from the container, so this view must be created with a
        // non-null parent.
        Common.thisContext = container.getContext();
        View view = inflater.inflate(R.layout.fragment_find_vehicle, container, false);
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_findvehicle);

        // A new map fragment is created only when the child manager does not already hold one;
        // the map callback is wired up for either.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();

            getChildFragmentManager().beginTransaction().replace(R.id.map_findvehicle, mapFragment).commit();
        }
        // getMapAsync calls onMapReady later on the main thread, and only then is mMap assigned.
        mapFragment.getMapAsync(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((Button) view.findViewById(R.id.btnMapType_findvehicle)).setOnClickListener(maptype_click);
        ((Button) view.findViewById(R.id.btnMyLocation_findvehicle)).setOnClickListener(myLocation_click);
        TextView tvcph = ((TextView) view.findViewById(R.id.tvcph_findvehicle));
        tvcph.setOnClickListener(Car_click);
        ((Button) view.findViewById(R.id.btnsearch_findvehicle)).setOnClickListener(findvehicle_click);

        // Records this screen as the current one in Common and closes any popup left open by
        // another screen.
        Common.framelayout_current = "findvehicle";
        Common.viewCurrent = getView();
        Common.DismissPopupWindow();
        // Draws the dropdown icon at 60 by 60 on the plate label through Common's helper.
        Common.setDrawableLeftForPreLollipop(tvcph, R.drawable.dropdown, 60, 60, Common.thisContext,"DRAWABLE_RIGHT");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Applies the map type to the map and the button, passing false where the click handler
        // passes true.
        Common.SetMapType(((Button) getView().findViewById(R.id.btnMapType_findvehicle)), mMap, false);
        // A fixed starting view at zoom 18, kept until the first location fix moves the camera.
        LatLng center = new LatLng(21.027797, 105.852305);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 18));

        // Passing zero makes LoadParameter take the vehicle from Common's global selection.
        LoadParameter(0, "");

        ((LinearLayout) getView().findViewById(R.id.ll_f_findvehicle)).bringToFront();

        // Each fix feeds both the one-time camera move and the distance count that triggers a new
        // fetch.
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
                if (!myLocationEnable) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(center), 1000, null);
                    myLocationEnable = true;
                }

                // Refresh the route once the user has moved far enough
                if (center.latitude != lat_cur || center.longitude != lng_cur) {
                    if (isDirection) {
                        // Distance is measured from the previous fix; for example, moves of 40 and
                        // then 70 make totalDistance 110, which starts a fetch and resets the sum
                        // to 0.
                        double distance = Common.Distance(lat_cur, lng_cur, center.latitude, center.longitude);
                        totalDistance += distance;
                        if (totalDistance >= 100) {
                            GetLastPosition();
                            totalDistance = 0;
                        }
                    }
                }

                // Stored after the check so the next fix is measured from this one.
                lat_cur = center.latitude;
                lng_cur = center.longitude;
            }
        });

        // Turns on the my-location layer, or asks for permission, so that fixes start to arrive.
        SetMyLocation();
    }

    /**
     * Only fine location counts; a grant of coarse location alone returns false.
     */
    private boolean checkPermission() {
        return ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code 123 is the one matched in onRequestPermissionsResult.
     */
    private void askPermission() {
        ActivityCompat.requestPermissions(
                getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only when the first result was granted; a denial or an empty result array leaves
        // the map unchanged.
        if (requestCode == 123)
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (checkPermission()) {
                    // Switching the layer off and then on enables it again, and the built-in
                    // button is hidden because the screen has its own location button.
                    mMap.setMyLocationEnabled(false);
                    mMap.setMyLocationEnabled(true);
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                }
            }
    }

    /**
     * Resets myLocationEnable so the next fix moves the camera to it; any exception, such as a
     * null map, is swallowed.
     */
    private void SetMyLocation() {
        try {
            myLocationEnable = false;
            if (checkPermission()) {
                mMap.setMyLocationEnabled(false);
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
            } else {
                askPermission();
            }
        } catch (Exception ex) {

        }

    }

    /**
     * A positive vid wins; otherwise the fields copy Common.VehID and Common.Cph. The label
     * changes only when the resulting id is positive, so LoadParameter(0, "") with Common.VehID at
     * 0 leaves it as it is.
     */
    public void LoadParameter(int vid, String cph) {
        if (vid > 0) {
            VehID = vid;
            Cph = cph;
        } else {
            VehID = Common.VehID;
            Cph = Common.Cph;
        }
        if (VehID > 0) {
            TextView tv = (TextView) getView().findViewById(R.id.tvcph_findvehicle);
            tv.setText(Cph);
        }
    }

    /**
     * Builds a Google Maps Services client with the directions key from resources, a limit of
     * three queries per second, and one-second connect, read and write timeouts.
     */
    private GeoApiContext getGeoContext() {
        GeoApiContext geoApiContext = new GeoApiContext();
        return geoApiContext
                .setQueryRateLimit(3)
                .setApiKey(getString(R.string.google_maps_key_directions))
                .setConnectTimeout(1, TimeUnit.SECONDS)
                .setReadTimeout(1, TimeUnit.SECONDS)
                .setWriteTimeout(1, TimeUnit.SECONDS);
    }

    /**
     * Downloads the route JSON into jsonObj on a worker thread, then parses and draws it on the UI
     * thread; origin and destination are "lat,lng" strings.
     */
    private void GetDirection(final String origin, final String destination) {
        final Activity activity = getActivity();
        AsyncTask
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        // Creating a new non-ui thread task to download json data
                        jsonObj = null;
                        try {
                            String jsonData = Common.getDataFromInter(Common.GetUrlDirections(origin, destination));
                            jsonObj = new JSONObject(jsonData);
                        } catch (Exception ex) {
                            ex.getMessage();
                            HideLoading();
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment's view may be gone by the time the download
                                // finishes, and then nothing is drawn.
                                if (getView() == null) {
                                    return;
                                }

                                try {
                                    if (jsonObj != null) {
                                        // A status other than "OK" draws nothing and shows the
                                        // failure toast.
                                        if (jsonObj.getString("status").equals("OK")) {
                                            DirectionsJSONParser parser = new DirectionsJSONParser();
                                            List<List<HashMap<String, String>>> routes = parser.parse(jsonObj);

                                            // Getting the distance of this direction
                                            JSONArray routesArray = jsonObj.getJSONArray("routes");
                                            JSONObject routes_first = (JSONObject) routesArray.get(0);
                                            JSONArray legs = routes_first.getJSONArray("legs");
                                            JSONObject jsDistance = (JSONObject) legs.get(0);
                                            JSONObject distance = new JSONObject(jsDistance.getString("distance"));
                                            String distanceText = distance.getString("text");

                                            // Display distance of direction
                                            ((TextView) getView().findViewById(R.id.tvdistance_findvehicle)).setText(distanceText);

                                            ArrayList<LatLng> points = null;
                                            PolylineOptions polyLineOptions = null;

                                            // traversing through routes
                                            for (int i = 0; i < routes.size(); i++) {
                                                points = new ArrayList<LatLng>();
                                                polyLineOptions = new PolylineOptions();
                                                List<HashMap<String, String>> path = routes.get(i);

                                                for (int j = 0; j < path.size(); j++) {
                                                    HashMap<String, String> point = path.get(j);

                                                    // Points arrive from DirectionsJSONParser as strings
                                                    // under "lat" and "lng"; a path of a single point
                                                    // gets only the origin marker, because j == 0 is
                                                    // checked first.
                                                    double lat = Double.parseDouble(point.get("lat"));
                                                    double lng = Double.parseDouble(point.get("lng"));
                                                    LatLng position = new LatLng(lat, lng);

                                                    if (j == 0) {    // Marker on the origin (first) point
                                                        mMap.addMarker(new MarkerOptions().position(position));
                                                    } else if (j == path.size() - 1) {   // Marker on the destination (last) point
                                                        mMap.addMarker(new MarkerOptions().position(position));
                                                    }


                                                    points.add(position);
                                                }

                                                polyLineOptions.addAll(points);
                                                polyLineOptions.width(20).color(getResources().getColor(R.color.c00B3FD)).geodesic(true);

                                                mMap.addPolyline(polyLineOptions);

                                                HideLoading();
                                            }
                                        } else {
                                            Toast.makeText(Common.thisContext, R.string.findvehicle_fail, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(Common.thisContext, R.string.findvehicle_fail, Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception ex) {
                                    Toast.makeText(Common.thisContext, R.string.findvehicle_fail, Toast.LENGTH_LONG).show();
                                }
                                // Runs on every outcome after the view check, so the spinner
                                // closes once the UI step is reached.
                                HideLoading();
                            }
                        });

                    }
                });
    }

    /**
     * Fetches the vehicle's last position, then on the UI thread either reports failure or no
     * data, or requests a route from lat_cur,lng_cur to that position.
     */
    private void GetLastPosition() {
        // Reset here too, for the re-route from the location listener.
        lat_last = 0;
        lng_last = 0;
        Ok = "FAIL";
        // Removes the old markers and route before the new fetch.
        mMap.clear();
        final Activity activity = getActivity();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String jsonData = Common.getDataFromInter(Common.GetUrlLastPosition());
                    // A null response leaves Ok at "FAIL".
                    if (jsonData != null) {
                        JSONObject json = new JSONObject(jsonData);
                        lat_last = json.getDouble("lat");
                        lng_last = json.getDouble("lng");
                        Ok = json.getString("ok");
                    }
                } catch (Exception ex) {
                    ex.getMessage();
                    HideLoading();
                }


                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) {
                            return;
                        }
                        //check ok
                        if (Ok.equals("FAIL")) {
                            Toast.makeText(Common.thisContext, R.string.findvehicle_fail, Toast.LENGTH_LONG).show();
                            mMap.clear();

                        } else if (Ok.equals("NODATA") || lat_last == 0 || lng_last == 0) {
                            Toast.makeText(Common.thisContext, R.string.findvehicle_nodata, Toast.LENGTH_LONG).show();
                            mMap.clear();
                        } else {
                            // Java's default double formatting builds the strings; for example,
                            // 10.5 and 106.7 give "10.5,106.7".
                            String origin = lat_cur + "," + lng_cur;
                            String destination = lat_last + "," + lng_last;
                            GetDirection(origin, destination);
                        }
                    }
                });
            }
        });
    }

    /**
     * A new dialog is created on each call; it is cancelable, so the user can close it before the
     * fetch ends.
     */
    private void ShowLoading() {
        progressBar = new ProgressDialog(getActivity());
        progressBar.setCancelable(true);
        progressBar.setMessage("Loading ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();
    }

    /**
     * Does nothing when there is no dialog or it is already closed, so it may run more than once
     * per search.
     */
    private void HideLoading() {
        if (progressBar != null && progressBar.isShowing())
            progressBar.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Also removes any map fragment from the activity's platform fragment manager; any exception,
     * including one from a null map, is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            mMap.clear();
            mMap = null;
            MapFragment f = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map_findvehicle);
            if (f != null)
                getActivity().getFragmentManager().beginTransaction().remove(f).commit();
        } catch (Exception ex) {

        }
    }

    /**
     * Clears and releases the map, then removes any fragment with the map id from the activity's
     * support fragment manager; errors are ignored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            mMap.clear();
            mMap = null;
            Fragment fragment = (getActivity().getSupportFragmentManager().findFragmentById(R.id.map_findvehicle));
            if (fragment != null) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commit();
            }
        } catch (Exception ex) {

        }
    }

}
