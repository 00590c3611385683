/*
 * Exposes the settings that differ between builds of the app; most instance methods read one
 * boolean, integer or string resource through the BusCore singleton's Resources, so a build
 * changes behaviour by supplying different resource values rather than code. getServicesBaseURL
 * and getSurveysBaseURL choose between two such URLs using the staging flag. prepareSurveys first
 * initialises SurveysManager and clears its stored surveys. It then fills a SurveyConfig with an
 * installation ID, the app's version name, server URLs and texts, and hands that config to
 * SurveysManager. A static helper maps three of the operator ID constants to fixed display names.
 */
package pt.beware.buscore.profiles;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;

import java.util.Calendar;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.R;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.domain.UniqueID;
import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.misc.TextConfig;
import pt.beware.surveys.utils.SurveysManager;

/**
 * Declared abstract, so it is used through a subclass instance; the getters call
 * BusCore.getInstance() each time and cache nothing, so every call returns whatever the resources
 * hold at that moment.
 */
public abstract class BusProfile {

    /** ADD NEW FLAVOR CONSTANTS HERE */
    // Operator IDs
    public static final int HLM = 64;
    public static final int SAB = 66;
    /**
     * ID and TRANSDEV share the value 65, so any comparison against either constant matches the
     * same operator code.
     */
    public static final int ID = 65;
    public static final int MATEUS = 75;
    public static final int RODONORTE = 48;
    public static final int TRANSDEV =  65;
    public static final int RL =  89;

    // Operator display names
    public static final String HLM_NAME="Northgate Coaches";
    /**
     * These names are returned only by operatorNameWithOperatorID, each paired with the operator
     * constant that has the same prefix.
     */
    public static final String SAB_NAME="Valley Line Transport";
    public static final String ID_NAME="Harbour Express";

    /**
     * Read from an integer resource on every call, like getOperatorID below, so the value comes
     * from the build's resources and not from the constants above.
     */
    public int getSubOperatorID() {
        return BusCore.getInstance().getResources().getInteger(R.integer.flavor_suboperator_id);
    }

    public boolean switchOD(){
        return BusCore.getInstance().getResources().getBoolean(R.bool.has_switch_OD);
    }

    public boolean hasSearchByLine(){
        return BusCore.getInstance().getResources().getBoolean(R.bool.has_search_by_line);
    }

    public boolean hasAlphanumericLinecode(){return BusCore.getInstance().getResources().getBoolean(R.bool.has_alphanumeric_linecode);}

