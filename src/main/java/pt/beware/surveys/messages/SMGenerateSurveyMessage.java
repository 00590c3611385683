/*
 * Success flag plus a survey id that defaults to -1, so a message without an id is distinguishable
 * from one carrying id 0.
 */
package pt.beware.surveys.messages;

public class SMGenerateSurveyMessage extends BaseMessage {

	private int surveyID = -1;
	
	public SMGenerateSurveyMessage() {
	}
	
	public SMGenerateSurveyMessage(boolean success) {
		super(success);
	}
	
	public SMGenerateSurveyMessage(boolean success, int surveyID) {
		super(success);
		setSurveyID(surveyID);
	}

	public int getSurveyID() {
		return surveyID;
	}

	public void setSurveyID(int surveyID) {
		this.surveyID = surveyID;
	}
}
