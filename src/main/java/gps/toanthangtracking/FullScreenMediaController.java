/*
 * Adds a fullscreen button to the standard media controller. The flag passed in sets the button's
 * role. With "y" the controller sits on the fullscreen screen and the button closes it. With any
 * other value the button opens VideoFullscreen.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

public class FullScreenMediaController extends MediaController{

    private ImageButton fullScreen;
    private VideoView _videoView;
    private Activity _activity;
    /**
     * Only the exact value "y" counts as fullscreen; null or any other value means normal mode.
     */
    private String isFullScreen;

    public FullScreenMediaController(Context context, Activity act, VideoView videoView, String fullscreen) {
        super(context);
        _videoView = videoView;
        _activity = act;
        isFullScreen = fullscreen;
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);

        // A new button is created and added on each call to setAnchorView.
        fullScreen = new ImageButton(super.getContext());

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.RIGHT;
        frameParams.topMargin = 25;
        // Pinned to the right, 25 px from the top and 80 px from the right edge.
        frameParams.rightMargin = 80;
        addView(fullScreen, frameParams);

        if ("y".equals(isFullScreen))
            fullScreen.setImageResource(R.drawable.ic_fullscreen_exit_36);
        else
            fullScreen.setImageResource(R.drawable.ic_fullscreen_36);

        fullScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if ("y".equals(isFullScreen)) {
                        // When Common.isLiveOrPlayback is 1, the RTMP stream is closed before the
                        // activity finishes.
                        if (Common.isLiveOrPlayback == 1) {
                            new Common().CloseRTMP(_activity);
                        }
                        _activity.finish();
                    }
                    else {
                        // Nothing opens while Common.Video_Url is empty, and exceptions from
                        // either branch are swallowed.
                        if (Common.Video_Url.length() > 0){
                            Intent intent = new Intent(getContext(),VideoFullscreen.class);
                            _activity.startActivity(intent);
                        }
                    }
                } catch (Exception ex) {

                }
            }
        });
    }
}
