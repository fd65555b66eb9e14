/*
 * Holds one notification record in private fields with defaults. Its plain getter/setter pairs
 * store and return values unchanged, with no validation and no rule linking one field to another.
 */
package gps.toanthangtracking.Entity;

public class NotificationCenter {
    private int Id=0;
    private int UserID=0;
    /**
     * The type is stored as an int code here, while NotificationType_Entity keeps a type name as a
     * String; nothing in this class links the two.
     */
    private int NotificationType=0;
    /**
     * Title, Body and Content are three separate Strings, and no rule here keeps them consistent.
     */
    private String Title="";
    private String Body="";
    private String Content="";
    /**
     * Send_Successfully and Read are int flags defaulting to 0; any int is accepted, not only 0
     * and 1.
     */
    private int Send_Successfully=0;
    private String CreateDate="";
    private int Read=0;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getUserID() {
        return UserID;
    }

    public void setUserID(int userID) {
        UserID = userID;
    }

    public int getNotificationType() {
        return NotificationType;
    }

    public void setNotificationType(int notificationType) {
        NotificationType = notificationType;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getBody() {
        return Body;
    }

    public void setBody(String body) {
        Body = body;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public int getSend_Successfully() {
        return Send_Successfully;
    }

    public void setSend_Successfully(int send_Successfully) {
        Send_Successfully = send_Successfully;
    }

    public String getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(String createDate) {
        CreateDate = createDate;
    }

    public int getRead() {
        return Read;
    }

    public void setRead(int read) {
        Read = read;
    }
}
