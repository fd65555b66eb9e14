/*
 * Edits one circular geofence whose center is wherever the map camera comes to rest. Fence fields
 * arrive as intent extras, fill the form, and are shared by the text watcher, the map callbacks
 * and the save worker. Each camera idle copies the camera target into Lat and Lng and redraws the
 * circle, and radius edits resize that same circle. Save reads the form back into the fields and
 * sends everything through Common on a background thread. It then reads Code and Msg from the JSON
 * reply and, on the UI thread, either finishes or shows Msg.
 */
package gps.toanthangtracking;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

/**
 * Acts as its own map-ready callback and its own location permission callback, so the map and
 * permission flows both return into this activity.
 */
public class FenceDetail extends AppCompatActivity
        implements OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback {

    protected GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private LatLng mapCenterLatLng;

    /**
     * A FenceID of 0 marks a new fence, because onMapReady only treats values above 0 as an
     * existing fence with a stored center.
     */
    private int FenceID = 0;
    private int UserID = 0;
    private String Name = "";
    private int Type = 0;
    private double Lat = 0;
    private double Lng = 0;
    private double Radius = 100;
    /**
     * List_LatLng is only carried from the intent to the update URL, and nothing here edits it.
     */
    private String List_LatLng = "";
    private int Alert_In = 0;
    private int Alert_Out = 0;
    private int Active = 1;

    private static final int LOCATION_PERMISSION_REQUEST_CODE = 100;
    private boolean permissionDenied = false;
    /**
     * CreateCircle removes this circle before adding another, so the map shows at most one fence
     * circle.
     */
    private Circle CircleCenter = null;
    /**
     * Stays false until the first location fix has moved the camera, so later fixes leave the
     * camera where the user put it.
     */
    private boolean myLocationEnable = false;
    private EditText txtName;
    private CheckBox chkAlert_In;
    private CheckBox chkAlert_Out;
    private CheckBox chkActive;
    private EditText txtR;
    /**
     * Code and Msg are written on the save worker thread and read afterwards on the UI thread,
     * where Code 1 means the server accepted the update.
     */
    private int Code = 0;
    private String Msg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fence_detail);

        // The FenceID extra alone decides edit versus new. When it is present, any missing extra
        // takes the fallback given here, so R falls back to 0 and Active to 0 rather than to the
        // field defaults of 100 and 1.
        boolean hasExtras = getIntent().hasExtra("FenceID");
        if (hasExtras) {
            FenceID = getIntent().getIntExtra("FenceID", 0);
            UserID = getIntent().getIntExtra("UserID", 0);
            Name = getIntent().getStringExtra("Name");
            Type = getIntent().getIntExtra("Type", 0);
            Lat = getIntent().getDoubleExtra("Lat", 0);
            Lng = getIntent().getDoubleExtra("Lng", 0);
            Radius = getIntent().getDoubleExtra("R", 0);
            List_LatLng = getIntent().getStringExtra("List_LatLng");
            Alert_In = getIntent().getIntExtra("Alert_In", 0);
            Alert_Out = getIntent().getIntExtra("Alert_Out", 0);
            Active = getIntent().getIntExtra("Active", 0);
            Log.e("FenceDetail", "FenceID=" + String.valueOf(FenceID));
        }

        Button btnMapType = findViewById(R.id.btnMapType_detail);
        btnMapType.setOnClickListener(maptype_click);

        Button btnSave = findViewById(R.id.fence_save);
        btnSave.setOnClickListener(save_click);

        Button btnBack = findViewById(R.id.fence_back);
        btnBack.setOnClickListener(back_click);

        txtName = findViewById(R.id.etName_fencedetail);
        chkAlert_In = findViewById(R.id.chk_Alert_In_fencedetail);
        chkAlert_Out = findViewById(R.id.chk_Alert_Out_fencedetail);
        chkActive = findViewById(R.id.chkActive_fencedetail);
        txtR = findViewById(R.id.etR_fencedetail);

        txtName.setText(Name);
        chkAlert_In.setChecked((Alert_In == 1));
        chkAlert_Out.setChecked((Alert_Out == 1));
        chkActive.setChecked((Active == 1));
        // The box shows the rounded radius, so 150.6 appears as "151", while Radius keeps 150.6
        // until the text is edited.
        txtR.setText(String.valueOf(Math.round(Radius)));

        txtR.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Every edit is parsed at once, so typing "250" sets Radius to 250.0. Clearing
                    // the box throws NumberFormatException, which shows the toast and leaves
                    // Radius at its previous value.
                    Radius = Double.parseDouble(s.toString());
                    // Before the first camera idle there is no circle yet; it is drawn with Radius.
                    if (CircleCenter != null)
                        CircleCenter.setRadius(Radius);
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(),
                            R.string.alert_nhapsonguyenduong,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Reuses the fragment declared in the layout if there is one, otherwise creates one and
        // places it in the R.id.map container. Either way, getMapAsync later calls onMapReady.
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction =
                    getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.map, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);
    }

    private View.OnClickListener maptype_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes true here, while onMapReady passes false for the first setup.
            Common.SetMapType((Button) findViewById(R.id.btnMapType_detail),
                    mMap, true);
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        Common.SetMapType((Button) findViewById(R.id.btnMapType_detail),
                mMap, false);

        // A marker and zoom 17 at a fixed default position come first, so the camera has a place
        // to rest before the fence or location move.
        LatLng defaultLocation = new LatLng(21.027797, 105.852305);
        mMap.addMarker(new MarkerOptions().position(defaultLocation).title("T\u00e2m ha\u0300ng ra\u0300o"));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, 17));

        LinearLayout full = findViewById(R.id.ll_f_detail);
        // Brings the form layout above the map so its controls stay visible and clickable.
        full.bringToFront();

        // An existing fence animates over 1000 ms to its stored center. When that animation ends,
        // the idle listener below draws the circle there.
        if (FenceID > 0) {
            mMap.animateCamera(CameraUpdateFactory.newLatLng(
                    new LatLng(Lat, Lng)), 1000, null);
        } else {

            // New fence: move the camera to the first known user location
            mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    LatLng CurrentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    // Only the first fix after EnableMyLocation cleared the flag moves the camera.
                    if (myLocationEnable == false) {
                        mMap.animateCamera(CameraUpdateFactory.newLatLng(
                                CurrentLatLng), 1000, null);
                        myLocationEnable = true;
                    }
                }
            });
        }

        ImageView imgheart = findViewById(R.id.img_heart);
        imgheart.bringToFront();
        // The fence center follows the map center
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // The camera target becomes the fence center that save sends, so panning the map
                // is how the user moves the fence.
                mapCenterLatLng = mMap.getCameraPosition().target;
                Lat = mapCenterLatLng.latitude;
                Lng = mapCenterLatLng.longitude;
                CreateCircle(mapCenterLatLng);
            }
        });

        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
            }
        });

        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
            }
        });
        mMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
            @Override
            public void onCameraMoveCanceled() {
            }
        });
        // Called after mMap is assigned, because EnableMyLocation does nothing to the map while
        // mMap is null.
        EnableMyLocation();
    }

    /**
     * Redraws the fence at p with the current Radius, a blue stroke and a fill whose alpha is 0x22
     * of 0xFF. If addCircle throws after the old circle was removed, the exception is swallowed
     * and CircleCenter stays null until the next idle.
     */
    private void CreateCircle(LatLng p) {
        try {

            if (CircleCenter != null) {
                CircleCenter.remove();
                CircleCenter = null;
            }
            CircleCenter = mMap.addCircle(new CircleOptions()
                    .center(p)
                    .radius(Radius)
                    .strokeColor(Color.BLUE)
                    .fillColor(0x220000FF)
                    .strokeWidth(5));
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the center of the visible bounds, or null when the projection cannot be read.
     */
    private LatLng getPositionCenter() {
        LatLng center = null;
        try {
            center = mMap.getProjection()
                    .getVisibleRegion()
                    .latLngBounds.getCenter();
        } catch (Exception ex) {
        }
        return center;
    }

    /**
     * With permission granted, this turns the map's my-location layer on. Without it, this asks
     * for the permission and does nothing else.
     */
    private void EnableMyLocation() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            if (mMap != null) {

                // Clearing the flag first lets the next location fix move the camera again for a
                // new fence.
                myLocationEnable = false;
                mMap.setMyLocationEnabled(false);
                mMap.setMyLocationEnabled(true);
            }
        } else {

            // The answer arrives in onRequestPermissionsResult under
            // LOCATION_PERMISSION_REQUEST_CODE.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are left to the superclass call above.
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }

        // An empty grantResults is treated like a denial. On a grant, EnableMyLocation runs again
        // and now passes its permission check.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            EnableMyLocation();
        } else {
            Toast.makeText(this, R.string.NotAccess_MyLocation,
                    Toast.LENGTH_LONG).show();
        }
    }

    private Button.OnClickListener myLocation_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Repeats the permission check and resets the location layer, which can move the
            // camera to the next fix once more.
            EnableMyLocation();
        }
    };

    private Button.OnClickListener back_click = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the screen without saving, so form and map changes are dropped.
            finish();
        }
    };

    private Button.OnClickListener save_click = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Name = txtName.getText().toString();
                Alert_In = chkAlert_In.isChecked() ? 1 : 0;
                Alert_Out = chkAlert_Out.isChecked() ? 1 : 0;
                Active = chkActive.isChecked() ? 1 : 0;
                // A radius that is not a number throws here and reaches the outer catch, which
                // shows the exception message, so no request is sent.
                Radius = Double.parseDouble(txtR.getText().toString());

                // An empty name blocks the save, while the other fields are already copied from
                // the form.
                if (Name.length() > 0) {
                    // The network call runs on AsyncTask's background executor, keeping it off the
                    // UI thread.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Lat and Lng are the center from the last camera idle, and Type
                                // and FenceID are unchanged from the intent.
                                String url = Common.GetUrl_FenceUpdate(
                                        FenceID,
                                        Name, Type, Lat, Lng,
                                        Radius, List_LatLng,
                                        Alert_In, Alert_Out, Active);
                                String result = Common.getDataFromInter(url);
                                // A null result or a failed parse leaves Code and Msg as they were
                                // before this save.
                                if (result != null) {
                                    JSONObject jsonRoot = new JSONObject(result);
                                    Code = jsonRoot.getInt("Code");
                                    Msg = jsonRoot.getString("Msg");
                                }
                            } catch (Exception ex) {
                                ex.getMessage();
                            }
                            // The toast and finish touch the UI, so they are posted back to the
                            // main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Success shows a message and closes the screen. Any other
                                    // code shows Msg and keeps the form open for another try.
                                    if (Code == 1) {
                                        Toast.makeText(getApplicationContext(),
                                                R.string.fence_detail_updatesuccsessfull,
                                                Toast.LENGTH_LONG).show();
                                        finish();
                                    } else {
                                        Toast.makeText(getApplicationContext(),
                                                Msg,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(),
                            R.string.fence_name_empty,
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(),
                        ex.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onResume() {
        // Only passes through to the superclass.
        super.onResume();
    }
}
