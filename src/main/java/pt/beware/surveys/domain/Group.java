/*
 * Maps a group of questions within a survey: display texts and flags, two labels and two
 * answer-type codes, plus the lazy questions collection and a foreign link to its Survey. delete
 * cascades down the tree, with each Question removing its answers and their values before the Data
 * singleton drops the group row. isGroupAnswered gathers, across all questions, the IDs of
 * mandatory answers that Question.isQuestionAnswered reports as unanswered. An empty list means no
 * mandatory answer in the group is missing.
 */
package pt.beware.surveys.domain;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Iterator;

import pt.beware.surveys.data.Data;
import pt.beware.surveys.utils.Utils;

/**
 * Each string below equals a field name, which is the column name ORMLite uses by default.
 */
@DatabaseTable(tableName = "Group")
public class Group {
    public static final String ID = "groupID"; 
    public static final String NAME = "groupName"; 
    public static final String SHOW_NAME = "showName";
    public static final String DESCRIPTION = "description";
    public static final String LABEL1 = "label1";
    public static final String LABEL2 = "label2";
    public static final String SHOW_DESCRIPTION = "showDescription";
    public static final String ANSWER_TYPE1 = "answerType1";
    public static final String ANSWER_TYPE2 = "answerType2";

    /**
     * Database key generated on insert; groupID holds the ID the caller supplies, read and written
     * through getID and setID.
     */
    @DatabaseField(generatedId=true)
    private int internal_id;


    @DatabaseField
    private int groupID;

    @DatabaseField
    private String groupName = "";

    @DatabaseField
    private boolean showName = false;

    @DatabaseField
    private String description = "";

    @DatabaseField
    private String label1 = "";

    @DatabaseField
    private String label2 = "";

    @DatabaseField
    private boolean showDescription = false;

    @DatabaseField
    private int answerType1 = 0;

    @DatabaseField
    private int answerType2 = 0;

    /**
     * No eager flag is given, so ORMLite loads this collection lazily and each loop over it reads
     * from the database.
     */
    @ForeignCollectionField()
    private ForeignCollection<Question> questions;

    /**
     * Loading a group also loads its Survey row because of foreignAutoRefresh.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Survey survey;
	
	public Group (){}

    
    public void setID(int groupID){
    	this.groupID = groupID;
    }
    
    public int getID(){
    	return groupID;
    }
    
    public void setName(String groupName){
    	this.groupName = groupName;
    }
    
    public String getName(){
    	return groupName;
    }
    
    public void setShowName(boolean showName){
    	this.showName = showName;
    }
    
    public boolean isShowName(){
    	return showName;
    }

    public void setDescription(String description){
		this.description = description;
    }

    public String getDescription(){
    	return description;
    }

      public void setLabel1(String label){
        	this.label1 = label;
    }

      public String getLabel1(){
        	return label1;
    }
      
      public void setLabel2(String label){
        	this.label2 = label;
    }

      public String getLabel2(){
        	return label2;
    }


    public void setShowDescription(boolean showDescription){
        this.showDescription = showDescription;
    }

    public boolean isShowDescription(){
        return showDescription;
    }

    public void setAnswerType1(int answerType1){
        this.answerType1 = answerType1;
    }

    public int getAnswerType1(){
        return answerType1;
    }

    public void setAnswerType2(int answerType2){
        this.answerType2 = answerType2;
    }

    public int getAnswerType2(){
        return answerType2;
    }

    public void setQuestions(ForeignCollection<Question> questions){
		this.questions = questions;
	}
	
	public ForeignCollection<Question> getQuestions(){
		return questions;
	}

    public void setSurvey(Survey survey){
        this.survey = survey;
    }
    
    public Survey getSurvey(){
        return survey;
    }
	
	public void save(){
		Data.getInstance().createGroup(this);
	}
	
	public void update(){
		Data.getInstance().updateGroup(this);
	}
	
	/**
	 * Removes the questions first, each of which removes its answers and their values, then this
	 * row.
	 */
	public void delete(){
		Iterator<Question> i = questions.iterator();
		while(i.hasNext()){
			Question t = i.next();
			t.delete();
		}
		Data.getInstance().deleteGroup(this);
	}


	
	/**
	 * The two-bar prefix indents group fields one level under the survey; each question prints one
	 * level deeper.
	 */
	public void print(){
		Utils.print("| | ID: " 				+ this.getID());
		Utils.print("| | NAME: " 			+ this.getName());
		Utils.print("| | SHOW_NAME: " 		+ this.isShowName());
		
		Utils.print("| | DESCRIPTION: "		+ this.getDescription());
		Utils.print("| | LABEL1: "			+ this.getLabel1());
		Utils.print("| | LABEL2: "			+ this.getLabel2());
		Utils.print("| | SHOW_DESCTRIPTION: "+ this.isShowDescription());
		Utils.print("| | ANSWER_TYPE1: "	+ this.getAnswerType1());
		Utils.print("| | ANSWER_TYPE2: "	+ this.getAnswerType2());
		Utils.print("| | QUESTIONS:");
		
		for (Question d : questions) {
		    Utils.print("| | | QUESTION ---");
		    d.print();
		}
	}
	
	
	/*Mandatory Questions*/
	
	public ArrayList<Integer> isGroupAnswered(){
		// IDs are appended question by question, in the order the collection returns them; a
		// question whose mandatory answers 7 and 9 are both empty adds 7 and then 9.
		ArrayList<Integer> notAnswered = new ArrayList<Integer>();
		for (Question q : questions) {
			// Questions with nothing missing add nothing.
			if(q.isQuestionAnswered().size()>0){
		    notAnswered.addAll(q.isQuestionAnswered());
			}
		}
		
		return notAnswered;
	}

}
