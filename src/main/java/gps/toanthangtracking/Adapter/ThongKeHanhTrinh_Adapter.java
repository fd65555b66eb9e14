/*
 * Binds one ThongKeHanhTrinh item per ListView row: its date, its from-to span and two figures,
 * each figure shown as a label string, a space and the value. It reuses the report_quangduong and
 * report_nlth labels that ReportTotal_Adapter also uses, so editing those strings changes both
 * lists. Rows are recycled through a ViewHolder in the view's tag; setListData only swaps the list
 * and must be followed by notifyDataSetChanged.
 */
package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gps.toanthangtracking.Entity.ThongKeHanhTrinh;
import gps.toanthangtracking.R;

import java.util.ArrayList;

/**
 * Adapter for the trip statistics. Each row shows one day: date, first and last time, distance
 * and fuel.
 */
public class ThongKeHanhTrinh_Adapter extends BaseAdapter {

    private ArrayList<ThongKeHanhTrinh> listData;
    LayoutInflater inflater;
    /**
     * Kept for getString on every bind, for the two labels.
     */
    Context context;

    public ThongKeHanhTrinh_Adapter(ArrayList<ThongKeHanhTrinh> listData, Context context) {
        this.listData = listData;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setListData(ArrayList<ThongKeHanhTrinh> listData) {
        this.listData = listData;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public ThongKeHanhTrinh getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // No per-row ids; each position reports 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.thongkehanhtrinh_item, null);
            viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvdate_tkht_item);
            viewHolder.tvFromTo = (TextView) convertView.findViewById(R.id.tvfromto_tkht_item);
            viewHolder.tvQuangduong = (TextView) convertView.findViewById(R.id.tvquangduong_tkht_item);
            viewHolder.tvNhienlieu = (TextView) convertView.findViewById(R.id.tvnlth_tkht_item);
            // The tag keeps the four TextViews so a recycled row goes straight to the else branch.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ThongKeHanhTrinh item = getItem(position);

        viewHolder.tvDate.setText(item.getDate());
        // The two times are joined with " - " into a single field.
        viewHolder.tvFromTo.setText(item.getFromdatetime() + " - " + item.getTodatetime());
        viewHolder.tvQuangduong.setText(context.getString(R.string.report_quangduong) + " " + item.getQuangduong());
        viewHolder.tvNhienlieu.setText(context.getString(R.string.report_nlth) + " " + item.getNhienlieutieuhao());

        return convertView;
    }

    private static class ViewHolder {
        TextView tvDate, tvFromTo, tvQuangduong, tvNhienlieu;
    }
}
