/*
 * Holds one scheduled time with its day type and season id, and formats the time on request.
 */
package pt.beware.buscore.domain;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LineCirculationSubItem {

	private String dayType;
	private Calendar hour;
	private String seasonID;

	public LineCirculationSubItem() {

	}

	public String getSeasonID() {
		return seasonID;
	}

	public void setSeasonID(String seasonID) {
		this.seasonID = seasonID;
	}

	public String getDayType() {
		return dayType;
	}

	public void setDayType(String dayType) {
		this.dayType = dayType;
	}

	public Calendar getHour() {
		return hour;
	}

	/**
	 * Builds a SimpleDateFormat from the given pattern on each call, so "HH:mm" on 8:05 gives
	 * "08:05"; hour must be set first.
	 */
	public String getStringHour(String format) {

		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(hour.getTime());
	}

	public void setHour(Calendar hour) {
		this.hour = hour;
	}

}
