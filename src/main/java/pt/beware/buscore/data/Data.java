/*
 * Gives the app one shared entry point to its local database by holding a single DatabaseHelper
 * and forwarding each call to it. The shared instance is created lazily by getInstance, which also
 * passes in the CIC stored in preferences when BusCore.isTransdev() is true. Either init overload
 * can also create it, and both replace any existing instance. Callers either use the typed
 * methods, grouped by entity, or take a raw ORMLite Dao for queries those methods do not offer.
 * Apart from choosing the instance, no method adds logic: results, nulls and exceptions come
 * straight from the helper.
 */
package pt.beware.buscore.data;

import com.j256.ormlite.dao.Dao;

import java.util.List;

import pt.beware.buscore.BusCore;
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

public class Data {

    /**
     * The only instance state. It is set once in a constructor and never reassigned, so binding to
     * another CIC needs a new Data, for example through init(CIC).
     */
    private DatabaseHelper helper;

    /**
     * Callers that keep a reference from before an init call go on using the previous helper,
     * because init overwrites this field rather than changing the existing object.
     */
    private static Data instance;

    public static Data getInstance() {
        // Once an instance exists it is reused even if the stored current CIC changes later; only
        // init(CIC) or init() rebinds it.
        if (instance == null) {
            // getCurrentCIC falls back to the first stored CIC and saves it as current. It returns
            // null when no CICs are stored, and in that case the helper is built with a null CIC.
            if (BusCore.isTransdev()) {
                instance = new Data(BusCore.getInstance(), SPManger.getCurrentCIC());
            } else {
                instance = new Data(BusCore.getInstance());
            }
        }
        return instance;
    }

    /**
     * Every delegating method reads the helper through here, while resetDatabase uses the field
     * directly; both reach the same object.
     */
    private DatabaseHelper getHelper() {
        return helper;
    }

    /**
     * This always builds the variant without a CIC, whatever mode getInstance would pick, and
     * discards the previous instance.
     */
    public static void init() {
        instance = new Data(BusCore.getInstance());
    }

