/*
 * Keeps the app's local SQLite store through ORMLite. One instance opens the main database, and
 * its constructor first copies a bundled raw file into the app's databases folder when no such
 * file exists yet. A second constructor opens a separate per-CIC database named from the CIC id.
 * Each entity type gets a lazily cached RuntimeExceptionDao, and every create, query, update and
 * delete method below goes through those getters. Schema creation, upgrade and the partial resets
 * drop and recreate groups of tables. Some methods call the Data singleton to persist version
 * numbers and to check favorites against current lines and zones.
 */
package pt.beware.buscore.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import pt.beware.buscore.R;
import pt.beware.buscore.domain.AppInformations;
import pt.beware.buscore.domain.BNotification;
import pt.beware.buscore.domain.BusCoreConfigs;
import pt.beware.buscore.domain.CIC;
import pt.beware.buscore.domain.Concelho;
import pt.beware.buscore.domain.Distrito;
import pt.beware.buscore.domain.Favorite;
import pt.beware.buscore.domain.Freguesia;
import pt.beware.buscore.domain.InfoFirstMenu;
import pt.beware.buscore.domain.InfoSecondMenu;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.MyINFOContact;
import pt.beware.buscore.domain.MyINFOContactItem;
import pt.beware.buscore.domain.Operator;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopLine;
import pt.beware.buscore.domain.Versions;
import pt.beware.buscore.domain.VersionsUpdate;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.utils.Utils;

