package pt.beware.buscore.services.serverresponse;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import pt.beware.buscore.domain.BNotification;

/**
 * Answer of the notification server to a notifications request, read by Gson.
 */
public class NotificationResponse {

    @SerializedName("Notifications")
    private List<BNotification> notificationList;

    public List<BNotification> getNotificationList() {
        return notificationList;
    }
}
