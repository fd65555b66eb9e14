/*
 * Lists playback files as rows with a checkbox, a display name and a download icon. The checkbox
 * shows the entry's checked field and the label shows its display name. The download icon carries
 * the file's Filename as its tag and passes clicks to the caller's listener. The adapter reads the
 * same list it was built with, so callers change entries in that list and then refresh the view.
 */
package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import gps.toanthangtracking.Entity.FileList;
import gps.toanthangtracking.R;

import java.util.ArrayList;

public class PlaybackAdapter extends ArrayAdapter {

    private ArrayList<FileList> dataSet;
    View.OnClickListener listener;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView txtFilename_Display;
        ImageView imgDownload;
        CheckBox checkBox;
    }

    public PlaybackAdapter(ArrayList<FileList> data, Context context, View.OnClickListener onlistener) {
        super(context, R.layout.playback_item, data);
        this.dataSet = data;
        this.mContext=context;
        this.listener = onlistener;
    }

    @Override
    public int getCount() {
        // Counts come from dataSet, the same list given to the superclass constructor.
        return dataSet.size();
    }

    @Override
    public FileList getItem(int position) {
        return dataSet.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        FileList fileList = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.playback_item, parent, false);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            viewHolder.txtFilename_Display = (TextView) convertView.findViewById(R.id.txtFilename_Display);
            viewHolder.imgDownload = (ImageView) convertView.findViewById(R.id.img_download);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The checkbox is set from the model on each bind. No listener is attached to it here, so
        // fileList.checked changes only where other code sets it.
        viewHolder.checkBox.setChecked(fileList.checked);
        viewHolder.txtFilename_Display.setText(fileList.Filename_display);

        // The tag is the stored Filename, not the display name, so the listener receives the name
        // used to identify the file.
        viewHolder.imgDownload.setTag(fileList.Filename);
        viewHolder.imgDownload.setOnClickListener(listener);

        convertView.setTag(viewHolder);

        // Return the completed view to render on screen
        return convertView;
    }
}
