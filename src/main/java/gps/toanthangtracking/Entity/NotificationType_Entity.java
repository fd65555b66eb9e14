/*
 * Holds one notification type setting: an id, a type name, a user id and two boolean flags, each
 * with a default and a getter/setter pair.
 */
package gps.toanthangtracking.Entity;

public class NotificationType_Entity {
    private int ID=0;
    private String NotificationType="";
    /**
     * Active and Use both default to false, so a new instance reports neither until a setter sets
     * it.
     */
    private boolean Active=false;
    private int UserID=0;
    private boolean Use=false;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getNotificationType() {
        return NotificationType;
    }

    public void setNotificationType(String notificationType) {
        NotificationType = notificationType;
    }

    public boolean isActive() {
        return Active;
    }

    public void setActive(boolean active) {
        Active = active;
    }

    public int getUserID() {
        return UserID;
    }

    public void setUserID(int userID) {
        UserID = userID;
    }

    public boolean isUse() {
        return Use;
    }

    public void setUse(boolean use) {
        Use = use;
    }
}
