/*
 * Represents a bus line stored with ORMLite, passed between Android components as a Parcelable,
 * and sorted by company id. The stop and zone queries do not read the stopLines collection: they
 * look up the ordered stop lines in SharedObjects by line id and direction, then resolve each stop
 * and zone through the shared maps or Data. The isReturn flag and the cached zone map live only in
 * memory, since they are neither columns nor written to a Parcel.
 */
package pt.beware.buscore.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.Utils;

@DatabaseTable(tableName = Line.TABLE_NAME)
public class Line implements Comparable<Line>, Cloneable, Parcelable {

    public static final String TABLE_NAME = "Line";

    public static final String OPERATOR_ID = "operatorId";
    public static final String COMPANY_ID = "CompanyId";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String HAS_RETURN = "hasReturn";
    public static final String VERSION = "version";
    public static final String STOP_LINE_COLLECTION = "stopLines";

    @DatabaseField(columnName = OPERATOR_ID)
    private int operatorId;

    @DatabaseField(columnName = COMPANY_ID)
    private String companyId;

    /**
     * The id is the primary key supplied by the caller, not generated, so each row needs a
     * distinct id before it is created.
     */
    @DatabaseField(columnName = ID, id = true)
    private int id;

    @DatabaseField(columnName = NAME)
    private String name;

    @DatabaseField(columnName = VERSION)
    private long version;

    @DatabaseField(columnName = HAS_RETURN)
    private boolean hasReturn;

    /**
     * Lazy: stop lines are read from the database only when the collection is iterated.
     */
    @ForeignCollectionField(eager = false, columnName = STOP_LINE_COLLECTION)
    private Collection<StopLine> stopLineCollection;

    private boolean isReturn = false;    //it means that this Line is showned in the opposite direction

    /**
     * Filled on the first getOperatorZonesSorted call and reused afterwards.
     */
    private Map<Integer, OperatorZone> operatorZoneMap = null;

    public static final Creator<Line> CREATOR = new Creator<Line>() {

        @Override
        public Line createFromParcel(Parcel parcel) {
            return new Line(parcel);
        }

        @Override
        public Line[] newArray(int i) {
            return new Line[i];
        }
    };

    public Line() {
        // this constructor is only for ORMLite Use
    }

