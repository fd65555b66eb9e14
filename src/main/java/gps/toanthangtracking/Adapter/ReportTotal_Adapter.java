/*
 * Binds one ReportTotal_Entity per ListView row, filling nine TextViews of a recycled row: the
 * date, the from-to span and seven figures, each written as a label from the string resources, a
 * space and the entity's value. The context is kept so getView can read those labels; the list is
 * held by reference and setListData does not redraw, so a call to notifyDataSetChanged must follow
 * it.
 */
package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gps.toanthangtracking.Entity.ReportTotal_Entity;
import gps.toanthangtracking.R;

import java.util.ArrayList;

/**
 * Adapter for the summary report. Each row shows one day with every field of ReportTotal_Entity.
 */
public class ReportTotal_Adapter extends BaseAdapter {

    private ArrayList<ReportTotal_Entity> listData;
    LayoutInflater inflater;
    /**
     * Needed on every bind to look up the label strings, not only to get the inflater.
     */
    Context context;

    public ReportTotal_Adapter(ArrayList<ReportTotal_Entity> listData, Context context) {
        this.listData = listData;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setListData(ArrayList<ReportTotal_Entity> listData) {
        this.listData = listData;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public ReportTotal_Entity getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; rows are told apart by position only.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.reporttotal_item, null);
            viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvdate_reporttotal_item);
            viewHolder.tvFromTo = (TextView) convertView.findViewById(R.id.tvfromto_reporttotal_item);
            viewHolder.tvQuangduong = (TextView) convertView.findViewById(R.id.tvquangduong_reporttotal_item);
            viewHolder.tvNhienlieu = (TextView) convertView.findViewById(R.id.tvnlth_reporttotal_item);
            viewHolder.tvQuatocdo = (TextView) convertView.findViewById(R.id.tvquatocdo_reporttotal_item);
            viewHolder.tvDungdo = (TextView) convertView.findViewById(R.id.tvdungdo_reporttotal_item);
            viewHolder.tvBattatmay = (TextView) convertView.findViewById(R.id.tvbattatmay_reporttotal_item);
            viewHolder.tvBattatdieuhoa = (TextView) convertView.findViewById(R.id.tvbattatdieuhoa_reporttotal_item);
            viewHolder.tvDongmocua = (TextView) convertView.findViewById(R.id.tvdongmocua_reporttotal_item);
            // Storing the holder in the tag lets a recycled row skip all nine findViewById calls
            // in the else branch.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ReportTotal_Entity item = getItem(position);

        viewHolder.tvDate.setText(item.getDate());
        // Joined as from + " - " + to, so two stored times show in one field with a dash between
        // them.
        viewHolder.tvFromTo.setText(item.getFromdatetime() + " - " + item.getTodatetime());
        // Each figure line is label + " " + value: if the label resource reads "A:" and the value
        // is 12.5, the row shows "A: 12.5". A null value would print as the text null.
        viewHolder.tvQuangduong.setText(context.getString(R.string.report_quangduong) + " " + item.getQuangduong());
        viewHolder.tvNhienlieu.setText(context.getString(R.string.report_nlth) + " " + item.getNhienlieutieuhao());
        viewHolder.tvQuatocdo.setText(context.getString(R.string.report_quatocdo) + " " + item.getQuatocdo());
        viewHolder.tvDungdo.setText(context.getString(R.string.report_dungdo) + " " + item.getDungdo());
        viewHolder.tvBattatmay.setText(context.getString(R.string.report_battatmay) + " " + item.getBattatmay());
        viewHolder.tvBattatdieuhoa.setText(context.getString(R.string.report_battatdieuhoa) + " " + item.getBattatdieuhoa());
        viewHolder.tvDongmocua.setText(context.getString(R.string.report_dongmocua) + " " + item.getDongmocua());

        return convertView;
    }

    private static class ViewHolder {
        TextView tvDate, tvFromTo, tvQuangduong, tvNhienlieu, tvQuatocdo, tvDungdo, tvBattatmay, tvBattatdieuhoa, tvDongmocua;
    }
}
