/*
 * Reports only whether fetching the survey list succeeded.
 */
package pt.beware.surveys.messages;

public class FetchSurveysMessage extends BaseMessage {

	public FetchSurveysMessage() {
		
	}
	
	public FetchSurveysMessage(boolean success) {
		super(success);
	}
}
