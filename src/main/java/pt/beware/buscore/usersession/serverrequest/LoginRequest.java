package pt.beware.buscore.usersession.serverrequest;

import com.google.gson.annotations.SerializedName;

/**
 * Sent to login a given user.
 * This class is GSON compatible.
 */
public class LoginRequest {

    /**
     * The SerializedName values are the JSON keys GSON writes, so renaming the fields does not
     * change the request.
     */
    @SerializedName("OperatorCode") private String OperatorCode;
    @SerializedName("ApplicationCode") private String ApplicationCode;
    @SerializedName("DeviceName") private String DeviceName;
    @SerializedName("Email") private String Email;
    /**
     * The password is sent as given, in the same JSON body as the email.
     */
    @SerializedName("Password") private String Password;

    /**
     * Creates a new LoginRequest.
     * @param email {@link String} User's email address.
     * @param password {@link String} User's password.
     * @param operatorCode {@link String} Operator's code.
     * @param applicationCode {@link String} Application code.
     * @param deviceName {@link String} Description of the device.
     */
    public LoginRequest(String email, String password, String operatorCode, String applicationCode, String deviceName) {
        // Argument order differs from field order; email and password come first in the
        // constructor.
        this.OperatorCode = operatorCode;
        this.ApplicationCode = applicationCode;
        this.DeviceName = deviceName;
        this.Email = email;
        this.Password = password;
    }

    public void setOperatorCode(String operatorCode) {
        this.OperatorCode = operatorCode;
    }

    public void setApplicationCode(String applicationCode) {
        this.ApplicationCode = applicationCode;
    }

    public void setDeviceName(String deviceName) {
        this.DeviceName = deviceName;
    }

    public void setEmail(String email) {
        this.Email = email;
    }

    public void setPassword(String password) {
        this.Password = password;
    }
}
