/*
 * Shows the list of notifications fetched from the server for a date range chosen with two date
 * fields. SearchData turns the dates into server date-times, checks the range and starts
 * LoadNotification, which downloads JSON in the background. LoadNotification checks the first
 * object with CheckValid, turns each object into a notification entity and fills the ListView
 * through one reused adapter. Opening the screen also runs one search at once and clears the app's
 * posted notifications. A loading dialog is shown before each request and hidden when it ends.
 */
package gps.toanthangtracking;

import android.app.NotificationManager;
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

import gps.toanthangtracking.Adapter.NotificationCenter_Adapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCenter extends Fragment {

    /**
     * Rebuilt on every successful parse and handed to the adapter; it stays null until the first
     * response arrives.
     */
    private ArrayList<gps.toanthangtracking.Entity.NotificationCenter> lsNotification = null;
    ProgressDialog progressBar;
    /**
     * False until the first result creates the adapter; later results only swap the adapter's
     * data.
     */
    private boolean loader = false;

    NotificationCenter_Adapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_notification, container, false);

        // Stored in Common because the date pickers, toasts and adapter in this class all take
        // Common.thisContext rather than the fragment's own context.
        Common.thisContext = container.getContext();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        TextView tvfromdate = (TextView) view.findViewById(R.id.tvfromdate_notification);
        tvfromdate.setOnClickListener(fromdate_click);

        TextView tvtodate = (TextView) view.findViewById(R.id.tvtodate_notification);
        tvtodate.setOnClickListener(todate_click);

        Button btnsearch = (Button) view.findViewById(R.id.btnfind_notification);
        btnsearch.setOnClickListener(search_click);

        // The first search runs with whatever the date fields show when the view is created.
        SearchData();

        hideNotification();
    }

    /**
     * Cancels all notifications this app has posted, since they are now visible in the list. Any
     * failure is ignored.
     */
    private void hideNotification() {
        try{
            NotificationManager notificationManager =(NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        catch (Exception e){ }
    }

    //From date
    private View.OnClickListener fromdate_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The clicked view is the date TextView itself, so findViewById on it returns the same
            // view, which the picker then fills in.
            TextView tvvalue = (TextView) view.findViewById(R.id.tvfromdate_notification);
            Common.showDatePickerDialog(Common.thisContext, tvvalue);
        }
    };

    //To Date
    private View.OnClickListener todate_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            TextView tvvalue = (TextView) view.findViewById(R.id.tvtodate_notification);
            Common.showDatePickerDialog(Common.thisContext, tvvalue);

        }
    };

    //Search
    private View.OnClickListener search_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SearchData();
        }
    };

    /**
     * Reads both date fields, converts each with Common.ConvertDateBack and widens them to whole
     * days: the start gets 00:00:00 and the end gets 23:59:59. A blank field stays blank.
     */
    private void SearchData() {
        try{
            ShowLoading();

            TextView tvvalue_f = (TextView) this.getView().findViewById(R.id.tvfromdate_notification);
            TextView tvvalue_t = (TextView) this.getView().findViewById(R.id.tvtodate_notification);
            String FromDate = tvvalue_f.getText().toString();
            if (FromDate.length() > 0) {

                FromDate = Common.ConvertDateBack(FromDate) + " 00:00:00";
            }
            String ToDate = tvvalue_t.getText().toString();
            if (ToDate.length() > 0) {

                ToDate = Common.ConvertDateBack(ToDate) + " 23:59:59";
            }
            // The day count is only computed when both dates are set, so a blank date leaves iDays
            // at 0 and the request is always sent.
            int iDays = 0;
            if (FromDate.length() > 0 && ToDate.length() > 0) {
                iDays = Common.GetDaysBetweenTwoDateStr(FromDate, ToDate);
            }
            // Ranges longer than seven days are refused with a toast, and the dialog opened above
            // is closed because no task will close it.
            if (iDays <= 7){
                new LoadNotification().execute(Common.GetUrlNotificationCenter(FromDate, ToDate));
            }
            else{
                Toast.makeText(Common.thisContext, getString(R.string.notification_day_over), Toast.LENGTH_LONG).show();
                HideLoading();
            }

        }
        catch(Exception e){
            e.getMessage();
        }
    }

    // A parse failure counts as valid
    private boolean CheckValid(JSONObject jsonObj) {
        // Returns false and shows the server's status text when Auth is not "OK", when
        // ResultAccess is not 1, or when NoData is 1. Example: Auth "OK", ResultAccess 1 and
        // NoData 0 keep the result true.
        boolean result = true;

        try {
            String auth = jsonObj.getString("Auth");
            String status = jsonObj.getString("status");
            int resultAccess = jsonObj.getInt("ResultAccess");
            int noData = jsonObj.getInt("NoData");

            if (auth.equals("OK")) {
                if (resultAccess == 1) {
                    if (noData == 1) {
                        Toast.makeText(Common.thisContext, status, Toast.LENGTH_LONG).show();
                        result = false;
                    }
                }
                else {
                    Toast.makeText(Common.thisContext, status, Toast.LENGTH_LONG).show();
                    result = false;
                }
            }
            else {
                Toast.makeText(Common.thisContext, status, Toast.LENGTH_LONG).show();
                result = false;
            }
        }
        catch (Exception e){
        }

        return result;
    }

    private class LoadNotification extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... param) {
            // Runs off the main thread and returns the raw response text for onPostExecute.
            return Common.getDataFromInter(param[0]);
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            // The fragment's view may be gone by the time the download finishes, for example after
            // switching screens, so only the dialog is closed.
            if (getView() == null) {
                HideLoading();
                return;
            }
            if (jsonStr.length() > 0) {

                try {

                    // The response must be a JSON array. Only its first object is checked with
                    // CheckValid, but every object, including the first, is then read as a
                    // notification row.
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    lsNotification = new ArrayList<gps.toanthangtracking.Entity.NotificationCenter>();

                    // An empty or refused response leaves lsNotification empty, so the list is
                    // cleared rather than left showing old rows.
                    if(jsonArray.length() > 0 && CheckValid(jsonArray.getJSONObject(0))) {

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject c = jsonArray.getJSONObject(i);

                            gps.toanthangtracking.Entity.NotificationCenter dataAdd = new gps.toanthangtracking.Entity.NotificationCenter();
                            // A missing field throws JSONException, which skips the adapter update
                            // below and keeps the previous rows; the dialog is still hidden at the
                            // end.
                            dataAdd.setId(c.getInt("Id"));
                            dataAdd.setUserID(c.getInt("UserID"));
                            dataAdd.setNotificationType(c.getInt("NotificationType"));
                            dataAdd.setTitle(c.getString("Title"));
                            dataAdd.setBody(c.getString("Body"));
                            dataAdd.setContent(c.getString("Content"));
                            dataAdd.setSend_Successfully(c.getInt("Send_Successfully"));
                            dataAdd.setCreateDate(c.getString("CreateDate"));
                            dataAdd.setRead(c.getInt("Read"));
                            lsNotification.add(dataAdd);
                        }

                    }

                    ListView lvDataList = (ListView) getView().findViewById(R.id.lvNotificationCenter);
                    // The adapter is created once and then reused, so later searches replace its
                    // data instead of attaching a new adapter.
                    if(!loader) {
                        adapter = new NotificationCenter_Adapter(lsNotification, Common.thisContext);
                        lvDataList.setAdapter(adapter);
                        loader = true;
                    }
                    else {
                        adapter.setListData(lsNotification);
                    }

                    adapter.notifyDataSetChanged();
                } catch (final JSONException e) {
                    e.getMessage();
                }

            } else {
                // An empty response is treated as a failed request.
                Common.ShowToast(Common.thisContext, getString(R.string.thongkehanhtrinh_error));
            }

            HideLoading();
        }

        @Override
        protected void onPreExecute() {
        }
    }

    //show loading
    private void ShowLoading(){
        // A new dialog is created for each search; the user can cancel it, and HideLoading closes
        // only the one created last.
        progressBar = new ProgressDialog(getActivity());
        // To dismiss the dialog
        progressBar.setCancelable(true);
        progressBar.setMessage("Loading ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();
    }

    //hide loading
    private void HideLoading() {
        // The null and isShowing checks let HideLoading be called when no dialog was shown or the
        // user has already cancelled it.
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume(){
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
