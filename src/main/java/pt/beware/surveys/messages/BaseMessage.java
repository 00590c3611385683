/*
 * Carries one success flag, false unless set; the other message types extend it.
 */
package pt.beware.surveys.messages;

public class BaseMessage {

	private boolean success;

	public BaseMessage() {
	}
	
	public BaseMessage(boolean success) {
		setSuccess(success);
	}
	
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
