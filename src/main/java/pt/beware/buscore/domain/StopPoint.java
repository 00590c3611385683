/*
 * Is a mutable holder filled field by field through setters and read back only through isETA,
 * getTimeId, getHour and getPlannedHour. Every field starts at its default: false, 0 or null. The
 * vehicle coordinates are boxed Doubles, so null can mean no position rather than 0.0.
 */
package pt.beware.buscore.domain;

/**
 * One time shown in a next-stops row: a scheduled time or an ETA, with the vehicle's data.
 */
public class StopPoint {

    private boolean isETA;
    /**
     * Boxed so that a missing position stays null instead of reading as 0, 0.
     */
    private Double vehicleLatitude;
    private Double vehicleLongitude;
    private String vehicleCode;
    private String vehicleName;
    private int timeID;
    private int positionHour;
    private boolean going;
    private int lineID;
    private String hour;
    private String plannedHour;
    private Stop stop;
    private boolean highlighted;

    public StopPoint() {
    }

    public boolean isETA() {
        return isETA;
    }

    public void setIsETA(boolean isETA) {
        this.isETA = isETA;
    }

    public void setVehicleLatitude(Double vehicleLatitude) {
        this.vehicleLatitude = vehicleLatitude;
    }

    public void setVehicleLongitude(Double vehicleLongitude) {
        this.vehicleLongitude = vehicleLongitude;
    }

    public void setVehicleCode(String vehicleCode) {
        this.vehicleCode = vehicleCode;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    /**
     * The getter is spelled getTimeId and the setter setTimeID; both use the same timeID field.
     */
    public int getTimeId() {
        return timeID;
    }

    public void setTimeID(int timeID) {
        this.timeID = timeID;
    }

    public void setPositionHour(int positionHour) {
        this.positionHour = positionHour;
    }

    public void setGoing(boolean going) {
        this.going = going;
    }

    public void setLineID(int lineID) {
        this.lineID = lineID;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getPlannedHour() {
        return plannedHour;
    }

    public void setPlannedHour(String plannedHour) {
        this.plannedHour = plannedHour;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
