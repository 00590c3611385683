/*
 * Extends the default reply with one extra field holding JSON text under the
 * "JSONUserAccountsToList" key.
 */
package pt.beware.buscore.usersession.serverresponse;

import com.google.gson.annotations.SerializedName;

/**
 * Response holder for notification registration.
 */
public class RegisterNotificationResponse extends DefaultResponse {
    @SerializedName("JSONUserAccountsToList")
    private String jsonUserAccountsToList;

    public String getJsonUserAccountsToList() {
        return jsonUserAccountsToList;
    }
}
