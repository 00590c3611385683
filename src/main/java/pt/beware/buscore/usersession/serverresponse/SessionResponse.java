/*
 * Holds a session-request reply, whose only added field is the token read from the "Token" key.
 */
package pt.beware.buscore.usersession.serverresponse;

import com.google.gson.annotations.SerializedName;

/**
 * This class is GSON compatible.
 */
public class SessionResponse extends DefaultResponse {

    @SerializedName("Token")
    private String token;

    public String getToken() {
        return token;
    }

    /**
     * Reads the inherited errorMessage and success fields directly. The output includes the token
     * value itself.
     */
    @Override
    public String toString() {
        return "SessionResponse{" +
                "errorMessage=" + errorMessage +
                ", Token='" + token + '\'' +
                ", success=" + success +
                '}';
    }
}
