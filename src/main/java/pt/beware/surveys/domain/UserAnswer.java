/*
 * Stores one user's answer, linked to the Value it answers, as a free-text answer, an integer
 * answer and a lazily loaded set of BooleanAnswer rows. save, update and delete are empty.
 */
package pt.beware.surveys.domain;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "UserAnswer")
public class UserAnswer {

	@DatabaseField(generatedId = true)
	private int id;	
	
	/**
	 * Because of foreignAutoRefresh, the linked Value is read in full whenever a UserAnswer is
	 * loaded.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Value value;
	
	@DatabaseField
	private String stringAnswer;
	
	@DatabaseField
	private int intAnswer;
	
	/**
	 * Lazy, so BooleanAnswer rows are read only when the collection is iterated. ORMLite fills it
	 * when the object is loaded; on a new instance it stays null until set.
	 */
	@ForeignCollectionField(eager = false)
	private ForeignCollection<BooleanAnswer> booleanAnswers;
		

	/**
	 * stringAnswer starts empty rather than null, so a stored answer with no text has an empty
	 * column.
	 */
	public UserAnswer() {
		stringAnswer = "";
		intAnswer = 0;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setStringAnswer(String stringAnswer) {
		this.stringAnswer = stringAnswer;
	}

	public String getStringAnswer() {
		return stringAnswer;
	}
	
	public void setIntAnswer(int intAnswer) {
		this.intAnswer = intAnswer;
	}
	
	public int getIntAnswer() {
		return intAnswer;
	}
	
	public void setBooleanAnswers(ForeignCollection<BooleanAnswer> booleanAnswers) {
		this.booleanAnswers = booleanAnswers;
	}
	
	public ForeignCollection<BooleanAnswer> getBooleanAnswers() {
		return booleanAnswers;
	}

	public void setValue(Value value) {
		this.value = value;
	}

	public Value getValue() {
		return value;
	}

	public void save() {
		
	}

	public void update() {
		
	}

	public void delete() {
		
	}
	
	
}
