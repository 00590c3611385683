/*
 * Records that a survey, identified by surveyID, was blocked at a given time, along with whether
 * the block is permanent and whether the survey was completed. The row is written and removed
 * through the Data singleton.
 */
package pt.beware.surveys.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;

import pt.beware.surveys.data.Data;

@DatabaseTable
public class BlockedSurvey {
	
	/**
	 * Equal to the surveyID field name, which is the column name ORMLite uses by default.
	 */
	public static final String SURVEY_ID = "surveyID";
	
	/**
	 * Generated key; callers read the survey through surveyID instead.
	 */
	@DatabaseField(generatedId=true)
	private int id;
	
	@DatabaseField
	private int surveyID;
	
	/**
	 * Stored as serialized Java bytes rather than as a date column, so the whole Calendar object
	 * is written and read back.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Calendar date_blocked;
	
	@DatabaseField
	private boolean blockedForever;
	
	@DatabaseField
	private boolean isCompleted;
	
	public BlockedSurvey() {}
	
	public BlockedSurvey(int surveyID, Calendar date_blocked, boolean blockedForever, boolean isCompleted) {
		this.surveyID = surveyID;
		this.date_blocked = date_blocked;
		this.blockedForever = blockedForever;
		this.isCompleted = isCompleted;
	}

	public int getSurveyID() {
		return surveyID;
	}

	public void setSurveyID(int id) {
		this.surveyID = id;
	}

	public Calendar getDateBlocked() {
		return date_blocked;
	}

	public void setDateBlocked(Calendar date_blocked) {
		this.date_blocked = date_blocked;
	}
	
	public void save(){
		Data.getInstance().saveBlockedSurvey(this);
	}
	
	public void delete(){
		Data.getInstance().deleteBlockedSurvey(this);
	}

	public boolean isBlockedForever() {
		return blockedForever;
	}

	public void setBlockedForever(boolean blockedForever) {
		this.blockedForever = blockedForever;
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public void setCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}

}
