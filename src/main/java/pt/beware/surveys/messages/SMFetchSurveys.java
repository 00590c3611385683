/*
 * Reports only whether fetching surveys succeeded; it adds no payload.
 */
package pt.beware.surveys.messages;

public class SMFetchSurveys extends BaseMessage {

	public SMFetchSurveys() {
		
	}
	
	public SMFetchSurveys(boolean success) {
		super(success);
	}
}
