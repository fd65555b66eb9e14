/*
 * Runs as an AsyncTask: doInBackground reads the whole reply into a byte array off the UI thread,
 * and onPostExecute uses those bytes on the UI thread to show and, if asked, save the picture. The
 * fileName field carries the URL's last path segment from the first step to the second, where it
 * names the saved file. Only the first URL passed to execute is used, and a failed download ends
 * quietly with no message.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads one picture. It is shown in the ImageView when one is given; with save set, the file
 * is also written to the device's Pictures/Download folder and a toast tells where.
 */
public class DownloadImageFromInternet extends AsyncTask<String, Void, byte[]> {

    Activity activity;
    ImageView imageView;
    boolean save;
    /**
     * Written in doInBackground and read only in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    String fileName = "";

    public DownloadImageFromInternet(Activity act, ImageView img, boolean saveToDevice) {
        activity = act;
        imageView = img;
        save = saveToDevice;
    }

    @Override
    protected byte[] doInBackground(String... urls) {
        try {
            // Only urls[0] is read; any further URLs are ignored.
            fileName = Uri.parse(urls[0]).getLastPathSegment();
            InputStream in = new URL(urls[0]).openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, so the loop stops on any count that is not
            // positive; a 20000-byte picture takes at least three reads of the 8192-byte buffer.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception ex) {
            // Any failure (bad URL, network error, no URL given) gives null, which onPostExecute
            // takes as nothing to show or save.
            return null;
        }
    }

    @Override
    protected void onPostExecute(byte[] data) {
        if (data == null) {
            return;
        }
        if (imageView != null) {
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
        }
        if (save) {
            try {
                // The result of mkdirs is not checked; if the folder can't be made, the write
                // below fails and the error toast is shown.
                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Download");
                folder.mkdirs();
                File file = new File(folder, fileName);
                // FileOutputStream replaces an existing file of the same name in that folder.
                FileOutputStream out = new FileOutputStream(file);
                out.write(data);
                out.close();
                Toast.makeText(activity, activity.getString(R.string.download_saved) + " " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                // A failed save leaves any picture already set in the ImageView as it is.
                Toast.makeText(activity, R.string.download_error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
