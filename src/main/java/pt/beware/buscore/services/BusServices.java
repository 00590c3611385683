/*
 * Wraps the bus server's query API in RxJava Singles and Completables, turning each server
 * response into the app's domain objects. Some calls return those objects to the subscriber;
 * getNetwork, getAppInformation, getContacts and getVersions also write to the local store through
 * Data, VersionsManager or save(). Nothing is sent until a returned source is subscribed, and each
 * subscription sends its own request. Every request is a bracketed string of semicolon-separated
 * key=value pairs beginning with a type. Later calls need earlier state: the current CIC from
 * SPManger for the cicId parameter, and the stop map in SharedObjects for getDestinationsByOrigin.
 */
package pt.beware.buscore.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.data.VersionsManager;
import pt.beware.buscore.domain.AppInformations;
import pt.beware.buscore.domain.CIC;
import pt.beware.buscore.domain.Concelho;
import pt.beware.buscore.domain.Distrito;
import pt.beware.buscore.domain.Freguesia;
import pt.beware.buscore.domain.InfoFirstMenu;
import pt.beware.buscore.domain.InfoSecondMenu;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.MyINFOContact;
import pt.beware.buscore.domain.MyINFOContactItem;
import pt.beware.buscore.domain.Operator;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.SingleLine;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopHour;
import pt.beware.buscore.domain.StopLine;
import pt.beware.buscore.domain.StopTime;
import pt.beware.buscore.domain.Tariff;
import pt.beware.buscore.domain.Trip;
import pt.beware.buscore.domain.Versions;
import pt.beware.buscore.domain.VersionsUpdate;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.services.serverresponse.AppInformationResponse;
import pt.beware.buscore.services.serverresponse.CICsResponse;
import pt.beware.buscore.services.serverresponse.ContactsResponse;
import pt.beware.buscore.services.serverresponse.NetworkResponse;
import pt.beware.buscore.services.serverresponse.PricesResponse;
import pt.beware.buscore.services.serverresponse.PricesResponseXML;
import pt.beware.buscore.services.serverresponse.ResponseObjects;
import pt.beware.buscore.services.serverresponse.TripsResponse;
import pt.beware.buscore.services.serverresponse.VersionsResponse;
import pt.beware.buscore.utils.CalendarUtils;
import pt.beware.buscore.utils.Utils;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

/**
 * Handles all communications with the server
 *
 */

public class BusServices {

    private static final String CLASS_NAME = "BusServices";
    private Context context;
    private BusServicesAPI api;
    /**
     * Operator ID read from the active Config profile once, at construction; later profile changes
     * do not update it.
     */
    private int operatorCode;

    /**
     * Builds the shared Retrofit client used by every call except getPrices, which builds its own
     * JSON client. Config.getProfile() must already return a profile with a valid base URL, or
     * Retrofit's builder throws here.
     */
    public BusServices(Context context) {
        this.context = context;
        operatorCode = Config.getProfile().getOperatorID();
        // BODY level logs full request and response bodies, including the large network payload
        // read by getNetwork.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.BODY);
        // Read and connect timeouts are raised to 60 seconds so large responses such as the full
        // network can finish downloading.
        OkHttpClient okClient = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(interceptor).build();
        // The XML converter is created non-strict, so response elements the annotated classes do
        // not declare are skipped instead of failing the parse.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.getProfile().getServicesBaseURL())
                .client(okClient)
                .addConverterFactory(SimpleXmlConverterFactory.createNonStrict(new Persister(new AnnotationStrategy())))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build();
        api = retrofit.create(BusServicesAPI.class);
    }

    /**
     * Service call to get a list of CICs for the given operator
     *
     * @return OnSuccess: List of CICs
     * OnError: Throwable
     */
    public Single<List<CIC>> getCICs(final int operatorID) {
        // Runs one GetCICs request for operatorID and maps each returned CIC to a domain CIC
        // carrying the server versions of its entities. When VersionsManager already holds a CIC
        // with the same id, that stored instance is returned instead, with its server versions and
        // descriptions overwritten. Its local versions stay as they were, so callers can compare
        // them with the server ones.
        return new Single<List<CIC>>() {
            @Override
            protected void subscribeActual(final SingleObserver<? super List<CIC>> observer) {
                // Unlike the other calls, this request always uses operatorCastorId, whichever
                // mode BusCore reports.
                String request = "[type=GetCICs;operatorCastorId=" + operatorID + "]";
                api.getCICList(request).subscribe(
                        cicsResponse -> {
                            Utils.print("getCICs OK");
                            List<CIC> cicList = new ArrayList<>();
                            for (CICsResponse.CIC cic : cicsResponse.getCicList()) {
                                CIC newCIC = new CIC(cic.getId(), cic.getOperatorId(), cic.getName(), cic.getCode(), cic.getLogoURL(), cic.getDescriptionPT(), cic.getDescriptionEN());
                                for (CICsResponse.Version version : cic.getVersionList()) {
                                    // Routes each version number by entity name onto the matching
                                    // server-version setter. Any other entity name is ignored,
                                    // leaving that field at its default.
                                    switch (version.getEntity()) {
                                        case "Schedules":
                                            newCIC.setServerSchedulesVersion(version.getVersionNumber());
                                            break;
                                        case "Stops":
                                            newCIC.setServerStopsVersion(version.getVersionNumber());
                                            break;
                                        case "Contacts":
                                            newCIC.setServerContactsVersion(version.getVersionNumber());
                                            break;
                                        case "Categories":
                                            newCIC.setServerCategoriesVersion(version.getVersionNumber());
                                            break;
                                        case "CICs":
                                            newCIC.setServerCICsVersion(version.getVersionNumber());
                                            break;
                                        default:

                                            break;
                                    }
                                }
                                // Merges with the stored CIC. For example, if the stored CIC has
                                // Stops version 3 and the server now reports 5, the returned
                                // object holds server version 5 and local version 3.
                                CIC cicIfExists = VersionsManager.getCIC(newCIC.getId());
                                if (cicIfExists != null) {
                                    cicIfExists.setServerSchedulesVersion(newCIC.getServerSchedulesVersion());
                                    cicIfExists.setServerStopsVersion(newCIC.getServerStopsVersion());
                                    cicIfExists.setServerContactsVersion(newCIC.getServerContactsVersion());
                                    cicIfExists.setServerCategoriesVersion(newCIC.getServerCategoriesVersion());
                                    cicIfExists.setServerCICsVersion(newCIC.getServerCICsVersion());
                                    cicIfExists.setDescription(newCIC.getDescription());
                                    cicIfExists.setDescriptionEN(newCIC.getDescriptionEN());
                                    cicList.add(cicIfExists);
                                } else {
                                    cicList.add(newCIC);
                                }
                            }
                            // The list follows server order and mixes stored instances with new
                            // ones. An empty server list gives an empty list, not an error.
                            observer.onSuccess(cicList);
                        },
                        error -> {
                            // Transport and parse errors are passed on unchanged after being
                            // logged.
                            Utils.print("getCICs ERROR " + error.getMessage());
                            observer.onError(error);
                        }
                );
            }
        };
    }

