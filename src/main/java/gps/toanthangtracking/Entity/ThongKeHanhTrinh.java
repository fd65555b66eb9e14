/*
 * Plain holder of five string fields, Date, Fromdatetime, Todatetime, Quangduong and
 * Nhienlieutieuhao, each read and written only through its own getter and setter with no checking
 * or conversion; every field starts as an empty string, so one that is never set reads back as ""
 * rather than null.
 */
package gps.toanthangtracking.Entity;

/**
 * One day of the trip statistics. Every value is kept as the text the server sends.
 */
public class ThongKeHanhTrinh {
    private String Date="";
    private String Fromdatetime="";
    private String Todatetime="";
    private String Quangduong="";
    private String Nhienlieutieuhao="";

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
}
