/*
 * Lists the user's fences in a ListView and lets the user open, add or delete them. onViewCreated
 * binds one FenceAdapter to lsFence, and every load refills that same list and calls
 * notifyDataSetChanged, so the adapter is never replaced. A load starts in onResume and again
 * after each delete. Edit sends the chosen fence to FenceDetail as intent extras, while delete
 * calls the server on a background thread, then shows the result and reloads on the UI thread.
 * Both UI-thread callbacks return early once the view is gone, so a reply that comes after the
 * screen closes touches nothing.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import gps.toanthangtracking.Adapter.FenceAdapter;
import gps.toanthangtracking.Entity.Fence_Entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's fences. Add and edit open FenceDetail; delete removes the fence on the server. The
 * list is loaded again each time the screen comes back into view.
 */
public class Fence extends Fragment {
    FenceAdapter adapter;
    /**
     * The adapter shows this same list, so a reload fills it in place.
     */
    private ArrayList<Fence_Entity> lsFence = new ArrayList<Fence_Entity>();
    /**
     * Reply of the last delete: Code 1 shows the success string, and any other value shows Msg as
     * the server sent it.
     */
    private int Code = 0;
    private String Msg = "";

    public Fence() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores this screen's context in Common; the adapter and the toasts below take it from
        // there rather than from getActivity().
        Common.thisContext = container.getContext();
        return inflater.inflate(R.layout.fragment_fence, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Marks this screen as Common's current one and closes any popup the previous screen left
        // open.
        Common.framelayout_current = "fence";
        Common.viewCurrent = getView();
        Common.DismissPopupWindow();

        Button btnAdd = view.findViewById(R.id.btnadd_fence);
        btnAdd.setOnClickListener(add_click);

        // The adapter is given the edit and delete listeners, so the icons in its rows call back
        // into this fragment.
        adapter = new FenceAdapter(lsFence, Common.thisContext, edit_click, delete_click);
        ListView lv = view.findViewById(R.id.lvFence);
        lv.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here rather than in onViewCreated also refreshes the list on return from
        // FenceDetail, where a fence may have been added or changed.
        new LoadFence().execute(Common.GetUrl_FenceList());
    }

    private View.OnClickListener add_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(getActivity(), FenceDetail.class));
        }
    };

    /**
     * The icon's tag holds the FenceID; FenceDetail gets every field of that fence.
     */
    private View.OnClickListener edit_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The fence is looked up in lsFence by this ID, so only fences from the last load can
            // be opened.
            int fenceID = (Integer) v.getTag();
            for (Fence_Entity fence : lsFence) {
                if (fence.getFenceID() == fenceID) {
                    Intent intent = new Intent(getActivity(), FenceDetail.class);
                    intent.putExtra("FenceID", fence.getFenceID());
                    intent.putExtra("UserID", fence.getUserID());
                    intent.putExtra("Name", fence.getName());
                    intent.putExtra("Type", fence.getType());
                    intent.putExtra("Lat", fence.getLat());
                    intent.putExtra("Lng", fence.getLng());
                    intent.putExtra("R", fence.getR());
                    intent.putExtra("List_LatLng", fence.getList_LatLng());
                    intent.putExtra("Alert_In", fence.getAlert_In());
                    intent.putExtra("Alert_Out", fence.getAlert_Out());
                    intent.putExtra("Active", fence.getActive());
                    startActivity(intent);
                }
            }
        }
    };

    private View.OnClickListener delete_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int fenceID = (Integer) v.getTag();
            // Captured before going to the background, because getActivity() returns null once the
            // fragment is detached.
            final Activity activity = getActivity();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Reset before each request so a call that fails, or whose reply lacks Code,
                    // counts as not successful instead of keeping an earlier delete's result.
                    Code = 0;
                    Msg = "";
                    try {
                        JSONObject json = new JSONObject(Common.getDataFromInter(Common.GetUrl_FenceDelete(fenceID)));
                        Code = json.getInt("Code");
                        Msg = json.getString("Msg");
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked on the UI thread because the fragment may have left the
                            // screen while the request was running.
                            if (getView() == null) {
                                return;
                            }
                            Toast.makeText(Common.thisContext, Code == 1 ? getString(R.string.fence_delete_success) : Msg, Toast.LENGTH_LONG).show();
                            // Reloaded whatever the outcome, so the list reflects the server after
                            // both a success and a refusal.
                            new LoadFence().execute(Common.GetUrl_FenceList());
                        }
                    });
                }
            });
        }
    };

    /**
     * Fetches the fence list in the background and rebuilds lsFence from the JSON array on the UI
     * thread.
     */
    private class LoadFence extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return Common.getDataFromInter(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (getView() == null) {
                return;
            }
            try {
                JSONArray json = new JSONArray(result);
                // Cleared only once the reply has parsed as an array, so a reply that is not one
                // leaves the previous fences on screen and shows the error toast.
                lsFence.clear();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jo = json.getJSONObject(i);
                    Fence_Entity fence = new Fence_Entity();
                    fence.setFenceID(jo.getInt("FenceID"));
                    fence.setUserID(jo.getInt("UserID"));
                    fence.setName(jo.getString("Name"));
                    fence.setType(jo.getInt("Type"));
                    fence.setLat(jo.getDouble("Lat"));
                    fence.setLng(jo.getDouble("Lng"));
                    fence.setR(jo.getDouble("R"));
                    fence.setList_LatLng(jo.getString("List_LatLng"));
                    fence.setAlert_In(jo.getInt("Alert_In"));
                    fence.setAlert_Out(jo.getInt("Alert_Out"));
                    fence.setCreateDate(jo.getString("CreateDate"));
                    fence.setActive(jo.getInt("Active"));
                    lsFence.add(fence);
                }
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                Common.ShowToast(Common.thisContext, getString(R.string.thongkehanhtrinh_error));
            }
        }
    }
}