    /**
     * Service call to get the network and save it in the database.
     * This includes Distritos, Concelhos, Freguesias, Zones, Stops, Lines and Contacts.
     *
     * @return OnSuccess: Void
     * OnError: Throwable
     */
    public Completable getNetwork(final int cicOperatorID) {
        // Downloads the full network and replaces the stored network data with it. Response
        // objects become linked domain objects in one pass: distritos, concelhos and freguesias
        // first, then zones, stops, lines and contacts. Children are tied to parents through the
        // id lookups built along the way. Missing zones, stops or lines fail the call before
        // anything is deleted or saved. Missing geography or contacts just leave those lists
        // empty.
        return new Completable() {
            @Override
            protected void subscribeActual(final CompletableObserver observer) {
                // When BusCore's flag is true the id is sent as cicId, otherwise as
                // operatorCastorId; the same id value goes into whichever key is chosen.
                String request = null;
                if (BusCore.isTransdev()) {
                    request = "[type=GetNetwork;cicId=" + cicOperatorID + "]";
                } else {
                    request = "[type=GetNetwork;operatorCastorId=" + cicOperatorID + "]";
                }
                api.getNetwork(request).subscribe(
                        networkResponse -> {
                            Utils.print("getNetwork OK");
                            // A response with no Network element fails the call before any data is
                            // touched.
                            if (networkResponse != null && networkResponse.getNetwork() != null) {
                                NetworkResponse.Network network = networkResponse.getNetwork();

                                //Helping arrays
                                SparseArray<Distrito> distritoSparseArray = new SparseArray<>();
                                SparseArray<Concelho> concelhoSparseArray = new SparseArray<>();
                                SparseArray<Freguesia> freguesiaSparseArray = new SparseArray<>();
                                SparseArray<OperatorZone> zoneSparseArray = new SparseArray<>();
                                SparseArray<Stop> stopSparseArray = new SparseArray<>();
                                SparseArray<Line> lineSparseArray = new SparseArray<>();

                                //Network arraylists
                                List<Distrito> distritoList = new ArrayList<>();
                                List<Concelho> concelhoList = new ArrayList<>();
                                List<Freguesia> freguesiaList = new ArrayList<>();
                                List<OperatorZone> zoneList = new ArrayList<>();
                                List<Stop> stopList = new ArrayList<>();
                                List<Line> lineList = new ArrayList<>();
                                List<StopLine> stopLineList = new ArrayList<>();
                                List<MyINFOContact> contactList = new ArrayList<>();
                                List<MyINFOContactItem> contactItemList = new ArrayList<>();

                                //Breaks down Network object and creates and saves equivalent objects to the database

                                if (network.getDistritoList() != null) {
                                    for (NetworkResponse.Distrito distrito : network.getDistritoList()) {
                                        Distrito networkDistrito = new Distrito(distrito.getId(), distrito.getName(), distrito.getLatitude(), distrito.getLongitude());
                                        distritoList.add(networkDistrito);
                                        distritoSparseArray.put(networkDistrito.getId(), networkDistrito);
                                        if (distrito.getConcelhoList() != null) {
                                            for (NetworkResponse.Concelho concelho : distrito.getConcelhoList()) {
                                                Concelho networkConcelho = new Concelho(concelho, networkDistrito);
                                                concelhoList.add(networkConcelho);
                                                concelhoSparseArray.put(networkConcelho.getId(), networkConcelho);
                                                if (concelho.getFreguesiaList() != null) {
                                                    for (NetworkResponse.Freguesia freguesia : concelho.getFreguesiaList()) {
                                                        Freguesia networkFreguesia = new Freguesia(freguesia.getId(), freguesia.getName(), freguesia.getLatitude(), freguesia.getLongitude(), networkConcelho);
                                                        freguesiaList.add(networkFreguesia);
                                                        freguesiaSparseArray.put(networkFreguesia.getId(), networkFreguesia);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Zones are required. A null zone list ends the call with an
                                // error, and nothing is saved or deleted.
                                if (network.getOperatorZoneList() != null) {
                                    for (ResponseObjects.OperatorZone operatorZone : network.getOperatorZoneList()) {
                                        OperatorZone networkOperatorZone = new OperatorZone(operatorZone);
                                        zoneList.add(networkOperatorZone);
                                        zoneSparseArray.put(networkOperatorZone.getId(), networkOperatorZone);
                                    }
                                } else {
                                    // Returning right after onError stops the rest of the response
                                    // from being processed, so the observer gets exactly one
                                    // terminal event.
                                    Utils.print("getNetwork ERROR : network.getOperatorZoneList() is null");
                                    observer.onError(new Throwable("network.getOperatorZoneList() is null"));
                                    return;
                                }
                                if (network.getStopList() != null) {
                                    for (ResponseObjects.Stop stop : network.getStopList()) {
                                        // Each stop is linked to its zone, distrito, concelho and
                                        // freguesia through the lookups filled above. That is why
                                        // zones and geography must be processed before stops.
                                        Stop networkStop = new Stop(
                                                stop,
                                                zoneSparseArray.get(stop.getOperatorZoneId()),
                                                distritoSparseArray.get(stop.getDistritoId()),
                                                concelhoSparseArray.get(stop.getConcelhoId()),
                                                freguesiaSparseArray.get(stop.getFreguesiaId())
                                        );
                                        // Both display-name variants are computed here, before the
                                        // stop is stored, so they are in place when saveBulkStops
                                        // runs.
                                        networkStop.configureDisplayName();
                                        networkStop.configureDisplayNameWithoutSaving();
                                        stopList.add(networkStop);
                                        stopSparseArray.put(networkStop.getId(), networkStop);
                                    }
                                } else {
                                    Utils.print("getNetwork ERROR : network.getStopList() is null");
                                    observer.onError(new Throwable("network.getStopList() is null"));
                                    return;
                                }
                                // The server can send the same line id more than once, for example
                                // once per direction. Only one Line object is kept per id, while
                                // stop lines are added for every occurrence.
                                if (network.getLineList() != null) {
                                    for (NetworkResponse.Line line : network.getLineList()) {
                                        String versionString = line.getVersion();
                                        // The line version arrives as text in the format
                                        // dd-MM-yyyy HH:mm:ss and is parsed in the device's
                                        // default time zone. A failed parse only prints the stack
                                        // trace and leaves versionDate at 0, so the line is still
                                        // saved.
                                        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                        long versionDate = 0;
                                        try {
                                            versionDate = simpleDateFormat.parse(versionString).getTime();
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        // Reuses the Line from an earlier occurrence of the same
                                        // id, so its name, company and version come from the first
                                        // occurrence only.
                                        Line networkLine = lineSparseArray.get(line.getId());
                                        if (networkLine == null) {
                                            networkLine = new Line(line.getOperatorId(), line.getCompanyId(), line.getId(), line.getName(), versionDate);
                                            lineSparseArray.put(line.getId(), networkLine);
                                            lineList.add(networkLine);
                                        }

                                        //If the first StopLine of this Line has a value above 0 in OrderPathReturn, then this line is a return path.
                                        boolean isReturn = false;
                                        // The direction is read from the first stop line only and
                                        // applies to all of this occurrence's stop lines.
                                        if (line.getStopLineList().get(0).getOrderPathReturn() > 0) {
                                            isReturn = true;
                                        }
                                        //if line already had return path flagged OR this line is a return path, then flag this line as having return
                                        if (networkLine.hasReturn() || isReturn) {
                                            networkLine.setHasReturn(true);
                                        } else {
                                            networkLine.setHasReturn(false);
                                        }

                                        // Every stop line is linked to its stop and to the shared
                                        // Line. Stop lines are never deduplicated, so going and
                                        // return entries for the same stop both get stored.
                                        for (NetworkResponse.StopLine stopLine : line.getStopLineList()) {
                                            Stop networkStop = stopSparseArray.get(stopLine.getStopId());
                                            // The order stored is the return order for return
                                            // occurrences and the going order otherwise. For a
                                            // return occurrence whose stop line has return order 4
                                            // and going order 0, the order is 4.
                                            StopLine networkStopLine = new StopLine(stopLine.getId(), networkStop,
                                                    networkLine, isReturn,
                                                    isReturn ? stopLine.getOrderPathReturn() : stopLine.getPathOrderGoing());

                                            // Marks the stop as served by the profile's
                                            // sub-operator when this line's operator id equals it.
                                            // The flag is only ever set to true, never cleared.
                                            if (networkLine.getOperatorId() == Config.getProfile().getSubOperatorID()) {
                                                networkStop.setOperatorStop(true);
                                            }
                                            // Each stop keeps a deduplicated list of the company
                                            // ids of the lines that serve it. After cleaning,
                                            // company ids "L12" and "12" both become "12", so they
                                            // count once.
                                            List<String> list = networkStop.getUniqueLineCompanyIdList();
                                            if (list == null) {
                                                //Keep only digits and dots from LineCompanyID
                                                List<String> companyIDs = new ArrayList<>();
                                                // Only digits and dots survive the cleaning, for
                                                // example "A-3.1b" becomes "3.1".
                                                companyIDs.add(networkLine.getCompanyId().replaceAll("[^\\d.]", ""));
                                                networkStop.setUniqueLineCompanyIdList(companyIDs);
                                            } else {
                                                //Keep only digits and dots from LineCompanyID
                                                String cleanCompanyID = networkLine.getCompanyId().replaceAll("[^\\d.]", "");
                                                if (!list.contains(cleanCompanyID)) {
                                                    list.add(cleanCompanyID);
                                                }
                                            }
                                            // Refreshes the stop's string form of the id list
                                            // after every stop line, so it always matches the
                                            // list, including on the first insert.
                                            networkStop.updateUniqueLineCompanyIdListString();
                                            stopLineList.add(networkStopLine);
                                        }
                                    }
                                } else {
                                    Utils.print("getNetwork ERROR : network.getLinePriceList() is null");
                                    observer.onError(new Throwable("network.getLinePriceList() is null"));
                                    return;
                                }

                                //Fetch Operator Contacts
                                if (network.getContactGroupList() != null) {
                                    for (NetworkResponse.ContactGroup contactGroup : network.getContactGroupList()){
                                        MyINFOContact newContact = new MyINFOContact(contactGroup);
                                        if (contactGroup.getContactList() != null) {
                                            for (ResponseObjects.Contact serverContact : contactGroup.getContactList()) {
                                                // The display name is the alias when one is present
                                                // and not empty, otherwise the raw contact type.
                                                String infoName = serverContact.getType();
                                                String alias = serverContact.getAlias();
                                                if (alias != null && !alias.equals("")) {
                                                    infoName = alias;
                                                }
                                                MyINFOContactItem.CONTACT_TYPE type;

                                                // Only two type strings are recognised in this
                                                // mapping, and every other type becomes OTHER.
                                                // getContacts recognises more types.
                                                switch (serverContact.getType().toUpperCase()) {
                                                    case "MORADA":
                                                        type = MyINFOContactItem.CONTACT_TYPE.ADDRESS;
                                                        break;
                                                    case "TELEFONE":
                                                        type = MyINFOContactItem.CONTACT_TYPE.PHONE;
                                                        break;
                                                    default:
                                                        type = MyINFOContactItem.CONTACT_TYPE.OTHER;
                                                        break;
                                                }

                                                MyINFOContactItem newContactItem = new MyINFOContactItem(serverContact.getId(), type, serverContact.getDescription(), infoName);
                                                newContactItem.setParent(newContact);
                                                contactItemList.add(newContactItem);
                                            }
                                            // A group is stored only when its contact list is
                                            // non-null. Its items were given the group as parent
                                            // just before.
                                            contactList.add(newContact);
                                        }
                                    }
                                }

                                // Existing network data is wiped before saving, except on
                                // SPManger's first-time flag. Because every required list has been
                                // validated by this point, the delete can no longer be followed by
                                // an early return.
                                if (!SPManger.isFirstTime()) {
                                    Data.getInstance().deleteAllNetworkData();
                                }

                                // Saves run parents first: geography, then zones, stops, lines,
                                // stop lines, and contacts before their items. This matches the
                                // references built above.
                                Data.getInstance().saveBulkDistritos(distritoList);
                                Data.getInstance().saveBulkConcelhos(concelhoList);
                                Data.getInstance().saveBulkFreguesias(freguesiaList);
                                Data.getInstance().saveBulkOperatorZones(zoneList);
                                Data.getInstance().saveBulkStops(stopList);
                                Data.getInstance().saveBulkLines(lineList);
                                Data.getInstance().saveBulkStopLines(stopLineList);
                                Data.getInstance().saveBulkContacts(contactList);
                                Data.getInstance().saveBulkContactItems(contactItemList);

                                Utils.print("getNetwork all DB saved");
                                observer.onComplete();
                            } else {
                                Utils.print("getNetwork ERROR : networkResponse or networkResponse.getNetwork() is null");
                                // The Throwable message here is the same whether the response
                                // itself or its Network element was null.
                                observer.onError(new Throwable("networkResponse is null"));
                            }
                        },
                        error -> {
                            Utils.print("getNetwork ERROR " + error.getMessage());
                            observer.onError(error);
                        }
                );
            }
        };
    }

    /**
     * Service call to get application information and save it in the database.
     *
     * @return OnSuccess: Void
     * OnError: Throwable
     */
    public Completable getAppInformation(final int cicOperatorID) {
        // Fetches the information menus and saves them as a tree. One AppInformations root holds
        // the first-level categories, and each category holds one second-level entry per content
        // item. Nothing existing is deleted here, so each successful run adds another tree.
        return new Completable() {
            @Override
            protected void subscribeActual(final CompletableObserver observer) {
                // Same id-key choice as getNetwork: cicId when BusCore's flag is true,
                // operatorCastorId otherwise.
                String request;
                if (BusCore.isTransdev()) {
                    request = "[type=GetAppInformation;cicId=" + cicOperatorID + "]";
                } else {
                    request = "[type=GetAppInformation;operatorCastorId=" + cicOperatorID + "]";
                }
                api.getAppInformation(request).subscribe(
                        appInformationResponse -> {
                            if (appInformationResponse != null) {
                                Utils.print("getAppInformation OK");
                                AppInformations appInformations = new AppInformations();
                                // Each parent is saved before children are pointed at it and saved
                                // in turn: the root, then each category, then its contents.
                                appInformations.save();
                                // The category and content lists are iterated without null checks,
                                // so a missing list throws inside this lambda and never reaches
                                // the observer's error path as a mapped error.
                                for (AppInformationResponse.AppInfoCategory firstMenuItem : appInformationResponse.getAppInfoCategoryList()) {
                                    InfoFirstMenu newFirstMenu = new InfoFirstMenu();
                                    newFirstMenu.setTitle(firstMenuItem.getName());
                                    newFirstMenu.setParent(appInformations);
                                    newFirstMenu.save();
                                    for (AppInformationResponse.CategoryContent secondMenuItem : firstMenuItem.getCategoryContentList()) {
                                        InfoSecondMenu newSecondMenuItem = new InfoSecondMenu();
                                        // The language code is stored upper-cased, so lookups by
                                        // language should use upper case.
                                        newSecondMenuItem.setLanguage(secondMenuItem.getLanguage().toUpperCase());
                                        newSecondMenuItem.setTitle(secondMenuItem.getTitle());
                                        newSecondMenuItem.setContent(secondMenuItem.getHtmlContent());
                                        newSecondMenuItem.setParent(newFirstMenu);
                                        newSecondMenuItem.save();
                                    }
                                }
                                observer.onComplete();
                            } else {
                                Utils.print("getAppInformation ERROR object appInformationResponse is NULL");
                                observer.onError(new Throwable("object appInformationResponse is NULL"));
                            }
                        }, error -> {
                            Utils.print("getAppInformation ERROR");
                            observer.onError(error);
                        });
            }
        };
    }

    /**
     * Check the server for updates to the network contacts and informations.
     *
     * @param operatorID
     * @return A VersionsUpdate object with the update status.
     */
    public Single<VersionsUpdate> getVersions(final int operatorID) {
        // Asks the server for current entity versions. It stores every operator in the response,
        // then copies the Categories, Schedules, Stops and Contacts server versions onto the
        // stored VersionsUpdate and returns it. The caller can compare those with the local
        // versions to decide which downloads to run.
        return new Single<VersionsUpdate>() {
            @Override
            protected void subscribeActual(final SingleObserver<? super VersionsUpdate> observer) {
                String request = null;
                if (BusCore.isTransdev()) {
                    request = "[type=GetVersions;cicId=" + operatorID + "]";
                } else {
                    request = "[type=GetVersions;operatorCastorId=" + operatorID + "]";
                }
                api.getVersions(request).subscribe(
                        versionsResponse -> {
                            Utils.print("getVersions OK");
                            // Only the operator list is checked for null. A null version list
                            // throws in the loop below.
                            if (versionsResponse != null && versionsResponse.getOperatorList() != null) {
                                // Each operator is saved as a new Operator every time this runs.
                                for (VersionsResponse.Operator operator : versionsResponse.getOperatorList()) {
                                    Operator newOperator = new Operator();
                                    newOperator.setOperatorID(operator.getId());
                                    newOperator.setOperatorName(operator.getName());
                                    newOperator.setOperatorLogoURL(operator.getLogoUrl());
                                    newOperator.save();
                                }

                                Versions newVersions = new Versions();

                                // Entity names map onto Versions fields, and unknown names are
                                // skipped. The Calendar version is read but never copied onto the
                                // VersionsUpdate below.
                                for (VersionsResponse.Version version : versionsResponse.getVersionList()) {
                                    switch (version.getEntity()) {

                                        case "Calendar":
                                            newVersions.setCalendarVersion(version.getVersionNumber());
                                            break;
                                        case "Stops":
                                            newVersions.setStopsVersion(version.getVersionNumber());
                                            break;
                                        case "Schedules":
                                            newVersions.setSchedulesVersion(version.getVersionNumber());
                                            break;
                                        case "Categories":
                                            newVersions.setCategoriesVersion(version.getVersionNumber());
                                            break;
                                        case "Contacts":
                                            newVersions.setContactsVersion(version.getVersionNumber());
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // Only the server-side fields are changed, and the object is not
                                // saved here. Local versions remain as stored until a download
                                // such as getContacts updates them.
                                VersionsUpdate newVersionsUpdate = Data.getInstance().getVersionsUpdate();
                                newVersionsUpdate.setServerCategoriesVersion(newVersions.getCategoriesVersion());
                                newVersionsUpdate.setServerSchedulesVersion(newVersions.getSchedulesVersion());
                                newVersionsUpdate.setServerStopsVersion(newVersions.getStopsVersion());
                                newVersionsUpdate.setServerContactsVersion(newVersions.getContactsVersion());
                                observer.onSuccess(newVersionsUpdate);
                            } else {
                                Utils.print("getVersions ERROR object getVersions is NULL");
                                observer.onError(new Throwable("object getVersions is NULL"));
                            }
                        }, error -> {
                            Utils.print("getVersions ERROR " + error.getMessage());
                            observer.onError(error);
                        });
            }
        };
    }

    /**
     * Service call to get the network contacts and save them in the database.
     *
     * @return OnSuccess: Void
     * OnError: Throwable
     */
    public Completable getContacts(int ID) {
        // Downloads contact groups and replaces all stored contacts with them. It then marks the
        // contacts as up to date: on the current CIC and the stored CIC list when the id matches
        // the current CIC, or else on the stored VersionsUpdate.
        return new Completable() {
            @Override
            protected void subscribeActual(final CompletableObserver observer) {
                String request;
                if (BusCore.isTransdev()) {
                    request = "[type=GetContacts;cicId=" + ID + "]";
                } else {
                    request = "[type=GetContacts;operatorCastorId=" + ID + "]";
                }
                // Outside the cicId mode this is -1, so the CIC branch further down runs only if
                // the current CIC's id equals -1. Otherwise the VersionsUpdate branch is taken.
                final int cicID = BusCore.isTransdev() ? ID : -1;
                api.getContacts(request).subscribe(
                        contactsResponse -> {
                            if (contactsResponse != null) {
                                // A response without a group list is an error, not an empty
                                // result, so stored contacts are kept.
                                if (contactsResponse.getContactGroupList() != null) {
                                    List<MyINFOContact> contactList = new ArrayList<>();
                                    List<MyINFOContactItem> contactItemList = new ArrayList<>();
                                    // Groups and items are built in memory first. Any invalid
                                    // group below aborts before deleteAllContacts runs, so a bad
                                    // response never leaves the store empty.
                                    for (ContactsResponse.ContactGroup group : contactsResponse.getContactGroupList()) {
                                        MyINFOContact myINFOContact = new MyINFOContact();
                                        myINFOContact.setTitle(group.getName());
                                        if (group.getContactList() != null) {
                                            for (ResponseObjects.Contact contact : group.getContactList()) {

                                                // As in getNetwork, the alias replaces the raw type
                                                // as the display name when it is non-empty.
                                                String infoName = contact.getType();
                                                String alias = contact.getAlias();
                                                if (alias != null && !alias.equals("")) {
                                                    infoName = alias;
                                                }
                                                MyINFOContactItem.CONTACT_TYPE type;

                                                // Upper-casing makes the match case-insensitive, so
                                                // "telefone" and "Telefone" both map to PHONE.
                                                // Unrecognised types become OTHER.
                                                switch (contact.getType().toUpperCase()) {
                                                    case "MORADA":
                                                        type = MyINFOContactItem.CONTACT_TYPE.ADDRESS;
                                                        break;
                                                    case "TELEFONE":
                                                        type = MyINFOContactItem.CONTACT_TYPE.PHONE;
                                                        break;
                                                    case "EMAIL":
                                                        type = MyINFOContactItem.CONTACT_TYPE.EMAIL;
                                                        break;
                                                    case "COORDENADAS":
                                                        type = MyINFOContactItem.CONTACT_TYPE.COORDINATES;
                                                        break;
                                                    case "FAX":
                                                        type = MyINFOContactItem.CONTACT_TYPE.FAX;
                                                        break;
                                                    case "LINK":
                                                        type = MyINFOContactItem.CONTACT_TYPE.LINK;
                                                        break;
                                                    default:
                                                        type = MyINFOContactItem.CONTACT_TYPE.OTHER;
                                                        break;
                                                }

                                                MyINFOContactItem newContactItem = new MyINFOContactItem(contact.getId(), type, contact.getDescription(), infoName);
                                                newContactItem.setParent(myINFOContact);

                                                contactItemList.add(newContactItem);
                                            }
                                        } else {
                                            // Here a group without contacts fails the whole call,
                                            // while getNetwork only skips such a group.
                                            Utils.print("getContacts ERROR : contactsResponse.getContactGroupList().getContactList() is null");
                                            observer.onError(new Throwable("contactsResponse.getContactGroupList().getContactList() is null"));
                                            return;
                                        }

                                        contactList.add(myINFOContact);
                                    }
                                    // Delete runs before the bulk saves, so the stored contacts
                                    // end up matching this response exactly, not merged with older
                                    // entries.
                                    Data.getInstance().deleteAllContacts();
                                    Data.getInstance().saveBulkContacts(contactList);
                                    Data.getInstance().saveBulkContactItems(contactItemList);

                                    // Setting the local contacts version equal to the server
                                    // version records that this download is current. The same pair
                                    // is also written into the matching entry of the list stored
                                    // by VersionsManager, and the list is saved back.
                                    CIC currentCIC = SPManger.getCurrentCIC();
                                    if (currentCIC != null && currentCIC.getId() == cicID) {
                                        currentCIC.setContactsVersion(currentCIC.getServerContactsVersion());
                                        List<CIC> savedCICs = VersionsManager.getCICs();
                                        for (int i = 0; i < savedCICs.size(); i++) {
                                            if (savedCICs.get(i).getId() == currentCIC.getId()) {
                                                savedCICs.get(i).setServerContactsVersion(currentCIC.getServerContactsVersion());
                                                savedCICs.get(i).setContactsVersion(currentCIC.getServerContactsVersion());
                                            }
                                        }
                                        VersionsManager.saveCICs(savedCICs);
                                    } else {
                                        // Unlike the CIC path, this path saves the updated
                                        // VersionsUpdate right away.
                                        VersionsUpdate versionsUpdate = Data.getInstance().getVersionsUpdate();
                                        versionsUpdate.setContactsVersion(versionsUpdate.getServerContactsVersion());
                                        versionsUpdate.save();
                                    }
                                    observer.onComplete();
                                } else {
                                    Utils.print("getContacts ERROR : contactsResponse.getContactGroupList() is null");
                                    observer.onError(new Throwable("contactsResponse.getContactGroupList() is null"));
                                }

                            } else {
                                Utils.print("getContacts ERROR : contactsResponse is null");
                                observer.onError(new Throwable("contactsResponse is null"));
                            }
                        }, error -> {
                            Utils.print("getContacts ERROR " + error.getMessage());
                            observer.onError(error);
                        }
                );

            }
        };
    }

    /**
     * Finds trips between two zones.
     *
     * @param zoneIDStart
     * @param zoneIDEnd
     * @param searchLinks If true, it will search for trips that require a line change.
     * @param lineID      If not null, only trips using this line are kept
     * @param time
     * @return Trips List
     */
    public Single<List<Trip>> getTrips(final int zoneIDStart, final int zoneIDEnd, final boolean searchLinks, final String lineID, final Calendar time) {
        // Passing -1 for both stop ids means neither stopIdStart nor stopIdEnd is added to the
        // request.
        return getTrips(zoneIDStart, zoneIDEnd, searchLinks, lineID, time, -1, -1);
    }

    public Single<List<Trip>> getTrips(final int zoneIDStart, final int zoneIDEnd, final boolean searchLinks, final String lineID, final Calendar datetime, final int stopIDStart, final int stopIDEnd) {
        return new Single<List<Trip>>() {

            @Override
            protected void subscribeActual(final SingleObserver<? super List<Trip>> observer) {
                // The dateTime parameter is sent only for a moment after the end of today. A past
                // time, the present, or any time later today leaves it empty, so the server uses
                // its own current time. For example, a time three hours from now today sends
                // nothing, while the same hour tomorrow sends ";dateTime=" with the date in
                // dd-MM-yyyy HH:mm form.
                String dateTime = "";
                if (datetime != null) {
                    dateTime = CalendarUtils.getStringFromCalendar(datetime, "dd-MM-yyyy HH:mm");
                    Calendar now = Calendar.getInstance();
                    if (!datetime.getTime().after(now.getTime()) || isToday(datetime)) {
                        dateTime = "";
                    } else {
                        Utils.print("Date is older. Adding datetime");
                        dateTime = ";dateTime=" + dateTime;
                    }
                }
                // Parameters join in a fixed order: zones, cicId when in the cicId mode, the
                // optional dateTime, searchLinks, then optional stop ids. SPManger.getCurrentCIC()
                // must return a CIC in the cicId mode.
                String request = "[type=GetTrips2;zoneIdStart=" + zoneIDStart + ";zoneIdEnd=" + zoneIDEnd;
                if (BusCore.isTransdev()) {
                    request += ";cicId=" + SPManger.getCurrentCIC().getId();
                }
                request += dateTime + ";searchLinks=" + searchLinks;
                // A negative stop id leaves that parameter out, so -1 is the "no stop" value for
                // both ends.
                if (stopIDStart > -1) {
                    request += ";stopIdStart=" + stopIDStart;
                }
                if (stopIDEnd > -1) {
                    request += ";stopIdEnd=" + stopIDEnd;
                }
                request += "]";
                api.getTrips(request).subscribe(
                        tripsResponse -> {
                            // A missing trip list is reported as an error. An empty list is a
                            // normal success with no trips.
                            if (tripsResponse != null && tripsResponse.getTripList() != null) {
                                List<Trip> tripList = new ArrayList<>();
                                for (TripsResponse.Trip tripResponse : tripsResponse.getTripList()) {
                                    Trip trip = new Trip(tripResponse);
                                    TripsResponse.SingleLine singleLineResponse = tripResponse.getSingleLine();
                                    if (singleLineResponse != null) {
                                        trip.setSingleLine(new SingleLine(singleLineResponse));
                                    }
                                    // Notes are joined with " | " between items and no trailing
                                    // separator, so ["a", "b", "c"] becomes "a | b | c". An empty
                                    // list gives an empty string.
                                    List<String> notes = tripResponse.getNoteList();
                                    if (notes != null) {
                                        String note = "";
                                        for (Iterator<String> iterator = notes.iterator(); iterator.hasNext();) {
                                            String value = iterator.next();
                                            note = note + value + (iterator.hasNext() ? " | " : "");
                                        }
                                        trip.setNotes(note);
                                    }

                                    // Stop times and stop hours are added in response order; a
                                    // null list adds nothing.
                                    List<ResponseObjects.StopTime> stopTimeList = tripResponse.getStopTimeList();
                                    if (stopTimeList != null) {
                                        for (ResponseObjects.StopTime stopTime : stopTimeList) {
                                            trip.addStopTime(new StopTime(stopTime));
                                        }
                                    }

                                    List<TripsResponse.StopHour> stopHourList = tripResponse.getStopHourList();
                                    if (stopHourList != null) {
                                        for (TripsResponse.StopHour stopHour : stopHourList) {
                                            trip.addStopHour(new StopHour(stopHour));
                                        }
                                    }

                                    // A trip without overflow that has a single line takes that
                                    // line's id as its first line id. Other trips keep whatever
                                    // Trip's constructor set.
                                    if (!trip.hasOverflow() && trip.getSingleLine() != null) {
                                        trip.setFirstLineID(trip.getSingleLine().getId());
                                    }
                                    tripList.add(trip);
                                }

                                // When a line filter is given, a trip is removed only if neither
                                // check finds the line. Each check starts as "no match" (true) and
                                // is cleared when a match is found.
                                if (lineID != null) {

                                    Iterator<Trip> iterator = tripList.iterator();

                                    while (iterator.hasNext()) {
                                        Trip trip = iterator.next();
                                        boolean singleLineCheck = true;
                                        boolean dualLineCheck = true;
                                        // Both sides are cleaned to digits and dots before
                                        // comparing. So lineID "L-205" matches a single line with
                                        // company id "205" or "B205".
                                        if (trip.getSingleLine() != null && trip.getSingleLine().getCompanyId().replaceAll("[^\\d.]", "").equals(lineID.replaceAll("[^\\d.]", ""))){
                                            singleLineCheck = false;
                                        }

                                        // For trips that use two lines, a match on either the
                                        // first or the second company id keeps the trip. The
                                        // second id is read only when a first id exists.
                                        if (trip.getFirstCompanyID() != null && (trip.getFirstCompanyID().replaceAll("[^\\d.]", "").equals(lineID.replaceAll("[^\\d.]", "")) || trip.getSecondCompanyID().replaceAll("[^\\d.]", "").equals(lineID.replaceAll("[^\\d.]", "")))){
                                            dualLineCheck = false;
                                        }

                                        if (singleLineCheck && dualLineCheck){
                                            iterator.remove();
                                        }
                                    }
                                }

                                // The filtered list is stored in SharedObjects before the observer
                                // is notified, so anything reacting to success already sees it
                                // there.
                                SharedObjects.getInstance().setTrips(tripList);
                                observer.onSuccess(tripList);
                            } else {
                                observer.onError(new Throwable("trips object null"));
                            }
                        },
                        error -> {
                            observer.onError(error);
                        }
                );
            }
        };
    }

    /**
     * Returns the list of destination zones reachable from the given origin.
     *
     * @param zoneIDStart Origin zone
     * @param stopIDStart Origin stop, only sent when searching by stop is enabled
     * @param isDirect    If false, destinations reachable with a line change are included
     * @param time        Only used if it is later than now
     * @return The list of zones, each with the stops reachable from the origin.
     */
    public Single<List<OperatorZone>> getDestinationsByOrigin(final int zoneIDStart, final int stopIDStart, final boolean isDirect, final Calendar time) {
        return new Single<List<OperatorZone>>() {

            @Override
            protected void subscribeActual(final SingleObserver<? super List<OperatorZone>> observer) {
                // Unlike getTrips, this request always carries a dateTime. The given time is used
                // only when it is after now, and the current time otherwise. The pattern puts
                // "%20", an encoded space, between date and time, because the value goes straight
                // into the request string.
                Calendar now = Calendar.getInstance();
                String nowString = CalendarUtils.getStringFromCalendar(now, "dd-MM-yyyy%20HH:mm");
                String paramDateTime = time != null && time.after(now)
                        ? CalendarUtils.getStringFromCalendar(time, "dd-MM-yyyy%20HH:mm") : nowString;

                String request = ("[type=GetDestinationsByOrigin;originZoneId=" + zoneIDStart + ";dateTime=" + paramDateTime);
                if (BusCore.isTransdev()) {
                    request += ";cicId=" + SPManger.getCurrentCIC().getId();
                }
                // searchLinks is the inverse of isDirect: asking for direct destinations sends
                // searchLinks=false.
                request += ";searchLinks=" + !isDirect;

                // Stops are requested only when the profile enables search by stop, and the origin
                // stop only when it is not negative. Without includeStops, zones come back without
                // stop lists.
                if (Config.getProfile().hasSearchByStop()) {
                    request += ";includeStops=true";
                    if (stopIDStart > -1) {
                        request += ";originStopId=" + stopIDStart;
                    }
                }

                request += "]";

                // A failed request is resubscribed up to five more times, and only then is the
                // error passed on.
                api.getDestinationsByOrigin(request).retry(5).subscribe(
                        destinationsByOriginResponse -> {
                            if (destinationsByOriginResponse != null && destinationsByOriginResponse.getOperatorZoneList() != null) {
                                List<OperatorZone> zoneList = new ArrayList<>();
                                for (ResponseObjects.OperatorZone operatorZoneResponse : destinationsByOriginResponse.getOperatorZoneList()) {
                                    OperatorZone operatorZone = new OperatorZone(operatorZoneResponse);
                                    zoneList.add(operatorZone);
                                    if (operatorZoneResponse.getStopList() != null) {
                                        List<Stop> stopList = new ArrayList<>();
                                        for (ResponseObjects.Stop stop : operatorZoneResponse.getStopList()) {
                                            // Stops are rebuilt from the SharedObjects stop map,
                                            // not from the response fields. So that map must be
                                            // filled before this call, and stops it does not
                                            // contain are dropped from the zone.
                                            Stop stopFromMap = SharedObjects.getInstance().getAllStopsMap().get(stop.getId());
                                            if (stopFromMap != null) {
                                                //Copy the cached stop and link it to this zone
                                                Stop stopCopy = new Stop(stopFromMap);
                                                // Each returned stop is a copy holding its own copy
                                                // of the zone. This keeps the cached map stop and
                                                // the zone object returned to the caller unchanged.
                                                stopCopy.setZone(new OperatorZone(operatorZone));
                                                stopList.add(stopCopy);
                                            }
                                        }
                                        Utils.print("Zone: " + operatorZone.toString());
                                        operatorZone.setStopList(stopList);
                                    }
                                }
                                
                                observer.onSuccess(zoneList);
                            } else {
                                observer.onError(new Throwable("destinationsByOriginResponse is null"));
                            }
                        },
                        observer::onError
                );
            }
        };
    }

    /**
     * Returns a Stops list which serves the selected destination in the destination filter.
     *
     * @param originIsStop      If true, originID is a stop id, otherwise a zone id
     * @param originID
     * @param destinationIsStop If true, destinationID is a stop id, otherwise a zone id
     * @param destinationID     Ignored if negative
     * @param originLineID
     * @return
     */
    public Single<List<Stop>> getStopOrigins(final boolean originIsStop, final int originID, final boolean destinationIsStop, final int destinationID, final String originLineID) {
        return new Single<List<Stop>>() {

            @Override
            protected void subscribeActual(final SingleObserver<? super List<Stop>> observer) {
                // The origin key depends on originIsStop, and the destination key depends on
                // destinationIsStop. A negative destinationID sends no destination, and a null
                // originLineID sends no lineCode.
                String request = "";
                if (originIsStop) {
                    request = "[type=GetStopOrigins;originStopId=" + originID;
                } else {
                    request = "[type=GetStopOrigins;originZoneId=" + originID;
                }
                if (destinationID > -1) {
                    if (destinationIsStop) {
                        request += ";destinationStopId=" + destinationID;
                    } else {
                        request += ";destinationZoneId=" + destinationID;
                    }
                }
                if (originLineID != null) {
                    request += ";lineCode=" + originLineID;
                }
                if (BusCore.isTransdev()) {
                    request += ";cicId=" + SPManger.getCurrentCIC().getId();
                }
                request += "]";
                api.getStopOrigins(request).subscribe(

                        stopOriginsResponse -> {
                            // A null stop list is an error, while an empty one succeeds with no
                            // stops.
                            if (stopOriginsResponse != null && stopOriginsResponse.getStopList() != null) {
                                List<Stop> stopList = new ArrayList<>();
                                for (ResponseObjects.Stop stopResponse : stopOriginsResponse.getStopList()) {
                                    // Unlike getDestinationsByOrigin, stops are built from the
                                    // response and linked to zone and geography read from local
                                    // Data. So getNetwork's data should already be stored; ids not
                                    // found there leave the links as Data returns them.
                                    stopList.add(new Stop(
                                            stopResponse,
                                            Data.getInstance().getOperatorZoneByID(stopResponse.getOperatorZoneId()),
                                            Data.getInstance().getDistrito(stopResponse.getDistritoId()),
                                            Data.getInstance().getConcelho(stopResponse.getConcelhoId()),
                                            Data.getInstance().getFreguesia(stopResponse.getFreguesiaId())
                                    ));
                                }
                                observer.onSuccess(stopList);
                            } else {
                                observer.onError(new Throwable("stopOriginsResponse is null"));
                            }
                        },
                        observer::onError
                );
            }
        };
    }

    /**
     * Returns a list of estimated time of arrival for the selected stop.
     *
     * @param originStopID The stop where the ETAs are needed
     * @return
     */
    public Single<List<StopTime>> getNextStopTimes(final int originStopID) {
        return new Single<List<StopTime>>() {
            @Override
            protected void subscribeActual(final SingleObserver<? super List<StopTime>> observer) {
                // Stop-only variant: no destination, no line, and no orientation filtering.
                String request = "[type=GetNextStopTimes;stopId=" + originStopID;
                if (BusCore.isTransdev()) {
                    request += ";cicId=" + SPManger.getCurrentCIC().getId();
                }
                request += "]";
                getNextStopTimes(request, observer, false, false);
            }
        };
    }

    /**
     * Returns a list of estimated time of arrival for the selected stop.
     *
     * @param originStopID - The stop where the ETAs are needed
     * @param destinationID
     * @param destinationIsOperatorZone - If true, destinationID is a zone id, otherwise a stop id
     */
    public Single<List<StopTime>> getNextStopTimes(final int originStopID, final int destinationID, final boolean destinationIsOperatorZone) {
        return new Single<List<StopTime>>() {
            @Override
            protected void subscribeActual(final SingleObserver<? super List<StopTime>> observer) {
                // destinationIsOperatorZone picks between destinationZoneId and destinationStopId.
                // No negative-id check is made here, so the id is always sent.
                String request = "[type=GetNextStopTimes;stopId=" + originStopID;

                if (destinationIsOperatorZone) {
                    request += ";destinationZoneId=" + destinationID;
                } else {
                    request += ";destinationStopId=" + destinationID;
                }

                if (BusCore.isTransdev()) {
                    request += ";cicId=" + SPManger.getCurrentCIC().getId();
                }
                request += "]";
                getNextStopTimes(request, observer, false, false);

            }
        };
    }

    /**
     * Returns a list of estimated time of arrival for a specific stop.
     *
     * @param originStopID        - The stop where the ETAs are needed
     * @param lineCompanyID
     * @param filterOrientation   - If true, only times matching lineGoing are kept
     * @param lineGoing
     */
    public Single<List<StopTime>> getNextStopTimes(final int originStopID, final String lineCompanyID, final boolean filterOrientation, final boolean lineGoing) {
        return new Single<List<StopTime>>() {
            @Override
            protected void subscribeActual(final SingleObserver<? super List<StopTime>> observer) {
                // Line-filtered variant, and the only one that passes the orientation filter
                // through to the shared handler. lineCompanyID is appended as given, so null
                // becomes the text "null".
                String request = "[type=GetNextStopTimes;stopId=" + originStopID + ";lineCode=" + lineCompanyID;
                if (BusCore.isTransdev()) {
                    request += ";cicId=" + SPManger.getCurrentCIC().getId();
                }
                request += "]";
                getNextStopTimes(request, observer, filterOrientation, lineGoing);
            }
        };
    }

    /**
     * Returns a list of estimated time of arrival from the selected stop to the destination filter.
     *
     * @param originStopID
     * @param destinationID
     * @param lineCompanyID
     * @param destinationIsOperatorZone - If true, destinationID is a zone id, otherwise a stop id
     */
    public Single<List<StopTime>> getNextStopTimes(final int originStopID, final int destinationID, final String lineCompanyID, final boolean destinationIsOperatorZone) {
        return new Single<List<StopTime>>() {
            @Override
            protected void subscribeActual(final SingleObserver<? super List<StopTime>> observer) {
                // Combines a line code with a zone or stop destination, without orientation
                // filtering.
                String request = "[type=GetNextStopTimes;stopId=" + originStopID + ";lineCode=" + lineCompanyID;
                if (destinationIsOperatorZone) {
                    request += ";destinationZoneId=" + destinationID;
                } else {
                    request += ";destinationStopId=" + destinationID;
                }
                if (BusCore.isTransdev()) {
                    request += ";cicId=" + SPManger.getCurrentCIC().getId();
                }
                request += "]";
                getNextStopTimes(request, observer, false, false);
            }
        };
    }

    /**
     * Shared response handling for all the getNextStopTimes variants. It subscribes to the
     * prepared request and reports straight to the outer observer, so the public variants differ
     * only in the request string and the filter flags.
     */
    private void getNextStopTimes(final String request, final SingleObserver<? super List<StopTime>> observer, final boolean filterOrientation, final boolean lineGoing) {
        api.getNextStopTimes(request).subscribe(

                nextStopTimesResponse -> {
                    if (nextStopTimesResponse != null && nextStopTimesResponse.getStopTimeList() != null) {
                        List<StopTime> stopTimeList = new ArrayList<>();
                        for (ResponseObjects.StopTime stopTime : nextStopTimesResponse.getStopTimeList()) {
                            // With filtering off every time is kept. With it on, only times whose
                            // going flag equals lineGoing remain; lineGoing true keeps just the
                            // going direction.
                            if (!filterOrientation || (filterOrientation && stopTime.isGoing() == lineGoing)) {
                                stopTimeList.add(new StopTime(stopTime));
                            }
                        }
                        observer.onSuccess(stopTimeList);
                    } else {
                        observer.onError(new Throwable("nextStopTimesResponse object is null"));
                    }
                },
                observer::onError
        );
    }


    /**
     * @param originZoneID
     * @param originStopID
     * @param destinationZoneID
     * @param destinationStopID
     * @param lineID
     * @param secondLineID
     * @param overFlowZoneID
     * @param overFlowStopID
     * @return A Tariff with either the price combinations or the prices of each line.
     */
    public Single<Tariff> getPrices(final int originZoneID, final int originStopID, final int destinationZoneID, final int destinationStopID, final int lineID, final int secondLineID, final int overFlowZoneID, final int overFlowStopID) {
        // Requests prices as JSON and builds a Tariff in one of two shapes. With combinations, it
        // holds one price list per combination. Otherwise it holds a sparse array of per-line
        // prices keyed by display order minus one. Any -1 id argument means that parameter is left
        // out.
        return new Single<Tariff>() {
            @Override
            protected void subscribeActual(final SingleObserver<? super Tariff> observer) {
                String request = "[type=GetPrices;zoneIdStart=" + originZoneID + ";zoneIdEnd=" + destinationZoneID + ";lineId=" + lineID;
                // Stop ids are sent only when the profile asks for stops in price requests.
                if (Config.getProfile().priceRequestWithStops()) {
                    if (originStopID > -1) {
                        request += ";stopIdStart=" + originStopID;
                    }
                    if (destinationStopID > -1) {
                        request += ";stopIdEnd=" + destinationStopID;
                    }
                }
                // The second line and overflow parameters go into this one request only when the
                // profile does not use multiple price requests. Otherwise they are left out, and
                // one request is made per line.
                if (!Config.getProfile().pricesMultipleRequests()) {
                    if (secondLineID > -1) {
                        request += ";secondLineId=" + secondLineID;
                    }
                    if (overFlowZoneID > -1) {
                        request += ";overflowZoneId=" + overFlowZoneID;
                    }
                    if (overFlowStopID > -1) {
                        request += ";overflowStopId=" + overFlowStopID;
                    }
                }
                // The mode parameter asks the server for JSON, which is why this call uses its own
                // Gson-based client below.
                request += ";ReponseMode=json]";

                // A separate Retrofit instance with the Gson converter is built on every
                // subscription. It does not set the constructor's 60-second timeouts, so OkHttp's
                // defaults apply.
                HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
                interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
                httpClient.addInterceptor(interceptor);
                BusServicesAPI api = new Retrofit.Builder().baseUrl(Config.getProfile().getServicesBaseURL())
                        .client(httpClient.build())
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                        .build().create(BusServicesAPI.class);

                api.getPrices(request).subscribe(
                        pricesResponse -> {
                            if (pricesResponse == null) {
                                Utils.print("getPrices ERROR : pricesResponse is null");
                                observer.onError(new Throwable("pricesResponse is null"));
                                return;
                            }
                            // The hasCombinations flag picks which of the two Tariff shapes is
                            // filled, and it is stored on the Tariff so readers know which one to
                            // use.
                            Tariff tariff = new Tariff(pricesResponse.hasCombinations());

                            if (pricesResponse.hasCombinations()) {
                                if (pricesResponse.getCombinationList() != null) {
                                    List<Tariff.Combination> tariffCombinationList = new ArrayList<>();
                                    for (PricesResponse.Combination combination : pricesResponse.getCombinationList()) {
                                        // Combinations with no line prices are skipped. For the
                                        // rest, only the first line price's price list is used.
                                        if (combination.getLinePriceList() != null && combination.getLinePriceList().size() != 0) {
                                            Tariff.Combination tariffCombination = new Tariff.Combination(combination);
                                            List<Tariff.Price> tariffPriceList = new ArrayList<>();
                                            for (PricesResponse.Price price : combination.getLinePriceList().get(0).getPriceList()) {
                                                tariffPriceList.add(new Tariff.Price(price));
                                            }
                                            tariffCombination.setPriceList(tariffPriceList);
                                            tariffCombinationList.add(tariffCombination);
                                        }
                                    }
                                    tariff.setCombinationList(tariffCombinationList);
                                } else {
                                    Utils.print("getPrices ERROR : pricesResponse.getTariff().getCombinationList() is null");
                                    observer.onError(new Throwable("pricesResponse.getTariff().getCombinationList() is null"));
                                    return;
                                }
                            } else {
                                // A null or empty line price list fails the call.
                                if (pricesResponse.getLinePriceList() != null && pricesResponse.getLinePriceList().size() != 0) {
                                    SparseArray<Tariff.LinePrice> tariffLinePriceSparseArray = new SparseArray<>();
                                    for (PricesResponse.LinePrice linePrice : pricesResponse.getLinePriceList()) {
                                        Tariff.LinePrice tariffLinePrice = new Tariff.LinePrice(linePrice);
                                        List<Tariff.Price> tariffPriceList = new ArrayList<>();
                                        for (PricesResponse.Price price : linePrice.getPriceList()) {
                                            tariffPriceList.add(new Tariff.Price(price));
                                        }
                                        // Display order is 1-based. An order below 1 fails the
                                        // whole call, even partway through the loop, and no Tariff
                                        // is delivered.
                                        if (linePrice.getOrder() < 1) {
                                            observer.onError(new Throwable("LinePrice display_order less than 1"));
                                            return;
                                        }
                                        tariffLinePrice.setPriceList(tariffPriceList);
                                        // The key is order minus one: orders 1 and 2 become keys 0
                                        // and 1. Two line prices with the same order share a key,
                                        // and the later one replaces the earlier.
                                        tariffLinePriceSparseArray.put(linePrice.getOrder() - 1, tariffLinePrice);
                                    }
                                    tariff.setLinePriceSparseArray(tariffLinePriceSparseArray);
                                } else {
                                    Utils.print("getPrices ERROR : pricesResponse.getTariff().getLinePriceList() is null");
                                    observer.onError(new Throwable("pricesResponse.getTariff().getLinePriceList() is null"));
                                    return;
                                }
                            }
                            observer.onSuccess(tariff);
                        },
                        error -> {
                            Utils.print("getPrices ERROR : " + error.getMessage());
                            observer.onError(error);
                        }
                );
            }
        };
    }

    /**
     * XML variant of getPrices that uses the shared client, with only origin zone, destination
     * zone and line. It builds the same two Tariff shapes, so callers can read both kinds of
     * result the same way.
     */
    public Single<Tariff> getPricesXML(final int originZoneID, final int destinationZoneID, final int lineID) {
        return new Single<Tariff>() {
            @Override
            protected void subscribeActual(final SingleObserver<? super Tariff> observer) {
                String request = "[type=GetPrices;zoneIdStart=" + originZoneID + ";zoneIdEnd=" + destinationZoneID + ";lineId=" + lineID + "]";
                api.getPricesXML(request).subscribe(
                        response -> {
                            if (response != null && response.getTariff() != null) {
                                PricesResponseXML.Tariff pricesResponse = response.getTariff();
                                Tariff tariff = new Tariff(pricesResponse.hasCombinations());

                                if (pricesResponse.hasCombinations()) {
                                    if (pricesResponse.getCombinationList() != null) {
                                        List<Tariff.Combination> tariffCombinationList = new ArrayList<>();
                                        for (PricesResponseXML.Combination combination : pricesResponse.getCombinationList()) {
                                            // Combinations without a line or without prices are
                                            // skipped, not treated as errors.
                                            if (combination.getLine() != null && combination.getLine().getPriceList() != null) {
                                                Tariff.Combination tariffCombination = new Tariff.Combination(combination);
                                                List<Tariff.Price> tariffPriceList = new ArrayList<>();
                                                for (PricesResponseXML.Price price : combination.getLine().getPriceList()) {
                                                    tariffPriceList.add(new Tariff.Price(price));
                                                }
                                                tariffCombination.setPriceList(tariffPriceList);
                                                tariffCombinationList.add(tariffCombination);
                                            }
                                        }
                                        tariff.setCombinationList(tariffCombinationList);
                                    } else {
                                        Utils.print("getPrices ERROR : pricesResponse.getTariff().getCombinationList() is null");
                                        observer.onError(new Throwable("pricesResponse.getTariff().getCombinationList() is null"));
                                        return;
                                    }
                                } else {
                                    // The XML response carries a single line's prices, so the
                                    // result has exactly one line price and no display order to
                                    // check.
                                    if (pricesResponse.getLine() != null && pricesResponse.getLine().getPriceList() != null) {
                                        List<Tariff.Price> tariffPriceList = new ArrayList<>();
                                        for (PricesResponseXML.Price price : pricesResponse.getLine().getPriceList()) {
                                            tariffPriceList.add(new Tariff.Price(price));
                                        }
                                        // The one line's prices, at key 0 as the first line of
                                        // getPrices' sparse array
                                        Tariff.LinePrice tariffLinePrice = new Tariff.LinePrice(new PricesResponse.LinePrice());
                                        tariffLinePrice.setPriceList(tariffPriceList);
                                        SparseArray<Tariff.LinePrice> tariffLinePriceSparseArray = new SparseArray<>();
                                        tariffLinePriceSparseArray.put(0, tariffLinePrice);
                                        tariff.setLinePriceSparseArray(tariffLinePriceSparseArray);
                                    } else {
                                        Utils.print("getPrices ERROR : pricesResponse.getTariff().getLinePriceList() is null");
                                        observer.onError(new Throwable("pricesResponse.getTariff().getLinePriceList() is null"));
                                        return;
                                    }
                                }
                                observer.onSuccess(tariff);
                            } else {
                                Utils.print("getPrices ERROR : pricesResponse is null");
                                observer.onError(new Throwable("pricesResponse is null"));
                            }
                        },
                        error -> {
                            Utils.print("getPrices ERROR : " + error.getMessage());
                            observer.onError(error);
                        }
                );
            }
        };
    }

    /**
     * Checks if the given calendar is on today's date.
     *
     * @param cal
     * @return True if the calendar date is today
     */
    private boolean isToday(Calendar cal) {
        // Day, month and year are compared field by field, each read in that calendar's own time
        // zone. The time of day is ignored, so any moment on today's date returns true.
        Calendar today = Calendar.getInstance(Locale.getDefault());
        int dayToday = today.get(Calendar.DAY_OF_MONTH);
        int monthToday = today.get(Calendar.MONTH);
        int yearToday = today.get(Calendar.YEAR);

        int dayCal = cal.get(Calendar.DAY_OF_MONTH);
        int monthCal = cal.get(Calendar.MONTH);
        int yearCal = cal.get(Calendar.YEAR);

        return dayToday == dayCal && monthToday == monthCal && yearToday == yearCal;
    }
}
