/*
 * Maps a parish row with a foreign link to its concelho, and passes id, name and coordinates
 * through a Parcel. It is created by ORMLite, by the five-value constructor with its parent
 * Concelho, or from a Parcel. The Parcel form carries no concelho, so the copy's concelho field
 * stays null.
 */
package pt.beware.buscore.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite entity for a parish (freguesia), the lowest level of the regions, belonging to a
 * concelho. Only id, name and position cross a Parcel.
 */
@DatabaseTable(tableName = Freguesia.TABLE_NAME)
public class Freguesia implements Parcelable {

    public static final String TABLE_NAME = "Freguesia";
    public static final String ID = "freguesiaId";
    public static final String NAME = "name";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String CONCELHO = "concelho";

    @DatabaseField(columnName = ID, id = true)
    private int id;

    @DatabaseField(columnName = NAME)
    private String name;

    @DatabaseField(columnName = LATITUDE)
    private double latitude;

    @DatabaseField(columnName = LONGITUDE)
    private double longitude;

    /**
     * Without auto-refresh, a loaded Freguesia's Concelho has only its id set; its name and
     * position need a refresh.
     */
    @DatabaseField(columnName = CONCELHO, foreign = true, foreignAutoRefresh = false)
    private Concelho concelho;

    public Freguesia() {
        // for ORMLite
    }

    public Freguesia(int id, String name, double latitude, double longitude, Concelho concelho) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.concelho = concelho;
    }

    /**
     * Reads in writeToParcel's order: int id, string name, double latitude, double longitude.
     */
    protected Freguesia(Parcel in) {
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Creator<Freguesia> CREATOR = new Creator<Freguesia>() {

        @Override
        public Freguesia createFromParcel(Parcel source) {
            return new Freguesia(source);
        }

        @Override
        public Freguesia[] newArray(int size) {
            return new Freguesia[size];
        }
    };

    /**
     * Returns only the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
