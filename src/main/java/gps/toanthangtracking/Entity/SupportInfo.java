/*
 * Plain holder for one branch's contact details; each getter returns exactly what its setter last
 * stored, with no formatting or checks on the address, email or phone text.
 */
package gps.toanthangtracking.Entity;

/**
 * One support branch of the company. Text fields start empty, never null.
 */
public class SupportInfo {
    /**
     * Setters store their argument as given, so passing null replaces the empty default and a
     * later getter returns null.
     */
    private String CompanyName="";
    private String TenChiNhanh="";
    private String Address="";
    private String Email="";
    /**
     * Hotline and TechSupport are free text; nothing here checks that they hold a dialable number.
     */
    private String Hotline="";
    private String TechSupport="";

    public String getCompanyName() {
        return CompanyName;
    }

    public void setCompanyName(String companyName) {
        CompanyName = companyName;
    }

    public String getTenChiNhanh() {
        return TenChiNhanh;
    }

    public void setTenChiNhanh(String tenChiNhanh) {
        TenChiNhanh = tenChiNhanh;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getHotline() {
        return Hotline;
    }

    public void setHotline(String hotline) {
        Hotline = hotline;
    }

    public String getTechSupport() {
        return TechSupport;
    }

    public void setTechSupport(String techSupport) {
        TechSupport = techSupport;
    }
}
