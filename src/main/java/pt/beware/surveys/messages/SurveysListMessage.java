/*
 * Carries a success flag with the SurveyList it refers to; the list is null after the no-argument
 * constructor.
 */
package pt.beware.surveys.messages;

import pt.beware.surveys.domain.SurveyList;

public class SurveysListMessage extends BaseMessage {

	private SurveyList list;	

	public SurveysListMessage() {
		
	}
	
	public SurveysListMessage(boolean success, SurveyList list) {
		setSuccess(success);
		
		setList(list);
	}

	public SurveyList getList() {
		return list;
	}

	public void setList(SurveyList list) {
		this.list = list;
	}
	
	
}
