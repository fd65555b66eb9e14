package gps.toanthangtracking.Entity;

/**
 * One row of the vehicle-expiry list. Ok is the server's "OK" for a real row; the header row leaves it empty.
 */
public class VehicleExpire {
    private String TrackerID="";
    private String Cph="";
    private String PayDate="";
    private String ExpireDate="";
    private String Message="";
    private String Hotline="";
    private String Ok="";

    public void setTrackerID(String trackerID) {
        TrackerID = trackerID;
    }

    public String getCph() {
        return Cph;
    }

    public void setCph(String cph) {
        Cph = cph;
    }

    public void setPayDate(String payDate) {
        PayDate = payDate;
    }

    public String getExpireDate() {
        return ExpireDate;
    }

    public void setExpireDate(String expireDate) {
        ExpireDate = expireDate;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public void setHotline(String hotline) {
        Hotline = hotline;
    }

    public void setOk(String ok) {
        Ok = ok;
    }
}
