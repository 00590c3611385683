package pt.beware.buscore.services.serverresponse;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Answer to GetStopOrigins: the stops of origin that serve the chosen destination.
 */
@Root(name = "response", strict = false)
public class StopOriginsResponse {

    @ElementList(name = "Stops", required = false)
    private List<ResponseObjects.Stop> stopList;

    public StopOriginsResponse() {
        super();
    }

    public List<ResponseObjects.Stop> getStopList() {
        return stopList;
    }
}
