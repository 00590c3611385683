package pt.beware.buscore.services.serverresponse;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Answer to GetNextStopTimes: the next times at a stop, scheduled or estimated.
 */
@Root(name = "response", strict = false)
public class NextStopTimesResponse {

    @ElementList(name = "StopTimes", required = false)
    private List<ResponseObjects.StopTime> stopTimeList;

    public NextStopTimesResponse() {
        super();
    }

    public List<ResponseObjects.StopTime> getStopTimeList() {
        return stopTimeList;
    }
}
