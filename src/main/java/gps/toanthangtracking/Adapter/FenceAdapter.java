/*
 * Binds a list of fence records to list-view rows, each showing the fence name with an edit icon
 * and a delete icon. The list passed to the constructor is the one read for the count and the
 * items, so changes to it show once the list view is refreshed. Clicks are not handled here. Both
 * icons carry the fence ID as their view tag and pass clicks to the listeners the caller supplies,
 * which read the tag to tell which fence was tapped.
 */
package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gps.toanthangtracking.Entity.Fence_Entity;
import gps.toanthangtracking.R;

import java.util.ArrayList;

public class FenceAdapter extends ArrayAdapter {

    /**
     * This is the same list handed to the ArrayAdapter superclass, and getCount and getItem read
     * it directly.
     */
    private ArrayList<Fence_Entity> dataSet;
    View.OnClickListener edit_listener, del_listener;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView txtName;
        ImageView imgEdit, imgDelete;
    }

    /**
     * One edit listener and one delete listener serve every row, and both are attached again on
     * each getView call.
     */
    public FenceAdapter(ArrayList<Fence_Entity> data, Context context, View.OnClickListener editListener, View.OnClickListener deleteListener) {
        super(context, R.layout.fence_item, data);
        this.dataSet = data;
        this.mContext=context;
        this.edit_listener=editListener;
        this.del_listener=deleteListener;

    }


    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public Fence_Entity getItem(int position) {
        return dataSet.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Fence_Entity fence_entity = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A null convertView means no row is free for reuse. A new row is inflated and its child
        // views are cached in a ViewHolder kept as the tag. A recycled row reuses its cached
        // holder and skips the findViewById lookups.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.fence_item, parent, false);
            viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            viewHolder.imgEdit = (ImageView) convertView.findViewById(R.id.img_edit);
            viewHolder.imgDelete = (ImageView) convertView.findViewById(R.id.img_delete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.txtName.setText(fence_entity.getName());


        // The tags are set again on every bind because a recycled row may still hold the ID of the
        // fence it showed before. A listener calling getTag on the clicked view gets the ID of the
        // fence now shown.
        viewHolder.imgEdit.setTag(fence_entity.getFenceID());
        viewHolder.imgEdit.setOnClickListener(edit_listener);

        viewHolder.imgDelete.setTag(fence_entity.getFenceID());
        viewHolder.imgDelete.setOnClickListener(del_listener);

        convertView.setTag(viewHolder);

        // Return the completed view to render on screen
        return convertView;
    }
}
