/*
 * Maps a Simple XML response element whose Network child holds stops, lines, zones, counties and
 * contact groups, plus count attributes. Every mapping is non-strict and optional, so unknown
 * elements are skipped, absent lists stay null and absent numbers stay 0. Counties nest Districts
 * elements, which nest Parishes elements, each level with an id, a name and coordinates. Lines
 * carry their StopLine entries. Stops, zones and contacts use classes from ResponseObjects.
 */
package pt.beware.buscore.services.serverresponse;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class NetworkResponse {

    /**
     * Null when the response has no Network element, so callers must check it before using any
     * getter.
     */
    @Element(name = "Network", required = false)
    private Network network;

    public NetworkResponse(){
        super();
    }

    public Network getNetwork() {
        return network;
    }

    @Root(name = "Network", strict = false)
    public static class Network {

        /**
         * These lists are not inline, so each sits inside a wrapper element named as given, for
         * example Stops, with the items as its children.
         */
        @ElementList(name = "Stops", required = false)
        List<ResponseObjects.Stop>  stopList;
        @ElementList(name = "Lines", required = false)
        List<Line> lineList;
        @ElementList(name = "Zones", required = false)
        List<ResponseObjects.OperatorZone> operatorZoneList;
        @ElementList(name = "Counties", required = false)
        List<Distrito> distritoList;
        @ElementList(name = "ContactGroups", required = false)
        List<ContactGroup> contactGroupList;
        /**
         * The count attributes are taken as the server sends them and are never compared with the
         * list sizes. A missing count reads as 0.
         */
        @Attribute(name = "ZonesNumber", required = false)
        private int nZones;
        @Attribute(name = "StopsNumber", required = false)
        private int nStops;
        @Attribute(name = "LinesNumber", required = false)
        private int nLines;
        @Attribute(name = "CountiesNumber", required = false)
        private int nDistricts;
        @Attribute(name = "ContactsNumber", required = false)
        private int nContacts;


        public Network(){
            super();
        }

        public int getnDistricts() {
            return nDistricts;
        }

        public int getnContacts() {
            return nContacts;
        }

        public int getnLines() {
            return nLines;
        }

        public int getnStops() {
            return nStops;
        }

        public int getnZones() {
            return nZones;
        }

        public List<Distrito> getDistritoList() {
            return distritoList;
        }

        public List<ResponseObjects.OperatorZone> getOperatorZoneList() {
            return operatorZoneList;
        }

        public List<ResponseObjects.Stop> getStopList() {
            return stopList;
        }

        public List<Line> getLineList() {
            return lineList;
        }

        public List<ContactGroup> getContactGroupList(){
            return contactGroupList;
        }
    }

    /**
     * Distrito maps the XML County element. Its Districts children are inline, so they sit
     * directly under County with no wrapper element.
     */
    @Root(name = "County", strict = false)
    public static class Distrito {

        @Attribute(name = "Id", required = false)
        private int id;
        @Attribute(name = "Name", required = false)
        private String name;
        /**
         * A missing Latitude or Longitude leaves 0.0, which cannot be told apart from a real zero
         * coordinate.
         */
        @Attribute(name = "Latitude", required = false)
        private double latitude;
        @Attribute(name = "Longitude", required = false)
        private double longitude;
        @ElementList(inline = true, name = "Districts", required = false)
        List<Concelho> concelhoList;

        public Distrito(){}

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public int getId(){
            return id;
        }

        public String getName(){
            return name;
        }

        public List<Concelho> getConcelhoList() {
            return concelhoList;
        }
    }

    /**
     * Concelho maps each Districts element. Its Parishes children are inline, directly under it.
     */
    @Root(name = "Districts", strict = false)
    public static class Concelho {

        @Attribute(name = "Id", required = false)
        private int id;
        @Attribute(name = "Name", required = false)
        private String name;
        @Attribute(name = "Latitude", required = false)
        private double latitude;
        @Attribute(name = "Longitude", required = false)
        private double longitude;
        @ElementList(inline = true, name = "Parishes", required = false)
        List<Freguesia> freguesiaList;

        public Concelho(){}


        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<Freguesia> getFreguesiaList() {
            return freguesiaList;
        }
    }

    /**
     * Freguesia is the lowest level of the county nesting and has no child list.
     */
    @Root(name = "Parishes", strict = false)
    public static class Freguesia  {

        @Attribute(name = "Id", required = false)
        private int id;
        @Attribute(name = "Name", required = false)
        private String name;
        @Attribute(name = "Latitude", required = false)
        private double latitude;
        @Attribute(name = "Longitude", required = false)
        private double longitude;

        public Freguesia(){

        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }



    /**
     * Line maps a LinePrice element here with line attributes. PricesResponseXML maps an element
     * of the same name to a different class with price data, and the two do not share code.
     */
    @Root(name = "LinePrice", strict = false)
    public static class Line {

        @Attribute(name = "Id", required = false)
        private int id;
        @Attribute(name = "LineName", required = false)
        private String name;
        /**
         * A missing IsCircular attribute reads as false.
         */
        @Attribute(name = "IsCircular", required = false)
        private boolean isCircular;
        /**
         * CompanyId is kept as a String, while IdOperator is parsed as an int and is 0 when
         * missing.
         */
        @Attribute(name = "CompanyId", required = false)
        private String companyId;
        @Attribute(name = "IdOperator", required = false)
        private int operatorId;
        @Attribute(name = "Version", required = false)
        private String version;
        /**
         * StopLines uses a wrapper element, unlike the inline lists of the county nesting.
         */
        @ElementList(name = "StopLines", required = false)
        private List<StopLine> stopLineList;

        public Line(){
            super();
        }

        public String getName() {
            return name;
        }

        public boolean isCircular() {
            return isCircular;
        }

        public String getCompanyId() {
            return companyId;
        }

        public int getOperatorId() {
            return operatorId;
        }

        public int getId() {
            return id;
        }

        public String getVersion() {
            return version;
        }

        public List<StopLine> getStopLineList() {
            return stopLineList;
        }
    }


    /**
     * Each StopLine ties a stop id and a zone id to the line that contains it.
     */
    @Root(name = "StopLine", strict = false)
    public static class StopLine {

        @Attribute(name = "Id", required = false)
        private int id;
        @Attribute(name = "IdStop", required = false)
        private int stopId;
        @Attribute(name = "ZoneId", required = false)
        private int operatorZoneId;
        /**
         * OrderPath_I and OrderPath_V are stored as pathOrderGoing and orderPathReturn, and each
         * is 0 when absent.
         */
        @Attribute(name = "OrderPath_I", required = false)
        private int pathOrderGoing;
        @Attribute(name = "OrderPath_V", required = false)
        private int orderPathReturn;

        public StopLine(){
        }

        public int getOperatorZoneId() {
            return operatorZoneId;
        }

        public int getPathOrderGoing() {
            return pathOrderGoing;
        }

        public int getOrderPathReturn() {
            return orderPathReturn;
        }

        public int getId() {
            return id;
        }

        public int getStopId() {
            return stopId;
        }


    }

    /**
     * ContactGroup declares no constructor and relies on the implicit no-argument one for the
     * parser. Its Contacts children are inline.
     */
    @Root(name = "ContactGroup", strict = false)
    public static class ContactGroup {

        @Attribute(name = "Id", required = false)
        private int id;
        @Attribute(name = "IdCIC", required = false)
        private int cicId;
        @Attribute(name = "Name", required = false)
        private String name;
        @ElementList(inline = true, name = "Contacts", required = false)
        List<ResponseObjects.Contact> contactList;

        public int getCicId() {
            return cicId;
        }

        public String getName() {
            return name;
        }

        public int getId() {
            return id;
        }

        public List<ResponseObjects.Contact> getContactList() {
            return contactList;
        }
    }





}
