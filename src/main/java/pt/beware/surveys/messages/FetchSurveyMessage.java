/*
 * Reports whether fetching one survey succeeded and, through the two-argument constructor, that
 * survey's internal id; otherwise the id stays 0.
 */
package pt.beware.surveys.messages;

public class FetchSurveyMessage extends BaseMessage {

	private int surveyInternalID;
	
	public FetchSurveyMessage() {
		
	}
	
	public FetchSurveyMessage(boolean success) {
		super(success);
	}

	public FetchSurveyMessage(boolean success, int id) {
		super(success);
		
		setSurveyInternalID(id);
	}

	public int getSurveyInternalID() {
		return surveyInternalID;
	}

	public void setSurveyInternalID(int surveyInternalID) {
		this.surveyInternalID = surveyInternalID;
	}	
}
