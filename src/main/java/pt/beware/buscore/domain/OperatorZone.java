/*
 * Models an operator zone as an ORMLite row with an integer primary key, a name and a lazily
 * loaded collection of the stops that reference it. Persistence goes through the Data singleton
 * via save, update and delete. The Parcelable side carries only id and name, so stops are lost
 * when a zone crosses a Parcel. Stops are held in two places: the database-backed stopCollection
 * and a plain stopList, which getStopList fills from the collection once and addStop appends to.
 */
package pt.beware.buscore.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.services.serverresponse.ResponseObjects;

@DatabaseTable(tableName = OperatorZone.TABLE_NAME)
public class OperatorZone implements Parcelable {

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String STOPS = "stops";
    public static final String TABLE_NAME = "OperatorZones";

    @DatabaseField(columnName = ID, id = true)
    private int id;
    @DatabaseField(columnName = NAME)
    private String name;

    /**
     * Lazy foreign collection: ORMLite fills it on read and queries the Stop table when it is
     * iterated, not when the zone is loaded.
     */
    @ForeignCollectionField(columnName = STOPS, eager = false)
    private Collection<Stop> stopCollection;

    /**
     * In-memory list, not a database column; once built it is not resynchronised with
     * stopCollection.
     */
    private List<Stop> stopList;

    public OperatorZone() {
    }

    public OperatorZone(OperatorZone zone) {
        this.id = zone.getId();
        this.name = zone.getName();
        // Shares the same collection object rather than copying it; stopList is not copied and is
        // rebuilt on demand.
        this.stopCollection = zone.getStopCollection();
    }

    public OperatorZone(ResponseObjects.OperatorZone zone) {
        this.id = zone.getId();
        this.name = zone.getName();
    }

    public OperatorZone(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void save() {
        Data.getInstance().createOperatorZone(this);
    }

    public void update() {
        Data.getInstance().updateOperatorZone(this);
    }

    public void delete() {
        Data.getInstance().deleteOperatorZone(this);
    }

    /**
     * Reads fields in the order writeToParcel writes them, id then name; stopCollection and
     * stopList stay null.
     */
    public OperatorZone(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    public static final Creator<OperatorZone> CREATOR = new Creator<OperatorZone>() {

        @Override
        public OperatorZone createFromParcel(Parcel source) {
            return new OperatorZone(source);
        }

        @Override
        public OperatorZone[] newArray(int size) {
            return new OperatorZone[size];
        }
    };

    public List<Stop> getStopList() {

        // Copies the collection only on the first call that finds stopList null; e.g. a collection
        // of 3 stops yields a 3-element list that later calls return unchanged even if the
        // collection changes.
        if ((stopList == null) && stopCollection != null) {
            stopList = new ArrayList<Stop>(stopCollection);
        }
        return stopList;
    }

    public void setStopList(List<Stop> stopList) {
        this.stopList = stopList;
    }

    public Collection<Stop> getStopCollection() {
        return stopCollection;
    }

    public void setStopCollection(Collection<Stop> stopCollection) {
        this.stopCollection = stopCollection;
    }

    public void addStop(Stop stop) {
        // If this runs before getStopList, the list starts empty and getStopList then returns it
        // without copying stopCollection; the added stop is never put into stopCollection.
        if (stopList == null) {
            stopList = new ArrayList<Stop>();
        }
        stopList.add(stop);
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Identity is the id alone, for equals and hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof OperatorZone) {
            return (((OperatorZone) o).getId() == this.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getId();
    }
}
