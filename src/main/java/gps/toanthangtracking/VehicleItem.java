/*
 * Plain holder of one vehicle's fields: an ID, strings, int flags and the position as two doubles,
 * each with a setter and most with a getter, with nothing checked or converted. Every field starts
 * at 0 or "", so a field that is never set reads back as that default rather than null.
 */
package gps.toanthangtracking;

/**
 * One vehicle row of the online-tracking list, as the server sends it.
 */
public class VehicleItem {
    private int VehID=0;
    private String Cph="";
    private String OwnNo="";
    private String LastDateTime="";
    private int Velocity=0;
    private int Locked=0;
    private int Expired=0;
    private String VehStatusApp="";
    /**
     * Latitude and Longitude default to 0, so an item whose position was never set reports 0, 0.
     */
    private double Latitude=0;
    private double Longitude=0;
    /**
     * RunMile is kept as text, unlike the int and double fields, so its format is whatever string
     * the setter was given.
     */
    private String RunMile="";
    private int NoData=0;
    private int Delay=0;
    /**
     * IconIdx is read back through getIconIdx; Review's arguments carry a value under the same
     * name.
     */
    private int IconIdx=0;
    private int IsRun=0;

    public int getVehID() {
        return VehID;
    }

    public void setVehID(int vehID) {
        VehID = vehID;
    }

    public String getCph() {
        return Cph;
    }

    public void setCph(String cph) {
        Cph = cph;
    }

    public String getOwnNo() {
        return OwnNo;
    }

    public void setOwnNo(String ownNo) {
        OwnNo = ownNo;
    }

    public String getLastDateTime() {
        return LastDateTime;
    }

    public void setLastDateTime(String lastDateTime) {
        LastDateTime = lastDateTime;
    }

    public void setVelocity(int velocity) {
        Velocity = velocity;
    }

    public void setLocked(int locked) {
        Locked = locked;
    }

    public int getExpired() {
        return Expired;
    }

    public void setExpired(int expired) {
        Expired = expired;
    }

    public String getVehStatusApp() {
        return VehStatusApp;
    }

    public void setVehStatusApp(String vehStatusApp) {
        VehStatusApp = vehStatusApp;
    }

    public double getLatitude() {
        return Latitude;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    public void setLongitude(double longitude) {
        Longitude = longitude;
    }

    public String getRunMile() {
        return RunMile;
    }

    public void setRunMile(String runMile) {
        RunMile = runMile;
    }

    public void setNoData(int noData) {
        NoData = noData;
    }

    public int getDelay() {
        return Delay;
    }

    public void setDelay(int delay) {
        Delay = delay;
    }

    public int getIconIdx() {
        return IconIdx;
    }

    public void setIconIdx(int iconIdx) {
        IconIdx = iconIdx;
    }

    public void setIsRun(int isRun) {
        IsRun = isRun;
    }
}
