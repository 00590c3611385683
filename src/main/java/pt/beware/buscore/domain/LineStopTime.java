/*
 * Plain holder pairing a line id and an int line company with a Calendar stop time, exposed
 * through getters and setters only.
 */
package pt.beware.buscore.domain;

import java.util.Calendar;

public class LineStopTime {

	private int lineID;
	private int lineCompany;
	private Calendar stopTime;

	public LineStopTime() {

	}

	public int getLineID() {
		return lineID;
	}

	public void setLineID(int lineID) {
		this.lineID = lineID;
	}

	public int getLineCompany() {
		return lineCompany;
	}

	public void setLineCompany(int lineCompany) {
		this.lineCompany = lineCompany;
	}

	public Calendar getStopTime() {
		return stopTime;
	}

	public void setStopTime(Calendar stopTime) {
		this.stopTime = stopTime;
	}

}
