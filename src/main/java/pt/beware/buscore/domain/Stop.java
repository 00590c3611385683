/*
 * Represents a bus stop as an ORMLite row in the Stop table and as a Parcelable. It also holds
 * transient state used to sort stops by distance from a position. Coordinates are stored as
 * latitude and longitude and turned into a cached Location on demand. setCurrentLocation or
 * computeDistanceToLocation supplies the reference point, computeDistance fills distance, and
 * compareTo then orders stops by it. The list of unique line company ids is persisted only after
 * updateUniqueLineCompanyIdListString flattens it into one string, and database writes go through
 * the Data singleton.
 */
package pt.beware.buscore.domain;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.List;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.services.serverresponse.ResponseObjects;
import pt.beware.buscore.utils.Utils;

@DatabaseTable(tableName = Stop.TABLE_NAME)
public class Stop implements Comparable, Parcelable {

    public static final String ID = "id";
    public static final String STOP_CODE_NAME = "codName";
    public static final String NAME = "name";
    public static final String STOP_DISPLAY_NAME = "displayName";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ZONE_ID = "zoneId";
    public static final String ZONE = "zone";
    public static final String DISTRITO = "distrito";
    public static final String CONCELHO = "concelho";
    public static final String FREGUESIA = "freguesia";
    public static final String STOP_OBSERVATION = "observation";
    public static final String TABLE_NAME = "Stop";
    public static final String UNIQUE_LINE_COMPANY_ID_NO_VARIANTS = "uniqueLineCompanyIdNoVariants";
    public static final String STOP_LINES = "stop_lines";
    public static final String IS_OPERATOR_STOP = "isOperatorStop";

    /**
     * stopLocation, currentLocation, uniqueLineCompanyIdList and distance have no DatabaseField
     * annotation, so they are neither stored nor parceled and start unset on every loaded or
     * unparceled stop.
     */
    private Location stopLocation;
    private Location currentLocation;
    private List<String> uniqueLineCompanyIdList;
    private double distance;

    /**
     * Persisted copy of uniqueLineCompanyIdList as one comma-separated string; it changes only
     * when updateUniqueLineCompanyIdListString runs.
     */
    @DatabaseField(columnName = UNIQUE_LINE_COMPANY_ID_NO_VARIANTS)
    private String uniqueLineCompanyIdListString;

    @DatabaseField(columnName = IS_OPERATOR_STOP)
    private boolean operatorStop;

    @DatabaseField(columnName = ID, id = true)
    private int id;

    @DatabaseField(columnName = ZONE_ID)
    private int zoneId;

    @DatabaseField(columnName = NAME)
    private String stopName;

    @DatabaseField(columnName = LATITUDE)
    private double latitude;

    @DatabaseField(columnName = LONGITUDE)
    private double longitude;

    @DatabaseField(columnName = STOP_CODE_NAME)
    private String codName;

    @DatabaseField(columnName = STOP_OBSERVATION)
    private String observation;

    /**
     * With foreignAutoRefresh off, a loaded stop gets this and the three area references below as
     * objects holding just their id; their other fields stay unset until refreshed through the
     * DAO.
     */
    @DatabaseField(columnName = ZONE, foreign = true, foreignAutoRefresh = false, maxForeignAutoRefreshLevel = 1)
    private OperatorZone zone;

    @DatabaseField(columnName = DISTRITO, foreign = true, foreignAutoRefresh = false, maxForeignAutoRefreshLevel = 1)
    private Distrito distrito;

    @DatabaseField(columnName = CONCELHO, foreign = true, foreignAutoRefresh = false, maxForeignAutoRefreshLevel = 1)
    private Concelho concelho;

    @DatabaseField(columnName = FREGUESIA, foreign = true, foreignAutoRefresh = false, maxForeignAutoRefreshLevel = 1)
    private Freguesia freguesia;

    @DatabaseField(columnName = STOP_DISPLAY_NAME)
    private String displayName;

