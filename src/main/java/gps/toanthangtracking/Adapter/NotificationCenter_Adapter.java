/*
 * Binds a list of NotificationCenter items to a ListView, one recycled row layout per item, with a
 * ViewHolder kept in each row's tag so a reused row skips the view lookups. The adapter reads the
 * list it was given by reference; setListData swaps that list but does not redraw, so callers
 * follow it with notifyDataSetChanged.
 */
package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gps.toanthangtracking.Entity.NotificationCenter;
import gps.toanthangtracking.R;

import java.util.ArrayList;

/**
 * Adapter for the user's notifications. Each row shows the title, body and time; an unread one
 * (Read 0) has a bold title.
 */
public class NotificationCenter_Adapter extends BaseAdapter {

    /**
     * Held by reference: getCount, getItem and getView all read this list, so its size must match
     * what the ListView was last told.
     */
    private ArrayList<NotificationCenter> listData;
    LayoutInflater inflater;

    public NotificationCenter_Adapter(ArrayList<NotificationCenter> listData, Context context) {
        this.listData = listData;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setListData(ArrayList<NotificationCenter> listData) {
        this.listData = listData;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public NotificationCenter getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows carry no ids of their own; every position reports 0, so anything keyed on item ids
        // cannot tell rows apart and must go by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.notificationcenter_item, null);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvtitle_notification_item);
            viewHolder.tvBody = (TextView) convertView.findViewById(R.id.tvbody_notification_item);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvtime_notification_item);
            // The holder rides in the tag so the else branch below can reuse the three TextViews
            // when the ListView hands this row back.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        NotificationCenter item = getItem(position);

        viewHolder.tvTitle.setText(item.getTitle());
        // Set on every bind, because a recycled row keeps the last row's style.
        viewHolder.tvTitle.setTypeface(null, item.getRead() == 0 ? Typeface.BOLD : Typeface.NORMAL);
        viewHolder.tvBody.setText(item.getBody());
        viewHolder.tvTime.setText(item.getCreateDate());

        return convertView;
    }

    private static class ViewHolder {
        TextView tvTitle, tvBody, tvTime;
    }
}
