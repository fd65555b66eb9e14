/*
 * Shows support contact entries, each with a branch name, address, hotline, email and tech support
 * line. A field whose text is empty is hidden. For the four contact fields the whole wrapping
 * LinearLayout is hidden, not just the TextView, while the branch name hides only its own
 * TextView. Visibility is set both ways on every bind, so a recycled row does not keep a field
 * hidden for an entry that has it. Each getter's string must be non-null because length() is
 * called on it.
 */
package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import gps.toanthangtracking.Entity.SupportInfo;
import gps.toanthangtracking.R;

import java.util.ArrayList;

public class Login_Support_Adapter extends BaseAdapter {

    /**
     * These fields are overwritten on each getView call and point at the views of the row bound
     * most recently.
     */
    TextView tvTenChiNhanh, tvAddress, tvHotline, tvEmail, tvTechSupport;
    private ArrayList<SupportInfo> listData;

    LayoutInflater inflater;

    public  Login_Support_Adapter(ArrayList<SupportInfo> listData, Context context) {
        this.listData = listData;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<SupportInfo> getListData() {
        return listData;
    }

    public void setListData(ArrayList<SupportInfo> listData) {
        this.listData = listData;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public SupportInfo getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are reused when one is available, but views are looked up by ID on every bind
        // because no ViewHolder is kept.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.login_suport_item, null);
        }

        tvTenChiNhanh = (TextView) convertView.findViewById(R.id.tvTenChiNhanh_Login);
        LinearLayout llAddress = (LinearLayout) convertView.findViewById(R.id.llAddress_Login);
        tvAddress = (TextView) convertView.findViewById(R.id.tvAddress_Login);
        LinearLayout llHotline = (LinearLayout) convertView.findViewById(R.id.llHotline_Login);
        tvHotline = (TextView) convertView.findViewById(R.id.tvHotline_Login);

        LinearLayout llEmail = (LinearLayout) convertView.findViewById(R.id.llEmail_Login);
        tvEmail = (TextView) convertView.findViewById(R.id.tvEmail_Login);
        LinearLayout llTechSupport = (LinearLayout) convertView.findViewById(R.id.llSupport_Login);
        tvTechSupport = (TextView) convertView.findViewById(R.id.tvTechSupport_Login);

        // Each field below follows the same rule: length 0 sets GONE, any other length sets
        // VISIBLE, and the text is set in both cases. Example: an entry with an empty email hides
        // llEmail but still sets tvEmail to the empty string.
        SupportInfo item = getItem(position);

        // Tên chi nhánh
        if(item.getTenChiNhanh().length() == 0){
            tvTenChiNhanh.setVisibility(View.GONE);
        } else {
            // Setting VISIBLE explicitly matters when a row that hid this field is recycled for an
            // item that has a value.
            tvTenChiNhanh.setVisibility(View.VISIBLE);
        }
        tvTenChiNhanh.setText(item.getTenChiNhanh());

        // Address
        if(item.getAddress().length() == 0){
            llAddress.setVisibility(View.GONE);
        } else {
            llAddress.setVisibility(View.VISIBLE);
        }
        tvAddress.setText(item.getAddress());

        // Hotline
        if(item.getHotline().length() == 0){
            llHotline.setVisibility(View.GONE);
        } else {
            llHotline.setVisibility(View.VISIBLE);
        }
        tvHotline.setText(item.getHotline());

        // Email
        if(item.getEmail().length() == 0){
            llEmail.setVisibility(View.GONE);
        } else {
            llEmail.setVisibility(View.VISIBLE);
        }
        tvEmail.setText(item.getEmail());

        // Tech support
        if(item.getTechSupport().length() == 0){
            llTechSupport.setVisibility(View.GONE);
        } else {
            llTechSupport.setVisibility(View.VISIBLE);
        }
        tvTechSupport.setText(item.getTechSupport());

        return convertView;
    }
}
