/*
 * Holds one trip result. The constructor copies the name, times, overflow flag and position, and
 * both lines' ids, company ids, operator ids and names from the server's TripsResponse.Trip, and
 * wraps its duration in a Duration. Notes, the SingleLine and the stop times and hours are not
 * copied from that object. They start null or empty, and callers fill them afterwards through
 * setNotes, setSingleLine, addStopTime and addStopHour.
 */
package pt.beware.buscore.domain;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.misc.Duration;
import pt.beware.buscore.services.serverresponse.TripsResponse;

/**
 * A trip found by the trip search. A direct trip has a single line and its stop times; a trip
 * with a change (overflow) has a first and a second line and its stop hours, where the overflow
 * position is the index in the stop hours of the stop where the second line starts.
 */
public class Trip {

    private String name;
    private String startTime;
    private String endTime;
    private Duration duration;
    private String notes;
    private boolean hasOverflow;
    /**
     * Copied whatever hasOverflow says, but only meaningful for a trip with a change. For example,
     * with stop hours A, B, C where the second line starts at C, it is 2.
     */
    private int overflowPosition;

    /**
     * Stays null until setSingleLine is called; the constructor never sets it.
     */
    private SingleLine singleLine;

    private int firstLineID;
    private String firstCompanyID;
    private int firstOperatorID;
    private String firstLineName;
    /**
     * The second* fields are copied as the response gives them even for a direct trip, so read
     * them only when hasOverflow is true.
     */
    private int secondLineID;
    private String secondCompanyID;
    private int secondOperatorID;
    private String secondLineName;

    /**
     * Both lists start empty and grow only through the add methods. The getters return these lists
     * themselves, so a caller that changes a returned list changes the trip.
     */
    private List<StopTime> stopTimes = new ArrayList<>();
    private List<StopHour> stopHours = new ArrayList<>();

    public Trip(TripsResponse.Trip trip) {
        this.name = trip.getName();
        this.startTime = trip.getStartTime();
        this.endTime = trip.getEndTime();
        this.duration = new Duration(trip.getDuration());
        this.hasOverflow = trip.hasOverflow();
        this.overflowPosition = trip.getOverflowPosition();
        this.firstLineID = trip.getFirstLineID();
        this.firstCompanyID = trip.getFirstCompanyID();
        this.firstOperatorID = trip.getFirstOperatorID();
        this.firstLineName = trip.getFirstLineName();
        this.secondLineID = trip.getSecondLineID();
        this.secondCompanyID = trip.getSecondCompanyID();
        this.secondOperatorID = trip.getSecondOperatorID();
        this.secondLineName = trip.getSecondLineName();
    }

    public String getName() {
        return name;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public Duration getDuration() {
        return duration;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean hasOverflow() {
        return hasOverflow;
    }

    public int getOverflowPosition() {
        return overflowPosition;
    }

    public SingleLine getSingleLine() {
        return singleLine;
    }

    public void setSingleLine(SingleLine singleLine) {
        this.singleLine = singleLine;
    }

    public int getFirstLineID() {
        return firstLineID;
    }

    /**
     * The only setter among the line fields: it replaces the id copied from the response.
     */
    public void setFirstLineID(int firstLineID) {
        this.firstLineID = firstLineID;
    }

    public String getFirstCompanyID() {
        return firstCompanyID;
    }

    public int getFirstOperatorID() {
        return firstOperatorID;
    }

    public String getFirstLineName() {
        return firstLineName;
    }

    public int getSecondLineID() {
        return secondLineID;
    }

    public String getSecondCompanyID() {
        return secondCompanyID;
    }

    public int getSecondOperatorID() {
        return secondOperatorID;
    }

    public String getSecondLineName() {
        return secondLineName;
    }

    public List<StopTime> getStopTimes() {
        return stopTimes;
    }

    public void addStopTime(StopTime stopTime) {
        stopTimes.add(stopTime);
    }

    public List<StopHour> getStopHours() {
        return stopHours;
    }

    public void addStopHour(StopHour stopHour) {
        stopHours.add(stopHour);
    }
}
