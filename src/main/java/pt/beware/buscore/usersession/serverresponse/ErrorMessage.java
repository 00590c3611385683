/*
 * Holds an error's type, a technical message and a message meant for the user, filled by GSON from
 * JSON keys of the same names; it has no setters.
 */
package pt.beware.buscore.usersession.serverresponse;

public class ErrorMessage {
    private String ErrorType;
    private String Message;
    private String MessageToUser;

    public String getErrorType() {
        return ErrorType;
    }

    public String getMessage() {
        return Message;
    }

    public String getMessageToUser() {
        return MessageToUser;
    }
}
