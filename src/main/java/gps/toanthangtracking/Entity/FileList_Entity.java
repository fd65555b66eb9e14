/*
 * Holds the same file fields as FileList, plus a tracker id and a selection flag. The fields are
 * private with defaults and getter/setter pairs, so an instance can be built empty and filled in
 * field by field.
 */
package gps.toanthangtracking.Entity;

public class FileList_Entity {
    /**
     * Selected starts false, so a new entry is unselected until setSelected(true) is called.
     */
    private boolean Selected=false;
    /**
     * TrackerID is a String, not an int like CamID, and defaults to the empty string.
     */
    private String TrackerID="";
    private String Filename="";
    private String Filename_display="";
    private String Time="";
    private int CamID=0;

    public boolean isSelected() {
        return Selected;
    }

    public void setSelected(boolean selected) {
        Selected = selected;
    }

    public String getTrackerID() {
        return TrackerID;
    }

    public void setTrackerID(String trackerID) {
        TrackerID = trackerID;
    }

    public String getFilename() {
        return Filename;
    }

    public void setFilename(String filename) {
        Filename = filename;
    }

    public String getFilename_display() {
        return Filename_display;
    }

    public void setFilename_display(String filename_display) {
        Filename_display = filename_display;
    }

    public String getTime() {
        return Time;
    }

    public void setTime(String time) {
        Time = time;
    }

    public int getCamID() {
        return CamID;
    }

    public void setCamID(int camID) {
        CamID = camID;
    }
}
