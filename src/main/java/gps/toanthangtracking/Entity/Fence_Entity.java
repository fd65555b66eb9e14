/*
 * Holds one fence record as plain mutable state: each getter returns one private field and each
 * setter overwrites it, with no checks, conversion or rules between fields. Because every field
 * has a default, a fresh instance returns 0 or the empty string rather than null until a setter
 * stores null.
 */
package gps.toanthangtracking.Entity;

public class Fence_Entity {
    private int FenceID=0;
    private int UserID=0;
    private String Name="";
    private int Type=0;
    private double Lat=0;
    private double Lng=0;
    /**
     * R is a double like Lat and Lng and also starts at zero; any double is accepted, including
     * negatives and NaN.
     */
    private double R=0;
    /**
     * The point list is kept as one raw String; nothing here parses or validates it, so its format
     * is whatever the caller stores.
     */
    private String List_LatLng="";
    /**
     * The alert values are ints, not booleans, so any int is accepted, not only 0 and 1.
     */
    private int Alert_In=0;
    private int Alert_Out=0;
    /**
     * CreateDate is an unparsed String, empty by default.
     */
    private String CreateDate="";
    /**
     * Active is the only field here whose default is 1, so getActive returns 1 on a new instance
     * until setActive changes it.
     */
    private int Active=1;

    public int getFenceID() {
        return FenceID;
    }

    public void setFenceID(int fenceID) {
        FenceID = fenceID;
    }

    public int getUserID() {
        return UserID;
    }

    public void setUserID(int userID) {
        UserID = userID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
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

    public double getR() {
        return R;
    }

    public void setR(double r) {
        R = r;
    }

    public String getList_LatLng() {
        return List_LatLng;
    }

    public void setList_LatLng(String list_LatLng) {
        List_LatLng = list_LatLng;
    }

    public int getAlert_In() {
        return Alert_In;
    }

    public void setAlert_In(int alert_In) {
        Alert_In = alert_In;
    }

    public int getAlert_Out() {
        return Alert_Out;
    }

    public void setAlert_Out(int alert_Out) {
        Alert_Out = alert_Out;
    }

    public String getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(String createDate) {
        CreateDate = createDate;
    }

    public int getActive() {
        return Active;
    }

    public void setActive(int active) {
        Active = active;
    }
}
