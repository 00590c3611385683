/*
 * Reports only whether a submission succeeded; no payload.
 */
package pt.beware.surveys.messages;

public class SubmitMessage extends BaseMessage {

	public SubmitMessage() {
		
	}
	
	public SubmitMessage(boolean success) {
		super(success);
	}
}
