/*
 * Holds one picture record with no logic: each getter returns what its setter last stored. Unset
 * text reads as an empty string, while an unset camera id and position read as 0, so a record with
 * no position set is indistinguishable from one placed at 0,0.
 */
package gps.toanthangtracking.Entity;

/**
 * One camera picture: when and where it was taken, by which camera, and its URL.
 */
public class Image_Entity {
    private String Time="";
    private String Url="";
    private int Camid=0;
    private double Lat=0;
    private double Lng=0;

    public String getTime() {
        return Time;
    }

    public void setTime(String time) {
        Time = time;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public int getCamid() {
        return Camid;
    }

    public void setCamid(int camid) {
        Camid = camid;
    }

    public double getLat() {
        return Lat;
    }

    public void setLat(double lat) {
        Lat = lat;
    }

    public double getLng() {
        return Lng;
    }

    public void setLng(double lng) {
        Lng = lng;
    }
}
