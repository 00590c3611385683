/*
 * Holds one CIC's descriptive data and two sets of data-set versions, one local and one reported
 * by the server, and compares them to decide whether a download is needed. The server versions
 * come in through the setters. setUpdated copies them into the local versions and writes the CIC
 * into VersionsManager's stored list, so callers should set the server versions first and call
 * setUpdated only after a download succeeds. neverDownloaded and needsUpdate read only the
 * schedules, stops and categories versions; the contacts and CICs versions are tracked but not
 * checked by them.
 */
package pt.beware.buscore.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import pt.beware.buscore.data.VersionsManager;

/**
 * A CIC (a regional network of the operator) with, per data set, the version held locally and the
 * version the server last reported. The list of CICs is kept as Gson JSON by VersionsManager; the
 * table exists too. A new CIC has local versions 0, which reads as never downloaded.
 */
@DatabaseTable(tableName = CIC.TABLE_NAME)
public class CIC {

    public static final String TABLE_NAME = "CIC";

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private int operatorId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String code;
    @DatabaseField
    private String imageURL;
    @DatabaseField
    private String description;
    @DatabaseField
    private String descriptionEN;

    /**
     * Local versions record what the device last downloaded. They are 0 until setUpdated copies
     * the server values in.
     */
    @DatabaseField
    private int schedulesVersion;
    @DatabaseField
    private int stopsVersion;
    @DatabaseField
    private int categoriesVersion;
    @DatabaseField
    private int contactsVersion;
    @DatabaseField
    private int CICsVersion;

    /**
     * Server versions are the latest reported by the server. They are set through the setters
     * below before setUpdated is called.
     */
    @DatabaseField
    private int serverSchedulesVersion;
    @DatabaseField
    private int serverStopsVersion;
    @DatabaseField
    private int serverCategoriesVersion;
    @DatabaseField
    private int serverContactsVersion;
    @DatabaseField
    private int serverCICsVersion;

    @DatabaseField
    private boolean toDelete;

    public CIC() {
        // for ORMLite and Gson
    }

    /**
     * All versions start at 0, so a CIC built here reads as never downloaded until setUpdated
     * runs. The logoURL argument is stored as imageURL.
     */
    public CIC(int id, int operatorId, String name, String code, String logoURL, String descriptionPT, String descriptionEN) {
        this.id = id;
        this.operatorId = operatorId;
        this.name = name;
        this.code = code;
        this.imageURL = logoURL;
        this.description = descriptionPT;
        this.descriptionEN = descriptionEN;
    }

    /**
     * Marks the CIC's data as downloaded (every local version := its server version), saves it in
     * the stored CIC list and returns it.
     */
    public static CIC setUpdated(CIC cic) {
        // Copies all five server versions, contacts and CICs included. Afterwards needsUpdate
        // returns false until a server version is raised again.
        cic.schedulesVersion = cic.serverSchedulesVersion;
        cic.stopsVersion = cic.serverStopsVersion;
        cic.categoriesVersion = cic.serverCategoriesVersion;
        cic.contactsVersion = cic.serverContactsVersion;
        cic.CICsVersion = cic.serverCICsVersion;

        // Replaces every entry with the same id, because the loop does not stop at the first
        // match, and appends the CIC when none matches. For example, list ids [3, 7] with cic id 5
        // give [3, 7, 5]. The whole list is then written back.
        List<CIC> cics = VersionsManager.getCICs();
        boolean found = false;
        for (int i = 0; i < cics.size(); i++) {
            if (cics.get(i).getId() == cic.getId()) {
                cics.set(i, cic);
                found = true;
            }
        }
        if (!found) {
            cics.add(cic);
        }
        VersionsManager.saveCICs(cics);
        return cic;
    }

    /**
     * True while schedules, stops and categories were never downloaded (local versions 0).
     */
    public boolean neverDownloaded() {
        // All three must be 0. A CIC with schedules at 2 and stops at 0 counts as downloaded.
        return schedulesVersion == 0 && stopsVersion == 0 && categoriesVersion == 0;
    }

    /**
     * True when schedules, stops or categories are older than the server's.
     */
    public boolean needsUpdate() {
        // Uses a strict less-than, so a local version above the server's (local 5, server 3) does
        // not trigger an update.
        return schedulesVersion < serverSchedulesVersion
                || stopsVersion < serverStopsVersion
                || categoriesVersion < serverCategoriesVersion;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionEN() {
        return descriptionEN;
    }

    public void setDescriptionEN(String descriptionEN) {
        this.descriptionEN = descriptionEN;
    }

    public void setToDelete(boolean toDelete) {
        this.toDelete = toDelete;
    }

    public int getSchedulesVersion() {
        return schedulesVersion;
    }

    public int getStopsVersion() {
        return stopsVersion;
    }

    public int getCategoriesVersion() {
        return categoriesVersion;
    }

    public int getContactsVersion() {
        return contactsVersion;
    }

    public void setContactsVersion(int contactsVersion) {
        this.contactsVersion = contactsVersion;
    }

    public int getCICsVersion() {
        return CICsVersion;
    }

    public int getServerSchedulesVersion() {
        return serverSchedulesVersion;
    }

    public void setServerSchedulesVersion(int serverSchedulesVersion) {
        this.serverSchedulesVersion = serverSchedulesVersion;
    }

    public int getServerStopsVersion() {
        return serverStopsVersion;
    }

    public void setServerStopsVersion(int serverStopsVersion) {
        this.serverStopsVersion = serverStopsVersion;
    }

    public int getServerCategoriesVersion() {
        return serverCategoriesVersion;
    }

    public void setServerCategoriesVersion(int serverCategoriesVersion) {
        this.serverCategoriesVersion = serverCategoriesVersion;
    }

    public int getServerContactsVersion() {
        return serverContactsVersion;
    }

    public void setServerContactsVersion(int serverContactsVersion) {
        this.serverContactsVersion = serverContactsVersion;
    }

    public int getServerCICsVersion() {
        return serverCICsVersion;
    }

    public void setServerCICsVersion(int serverCICsVersion) {
        this.serverCICsVersion = serverCICsVersion;
    }
}
