/*
 * A single option or value that belongs to an Answer, stored in the Value table. It holds the
 * option text, an answer string, a boolean and an integer. Persistence and refresh are delegated
 * to the Data singleton, and print writes the id and text to the log.
 */
package pt.beware.surveys.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.beware.surveys.data.Data;
import pt.beware.surveys.utils.Utils;

@DatabaseTable(tableName = "Value")
public class Value {
	
	/**
	 * Column names for queries; under ORMLite's default naming they match the value and valueId
	 * field names.
	 */
	public static final String VALUE = "value";
	public static final String ID = "valueId";
	
	@DatabaseField(generatedId = true)
	private int valueId;	
	
	@DatabaseField
	private String value = "";
	
	/**
	 * foreignAutoRefresh makes ORMLite load the whole Answer whenever a Value is read.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Answer answer;
	
	@DatabaseField
	private String stringAnswer;

	/**
	 * New values start with an empty string answer, false, and an intValue of -1 rather than 0.
	 */
	public Value() {
		setStringAnswer("");
		
		setBoolAnswer(false);
		
		setIntValue(-1);
		
	}
	
	@DatabaseField
	private boolean boolAnswer;
	
	@DatabaseField
	private int intValue;
	
	public void setId(int id) {
		this.valueId = id;
	}

	public int getId() {
		return valueId;
	}
	
	public void setValue(String state) {
		this.value = state;
	}

	public String getValue() {
		return value;
	}
	
	public void setAnswer(Answer answer) {
		this.answer = answer;
	}
	
	public Answer getAnswer() {
		return answer;
	}
	
	public void setStringAnswer(String stringAnswer) {
		this.stringAnswer = stringAnswer;
	}
	
	public String getStringAnswer() {
		return stringAnswer;
	}
	
	public void setBoolAnswer(boolean boolAnswer) {
		this.boolAnswer = boolAnswer;
	}
	
	public boolean isBoolAnswer() {
		return boolAnswer;
	}
	
	public void save() {
		Data.getInstance().createValue(this);
	}
	
	public void update() {
		Data.getInstance().updateValue(this);
	}
	
	public void delete() {
		Data.getInstance().deleteValue(this);
	}
	
	public static enum VALUE_TYPE {INT, STRING, BOOL};
	
	public void print() {
		Utils.print("| | | | | | | | ID: " + this.getId());
		Utils.print("| | | | | | | | VALUE: " + this.getValue());
	}

	public void setIntValue(int intValue) {
		this.intValue = intValue;
	}

	/**
	 * Reloads this object's fields from its stored row through Data; it needs a valueId that is
	 * already in the table.
	 */
	public void refresh() {
		Data.getInstance().refreshValue(this);
	}
	
	public int getIntValue() {
		return intValue;
	}
}
