package pt.beware.buscore.services.serverresponse;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Simple XML objects shared by several responses (network, destinations by origin, stop origins,
 * contacts, trips and next stop times). Every value is an attribute; a missing one leaves the
 * field at null, 0 or false.
 */
public class ResponseObjects {

    /**
     * A stop. CountyId, DistrictId and ParishId follow the names of NetworkResponse: County is a
     * Distrito, Districts a Concelho and Parishes a Freguesia.
     */
    @Root(name = "Stop", strict = false)
    public static class Stop {

        @Attribute(name = "Id", required = false)
        private int id;
        @Attribute(name = "Name", required = false)
        private String name;
        @Attribute(name = "Latitude", required = false)
        private double latitude;
        @Attribute(name = "Longitude", required = false)
        private double longitude;
        @Attribute(name = "CodName", required = false)
        private String codName;
        @Attribute(name = "Observation", required = false)
        private String observation;
        @Attribute(name = "ZoneId", required = false)
        private int operatorZoneId;
        @Attribute(name = "CountyId", required = false)
        private int distritoId;
        @Attribute(name = "DistrictId", required = false)
        private int concelhoId;
        @Attribute(name = "ParishId", required = false)
        private int freguesiaId;

        public Stop() {
            super();
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getCodName() {
            return codName;
        }

        public String getObservation() {
            return observation;
        }

        public int getOperatorZoneId() {
            return operatorZoneId;
        }

        public int getDistritoId() {
            return distritoId;
        }

        public int getConcelhoId() {
            return concelhoId;
        }

        public int getFreguesiaId() {
            return freguesiaId;
        }
    }

    /**
     * A zone. Its stops are given only where a response lists them (destinations by origin).
     */
    @Root(name = "Zone", strict = false)
    public static class OperatorZone {

        @Attribute(name = "Id", required = false)
        private int id;
        @Attribute(name = "Name", required = false)
        private String name;
        @ElementList(name = "Stops", required = false)
        private List<Stop> stopList;

        public OperatorZone() {
            super();
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<Stop> getStopList() {
            return stopList;
        }
    }

    /**
     * One contact of a contact group. Groups hold these inline, so the element is named Contacts.
     * Type is one of MORADA, TELEFONE, EMAIL, COORDENADAS, FAX, LINK (anything else reads as
     * other).
     */
    @Root(name = "Contacts", strict = false)
    public static class Contact {

        @Attribute(name = "Id", required = false)
        private int id;
        @Attribute(name = "Type", required = false)
        private String type;
        @Attribute(name = "Alias", required = false)
        private String alias;
        @Attribute(name = "Description", required = false)
        private String description;

        public Contact() {
            super();
        }

        public int getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getAlias() {
            return alias;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * A time at a stop: a scheduled time, or an estimate (IsETA) that may carry the vehicle's
     * position. Hour and PlannedHour are "HH:mm" or "HH:mm:ss".
     */
    @Root(name = "StopTime", strict = false)
    public static class StopTime {

        @Attribute(name = "Id", required = false)
        private int id;
        @Attribute(name = "LineId", required = false)
        private int lineId;
        @Attribute(name = "StopId", required = false)
        private int stopId;
        @Attribute(name = "StopDestinationId", required = false)
        private int stopDestinationId;
        @Attribute(name = "Hour", required = false)
        private String hour;
        @Attribute(name = "PlannedHour", required = false)
        private String plannedHour;
        @Attribute(name = "HourPosition", required = false)
        private int hourPosition;
        @Attribute(name = "IsGoing", required = false)
        private boolean going;
        @Attribute(name = "IsETA", required = false)
        private boolean eta;
        @Attribute(name = "VehicleLatitude", required = false)
        private Double vehicleLatitude;
        @Attribute(name = "VehicleLongitude", required = false)
        private Double vehicleLongitude;
        @Attribute(name = "VehicleCode", required = false)
        private String vehicleCode;
        @Attribute(name = "VehicleName", required = false)
        private String vehicleName;

        public StopTime() {
            super();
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
    }
}
