/*
 * Maps one survey row with ORMLite: identity, name, version, type codes, message and display
 * flags, start and end date strings, two URLs and a link to a SurveyItem. It also holds the lazy
 * collection of Group rows that roots the Group, Question, Answer and Value tree. delete and print
 * walk that tree from the top down. getDate rebuilds a Calendar from the stored milliseconds on
 * first use and caches it in a field that is not persisted. getValue searches the whole tree for a
 * Value with a matching ID.
 */
package pt.beware.surveys.domain;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import pt.beware.surveys.data.Data;
import pt.beware.surveys.utils.Utils;

@DatabaseTable(tableName = "Survey")
public class Survey{

     /**
      * Each string equals a field name below, which is the column name ORMLite uses by default.
      */
     public static final String ID = "surveyID";
    public static final String NAME = "surveyName"; 
    public static final String SHOW_NAME = "showSurveyName"; 
    public static final String VERSION = "surveyVersion";
    public static final String TYPE = "surveyType";
    public static final String DATE_MILIS = "surveyDateMilis";
    public static final String MESSAGE = "surveyMessage";
    public static final String SHOW_MESSAGE = "showSurveyMessage";

    /**
     * Database key generated on insert, separate from the caller-set surveyID.
     */
    @DatabaseField(generatedId=true)
    public int internal_id;

    @DatabaseField
    private int surveyID;

    @DatabaseField
    private String surveyName = "";

    @DatabaseField
    private boolean showSurveyName=false;
    
    @DatabaseField
    private int surveyType;

    @DatabaseField
    private float surveyVersion = 0;
    
    @DatabaseField
    private long surveyDateMilis = 0;

    @DatabaseField
    private String surveyMessage="";
    
    /**
     * The raw key kept alongside surveyItem; setSurveyItemID fills both.
     */
    @DatabaseField
    private int surveyItemID;
    
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private SurveyItem surveyItem = null;
    
    @DatabaseField
    private int type;
    
    @DatabaseField
    private String start_date;
    
    @DatabaseField
    private String end_date;

    @DatabaseField
    private boolean showSurveyMessage=false;
    
    @DatabaseField
    private String sendURL;
    
    @DatabaseField
    private String getURL;

    
    @ForeignCollectionField()
    private ForeignCollection<Group> groups;
    
    /**
     * Not a DatabaseField, so it is never stored; it only caches the Calendar built from
     * surveyDateMilis.
     */
    private Calendar surveyDate = null;

    public Survey(){}
    
    public void setSurveyID(int surveyID){
    	this.surveyID = surveyID;
    }
    
    public int getSurveyID(){
    	return surveyID;
    }
    
    public void setName(String surveyName){
    	this.surveyName = surveyName;
    }

    public String getName(){
    	return surveyName;
    }
    
    public void setShowName(boolean show){
    	this.showSurveyName = show;
    }
    
    public boolean isShowName(){
    	return (showSurveyName);
    }
    
    public void setVersion(float surveyVersion){
    	this.surveyVersion = surveyVersion;
    }
    
    public float getVersion(){
    	return surveyVersion;
    }
    
    private long getSurveyDateMilis(){
    	return surveyDateMilis;
    }

    public void setSurveyDateMilis(long surveyDateMilis){
    	this.surveyDateMilis=surveyDateMilis;
    }
    
    public void setMessage(String message){
    	this.surveyMessage = message;
    }
    
    public String getMessage(){
    	return surveyMessage;
    }
    
    public void setShowMessage(boolean showSurveyMessage){
    	this.showSurveyMessage = showSurveyMessage;
    }
    
    public boolean isShowMessage(){
    	return showSurveyMessage;
    }
    
    /**
     * Replaces only the cached Calendar; surveyDateMilis, which is the stored value, is left
     * unchanged.
     */
    public void setDate(Calendar date){
    	this.surveyDate = date;
    }
    
