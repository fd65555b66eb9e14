/*
 * Carries one file entry in public mutable fields, all set by the constructor; unlike
 * FileList_Entity it has no defaults, getters or setters.
 */
package gps.toanthangtracking.Entity;

public class FileList {
    public String Filename;
    public String Filename_display;
    public String Time;
    public int CamID;
    public boolean checked;
    public FileList(String Filename, String Filename_display, String Time,int CamID, boolean checked) {
        this.Filename = Filename;
        this.Filename_display = Filename_display;
        this.Time = Time;
        this.CamID = CamID;
        this.checked = checked;
    }
}
