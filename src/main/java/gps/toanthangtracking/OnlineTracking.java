/*
 * Shows the live vehicle list and refreshes it from the server every ten seconds. onViewCreated
 * starts TrackingTimer, whose TimerTask calls getData on each tick; getData starts a LoadData
 * task, and its onPostExecute parses the JSON array on the UI thread, merges each vehicle into
 * lsData by VehID, and then calls BindDataToView, which creates the adapter on the first bind and
 * only notifies it afterwards. onStop and onDestroy cancel the timer and set it to null, and
 * onResume restarts it only when it is null. A separate LoadVehicleExpire request, started once
 * per view, fills Common.lsVehExp and opens a popup when the server returns at least one "OK"
 * entry.
 */
package gps.toanthangtracking;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import gps.toanthangtracking.Entity.VehicleExpire;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineTracking extends Fragment {
    /**
     * Built from lsData in BindDataToView on the first bind of each view; later responses change
     * lsData and only call notifyDataSetChanged on this adapter.
     */
    VehicleTracingAdapter adapter;
    ListView lvVehicleTracking;
    ArrayList<VehicleItem> lsData_old;
    /**
     * Keyed by VehID: this class only appends entries for new ids or replaces entries for known
     * ids, and it removes none.
     */
    ArrayList<VehicleItem> lsData = new ArrayList<>();
    /**
     * Stays false until the first bind. It makes BindDataToView build the adapter once and notify
     * afterwards, and keeps the loading dialog from reappearing when the timer restarts.
     */
    private boolean loader = false;
    ProgressDialog progressBar;
    /**
     * Null means polling is stopped; onStop and onDestroy set it to null, and onResume checks it
     * to decide whether to start a new timer.
     */
    private Timer myTimer;
    Handler handler = new Handler();
    AtomicBoolean atomic = null;
    public static OnlineTracking newInstance(int para) {
        OnlineTracking fragment = new OnlineTracking();
        Bundle arg = new Bundle();
        // The value is stored under the key "Para" in the fragment arguments.
        arg.putInt("Para", para);
        fragment.setArguments(arg);
        return fragment;
    }

    public OnlineTracking() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the activity's back and home menu items while this screen is shown.
        menu.findItem(R.id.action_back).setVisible(false);
        menu.findItem(R.id.action_home).setVisible(false);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Common.thisContext = container.getContext();
        View view = inflater.inflate(R.layout.fragment_online_tracking, container, false);
        return view;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        lvVehicleTracking = view.findViewById(R.id.lvVehicleTracking);
        // a new view has no adapter yet
        loader = false;
        Common.framelayout_current = "onlinetracking";
        Common.viewCurrent = getView();
        Common.DismissPopupWindow();
        // Starts polling before the expiry check, so the loading dialog is shown while both
        // requests may be in flight.
        TrackingTimer();
        CheckVehicleExpire();
    }

    private void TrackingTimer()
    {
        myTimer = new Timer();
        if(!loader)
        {
            ShowLoading();
        }
        // With a delay of 0 the first fetch starts at once, then every 10 s; each tick starts a
        // new LoadData without waiting for the previous one to finish.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getData();
            }

        }, 0, 10000);  // 10000 = 10 seconds
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    private void BindDataToView()
    {
        if(!loader)
        {
            adapter = new VehicleTracingAdapter(lsData,Common.thisContext,getActivity());
            lvVehicleTracking.setAdapter(adapter);
            lvVehicleTracking.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                    // The row is read from the adapter by its list position.
                    VehicleItem ve =  OnlineTracking.this.adapter.getItem(position);
                    int VehicleID = ve.getVehID();
                    int Delay = ve.getDelay();
                    String OwnNo = ve.getOwnNo();
                    String Cph = ve.getCph();
                    int IconIdx = ve.getIconIdx();
                    // A vehicle whose Expire value is 1 only shows its status text; any other
                    // value opens the detail screen, which requires Common.thisContext to be the
                    // MainActivity.
                    if(ve.getExpired() == 1)
                    {
                        Common.ShowToast(Common.thisContext,ve.getVehStatusApp());
                    }
                    else {
                        ((MainActivity) Common.thisContext).TrackingDetail(VehicleID,Delay,OwnNo,Cph,IconIdx);
                    }
                }
            });
        }
        else {
            adapter.notifyDataSetChanged();
        }
        // Set after the first bind so every later response takes the notify branch instead of
        // building a new adapter.
        loader = true;
        HideLoading();
    }
    /**
     * Linear scan that returns the index of the first entry with this VehID, or -1; for example,
     * with ids [5, 9], FindIdx(9) gives 1 and FindIdx(7) gives -1.
     */
    private int FindIdx(int id)
    {
        int idx = -1;
        try {
            if(lsData.size()>0)
            {
                for (int i = 0; i < lsData.size(); i++)
                {
                    if (lsData.get(i).getVehID() == id)
                    {
                        idx = i;
                        break;
                    }
                }
            }
        }catch (Exception ex){}
        return idx;
    }
    //#region "Get data from server"
    private void getData()
    {
        // Each call creates a new task, since an AsyncTask instance can be executed once.
        new LoadData().execute(Common.GetUrlOnlineTracking());
    }
    private class LoadData extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread; the returned text is handed to onPostExecute on the UI
            // thread.
            return Common.getDataFromInter(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result, or a reply after the screen was left, leaves the list unchanged and
            // only hides the dialog.
            if (result != null && getView() != null) {
                try {
                    JSONArray json = new JSONArray(result);
                    JSONObject jo = null;
                    // An empty array shows a toast and leaves lsData and the list as they were.
                    if (json.length() > 0) {
                        if(getView().getContext() != null){
                            for (int i = 0; i < json.length(); i++) {
                                jo = json.getJSONObject(i);
                                VehicleItem newV = new VehicleItem();
                                // Every key is required. A missing key throws JSONException, which
                                // stops the loop: rows already merged stay, but BindDataToView is
                                // not called for that response.
                                int id = jo.getInt("VehID");
                                newV.setVehID(id);
                                newV.setCph(jo.getString("Cph"));
                                newV.setOwnNo(jo.getString("OwnNo"));
                                newV.setLastDateTime(jo.getString("LastDateTime"));
                                newV.setVelocity(jo.getInt("Velocity"));
                                newV.setLocked(jo.getInt("Locked"));
                                newV.setExpired(jo.getInt("Expire"));
                                newV.setVehStatusApp(jo.getString("strStatus"));

                                double la = jo.getDouble("Latitude");
                                double lon = jo.getDouble("Longitude");
                                newV.setLatitude(la);
                                newV.setLongitude(lon);

                                newV.setRunMile(jo.getString("RunMile"));
                                newV.setNoData(jo.getInt("NoData"));
                                newV.setDelay(jo.getInt("Delay"));
                                newV.setIconIdx(jo.getInt("IconIdx"));
                                newV.setIsRun(jo.getInt("isRun"));

                                // Replace an existing vehicle entry or append a new one
                                int idx = FindIdx(id);
                                if (idx == -1) {
                                    lsData.add(newV);
                                } else {
                                    lsData.set(idx, newV);
                                }
                            }
                            BindDataToView();
                        }
                    }
                    else{
                        Toast.makeText(getContext(), R.string.onlinetracking_lsvehicle_empty,Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                }
            }
            // Reached on every path, including empty arrays and JSON errors, so the dialog does
            // not stay open.
            HideLoading();
        }
    }
    private void CheckVehicleExpire()
    {
        new LoadVehicleExpire().execute(Common.GetUrlVehicleExpire());
    }
    private class LoadVehicleExpire extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return Common.getDataFromInter(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONArray json = new JSONArray(result);
                    JSONObject jo = null;
                    if (json.length() > 0) {
                        // Replaced only when the array is non-empty; an empty array keeps the
                        // previous list.
                        Common.lsVehExp = new ArrayList<VehicleExpire>();
                        int count = 0;
                        for (int i = 0; i < json.length(); i++) {
                            jo = json.getJSONObject(i);
                            String Oke = jo.getString("Ok");
                            if(Oke.equals("OK"))
                            {
                                // The header row is added only when the first element is "OK":
                                // with [OK, other, OK] the list gets a header plus two rows and
                                // count is 2, while with [other, OK] it gets one row and no
                                // header.
                                if(i == 0)
                                {
                                    VehicleExpire TempheadExpire = new VehicleExpire();
                                    TempheadExpire.setCph("Bi\u00ea\u0309n s\u00f4\u0301");
                                    TempheadExpire.setExpireDate("Nga\u0300y h\u00ea\u0301t ha\u0323n");
                                    TempheadExpire.setMessage("Ti\u0300nh tra\u0323ng");
                                    Common.lsVehExp.add(TempheadExpire);
                                }
                                count += 1;
                                VehicleExpire Tempexpire = new VehicleExpire();
                                Tempexpire.setTrackerID(jo.getString("TrackerID"));
                                Tempexpire.setCph(jo.getString("Cph"));
                                Tempexpire.setPayDate(jo.getString("PayDate"));
                                Tempexpire.setExpireDate(jo.getString("ExpireDate"));
                                Tempexpire.setMessage(jo.getString("Message"));
                                Tempexpire.setHotline(jo.getString("Hotline"));
                                Tempexpire.setOk(jo.getString("Ok"));
                                Common.lsVehExp.add(Tempexpire);
                            }
                        }
                        // The popup opens only when at least one "OK" element was found.
                        if(count > 0)
                            Common.ShowListVehicleExpirePopup(getActivity(),getView(),getActivity().getSupportFragmentManager(),"vehicleexpire");
                    }
                } catch (JSONException e) {
                    // A parse error ends the loop; rows already added to Common.lsVehExp stay, and
                    // no popup is shown.
                    e.getMessage();
                }
            }
        }
    }
    //#endregion
    private void ShowLoading()
    {
        // Each call creates a new dialog and replaces the reference, so HideLoading dismisses only
        // the latest one.
        progressBar = new ProgressDialog(getActivity());
        progressBar.setCancelable(true);//you can cancel it by pressing back button
        progressBar.setMessage("Loading ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);//style spinner
        progressBar.show();//displays the progress bar
    }
    private void HideLoading()
    {
        // Can be called when no dialog was created or when it was already dismissed.
        if(progressBar != null)
        {
            if(progressBar.isShowing())
                progressBar.dismiss();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the timer from onViewCreated already exists, so no second timer
        // starts; after onStop has cleared it, polling resumes here.
        if(myTimer == null)
            TrackingTimer();
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onStop() {
        super.onStop();
        try {
            if(myTimer != null)
            {
                // cancel stops future ticks and purge drops the cancelled task; a LoadData already
                // running still delivers its result. Setting the field to null lets onResume start
                // a new timer.
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }
        }catch (Exception ex){}
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if(myTimer != null)
            {
                // Same shutdown as in onStop, for when the fragment is destroyed while the timer
                // is still set.
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }
        }catch (Exception ex){}
    }
}
