/*
 * Reports only whether a submission succeeded; no payload.
 */
package pt.beware.surveys.messages;

public class SMSubmitMessage extends BaseMessage {

	public SMSubmitMessage() {
		
	}
	
	public SMSubmitMessage(boolean success) {
		super(success);
	}
}