    /**
     * Because the constructors are public, callers can also build their own Data with a separate
     * helper outside the singleton.
     */
    public Data(BusCore context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Rebinds the singleton to the database of the given CIC; getInstance returns this object
     * until init is called again.
     */
    public static void init(CIC cic) {
        instance = new Data(BusCore.getInstance(), cic);
    }

    public Data(BusCore context, CIC cic) {
        helper = new DatabaseHelper(context, cic);
    }

    public void resetDatabase() {
        // The flag is fixed to false here, so callers cannot pick the other reset mode through
        // Data.
        helper.resetDatabase(false);
    }


    /*
    ============= DAOs ==========================
     */

    public Dao<MyINFOContact, Integer> getContactDao() {
        // The Dao getters return ORMLite data access objects keyed by Integer ids. Use them for
        // queries that the typed methods below do not cover.
        return getHelper().getMyINFOContactDao();
    }

    public Dao<MyINFOContactItem, Integer> getContactItemDao() {
        return getHelper().getMyINFOContactItemDao();
    }

    public Dao<Operator, Integer> getOperatorDao() {
        return getHelper().getOperatorDao();
    }

    public Dao<Versions, Integer> getVersionDao() {
        return getHelper().getVersionsDao();
    }

    public Dao<Favorite, Integer> getFavoriteDao() {
        return getHelper().getFavoriteDao();
    }

    public Dao<OperatorZone, Integer> getOperatorZoneDao() {
        return getHelper().getOperatorZoneDao();
    }

    public Dao<Distrito, Integer> getDistritoDao() {
        return getHelper().getDistritoDao();
    }

    public Dao<Concelho, Integer> getConcelhoDao() {
        return getHelper().getConcelhoDao();
    }

    public Dao<Freguesia, Integer> getFreguesiaDao() {
        return getHelper().getFreguesiaDao();
    }

    public Dao<Line, Integer> getLineDao() {
        return getHelper().getLineDao();
    }

    public Dao<Stop, Integer> getStopDao() {
        return getHelper().getStopDao();
    }

    public Dao<StopLine, Integer> getStopLineDao() {
        return getHelper().getStopLineDao();
    }

    public Dao<AppInformations, Integer> getAppInformationDao() {
        // On the helper this is named getInfoDao; the entity type is AppInformations, the same
        // type that saveInformations and getInformations handle.
        return getHelper().getInfoDao();
    }

    public String getName() {
        // Tells which database name the helper reports, which helps confirm which CIC the current
        // singleton is bound to after init(CIC) or getInstance.
        return getHelper().getCICDBName();
    }



    /*
    ==================== BusCoreConfigs ======================
     */


    public void createBusCoreConfigs(BusCoreConfigs configs) {
        // Configs have separate create, get and update calls. Data caches nothing, so each
        // getBusCoreConfigs call reads through the helper again.
        getHelper().createBusCoreConfigs(configs);
    }

    public BusCoreConfigs getBusCoreConfigs() {
        return getHelper().getBusCoreConfigs();
    }

    public void updateBusCoreConfigs(BusCoreConfigs configs) {
        getHelper().updateBusCoreConfigs(configs);
    }

    /*
    ===================== MyINFOContactItem =========================
     */


    public void createOrUpdateMyINFOContactItem(MyINFOContactItem item) {
        // Contacts and contact items use one call for both insert and update, unlike Operator,
        // Line and Stop, which split create and update.
        getHelper().createOrUpdateMyINFOContactItem(item);
    }

    public void deleteMyINFOContactItem(MyINFOContactItem item) {
        getHelper().deleteMyINFOContactItem(item);
    }

    /*
    ========================= MyINFOContact =======================
     */

    public void createOrUpdateMyINFOContact(MyINFOContact contact) {
        getHelper().createOrUpdateMyINFOContact(contact);
    }

    public void deleteMyINFOContact(MyINFOContact contact) {
        getHelper().deleteMyINFOContact(contact);
    }

    public void saveBulkContactItems(List<MyINFOContactItem> items) {
        // The bulk saves hand the whole list to the helper in one call; Data does not check for an
        // empty or null list.
        getHelper().saveBulkContactItems(items);
    }

    public void saveBulkContacts(List<MyINFOContact> contacts) {
        getHelper().saveBulkContacts(contacts);
    }

    public List<MyINFOContactItem> getAllContactItems() {
        return getHelper().getAllContactItems();
    }

    public List<MyINFOContact> getAllContacts() {
        return getHelper().getAllContacts();
    }

    public void deleteAllContacts() {
        // Removes contacts through the helper in one call; there is no matching bulk delete for
        // contact items in Data.
        getHelper().deleteAllContacts();
    }

    /*
    ======================  Operator ======================
     */

    public void createOperator(Operator operator) {
        // Operator has separate create, update and delete calls, plus saveOperator below, which
        // takes a different helper path.
        getHelper().createOperator(operator);
    }

    public void updateOperator(Operator operator) {
        getHelper().updateOperator(operator);
    }

    public void deleteOperator(Operator operator) {
        getHelper().deleteOperator(operator);
    }

    public List<Operator> getAllOperators() {
        return getHelper().getAllOperators();
    }

    public Operator getOperatorByName(String name) {
        // Returns a single Operator, whereas getOperatorZoneByName returns a list, because a name
        // can match several zones.
        return getHelper().getOperatorByName(name);
    }

    public Operator getOperatorByID(int id) {
        return getHelper().getOperatorByID(id);
    }

    /**
     * Routes to saveOperatorUpdate, which is separate from the createOperator and
     * updateOperator paths.
     */
    public void saveOperator(Operator operator) {
        getHelper().saveOperatorUpdate(operator);
    }

    /*
    ================= Versions ===============
     */

    public void createVersions(Versions versions) {
        // Versions is a single record read back by getVersions. Each save*Version method below
        // forwards one int field; for example, saveStopsVersion(7) passes 7 to the helper's
        // saveStopsVersion.
        getHelper().createVersions(versions);
    }

    public void updateVersions(Versions versions) {
        getHelper().updateVersions(versions);
    }

    public void deleteVersions(Versions versions) {
        getHelper().deleteVersions(versions);
    }

    public Versions getVersions() {
        return getHelper().getVersions();
    }

    public void saveCategoriesVersion(int categoriesVersion) {
        getHelper().saveCategoriesVersion(categoriesVersion);
    }

    public void saveSchedulesVersion(int schedulesVersion) {
        getHelper().saveSchedulesVersion(schedulesVersion);
    }

    public void saveCalendarVersion(int calendarVersion) {
        getHelper().saveCalendarVersion(calendarVersion);
    }

    public void saveStopsVersion(int stopsVersion) {
        getHelper().saveStopsVersion(stopsVersion);
    }

    public void saveVersions(VersionsUpdate versions) {
        // Goes to the helper's saveVersionsUpdate and pairs with getVersionsUpdate; VersionsUpdate
        // is a separate type from the Versions record above.
        getHelper().saveVersionsUpdate(versions);
    }

    public VersionsUpdate getVersionsUpdate() {
        return getHelper().getVersionsUpdate();
    }


    /*
    ====================== Favorites =======================
     */

    public void createFavorite(Favorite favorite) {
        // Takes a ready-built Favorite entity, unlike the overloads below, which build the
        // favorite from ids or a line code.
        getHelper().createFavorite(favorite);
    }

    /**
     * The favorite overloads key on different identities: CIC id, line code, an origin and
     * destination zone pair, or that pair with a CIC id or a line code. A favorite created with
     * one key is matched only by isFavorite and deleteFavorite overloads that use the same key
     * shape.
     */
    public void createFavorite(int cicId) {
        getHelper().createFavorite(cicId);
    }

    public void createFavorite(String lineCode) {
        // Overload choice depends on the argument type: createFavorite(5) goes to the CIC id
        // overload, while createFavorite("5") is treated as a line code.
        getHelper().createFavorite(lineCode);
    }

    public void createFavorite(int origZoneId, int destZoneId) {
        getHelper().createFavorite(origZoneId, destZoneId);
    }

    public void createFavorite(int origZoneId, int destZoneId, int cicId) {
        getHelper().createFavorite(origZoneId, destZoneId, cicId);
    }

    public void createFavorite(int origZoneId, int destZoneId, String lineCode) {
        getHelper().createFavorite(origZoneId, destZoneId, lineCode);
    }

    public boolean isFavorite(String lineCode) {
        // There is no isFavorite(int cicId). A favorite stored with only a CIC id can still be
        // deleted with deleteFavorite(int) and is listed by getAllFavorites.
        return getHelper().isFavorite(lineCode);
    }

    public boolean isFavorite(int origZoneId, int destZoneId) {
        return getHelper().isFavorite(origZoneId, destZoneId);
    }

    public boolean isFavorite(int origZoneId, int destZoneId, String lineCode) {
        return getHelper().isFavorite(origZoneId, destZoneId, lineCode);
    }

    /** Whether the trip between two zones is a favourite of the CIC (as createFavorite(int, int, int) stores it). */
    public boolean isFavorite(int origZoneId, int destZoneId, int cicId) {
        return getHelper().isFavorite(origZoneId, destZoneId, cicId);
    }

    public void deleteFavorite(String lineCode) {
        getHelper().deleteFavorite(lineCode);
    }

    public void deleteFavorite(int cicId) {
        getHelper().deleteFavorite(cicId);
    }

    public void deleteFavorite(int origZoneId, int destZoneId) {
        getHelper().deleteFavorite(origZoneId, destZoneId);
    }

    public void deleteFavorite(int origZoneId, int destZoneId, int cicId) {
        getHelper().deleteFavorite(origZoneId, destZoneId, cicId);
    }

    public void deleteFavorite(int origZoneId, int destZoneId, String lineCode) {
        getHelper().deleteFavorite(origZoneId, destZoneId, lineCode);
    }

    public List<Favorite> getAllFavorites() {
        return getHelper().getAllFavorites();
    }

    public boolean checkFavorites() {
        // Returns the helper's boolean unchanged; Data adds no condition of its own.
        return getHelper().checkFavorites();
    }

    /*
    ================= OperatorZone ===========================
     */

    public void createOperatorZone(OperatorZone operatorZone) {
        // Operator zones follow the same create, update and delete pattern as operators, with
        // several lookups by id, name, id list or as strings.
        getHelper().createOperatorZone(operatorZone);
    }

    public void updateOperatorZone(OperatorZone operatorZone) {
        getHelper().updateOperatorZone(operatorZone);
    }

    public void deleteOperatorZone(OperatorZone operatorZone) {
        getHelper().deleteOperatorZone(operatorZone);
    }

    public OperatorZone getOperatorZoneByID(int id) {
        return getHelper().getOperatorZoneByID(id);
    }

    public List<OperatorZone> getOperatorZoneByName(String name) {
        return getHelper().getOperatorZoneByName(name);
    }

    public String[] getOperatorZonesStringArray() {
        // Returns a plain String array, suited to list or spinner adapters, instead of
        // OperatorZone objects.
        return getHelper().getOperatorZonesStringArray();
    }

    public List<OperatorZone> getAllOperatorZones() {
        // On the helper this is named getAllZones.
        return getHelper().getAllZones();
    }

    public List<OperatorZone> getOperatorZonesWithIds(List<Integer> ids) {
        // The id list is passed as is; Data neither removes duplicates nor checks for null or
        // empty lists.
        return getHelper().getOperatorZonesWithIds(ids);
    }


    /*
    ===================== Distritos =========================
     */

    public void createDistrito(Distrito Distrito) {
        // The parameter shares its type's name, so inside the method Distrito refers to the
        // argument; Freguesia below uses the same naming.
        getHelper().createDistrito(Distrito);
    }

    public void updateDistrito(Distrito Distrito) {
        getHelper().updateDistrito(Distrito);
    }

    public void deleteDistrito(Distrito Distrito) {
        getHelper().deleteDistrito(Distrito);
    }

    public List<Distrito> getAllDistritos() {
        return getHelper().getAllDistritos();
    }

    /**
     * Distritos, Concelhos and Freguesias each offer create, update, delete, list-all and lookup
     * by int id, all forwarded unchanged.
     */
    public Distrito getDistrito(int id) {
        return getHelper().getDistrito(id);
    }

    /*
    ===================== Concelho =========================
     */

    public void createConcelho(Concelho concelho) {
        getHelper().createConcelho(concelho);
    }

    public void updateConcelho(Concelho concelho) {
        getHelper().updateConcelho(concelho);
    }

    public void deleteConcelho(Concelho concelho) {
        getHelper().deleteConcelho(concelho);
    }

    public List<Concelho> getAllConcelhos() {
        return getHelper().getAllConcelhos();
    }

    public Concelho getConcelho(int id) {
        return getHelper().getConcelho(id);
    }


    /*
    ===================== Freguesia =========================
     */

    public void createFreguesia(Freguesia Freguesia) {
        getHelper().createFreguesia(Freguesia);
    }

    public void updateFreguesia(Freguesia Freguesia) {
        getHelper().updateFreguesia(Freguesia);
    }

    public void deleteFreguesia(Freguesia Freguesia) {
        getHelper().deleteFreguesia(Freguesia);
    }

    public List<Freguesia> getAllFreguesias() {
        return getHelper().getAllFreguesias();
    }

    public Freguesia getFreguesia(int id) {
        return getHelper().getFreguesia(id);
    }

    /*
    ======================= Line ===========================
     */

    public void createLine(Line line) {
        getHelper().createLine(line);
    }

    public void updateLine(Line line) {
        getHelper().updateLine(line);
    }

    public void deleteLine(Line line) {
        getHelper().deleteLine(line);
    }

    public List<Line> getAllLines() {
        return getHelper().getAllLines();
    }

    public List<Line> getLinesOfOperatorID(int operatorId) {
        // Lines of one operator come in three shapes: the full list, the distinct list, and a
        // String array for simple adapters.
        return getHelper().getLinesOfOperatorID(operatorId);
    }

    public List<Line> getDistinctLinesOfOperatorID(int operatorId) {
        return getHelper().getDistinctLinesOfOperatorID(operatorId);
    }

    public String[] getLinesArrayOfOperatorID(int operatorId) {
        return getHelper().getLinesArrayOfOperatorID(operatorId);
    }

    /**
     * The isIda flag is forwarded unchanged; getLine(int) lets the helper choose its own
     * default.
     */
    public Line getLine(int id, boolean isIda) {
        return getHelper().getLine(id, isIda);
    }

    public Line getLine(int id) {
        return getHelper().getLine(id);
    }

    public Line getLineByCode(int code) {
        // Codes are looked up by int or by String through separate overloads; getLineByCode(12)
        // and getLineByCode("12") each call their own helper method.
        return getHelper().getLineByCode(code);
    }

    public Line getLineByCode(String code) {
        return getHelper().getLineByCode(code);
    }

    public List<Line> getAllDistinctLines() {
        // Two distinct-line listings exist; the second one, in its helper name, leaves out
        // variants.
        return getHelper().getAllDistinctLines();
    }

    public List<Line> getAllDistinctLinesExceptVariants() {
        return getHelper().getAllDistinctLinesExceptVariants();
    }

    /*
    =======================Stop ===========================
     */
    public void createStop(Stop stop) {
        getHelper().createStop(stop);
    }

    public void updateStop(Stop stop) {
        getHelper().updateStop(stop);
    }

    public void deleteStop(Stop stop) {
        getHelper().deleteStop(stop);
    }

    public Stop getStopByName(String name) {
        // Returns one Stop for a name, while stopExistsInDatabase tests a Stop object that the
        // caller already holds.
        return getHelper().getStopByName(name);
    }

    public boolean stopExistsInDatabase(Stop stop) {
        return getHelper().stopExistsInDatabase(stop);
    }

    public Stop getStop(int id) {
        return getHelper().getStop(id);
    }

    public List<Stop> getAllStops() {
        return getHelper().getAllStops();
    }

    public List<Stop> getMateusStops() {
        return getHelper().getMateusStops();
    }

    /*
    ==================== StopLine ===========================
     */
    public void createStopLine(StopLine stopLine) {
        // StopLine links stops and lines; getStopLinesOfStop returns the links for one stop.
        getHelper().createStopLine(stopLine);
    }

    public void deleteStopLine(StopLine stopLine) {
        getHelper().deleteStopLine(stopLine);
    }

    public void updateStopLine(StopLine stopLine) {
        getHelper().updateStopLine(stopLine);
    }

    public List<StopLine> getAllStopLines() {
        return getHelper().getAllStopLines();
    }

    public List<StopLine> getStopLinesOfStop(Stop stop) {
        return getHelper().getStopLinesOfStop(stop);
    }

    //////// App informations

    public void saveInformations(AppInformations info) {
        // App information is saved and read as a single AppInformations record; the two menu
        // entity types have create calls only.
        getHelper().saveInformations(info);
    }

    public AppInformations getInformations() {
        return getHelper().getInformations();
    }

    public void createInfoFirstMenu(InfoFirstMenu infoFirstMenu) {
        getHelper().createInfoFirstMenu(infoFirstMenu);
    }

    public void createInfoSecondMenu(InfoSecondMenu infoSecondMenu) {
        getHelper().createInfoSecondMenu(infoSecondMenu);
    }

    ///////// Save bulks

    public void saveBulkDistritos(List<Distrito> distritos) {
        // Data wraps the bulk network saves in no transaction and imposes no order between them,
        // so a caller loading a whole network decides the sequence of calls.
        getHelper().saveBulkDistritos(distritos);
    }

    public void saveBulkConcelhos(List<Concelho> concelhos) {
        getHelper().saveBulkConcelhos(concelhos);
    }

    public void saveBulkFreguesias(List<Freguesia> freguesias) {
        getHelper().saveBulkFreguesias(freguesias);
    }

    public void saveBulkOperatorZones(List<OperatorZone> zones) {
        getHelper().saveBulkOperatorZones(zones);
    }

    public void saveBulkStops(List<Stop> stops) {
        getHelper().saveBulkStops(stops);
    }

    public void saveBulkLines(List<Line> lines) {
        getHelper().saveBulkLines(lines);
    }

    public void saveBulkStopLines(List<StopLine> stopLines) {
        getHelper().saveBulkStopLines(stopLines);
    }

    public void deleteAllNetworkData() {
        // Clears network data through the helper in one call; contacts, favorites and
        // notifications have their own separate calls.
        getHelper().deleteAllNetworkData();
    }


    /**
     * Notifications
     */

    public void createNotification(BNotification bNotification) {
        getHelper().createNotification(bNotification);
    }

    public List<BNotification> getAllNotifications(int limit) {
        // The limit is forwarded unchanged, so how zero or negative values behave is decided by
        // the helper.
        return getHelper().getAllNotifications(limit);
    }

    public boolean hasUnseenNotifications() {
        return getHelper().hasUnseenNotifications();
    }

    public void markNotificationsAsSeen(List<BNotification> notifications) {
        // On the helper this is named markAsSeen; it takes the list the caller passes, for example
        // the list returned by getAllNotifications.
        getHelper().markAsSeen(notifications);
    }

    public BNotification getDefaultNotification() {
        return getHelper().getDefaultNotification();
    }

    public BNotification createDefaultNotification() {
        // Unlike getDefaultNotification, which only reads, this creates the default notification
        // and returns the result.
        return getHelper().createDefaultNotification();
    }
}
