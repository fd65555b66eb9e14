/*
 * Shows user names in a list and filters them by a typed substring. The filter matches against
 * Common.lsUser, not the adapter's current list, so each search starts from the full user set.
 * Results go back through Common.listUser_adapter, so the filter updates that shared adapter
 * instance and then calls notifyDataSetChanged. Matching ignores case and any whitespace around
 * the query.
 */
package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import gps.toanthangtracking.Common;
import gps.toanthangtracking.R;
import gps.toanthangtracking.UserItem;

import java.util.ArrayList;

public class ListUser_Adapter extends BaseAdapter implements Filterable {

    private ArrayList<UserItem> listData;
    LayoutInflater inflater;
    /**
     * This field is reassigned on every getView call and refers only to the row being bound at
     * that moment.
     */
    TextView txtUsername;

    public ListUser_Adapter(ArrayList<UserItem> listData, Context context) {
        this.listData = listData;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<UserItem> getListData() {
        return listData;
    }

    public void setListData(ArrayList<UserItem> listData) {
        this.listData = listData;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public UserItem getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // No ViewHolder is kept here, so the name view is looked up again on every bind.
            convertView = inflater.inflate(R.layout.listuser_item, null);
        }
        // find UI View
        txtUsername = (TextView) convertView.findViewById(R.id.tv_username);
        //Lấy những giá trị được đẩy lên
        UserItem item = getItem(position);


        // set value into textview
        txtUsername.setText(item.getUsername());

        return convertView;
    }

    private ItemFilter mFilter = new ItemFilter();

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // Example: " AnH " becomes "anh", which matches a user named "Thanh" because "thanh"
            // contains "anh".
            String filterString = constraint.toString().toLowerCase().trim();

            // An empty query leaves results with no values and a count of 0. publishResults then
            // puts back the full list.
            if(!TextUtils.isEmpty(filterString)){
                // Lọc trên bản sao vì hàm này chạy ở luồng nền
                final ArrayList<UserItem> list = (ArrayList<UserItem>) Common.lsUser.clone();
                final ArrayList<UserItem> nlist = new ArrayList<UserItem>();

                for (UserItem user : list) {
                    if (user.getUsername().toLowerCase().contains(filterString)) {
                        nlist.add(user);
                    }
                }
                results.values = nlist;
                results.count = nlist.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            String filterString = constraint.toString().toLowerCase().trim();

            // There are three outcomes. Matches found show the matches. A non-empty query with no
            // matches shows an empty list. An empty query makes the adapter share the
            // Common.lsUser list itself.
            if(results!=null && results.count > 0) {
                Common.listUser_adapter.setListData((ArrayList<UserItem>) results.values);
            }else{
                if(filterString.length() > 0) {
                    Common.listUser_adapter.setListData(new ArrayList<UserItem>());
                }else{
                    Common.listUser_adapter.setListData(Common.lsUser);
                }
            }
            notifyDataSetChanged();
        }
    }
}
