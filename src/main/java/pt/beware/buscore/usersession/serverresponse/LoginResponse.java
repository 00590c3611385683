/*
 * Holds a login reply: a session id, a token and the user account as a JSON string. That string
 * needs a second parse before it can become the UserAccountResponse that the User constructor
 * takes.
 */
package pt.beware.buscore.usersession.serverresponse;

/**
 * This class is GSON compatible.
 */
public class LoginResponse extends DefaultResponse {
    private String IDSession;
    private String JSONUserAccount;
    private String Token;

    public String getIDSession() {
        return IDSession;
    }

    public String getJSONUserAccount() {
        return JSONUserAccount;
    }

    public String getToken() {
        return Token;
    }
}
