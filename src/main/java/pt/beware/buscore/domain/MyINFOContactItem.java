/*
 * Maps one contact entry, such as an address, phone number or coordinates, under a MyINFOContact
 * parent to an ORMLite table. The type is stored as the enum ordinal and turned back into
 * CONTACT_TYPE on read. The text constructors fill a localized default title from app resources
 * when none is given, and save hands the item to Data to create or update its row.
 */
package pt.beware.buscore.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.R;
import pt.beware.buscore.data.Data;

@DatabaseTable(tableName = MyINFOContactItem.TABLE_NAME)
public class MyINFOContactItem {

    public static final String TABLE_NAME = "MyINFOContactItem";

    public static final String ID = "id";
    public static final String GENERATED_ID = "generatedId";
    public static final String TYPE = "contactType";
    public static final String VALUE = "value";
    public static final String TITLE = "title";
    public static final String NOTES = "notes";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String CONTACT = "parent";


    /**
     * Stored by ordinal, so reordering or inserting constants changes what existing rows mean; new
     * types go at the end.
     */
    public enum CONTACT_TYPE {
        ADDRESS,
        PHONE,
        EMAIL,

        FAX,
        OTHER,
        COORDINATES,
        LINK,

    }

    /**
     * Generated primary key; id below is a separate caller-given value that carries no key or
     * unique flag.
     */
    @DatabaseField(columnName = GENERATED_ID, generatedId = true)
    private int genId;

    @DatabaseField(columnName = ID)
    private int id;

    @DatabaseField(columnName = TYPE)
    private int contactType;

    @DatabaseField(columnName = VALUE)
    private String value;

    @DatabaseField(columnName = TITLE)
    private String title;

    @DatabaseField(columnName = NOTES)
    private String notes;

    @DatabaseField(columnName = LATITUDE)
    private float latitude;

    @DatabaseField(columnName = LONGITUDE)
    private float longitude;

    /**
     * Foreign reference without auto refresh, so a loaded item's parent has only its id field
     * filled until it is refreshed.
     */
    @DatabaseField(columnName = CONTACT, foreign = true, foreignAutoRefresh = false)
    private MyINFOContact parent;


    public MyINFOContactItem() {
        super();
    }

    /**
     * A null title is replaced by the resource string for the type, and OTHER falls back to an
     * empty string; a non-null title, even an empty one, is kept. Latitude and longitude stay 0.
     */
    public MyINFOContactItem(int id, CONTACT_TYPE type, String value, String title) {
        super();

        this.id = id;
        this.contactType = type.ordinal();
        this.value = value;

        switch (type) {
            case ADDRESS:
                this.title = title == null ? BusCore.getInstance().getResources().getString(R.string.contacs_address_title) : title;
                break;
            case PHONE:
                this.title = title == null ? BusCore.getInstance().getResources().getString(R.string.contacs_phone_title) : title;
                break;
            case EMAIL:
                this.title = title == null ? BusCore.getInstance().getResources().getString(R.string.contacs_email_title) : title;
                break;
            case FAX:
                this.title = title == null ? BusCore.getInstance().getResources().getString(R.string.contacs_fax_title) : title;
                break;
            case OTHER:
                this.title = title == null ? "" : title;
                break;
            case COORDINATES:
                this.title = title == null ? BusCore.getInstance().getResources().getString(R.string.contacs_coordinates_title) : title;
                break;
            case LINK:
                this.title = title == null ? BusCore.getInstance().getResources().getString(R.string.contacs_link_title) : title;
                break;
            default:
                break;
        }
    }

    /**
     * Same title defaults as the four-argument constructor, then sets notes.
     */
    public MyINFOContactItem(int id, CONTACT_TYPE type, String value,
                             String title, String notes) {
        this(id, type, value, title);
        this.setNotes(notes);
    }

    /**
     * Used for coordinate items: value stays null and the title is stored as given, with no
     * default from resources.
     */
    public MyINFOContactItem(int id, CONTACT_TYPE type, float latitude,
                             float longitude, String title, String notes) {

        this.id = id;
        this.setTitle(title);
        this.setNotes(notes);
        this.setLatitude(latitude);
        this.setLongitude(longitude);
        this.setContactType(type);
        this.setNotes(notes);
    }


    public int getId() {
        return id;
    }


    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void save() {
        Data.getInstance().createOrUpdateMyINFOContactItem(this);
    }

    public CONTACT_TYPE getContactType() {
        // Indexes values() by the stored ordinal, so 1 reads back as PHONE, and a number outside 0
        // to 6 throws ArrayIndexOutOfBoundsException.
        return CONTACT_TYPE.values()[contactType];
    }

    public void setContactType(CONTACT_TYPE type) {
        this.contactType = type.ordinal();
    }


    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public MyINFOContact getParent() {
        return parent;
    }

    public void setParent(MyINFOContact contact) {
        this.parent = contact;
    }

}
