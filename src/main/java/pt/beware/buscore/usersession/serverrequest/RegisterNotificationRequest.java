/*
 * Holds the data for registering a device's notification token against a user, for serialization
 * with GSON. The constructor fills all seven fields, and the setters can change any of them before
 * sending.
 */
package pt.beware.buscore.usersession.serverrequest;

import com.google.gson.annotations.SerializedName;

/**
 * Class for requesting notification registration.
 * Create a new instance with the given data and register it to Buscore.
 */
public class RegisterNotificationRequest {

    /**
     * The JSON keys differ from some Java names: notificationToken is sent as "RegistrationToken"
     * and username as "ActionUser".
     */
    @SerializedName("IDUser") private String userId;
    @SerializedName("OperatorCode") private String operatorCode;
    @SerializedName("ApplicationCode") private String appCode;
    @SerializedName("DeviceName") private String deviceName;
    @SerializedName("MacAddress") private String macAddress;
    @SerializedName("RegistrationToken") private String notificationToken;
    @SerializedName("ActionUser") private String username;

    /**
     * All arguments are Strings in one row, so swapping two of them still compiles; the order here
     * is userId, operator, app, device, MAC address, token, username.
     */
    public RegisterNotificationRequest(String userId, String operatorCode, String appCode, String deviceName, String macAddress, String notificationToken, String username) {
        this.userId = userId;
        this.operatorCode = operatorCode;
        this.appCode = appCode;
        this.deviceName = deviceName;
        this.macAddress = macAddress;
        this.notificationToken = notificationToken;
        this.username = username;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
