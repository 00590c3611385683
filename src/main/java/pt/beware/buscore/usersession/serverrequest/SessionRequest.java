package pt.beware.buscore.usersession.serverrequest;

/**
 * Requests a new user session from the Buscore.
 */
public class SessionRequest {
    /**
     * No SerializedName here, so the field name itself is the JSON key.
     */
    String DateTimeRequest;

    /**
     * This class is GSON compatible.
     * Pass a String with datetime to request a new session.
     * @param dateTimeRequest {@link String} Date of the request
     */
    public SessionRequest(String dateTimeRequest) {
        this.DateTimeRequest = dateTimeRequest;
    }
}
