/*
 * Maps one question row, with its order, name and code, to a lazy collection of Answer rows and a
 * parent Group that ORMLite loads with it. delete cascades through each answer, which removes its
 * values, before the Data singleton removes the question. isQuestionAnswered reads each answer's
 * getUserAnswer string to find mandatory answers left empty. Group.isGroupAnswered merges these
 * lists.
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

@DatabaseTable(tableName = "Question")
public class Question {
    /**
     * Each string equals a field name below, which is the column name ORMLite uses by default.
     */
    public static final String ID = "questionID"; 
    public static final String ORDER = "questionOrder"; 
    public static final String NAME = "questionName"; 


    /**
     * Generated database key; questionID is the caller's own ID.
     */
    @DatabaseField(generatedId=true)
    private int internal_id;


    @DatabaseField
    private int questionID;

    @DatabaseField
    private int questionOrder=0;

    @DatabaseField
    private String questionName = "";

    @DatabaseField
    private String questionCode = "";

    @ForeignCollectionField(eager=false)
    private ForeignCollection<Answer> answers;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Group group;

    public Question (){}

    public void setQuestionID(int questionID){
        this.questionID = questionID;
    }

    public int getQuestionID(){
        return questionID;
    }

    public void setQuestionOrder(int questionOrder){
        this.questionOrder = questionOrder;
    }

    public int getQuestionOrder(){
        return questionOrder;
    }

    public void setQuestionName(String questionName){
        this.questionName = questionName;
    }

    public String getQuestionName(){
        return questionName;
    }

    public void setAnswers(ForeignCollection<Answer> answers){
        this.answers = answers;
    }

    public ForeignCollection<Answer> getAnswers(){
        return answers;
    }

    public void setGroup(Group group){
        this.group = group;
    }

    public Group getGroup(){
        return group;
    }

    public void save(){
        Data.getInstance().createQuestion(this);
    }

    public void update(){

        Data.getInstance().updateQuestion(this);
    }

    public void delete(){
        Iterator<Answer> i = answers.iterator();
        while(i.hasNext()){
            Answer t = i.next();
            t.delete();
        }
        Data.getInstance().deleteQuestion(this);
    }

    public void setQuestionCode(String questionCode) {
        this.questionCode = questionCode;
    }

    public String getQuestionCode() {
        return questionCode;
    }

    /**
     * The four-bar prefix nests question fields under their group in the dump started by
     * Survey.print; answers print one level deeper.
     */
    public void print(){
        Utils.print("| | | | ID: "        + this.getQuestionID());
        Utils.print("| | | | CODE: "      + this.getQuestionCode());
        Utils.print("| | | | NAME: "      + this.getQuestionName());
        Utils.print("| | | | ORDER: "     + this.getQuestionOrder());
        Utils.print("| | | | ANSWERS:"    );
        Iterator<Answer> i = answers.iterator();
        while(i.hasNext()){
            Answer t = i.next();
            Utils.print("| | | | | ANSWER ---");
            t.print();
        }
    }
    
    /*Mandatory Answers*/
    public ArrayList<Integer> isQuestionAnswered(){
    	// Returns the answer IDs, not positions, of mandatory answers whose user answer is "" or
    	// "-1".
    	ArrayList<Integer>notAnswered = new ArrayList<Integer>();
    	for(Answer a : getAnswers()){
    		// Logs each answer's mandatory flag and current string before testing it.
    		Utils.print("Is answer for question "+getQuestionName()+ " mandatory? "+ a.isMandatory()+" Value with: "+a.getUserAnswer());
    		if(a.isMandatory()){
				// "-1" comes from a numeric or choice type with no value or no true value, and ""
				// from a text type with no values. For example, a mandatory type 8 answer with
				// every value false gives -1 and is listed. An answer type outside Answer's cases
				// gives "0" and is never listed.
				if(a.getUserAnswer().equals("")||a.getUserAnswer().equals("-1"))
					notAnswered.add(a.getAnswerID());
			}
				
		}
	 
    	return notAnswered;
	}

}
