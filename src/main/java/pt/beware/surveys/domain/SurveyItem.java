/*
 * Holds one survey's metadata, mapped both to the "survey" XML element by Simple XML and to the
 * SurveyItem table by ORMLite, so an object parsed from XML can be stored as is. The XML never
 * carries lastSeen, completed or dontBother; those live only in the table. save, update and delete
 * pass the object to the Data singleton, and getEndDate turns the stored end_date text into a
 * Calendar.
 */
package pt.beware.surveys.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import pt.beware.surveys.data.Data;
import pt.beware.surveys.utils.Utils;

@Root(name="survey")
@DatabaseTable(tableName = "SurveyItem")
public class SurveyItem {
		
	@DatabaseField
	@Element(required=false,name="type")
	private int type;

	/**
	 * Read from the id attribute rather than a child element and used as the primary key as given,
	 * since ORMLite does not generate it here; it must be set before save.
	 */
	@Attribute(required=false,name="id")
	@DatabaseField(id = true)
	private int id; //internal id of the survey
	
	@Element(required=false,name="name")
	@DatabaseField
	private String name;
	
	/**
	 * The XML element is spelled stardate; because the element is optional, a document using any
	 * other spelling leaves this field null without an error.
	 */
	@Element(required=false,name="stardate")
	@DatabaseField
	private String start_date;
	
	@Element(required=false,name="enddate")
	@DatabaseField
	private String end_date;
	
	@Element(required=false,name="access_url")
	@DatabaseField 
	private String access_url;
	
	@Element(required=false,name="send_url")
	@DatabaseField 
	private String send_url;
	
	/**
	 * Stored as serialized bytes rather than a date column; null until something sets it.
	 */
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private Calendar lastSeen = null;
	
	public String getSend_url() {
		return send_url;
	}

	public void setSend_url(String send_url) {
		this.send_url = send_url;
	}

	public String getAccess_url() {
		return access_url;
	}

	public void setAccess_url(String access_url) {
		this.access_url = access_url;
	}

	public String getEnd_date() {
		return end_date;
	}

	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}

	public String getStart_date() {
		return start_date;
	}

	public void setStart_date(String start_date) {
		this.start_date = start_date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public Calendar getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(Calendar lastSeen) {
		this.lastSeen = lastSeen;
	}
	
	@DatabaseField
	private boolean completed = false;//indicates if the survey has been completed
	
	public boolean isCompleted() {
		return completed;
	}

	/**
	 * Logs the change either way before storing it; nothing reaches the table until update or save
	 * is called.
	 */
	public void setCompleted(boolean completed) {
		if(completed) {
			Utils.print("Completing survey with ID: " + this.getId());
		}
		else {
			Utils.print("Not completing survey with ID: " + this.getId());
		}
		this.completed = completed;
	}
	
	@DatabaseField
	private boolean dontBother = false;//indicates if the survey was dismissed

	public boolean isDontBother() {
		return dontBother;
	}

	public void setDontBother(boolean dontBother) {
		this.dontBother = dontBother;
	}
	
	/**
	 * Creates a new row; an item already stored goes through update instead.
	 */
	public void save() {
		Data.getInstance().createSurveyItem(this);
	}
	
	public void update() {
		Utils.print("Updating survey with ID: " + this.getId());
		Data.getInstance().updateSurveyItem(this);
	}
	
	public void delete() {
		Data.getInstance().deleteSurveyItem(this);
	}

	public void isValid() {
		
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/*
	 * Parses the end date (yyyy-MM-dd); null when absent or unparsable
	 */
	public Calendar getEndDate() {
		// Null and the empty string both mean no end date. A yyyy-MM-dd value becomes midnight of
		// that day in the default time zone. Text that cannot be parsed is logged and also gives
		// null, so callers must handle null in every case.
		if(end_date!=null && !end_date.equals("")) {
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			try {
				cal.setTime(format.parse(end_date));
				return cal;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
}
