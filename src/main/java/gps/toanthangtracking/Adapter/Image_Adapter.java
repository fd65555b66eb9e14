/*
 * Lists camera images as rows showing capture time, a "Cam" label with the camera ID, a thumbnail
 * and a download icon. Each bind starts a DownloadImageFromInternet task with the image URL to
 * fill the thumbnail. The same URL goes on the download icon's tag so the caller's listener can
 * tell which image to fetch. The list can be swapped through setListData, and the caller must then
 * refresh the view.
 */
package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gps.toanthangtracking.DownloadImageFromInternet;
import gps.toanthangtracking.Entity.Image_Entity;
import gps.toanthangtracking.R;

import java.util.ArrayList;

public class Image_Adapter extends BaseAdapter {

    private ArrayList<Image_Entity> listData;
    LayoutInflater inflater;
    View.OnClickListener listener;

    public Image_Adapter(ArrayList<Image_Entity> listData, Context context, View.OnClickListener listener) {
        this.listData = listData;
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<Image_Entity> getListData() {
        return listData;
    }

    /**
     * Only the reference is replaced, and nothing here calls notifyDataSetChanged. The list view
     * shows the new data only after the caller calls it.
     */
    public void setListData(ArrayList<Image_Entity> listData) {
        this.listData = listData;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Image_Entity getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0, so item IDs cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // The inflated row has no parent passed in, and it is cached in a ViewHolder so later
            // binds skip the lookups.
            convertView = inflater.inflate(R.layout.camera_image_item, null);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvcamera_image_time);
            viewHolder.tvCamID = (TextView) convertView.findViewById(R.id.tvcamera_image_camid);
            viewHolder.img_camera = (ImageView) convertView.findViewById(R.id.img_camera);
            viewHolder.imgDownload = (ImageView) convertView.findViewById(R.id.img_download);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Image_Entity item = getItem(position);
        String url = item.getUrl();

        viewHolder.tvTime.setText(item.getTime());
        // Example: a camid of 3 shows as "Cam 3".
        viewHolder.tvCamID.setText("Cam " + item.getCamid());
        viewHolder.imgDownload.setTag(url);
        viewHolder.imgDownload.setOnClickListener(listener);
        // A new download task starts on every bind, including each time a recycled row is rebound
        // while scrolling.
        new DownloadImageFromInternet(null, viewHolder.img_camera, false).execute(url);

        convertView.setTag(viewHolder);

        return convertView;
    }

    private static class ViewHolder {
        TextView tvTime, tvCamID;
        ImageView img_camera, imgDownload;
    }
}