    /**
     * Lazy collection of StopLine rows that point at this stop, queried from the database when
     * iterated.
     */
    @ForeignCollectionField(columnName = STOP_LINES, eager = false)
    private Collection<StopLine> stopLineCollection;

    /**
     * Marks the stop as not an operator stop; the two building constructors below do the same,
     * while the copy and Parcel constructors take the value from their source.
     */
    public Stop() {
        operatorStop = false;
    }

    /**
     * Copies stored fields but not zone, the cached locations, distance or the unique line company
     * id values; zone stays null, and stopLineCollection is the same object as the source's.
     */
    public Stop(Stop stop) {
        this.id = stop.getId();
        this.zoneId = stop.getZoneId();
        this.stopName = stop.getName();
        this.latitude = stop.getLatitude();
        this.longitude = stop.getLongitude();
        this.codName = stop.codName;
        this.observation = stop.getObservation();
        this.displayName = stop.getDisplayName();
        this.operatorStop = stop.isOperatorStop();

        this.distrito = stop.getDistrito();
        this.concelho = stop.getConcelho();
        this.freguesia = stop.getFreguesia();

        this.stopLineCollection = stop.getStopLineCollection();
    }

    /**
     * displayName is left null here; configureDisplayName or configureDisplayNameWithoutSaving
     * fills it from the name.
     */
    public Stop(ResponseObjects.Stop stop, OperatorZone zone, Distrito distrito, Concelho concelho, Freguesia freguesia) {
        operatorStop = false;

        this.id = stop.getId();
        this.zoneId = stop.getOperatorZoneId();
        this.stopName = stop.getName();
        this.latitude = stop.getLatitude();
        this.longitude = stop.getLongitude();
        this.codName = stop.getCodName();
        this.observation = stop.getObservation();

        this.zone = zone;
        this.distrito = distrito;
        this.concelho = concelho;
        this.freguesia = freguesia;
    }

    public Stop(int id,
                int zoneId,
                String name,
                double latitude,
                double longitude,
                String codName,
                String observation,
                OperatorZone zone,
                Distrito distrito,
                Concelho concelho,
                Freguesia freguesia) {
        operatorStop = false;

        this.id = id;
        this.zoneId = zoneId;
        this.stopName = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.codName = codName;
        this.observation = observation;

        this.zone = zone;
        this.distrito = distrito;
        this.concelho = concelho;
        this.freguesia = freguesia;
    }

