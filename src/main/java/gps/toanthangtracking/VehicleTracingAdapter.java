/*
 * Binds vehicle records to rows showing the Cph value, last update time, status, the RunMile value
 * and an address. The status text turns red when the item's expired flag is 1 and black otherwise.
 * The address is not read from the item. It comes from a Geocoding object built with the row's
 * address view and the item's coordinates. View fields are reassigned on each getView call, so
 * they refer to the row bound most recently.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class VehicleTracingAdapter extends BaseAdapter {

    Activity _activity;
    TextView txtCph, txtLastDateTime, txtStatusStr, txtAddress, txtQuangduongtrongngay;
    ImageView imgDetail;

    ArrayList<VehicleItem> listData;
    LayoutInflater inflater;

    public VehicleTracingAdapter(ArrayList<VehicleItem> listData, Context context, Activity _activity) {
        this.listData = listData;
        this._activity = _activity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<VehicleItem> getListData() {
        return listData;
    }

    public void setListData(ArrayList<VehicleItem> listData) {
        this.listData = listData;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public VehicleItem getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // An existing row is reused when given, but every view lookup repeats on each bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_vehicletracking, null);
        }
        // find UI View
        txtCph = (TextView) convertView.findViewById(R.id.txtCph);
        txtLastDateTime = (TextView) convertView.findViewById(R.id.txtLastDateTime);
        txtStatusStr = (TextView) convertView.findViewById(R.id.txtStatusStr);
        txtAddress = (TextView) convertView.findViewById(R.id.txtAddress);
        txtQuangduongtrongngay = (TextView) convertView.findViewById(R.id.txtQuangDuong);


        //Lấy những giá trị được đẩy lên
        VehicleItem item = getItem(position);

        int expired =item.getExpired();
        String vehStatusApp =item.getVehStatusApp();
        double latitude = item.getLatitude();
        double longitude = item.getLongitude();

        // set value into textview
       txtCph.setText(item.getCph());
       txtLastDateTime.setText(item.getLastDateTime());

       // Example: an expired value of 1 gives red text, and 0 or any other value gives black. The
       // color is set on both paths, so a recycled row does not stay red.
       if(expired==1)
           txtStatusStr.setTextColor(Color.RED);
       else
           txtStatusStr.setTextColor(Color.BLACK);
        txtStatusStr.setText(vehStatusApp);
        txtQuangduongtrongngay.setText(item.getRunMile());

        // Lấy địa chỉ
        // The address prefix is the onl_Address string plus one space. Geocoding receives
        // txtAddress, the prefix and the coordinates of this item.
        String prefixHead =convertView.getResources().getString(R.string.onl_Address)+" ";
        // A new Geocoding is created on every bind, including rebinds of recycled rows while
        // scrolling.
        new Geocoding(txtAddress,prefixHead,latitude,longitude,0);

        return convertView;
    }

    private View.OnClickListener detail_click = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

        }
    };
}
