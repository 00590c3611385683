/*
 * Maps a county row with a foreign link up to its distrito and a lazy collection down to its
 * freguesias, and lets the object travel between Android components as a Parcelable. It is built
 * by ORMLite, from a network response together with its parent Distrito, or from a Parcel. The
 * Parcel round trip drops the distrito link and the freguesia collection. A copy read back from a
 * Parcel therefore returns an empty freguesia list and has no district.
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

import pt.beware.buscore.services.serverresponse.NetworkResponse;

/**
 * ORMLite entity for a county (concelho), the middle level of the regions, belonging to a
 * distrito. Only id, name and position cross a Parcel.
 */
@DatabaseTable(tableName = Concelho.TABLE_NAME)
public class Concelho implements Parcelable {

    public static final String TABLE_NAME = "Concelho";
    public static final String ID = "concelhoId";
    public static final String NAME = "name";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String DISTRITO = "distrito";
    public static final String FREGUESIAS = "freguesias";

    @DatabaseField(columnName = ID, id = true)
    private int id;

    @DatabaseField(columnName = NAME)
    private String name;

    @DatabaseField(columnName = LATITUDE)
    private double latitude;

    @DatabaseField(columnName = LONGITUDE)
    private double longitude;

    /**
     * Stored as the distrito's id. With auto-refresh off, a loaded Concelho holds a Distrito with
     * only its id filled until it is refreshed.
     */
    @DatabaseField(columnName = DISTRITO, foreign = true, foreignAutoRefresh = false)
    private Distrito distrito;

    /**
     * Lazy: read from the database when iterated, through Freguesia's concelho column.
     */
    @ForeignCollectionField(columnName = FREGUESIAS, eager = false)
    private Collection<Freguesia> freguesias;

    public Concelho() {
        // for ORMLite
    }

    /**
     * The Distrito passed in supplies the id written to the foreign column; the response gives
     * only this county's own fields.
     */
    public Concelho(NetworkResponse.Concelho concelho, Distrito distrito) {
        this.id = concelho.getId();
        this.name = concelho.getName();
        this.latitude = concelho.getLatitude();
        this.longitude = concelho.getLongitude();
        this.distrito = distrito;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: int, string, double, double.
     * Changing one side without the other misreads every later value.
     */
    protected Concelho(Parcel in) {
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
    public List<Freguesia> getFreguesias() {
        // Copies into a new list, which iterates the lazy collection and so queries the database
        // on each call. Changes to the returned list are not saved.
        return freguesias == null ? new ArrayList<>() : new ArrayList<>(freguesias);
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

    public static final Creator<Concelho> CREATOR = new Creator<Concelho>() {

        @Override
        public Concelho createFromParcel(Parcel source) {
            return new Concelho(source);
        }

        @Override
        public Concelho[] newArray(int size) {
            return new Concelho[size];
        }
    };

    /**
     * Returns the name alone, so anything rendering a Concelho through toString shows its name.
     */
    @Override
    public String toString() {
        return name;
    }
}
