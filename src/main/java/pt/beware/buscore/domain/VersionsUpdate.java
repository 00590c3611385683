/*
 * Stores one ORMLite table row that pairs a local version number with a server version number for
 * each of four data sets: categories, stops, schedules and contacts. The constructors set both
 * sides, and setVersions later overwrites only the local side. The is*Updated checks compare each
 * pair and treat a set as current when its local number is at least the server's. save passes the
 * object to Data.getInstance().saveVersions for storage.
 */
package pt.beware.buscore.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.beware.buscore.data.Data;

@DatabaseTable(tableName = "VersionsUpdate")
public class VersionsUpdate {
	
	/**
	 * Both constructors set this to 1, so every instance carries the same primary key.
	 */
	@DatabaseField(id = true)
	private int id;
	/**
	 * This and the next two fields, plus contactsVersion, are the local numbers. The server*
	 * fields are the thresholds they are compared against in the is*Updated checks.
	 */
	@DatabaseField
	private int  categoriesVersion;
	@DatabaseField
	private int  stopsVersion;
	@DatabaseField
	private int  schedulesVersion;
	@DatabaseField
	private int serverCategoriesVersion;
	@DatabaseField
	private int serverStopsVersion;
	@DatabaseField
	private int serverSchedulesVersion;

	@DatabaseField
	private int serverContactsVersion;
	@DatabaseField
	private int contactsVersion;
	
	/**
	 * ORMLite needs this no-argument constructor to build rows it reads back. Server versions
	 * start at 0 and local ones at -1, so every is*Updated check starts false, because 0 <= -1
	 * fails.
	 */
	public VersionsUpdate(){
		id = 1;
		this.setServerStopsVersion(0);
		this.setServerSchedulesVersion(0);
		this.setServerCategoriesVersion(0);
		this.setServerContactsVersion(0);
		this.setStopsVersion(-1);
		this.setCategoriesVersion(-1);
		this.setSchedulesVersion(-1);
		this.setContactsVersion(-1);
	}
	
	/**
	 * Takes the server numbers and sets every local number to 0. A set whose server number is 0
	 * counts as current at once. With serverStopsVersion 3, isStopsUpdated stays false until the
	 * local value reaches 3.
	 */
	public VersionsUpdate(int serverStopsVersion,int serverSchedulesVersion,int serverCategoriesVersion,int serverContactsVersion){
		id = 1;
		this.setServerStopsVersion(serverStopsVersion);
		this.setServerSchedulesVersion(serverSchedulesVersion);
		this.setServerCategoriesVersion(serverCategoriesVersion);
		this.setServerContactsVersion(serverContactsVersion);
		this.setStopsVersion(0);
		this.setCategoriesVersion(0);
		this.setSchedulesVersion(0);
		this.setContactsVersion(0);
	}

	/**
	 * Changes only the local numbers; the server side keeps its values. The argument order differs
	 * from the four-argument constructor, which starts with stops, while this one starts with
	 * categories.
	 */
	public void setVersions(int categoriesVersion, int stopsVersion,int schedulesVersion, int contactsVersion ){
		this.setCategoriesVersion(categoriesVersion);
		this.setStopsVersion(stopsVersion);
		this.setSchedulesVersion(schedulesVersion);
		this.setContactsVersion(contactsVersion);
	}

	/**
	 * True only when categories, stops and schedules are all current. Contacts are left out of
	 * this check and have their own isContactsUpdated.
	 */
	public boolean isUpdated(){
		return isCategoriesUpdated() && isStopsUpdated()  && isSchedulesUpdated();
	}
	public boolean isCategoriesUpdated(){
		// The <= also counts a local number above the server's as current: server 2 and local 5
		// gives true.
		return  this.serverCategoriesVersion <= this.categoriesVersion;
	}
	
	public boolean isStopsUpdated(){
		return this.serverStopsVersion <= this.stopsVersion;
	}
	
	public boolean isSchedulesUpdated(){
		return this.serverSchedulesVersion <= this.schedulesVersion;
	}
	public boolean isContactsUpdated(){
		return this.serverContactsVersion <= this.contactsVersion;
	}

	public int getCategoriesVersion() {
		return categoriesVersion;
	}

	public void setCategoriesVersion(int categoriesVersion) {
		this.categoriesVersion = categoriesVersion;
	}

	public int getStopsVersion() {
		return stopsVersion;
	}

	public void setStopsVersion(int stopsVersion) {
		this.stopsVersion = stopsVersion;
	}

	public int getSchedulesVersion() {
		return schedulesVersion;
	}

	public void setSchedulesVersion(int schedulesVersion) {
		this.schedulesVersion = schedulesVersion;
	}
	
	/**
	 * Builds nothing itself; the object returned by Data.getInstance() decides in saveVersions how
	 * this instance is stored.
	 */
	public void save(){
		Data.getInstance().saveVersions(this);
	}

	public int getServerCategoriesVersion() {
		return serverCategoriesVersion;
	}

	public void setServerCategoriesVersion(int serverCategoriesVersion) {
		this.serverCategoriesVersion = serverCategoriesVersion;
	}

	public int getServerStopsVersion() {
		return serverStopsVersion;
	}

	public void setServerStopsVersion(int serverStopsVersion) {
		this.serverStopsVersion = serverStopsVersion;
	}

	public int getServerSchedulesVersion() {
		return serverSchedulesVersion;
	}

	public void setServerSchedulesVersion(int serverSchedulesVersion) {
		this.serverSchedulesVersion = serverSchedulesVersion;
	}

	public int getServerContactsVersion() {
		return serverContactsVersion;
	}

	public void setServerContactsVersion(int serverContactsVersion) {
		this.serverContactsVersion = serverContactsVersion;
	}

	public int getContactsVersion() {
		return contactsVersion;
	}

	public void setContactsVersion(int contactsVersion) {
		this.contactsVersion = contactsVersion;
	}

	
}