    /**
     * lineCode becomes companyId and the name passes through Utils.capitalizeFirstLetter, while
     * hasReturn stays false.
     */
    public Line(int operatorId, String lineCode, int lineId, String name, long version) {
        this.operatorId = operatorId;
        this.companyId = lineCode;
        this.id = lineId;
        this.name = Utils.capitalizeFirstLetter(name);
        this.version = version;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, including the second id
     * int; changing one side without the other misaligns every later field.
     */
    protected Line(final Parcel parcel) {
        operatorId = parcel.readInt();
        hasReturn = parcel.readByte() != 0;
        companyId = parcel.readString();
        id = parcel.readInt();
        name = parcel.readString();
        version = parcel.readLong();

        id = parcel.readInt();
    }

    /**
     * Builds a copy whose stopLines is a fresh HashSet of StopLine copies, each pointed at the
     * Stop instance from the shared stops map, so the copy's stops are the shared ones rather than
     * the source line's.
     */
    public Line(Line line) {
        Utils.print(line.toString());

        id = line.getId();
        companyId = line.getCompanyId();
        hasReturn = line.hasReturn();
        operatorId = line.getOperatorId();
        name = Utils.capitalizeFirstLetter(line.getName());
        version = line.getVersion();

        stopLineCollection = new HashSet<>();

        for (StopLine stopLine : line.stopLineCollection) {
            StopLine clone = new StopLine(stopLine);
            clone.setLine(line);

            clone.setStop(SharedObjects.getInstance().getAllStopsMap().get(stopLine.getStop().getId()));
            stopLineCollection.add(clone);
        }
    }

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isReturn() {
        return isReturn;
    }

    public void setIsReturn(boolean isReturn) {
        this.isReturn = isReturn;
    }

    public Collection<StopLine> getStopLineCollection() {
        return stopLineCollection;
    }

    public void setStopLineCollection(Collection<StopLine> stopLineCollection) {
        this.stopLineCollection = stopLineCollection;
    }

    /**
     * @param isOpposite: flag that identifies whether we want a line or its
     *                    symmetric
     */
    public List<StopLine> getStopLines(boolean isOpposite) {

        String key = id + "|" + isOpposite;
        return SharedObjects.getInstance().getStopLinesByLineMap().get(key);
    }

    /**
     * Keeps the path order of the stop lines and drops any whose stop is not in the shared stops
     * map.
     */
    public List<Stop> getStops(boolean isOpposite) {
        List<Stop> toReturn = new ArrayList<>();

        for (StopLine sl : getStopLines(isOpposite)) {
            Stop stop = SharedObjects.getInstance().getAllStopsMap().get(sl.getStop().getId());
            if (stop != null) {
                toReturn.add(stop);
            }
        }

        return toReturn;
    }

    /**
     * Groups consecutive stops of the same zone into one OperatorZone copy, so a path through
     * zones A, A, B, A yields A with two stops, then B, then A again. A zone is merged only with
     * the entry right before it.
     */
    public List<OperatorZone> getZones(boolean isOpposite) {

        List<OperatorZone> zones = new ArrayList<>();

        for (StopLine sl : getStopLines(isOpposite)) {
            Stop stop = SharedObjects.getInstance().getAllStopsMap().get(sl.getStop().getId());

            if (stop != null) {
                OperatorZone zone = new OperatorZone(SharedObjects.getInstance().getAllZonesMap().get(stop.getZone().getId()));

                if (!zones.isEmpty() && zones.get(zones.size() - 1).equals(zone)) {
                    // same zone as the previous entry, so it is not added again
                    zones.get(zones.size() - 1).addStop(stop);

                } else {
                    // if zone doesn't exist yet.. add it to the list
                    zone.getStopList().clear();
                    zone.addStop(stop);

                    zones.add(zone);
                }
            }

        }

        return zones;
    }

    /**
     * Get all zones sorted by name
     */
    public List<OperatorZone> getOperatorZonesSorted(boolean isOpposite) {

        // The map is built only when it is null, so later calls reuse it. Zones are keyed by id,
        // so a zone reached by several stops appears once.
        if (operatorZoneMap == null) {

            operatorZoneMap = new HashMap<>();

            for (StopLine sl : getStopLines(isOpposite)) {
                Stop stop = SharedObjects.getInstance().getAllStopsMap().get(sl.getStop().getId());

                if (stop != null) {
                    Utils.print("Showing stop: " + stop.getName());

                    OperatorZone zone = Data.getInstance().getOperatorZoneByID(stop.getZoneId());

                    operatorZoneMap.put(zone.getId(), zone);
                }
            }
        }

        // Sorts a fresh list by name with the case-sensitive String.compareTo, so "Zone B" comes
        // before "Zone b".
        List<OperatorZone> toReturn = new ArrayList<>(operatorZoneMap.values());
        Collections.sort(toReturn, (lhs, rhs) -> lhs.getName().compareTo(rhs.getName()));

        return toReturn;
    }

    public void save() {
        Data.getInstance().createLine(this);
    }

    public void update() {
        Data.getInstance().updateLine(this);
    }

    public void delete() {
        Data.getInstance().deleteLine(this);
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }


    public void setHasReturn(boolean hasReturn) {
        this.hasReturn = hasReturn;
    }

    public boolean hasReturn() {
        return hasReturn;
    }

    public long getVersion() {
        return version;
    }

    /**
     * Treats version as epoch milliseconds; setVersion stores the reverse conversion.
     */
    public Calendar getVersionCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(version);

        return cal;
    }

    public void setVersion(Calendar verCal) {
        this.version = verCal.getTimeInMillis();
    }

    /**
     * Orders by companyId text only, so lines with equal codes compare as 0, and a null companyId
     * on this line throws.
     */
    @Override
    public int compareTo(Line another) {

        return this.getCompanyId().compareTo(another.getCompanyId());
    }

    /**
     * Orders StopLine objects by ascending orderPath by subtracting the two values, for example 2
     * before 7.
     */
    private class sortStops implements Comparator {
        boolean volta;

        public sortStops(boolean volta) {
            this.volta = volta;
        }

        @Override
        public int compare(Object o1, Object o2) {
            StopLine lhs = (StopLine) o1;
            StopLine rhs = (StopLine) o2;
            return lhs.getOrderPath() - rhs.getOrderPath();
        }
    }

    @Override
    public String toString() {
        return getCompanyId() + " - " + getName();
    }

    /**
     * Object.clone gives a shallow copy, so the clone shares stopLineCollection and the cached
     * zone map with this line.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(operatorId);
        parcel.writeByte((byte) (hasReturn ? 1 : 0));
        parcel.writeString(companyId);
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeLong(version);
        parcel.writeInt(id);
    }
}
