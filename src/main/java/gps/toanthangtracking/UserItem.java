/*
 * Serializable holder for a username and password pair, with plain getters and setters; both
 * values start as empty strings.
 */
package gps.toanthangtracking;

import java.io.Serializable;

public class UserItem implements Serializable {
    /**
     * Deserialization compares this fixed value with the one stored in the stream.
     */
    private static final long serialVersionUID = -6500665823330706018L;
    private String Username="";
    private String Password="";

    public String getUsername()
    {
        return this.Username;
    }
    public void setUsername(String value)
    {
        this.Username=value;
    }

    public String getPassword()
    {
        return this.Password;
    }
    public void setPassword(String value)
    {
        this.Password=value;
    }
}