    /**
     * Reads fields in the order writeToParcel writes them; displayName, the unique line company id
     * string and stopLineCollection are not carried, so they arrive null.
     */
    public Stop(Parcel in) {
        this.id = in.readInt();
        this.zoneId = in.readInt();
        this.stopName = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.codName = in.readString();
        this.observation = in.readString();
        this.operatorStop = (in.readInt() != 0);
        this.zone = in.readParcelable(getClass().getClassLoader());
        this.distrito = in.readParcelable(getClass().getClassLoader());
        this.concelho = in.readParcelable(getClass().getClassLoader());
        this.freguesia = in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(zoneId);
        dest.writeString(stopName);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(codName);
        dest.writeString(observation);
        dest.writeByte((byte) (operatorStop ? 1 : 0));
        dest.writeParcelable(zone, flags);
        dest.writeParcelable(distrito, flags);
        dest.writeParcelable(concelho, flags);
        dest.writeParcelable(freguesia, flags);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return stopName;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    public void save() {
        // Logs the id and name before handing the stop to Data for insertion.
        Utils.print("Saving stop " + this.id + ": " + this.stopName);
        Data.getInstance().createStop(this);
    }

    public void update() {
        Data.getInstance().updateStop(this);
    }

    public void delete() {
        Data.getInstance().deleteStop(this);
    }

    public boolean isSaved() {
        return Data.getInstance().stopExistsInDatabase(this);
    }

    public Location getStopLocation() {
        // Built once from latitude and longitude with an empty provider name; later setLatitude or
        // setLongitude calls do not change the cached Location.
        if (this.stopLocation == null) {
            stopLocation = new Location("");
            stopLocation.setLatitude(latitude);
            stopLocation.setLongitude(longitude);
        }
        return stopLocation;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    public int getZoneId() {
        return zoneId;
    }

    public void setCodName(String codName) {
        this.codName = codName;
    }

    public String getCodName() {
        return codName;
    }

    public void setObservation(String observation) {
        this.observation = observation;
    }

    public String getObservation() {
        return observation;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return this.distance;
    }

    public static final Creator<Stop> CREATOR = new Parcelable.Creator<Stop>() {

        @Override
        public Stop createFromParcel(Parcel source) {
            return new Stop(source);
        }

        @Override
        public Stop[] newArray(int size) {
            return new Stop[size];
        }
    };

    public OperatorZone getZone() {
        return zone;
    }

    public void setZone(OperatorZone zone) {
        this.zone = zone;
    }

    public Distrito getDistrito() {
        return distrito;
    }

    public void setDistrito(Distrito distrito) {
        this.distrito = distrito;
    }

    public Concelho getConcelho() {
        return concelho;
    }

    public void setConcelho(Concelho concelho) {
        this.concelho = concelho;
    }

    public Freguesia getFreguesia() {
        return freguesia;
    }

    public void setFreguesia(Freguesia freguesia) {
        this.freguesia = freguesia;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isOperatorStop() {
        return operatorStop;
    }

    public void setOperatorStop(boolean operatorStop) {
        this.operatorStop = operatorStop;
    }

    public Collection<StopLine> getStopLineCollection() {
        return this.stopLineCollection;
    }

    /**
     * Compares this stop's stored distance with the other stop's distance, in metres, from this
     * stop's currentLocation. computeDistance or computeDistanceToLocation must run first with the
     * same reference point for both stops. For example, a distance of 120 against another stop 300
     * m away gives a negative result, which sorts this stop first. Passing a non-Stop throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        Double d = (double) ((Stop) another).getStopLocation().distanceTo(
                this.currentLocation);
        return ((Double) this.distance).compareTo(d);
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public void computeDistance() {
        // Needs currentLocation set beforehand; the float distance in metres from
        // Location.distanceTo is widened into distance.
        distance = currentLocation.distanceTo(getStopLocation());
    }

    public void computeDistanceToLocation(Location location) {
        // Stores the reference point as well, so a later compareTo measures from the same
        // location.
        this.currentLocation = location;
        distance = currentLocation.distanceTo(getStopLocation());
    }

    /**
     * Copies the current name into displayName and writes the stop back through update; the
     * variant below makes the same change in memory only.
     */
    public void configureDisplayName() {
        setDisplayName(getName());
        update();
    }

    public void configureDisplayNameWithoutSaving() {
        setDisplayName(getName());
    }

    public void setUniqueLineCompanyIdList(List<String> uniqueLineCompanyIdList) {
        this.uniqueLineCompanyIdList = uniqueLineCompanyIdList;
    }

    public List<String> getUniqueLineCompanyIdList() {
        return uniqueLineCompanyIdList;
    }

    public String getUniqueLineCompanyIdListString() {
        return this.uniqueLineCompanyIdListString;
    }

    public void updateUniqueLineCompanyIdListString() {
        // Null and empty lists both give an empty string; otherwise items are joined with a comma
        // and a space, e.g. the list 12, 34 becomes the string "12, 34".
        if (uniqueLineCompanyIdList == null || uniqueLineCompanyIdList.size() == 0) {
            uniqueLineCompanyIdListString = "";
        } else {
            uniqueLineCompanyIdListString = TextUtils.join(", ", uniqueLineCompanyIdList);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Stops are equal when their ids match, whatever their other fields.
        if (o instanceof Stop) {
            return (((Stop) o).getId() == this.getId());
        }
        return false;
    }

    @Override
    public String toString() {
        // Returns the raw name, which is null for a stop built with the no-argument constructor
        // until setStopName runs.
        return this.stopName;
    }
}
