/*
 * Lets the user pick a vehicle and a start and end date and time, then fetches a report for that
 * range and shows its rows in a list with two totals. onViewCreated wires the picker fields, fills
 * in today from 00:00 to 23:59, and calls LoadParameter to take the vehicle from shared Common
 * state. The search button runs SearchData only when Common.VehID is set. SearchData builds two
 * date-time strings, rejects ranges over 31 days and starts LoadDataHanhTrinh. Its onPostExecute
 * treats the last array element as the totals and each earlier one as a row, and reads a
 * one-element reply as a status object that picks the message to show.
 */
package gps.toanthangtracking;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import gps.toanthangtracking.Adapter.ThongKeHanhTrinh_Adapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThongKeHanhTrinh extends Fragment {
    ThongKeHanhTrinh_Adapter adapter;

    /**
     * Vehicle for this screen, set only by LoadParameter. The search guard checks Common.VehID
     * rather than this field.
     */
    private int VehID=0;
    private String Cph="";
    /**
     * Replaced with a new list on each parsed reply rather than cleared in place; null until the
     * first reply.
     */
    private ArrayList<gps.toanthangtracking.Entity.ThongKeHanhTrinh> lsTKHT=null;
    /**
     * False until the adapter has been attached to the ListView once; after that, replies only
     * swap its data.
     */
    private boolean loader = false;
    /**
     * Holds the dialog from the most recent ShowLoading call, which is the only one HideLoading
     * closes.
     */
    ProgressDialog progressBar;

    private View.OnClickListener Car_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Opens the shared vehicle popup with the same screen key that onViewCreated stores in
            // Common.framelayout_current.
            Common.ShowListVehiclePopup(getActivity(),getView(),
                    getActivity().getSupportFragmentManager(),"thongkehanhtrinh");
        }
    };

    private View.OnClickListener fromdate_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // v is the clicked view, and View.findViewById returns the view itself when its ID
            // matches, so the picker is handed this same TextView to write into.
            TextView tv=(TextView) v.findViewById(R.id.tvfromdate_tkht);
            Common.showDatePickerDialog(Common.thisContext,tv);
        }
    };

    private View.OnClickListener fromtime_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same self-lookup as the start-date listener, here for the start-time field.
            TextView tv=(TextView) v.findViewById(R.id.tvfromtime_tkht);
            Common.showTimePickerDialog(Common.thisContext,tv);
        }
    };

    private View.OnClickListener todate_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same self-lookup, for the end-date field.
            TextView tv=(TextView) v.findViewById(R.id.tvtodate_tkht);
            Common.showDatePickerDialog(Common.thisContext,tv);
        }
    };

    private View.OnClickListener totime_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same self-lookup, for the end-time field.
            TextView tv=(TextView) v.findViewById(R.id.tvtotime_tkht);
            Common.showTimePickerDialog(Common.thisContext,tv);
        }
    };

    private View.OnClickListener search_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks the shared selection. With no vehicle chosen, a toast is shown and nothing is
            // requested.
            if(Common.VehID==0)
            {
                Common.ShowToast(Common.thisContext,
                        getString(R.string.review_cph_empty));
            }
            else
            {
                SearchData();
            }
        }
    };

    public ThongKeHanhTrinh() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Common.thisContext = container.getContext();
        return inflater.inflate(R.layout.fragment_thong_ke_hanh_trinh, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //----------Declare Control---------
        TextView tvcph=(TextView) view.findViewById(R.id.tvcph_tkht);

        tvcph.setOnClickListener(Car_click);
        TextView tvfromdate=(TextView) view.findViewById(R.id.tvfromdate_tkht);
        tvfromdate.setOnClickListener(fromdate_click);

        TextView tvfromtime=(TextView) view.findViewById(R.id.tvfromtime_tkht);
        tvfromtime.setOnClickListener(fromtime_click);

        TextView tvtodate=(TextView) view.findViewById(R.id.tvtodate_tkht);
        tvtodate.setOnClickListener(todate_click);

        TextView tvtotime=(TextView) view.findViewById(R.id.tvtotime_tkht);
        tvtotime.setOnClickListener(totime_click);

        // Defaults cover the whole current day: today at 00:00 through today at 23:59.
        tvfromtime.setText("00:00");
        tvfromdate.setText(Common.GetDateCurrent("dd/MM/yyyy"));
        tvtodate.setText(Common.GetDateCurrent("dd/MM/yyyy"));
        tvtotime.setText("23:59");

        Button btnsearch=(Button) view.findViewById(R.id.btnsearch_tkht);
        btnsearch.setOnClickListener(search_click);

        // Registers this screen in shared state and closes any open popup before the vehicle label
        // is filled.
        Common.framelayout_current = "thongkehanhtrinh";
        Common.viewCurrent = getView();
        Common.DismissPopupWindow();
        // Zero means no explicit vehicle, so LoadParameter falls back to the shared selection.
        LoadParameter(0,"");
        //Set Drawable right
        Common.setDrawableLeftForPreLollipop(tvcph, R.drawable.dropdown, 60, 60, Common.thisContext, "DRAWABLE_RIGHT");
    }

    /**
     * A positive vehid overrides the shared selection. Zero or less falls back to Common.VehID
     * and Common.Cph. The label changes only when the resulting VehID is positive.
     */
    public void LoadParameter(int vehid,String cph)
    {
        if(vehid>0)
        {
            VehID=vehid;
            Cph=cph;
        }
        else
        {
            VehID=Common.VehID;
            Cph=Common.Cph;
        }
        if(VehID>0)
        {
            // getView must be non-null here, so this works only after the view has been created.
            TextView tvcph=(TextView) getView().findViewById(R.id.tvcph_tkht);
            tvcph.setText(Cph);
        }

    }

    /**
     * Opens the spinner, then joins each date field, after Common.ConvertDateBack, to its time
     * field with one space. Common.GetDaysBetweenTwoDateStr measures the gap: 31 days still starts
     * the request, while 32 shows the over-range toast and closes the spinner. Any exception is
     * caught and its message discarded.
     */
    private void SearchData() {
        try {
            ShowLoading();
            TextView tvfromdate = (TextView) getView().findViewById(R.id.tvfromdate_tkht);
            TextView tvfromtime = (TextView) getView().findViewById(R.id.tvfromtime_tkht);

            TextView tvtodate = (TextView) getView().findViewById(R.id.tvtodate_tkht);
            TextView tvtotime = (TextView) getView().findViewById(R.id.tvtotime_tkht);

            String FromDateTime = Common.ConvertDateBack(tvfromdate.getText().toString()) + " " + tvfromtime.getText().toString();
            String ToDateTime = Common.ConvertDateBack(tvtodate.getText().toString()) + " " + tvtotime.getText().toString();

            long days=Common.GetDaysBetweenTwoDateStr(FromDateTime,ToDateTime);
            if(days<=31)
            {
                new LoadDataHanhTrinh().execute(Common.GetUrlThongKeHanhTrinh(FromDateTime, ToDateTime));
            }
            else
            {
                Toast.makeText(Common.thisContext,getString(R.string.thongkehanhtrinh_search_over),Toast.LENGTH_LONG).show();
                HideLoading();
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Fetches the report URL off the UI thread and binds the reply on the UI thread.
     */
    private class LoadDataHanhTrinh extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            return Common.getDataFromInter(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // If the view is gone when the reply arrives, only the spinner is closed.
            if (getView() == null) {
                HideLoading();
                return;
            }
            // An empty reply skips parsing and shows the generic error toast.
            if (result.length() > 0) {
                try {
                    JSONArray arr = new JSONArray(result);
                    TextView tvTotalKM=(TextView) getView().findViewById(R.id.tvtotalkm_tkht);
                    TextView tvTotalNLTH=(TextView) getView().findViewById(R.id.tvtotal_nlth);

                    // Two or more elements means data. For an array of 4, indices 0 to 2 become
                    // rows and index 3 supplies Tongkm and TongNLTH for the two totals views.
                    if (arr.length()>=2) {
                        lsTKHT = new ArrayList<gps.toanthangtracking.Entity.ThongKeHanhTrinh>();

                        // Stops one short of the end, so the totals object is never added as a
                        // row.
                        for (int i = 0; i < arr.length() - 1; i++) {
                            JSONObject j = arr.getJSONObject(i);
                            gps.toanthangtracking.Entity.ThongKeHanhTrinh item = new gps.toanthangtracking.Entity.ThongKeHanhTrinh();
                            // Each row needs date, fromdatetime, todatetime, quangduong and NLTH.
                            // A missing key throws and jumps to the error toast, which skips the
                            // adapter update.
                            item.setDate(j.getString("date"));
                            item.setFromdatetime(j.getString("fromdatetime"));
                            item.setTodatetime(j.getString("todatetime"));
                            item.setQuangduong(j.getString("quangduong"));
                            item.setNhienlieutieuhao(j.getString("NLTH"));
                            lsTKHT.add(item);
                        }
                        //--------Dòng cuối--------------
                        JSONObject jt = arr.getJSONObject(arr.length() - 1);
                        tvTotalKM.setText(jt.getString("Tongkm"));
                        tvTotalNLTH.setText(jt.getString("TongNLTH"));
                    } else {
                        // With fewer than two elements, the list is emptied, both totals are set
                        // to zero text, and element 0 is read as a status object. An empty array
                        // makes getJSONObject(0) throw, which ends in the error toast.
                        lsTKHT = new ArrayList<gps.toanthangtracking.Entity.ThongKeHanhTrinh>();
                        tvTotalKM.setText("0 km");
                        tvTotalNLTH.setText("0 lít");

                        JSONObject j = arr.getJSONObject(0);
                        String auth = j.getString("Auth");
                        String status = j.getString("status");
                        int ResultAccess = j.getInt("ResultAccess");
                        int NoData = j.getInt("NoData");
                        // The empty-result message appears only when Auth is OK, ResultAccess is 1
                        // and NoData is 1. Every other combination shows the server's status text.
                        if (auth.equals("OK")) {
                            if (ResultAccess == 1) {
                                if (NoData == 1) {
                                    Toast.makeText(Common.thisContext,
                                            getString(R.string.thongkehanhtrinh_empty), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(Common.thisContext, status, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Common.thisContext, status, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Common.thisContext, status, Toast.LENGTH_LONG).show();
                        }
                    }

                    ListView lv = (ListView) getView().findViewById(R.id.lvReportTkht);
                    // The first reply creates the adapter; later ones hand the new list to the
                    // same adapter.
                    if (loader == false) {
                        adapter = new ThongKeHanhTrinh_Adapter(lsTKHT, Common.thisContext);
                        lv.setAdapter(adapter);
                        loader = true;
                    } else {
                        adapter.setListData(lsTKHT);
                    }
                    // The refresh runs on both branches, after the list is in place.
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    Common.ShowToast(Common.thisContext, getString(R.string.thongkehanhtrinh_error));
                }
            } else {
                Common.ShowToast(Common.thisContext,
                        getString(R.string.thongkehanhtrinh_error));
            }
            // Reached on every path except the early return, which closes the spinner itself.
            HideLoading();
        }
    }

    private void ShowLoading() {
        // Each call creates a new dialog and overwrites the reference. Cancelling it with back
        // does not stop the request.
        progressBar = new ProgressDialog(getActivity());
        progressBar.setCancelable(true);
        progressBar.setMessage("Loading ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();
    }

    private void HideLoading() {
        // Does nothing when no dialog exists or it is already closed.
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
    }

    //--------Function Default-------------
    @Override
    public void onAttach(Context context) {
        // These lifecycle overrides only call the superclass.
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
