/*
 * Stores one version number per data set (categories, schedules, stops, calendar and contacts) as
 * ORMLite columns of the Versions table, each read and changed through its own getter and setter.
 */
package pt.beware.buscore.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite entity holding the data-set versions reported by the server (one row is kept).
 */
@DatabaseTable(tableName = Versions.TABLE_NAME)
public class Versions {

    public static final String TABLE_NAME = "Versions";

    /**
     * generatedId lets ORMLite assign this key when a row is inserted. The class has no getter or
     * setter for it.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int categoriesVersion;
    @DatabaseField
    private int schedulesVersion;
    @DatabaseField
    private int stopsVersion;
    @DatabaseField
    private int calendarVersion;
    @DatabaseField
    private int contactsVersion;

    /**
     * ORMLite builds objects for rows read from the table through this no-argument constructor,
     * then fills in the fields.
     */
    public Versions() {
    }

    /**
     * Leaves id at 0, which ORMLite treats as unset for a generated id, so creating this object
     * inserts a new row.
     */
    public Versions(int categoriesVersion, int schedulesVersion, int stopsVersion, int calendarVersion, int contactsVersion) {
        this.categoriesVersion = categoriesVersion;
        this.schedulesVersion = schedulesVersion;
        this.stopsVersion = stopsVersion;
        this.calendarVersion = calendarVersion;
        this.contactsVersion = contactsVersion;
    }

    public int getCategoriesVersion() {
        return categoriesVersion;
    }

    public void setCategoriesVersion(int categoriesVersion) {
        this.categoriesVersion = categoriesVersion;
    }

    public int getSchedulesVersion() {
        return schedulesVersion;
    }

    public void setSchedulesVersion(int schedulesVersion) {
        this.schedulesVersion = schedulesVersion;
    }

    public int getStopsVersion() {
        return stopsVersion;
    }

    public void setStopsVersion(int stopsVersion) {
        this.stopsVersion = stopsVersion;
    }

    public int getCalendarVersion() {
        return calendarVersion;
    }

    public void setCalendarVersion(int calendarVersion) {
        this.calendarVersion = calendarVersion;
    }

    public int getContactsVersion() {
        return contactsVersion;
    }

    public void setContactsVersion(int contactsVersion) {
        this.contactsVersion = contactsVersion;
    }
}
