package pt.beware.buscore.domain;

import java.io.Serializable;

/**
 * The outcome of background work handed to a screen's handler in a Bundle.
 */
public class ThreadResponse implements Serializable {

    private boolean success;

    public ThreadResponse(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
