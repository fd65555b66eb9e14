/*
 * Shows the notification types the server returns for the current user as a checkable list, and
 * saves the checked ones back. When the view is created, LoadSettingInfor opens a spinner dialog
 * and starts LoadNotificationType. Its onPostExecute parses the JSON array into lsNotificationType
 * and binds it to one adapter, which later loads reuse. Row clicks and the per-row switch listener
 * flip the Use flag in place on that shared list. The save button's UpdateSetting joins the IDs of
 * the entries with Use set into a comma list and sends it on a background thread, then reports the
 * status field's outcome as a toast on the UI thread.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import gps.toanthangtracking.Adapter.NotificationType_Adapter;
import gps.toanthangtracking.Entity.NotificationType_Entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends Fragment {
    /**
     * Created on the first successful load and given each later list through setListData; the
     * row-click listener also calls notifyDataSetChanged on it.
     */
    NotificationType_Adapter adapter;
    /**
     * Holds the dialog from the most recent ShowLoading call; HideLoading only ever dismisses this
     * one.
     */
    ProgressDialog progressBar;
    /**
     * Null until the first reply is parsed. Both click listeners and UpdateSetting index into it,
     * and the row-click listener uses the row position directly as the index.
     */
    private ArrayList<NotificationType_Entity> lsNotificationType=null;
    /**
     * False until the adapter and the item-click listener have been attached once, so a reload
     * swaps the data instead of creating a second adapter.
     */
    private boolean loader = false;
    /**
     * Save outcome written by the background runnable in UpdateSetting and read in its UI-thread
     * callback.
     */
    private String status="FAIL";
    /**
     * Built by UpdateSetting just before the request: with IDs 3 and 7 checked it ends as 3,7, and
     * with nothing checked it stays empty.
     */
    private String NotificationIDs="";

    private View.OnClickListener save_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            UpdateSetting();
        }
    };

    private View.OnClickListener switch_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must hold an Integer row index, or the cast throws. The flip changes only
            // the entity and does not refresh the list.
            int index=(Integer)v.getTag();
            if(lsNotificationType.size()>0) {
                lsNotificationType.get(index).setUse(!lsNotificationType.get(index).isUse());
            }
        }
    };

    public Setting() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stores the container's context in the shared Common.thisContext, which the toasts and
        // the adapter in this class use later.
        Common.thisContext = container.getContext();
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registers this screen as the current one in shared Common state before loading starts.
        Common.framelayout_current = "setting";
        Common.viewCurrent = getView();

        Button btnsave=(Button) view.findViewById(R.id.btnsave_setting);
        btnsave.setOnClickListener(save_click);

        LoadSettingInfor();
    }

    private void LoadSettingInfor() {
        try {
            ShowLoading();
            // The spinner is opened first so that onPostExecute can close it on every path. If
            // building the URL or starting the task throws, the catch closes it here instead.
            new LoadNotificationType().execute(Common.GetUrlNotificationType());
        } catch (Exception e) {
            HideLoading();
        }
    }

    /**
     * Returns false and shows the server's Msg as a long toast when Status is anything but OK. If
     * either key is missing or unreadable, the exception is swallowed and the object counts as
     * valid, so a plain data row with neither key passes. The only caller passes the first element
     * of the reply.
     */
    private boolean CheckValid(JSONObject j)
    {
        boolean result=true;
        try
        {
            String Status=j.getString("Status");
            String Msg=j.getString("Msg");
            if(!Status.equals("OK"))
            {
                //----------Show Msg------------
                Toast.makeText(Common.thisContext, Msg, Toast.LENGTH_LONG).show();
                result=false;
            }
        }
        catch(Exception ex)
        {
            result=true;
        }
        return result;
    }

    /**
     * Fetches the URL given to execute off the UI thread, then applies the reply on the UI thread.
     */
    private class LoadNotificationType extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            // Only params[0] is used; the reply string goes unchanged to onPostExecute.
            return Common.getDataFromInter(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // If the fragment's view is gone when the reply arrives, nothing is bound and only the
            // spinner is closed.
            if (getView() == null) {
                HideLoading();
                return;
            }
            // An empty reply skips parsing and shows the generic error toast.
            if (result.length() > 0) {
                try {
                    JSONArray arr = new JSONArray(result);
                    // The list is replaced, not cleared, so an empty or rejected reply hands an
                    // empty list to the adapter. A reply that fails to parse keeps the old list.
                    ArrayList<NotificationType_Entity> list = new ArrayList<NotificationType_Entity>();

                    // The first object doubles as the access check: when CheckValid rejects it, no
                    // rows are parsed and the empty list is bound.
                    if (arr.length() > 0) {
                        //-----Kiểm tra tài khoản có quyền sử dụng hay không---------
                        if (CheckValid(arr.getJSONObject(0)) == true) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject j = arr.getJSONObject(i);
                                NotificationType_Entity item = new NotificationType_Entity();
                                // Each element must carry ID, NotificationType, Active, UserID and
                                // Use. A missing or mistyped key throws JSONException and abandons
                                // the whole parse.
                                item.setID(j.getInt("ID"));
                                item.setNotificationType(j.getString("NotificationType"));
                                item.setActive(j.getBoolean("Active"));
                                item.setUserID(j.getInt("UserID"));
                                item.setUse(j.getBoolean("Use"));
                                list.add(item);
                            }
                        }
                    }
                    lsNotificationType = list;
                    ListView lv = (ListView) getView().findViewById(R.id.lvNotificationType);
                    // On the first load this creates the adapter with switch_click and attaches
                    // the row-click listener. Later loads only pass the new list to the existing
                    // adapter.
                    if (loader == false) {
                        adapter = new NotificationType_Adapter(lsNotificationType, Common.thisContext,switch_click);
                        lv.setAdapter(adapter);
                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView parent, View itemView, int position, long id) {
                                // Reads the field at click time, so it always sees the list from
                                // the latest load.
                                NotificationType_Entity item=lsNotificationType.get(position);
                                item.setUse(!item.isUse());
                                adapter.notifyDataSetChanged();
                            }
                        });
                        loader = true;
                    } else {
                        adapter.setListData(lsNotificationType);
                    }

                    // The refresh runs on both branches, after the list is in place.
                    adapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    // The adapter and the list keep their previous data, and the error is shown.
                    Common.ShowToast(Common.thisContext, getString(R.string.thongkehanhtrinh_error));
                }
            } else {
                Common.ShowToast(Common.thisContext,
                        getString(R.string.thongkehanhtrinh_error));
            }

            // Reached on every path except the early return above, which closes the spinner
            // itself.
            HideLoading();
        }
    }

    /**
     * Collects the IDs of entries with Use set, in list order, then requests the save URL on
     * AsyncTask's serial executor. The activity is captured on the UI thread before the request,
     * so the callback does not need getActivity after the reply. If no list has loaded yet, the
     * size call throws and the outer catch shows the save error toast.
     */
    private void UpdateSetting() {
        try {
            NotificationIDs ="";

            if(lsNotificationType.size()>0)
            {
                for(int i=0;i<=lsNotificationType.size()-1;i++) {
                    if(lsNotificationType.get(i).isUse())
                    {
                        NotificationIDs +=lsNotificationType.get(i).getID()+",";
                    }
                }
            }
            if(NotificationIDs.length()>0)
            {
                // Drops the trailing comma, so 3,7, becomes 3,7.
                NotificationIDs=NotificationIDs.substring(0,NotificationIDs.length()-1);
            }

            // Reset so that an earlier save's OK cannot carry over into this one.
            status="FAIL";
            final Activity activity = getActivity();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        String url= Common.GetUrlSettingSave(NotificationIDs);
                        String result = Common.getDataFromInter(url);
                        // A null reply leaves status at FAIL. A reply that is not a JSON object,
                        // or that lacks Status, throws into the empty catch with the same result.
                        if(result !=null)
                        {
                            JSONObject json=new JSONObject(result);
                            status=json.getString("Status");
                        }
                    }
                    catch(Exception ex)
                    {

                    }

                    // Toasts must be shown on the main thread, so the outcome is posted back
                    // through the captured activity.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if(status.equals("OK"))
                            {
                                Toast.makeText(activity, R.string.setting_save_sucsess, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Toast.makeText(activity, R.string.setting_save_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        } catch (Exception ex) {
            Toast.makeText(getContext(), R.string.setting_save_error, Toast.LENGTH_LONG).show();
        }
    }

    private void ShowLoading() {
        // Each call creates a new dialog and overwrites the reference. The user can cancel it with
        // back, which does not stop the request.
        progressBar = new ProgressDialog(getActivity());
        progressBar.setCancelable(true);
        progressBar.setMessage("Loading ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();
    }

    private void HideLoading() {
        // Does nothing when no dialog exists or it is already closed, so several exit paths can
        // call it.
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
