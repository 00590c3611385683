package pt.beware.surveys.misc;

/**
 * What ResponseParser reads from a server reply: the result flag, the restart flag and an error
 * code and message.
 */
public class ResponseMessage {

    private boolean result;
    private boolean restart;
    private int errorCode;
    private String errorMessage;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setRestart(boolean restart) {
        this.restart = restart;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