/**
 * As an OrmLiteSqliteOpenHelper, SQLiteOpenHelper calls onCreate for a file it had to create and
 * onUpgrade when the stored schema version is below DATABASE_VERSION. The inherited
 * connectionSource is what every TableUtils call here uses.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Also the file name that copyToDatabaseFolder writes and checkIfDBExists looks for.
	 */
	private static String DATABASE_NAME = "myinfo2";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which drops and
	 * rebuilds almost every table (see destroyTables).
	 */
	private static int DATABASE_VERSION = 23;

	/**
	 * Absolute path of the app's databases folder, filled in each constructor by getDatabasesPath
	 * and used to find and write the copied file.
	 */
	private String databases_path = "";

	/**
	 * DAO caches start null and are filled on first use by their getters, so
	 * getRuntimeExceptionDao runs once per type until close clears them.
	 */
	private RuntimeExceptionDao<Distrito, Integer> distritoDao = null;
	private RuntimeExceptionDao<Concelho, Integer> concelhoDao = null;
	private RuntimeExceptionDao<Freguesia, Integer> freguesiaDao = null;
	private RuntimeExceptionDao<Stop, Integer> stopDao = null;
	private RuntimeExceptionDao<Line, Integer> lineDao = null;
	private RuntimeExceptionDao<StopLine, Integer> stopLineDao = null;
	private RuntimeExceptionDao<BusCoreConfigs, Integer> busCoreConfigsDao = null;
	private RuntimeExceptionDao<Favorite, Integer> favoriteDao = null;
	private RuntimeExceptionDao<OperatorZone, Integer> operatorZoneDao = null;
	private RuntimeExceptionDao<Versions, Integer> versionsDao = null;
	private RuntimeExceptionDao<AppInformations, Integer> infoDao = null;
	private RuntimeExceptionDao<InfoFirstMenu, Integer> fmenuDao = null;
	private RuntimeExceptionDao<InfoSecondMenu, Integer> smenuDao = null;
	private RuntimeExceptionDao<VersionsUpdate, Integer> vuDao = null;
	private RuntimeExceptionDao<MyINFOContact, Integer> cDao = null;
	private RuntimeExceptionDao<MyINFOContactItem, Integer> ciDao = null;
	private RuntimeExceptionDao<BNotification, Integer> nDao = null;
	private RuntimeExceptionDao<Operator, Integer> operatorDao = null;

	// CIC Database specific variables
	private String cic_db_name = "";
	/**
	 * Needed for the package manager lookup and for opening the bundled raw resource.
	 */
	private Context context;

	/**
	 * The field initializer has already set databases_path to the empty string when this body
	 * runs, so getDatabasesPath really computes it here. SQLiteOpenHelper opens its file lazily,
	 * so copying after super() still comes before the first open.
	 */
	DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		this.databases_path = getDatabasesPath();

		if (!checkIfDBExists())
			copyToDatabaseFolder();
	}

	/**
	 * Opens a per-CIC database; a CIC with id 7 gives the file db_cic_7. No bundled file is
	 * copied, so SQLiteOpenHelper creates it empty and onCreate builds the complete table set.
	 */
	DatabaseHelper(Context context, CIC cic) {
		super(context, "db_cic_" + cic.getId(), null, DATABASE_VERSION);
		this.cic_db_name = "db_cic_" + cic.getId();

		this.context = context;

		this.databases_path = getDatabasesPath();
	}

	/**
	 * Holds the empty string for a helper built with the first constructor.
	 */
	String getCICDBName() {
		return this.cic_db_name;
	}

	/**
	 * When the profile asks for a generated database, no input is opened and the method returns
	 * without writing, leaving SQLiteOpenHelper to create the file and run onCreate. Any I/O
	 * failure is printed and swallowed, so a failed copy shows only in the log.
	 */
	private void copyToDatabaseFolder() {
		Utils.print("Copying DB " + DATABASE_NAME + " to databases folder");

		FileOutputStream myOutput;
		try {
			InputStream myInput = null;

			if (!Config.getProfile().generateDB())
				myInput = this.context.getResources().openRawResource(R.raw.myinfo2);

			if (myInput == null)
				return;

			// Path of the database file in the databases folder
			String outFileName = databases_path + "/" + DATABASE_NAME;

			// Open the database file as the output stream
			myOutput = new FileOutputStream(outFileName);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;

			// read returns -1 at end of stream, which ends the loop; at most 1024 bytes move per
			// pass. The finally closes both streams whether or not the loop threw.
			try {
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
			} finally {
				// Close the streams
				myInput.close();
				myOutput.close();
			}
			Utils.print("Database " + DATABASE_NAME + " copied successfully");
		} catch (Exception e) {
			Utils.print("Error copying database " + DATABASE_NAME + ".");
			e.printStackTrace();
		}
	}

	/**
	 * Returns the cached value when already set. Otherwise it builds dataDir/databases from the
	 * package's ApplicationInfo and creates the folder if missing. When the package lookup fails,
	 * the exception is printed and the empty string comes back.
	 */
	private String getDatabasesPath() {
		if (!this.databases_path.equals("")) {
			return this.databases_path;
		}

		String path = "";

		PackageManager manager = this.context.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(this.context.getPackageName(), 0);

			String dataDir = info.applicationInfo.dataDir;

			Utils.print("Database dir: " + dataDir);

			File dbFolder = new File(dataDir, "databases");
			if (!dbFolder.exists())
				dbFolder.mkdir();

			path = dbFolder.getAbsolutePath();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return path;
	}

	/**
	 * This check is what limits the bundled copy to a fresh install or to a deleted file.
	 */
	private boolean checkIfDBExists() {
		boolean result = new File(this.databases_path, DATABASE_NAME).exists();

		if (result)
			Utils.print("Database " + DATABASE_NAME + " already installed.");
		else
			Utils.print("Database " + DATABASE_NAME
					+ " not installed. Proceeding to copy.");

		return result;
	}

	/**
	 * Builds every table, including the ones createTables adds only when complete is true; an
	 * error is printed and the remaining tables are skipped.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			createTables(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * createTable issues a plain CREATE TABLE, so a table that already exists makes it throw, and
	 * the tables after it are not created. Favorite uses createTableIfNotExists because
	 * destroyTables never drops it, so it is still present after a reset. The complete flag adds
	 * the info, menu and operator tables; without it those tables are not touched.
	 */
	private void createTables(boolean complete) throws Exception {
		Utils.print("Database creation");
		TableUtils.createTable(connectionSource, Stop.class);
		TableUtils.createTable(connectionSource, Line.class);
		TableUtils.createTable(connectionSource, StopLine.class);
		TableUtils.createTable(connectionSource, OperatorZone.class);
		TableUtils.createTable(connectionSource, Distrito.class);
		TableUtils.createTable(connectionSource, Concelho.class);
		TableUtils.createTable(connectionSource, Freguesia.class);
		TableUtils.createTable(connectionSource, BusCoreConfigs.class);
		TableUtils.createTable(connectionSource, Versions.class);
		if(complete){
			TableUtils.createTableIfNotExists(connectionSource, Favorite.class);
			TableUtils.createTable(connectionSource, AppInformations.class);
			TableUtils.createTable(connectionSource, InfoFirstMenu.class);
			TableUtils.createTable(connectionSource, InfoSecondMenu.class);
			TableUtils.createTable(connectionSource, Operator.class);
		}
		TableUtils.createTable(connectionSource, CIC.class);
		TableUtils.createTable(connectionSource, VersionsUpdate.class);
		TableUtils.createTable(connectionSource, MyINFOContact.class);
		TableUtils.createTable(connectionSource, MyINFOContactItem.class);
		TableUtils.createTable(connectionSource, BNotification.class);
		
	}

	/**
	 * ignoreErrors true lets a table that is already gone pass without stopping the rest. Favorite
	 * is not in this list, so saved favorites outlive both a reset and an upgrade. With complete
	 * false, AppInformations, both menu tables and Operator keep their rows.
	 */
	private void destroyTables(boolean complete) {
		try {
			Utils.print("Database DESTRUCTION");
			
			
			TableUtils.dropTable(connectionSource, Stop.class, true);
			TableUtils.dropTable(connectionSource, Line.class, true);
			TableUtils.dropTable(connectionSource, StopLine.class, true);
			TableUtils.dropTable(connectionSource, OperatorZone.class, true);
			TableUtils.dropTable(connectionSource, Distrito.class, true);
			TableUtils.dropTable(connectionSource, Concelho.class, true);
			TableUtils.dropTable(connectionSource, Freguesia.class, true);
			TableUtils.dropTable(connectionSource, BusCoreConfigs.class, true);
			TableUtils.dropTable(connectionSource, Versions.class, true);
			
			if (complete){
				TableUtils.dropTable(connectionSource, AppInformations.class, true);
				TableUtils.dropTable(connectionSource, InfoFirstMenu.class, true);
				TableUtils.dropTable(connectionSource, InfoSecondMenu.class,
						true);
				TableUtils.dropTable(connectionSource, Operator.class, true);
			}
			TableUtils.dropTable(connectionSource, CIC.class, true);
			TableUtils.dropTable(connectionSource, VersionsUpdate.class, true);
			TableUtils.dropTable(connectionSource, MyINFOContact.class, true);
			TableUtils
					.dropTable(connectionSource, MyINFOContactItem.class, true);
			TableUtils.dropTable(connectionSource, BNotification.class, true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A version change wipes and rebuilds the tables instead of migrating them; across an upgrade
	 * only the Favorite table keeps its rows.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			Utils.print("Database upgrade");
			resetDatabase(true);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Drop must come before create, because createTable fails on any table still present; a
	 * creation error is printed and leaves the rest of that pass uncreated.
	 */
	void resetDatabase(boolean complete) {
		Utils.print("Reseting DB");
		destroyTables(complete);
		try {
			createTables(complete);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After the connection closes, the listed DAO fields are reset so later getters fetch them
	 * again through getRuntimeExceptionDao.
	 */
	@Override
	public void close() {
		super.close();
		lineDao = null;
		stopDao = null;
		stopLineDao = null;
		busCoreConfigsDao = null;
		favoriteDao = null;
		operatorZoneDao = null;
		versionsDao = null;
		infoDao = null;
		fmenuDao = null;
		smenuDao = null;
		vuDao = null;
		cDao = null;
		ciDao = null;
		nDao = null;
	}

	/**
	 * Every DAO getter follows this pattern: return the cached field, creating it on the first
	 * call. RuntimeExceptionDao rethrows SQLException as a RuntimeException, so the methods using
	 * it need no checked handling.
	 */
	private RuntimeExceptionDao<BNotification, Integer> getNotificationsDao() {
		if (nDao == null)
			nDao = getRuntimeExceptionDao(BNotification.class);
		return nDao;
	}
	RuntimeExceptionDao<MyINFOContactItem, Integer> getMyINFOContactItemDao() {
		if (ciDao == null)
			ciDao = getRuntimeExceptionDao(MyINFOContactItem.class);
		return ciDao;
	}
	RuntimeExceptionDao<MyINFOContact, Integer> getMyINFOContactDao() {
		if (cDao == null)
			cDao = getRuntimeExceptionDao(MyINFOContact.class);
		return cDao;
	}

	RuntimeExceptionDao<Versions, Integer> getVersionsDao() {
		if (versionsDao == null)
			versionsDao = getRuntimeExceptionDao(Versions.class);
		return versionsDao;
	}
	private RuntimeExceptionDao<VersionsUpdate, Integer> getVersionsUpdateDao() {
		if (vuDao == null)
			vuDao = getRuntimeExceptionDao(VersionsUpdate.class);
		return vuDao;
	}

	// MYINFO Contacts
	void createOrUpdateMyINFOContactItem(MyINFOContactItem contact) {
		// createOrUpdate inserts when the item's id is not in the table and updates that row
		// otherwise.
		getMyINFOContactItemDao().createOrUpdate(contact);
	}
	void deleteMyINFOContactItem(MyINFOContactItem contact) {
		getMyINFOContactItemDao().delete(contact);
	}
	void createOrUpdateMyINFOContact(MyINFOContact contact) {
		getMyINFOContactDao().createOrUpdate(contact);
	}
	void deleteMyINFOContact(MyINFOContact contact) {
		getMyINFOContactDao().delete(contact);
	}
	/**
	 * Inserts the whole list; unlike the createOrUpdate helpers, it does not look for existing
	 * rows first.
	 */
	void saveBulkContactItems(List<MyINFOContactItem> items) {
		getMyINFOContactItemDao().create(items);
	}
	/**
	 * Empties both contact tables by dropping and recreating them: items are dropped first, and
	 * contacts are created first. Drops tolerate missing tables, but a failing create is printed
	 * and skips the table after it.
	 */
	void deleteAllContacts() {
		try {
			TableUtils.dropTable(connectionSource, MyINFOContactItem.class, true);
			TableUtils.dropTable(connectionSource, MyINFOContact.class, true);

			TableUtils.createTable(connectionSource, MyINFOContact.class);
			TableUtils.createTable(connectionSource, MyINFOContactItem.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	void saveBulkContacts(List<MyINFOContact> items) {
		getMyINFOContactDao().create(items);
	}
	List<MyINFOContactItem> getAllContactItems() {
		return getMyINFOContactItemDao().queryForAll();
	}
	List<MyINFOContact> getAllContacts() {
		return getMyINFOContactDao().queryForAll();

	}

	void saveVersionsUpdate(VersionsUpdate vu) {
		getVersionsUpdateDao().createOrUpdate(vu);

	}
	/**
	 * Reads the VersionsUpdate row with id 1 and saves it back. When that row is absent,
	 * queryForId returns null and the save call on it throws. The catch then returns a new
	 * VersionsUpdate, and any other query or save failure ends the same way.
	 */
	VersionsUpdate getVersionsUpdate() {
		VersionsUpdate vu;
		try {
			vu = getVersionsUpdateDao().queryForId(1);
			vu.save();
		} catch (Exception e) {
			vu = new VersionsUpdate();
		}

		return vu;
	}

	// OPERATOR QUERIES
	RuntimeExceptionDao<Operator, Integer> getOperatorDao() {
		if (operatorDao == null)
			operatorDao = getRuntimeExceptionDao(Operator.class);
		return operatorDao;
	}

	//Distrito queries
	RuntimeExceptionDao<Distrito, Integer> getDistritoDao() {
		if (distritoDao == null)
			distritoDao = getRuntimeExceptionDao(Distrito.class);
		return distritoDao;
	}

	//Concelho queries
	RuntimeExceptionDao<Concelho, Integer> getConcelhoDao() {
		if (concelhoDao == null)
			concelhoDao = getRuntimeExceptionDao(Concelho.class);
		return concelhoDao;
	}

	//Freguesia queries
	RuntimeExceptionDao<Freguesia, Integer> getFreguesiaDao() {
		if (freguesiaDao == null)
			freguesiaDao = getRuntimeExceptionDao(Freguesia.class);
		return freguesiaDao;
	}

	// STOP QUERIES
	RuntimeExceptionDao<Stop, Integer> getStopDao() {
		if (stopDao == null)
			stopDao = getRuntimeExceptionDao(Stop.class);
		return stopDao;
	}

	// LINE QUERIES
	RuntimeExceptionDao<Line, Integer> getLineDao() {
		if (lineDao == null)
			lineDao = getRuntimeExceptionDao(Line.class);
		return lineDao;
	}

	// JOIN QUERIES
	RuntimeExceptionDao<StopLine, Integer> getStopLineDao() {
		if (stopLineDao == null)
			stopLineDao = getRuntimeExceptionDao(StopLine.class);
		return stopLineDao;
	}

	private RuntimeExceptionDao<BusCoreConfigs, Integer> getBusCoreConfigDao() {
		if (busCoreConfigsDao == null)
			busCoreConfigsDao = getRuntimeExceptionDao(BusCoreConfigs.class);
		return busCoreConfigsDao;
	}

	RuntimeExceptionDao<Favorite, Integer> getFavoriteDao() {
		if (favoriteDao == null)
			favoriteDao = getRuntimeExceptionDao(Favorite.class);
		return favoriteDao;
	}

	RuntimeExceptionDao<OperatorZone, Integer> getOperatorZoneDao() {
		if (operatorZoneDao == null)
			operatorZoneDao = getRuntimeExceptionDao(OperatorZone.class);
		return operatorZoneDao;
	}

	RuntimeExceptionDao<AppInformations, Integer> getInfoDao() {
		if (infoDao == null)
			infoDao = getRuntimeExceptionDao(AppInformations.class);
		return infoDao;
	}
	private RuntimeExceptionDao<InfoFirstMenu, Integer> getInfoFirstMenuDao() {
		if (fmenuDao == null)
			fmenuDao = getRuntimeExceptionDao(InfoFirstMenu.class);
		return fmenuDao;
	}
	private RuntimeExceptionDao<InfoSecondMenu, Integer> getInfoSecondMenuDao() {
		if (smenuDao == null)
			smenuDao = getRuntimeExceptionDao(InfoSecondMenu.class);
		return smenuDao;
	}

	/********************************************
	 * 
	 * Metodos da classe Informations
	 * 
	 ********************************************/
	void saveInformations(AppInformations info) {
		// Deleting every existing row first keeps the table to the single AppInformations just
		// created.
		for(AppInformations re:getInfoDao().queryForAll()){
			getInfoDao().delete(re);
		}

		getInfoDao().create(info);
	}

	/**
	 * Returns the first row, or null when the table is empty.
	 */
	AppInformations getInformations(){
		List<AppInformations> info = getInfoDao().queryForAll();
		
		if(info != null && info.size()>0)
			return info.get(0);
		
		return null;
	}
	void createInfoFirstMenu(InfoFirstMenu info) {
		getInfoFirstMenuDao().create(info);
	}
	void createInfoSecondMenu(InfoSecondMenu info) {
		getInfoSecondMenuDao().create(info);
	}

	/********************************************
	 * 
	 * Metodos da classe Operator
	 * 
	 ********************************************/

	void createOperator(Operator operator) {
		getOperatorDao().create(operator);
	}

	void updateOperator(Operator operator) {
		try {
			getOperatorDao().update(operator);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	void deleteOperator(Operator operator) {
		getOperatorDao().delete(operator);
	}

	/**
	 * Operators sorted by operatorName ascending; null when the query fails.
	 */
	List<Operator> getAllOperators() {
		QueryBuilder<Operator, Integer> builder = getOperatorDao()
				.queryBuilder();
		builder.orderBy("operatorName", true);
		try {
			return builder.query();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * name must not be null, since it is trimmed before the try block. The trimmed, upper-cased
	 * text is bound through SelectArg into a LIKE without added wildcards, so it matches whole
	 * names; SQLite's LIKE ignores ASCII case, and only a % or _ in the input widens the match.
	 * Returns the first hit, or null when nothing matches or the query fails.
	 */
	Operator getOperatorByName(String name) {
		name = name.trim();
		try {
			QueryBuilder<Operator, Integer> builder = getOperatorDao()
					.queryBuilder();
			SelectArg arg = new SelectArg(name.trim().toUpperCase());
			builder.where().like("operatorName", arg);

			List<Operator> results = builder.query();
			if (results != null && results.size() > 0)
				return results.get(0);

			Utils.print("No stop called " + name + " found.");
			return null;
		} catch (Exception e) {
			e.printStackTrace();

			return null;
		}
	}
	/**
	 * Matches the operatorId column and returns the first row, or null when none matches or the
	 * query fails.
	 */
	@Nullable
	Operator getOperatorByID(int id) {
		try {
			List<Operator> results = getOperatorDao().queryForEq(
					"operatorId",
					id);

			return results.isEmpty() ? null : results.get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	void saveOperatorUpdate(Operator operator) {
		getOperatorDao().createOrUpdate(operator);
	}

	/********************************************
	 * 
	 * Metodos da classe Versions
	 * 
	 ********************************************/

	void createVersions(Versions entity) {
		getVersionsDao().create(entity);
	}

	/**
	 * When any Versions row exists, update writes to the row whose id the entity carries;
	 * otherwise the entity is inserted.
	 */
	void updateVersions(Versions entity) {
		if (hasVersions()) {
			getVersionsDao().update(entity);
		} else {
			createVersions(entity);
		}
	}

	void deleteVersions(Versions entity) {
		getVersionsDao().delete(entity);
	}

	private boolean hasVersions() {
		List<Versions> results = getVersionsDao().queryForAll();
		return results != null && results.size() > 0;
	}

	/**
	 * The save*Version methods read the current counters through this; null when no row exists.
	 */
	Versions getVersions() {
		List<Versions> results = getVersionsDao().queryForAll();
		if (results != null && results.size() > 0)
			return results.get(0);

		return null;
	}

	/**
	 * Each save*Version method changes one counter: it loads the stored row, or starts from new
	 * Versions(0, 0, 0, 0, 0) when none exists, sets that field and passes the object to
	 * Data.getInstance().updateVersions. With a stored stops version of 4,
	 * saveCategoriesVersion(9) sends categories 9 and stops still 4.
	 */
	void saveCategoriesVersion(int version) {
		Versions v = getVersions();
		if (v == null)
			v = new Versions(0, 0, 0, 0, 0);

		v.setCategoriesVersion(version);
		Data.getInstance().updateVersions(v);
	}

	void saveSchedulesVersion(int version) {
		Versions v = getVersions();
		if (v == null)
			v = new Versions(0, 0, 0, 0, 0);

		v.setSchedulesVersion(version);
		Data.getInstance().updateVersions(v);
	}

	void saveStopsVersion(int version) {
		Versions v = getVersions();
		if (v == null)
			v = new Versions(0, 0, 0, 0, 0);

		v.setStopsVersion(version);
		Data.getInstance().updateVersions(v);
	}

	void saveCalendarVersion(int version) {
		Versions v = getVersions();
		if (v == null)
			v = new Versions(0, 0, 0, 0, 0);

		v.setCalendarVersion(version);
		Data.getInstance().updateVersions(v);
	}

	/********************************************
	 * 
	 * Metodos da classe Favorite
	 * 
	 ********************************************/

	void createFavorite(Favorite fav) {
		getFavoriteDao().create(fav);
	}

	/**
	 * Zone-pair favorite; the line code and CIC id are left as a new Favorite has them.
	 */
	void createFavorite(int id_orig, int id_dest) {
		Favorite f = new Favorite();
		f.setOriginZoneId(id_orig);
		f.setDestinationZoneId(id_dest);

		getFavoriteDao().create(f);
	}

	void createFavorite(int id_orig, int id_dest, int cicID) {
		Favorite f = new Favorite();
		f.setOriginZoneId(id_orig);
		f.setDestinationZoneId(id_dest);
		f.setCicID(cicID);
		getFavoriteDao().create(f);
	}

	void createFavorite(int id_orig, int id_dest, String id_company_line) {
		Favorite f = new Favorite();
		f.setOriginZoneId(id_orig);
		f.setDestinationZoneId(id_dest);
		f.setIdCompanyLine(id_company_line);
		getFavoriteDao().create(f);
	}

	void createFavorite(int cicID) {
		Favorite f = new Favorite();
		f.setCicID(cicID);
		getFavoriteDao().create(f);
	}

	/**
	 * Line favorites store -1 for both zones, and isFavorite(String) and checkFavorites rely on
	 * that -1 to tell them from zone-pair favorites.
	 */
	void createFavorite(String id_company_line) {
		Favorite f = new Favorite();
		f.setIdCompanyLine(id_company_line);
		f.setOriginZoneId(-1);
		f.setDestinationZoneId(-1);
		getFavoriteDao().create(f);
	}

	/**
	 * Deletes each favorite tied to this CIC id one row at a time; a failed lookup yields an empty
	 * list, so nothing is deleted.
	 */
	void deleteFavorite(int cicID) {
		List<Favorite> favoritos = getFavoritesOfCIC(cicID);
		for (Favorite f : favoritos) {
			getFavoriteDao().delete(f);
		}
	}

	/**
	 * A failed query leaves todelete empty, so nothing is deleted and no error reaches the caller.
	 */
	void deleteFavorite(String id_company_line) {
		ArrayList<Favorite> todelete = new ArrayList<Favorite>();

		try {
			QueryBuilder<Favorite, Integer> builder = getFavoriteDao()
					.queryBuilder();
			builder.where().eq(Favorite.FAVORITE_LINE_COMPANY_ID,
					id_company_line);

			List<Favorite> results = builder.query();

			todelete = (ArrayList<Favorite>) results;
		} catch (Exception e) {
			e.printStackTrace();

		}

		for (Favorite v : todelete) {
			getFavoriteDao().delete(v);
		}
	}

	/**
	 * Deletes every favorite with this origin and destination, whatever its CIC id or line code.
	 */
	void deleteFavorite(int id_orig, int id_dest) {
		ArrayList<Favorite> todelete = new ArrayList<Favorite>();

		try {
			QueryBuilder<Favorite, Integer> builder = getFavoriteDao()
					.queryBuilder();
			builder.where().eq(Favorite.FAVORITE_ID_ORIG, id_orig).and()
					.eq(Favorite.FAVORITE_ID_DEST, id_dest);

			List<Favorite> results = builder.query();

			todelete = (ArrayList<Favorite>) results;
		} catch (Exception e) {
			e.printStackTrace();

		}

		for (Favorite v : todelete) {
			getFavoriteDao().delete(v);
		}
	}

	/**
	 * Returns an empty list, not null, when the query fails.
	 */
	List<Favorite> getFavoritesOfCIC(int cicID) {
		List<Favorite> results = new ArrayList<Favorite>();

		try {
			QueryBuilder<Favorite, Integer> builder = getFavoriteDao()
					.queryBuilder();
			builder.where().eq(Favorite.CIC_ID, cicID);

			results = builder.query();
		} catch (Exception e) {
			e.printStackTrace();

		}

		return results;
	}

	/**
	 * Narrower than the two-argument form: the CIC id must match as well.
	 */
	void deleteFavorite(int id_orig, int id_dest, int cicID) {
		List<Favorite> todelete = new ArrayList<Favorite>();

		try {
			QueryBuilder<Favorite, Integer> builder = getFavoriteDao()
					.queryBuilder();
			builder.where().eq(Favorite.FAVORITE_ID_ORIG, id_orig).and()
					.eq(Favorite.FAVORITE_ID_DEST, id_dest).and()
					.eq(Favorite.CIC_ID, cicID);

			todelete = builder.query();

		} catch (Exception e) {
			e.printStackTrace();

		}

		for (Favorite v : todelete) {
			getFavoriteDao().delete(v);
		}
	}

	/**
	 * All three values must match; rows with the same zones but another line code stay.
	 */
	void deleteFavorite(int id_orig, int id_dest, String id_company_line) {
		List<Favorite> todelete = new ArrayList<Favorite>();

		try {
			QueryBuilder<Favorite, Integer> builder = getFavoriteDao()
					.queryBuilder();
			builder.where().eq(Favorite.FAVORITE_ID_ORIG, id_orig).and()
					.eq(Favorite.FAVORITE_ID_DEST, id_dest).and()
					.eq(Favorite.FAVORITE_LINE_COMPANY_ID, id_company_line);

			todelete = builder.query();

		} catch (Exception e) {
			e.printStackTrace();

		}

		for (Favorite v : todelete) {
			getFavoriteDao().delete(v);
		}
	}

	List<Favorite> getAllFavorites() {
		return getFavoriteDao().queryForAll();
	}

	/**
	 * A null code is matched as the empty string. Only rows with -1 for both zones count, so a
	 * zone-pair favorite that also carries this code gives false here.
	 */
	boolean isFavorite(String id_company_line) {
		String id_line = (id_company_line == null) ? "" : id_company_line;

		List<Favorite> results = new ArrayList<Favorite>();

		try {
			QueryBuilder<Favorite, Integer> builder = getFavoriteDao()
					.queryBuilder();
			builder.where().eq(Favorite.FAVORITE_ID_ORIG, -1).and()
					.eq(Favorite.FAVORITE_ID_DEST, -1).and()
					.eq(Favorite.FAVORITE_LINE_COMPANY_ID, id_line);

			results = builder.query();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return results.size() > 0;
	}

	/**
	 * Any favorite with this origin and destination counts, whatever its CIC id or line code.
	 */
	boolean isFavorite(int id_orig, int id_dest) {
		List<Favorite> results = new ArrayList<Favorite>();

		try {
			QueryBuilder<Favorite, Integer> builder = getFavoriteDao()
					.queryBuilder();
			builder.where().eq(Favorite.FAVORITE_ID_ORIG, id_orig).and()
					.eq(Favorite.FAVORITE_ID_DEST, id_dest);

			results = builder.query();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return results.size() > 0;
	}

	boolean isFavorite(int id_orig, int id_dest, int cicID) {
		List<Favorite> results = new ArrayList<Favorite>();

		try {
			QueryBuilder<Favorite, Integer> builder = getFavoriteDao()
					.queryBuilder();
			builder.where().eq(Favorite.FAVORITE_ID_ORIG, id_orig).and()
					.eq(Favorite.FAVORITE_ID_DEST, id_dest).and()
					.eq(Favorite.CIC_ID, cicID);

			results = builder.query();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return results.size() > 0;
	}

	/**
	 * The line code must match too; null is compared as the empty string.
	 */
	boolean isFavorite(int id_orig, int id_dest, String id_company_line) {
		String id_line = (id_company_line == null) ? "" : id_company_line;

		List<Favorite> results = new ArrayList<Favorite>();

		try {
			QueryBuilder<Favorite, Integer> builder = getFavoriteDao()
					.queryBuilder();
			builder.where().eq(Favorite.FAVORITE_ID_ORIG, id_orig).and()
					.eq(Favorite.FAVORITE_ID_DEST, id_dest).and()
					.eq(Favorite.FAVORITE_LINE_COMPANY_ID, id_line);

			results = builder.query();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return results.size() > 0;
	}

	/**
	 * Deletes favorites whose references no longer resolve and returns true when at least one was
	 * deleted. A row goes when its non-empty line code is unknown to Data, or when its origin or
	 * destination id above -1 has no matching zone. A -1 zone skips that check, so a line favorite
	 * (-1, -1, code) is tested on its code alone.
	 */
	boolean checkFavorites() {
		List<Favorite> results = getFavoriteDao().queryForAll();
		Iterator<Favorite> iterator = results.iterator();
		boolean result = false;
		while (iterator.hasNext()) {
			Favorite f = iterator.next();
			String l_id = f.getIdCompanyLine();

			// Check the situation of the line
			if (l_id != null && !l_id.equals("")) {
				if (Data.getInstance().getLineByCode(l_id) == null) {
					getFavoriteDao().delete(f);
					iterator.remove();
					result = true;
					// continue skips the remaining checks, so a row is deleted at most once.
					continue;
				}
			}

			// Check the situation of the origin
			if (f.getOriginZoneId() > -1
					&& Data.getInstance()
							.getOperatorZoneByID(f.getOriginZoneId()) == null) {
				getFavoriteDao().delete(f);
				iterator.remove();
				result = true;
				continue;
			}

			// Check the situation of the destination
			if (f.getDestinationZoneId() > -1
					&& Data.getInstance().getOperatorZoneByID(
							f.getDestinationZoneId()) == null) {
				getFavoriteDao().delete(f);
				iterator.remove();
				result = true;
				continue;
			}
		}

		return result;
	}

	/********************************************
	 * 
	 * Metodos da classe BusCoreConfigs
	 * 
	 ********************************************/

	void createBusCoreConfigs(BusCoreConfigs bcc) {
		getBusCoreConfigDao().create(bcc);
	}

	/**
	 * Reads the row with the fixed BUS_CORE_CONFIGS_ID. When it is missing, a new config is saved
	 * with its last update at time 0 in milliseconds, the epoch, and with updated set to true.
	 */
	BusCoreConfigs getBusCoreConfigs() {
		BusCoreConfigs toR = getBusCoreConfigDao().queryForId(
				BusCoreConfigs.BUS_CORE_CONFIGS_ID);
		if (toR == null) {
			toR = new BusCoreConfigs();
			Calendar time = Calendar.getInstance();
			time.setTimeInMillis(0);

			toR.setLastUpdateDate(time);
			toR.setUpdated(true);

			toR.save();
		}
		return toR;
	}

	/**
	 * update only changes an existing row and never inserts, so the row must already exist, as
	 * getBusCoreConfigs ensures.
	 */
	void updateBusCoreConfigs(BusCoreConfigs bcc) {
		getBusCoreConfigDao().update(bcc);
	}

	/********************************************
	 * 
	 * Metodos da classe Distrito
	 * 
	 ********************************************/
	void createDistrito(Distrito distrito) {
		getDistritoDao().create(distrito);
	}

	void updateDistrito(Distrito distrito) {
		getDistritoDao().update(distrito);
	}

	void deleteDistrito(Distrito distrito) {
		getDistritoDao().delete(distrito);
	}

	List<Distrito> getAllDistritos() {
		return getDistritoDao().queryForAll();

	}

	/**
	 * Matches the id column; null when no row matches or the query throws.
	 */
	@Nullable
	Distrito getDistrito(int distritoID) {

		try {
			QueryBuilder<Distrito, Integer> builder = getDistritoDao()
					.queryBuilder();
			builder.where().eq("id", distritoID);

			List<Distrito> results = builder.query();
			if (results == null || results.size() < 1)
				return null;

			return results.get(0);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/********************************************
	 * 
	 * Metodos da classe Concelho
	 * 
	 ********************************************/

	void createConcelho(Concelho concelho) {
		getConcelhoDao().create(concelho);
	}

	void updateConcelho(Concelho concelho) {
		getConcelhoDao().update(concelho);
	}

	void deleteConcelho(Concelho concelho) {
		getConcelhoDao().delete(concelho);
	}

	List<Concelho> getAllConcelhos() {
		return getConcelhoDao().queryForAll();
	}

	/**
	 * Queries the concelhoId column, not id; null when none matches or on error.
	 */
	@Nullable
	Concelho getConcelho(int concelhoID) {
		try {
			QueryBuilder<Concelho, Integer> builder = getConcelhoDao()
					.queryBuilder();
			builder.where().eq("concelhoId", concelhoID);

			List<Concelho> results = builder.query();
			if (results == null || results.size() < 1)
				return null;

			return results.get(0);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/********************************************
	 * 
	 * Metodos da classe freguesia
	 * 
	 ********************************************/
	void createFreguesia(Freguesia freguesia) {
		getFreguesiaDao().create(freguesia);
	}

	void updateFreguesia(Freguesia freguesia) {
		getFreguesiaDao().update(freguesia);
	}

	void deleteFreguesia(Freguesia freguesia) {
		getFreguesiaDao().delete(freguesia);
	}

	List<Freguesia> getAllFreguesias() {
		return getFreguesiaDao().queryForAll();
	}

	/**
	 * Queries the freguesiaId column; null when none matches or on error.
	 */
	Freguesia getFreguesia(int id_freguesia) {

		try {
			QueryBuilder<Freguesia, Integer> builder = getFreguesiaDao()
					.queryBuilder();
			builder.where().eq("freguesiaId", id_freguesia);

			List<Freguesia> results = builder.query();
			if (results == null || results.size() < 1)
				return null;

			return results.get(0);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/********************************************
	 * 
	 * Metodos da classe Stop
	 * 
	 ********************************************/

	void createStop(Stop stop) {
		getStopDao().create(stop);
	}

	/**
	 * Errors are printed and swallowed, so after a failed update the old row stays and the caller
	 * is not told.
	 */
	void updateStop(Stop stop) {
		try {
			getStopDao().update(stop);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	void deleteStop(Stop stop) {
		getStopDao().delete(stop);
	}
	
	/**
	 * stop_name must not be null, since it is trimmed outside the try. Matching follows
	 * getOperatorByName: a LIKE on the upper-cased text without wildcards, with the first hit
	 * returned or null.
	 */
	Stop getStopByName(String stop_name){
		stop_name = stop_name.trim();
		try {
			QueryBuilder<Stop, Integer> builder = getStopDao().queryBuilder();
			SelectArg arg = new SelectArg(stop_name.trim().toUpperCase());
			builder.where().like("name", arg);

			List<Stop> results = builder.query();
			if (results != null && results.size() > 0)
				return results.get(0);

			Utils.print("No stop called " + stop_name + " found.");
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			
			return null;
		}
	}
	
	/**
	 * queryForMatching ANDs together every field of stop that is not at its default value (null,
	 * false, 0). Returns false when nothing matches or the query fails.
	 */
	boolean stopExistsInDatabase(Stop stop){
		try {
			List<Stop> results = getStopDao().queryForMatching(stop);
			
			return results != null && results.size()>0;
		} catch (Exception e) {
			e.printStackTrace();
			
			return false;
		}
	}


	/**
	 * Returns null both when no stop has the id and when the query fails.
	 */
	@Nullable
	public Stop getStop(int id_stop) {

		try {
			List<Stop> list = getStopDao().queryBuilder().where()
					.eq("id", id_stop).query();
			return list.isEmpty() ? null : list.get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public List<Stop> getAllStops() {
		QueryBuilder<Stop, Integer> builder = getStopDao().queryBuilder();
		builder.orderBy("name", true);

		try {
			return builder.query();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Stops with isOperatorStop true, sorted by name; null on error.
	 */
	List<Stop> getMateusStops(){
		QueryBuilder<Stop, Integer> builder = getStopDao().queryBuilder();
        builder.orderBy("name", true);

        try {
            builder.where().eq("isOperatorStop", true);
            return builder.query();
        } catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	/********************************************
	 * 
	 * Metodos da classe Operator Zone
	 * 
	 ********************************************/
	void createOperatorZone(OperatorZone zone) {
		getOperatorZoneDao().create(zone);
	}

	void updateOperatorZone(OperatorZone zone) {
		getOperatorZoneDao().update(zone);
	}

	void deleteOperatorZone(OperatorZone zone) {
		getOperatorZoneDao().delete(zone);
	}

	/**
	 * Returns null both for an unknown id and when the query fails.
	 */
	public OperatorZone getOperatorZoneByID(int id) {
		QueryBuilder<OperatorZone, Integer> builder = getOperatorZoneDao()
				.queryBuilder();
		OperatorZone toR = null;

		try {
			builder.where().eq("id", id);

			List<OperatorZone> list = builder.query();

			if (list != null && list.size() > 0)
				toR = list.get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return toR;
	}

	/**
	 * name must not be null. Its upper-cased text is bound into a LIKE; the result is null, not an
	 * empty list, when nothing matches or the query throws.
	 */
	List<OperatorZone> getOperatorZoneByName(String name) {
		List<OperatorZone> list = new ArrayList<OperatorZone>();
		QueryBuilder<OperatorZone, Integer> builder = getOperatorZoneDao()
				.queryBuilder();

		try {
			builder.where().like("name", new SelectArg(name.toUpperCase()));

			list = builder.query();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (list != null && list.size() > 0)
			return list;

		return null;
	}

	List<OperatorZone> getAllZones() {
		QueryBuilder<OperatorZone, Integer> builder = getOperatorZoneDao()
				.queryBuilder();
		builder.orderBy("name", true);

		try {
			return builder.query();

		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Zones whose id is in ids, sorted by name; null on error.
	 */
	List<OperatorZone> getOperatorZonesWithIds(List<Integer> ids) {
		QueryBuilder<OperatorZone, Integer> builder = getOperatorZoneDao()
				.queryBuilder();
		builder.orderBy("name", true);

		try {
			builder.where().in("id", ids);

			return builder.query();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Element i holds the name of element i of queryForAll, in that order.
	 */
	String[] getOperatorZonesStringArray() {
		List<OperatorZone> list = getOperatorZoneDao().queryForAll();

		if (list != null) {
			String[] array = new String[list.size()];

			for (int i = 0; i < list.size(); i++) {
				array[i] = list.get(i).getName();
			}

			return array;
		}
		return null;
	}

	/********************************************
	 * 
	 * Metodos da classe Stop Line
	 * 
	 ********************************************/

	void createStopLine(StopLine stopline) {
		getStopLineDao().create(stopline);
	}

	void deleteStopLine(StopLine stopline) {
		getStopLineDao().delete(stopline);
	}

	void updateStopLine(StopLine stopline) {
		getStopLineDao().update(stopline);
	}

	List<StopLine> getAllStopLines() {
		return getStopLineDao().queryForAll();
	}

	/**
	 * Filtering on the foreign field stop compares against the given Stop's id; null when the
	 * query fails.
	 */
	public List<StopLine> getStopLinesOfStop(Stop stop) {
		List<StopLine> toR = null;
		try {
			QueryBuilder<StopLine, Integer> queryBuilder = getStopLineDao()
					.queryBuilder();
			queryBuilder.where().eq("stop", stop);
			PreparedQuery<StopLine> prepStopline = queryBuilder.prepare();

			toR = getStopLineDao().query(prepStopline);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return toR;
	}

	/********************************************
	 * 
	 * Metodos da classe Line
	 * 
	 ********************************************/

	void createLine(Line line) {
		getLineDao().create(line);
	}

	void updateLine(Line line) {
		getLineDao().update(line);
	}

	void deleteLine(Line line) {
		getLineDao().delete(line);
	}

	/**
	 * Lines are loaded in CompanyId text order, then re-sorted by the number formed from each
	 * code's digits. Non-digits are stripped, so 12A gives 12 and N3 gives 3, putting N3 first; a
	 * code with no digits counts as 0. Collections.sort is stable, so equal numbers keep the text
	 * order, e.g. 12 before 12A.
	 */
	List<Line> getAllLines() {
		QueryBuilder<Line, Integer> builder = getLineDao().queryBuilder();
		builder.orderBy("CompanyId", true);

		List<Line> list = null;

		try {
			list = builder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		Collections.sort(list, new Comparator<Line>() {
			@Override
			public int compare(Line lhs, Line rhs) {
				String lhsDigits = lhs.getCompanyId().replaceAll("\\D", "");
				String rhsDigits = rhs.getCompanyId().replaceAll("\\D", "");

				int lhsNumber = lhsDigits.isEmpty() ? 0 : Integer.parseInt(lhsDigits);
				int rhsNumber = rhsDigits.isEmpty() ? 0 : Integer.parseInt(rhsDigits);

				return lhsNumber - rhsNumber;
			}
		});

		return list;
	}

	List<Line> getAllDistinctLines() {
		Utils.print("Getting distinct lines");
		List<Line> lines = null;
		try {
			// groupBy on id leaves one row per line id, and the list is then sorted by Line's own
			// ordering.
			lines = getLineDao().queryBuilder().groupBy("id").query();
			Collections.sort(lines);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return lines;
	}

	/**
	 * Keeps only lines whose CompanyId is all digits (StringUtils.isNumeric rejects null, empty
	 * and any non-digit), so 12 stays and 12A goes, then sorts by numeric value ascending. Returns
	 * null on a query failure and an empty list as it came.
	 */
	List<Line> getAllDistinctLinesExceptVariants() {
		Utils.print("Getting distinct lines");
		List<Line> lines = null;
		try {
			lines = getLineDao().queryBuilder().groupBy("id").query();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		if (lines == null || lines.size() <= 0) {
			return lines;
		}

		StringUtils.isNumeric(lines.get(0).getCompanyId());
		Iterator<Line> iterator = lines.iterator();
		while (iterator.hasNext()) {
			Line l = iterator.next();

			if (!StringUtils.isNumeric(l.getCompanyId()))
				iterator.remove();
		}

		Collections.sort(lines, new Comparator<Line>() {
			@Override
			public int compare(Line lhs, Line rhs) {
				if (Integer.parseInt(lhs.getCompanyId()) > Integer
						.parseInt(rhs.getCompanyId()))
					return 1;

				return -1;
			}
		});

		return lines;
	}

	List<Line> getLinesOfOperatorID(int operatorID) {
		Utils.print("Getting lines for operator " + operatorID);
		try {
			return getLineDao().queryBuilder().where()
					.eq("operatorId", operatorID)
					.query();
		} catch (Exception e) {
			e.printStackTrace();

			return null;
		}
	}

	/**
	 * Only lines of this operator with hasReturn true.
	 */
	List<Line> getDistinctLinesOfOperatorID(int operatorID) {
		Utils.print("Getting distinct lines for operator");
		try {
			return getLineDao().queryBuilder().where()
					.eq("hasReturn", true).and()
					.eq("operatorId", operatorID)
					.query();
		} catch (Exception e) {
			e.printStackTrace();

			return null;
		}
	}

	/**
	 * Labels each line of the operator, with hasReturn true giving " (Volta)" and false giving "
	 * (Ida)". The order follows getLinesOfOperatorID, and the array is null when that list is
	 * null.
	 */
	String[] getLinesArrayOfOperatorID(int operatorID) {
		List<Line> list = getLinesOfOperatorID(operatorID);

		if (list != null) {
			String[] array = new String[list.size()];

			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).hasReturn())
					array[i] = list.get(i).getName() + " (Volta)";
				else
					array[i] = list.get(i).getName() + " (Ida)";
			}

			return array;
		}
		return null;
	}

	public Line getLine(int id_line) {

		try {
			List<Line> list = getLineDao().queryBuilder().where()
					.eq("id", id_line).query();
			return (list == null || list.size() == 0) ? null : list.get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * isIda true gives in(true, false), so any row with the id matches; isIda false gives in(true,
	 * true), so only a line with hasReturn true is found and a one-way line yields null.
	 */
	public Line getLine(int id_line, boolean isIda) {

		try {
			// One row a line (BusServices): every line runs going, and also returns when hasReturn.
			List<Line> list = getLineDao().queryBuilder().where()
					.eq("id", id_line).and().in("hasReturn", true, !isIda).query();
			return (list == null || list.size() == 0) ? null : list.get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Both overloads return the first line whose CompanyId equals the code, or null when none
	 * matches or on error.
	 */
	Line getLineByCode(int lineCode) {
		try {
			List<Line> list = getLineDao().queryBuilder().where()
					.eq("CompanyId", lineCode).query();
			return (list == null || list.size() == 0) ? null : list.get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	Line getLineByCode(String codeCompanyLine) {
		try {
			List<Line> list = getLineDao().queryBuilder().where()
					.eq("CompanyId", codeCompanyLine).query();
			return (list == null || list.size() == 0) ? null : list.get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Each saveBulk method inserts its whole list with no existence check; deleteAllNetworkData
	 * empties the tables they fill.
	 */
	void saveBulkDistritos(List<Distrito> distritos) {
		getDistritoDao().create(distritos);
	}

	void saveBulkConcelhos(List<Concelho> concelhos) {
		getConcelhoDao().create(concelhos);
	}

	void saveBulkFreguesias(List<Freguesia> freguesias) {
		getFreguesiaDao().create(freguesias);

	}

	void saveBulkOperatorZones(List<OperatorZone> zones) {
		getOperatorZoneDao().create(zones);
	}

	void saveBulkStops(List<Stop> stops) {
		getStopDao().create(stops);
	}

	void saveBulkLines(List<Line> lines) {
		getLineDao().create(lines);
	}

	void saveBulkStopLines(List<StopLine> stopLines) {
		getStopLineDao().create(stopLines);
	}

	/**
	 * Empties the network tables and both contact tables by dropping and recreating them;
	 * favorites, versions, configs and notifications are not touched. Drops ignore missing tables,
	 * but a failing create is printed and leaves the tables after it missing.
	 */
	void deleteAllNetworkData() {
		Utils.print("deleteAllNetworkData");
		try {
			TableUtils.dropTable(connectionSource, StopLine.class, true);
			TableUtils.dropTable(connectionSource, Stop.class, true);
			TableUtils.dropTable(connectionSource, Line.class, true);
			TableUtils.dropTable(connectionSource, OperatorZone.class, true);
			TableUtils.dropTable(connectionSource, Distrito.class, true);
			TableUtils.dropTable(connectionSource, Concelho.class, true);
			TableUtils.dropTable(connectionSource, Freguesia.class, true);
			TableUtils.dropTable(connectionSource, MyINFOContact.class, true);
			TableUtils
					.dropTable(connectionSource, MyINFOContactItem.class, true);

			TableUtils.createTable(connectionSource, Line.class);
			TableUtils.createTable(connectionSource, Stop.class);
			TableUtils.createTable(connectionSource, StopLine.class);
			TableUtils.createTable(connectionSource, OperatorZone.class);
			TableUtils.createTable(connectionSource, Distrito.class);
			TableUtils.createTable(connectionSource, Concelho.class);
			TableUtils.createTable(connectionSource, Freguesia.class);
			TableUtils.createTable(connectionSource, MyINFOContact.class);
			TableUtils.createTable(connectionSource, MyINFOContactItem.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void createNotification(BNotification notificacao) {
		// createIfNotExists inserts only when no row has this notification's id, so saving the id
		// -1 welcome notification again adds no second row.
		getNotificationsDao().createIfNotExists(notificacao);
		Utils.print("Saved");
	}

	private void updateNotification(BNotification notificacao) {
		getNotificationsDao().update(notificacao);
	}

	/**
	 * Newest first by the date column, with a limit of 0 or below returning every row; an empty
	 * list, not null, when the query fails.
	 */
	List<BNotification> getAllNotifications(int limit) {
		QueryBuilder<BNotification, Integer> builder = getNotificationsDao()
				.queryBuilder();
		builder.orderBy("date", false);
		if (limit > 0)
			builder.limit((long) limit);

		try {
			return builder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return new ArrayList<BNotification>();
	}

	/**
	 * True when at least one row has seen set to false.
	 */
	boolean hasUnseenNotifications() {
		List<BNotification> unseen_list = getNotificationsDao().queryForEq(
				"seen", false);
		return unseen_list != null && unseen_list.size() > 0;
	}

	/**
	 * Sets seen on each given object and writes it back with one update per notification.
	 */
	void markAsSeen(List<BNotification> notifications) {
		for (BNotification n : notifications) {
			n.setSeen(true);
			updateNotification(n);
		}
	}
	
	/**
	 * The welcome notification uses the reserved id -1; null until createDefaultNotification has
	 * stored it.
	 */
	BNotification getDefaultNotification(){
		return getNotificationsDao().queryForId(-1);
	}
	
	/**
	 * Builds the welcome notification with id -1 and the profile's welcome text, stores it through
	 * createNotification and returns the new object even when a row with id -1 already existed.
	 */
	BNotification createDefaultNotification(){
		BNotification n = new BNotification();
        n.setDate("2014-01-01 00:00:00");
        n.setNotification(Config.getProfile().getNotificationWelcomeMessage());
        n.setId(-1);
		createNotification(n);
		
		return n;
	}
}
