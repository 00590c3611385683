package pt.beware.buscore.services.serverresponse;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Answer to GetDestinationsByOrigin: the zones reachable from an origin, each with the reachable
 * stops (only their ids are read).
 */
@Root(name = "response", strict = false)
public class DestinationsByOriginResponse {

    @ElementList(name = "Zones", required = false)
    private List<ResponseObjects.OperatorZone> operatorZoneList;

    public DestinationsByOriginResponse() {
        super();
    }

    public List<ResponseObjects.OperatorZone> getOperatorZoneList() {
        return operatorZoneList;
    }
}