    public Calendar getDate(){
    	// On the first call, builds the Calendar from the stored milliseconds; 0 gives the Unix
    	// epoch in the device's default time zone.
    	if(surveyDate == null){
    		surveyDate = Calendar.getInstance();
    		surveyDate.setTimeInMillis(getSurveyDateMilis());
    	}

    	return surveyDate;
    }
    
    public void save(){
    	Data.getInstance().createSurvey(this);
    }
    
    public void update(){
    	Data.getInstance().updateSurvey(this);
    }
    
    /**
     * Deletes every group, which deletes its questions, answers and values, before this row.
     */
    public void delete(){
    	Utils.print("[SURVIMPORTTANT] deleting survey");
		Iterator<Group> i = groups.iterator();
		while(i.hasNext()){
			Group t = i.next();
			t.delete();
		}
		Data.getInstance().deleteSurvey(this);
    }


    public void print(){
    	Utils.print("ID: "     		  + this.getSurveyID());
		Utils.print("NAME: "     	  + this.getName());
		Utils.print("SHOW_NAME: "     + this.showSurveyName);
		Utils.print("VERSION: "       + this.getVersion());

		// Prints day, month and year joined by colons, then the 24-hour time; if formatting
		// throws, the Calendar's toString set just above is printed instead.
		String pattern = "dd:MM:yyyy - HH:mm:ss";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		String d  = getDate().toString();
		
		try {
			d = simpleDateFormat.format(getDate().getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Utils.print("DATE: "    		  + d);
		Utils.print("MESSAGE: "          + this.getMessage());
		Utils.print("SHOW_MESSAGE: "     + this.showSurveyMessage);
		Utils.print("TYPE: "          + this.getSurveyType());
		
		
		Utils.print("GROUPS:");
		Iterator<Group> i = groups.iterator();
		while(i.hasNext()){
			Group t = i.next();
			Utils.print("| GROUP ---");
			t.print();
		}
    }

	public void setSurveyType(int surveyType) {
		this.surveyType = surveyType;
	}

	public int getSurveyType() {
		return surveyType;
	}
	
    public void setGroups(ForeignCollection<Group> groups){
    	this.groups = groups;
    }
	
	public ForeignCollection<Group> getGroups(){
		return groups;
	}
	
	/**
	 * Counts through the groups in iteration order; index 0 is the first group, and an index at or
	 * beyond the size returns null.
	 */
	public Group getGroup(int i){
		int count=0;
		for(Group g: groups){
			if(count==i)
				return g;
			count++;
		}
		return null;
	}

	public String getSendURL() {
		return sendURL;
	}

	public void setSendURL(String sendURL) {
		this.sendURL = sendURL;
	}

	public String getGetURL() {
		return getURL;
	}

	public void setGetURL(String getURL) {
		this.getURL = getURL;
	}

	public int getSurveyItemID() {
		return surveyItemID;
	}

	public void setSurveyItemID(int surveyItemID) {
		this.surveyItemID = surveyItemID;
		// Also loads the SurveyItem through the Data singleton by its internal ID, so the foreign
		// field follows the raw ID.
		this.surveyItem = Data.getInstance().getSurveyItemByInternalID(surveyItemID);
	}
	
	public int getType(){
		return type;
	}
	
	public void setType(int type){
		this.type = type;
		
	}
	
	public String getStart_date(){
		return start_date;
	}
	
	public void setStart_date(String date){
		this.start_date = date;
	}
	
	public String getEnd_date(){
		return this.end_date;
	}
	
	public void setEnd_date(String date){
		this.end_date = date;
	}


	/**
	 * Matches by getId, not by reference, and returns the instance inside this survey's own tree,
	 * or null if no value in any group, question or answer has that ID.
	 */
	public Value getValue(Value value){
		for(Group g : getGroups()){
			for(Question q: g.getQuestions()){
				for(Answer a: q.getAnswers()){
					for(Value v: a.getValues()){
						if(v.getId()==value.getId())
							return v;
					}
				}
			}
		}
		return null;
		
	}
    
}
