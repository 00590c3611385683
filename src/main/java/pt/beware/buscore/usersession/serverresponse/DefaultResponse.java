/*
 * Serves as the common base that GSON fills for server replies, holding the success flag and an
 * optional error. The fields are package-private so subclasses in this package, such as
 * SessionResponse, can read them directly.
 */
package pt.beware.buscore.usersession.serverresponse;

import com.google.gson.annotations.SerializedName;

/**
 * This class is GSON compatible.
 */
public class DefaultResponse {
    @SerializedName("ErrorMessage")
    ErrorMessage errorMessage;
    @SerializedName("Success")
    boolean success;

    public ErrorMessage getErrorMessage() {
        return errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }
}
