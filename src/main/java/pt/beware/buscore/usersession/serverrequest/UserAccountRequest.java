/*
 * Wraps the account details as a single string field next to the acting user's email. The details
 * therefore appear as text inside this object's JSON, not as a nested object.
 */
package pt.beware.buscore.usersession.serverrequest;

/**
 * This class is GSON compatible.
 */
public class UserAccountRequest {
    private String ActionUser;
    private String JSONUserAccountDetails;

    public UserAccountRequest(String email, String jsonUserAccountDetails) {
        ActionUser = email;
        JSONUserAccountDetails = jsonUserAccountDetails;
    }
}
