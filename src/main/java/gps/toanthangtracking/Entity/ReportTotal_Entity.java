/*
 * Holds one row of the summary with no logic: each getter returns the last value its setter
 * stored, unchanged and unchecked. Because all ten values are strings, distances, counts and times
 * stay in the server's own format, and anything that sorts, sums or compares them must parse them
 * first. A field never set reads as an empty string rather than null.
 */
package gps.toanthangtracking.Entity;

/**
 * One day of the summary report. Every value is kept as the text the server sends.
 */
public class ReportTotal_Entity {
    private String Date="";
    /**
     * Start and end of the period are stored as two separate strings, beside Date; nothing here
     * checks that they agree with Date or that the start comes first.
     */
    private String Fromdatetime="";
    private String Todatetime="";
    /**
     * Kept as text, so "" and a zero value are different strings, and comparing two rows' values
     * as strings doesn't order them as numbers.
     */
    private String Quangduong="";
    private String Nhienlieutieuhao="";
    private String Quatocdo="";
    private String Dungdo="";
    private String Battatmay="";
    private String Battatdieuhoa="";
    /**
     * A setter given null stores null, replacing the empty default, so callers of the getters
     * can't rely on a non-null value.
     */
    private String Dongmocua="";

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public String getFromdatetime() {
        return Fromdatetime;
    }

    public void setFromdatetime(String fromdatetime) {
        Fromdatetime = fromdatetime;
    }

    public String getTodatetime() {
        return Todatetime;
    }

    public void setTodatetime(String todatetime) {
        Todatetime = todatetime;
    }

    public String getQuangduong() {
        return Quangduong;
    }

    public void setQuangduong(String quangduong) {
        Quangduong = quangduong;
    }

    public String getNhienlieutieuhao() {
        return Nhienlieutieuhao;
    }

    public void setNhienlieutieuhao(String nhienlieutieuhao) {
        Nhienlieutieuhao = nhienlieutieuhao;
    }

    public String getQuatocdo() {
        return Quatocdo;
    }

    public void setQuatocdo(String quatocdo) {
        Quatocdo = quatocdo;
    }

    public String getDungdo() {
        return Dungdo;
    }

    public void setDungdo(String dungdo) {
        Dungdo = dungdo;
    }

    public String getBattatmay() {
        return Battatmay;
    }

    public void setBattatmay(String battatmay) {
        Battatmay = battatmay;
    }

    public String getBattatdieuhoa() {
        return Battatdieuhoa;
    }

    public void setBattatdieuhoa(String battatdieuhoa) {
        Battatdieuhoa = battatdieuhoa;
    }

    public String getDongmocua() {
        return Dongmocua;
    }

    public void setDongmocua(String dongmocua) {
        Dongmocua = dongmocua;
    }
}
