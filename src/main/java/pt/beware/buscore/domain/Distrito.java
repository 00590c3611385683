/*
 * Maps a district row holding a lazy collection of its concelhos, and passes id, name and
 * coordinates through a Parcel. It is built by ORMLite, by the four-value constructor or from a
 * Parcel. An instance from the constructor or from a Parcel has no collection set, so getConcelhos
 * on it returns an empty list.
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

/**
 * ORMLite entity for a district, the top level of the regions (distrito, concelho, freguesia).
 * Only id, name and position cross a Parcel.
 */
@DatabaseTable(tableName = Distrito.TABLE_NAME)
public class Distrito implements Parcelable {

    public static final String TABLE_NAME = "Distrito";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String CONCELHOS = "concelhos";

    @DatabaseField(columnName = ID, id = true)
    private int id;

    @DatabaseField(columnName = NAME)
    private String name;

    @DatabaseField(columnName = LATITUDE)
    private double latitude;

    @DatabaseField(columnName = LONGITUDE)
    private double longitude;

    /**
     * Lazy: read from the database when iterated, through Concelho's distrito column.
     */
    @ForeignCollectionField(columnName = CONCELHOS, eager = false)
    private Collection<Concelho> concelhos;

    public Distrito() {
        // for ORMLite
    }

    /**
     * Leaves the concelho collection null, so getConcelhos returns an empty list for this object.
     */
    public Distrito(int id, String name, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Must read in the order writeToParcel writes: id, name, latitude, longitude.
     */
    protected Distrito(Parcel in) {
        id = in.readInt();
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Empty when this object was not read from the database.
     */
    public List<Concelho> getConcelhos() {
        // Each call builds a new list; because the collection is lazy, iterating it runs a
        // database query every time.
        return concelhos == null ? new ArrayList<>() : new ArrayList<>(concelhos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Ignores flags and does not write the concelho collection, so the receiving side gets an
     * empty list from getConcelhos.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Creator<Distrito> CREATOR = new Creator<Distrito>() {

        @Override
        public Distrito createFromParcel(Parcel source) {
            return new Distrito(source);
        }

        @Override
        public Distrito[] newArray(int size) {
            return new Distrito[size];
        }
    };

    @Override
    public String toString() {
        return name;
    }
}
