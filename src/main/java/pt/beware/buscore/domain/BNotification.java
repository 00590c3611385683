package pt.beware.buscore.domain;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A notification from the notification server (read by Gson), kept in the database with its
 * server id as the key. The welcome notification has id -1. The date is "yyyy-MM-dd HH:mm:ss", so
 * ordering by the text orders by time.
 */
@DatabaseTable(tableName = BNotification.TABLE_NAME)
public class BNotification {

    public static final String TABLE_NAME = "BNotification";
    public static final String ID = "id";
    public static final String DATE = "date";
    public static final String NOTIFICATION = "notification";
    public static final String SEEN = "seen";

    @SerializedName("Id")
    @DatabaseField(columnName = ID, id = true)
    private int id;

    @SerializedName("Date")
    @DatabaseField(columnName = DATE)
    private String date;

    @SerializedName("Notification")
    @DatabaseField(columnName = NOTIFICATION)
    private String notification;

    /**
     * Local state only: the server does not send it.
     */
    @DatabaseField(columnName = SEEN)
    private boolean seen;

    public BNotification() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDateString() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getNotification() {
        return notification;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }
}
