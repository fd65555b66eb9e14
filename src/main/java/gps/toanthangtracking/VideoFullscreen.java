/*
 * Sets the window's full-screen flag before the layout is set, then has Common.PlayVideo play into
 * the layout's VideoView with "y" as its third argument.
 */
package gps.toanthangtracking;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays Common.Video_Url full screen; the controller's button leaves.
 */
public class VideoFullscreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_fullscreen);
        Common.PlayVideo(this, (VideoView) findViewById(R.id.videoView_fullscreen), "y");
    }
}
