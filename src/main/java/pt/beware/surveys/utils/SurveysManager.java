/*
 * Static facade over one shared instance that holds the context and survey configuration and runs
 * the survey requests. init must run first and setConfig before any request, since the methods
 * that use the shared instance or its config dereference them without checks. Full sync and list
 * refresh each run as an AsyncTask that fills a bracketed Request string from config and GETs it.
 * The first cleans the database and downloads the listed surveys in turn, reporting through
 * event-bus messages, while the second filters the list against block records and reports through
 * caller Runnables. Single items come from a lazily built Retrofit client as an RxJava Single.
 */
package pt.beware.surveys.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import de.greenrobot.event.EventBus;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.http.Header;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.BlockedSurvey;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.messages.SMFetchSurveys;
import pt.beware.surveys.misc.BewareConnect;
import pt.beware.surveys.online.SurveyParser;
import pt.beware.surveys.online2.SendAllSurveys;
import pt.beware.surveys.online2.SurveyListResponse;
import pt.beware.surveys.online2.SurveysAPI;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class SurveysManager {


    // Singleton
    private static SurveysManager instance = null;

    /**
     * Public, but only init also initialises Data and stores the shared instance; an object built
     * here directly is never seen by the static methods.
     */
    public SurveysManager(Context context) {
        this.context = context;
    }

    // ======
    // Config
    private Context context;
    /**
     * Null until setConfig runs; the request builders read it unchecked, so a request made before
     * then throws NullPointerException.
     */
    private SurveyConfig config;
    /**
     * Only the first call has any effect: later calls keep the first context and do not initialise
     * Data again.
     */
    public static void init(Context context){
        if (instance == null) {

            instance = new SurveysManager(context);
            Data.init(context);
        }
    }

    /**
     * Throws NullPointerException if init has not run, because instance is dereferenced directly.
     */
    public static Context getContext(){
        return instance.context;
    }


    public static SurveyConfig getConfig() {
        return instance.config;
    }

    /**
     * A new config reaches later list and item requests, but not the Retrofit base URL once
     * getSurveyItem has built its client.
     */
    public static void setConfig(SurveyConfig c){
        instance.config = c;

    }

    // =========
    // Functions

    public static void synchronizeSurveys(){
        // The outcome arrives only as an SMFetchSurveys event, never as a return value.
        instance.startSync();

    }

    /**
     * Each call starts a new thread over the stored responses; this one posts an SMSubmitMessage
     * at the end, the variant without notification does not.
     */
    public static void sendSurveys(){
        new SendAllSurveys(true).start();
    }

    public static void sendSurveysWhithoutNotification(){
        new SendAllSurveys(false).start();
    }


    public static ArrayList<Survey> getSurveys(){
        // The cast requires the data layer to return an ArrayList, otherwise it throws
        // ClassCastException.
        ArrayList<Survey> l = (ArrayList<Survey>) Data.getInstance().getAllSurveys();

        Utils.print("Got "+l.size()+" surveys");

        return l;
    }

    public static boolean isSurveyBlocked(SurveyItem item){
        return Data.getInstance().isSurveyBlocked(item.getId());
    }

    public static void completeSurvey(SurveyItem item){

        // Stores a block record stamped now with both flags true, whereas blockSurvey passes the
        // caller's delete flag and false; the list refresh later tests these records with
        // isSurveyCompleted and isBlockedForever.
        new BlockedSurvey(item.getId(), Calendar.getInstance(), true, true).save();
    }

    // Server communication functions

    /**
     * Cleans database (without notice), fetches online list, saves it to the db, fetches
     * all the contents.
     *
     */
    private void startSync(){

        // A new task per call is required, since an AsyncTask instance can execute only once.
        Sync s = new Sync();
        s.execute();
    }

    /**
     * complete runs after the list has been filtered and saved; error runs when the request fails
     * or starting it throws.
     */
    public static void updateList(final Runnable complete, final Runnable error){
        instance.startListUpdate(complete,error);
    }
    public static ArrayList<SurveyItem> getSurveyItems(){
        // A null result becomes an empty list, so callers can iterate without checking.
        ArrayList<SurveyItem> s = (ArrayList<SurveyItem>) Data.getInstance().getAllSurveyItems();
        if (s == null)
            s =  new ArrayList<SurveyItem>();
        return s;
    }

    private void startListUpdate(final Runnable complete, final Runnable error){
        SyncSurveysList s = new SyncSurveysList(complete, error);
        s.execute();
    }

    public static void deleteAllSurveys() {
        Data.getInstance().deleteAllSurveys();
    }

    public static void blockSurvey(SurveyItem item, boolean delete){

        // The caller's delete flag decides the kind of block; the last flag is false here and true
        // only in completeSurvey.
        BlockedSurvey bl = new BlockedSurvey(item.getId(), Calendar.getInstance(), delete, false);
        bl.save();
    }


    /**
     * Used by Sync: fills the access URL from config, downloads the survey XML synchronously and
     * feeds it to a SurveyParser bound to this item. Any exception gives false, including a null
     * download, because getBytes is then called on null; true means parsing finished, not that
     * anything was stored.
     */
    private boolean fetchSurvey(SurveyItem item) {
        Utils.print("\n********\n** SUrvey: " + item.getName() + " " + "********\n***********\n");

        // String.replace swaps every occurrence, e.g. IDAsset "42" and language "pt" turn
        // "x?a=[@ida]&l=[@lan]" into "x?a=42&l=pt". This runs outside the try, so a null config
        // value throws to the caller instead of returning false.
        String s = item.getAccess_url().replace("[@ida]", getConfig().getIDAsset())
                .replace("[@dat]", getConfig().getDate())
                .replace("[@lan]", getConfig().getLanguage())
                .replace("[@apv]", getConfig().getAppVersion());

        String surveyxml = BewareConnect.getSynchronous(s);

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            SurveyParser parser = new SurveyParser(item);
            xr.setContentHandler(parser);
            xr.parse(new InputSource(new ByteArrayInputStream(((surveyxml).getBytes("UTF-8")))));


        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same download and parse as fetchSurvey, done on the calling thread, but it returns null on
     * any exception instead of false.
     */
    public static Survey getSurvey(SurveyItem item) {
        Utils.print("\n********\n** SUrvey: " + item.getName() + " " + "********\n***********\n");

        String s = item.getAccess_url().replace("[@ida]", getConfig().getIDAsset())
                .replace("[@dat]", getConfig().getDate())
                .replace("[@lan]", getConfig().getLanguage())
                .replace("[@apv]", getConfig().getAppVersion());
        Utils.print("Survey URL: "+s);
        String surveyxml = BewareConnect.getSynchronous(s);

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            SurveyParser parser = new SurveyParser(item);
            xr.setContentHandler(parser);
            xr.parse(new InputSource(new ByteArrayInputStream(((surveyxml).getBytes("UTF-8")))));


        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // The result is a data-store lookup by the item's id made after parsing, not an object
        // returned by the parser, so it can be null.
        return Data.getInstance().getSurveyByID(item.getId());
    }

    /**
     * Full resync: requests the survey list and, on success, cleans the database, then fetches
     * each listed survey before posting one SMFetchSurveys result.
     */
    private class Sync extends AsyncTask<String, Void, String> {

        public Sync() {

        }

        @Override
        protected String doInBackground(String... params) {
            // The template has no format specifiers, so String.format returns it unchanged; each
            // $NAME$ token is then replaced from config, e.g. IDAsset "A1" yields "IDAsset=A1;".
            // The string is relative, and the log shows it joined to the base URL.
            String url = String.format("?Request=[surveylist=true;" +
                            "IDCustomer=$IDCOSTUMER$;IDValidation=$IDVALIDATION$;" +
                            "IDAsset=$IDASSET$;Date=$DATE$;" +
                            "APPVersion=$APPVERSION$;RFormat=JSON;]"
                    )
                    .replace("$IDASSET$", SurveysManager.instance.config.getIDAsset())
                    .replace("$DATE$", SurveysManager.instance.config.getDate())
                    .replace("$APPVERSION$", SurveysManager.instance.config.getAppVersion())
                    .replace("$IDVALIDATION$", SurveysManager.instance.config.getIDValidation())
                    .replace("$IDCOSTUMER$", SurveysManager.instance.config.getIDCustomer());


            Utils.print("URL: "+SurveysManager.getConfig().getBaseURL()+url);
            try {
                // Results are reported only from the handler callbacks; doInBackground itself
                // always returns null.
                BewareConnect.get(url, null,new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {

                        // Empty the database
                        Data.getInstance().cleanDatabase();
                        Utils.print("Got: " + content);
                        Gson gson = new Gson();
                        // The database has already been cleaned at this point, even when this body
                        // cannot be parsed.
                        SurveyListResponse l = gson.fromJson(content, SurveyListResponse.class);
                        for (SurveyItem item : l.getSurveys()) {
                            // The first failed fetch posts false and ends the loop; later items
                            // are not attempted and items fetched earlier are not undone.
                            if(!fetchSurvey(item)){
                                EventBus.getDefault().post(new SMFetchSurveys(false));
                                return;
                            }
                        }
                        EventBus.getDefault().post(new SMFetchSurveys(true));
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {


                        // Any request failure reports false, whatever the body says.
                        EventBus.getDefault().post(new SMFetchSurveys(false));


                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Covers exceptions thrown while building or starting the request.
                EventBus.getDefault().post(new SMFetchSurveys(false));
            }


            return null;
        }
    }

    /**
     * Returns a cold Single: nothing is sent until subscription, and each subscription builds a
     * fresh request with the current time, sends it, saves the parsed item and only then hands it
     * to the observer on the main thread.
     */
    public static Single<SurveyItem> getSurveyItem(String id){

        // Built once on first use and kept in the static api field, so the base URL read from
        // getItemURL then stays fixed; Retrofit rejects a base URL that does not end in a slash.
        if (api == null) {

            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // BODY level logs full request and response bodies.
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS).connectTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(interceptor).build();

            // Non-strict SimpleXML parsing skips XML content the model does not declare, and the
            // call adapter subscribes calls on the io scheduler by default.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(getConfig().getItemURL())
                    .client(client)
                    .addConverterFactory(SimpleXmlConverterFactory.createNonStrict(new Persister(new AnnotationStrategy())))

                    .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                    .build();

            api = retrofit.create(SurveysAPI.class);
        }

        return new Single<SurveyItem>() {
            @Override
            protected void subscribeActual(final SingleObserver<? super SurveyItem> observer) {

        // Example: id "15" gives "[IDSurvey=15;IDType=7;IDAsset=…;Date=…;…;RFormat=XML;]". IDType
        // is always 7, and Date is the device's current time, whereas the list requests take Date
        // from config.
        String url = "[IDSurvey="+id+";" +
                "IDType=7;" +
                "IDAsset="+SurveysManager.instance.config.getIDAsset()+";"+
                "Date="+SurveysManager.getCurrentDate()+";"+
                "IDValidation="+SurveysManager.instance.config.getIDValidation()+";"+
                "APPVersion="+SurveysManager.instance.config.getAppVersion()+";"+
                "IDCustomer="+SurveysManager.instance.config.getIDCustomer()+";"+
                "RFormat=XML;]";
                Utils.print("URL: "+SurveysManager.getConfig().getItemURL()+"Default.aspx?Request="+url);

        // subscribeOn keeps the network call off the caller's thread and observeOn moves the save
        // and delivery to the main thread; if the save throws, the observer receives an error
        // instead of the item.
        api.getSurveyItem(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(si -> {
                    si.save();
                })
                .subscribe(observer);
            }
        };
    }

    /**
     * Created lazily by getSurveyItem, shared by all its calls and never reset.
     */
    private static SurveysAPI api = null;

    /**
     * Local time as year-month-day and 24-hour time; a new formatter per call means no
     * SimpleDateFormat instance is shared between threads.
     */
    public static String getCurrentDate(){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(Calendar.getInstance().getTime());
    }



    /**
     * List refresh: clears stored items, recalculates blocks, then requests the list, stores the
     * entries that pass filtering and ends by running complete or error.
     */
    private class SyncSurveysList extends AsyncTask<String, Void, String> {

        private Runnable complete, error;
        public SyncSurveysList(Runnable complete, Runnable error) {
            this.complete = complete;
            this.error = error;
        }

        @Override
        protected String doInBackground(String... params) {

            // The items are deleted before the request, so a failed request leaves getSurveyItems
            // with no stored items.
            Data.getInstance().deleteAllSurveyItems();

            Data.getInstance().recalculateBlockedSurveys();
            String url = String.format("?Request=[surveylist=true;" +
                            "IDCustomer=$IDCOSTUMER$;IDValidation=$IDVALIDATION$;" +
                            "IDAsset=$IDASSET$;Date=$DATE$;" +
                            "APPVersion=$APPVERSION$;RFormat=JSON;]"
                    )
                    .replace("$IDASSET$", SurveysManager.instance.config.getIDAsset())
                    .replace("$DATE$", SurveysManager.instance.config.getDate())
                    .replace("$APPVERSION$", SurveysManager.instance.config.getAppVersion())
                    .replace("$IDVALIDATION$", SurveysManager.instance.config.getIDValidation())
                    .replace("$IDCOSTUMER$", SurveysManager.instance.config.getIDCustomer());


            Utils.print("URL: "+SurveysManager.getConfig().getBaseURL()+url);


            try {
                BewareConnect.get(url, null, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String content) {



                        Utils.print("Got: " + content);

                        Gson gson = new Gson();

                        SurveyListResponse l = gson.fromJson(content, SurveyListResponse.class);
                        for (SurveyItem si : l.getSurveys()) {

                            // Checks run in order and the first match skips the item: an end date
                            // already past, then a type other than 3 when only unique surveys are
                            // wanted, then block records. A null end date never expires.
                            if (si.getEndDate()!=null&&si.getEndDate().before(Calendar.getInstance())) {
                                Utils.print("REJECTIG survey " + si.getName() + " because its validation ended. ");
                                continue;
                            }
                            if (instance.config.isUniqueSurveysOnly() && si.getType() != 3) {
                                Utils.print("REJECTIG survey " + si.getName() + " because its not unique. ");
                                continue; // só mostra se fores unique
                            }
                            // Blocked entries split three ways: completed or blocked forever are
                            // dropped, while any other block is still saved but logged as
                            // rejected, so it stays in storage next to the accepted items.
                            if (Data.getInstance().isSurveyBlocked(si.getId())) {
                                if (Data.getInstance().isSurveyCompleted(si.getId())) {
                                    Utils.print("REJECTIG survey " + si.getName() + " because user already answered.");
                                    continue;
                                }
                                if (Data.getInstance().isBlockedForever(si.getId())){
                                    Utils.print("REJECTIG survey " + si.getName() + " because user didn't want to answer ever.");
                                    continue;
                                }
                                else{
                                    Utils.print("REJECTIG survey " + si.getName() + " because user didn't want to answer in the last 24h.");


                                    // Resets it, updates the info. Surveys that are blocked for long periods should stay in a DB (not deleted)
                                    si.save();
                                    continue;
                                }
                            }

                            Utils.print("ACCEPTING survey " + si.getName() + "!");

                            // Apart from temporarily blocked entries, only those reaching here are
                            // stored, since all items were cleared at the start.
                            si.save();

                        }

                        // complete runs once every entry has been processed, even if none was
                        // accepted.
                        complete.run();
                    }

                    @Override
                    public void onFailure(String content, Throwable error) {


                        Utils.print("Fetch list Failed");
                        // The qualified name is required because the Throwable parameter error
                        // hides the Runnable field of the same name.
                        SyncSurveysList.this.error.run();


                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Utils.print("Fetch list exception");
                // Here error resolves to the Runnable field, as no parameter of that name is in
                // scope.
                error.run();
            }
            return null;
        }
    }




}
