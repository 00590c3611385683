/*
 * Copies one stop time from a server response into a value object whose identity is its id alone.
 * equals and hashCode use only the id. In a HashSet, or with List.contains or remove, entries from
 * two polls with the same id therefore match even if their hour, ETA flag or vehicle position
 * differ. toString gives a short text form.
 */
package pt.beware.buscore.domain;

import pt.beware.buscore.services.serverresponse.ResponseObjects;

/**
 * A time at a stop, scheduled or estimated (ETA). Two stop times are equal when their ids are:
 * the id stands for the vehicle run, so a poll that no longer lists an id means that bus is gone.
 */
public class StopTime {

    private int id;
    private int lineId;
    private int stopId;
    private int stopDestinationId;
    private String hour;
    private String plannedHour;
    private int hourPosition;
    private boolean going;
    private boolean eta;
    /**
     * Kept as Double, so a null from the response is passed on rather than turned into 0.0.
     */
    private Double vehicleLatitude;
    private Double vehicleLongitude;
    private String vehicleCode;
    private String vehicleName;

    public StopTime(ResponseObjects.StopTime stopTime) {
        this.id = stopTime.getId();
        this.lineId = stopTime.getLineId();
        this.stopId = stopTime.getStopId();
        this.stopDestinationId = stopTime.getStopDestinationId();
        this.hour = stopTime.getHour();
        this.plannedHour = stopTime.getPlannedHour();
        this.hourPosition = stopTime.getHourPosition();
        this.going = stopTime.isGoing();
        this.eta = stopTime.isETA();
        this.vehicleLatitude = stopTime.getVehicleLatitude();
        this.vehicleLongitude = stopTime.getVehicleLongitude();
        this.vehicleCode = stopTime.getVehicleCode();
        this.vehicleName = stopTime.getVehicleName();
    }

    public int getId() {
        return id;
    }

    public int getLineId() {
        return lineId;
    }

    public int getStopId() {
        return stopId;
    }

    public int getStopDestinationId() {
        return stopDestinationId;
    }

    public String getHour() {
        return hour;
    }

    public String getPlannedHour() {
        return plannedHour;
    }

    public int getHourPosition() {
        return hourPosition;
    }

    public boolean isGoing() {
        return going;
    }

    public boolean isETA() {
        return eta;
    }

    public Double getVehicleLatitude() {
        return vehicleLatitude;
    }

    public Double getVehicleLongitude() {
        return vehicleLongitude;
    }

    public String getVehicleCode() {
        return vehicleCode;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also rejects null. A subclass instance with the same id compares
        // equal.
        return o instanceof StopTime && ((StopTime) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returning the id keeps equal objects' hashes equal, since equals compares only the id.
        return id;
    }

    @Override
    public String toString() {
        return id + " line " + lineId + " stop " + stopId + " at " + hour + (eta ? " (ETA)" : "");
    }
}
