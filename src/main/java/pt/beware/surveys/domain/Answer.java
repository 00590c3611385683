/*
 * Maps one answer row with ORMLite and turns its lazily loaded Value rows into a single string
 * through getUserAnswer. getUserAnswer picks one of three private readers according to answerType.
 * The readers walk the lazy values collection and call closeValues whenever they return before the
 * loop ends, which releases the collection's open cursor. Question.isQuestionAnswered treats the
 * strings "" and "-1" produced here as unanswered. save, update and delete hand the object to the
 * Data singleton, and delete removes every Value row before the answer row itself.
 */
package pt.beware.surveys.domain;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.util.Iterator;

import pt.beware.surveys.data.Data;
import pt.beware.surveys.utils.Utils;

/**
 * An Answer belongs to one question.<br>
 * An Answer has several values.
 */
@DatabaseTable(tableName = "Answer")
public class Answer {
	/**
	 * These strings equal the field names below, which ORMLite uses as column names unless told
	 * otherwise.
	 */
	public static final String ID = "answerID"; 
	public static final String LABEL = "answerLabel"; 
	public static final String ANSWER_TYPE = "answerType";
	public static final String VSTART = "vStart";
	public static final String VEND = "vEnd";
	
	/**
	 * Database key generated on insert, separate from answerID, which the caller sets.
	 */
	@DatabaseField(generatedId=true)
	private int internal_id;
	
	@DatabaseField
	private int answerID;
	
	@DatabaseField
	private String answerLabel = ""; 
	
	@DatabaseField
	private int answerType = 0;
	
	@DatabaseField
	private int vStart =0;
	
	@DatabaseField
	private int vEnd=0;
	
	/**
	 * Lazy collection: iterating it reads from the database, so loops that stop early must close
	 * the iterator.
	 */
	@ForeignCollectionField(eager=false)
	private ForeignCollection<Value> values;
	
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Question question;
	
	@DatabaseField
	private boolean mandatory;
	
	public Answer (){}
	
	/**
	 * Walks the collection counting positions and returns the value at index i, so getValue(0) is
	 * the first value; it returns null when values is null or i is negative or at or beyond the
	 * size.
	 */
	public Value getValue(int i){
		int k =0;
		if(values!=null)
			for(Value r: values){
				if(k==i){
					closeValues();
					return r;
				}
				k++;
			}
		return null;
	}

	/**
	 * Types 1 to 4 and 11 report the first value's integer, 8 and 9 report the index of the first
	 * value marked true, and 5, 6, 7, 10, 12, 13 and 14 report the first value's text. Any other
	 * type yields "0".
	 */
	public String getUserAnswer(){
		
		switch (answerType) {
		case 1:
			return String.valueOf(getIntValue());
		case 2:
			return String.valueOf(getIntValue());
		case 3:
			return String.valueOf(getIntValue());
		case 4:
		case 11:
			return String.valueOf(getIntValue());
		case 5:
		case 6:
		case 10:
		case 7:
			return getStringValue();
		case 8:
			return String.valueOf(getValueInt());
		case 9:
			return String.valueOf(getValueInt());
		case 12:
			return getStringValue();
		case 13:
			return getStringValue();
		case 14:
			return getStringValue();
		}
		
			
		return "0";
	}
	

	/**
	 * Returns the position of the first value whose boolean is set, for example 1 for values
	 * false, true, false, or -1 when none is set.
	 */
	private int getValueInt(){
		int k =0;
		for(Value r: getValues()){
			if(r.isBoolAnswer()){
				closeValues();
				return k;
			}
			k++;
		}
		return -1;
	}
	
	
	/**
	 * Reads only the first value and closes the iterator at once; an empty collection gives -1.
	 */
	private int getIntValue(){
		for(Value r:getValues()){
			closeValues();
			return r.getIntValue();
		}
		return -1;
	}
	
	/**
	 * Closes the iterator of the lazy values, and its cursor, when a loop returns before its end.
	 */
	private void closeValues(){
		try {
			values.closeLastIterator();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An empty collection is logged and gives ""; otherwise the first value's text is read through
	 * getValue(0).
	 */
	private String getStringValue(){
		
    	if(getValues().size()==0){
    		Utils.print("For answer "+this.getAnswerID()+" there are no values");
    	}else{
    		return getValue(0).getStringAnswer();
    	}
		
		return "";
	}

	
	public void setAnswerID(int answerID){
		this.answerID = answerID;
	}
	
	public int getAnswerID(){
		return answerID;
	}

	public void setLabel(String answerLabel){
		this.answerLabel = answerLabel;
	}
	
	public String getLabel(){
		return answerLabel;
	}
	
	public void setAnswerType(int answerType){
		this.answerType = answerType;
	}
	
	public int getAnswerType(){
		return answerType;
	}
	
	public void setVStart(int vStart){
		this.vStart = vStart;
	}
	
	public int getVStart(){
		return vStart;
	}
	
	public void setVEnd(int vEnd){
		this.vEnd = vEnd;
	}
	
	public int getVEnd(){
		return vEnd;
	}

	public void setValues(ForeignCollection<Value> values){
		this.values = values;
	}
	
	public ForeignCollection<Value> getValues(){
		return values;
	}
	
	public void setQuestion(Question question){
		this.question = question;
	}
	
	public Question getQuestion(){
		return question;
	}
	
	public void save(){
		Data.getInstance().createAnswer(this);
	}
	
	public void update(){
		Data.getInstance().updateAnswer(this);
	}
	
	/**
	 * Children go first: each Value deletes itself before the Data singleton removes this row.
	 */
	public void delete(){
		Iterator<Value> i = values.iterator();
		while(i.hasNext()){
			Value t = i.next();
			t.delete();
		}
		Data.getInstance().deleteAnswer(this);	
	}
	
	
	/**
	 * Prints the fields, then each value; the six-bar prefix places answers under questions in the
	 * nested dump started by Survey.print.
	 */
	public void print(){
		Utils.print("| | | | | | ID: "				+ this.getAnswerID());
		Utils.print("| | | | | | LABEL: "				+ this.getLabel());
		Utils.print("| | | | | | ANSWER_TYPE: "		+ this.getAnswerType());
		Utils.print("| | | | | | VSTART: "			+ this.getVStart());
		Utils.print("| | | | | | VEND: "				+ this.getVEnd());
		Utils.print("| | | | | | VALUES: ");
		Iterator<Value> i = values.iterator();
		while(i.hasNext()){
			Value t = i.next();
			Utils.print("| | | | | | | VALUE---");
			t.print();
		}
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
	

}
