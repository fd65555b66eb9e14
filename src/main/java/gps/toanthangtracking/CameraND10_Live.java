/*
 * Asks the server on a background thread to open the live stream of Common's selected vehicle,
 * then on the UI thread either plays the returned URL or shows the server's message. The reply
 * fields are written by the background task and read by the UI runnable it posts afterwards. The
 * streaming flag records that a stream was opened, so onDestroyView stops playback and tells the
 * server to close it only then.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

/**
 * Live video of Common's vehicle: the server opens the camera's stream and gives its URL, which
 * plays here; the stream is closed again when this page's view goes.
 */
public class CameraND10_Live extends Fragment {
    VideoView videoView;
    private boolean streaming = false;
    /**
     * Start empty so a failed request leaves ok different from "OK" and falls into the error
     * toast.
     */
    private String ok = "", url = "", msg = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_live, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoView = view.findViewById(R.id.videoView_live);
        if (Common.VehID == 0) {
            Common.ShowToast(Common.thisContext, getString(R.string.review_cph_empty));
            return;
        }
        // Taken before the background work, because getActivity() returns null once the fragment
        // is detached.
        final Activity activity = getActivity();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(Common.getDataFromInter(Common.GetUrl_CameraLive()));
                    // A missing "ok" throws and leaves all three fields empty; url and msg are
                    // optional and read as "" when absent.
                    ok = json.getString("ok");
                    url = json.optString("url");
                    msg = json.optString("msg");
                } catch (Exception ex) {
                    ex.getMessage();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The page's view may be gone by the time the reply comes; nothing is
                        // shown then.
                        if (getView() == null) {
                            return;
                        }
                        if (ok.equals("OK")) {
                            streaming = true;
                            Common.Video_Url = url;
                            Common.isLiveOrPlayback = 1;
                            Common.PlayVideo(getActivity(), videoView, "n");
                        } else {
                            Toast.makeText(Common.thisContext, msg.length() > 0 ? msg : getString(R.string.thongkehanhtrinh_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (streaming) {
            videoView.stopPlayback();
            // CloseRTMP is an instance method, hence the throwaway Common; playback is stopped
            // first, then the server is told.
            new Common().CloseRTMP(getActivity());
            streaming = false;
        }
    }
}
