/*
 * Maps the XML answer with trips between two zones into objects through Simple XML. Each Trip
 * carries its summary as attributes. Then, depending on HasOverflow, it has either a SingleLine
 * with a StopTimes list or the First and Second line attributes with a StopHours list, and the
 * unused group is left at null or 0. Unmapped content is skipped (strict=false), and every mapping
 * is optional, so a missing attribute gives null or 0 instead of an error.
 */
package pt.beware.buscore.services.serverresponse;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Answer to GetTrips2: the trips between two zones.
 */
@Root(name = "response", strict = false)
public class TripsResponse {

    /**
     * Null when the Trips element is absent, so check it before iterating.
     */
    @ElementList(name = "Trips", required = false)
    private List<Trip> tripList;

    /**
     * Simple XML needs these no-argument constructors to create the objects before it sets the
     * fields by reflection.
     */
    public TripsResponse() {
        super();
    }

    public List<Trip> getTripList() {
        return tripList;
    }

    /**
     * A direct trip (HasOverflow false) has a SingleLine and its StopTimes. A trip with one change
     * (HasOverflow true) has the First and Second line attributes and its StopHours, where
     * OverflowPosition is the index in StopHours of the stop where the second line starts.
     * Times are "HH:mm"; Duration is in minutes.
     */
    @Root(name = "Trip", strict = false)
    public static class Trip {

        @Attribute(name = "Name", required = false)
        private String name;
        @Attribute(name = "StartTime", required = false)
        private String startTime;
        @Attribute(name = "EndTime", required = false)
        private String endTime;
        /**
         * StartTime and EndTime stay as text here, and nothing checks that Duration matches them.
         */
        @Attribute(name = "Duration", required = false)
        private int duration;
        /**
         * A missing HasOverflow reads as false, the value that points readers to SingleLine and
         * StopTimes.
         */
        @Attribute(name = "HasOverflow", required = false)
        private boolean hasOverflow;
        /**
         * Example: StopHours for stops A, B, C, D with OverflowPosition 2 means the second line
         * starts at C, so A to C is ridden on the first line and C to D on the second. For a
         * direct trip it stays 0 and has no meaning.
         */
        @Attribute(name = "OverflowPosition", required = false)
        private int overflowPosition;
        @Attribute(name = "FirstLineId", required = false)
        private int firstLineID;
        /**
         * Company ids are strings, unlike the int line and operator ids, since the public line
         * code may hold letters.
         */
        @Attribute(name = "FirstCompanyId", required = false)
        private String firstCompanyID;
        @Attribute(name = "FirstOperatorId", required = false)
        private int firstOperatorID;
        @Attribute(name = "FirstLineName", required = false)
        private String firstLineName;
        @Attribute(name = "SecondLineId", required = false)
        private int secondLineID;
        @Attribute(name = "SecondCompanyId", required = false)
        private String secondCompanyID;
        @Attribute(name = "SecondOperatorId", required = false)
        private int secondOperatorID;
        @Attribute(name = "SecondLineName", required = false)
        private String secondLineName;
        /**
         * Null when the trip has no SingleLine element, as for trips with a change.
         */
        @Element(name = "SingleLine", required = false)
        private SingleLine singleLine;
        /**
         * With entry="Note", the text of each Note child inside Notes becomes one string of the
         * list.
         */
        @ElementList(name = "Notes", entry = "Note", required = false)
        private List<String> noteList;
        /**
         * Reuses the shared StopTime object, and its entries belong to the direct trip's single
         * line.
         */
        @ElementList(name = "StopTimes", required = false)
        private List<ResponseObjects.StopTime> stopTimeList;
        /**
         * Holds the stops of both legs in one list, split only by OverflowPosition.
         */
        @ElementList(name = "StopHours", required = false)
        private List<StopHour> stopHourList;

        public Trip() {
            super();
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

        public int getDuration() {
            return duration;
        }

        public boolean hasOverflow() {
            return hasOverflow;
        }

        public int getOverflowPosition() {
            return overflowPosition;
        }

        public int getFirstLineID() {
            return firstLineID;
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

        public SingleLine getSingleLine() {
            return singleLine;
        }

        public List<String> getNoteList() {
            return noteList;
        }

        public List<ResponseObjects.StopTime> getStopTimeList() {
            return stopTimeList;
        }

        public List<StopHour> getStopHourList() {
            return stopHourList;
        }
    }

    /**
     * The line of a direct trip. CompanyId is the line code as the public knows it (e.g. "12A").
     */
    @Root(name = "SingleLine", strict = false)
    public static class SingleLine {

        @Attribute(name = "Id", required = false)
        private int id;
        @Attribute(name = "CompanyId", required = false)
        private String companyId;
        /**
         * The operator attribute here is IdOperator, not FirstOperatorId as in Trip, so each name
         * must match its own element.
         */
        @Attribute(name = "IdOperator", required = false)
        private int idOperator;
        @Attribute(name = "LineName", required = false)
        private String lineName;

        public SingleLine() {
            super();
        }

        public int getId() {
            return id;
        }

        public String getCompanyId() {
            return companyId;
        }

        public int getIdOperator() {
            return idOperator;
        }

        public String getLineName() {
            return lineName;
        }
    }

    /**
     * A stop of a trip with a change and the time ("HH:mm") the trip passes there.
     */
    @Root(name = "StopHour", strict = false)
    public static class StopHour {

        @Attribute(name = "StopId", required = false)
        private int stopId;
        /**
         * Kept as the raw string, and nothing here turns it into a time.
         */
        @Attribute(name = "Hour", required = false)
        private String hour;

        public StopHour() {
            super();
        }

        public int getStopId() {
            return stopId;
        }

        public String getHour() {
            return hour;
        }
    }
}
