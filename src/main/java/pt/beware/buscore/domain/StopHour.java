package pt.beware.buscore.domain;

import pt.beware.buscore.services.serverresponse.TripsResponse;

/**
 * A stop of a trip with a change and the time the trip passes there.
 */
public class StopHour {

    private int stopId;
    private String hour;

    public StopHour(TripsResponse.StopHour stopHour) {
        this.stopId = stopHour.getStopId();
        this.hour = stopHour.getHour();
    }

    public int getStopId() {
        return stopId;
    }

    public String getHour() {
        return hour;
    }
}
