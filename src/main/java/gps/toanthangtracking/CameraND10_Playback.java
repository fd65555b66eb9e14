/*
 * Lists the selected vehicle's recorded files for a from-to range picked in four text fields,
 * plays a tapped file in the page's VideoView, and hands a download to the system DownloadManager.
 * A search converts the screen dates to the server's form, refuses ranges spanning more than one
 * calendar day, and runs LoadFiles in the background; its result refills lsFile, the same list
 * object the adapter holds, and then redraws the list. A spinner dialog covers the search from the
 * click until the reply is handled or the range is refused.
 */
package gps.toanthangtracking;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import gps.toanthangtracking.Adapter.PlaybackAdapter;
import gps.toanthangtracking.Entity.FileList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recorded video files of Common's vehicle over a date and time range of at most one day. A tap
 * plays the file; the download icon saves it to the device's Download folder.
 */
public class CameraND10_Playback extends Fragment {
    ProgressDialog progressBar;
    PlaybackAdapter adapter;
    /**
     * Shared with the adapter by reference; it is cleared and refilled in place, never replaced,
     * so notifyDataSetChanged is enough to redraw.
     */
    private ArrayList<FileList> lsFile = new ArrayList<FileList>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_playback, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvfromdate = view.findViewById(R.id.tvfromdate_playback);
        tvfromdate.setOnClickListener(date_click);
        TextView tvfromtime = view.findViewById(R.id.tvfromtime_playback);
        tvfromtime.setOnClickListener(time_click);
        TextView tvtodate = view.findViewById(R.id.tvtodate_playback);
        tvtodate.setOnClickListener(date_click);
        TextView tvtotime = view.findViewById(R.id.tvtotime_playback);
        tvtotime.setOnClickListener(time_click);

        // The default range is the whole of today.
        tvfromtime.setText("00:00");
        tvfromdate.setText(Common.GetDateCurrent("dd/MM/yyyy"));
        tvtodate.setText(Common.GetDateCurrent("dd/MM/yyyy"));
        tvtotime.setText("23:59");

        Button btnfind = view.findViewById(R.id.btnfind_playback);
        btnfind.setOnClickListener(find_click);

        // download_click is handed to the adapter so each row's download icon uses it.
        adapter = new PlaybackAdapter(lsFile, Common.thisContext, download_click);
        ListView lv = view.findViewById(R.id.lvPlayback);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The URL is built from Filename, the server's name for the file, not from
                // Filename_display.
                Common.Video_Url = Common.GetUrl_CameraFile(adapter.getItem(position).Filename);
                Common.isLiveOrPlayback = 2;
                Common.PlayVideo(getActivity(), (VideoView) getView().findViewById(R.id.videoView_playback), "n");
            }
        });
    }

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

    private View.OnClickListener find_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Common.VehID == 0) {
                Common.ShowToast(Common.thisContext, getString(R.string.review_cph_empty));
            } else {
                SearchData();
            }
        }
    };

    /**
     * The icon's tag holds the file's name.
     */
    private View.OnClickListener download_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String filename = (String) v.getTag();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(Common.GetUrl_CameraFile(filename)));
            // Saved under the public Downloads folder with the server's file name; the system
            // notification stays visible while running and after completion.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            ((DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            Toast.makeText(Common.thisContext, getString(R.string.download_started) + " " + filename, Toast.LENGTH_LONG).show();
        }
    };

    private void SearchData() {
        // The spinner opens first, so every exit below, refusal included, must close it.
        ShowLoading();
        TextView tvfromdate = getView().findViewById(R.id.tvfromdate_playback);
        TextView tvfromtime = getView().findViewById(R.id.tvfromtime_playback);
        TextView tvtodate = getView().findViewById(R.id.tvtodate_playback);
        TextView tvtotime = getView().findViewById(R.id.tvtotime_playback);
        // Screen text such as 05/03/YYYY with 00:00 becomes YYYY-03-05 00:00 here, the form
        // GetDaysBetweenTwoDateStr and the server read.
        String fromdate = Common.ConvertDateBack(tvfromdate.getText().toString()) + " " + tvfromtime.getText().toString();
        String todate = Common.ConvertDateBack(tvtodate.getText().toString()) + " " + tvtotime.getText().toString();
        // As the pictures: a range of more than one day is refused.
        if (Common.GetDaysBetweenTwoDateStr(fromdate, todate) <= 1) {
            // Day 5 23:00 to day 6 01:00 counts as 1 and passes; day 5 to day 7 counts as 2 and is
            // refused.
            new LoadFiles().execute(Common.GetUrl_CameraFiles(fromdate, todate));
        } else {
            Toast.makeText(Common.thisContext, getString(R.string.FindData_Than1day), Toast.LENGTH_LONG).show();
            HideLoading();
        }
    }

    private class LoadFiles extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return Common.getDataFromInter(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // The user may have left the page while the request ran; only the spinner is closed
            // then.
            if (getView() == null) {
                HideLoading();
                return;
            }
            try {
                // An empty reply from getDataFromInter is not a JSON array, so it lands in the
                // error toast with the list unchanged.
                JSONArray json = new JSONArray(result);
                lsFile.clear();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jo = json.getJSONObject(i);
                    lsFile.add(new FileList(jo.getString("Filename"), jo.getString("Filename_display"),
                            jo.getString("Time"), jo.getInt("CamID"), false));
                }
                adapter.notifyDataSetChanged();
                // An empty array is a valid answer and has already cleared the list before this
                // toast.
                if (lsFile.size() == 0) {
                    Common.ShowToast(Common.thisContext, getString(R.string.thongkehanhtrinh_empty));
                }
            } catch (JSONException e) {
                Common.ShowToast(Common.thisContext, getString(R.string.thongkehanhtrinh_error));
            }
            // Reached on success and on a parse error, so the spinner closes either way.
            HideLoading();
        }
    }

    private void ShowLoading() {
        progressBar = new ProgressDialog(getActivity());
        // Cancelable, so Back hides the spinner while the request keeps running.
        progressBar.setCancelable(true);
        progressBar.setMessage("Loading ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();
    }

    private void HideLoading() {
        // HideLoading may run with no dialog yet or with one already closed.
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
    }
}
