/*
 * Reports only whether a list update succeeded; no payload.
 */
package pt.beware.surveys.messages;

public class SMUpdateList extends BaseMessage {

	public SMUpdateList() {
	
	}
	
	public SMUpdateList(boolean success) {
		super(success);
	}
}
