/*
 * Holds one boolean, false unless set, tied to a UserAnswer row by a foreign key that ORMLite
 * refreshes whenever this row is loaded.
 */
package pt.beware.surveys.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "BooleanAnswer")
public class BooleanAnswer {

	
	/**
	 * Generated on insert; setId also lets a caller set it directly.
	 */
	@DatabaseField(generatedId=true)
	private int id;
	
	@DatabaseField
	private boolean value = false;

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private UserAnswer userAnswer;

	public void setId(int id){
		this.id = id;
	}
	
	public int getId(){
		return id;
	}

	public void setValue(boolean value){
		this.value = value;
	}
	
	public boolean isValue(){
		return value;
	}

	public void setUserAnswer(UserAnswer userAnswer){
		this.userAnswer = userAnswer;
	}
	
	public UserAnswer getUserAnswer(){
		return userAnswer;
	}
	
	public void save(){}
	
	public void delete(){
	}


	public void update(){
	}
	
}