    public boolean showClosestInDestination() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.destination_closest_stops);
    }

    public boolean hasFindBus() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.has_find_bus);
    }

    public boolean hasETA() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.has_eta);
    }

    public boolean showVehicleCode() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.show_vehicle_code);
    }

    public boolean hasPricesWithOverflow() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.has_prices_with_overflow);
    }

    public boolean showLinesOfStopInMap() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.show_lines_of_stop_in_map);
    }

    public boolean showOperatorZoneInMap() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.show_operator_zone_in_map);
    }

    public boolean showOperatorZoneInList() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.show_operator_zone_in_near_stop_list);
    }

    public boolean showViaInNextStops() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.show_via_in_next_stops);
    }

    public boolean useMapClustering() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.clustered_map);
    }

    public boolean hasReturnDate() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.has_date_return);
    }

    public boolean hasDestinationsByOrigin() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.has_destinations_by_origin);
    }

    public boolean hasODFilter() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.has_od_filter);
    }

    public boolean hasShowStopsOnMapButton() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.has_show_stops_on_map_button);
    }

    public boolean hasSearchByStop() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.has_search_by_stop);
    }

    public boolean hasWelcomeActivity() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.has_welcome_activity);
    }

    public boolean hasUserLogin() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.has_user_login);
    }
    public boolean hasTutorial() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.has_tutorial);
    }
    public int getTutorialSlideNumber(){
        return BusCore.getInstance().getResources().getInteger(R.integer.tutorial_slides_numbers);}

    /**
     * The build's operator code from resources; operatorNameWithOperatorID turns it into a name
     * only when it equals 64, 65 or 66.
     */
    public int getOperatorID() {
        return BusCore.getInstance().getResources().getInteger(R.integer.flavor_operator_id);
    }

    /**
     * Resource-based name of this build's operator, kept separately from the hardcoded names that
     * operatorNameWithOperatorID returns.
     */
    public String getOperatorName() {
        return BusCore.getInstance().getResources().getString(R.string.operator_name);
    }

    public String getAppCodeName() {
        return BusCore.getInstance().getResources().getString(R.string.app_code_name);
    }

    public boolean hasStaticInformations() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.static_informations);
    }

    public boolean hasStaticContacts() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.static_contacts);
    }
    public boolean isMultiLanguage(){
        return BusCore.getInstance().getResources().getBoolean(R.bool.multiple_languages);
    }
    /**
     * Drives both getServicesBaseURL and getSurveysBaseURL, so one resource flag switches the
     * app's services and surveys servers together.
     */
    public boolean isStaging(){
        return BusCore.getInstance().getResources().getBoolean(R.bool.staging);
    }
    public String productionURL() {
        return BusCore.getInstance().getResources().getString(R.string.url_base_production);
    }

    /**
     * With the staging flag true this returns url_base_staging, otherwise url_base_production;
     * both URLs are read fresh on each call.
     */
    public String getServicesBaseURL(){
        if(isStaging())
            return stagingURL();
        else
            return productionURL();
    }

    public String stagingURL() {
        return BusCore.getInstance().getResources().getString(R.string.url_base_staging);
    }

    public String getNotificationsUrl(){
        return BusCore.getInstance().getResources().getString(R.string.notifications_url);
    }

    /**
     * Same staging rule as getServicesBaseURL: true gives surveys_dev_url, false gives
     * surveys_prod_url.
     */
    public String getSurveysBaseURL(){

        if(isStaging())
            return getSurveysDevURL();
        return getSurveysProdURL();
    }

    public String getSurveysDevURL(){
        return BusCore.getInstance().getResources().getString(R.string.surveys_dev_url);
    }

    public String getSurveysProdURL(){
        return BusCore.getInstance().getResources().getString(R.string.surveys_prod_url);
    }

    public String getSurveysItemURL(){
        return BusCore.getInstance().getResources().getString(R.string.surveys_item_url);
    }

    public int getSurveysAppID(){
        return BusCore.getInstance().getResources().getInteger(R.integer.surveys_app_id);
    }

    /**
     * Resource flag for prices; the two following flags are separate resources and are not
     * combined with this one here.
     */
    public boolean pricesEnabled(){
        return BusCore.getInstance().getResources().getBoolean(R.bool.prices_enabled);
    }
    public boolean priceRequestWithStops(){
        return BusCore.getInstance().getResources().getBoolean(R.bool.has_price_request_with_stops);
    }

    public boolean pricesMultipleRequests(){
        return BusCore.getInstance().getResources().getBoolean(R.bool.has_multiple_requests_for_prices);
    }
    public boolean surveysEnabled(){
        return BusCore.getInstance().getResources().getBoolean(R.bool.surveys_enabled);
    }

    public boolean hasGenericSurveys(){
        return BusCore.getInstance().getResources().getBoolean(R.bool.generic_surveys);
    }

    public boolean hasTargetSurveys(){
        return BusCore.getInstance().getResources().getBoolean(R.bool.target_surveys);
    }

    public String getSurveyCustomerId(){
        return BusCore.getInstance().getResources().getString(R.string.survey_customer_id);
    }

    public String getValidationID(){
        return BusCore.getInstance().getResources().getString(R.string.survey_validation_id);
    }

    public String getCustomerID () { return BusCore.getInstance().getResources().getString(R.string.flavor_customer_id); }

    public String getNotificationsAppID () { return BusCore.getInstance().getResources().getString(R.string.flavor_notifications_app_id); }

    public boolean showNamesInSchedulesResults(){
        return BusCore.getInstance().getResources().getBoolean(R.bool.show_names_on_search_results);
    }
    public boolean showLinesInSchedulesResults(){
        return BusCore.getInstance().getResources().getBoolean(R.bool.show_lines_on_search_results);
    }
    public boolean showLogoInSearchResults(){
        return BusCore.getInstance().getResources().getBoolean(R.bool.show_logo_on_search_results);
    }
    public boolean notificationsEnabled(){
        return BusCore.getInstance().getResources().getBoolean(R.bool.notifications_enabled);
    }

    public boolean hasFirebaseNotifications (){
        return BusCore.getInstance().getResources().getBoolean(R.bool.firebase_notifications_enabled);
    }

    public boolean hasDirectNotifications (){
        return BusCore.getInstance().getResources().getBoolean(R.bool.direct_notifications);
    }

    public String getNotificationWelcomeMessage(){
        return BusCore.getInstance().getResources().getString(R.string.notification_welcome_message);
    }

    public String getGCMProjectNr(){
        return BusCore.getInstance().getResources().getString(R.string.flavor_gcm_project_nr);
    }
    public String getIDFilename(){
        return BusCore.getInstance().getResources().getString(R.string.flavor_id_filename);
    }

    public boolean ticketSaleEnabled(){
        return BusCore.getInstance().getResources().getBoolean(R.bool.flavor_tickets_sale_enabled);
    }

    public boolean showZoneInSpine() {
        return BusCore.getInstance().getResources().getBoolean(R.bool.show_zone_in_line_spine);
    }

    public boolean generateDB(){
        return BusCore.getInstance().getResources().getBoolean(R.bool.flavor_generate_db);
    }

    /**
     * Not resource-backed: it returns the constant false in every build.
     */
    public boolean logsEnabled(){
        return false;
    }

    /**
     * Reads the stored language from SPManger; prepareSurveys lowercases this value and compares
     * it with "pt".
     */
    public String getLang(){
        return SPManger.getLanguage();
    }

    // START SURVEYS ///
    public void prepareSurveys() {

        // Installation identifier from UniqueID, passed to the survey config as the asset ID.
        String IDAsset = UniqueID.getUniqueID().getId();

        // App Info ////

        PackageInfo pInfo = null;
        // Looks up this app's own package with flags 0; on NameNotFoundException the stack trace
        // is printed and pInfo keeps its null value.
        try {
            pInfo = BusCore.getInstance().getPackageManager().getPackageInfo(BusCore.getInstance().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appVersion = pInfo.versionName;
        // Validation ID from the survey_validation_id string resource, later set on the config
        // together with the app version.
        String IDValidation = getValidationID();

        ///////Setup a Survey Manager ///
        SurveysManager.init(BusCore.getInstance());

        // Flush previous surveys (caute!) ////
        SurveysManager.deleteAllSurveys();
        // Called after SurveysManager.init and deleteAllSurveys, so it runs against the manager
        // that was just initialised and its stored surveys that were just cleared.
        SurveysManager.sendSurveysWhithoutNotification();
        ///////Create configuration obj, with server and settings ///
        SurveyConfig config = new SurveyConfig();
        // Staging or production surveys server, chosen by getSurveysBaseURL at the time
        // prepareSurveys runs.
        config.setBaseURL(getSurveysBaseURL());
        config.setItemURL(getSurveysItemURL());
        // Calendar.getInstance gives the current date and time in the default time zone, so the
        // config carries the moment of preparation.
        config.setDate(Calendar.getInstance());
        config.setIDAsset(IDAsset);

        // Setup survey language ///
        if (getLang().toLowerCase().equals("pt"))
            config.setLanguage("pt");
        else
            config.setLanguage("en");

        // More config ////
        config.setIDValidation(IDValidation);
        // versionName from the package info read above; any language other than "pt" has already
        // been mapped to "en" at this point.
        config.setAppVersion(appVersion);
        config.setIDCustomer(getSurveyCustomerId());
        // These thanks messages, like the submit and cancel button texts, are set again further
        // down from rne_ string resources, and those calls run after these.
        config.setThanks_msg(BusCore.getInstance().getString(R.string.surveys_thanks_m));
        config.setThanks_msg_error(BusCore.getInstance().getString(R.string.surveys_thanks_e));
        config.setThanks_submit_msg(BusCore.getInstance().getString(R.string.surveys_thanks_s));

        // Buttons Text ////
        config.setSubmitBtText(BusCore.getInstance().getString(R.string.surveys_submit));
        config.setCancelBtText(BusCore.getInstance().getString(R.string.surveys_cancel));

        // Buttons background ///
        config.setGroupBackBtBackgroundType(SurveyConfig.BackgroundType.IMAGE);
        config.setGroupForwardBtBackgroundType(SurveyConfig.BackgroundType.IMAGE);
        config.setGroupBackBtImageResource(R.drawable.icon_backarrow);
        config.setGroupForwardBtImageResource(R.drawable.icon_forwardarrow);

        // Submit confirmation ///
        config.setSubmitConfirmationMessage(BusCore.getInstance().getString(R.string.submit_confirmation));
        config.setSubmitConfirmationMessageYes(BusCore.getInstance().getString(R.string.submit_confirmation_yes));
        config.setSubmitConfirmationMessageNo(BusCore.getInstance().getString(R.string.submit_confirmation_no));

        // --------- RNE HACK -----------------------------
        config.setSubmitBtText(BusCore.getInstance().getString(R.string.rne_surveys_submit));
        config.setThanks_msg_error(BusCore.getInstance().getString(R.string.rne_surveys_thanks_e));
        config.setThanks_msg(BusCore.getInstance().getString(R.string.rne_surveys_thanks_m));
        config.setThanks_submit_msg(BusCore.getInstance().getString(R.string.rne_surveys_thanks_s));
        config.setCancelBtText(BusCore.getInstance().getString(R.string.rne_surveys_cancel));
        config.setSubmitConfirmationMessage(BusCore.getInstance().getString(R.string.submit_confirmation));
        config.setSubmitConfirmationMessageYes(BusCore.getInstance().getString(R.string.submit_confirmation_yes));
        config.setSubmitConfirmationMessageNo(BusCore.getInstance().getString(R.string.submit_confirmation_no));


        // ---- UI STYLE-------------- ///
        config.setBorderColor("#e71d24");

        // Group titles are bold with a fixed colour string; unlike the survey title below, no size
        // is set for them.
        TextConfig groupTitleConfig = new TextConfig();
        groupTitleConfig.setBold(true);
        groupTitleConfig.setColor("#000000");
        config.setGroupTitleConfig(groupTitleConfig);

        // The survey title gets bold text, a size of 15 and the same colour string as the group
        // title.
        TextConfig surveyTitleConfig = new TextConfig();
        surveyTitleConfig.setBold(true);
        surveyTitleConfig.setSize(15);
        surveyTitleConfig.setColor("#000000");
        config.setSurveyTitleConfig(surveyTitleConfig);

        config.setCircleColorResource(BusCore.getInstance().getResources().getColor(R.color.app_first_color));

        // The submit button uses an image background taken from the button_base_color drawable,
        // with white text drawn on top.
        config.setSubmitButtonBackgroundType(SurveyConfig.BackgroundType.IMAGE);
        config.setSubmitBtBackgroundResource(R.drawable.button_base_color);
        config.setSubmitBtTextColor(Color.WHITE);

        // Surveys close through a bottom button, and passing false to setUniqueSurveysOnly leaves
        // that restriction off.
        config.setCloseStyle(SurveyConfig.CLOSE_STYLE.BOTTOM_BT);
        config.setUniqueSurveysOnly(false);

        // Every setter above runs before this call, so SurveysManager receives the finished
        // configuration in one step.
        SurveysManager.setConfig(config);
    }
    // END SURVEYS  ///

    public static String operatorNameWithOperatorID(int operator) {

        // ID is tested first, and because TRANSDEV also equals 65, passing TRANSDEV returns
        // ID_NAME too. Example: 66 fails this test, matches SAB and returns SAB_NAME.
        if(operator == ID)
            return ID_NAME;

        if(operator == SAB)
            return SAB_NAME;

        if(operator == HLM)
            return HLM_NAME;

        // Any other code, including MATEUS (75), RODONORTE (48) and RL (89), falls through to an
        // empty string rather than null.
        return "";
    }
}
