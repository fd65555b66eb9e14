/*
 * Fragment page that lists camera images for the chosen vehicle within a date-time range and lets
 * the user open or download each one. Four pickers fill text views, and the find button checks
 * that Common.VehID is set before running SearchData. SearchData builds the range and starts
 * LoadDataImage, whose onPostExecute parses the JSON reply into lsImage and binds it to the list.
 * A download passes its URL through imageUrl_For_Download so that it survives the
 * storage-permission request, after which DownloadImage runs. Common.thisContext, set in
 * onCreateView, is the context the pickers and toasts use.
 */
package gps.toanthangtracking;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import gps.toanthangtracking.Adapter.Image_Adapter;
import gps.toanthangtracking.Entity.Image_Entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraND10_Image extends Fragment {
    ViewPager viewPager;
    TabLayout tabLayout;
    ProgressDialog progressBar;
    Image_Adapter adapter;
    private int VehID = 0;
    private String Cph = "";

    private ArrayList<Image_Entity> lsImage = null;
    /**
     * True once the current view's ListView has an adapter and item listener; later searches only
     * replace the adapter's list.
     */
    private boolean loader = false;
    /**
     * URL of the image whose download button was last pressed, read by DownloadImage once
     * permission is settled.
     */
    private String imageUrl_For_Download = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Stored in a shared static so the click handlers and the AsyncTask callback can show
        // dialogs and toasts; it is replaced each time the view is created.
        Common.thisContext = container.getContext();

        View view = inflater.inflate(R.layout.fragment_camera_image, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // the pager makes a new view for this page each time it comes back
        loader = false;

        TextView tvfromdate = view.findViewById(R.id.tvfromdate_camera_image);
        tvfromdate.setOnClickListener(fromdate_click);


        TextView tvfromtime = view.findViewById(R.id.tvfromtime_camera_image);
        tvfromtime.setOnClickListener(fromtime_click);


        TextView tvtodate = view.findViewById(R.id.tvtodate_camera_image);
        tvtodate.setOnClickListener(todate_click);


        TextView tvtotime = view.findViewById(R.id.tvtotime_camera_image);
        tvtotime.setOnClickListener(totime_click);

        // The defaults cover the whole of today.
        tvfromtime.setText("00:00");
        tvfromdate.setText(Common.GetDateCurrent("dd/MM/yyyy"));
        tvtodate.setText(Common.GetDateCurrent("dd/MM/yyyy"));
        tvtotime.setText("23:59");

        Button btnfind = view.findViewById(R.id.btn_image_find);
        btnfind.setOnClickListener(find_click);

        Common.DismissPopupWindow();

    }

    private View.OnClickListener fromdate_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The clicked view is this TextView itself, since View.findViewById matches the view
            // it is called on, so tv is the pressed label handed to the picker.
            TextView tv = view.findViewById(R.id.tvfromdate_camera_image);
            Common.showDatePickerDialog(Common.thisContext, tv);
        }
    };

    private View.OnClickListener fromtime_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView tv = view.findViewById(R.id.tvfromtime_camera_image);
            Common.showTimePickerDialog(Common.thisContext, tv);
        }
    };

    private View.OnClickListener todate_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView tv = view.findViewById(R.id.tvtodate_camera_image);
            Common.showDatePickerDialog(Common.thisContext, tv);
        }
    };

    private View.OnClickListener totime_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView tv = view.findViewById(R.id.tvtotime_camera_image);
            Common.showTimePickerDialog(Common.thisContext, tv);
        }
    };

    private View.OnClickListener find_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Zero means no vehicle is chosen, so the search is refused with a toast.
            if (Common.VehID == 0) {
                Common.ShowToast(Common.thisContext, getString(R.string.review_cph_empty));
            } else {
                SearchData();
            }

        }
    };

    private void SearchData() {
        try {
            // The spinner is shown before the range check, so the refusal branch below must hide
            // it again.
            ShowLoading();

            TextView tvfromdate = getView().findViewById(R.id.tvfromdate_camera_image);
            TextView tvfromtime = getView().findViewById(R.id.tvfromtime_camera_image);
            TextView tvtodate = getView().findViewById(R.id.tvtodate_camera_image);
            TextView tvtotime = getView().findViewById(R.id.tvtotime_camera_image);

            // Each bound joins the converted date and the time text with a space, and both strings
            // go into the request URL.
            String fromdate = Common.ConvertDateBack(tvfromdate.getText().toString()) + " " + tvfromtime.getText().toString();
            String todate = Common.ConvertDateBack(tvtodate.getText().toString()) + " " + tvtotime.getText().toString();

            // A range whose day count from GetDaysBetweenTwoDateStr is above 1 is refused, so the
            // server is asked for at most that span.
            if (Common.GetDaysBetweenTwoDateStr(fromdate, todate) <= 1) {
                new LoadDataImage().execute(Common.GetUrl_GetImage(fromdate, todate));
            } else {
                Toast.makeText(Common.thisContext, getString(R.string.FindData_Than1day), Toast.LENGTH_LONG).show();
                HideLoading();
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    private View.OnClickListener download_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The URL comes from the tag of the pressed view, which the adapter receives this
            // listener for. It is kept in a field because the download may start only after the
            // permission callback.
            imageUrl_For_Download = (String) view.getTag();

            askPermissionWriteFile();
        }
    };

    private class LoadDataImage extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            // Runs off the UI thread; the raw reply text goes to onPostExecute.
            return Common.getDataFromInter(strings[0]);
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(String result) {
            // The page's view can be gone by the time the reply arrives; then only the spinner is
            // closed.
            if (getView() == null) {
                HideLoading();
                return;
            }
            try {
                if (result.length() > 0) {
                    String msg = "";
                    JSONArray jsonArray = new JSONArray(result);
                    lsImage = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        // Every item carries a msg key. A non-empty one is shown and stops
                        // parsing, so items before it stay in the list: e.g. a message at index 2
                        // keeps items 0 and 1 and drops the rest.
                        msg = json.getString("msg");
                        if (msg.length() > 0) {
                            Toast.makeText(Common.thisContext, msg, Toast.LENGTH_LONG).show();
                            break;
                        }

                        Image_Entity model = new Image_Entity();
                        model.setTime(json.getString("time"));
                        model.setUrl(json.getString("url"));
                        model.setCamid(json.getInt("camid"));
                        model.setLat(json.getDouble("lat"));
                        model.setLng(json.getDouble("lng"));
                        lsImage.add(model);

                    }
                    ListView lv = getView().findViewById(R.id.lvImage);

                    // The first result on this view creates the adapter with download_click and
                    // the item-click handler. Later results reuse it through setListData, so the
                    // listener is attached once per view.
                    if (loader == false) {
                        adapter = new Image_Adapter(lsImage, Common.thisContext, download_click);
                        lv.setAdapter(adapter);
                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // A tap opens a popup with the image's time, camera id, position
                                // and URL, passing Common.viewCurrent.
                                Image_Entity io = adapter.getItem(position);
                                double lat = io.getLat();
                                double lng = io.getLng();
                                String url = io.getUrl();
                                String time = io.getTime();
                                int camid = io.getCamid();

                                Common commonUI = new Common();
                                commonUI.ShowImagePopup(getActivity(), Common.viewCurrent, time, camid, lat, lng, url);
                            }
                        });
                        loader = true;
                    } else {
                        adapter.setListData(lsImage);

                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // An empty reply is treated as a load error.
                    Common.ShowToast(Common.thisContext, getString(R.string.thongkehanhtrinh_error));
                }


            } catch (
                    JSONException ex) {
                ex.getMessage();
            }
            // Runs after parsing either succeeds or throws a JSONException, so the spinner closes
            // in both cases.
            HideLoading();
        }
    }

    private void DownloadImage() {
        try {
            new DownloadImageFromInternet(getActivity(), null, true).execute(imageUrl_For_Download);
        } catch (Exception ex) {

        }

    }


    /**
     * Request code matched in onRequestPermissionsResult; results for other codes are ignored.
     */
    private static final int REQUEST_ID_WRITE_PERMISSION = 1;

    private void askPermissionWriteFile() {
        int permission = ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without permission the request is made, and the download waits for the callback instead
        // of running now.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // If don't have permission so prompt the user.
            this.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_ID_WRITE_PERMISSION
            );
            return;
        }
        this.DownloadImage();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_ID_WRITE_PERMISSION: {

                // Note: If request is cancelled, the result arrays are empty.
                // Permission granted.
                if (grantResults.length >= 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    this.DownloadImage();
                }
                // Cancelled or denied.
                else {
                    // A denied or cancelled request only shows a toast; imageUrl_For_Download
                    // keeps its value until the next download press.
                    Toast.makeText(getContext(), "Ba\u0323n kh\u00f4ng co\u0301 quy\u00ea\u0300n truy c\u00e2\u0323p b\u00f4\u0323 nh\u01a1\u0301 n\u00ean kh\u00f4ng th\u00ea\u0309 ghi file!", Toast.LENGTH_LONG).show();
                }
                break;
            }

        }
    }

    private void ShowLoading() {
        // A new dialog is made per search, and HideLoading closes only the one held in
        // progressBar; cancelling the dialog does not stop the running task.
        progressBar = new ProgressDialog(getActivity());
        progressBar.setCancelable(true);
        progressBar.setMessage("Loading ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();
    }

    private void HideLoading() {
        // Null and already-closed dialogs are skipped, so calling this twice is harmless.
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
    }

    /**
     * These lifecycle overrides add nothing beyond the superclass call.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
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
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
