/*
 * Fills a text view with the prefix plus an address for a coordinate, fetched from a web service
 * and cached in Common.hash_Address. The constructor answers from the cache or starts the task
 * itself, so callers only need to construct it.
 */
package gps.toanthangtracking;

import android.os.AsyncTask;
import android.widget.TextView;

import org.json.JSONObject;

public class Geocoding extends AsyncTask<String, Void, String> {

    TextView textView;
    String prefix = "", key = "", address = "", address_detail = "";
    double lat = 0, lng = 0;
    int type = 0;

    public Geocoding(TextView tv, String prex, double lt, double lg, int typ){
        textView = tv;
        prefix = prex;
        lat = lt;
        lng = lg;
        type = typ;
        // The key joins the coordinates, e.g. 10.5 and 106.75 give "10.5_106.75", so only exact
        // matches hit the cache.
        key = String.valueOf(lat) + "_" + String.valueOf(lng);
        if (Common.hash_Address.containsKey(key)){
            address = Common.hash_Address.get(key);
            address_detail = prefix + address;
            textView.setText(address_detail);
        }else {
            // Starting from the constructor means the object must be built on the UI thread, as
            // AsyncTask requires.
            this.execute(Common.GetUrl_GeoCoding(lat, lng, type));
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            // Any download error becomes null, which onPostExecute skips.
            return Common.getDataFromInter(urls[0]);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            if (result != null) {

                JSONObject json = new JSONObject(result);
                address = json.getString("Result");

                // An empty "Result" leaves the text untouched and is not cached.
                if (address.length() > 0) {
                    address_detail = prefix + address;
                    textView.setText(address_detail);
                    if (!Common.hash_Address.containsKey(key))
                        Common.hash_Address.put(key, address);
                }
            }
        } catch (Exception ex) {}
    }


}
