/*
 * Shows a summary report for one vehicle over a chosen date and time range. onViewCreated wires
 * the text views that pick the vehicle, the dates and the times, fills in today from 00:00 to
 * 23:59, and takes the vehicle from Common through LoadParameter. A search requires a vehicle in
 * Common, builds the start and end strings, refuses spans over 31 days, and starts
 * LoadDataReportTotal. That task expects a JSON array whose last element holds the totals and
 * whose other elements are daily rows; a shorter array is read as a status object that picks a
 * toast. The adapter is created on the first result for a view and is given the new list after
 * that.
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

import gps.toanthangtracking.Adapter.ReportTotal_Adapter;
import gps.toanthangtracking.Entity.ReportTotal_Entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportTotal extends Fragment {
    ProgressDialog progressBar;
    /**
     * Set by LoadParameter; the search check reads Common.VehID instead of this field.
     */
    private int VehID = 0;
    private String Cph = "";
    /**
     * Replaced by a new list on every parsed response; a status-only reply binds an empty list,
     * which clears earlier rows.
     */
    private  ArrayList<ReportTotal_Entity> lsTotal = null;
    /**
     * False until an adapter is attached to the current view's ListView.
     */
    private boolean loader = false;
    ReportTotal_Adapter adapter;

    public ReportTotal() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Shared static context, used for the date and time pickers, the toasts and the adapter.
        Common.thisContext = container.getContext();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_report_total, container, false);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // a new view has no adapter yet
        loader = false;
        TextView car = view.findViewById(R.id.tvcph_reporttotal);
        car.setOnClickListener(Car_click);
        TextView fromdate = view.findViewById(R.id.tvfromdate_reporttotal);
        fromdate.setOnClickListener(fromdate_click);
        TextView fromTime = view.findViewById(R.id.tvfromtime_reporttotal);
        fromTime.setOnClickListener(fromtime_click);
        TextView todate = view.findViewById(R.id.tvtodate_reporttotal);
        todate.setOnClickListener(todate_click);
        TextView toTime = view.findViewById(R.id.tvtotime_reporttotal);
        toTime.setOnClickListener(totime_click);
        // The default range is the whole current day.
        fromTime.setText("00:00");
        fromdate.setText(Common.GetDateCurrent("dd/MM/yyyy"));
        todate.setText(Common.GetDateCurrent("dd/MM/yyyy"));
        toTime.setText("23:59");

        Button ButtonSearch = view.findViewById(R.id.btnsearch_reporttotal);
        ButtonSearch.setOnClickListener(search_click);
        Common.framelayout_current = "reporttotal";
        Common.viewCurrent = getView();
        Common.DismissPopupWindow();
        // Passing 0 makes LoadParameter take the vehicle from Common.
        LoadParameter(0,"");
        Common.setDrawableLeftForPreLollipop(car,R.drawable.dropdown,60,60,Common.thisContext,"DRAWABLE_RIGHT");
    }
    /**
     * A positive vehid takes the arguments, otherwise Common.VehID and Common.Cph are used; the
     * label changes only when the resulting VehID is positive. For example, LoadParameter(12, "X")
     * shows X, while LoadParameter(0, "") with Common.VehID at 0 leaves the label as it was. It
     * needs the view to exist when the VehID is positive.
     */
    public void LoadParameter(int vehid, String cph)
    {
        if(vehid > 0) {
            VehID = vehid;
            Cph = cph;
        }
        else {
            VehID = Common.VehID;
            Cph = Common.Cph;
        }
        if(VehID > 0) {
            TextView txt = getView().findViewById(R.id.tvcph_reporttotal);
            txt.setText(Cph);
        }
    }
    private View.OnClickListener Car_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag "reporttotal" is passed to the vehicle popup.
            Common.ShowListVehiclePopup(getActivity(),getView(),getActivity().getSupportFragmentManager(),"reporttotal");
        }
    };

    private View.OnClickListener fromdate_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // v is the clicked TextView. findViewById returns the view itself when its id matches,
            // so tv is v.
            TextView tv = v.findViewById(R.id.tvfromdate_reporttotal);
            Common.showDatePickerDialog(Common.thisContext,tv);
        }
    };
    private View.OnClickListener fromtime_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tv = v.findViewById(R.id.tvfromtime_reporttotal);
            Common.showTimePickerDialog(Common.thisContext,tv);
        }
    };
    private View.OnClickListener todate_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tv = v.findViewById(R.id.tvtodate_reporttotal);
            Common.showDatePickerDialog(Common.thisContext,tv);
        }
    };
    private View.OnClickListener totime_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tv = v.findViewById(R.id.tvtotime_reporttotal);
            Common.showTimePickerDialog(Common.thisContext,tv);
        }
    };
    private View.OnClickListener search_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Searching is refused while no vehicle is selected in Common.
            if(Common.VehID == 0)
            {
                Common.ShowToast(Common.thisContext,getString(R.string.review_cph_empty));
            }
            else
                SearchData();
        }
    };
    private void SearchData()
    {
        try {
            // The dialog is shown before the range check; the over-31-day branch hides it again.
            ShowLoading();
            TextView fromDate = getView().findViewById(R.id.tvfromdate_reporttotal);
            TextView fromtime = getView().findViewById(R.id.tvfromtime_reporttotal);
            TextView todate = getView().findViewById(R.id.tvtodate_reporttotal);
            TextView totime = getView().findViewById(R.id.tvtotime_reporttotal);
            // Each bound is built as ConvertDateBack(date) + " " + time, so the time text from the
            // picker is appended unchanged.
            String s_date = Common.ConvertDateBack(fromDate.getText().toString()) + " " + fromtime.getText().toString();
            String e_date = Common.ConvertDateBack(todate.getText().toString()) + " " + totime.getText().toString();
            int day = Common.GetDaysBetweenTwoDateStr(s_date,e_date);
            // The day count comes from Common; a span of exactly 31 days is still allowed.
            if(day <= 31) {
                new LoadDataReportTotal().execute(Common.GetUrlReportTotal(s_date, e_date));
            }
            else{
                Toast.makeText(Common.thisContext,getString(R.string.thongkehanhtrinh_search_over),Toast.LENGTH_LONG).show();
                HideLoading();
            }
        }catch (Exception ex){ex.getMessage();}
    }
    private class LoadDataReportTotal extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return Common.getDataFromInter(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // When the view is gone by the time the reply arrives, only the dialog is dismissed.
            if (getView() == null) {
                HideLoading();
                return;
            }
            // An empty reply shows the generic error toast and leaves the list unchanged.
            if (result.length() > 0) {
                try {
                    JSONArray json = new JSONArray(result);
                    JSONObject jo = null;
                    TextView total_Mile = getView().findViewById(R.id.tvtotalkm_reporttotal);
                    TextView total_Fuel = getView().findViewById(R.id.tvtotalnlth_reporttotal);

                    // The last element holds the totals; the others are daily rows
                    if (json.length() >= 2) {
                        lsTotal = new ArrayList<ReportTotal_Entity>();
                        for (int i = 0; i < json.length() - 1; i++) {
                            jo = json.getJSONObject(i);
                            ReportTotal_Entity temp = new ReportTotal_Entity();
                            temp.setDate(jo.getString("date"));
                            temp.setFromdatetime(jo.getString("fromdatetime"));
                            temp.setTodatetime(jo.getString("todatetime"));
                            temp.setQuangduong(jo.getString("quangduong"));
                            temp.setNhienlieutieuhao(jo.getString("NLTH"));
                            temp.setQuatocdo(jo.getString("QuaTocDo"));
                            temp.setDungdo(jo.getString("DungDo"));
                            temp.setBattatmay(jo.getString("BatTatMay"));
                            temp.setBattatdieuhoa(jo.getString("BatTatDieuHoa"));
                            temp.setDongmocua(jo.getString("DongMoCua"));
                            lsTotal.add(temp);
                        }
                        jo = json.getJSONObject(json.length() - 1);
                        total_Mile.setText(jo.getString("Tongkm"));
                        total_Fuel.setText(jo.getString("TongNLTH"));

                    } else {
                        // With fewer than two elements, the totals are reset and element 0 is read
                        // as a status; an empty array makes getJSONObject(0) throw, which ends in
                        // the error toast.
                        lsTotal = new ArrayList<ReportTotal_Entity>();
                        total_Mile.setText("0 km");
                        total_Fuel.setText("0 l\u00edt");

                        jo = json.getJSONObject(0);
                        String Auth = jo.getString("Auth");
                        String status = jo.getString("status");
                        int ResultAccess = jo.getInt("ResultAccess");
                        int NoData = jo.getInt("NoData");
                        // Only Auth "OK" with ResultAccess 1 and NoData 1 shows the fixed empty
                        // message; every other combination shows the server's status text.
                        if (Auth.equals("OK")) {
                            if (ResultAccess == 1) {
                                if (NoData == 1) {
                                    Toast.makeText(Common.thisContext, getString(R.string.thongkehanhtrinh_empty), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(Common.thisContext, status, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Common.thisContext, status, Toast.LENGTH_LONG).show();
                            }
                        }else {
                            Toast.makeText(Common.thisContext,status,Toast.LENGTH_LONG).show();
                        }
                    }
                    // Reached from both branches, so the list is rebound even after a status-only
                    // reply.
                    ListView LstView = getView().findViewById(R.id.lvreporttotal);
                    if (loader == false) {
                        adapter = new ReportTotal_Adapter(lsTotal, Common.thisContext);
                        LstView.setAdapter(adapter);
                        loader = true;
                    } else
                        adapter.setListData(lsTotal);

                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    // A missing key stops parsing before the rebind, so the screen keeps its
                    // previous rows.
                    Common.ShowToast(Common.thisContext,getString(R.string.thongkehanhtrinh_error));
                }
            }
            else{
                Common.ShowToast(Common.thisContext,getString(R.string.thongkehanhtrinh_error));
            }
            // Dismisses the dialog after every parsed, failed or empty reply.
            HideLoading();
        }
    }

    private void ShowLoading()
    {
        // Each search creates a new dialog and replaces the reference held for HideLoading.
        progressBar = new ProgressDialog(getActivity());
        progressBar.setCancelable(true);//you can cancel it by pressing back button
        progressBar.setMessage("Loading ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);//style spinner
        progressBar.show();//displays the progress bar
    }
    private void HideLoading()
    {
        if(progressBar != null)
        {
            if(progressBar.isShowing())
                progressBar.dismiss();
        }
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
