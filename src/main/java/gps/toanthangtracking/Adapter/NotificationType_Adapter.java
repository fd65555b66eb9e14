/*
 * Shows notification types as rows with a label and a switch that reflects whether the type is in
 * use. The switch's tag is set to the row position, and clicks go to the caller's listener, which
 * can use that position to find the entry through getListData. The switch state is read from the
 * entity on every bind. A toggle therefore survives a rebind only if the listener updates the
 * entity.
 */
package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import gps.toanthangtracking.Entity.NotificationType_Entity;
import gps.toanthangtracking.R;

import java.util.ArrayList;

public class NotificationType_Adapter extends BaseAdapter {

    private ArrayList<NotificationType_Entity> listData;
    LayoutInflater inflater;
    View.OnClickListener listener;

    // View lookup cache
    private static class ViewHolder {
        TextView txtNotificationType;
        Switch sw;
    }

    public NotificationType_Adapter(ArrayList<NotificationType_Entity> listData, Context context, View.OnClickListener listener) {
        this.listData = listData;
        this.listener=listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<NotificationType_Entity> getListData() {
        return listData;
    }

    public void setListData(ArrayList<NotificationType_Entity> listData) {
        this.listData = listData;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public NotificationType_Entity getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder; // view lookup cache stored in tag

        // The ViewHolder is stored as the tag near the end of getView, not in this branch. Both
        // branches reach that line, so a recycled row always carries a holder.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.notificationtype_item, null);
            viewHolder.txtNotificationType = (TextView) convertView.findViewById(R.id.tv_setting);
            viewHolder.sw = (Switch) convertView.findViewById(R.id.sw_setting);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        //Lấy những giá trị được đẩy lên
        NotificationType_Entity item = getItem(position);


        viewHolder.txtNotificationType.setText(item.getNotificationType());
        // The checked state is set from the model on each bind, so a recycled row does not keep
        // the previous entry's switch state.
        viewHolder.sw.setChecked(item.isUse());

        // The tag is an int position into listData, not an entity ID, so the listener must read it
        // against the same list order.
        viewHolder.sw.setTag(position);
        viewHolder.sw.setOnClickListener(listener);

        convertView.setTag(viewHolder);
        return convertView;
    }
}
