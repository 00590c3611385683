/*
 * Runs the app's start-up screen. Each onResume sets the locale, registers for Firebase push when
 * the profile asks for it, fades the logos in and starts a data check. When BusCore.isTransdev()
 * holds, the check fetches the CIC list, lets the user choose a CIC on first run and downloads
 * that CIC's network and then its app information; otherwise it fetches server versions, saves
 * operator images and offers to download categories and then the network when they are behind.
 * Every path ends in goToNextActivity, a dialog, or finish. The fields isShowingDialog and
 * nextActivityPending let a survey prompt hold the navigation, and the survey handlers release it.
 */
package pt.beware.buscore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import io.fabric.sdk.android.Fabric;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.data.VersionsManager;
import pt.beware.buscore.domain.CIC;
import pt.beware.buscore.domain.VersionsUpdate;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.ImagesManager;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.services.BusServices;
import pt.beware.buscore.services.NotificationServices;
import pt.beware.buscore.usersession.ui.AuthenticationActivity;
import pt.beware.buscore.utils.Utils;
import pt.beware.surveys.SurveysActivity2;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.utils.SurveysManager;

public class SplashScreen extends BasicActivity {

    public static final String TAG = "Firebase";

    /**
     * Last list returned by getCICs, kept so that a failed first-run download can show the same
     * list again.
     */
    private List<CIC> allCICs;
    private BusServices busServices;
    private ImageView appLogo, operatorLogo;
    /**
     * The CIC being worked on. It comes from SPManger or from the info dialog's confirm button,
     * and is replaced by CIC.setUpdated after a network download succeeds.
     */
    private CIC currentCIC;
    /**
     * The single custom CIC dialog (list or info). showCICInfo dismisses it before building a new
     * one, and goToNextActivity dismisses it before leaving.
     */
    private Dialog dialog;
    private ListView cicListView;
    /**
     * True while a survey prompt or the survey screen holds the start-up. While it is set,
     * goToNextActivity loads objects but does not navigate.
     */
    private boolean isShowingDialog;
    /**
     * Once set, this flag is never cleared. Each survey outcome checks it and calls
     * goToNextActivity again.
     */
    private boolean nextActivityPending; // the start-up reached goToNextActivity while the survey held it

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is registered before the layout is set, so failures during the rest of
        // onCreate are reported.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash_screen);

        busServices = new BusServices(this);

        appLogo = (ImageView) findViewById(R.id.image_logo_app);
        operatorLogo = (ImageView) findViewById(R.id.image_logo_operator_name);

        isShowingDialog = false;

        // The survey list refresh is started with empty success and failure callbacks, so onCreate
        // does not wait for it.
        if (Config.getProfile().surveysEnabled()) {
            Config.getProfile().prepareSurveys();
            SurveysManager.updateList(() -> {

            }, () -> {

            });
        }


        // Only a launching intent that carries a survey_id extra leads to a survey prompt.
        checkSurvey(getIntent());

    }

    private void checkSurvey(Intent intent) {
        if (intent.hasExtra("survey_id")) {
            // Set before the async lookup so that a version check finishing first does not
            // navigate away; the error path clears it and goes on if the start-up already tried to.
            isShowingDialog = true;
            // The lookup runs on the io scheduler and delivers on the main thread, so startSurvey
            // and the error handler can show dialogs and change the flags.
            SurveysManager.getSurveyItem(intent.getStringExtra("survey_id"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::startSurvey, throwable -> {
                        isShowingDialog = false;
                        Utils.print("error getting survey item");
                        if (nextActivityPending) goToNextActivity();
                    });

        }
    }

    /**
     * Shows a three-button AlertDialog for the survey. The flag is set here too, so the prompt
     * holds navigation even when this method is reached without checkSurvey.
     */
    public void startSurvey(SurveyItem item) {

        isShowingDialog = true;

        final SplashScreen screen = this;

        // All three buttons share one listener and are told apart by which. The flag is cleared
        // first so that the negative and neutral branches can navigate through goToNextActivity.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            isShowingDialog = false;
            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:
                    Intent intent = new Intent(screen, SurveysActivity2.class);
                    // The survey screen receives the item id, a download flag and the app's first
                    // colour. It gets a user id only when the profile uses login and a user is
                    // stored.
                    intent.putExtra(SurveysActivity2.SURVEY_ITEM_ID, item.getId());
                    intent.putExtra(SurveysActivity2.NEED_DOWNLOAD, true);
                    intent.putExtra(SurveysActivity2.APP_COLOUR, getResources().getColor(R.color.app_first_color));
                    if (Config.getProfile().hasUserLogin() && SPManger.getUserData() != null) {
                        intent.putExtra(SurveysActivity2.USER_ID, SPManger.getUserData().getUserId());
                    }
                    startActivity(intent);
                    // The positive button opens the survey without calling goToNextActivity, so
                    // the splash stays in the back stack behind the survey screen, holding a
                    // start-up still under way until it comes back (onRestart).
                    isShowingDialog = true;
                    dialog.dismiss();
                    break;

                case AlertDialog.BUTTON_NEGATIVE:
                    // The flag passed to blockSurvey is the only difference between "no" and
                    // "later"; either goes on only if the start-up has finished, else it goes on
                    // when it does.
                    SurveysManager.blockSurvey(item, true);
                    if (nextActivityPending) goToNextActivity();
                    break;

                case AlertDialog.BUTTON_NEUTRAL:
                    if (nextActivityPending) goToNextActivity();
                    SurveysManager.blockSurvey(item, false);
                    break;
            }

        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.surveys_new) + " " + item.getName() + "?")
                .setPositiveButton(getString(R.string.surveys_new_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.surveys_new_no), dialogClickListener)
                .setNeutralButton(getString(R.string.surveys_new_later), dialogClickListener);
        builder.show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs when the user comes back from another activity, such as the survey screen. It
        // clears the hold so that the onResume that follows, which reruns the whole start-up, can
        // navigate.
        isShowingDialog = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These steps run on every resume, not only the first one, so returning to this screen
        // repeats the push registration, the animation and the server checks.
        prepareLanguage();
        registerPushNotifications();
        animateLogoIn();
        startServices();
    }

    /**
     * Firebase. Register push notifications for each customer.
     */
    private void registerPushNotifications() {
        // Only profiles with Firebase notifications enabled fetch a configuration or register a
        // token.
        if (Config.getProfile().hasFirebaseNotifications()) {
            Log.v(TAG, "Firebase configuration is starting...");
            NotificationServices notificationServices = new NotificationServices();

            int versioncode;
            try {
                // The version code is read from the BusCore instance's package info. If the
                // package is not found, a fixed fallback value is used.
                versioncode = pt.beware.buscore.BusCore.getInstance().getPackageManager().getPackageInfo(pt.beware.buscore.BusCore.getInstance().getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                versioncode = 6;
                e.printStackTrace();
            }

            final SplashScreen screen = this;
            // versioncode is assigned in both the try block and the catch block, so it is not
            // effectively final. This copy is what lets the lambda below use it.
            final int finalVersioncode = versioncode;
            notificationServices.getNotificationConfiguration(Config.getProfile().getCustomerID(), Config.getProfile().getNotificationsAppID(), "android", versioncode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        // The server answers with a map of Firebase settings. A null or empty map
                        // means nothing is configured and nothing is registered.
                        if (result != null && !result.isEmpty()) {
                            // The app is initialized only when no FirebaseApp exists yet. Because
                            // this runs on every resume, a second initialization of the default
                            // app would throw IllegalStateException.
                            if (FirebaseApp.getApps(screen).isEmpty()) {
                                FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                                        .setApiKey(result.get("apiKey"))
                                        .setApplicationId(screen.getApplication().getPackageName())
                                        .setDatabaseUrl(result.get("databaseUrl"))
                                        .setGcmSenderId(result.get("senderId"))
                                        .setProjectId(result.get("projectId"))
                                        .build());
                            }
                            // A token is sent only if a non-empty registration id is already
                            // stored. A failed server registration is only logged.
                            String registrationID = SPManger.getStoreRegistrationID();
                            if (registrationID != null && !registrationID.equals("")) {
                                Log.v(TAG, "Firebase initialized, sent token to server.");
                                //register token on server
                                notificationServices.registerNotificationsService(registrationID, Config.getProfile().getCustomerID(), Config.getProfile().getNotificationsAppID(), finalVersioncode)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(result2 -> Log.v(TAG, "Firebase token registered on server"), error2 -> Log.v(TAG, "Firebase token NOT registered on server"));
                            }
                        }
                    }, error -> Log.v(TAG, "Firebase configuration NOT received"));
        }
    }


    /**
     * Single-language profiles force Portuguese: the language is stored, set as the JVM default
     * and applied to the base context's resources. Multi-language profiles instead apply the
     * profile's language through updateLanguage, and the value returned by SPManger.getLanguage is
     * discarded.
     */
    private void prepareLanguage() {
        if (!Config.getProfile().isMultiLanguage()) {
            String languageToLoad = "pt";
            Locale locale = new Locale(languageToLoad);
            SPManger.setLanguage(languageToLoad);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        } else {
            SPManger.getLanguage();
            updateLanguage();
        }

    }

    /**
     * Changes the configuration of the application-wide resources from BusCore, not the activity's
     * own. The locale comes from Config.getProfile().getLang().
     */
    private void updateLanguage() {
        Context context = BusCore.getInstance();
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        String locale = Config.getProfile().getLang();
        configuration.locale = new Locale(locale);
        resources.updateConfiguration(configuration, displayMetrics);
    }


    /**
     * Shared objects are loaded on every call, including a call that is then held by a survey. The
     * release call loads them again. The route is chosen in this order: tutorial not done, login
     * required with no stored user, welcome screen, and otherwise the home tabs. Example: a
     * profile with a tutorial and login, DoneTutorial true and no user data opens
     * AuthenticationActivity.
     */
    final void goToNextActivity() {

        Utils.print("loading all objects...");
        SharedObjects.getInstance().loadAllObjects();

        // The navigation is recorded instead of performed. The survey listener or the survey error
        // handler calls this method again once the hold ends.
        if (isShowingDialog) {
            nextActivityPending = true;
            return;
        }

        Utils.print("all objects loaded - going to next activity");

        if (dialog != null) {
            dialog.dismiss();
        }

        // The preference defaults to false, so the tutorial keeps showing until something stores
        // DoneTutorial as true.
        Boolean doneTutorial = getSharedPreferences("TutorialPref", Context.MODE_PRIVATE).getBoolean("DoneTutorial", false);
        if (Config.getProfile().hasTutorial() && !doneTutorial) {
            startActivity(new Intent(this, TutorialActivity.class));
        } else if (Config.getProfile().hasUserLogin() && SPManger.getUserData() == null) {
            startActivity(new Intent(this, AuthenticationActivity.class));
        } else if (Config.getProfile().hasWelcomeActivity()) {
            startActivity(new Intent(this, WelcomeActivity.class));
        } else {
            startActivity(new Intent(this, HomeTabsActivity.class));
        }
        // Finishing removes the splash from the back stack, so back from the next screen does not
        // return here.
        finish();
    }

    private void showFatalErrorPopup() {
        // The only button closes the splash. This is used where the start-up cannot go on, such as
        // a first run without a CIC list.
        showOKDialog(getString(R.string.title_error_downloading), getString(R.string.message_error_downloading), getString(R.string.text_button_ok), new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    private void startServices() {
        if (BusCore.isTransdev()) {

            final SplashScreen screen = this;
            // Results are delivered on the main thread whatever the position of subscribeOn in the
            // chain, so the CIC handlers can show dialogs.
            busServices.getCICs(Config.getProfile().getOperatorID())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(cicsList -> screen.cicSuccess(cicsList), throwable -> screen.cicError());
        } else {
            checkVersions();
        }
    }

    // Set a fade in animation to the logo image
    private void animateLogoIn() {
        // The alpha goes from 0 to 1 over 2000 ms. setFillAfter keeps the logos fully visible
        // after the animation ends. Both logos share this one animation object.
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0f, 1f);
        fadeInAnimation.setDuration(2000);
        fadeInAnimation.setFillAfter(true);
        appLogo.startAnimation(fadeInAnimation);

        // The operator logo view may be absent from the layout, so it is null-checked. The app
        // logo is not.
        if (operatorLogo != null)
            operatorLogo.startAnimation(fadeInAnimation);

        Utils.print("animation started");

    }


    /**
     * A first install, or a missing stored CIC, shows the CIC list. Otherwise the code checks for
     * new CICs, downloads any outdated CIC images, and then compares the current CIC's local and
     * server versions to decide between going on, a first-run download and an update prompt.
     */
    private void cicSuccess(List<CIC> newCICs) {
        Utils.print("newCICs.size = " + newCICs.size());
        allCICs = newCICs;
        // The old list has to be read before saveCICs overwrites it. Otherwise the new list would
        // be compared with itself.
        List<CIC> oldCICs = VersionsManager.getCICs(); // the list known before this one is saved
        VersionsManager.saveCICs(newCICs);

        if (SPManger.isFirstTime()) {
            Utils.print("first install");
            showCICList(newCICs);

        } else {
            Utils.print("NOT first install");
            currentCIC = SPManger.getCurrentCIC();
            if (currentCIC == null) {
                Utils.print("current CIC is null");
                showCICList(newCICs);

            } else {
                Utils.print("current CIC : " + currentCIC.getName());
                // Let's see which CIC is new

                for (CIC newCIC : newCICs) {

                    boolean newCICFound = false;

                    for (CIC oldCIC : oldCICs) {
                        if (oldCIC.getId() == newCIC.getId()) {
                            newCICFound = true;
                            break;
                        }
                    }

                    if (!newCICFound) {
                        Data.getInstance().deleteAllNetworkData(); // delete everything if a new CIC is added
                    }
                }

                ArrayList<CIC> downloadedCICsImages = new ArrayList<>(); // this ArrayList will contain all CICS image updated

                for (CIC cic : newCICs) {

                    // Versions are read from VersionsManager's stored copy, which was just saved.
                    // A CIC with no stored entry is skipped. Example: local image version 2 and
                    // server version 3 adds that CIC to the download list.
                    CIC info = VersionsManager.getCIC(cic.getId());
                    if (info != null) {
                        int localImageVersion = info.getCICsVersion();
                        int serverImageVersion = info.getServerCICsVersion();

                        if (localImageVersion < serverImageVersion) {
                            downloadedCICsImages.add(cic);
                        }
                    }
                }


                if (downloadedCICsImages.size() > 0) { // if there are CICs downloaded images, let's download them
                    Utils.print("downloadedCICsImages.size() = " + downloadedCICsImages.size());
                    for (CIC cic : downloadedCICsImages) {
                        Utils.print("CIC " + cic.getName() + " needs to update its image");
                    }

                    // check and save new CICS images
                    ImagesManager.saveCICImages(downloadedCICsImages, new ImagesManager.SaveImageCallback() {
                        @Override
                        public void onSuccess() {
                            Utils.print("images downloaded");
                            // Missing informations or zero operator zones are treated as a first
                            // run. This is also how the wipe above leads to a fresh download.
                            if (Data.getInstance().getInformations() == null || Data.getInstance().getAllOperatorZones().size() == 0) { // that mean it's first installation (or a new CIC wiped the network).
                                Utils.print("appInformations is null - show first run popup");
                                showFirstRunPopup(null, currentCIC);
                            } else if (currentCIC.getCategoriesVersion() >= currentCIC.getServerCategoriesVersion() &&
                                    currentCIC.getSchedulesVersion() >= currentCIC.getServerSchedulesVersion() &&
                                    currentCIC.getStopsVersion() >= currentCIC.getServerStopsVersion()) {
                                Utils.print("all updated - go to next activity");
                                goToNextActivity();
                            } else {
                                Utils.print("CICs need update");
                                showCICUpdatePopup(currentCIC);
                            }
                        }

                        @Override
                        public void onError() {
                            // The image download failed, so the decision falls back to the server
                            // list entry with the current CIC's id. Only when no entry matches
                            // does the fatal popup appear.
                            for (CIC cic : newCICs) {
                                if (cic.getId() == currentCIC.getId()) {
                                    if (cic.getCategoriesVersion() >= cic.getServerCategoriesVersion() &&
                                            cic.getSchedulesVersion() >= cic.getServerSchedulesVersion() &&
                                            cic.getStopsVersion() >= cic.getServerStopsVersion()) {
                                        goToNextActivity();
                                    } else {
                                        showCICUpdatePopup(currentCIC);
                                    }
                                    return;
                                }
                            }
                            showFatalErrorPopup(); // should never reach here
                        }
                    });

                } else { // there are no images to download

                    Utils.print("There are no images to show");

                    // The current CIC is looked up by id in the server list. When it is up to
                    // date, an empty zone table still forces the first-run download; otherwise the
                    // user goes on. A stale CIC gets the update prompt. When no entry matches, the
                    // fatal popup is shown.
                    for (CIC c : newCICs) {
                        if (c.getId() == currentCIC.getId()) {

                            if (c.getCategoriesVersion() >= c.getServerCategoriesVersion() &&
                                    c.getSchedulesVersion() >= c.getServerSchedulesVersion() &&
                                    c.getStopsVersion() >= c.getServerStopsVersion()) {
                                if (Data.getInstance().getAllOperatorZones().size() == 0) {
                                    showFirstRunPopup(null, currentCIC);
                                } else {
                                    goToNextActivity();
                                }
                            } else {
                                showCICUpdatePopup(currentCIC);
                            }
                            return;
                        }
                    }

                    // IF WE REACH THIS LINE SOMETHING IS WRONG!!!
                    showFatalErrorPopup();
                }
            }
        }
    }

    /**
     * A first run cannot go on without a CIC list. Later runs go on with the stored CIC and its
     * data.
     */
    private void cicError() {
        if (SPManger.isFirstTime()) {
            showFatalErrorPopup();
        } else {
            goToNextActivity();
        }
    }

    /**
     * With no internet, a toast is shown and the splash closes after 4000 ms. The Timer's own
     * thread calls finish, so the toast stays visible until then.
     */
    private void checkVersions() {

        if (Utils.isInternetAvailable()) {

            final SplashScreen screen = this;
            busServices.getVersions(Config.getProfile().getOperatorID()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(update -> {
                // The versions are saved before any decision, so the local and server versions are
                // stored even if the user later declines the update.
                update.save(); // always save information
                // The raw list from getAllOperators is copied into an ArrayList for saveImages.
                List operators = Data.getInstance().getAllOperators();

                ImagesManager.saveImages(new ArrayList<>(operators), new ImagesManager.SaveImageCallback() {
                    @Override
                    public void onSuccess() {
                        Utils.print("SAVING IMAGES COMPLETED!!");
                        // When everything is up to date, favorites are checked against the stored
                        // data before leaving. When something is behind, an empty stop table
                        // forces the first-run download; otherwise the user is asked.
                        if (update.isUpdated()) {
                            Utils.print("App updated");

                            Data.getInstance().checkFavorites();
                            goToNextActivity();
                        } else {
                            Utils.print("Stops: " + update.isStopsUpdated() + " Schedules: " + update.isSchedulesUpdated() + " Informations: " + update.isCategoriesUpdated());
                            Utils.print("App needs update");
                            // The choice of popup is posted through runOnUiThread, which runs it
                            // at once when this is already the main thread.
                            runOnUiThread(() -> {
                                if (Data.getInstance().getAllStops().size() == 0) { // first run
                                    showFirstRunPopup(update, null);

                                } else {
                                    showUpdateAppPopup(update);
                                }
                            });
                        }
                    }

                    // The logos are not needed to go on: an image save error goes on as a save does.
                    @Override
                    public void onError() {
                        onSuccess();
                    }
                });


            }, error -> {
                // When fetching versions fails, an app with no stored stops cannot work, so it
                // closes. Otherwise it opens with the old data.
                if (Data.getInstance().getAllStops().size() == 0) {
                    //The application doesn't have any stops, show error message and close.
                    Toast.makeText(screen, "Erro a comunicar com servidor.", Toast.LENGTH_SHORT).show();
                    screen.finish();
                } else {
                    //The application has stops, open the application anyway.
                    screen.goToNextActivity();
                }
            });
        } else {
            Toast.makeText(context, getResources().getString(R.string.main_search_no_internet), Toast.LENGTH_SHORT).show();
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    finish();
                }
            }, 4000);
        }
    }

    /**
     * Only one argument is used per build: isTransdev builds download the network of cic, and
     * other builds pass update to updateVersions. Callers pass null for the other argument. The
     * dialog has only a confirm button, so the download cannot be skipped.
     */
    final void showFirstRunPopup(VersionsUpdate update, final CIC cic) {

        final SplashScreen screen = this;

        showOKDialog(getString(R.string.title_alert), getString(R.string.message_mandatory_download), getString(R.string.popup_need_download_confirm), () -> {
            showProcessingDialog(getString(R.string.downloading_content));
            if (BusCore.isTransdev()) {
                busServices.getNetwork(cic.getId())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(() -> screen.networkSuccess(null), throwable -> screen.networkError(null));
            } else {
                updateVersions(update);
            }
        });
    }

    final void showUpdateAppPopup(final VersionsUpdate update) {

        // Yes downloads with a progress dialog. No keeps the stored data and goes on.
        showYesNoDialog(R.string.title_update_warning, R.string.message_new_update, R.string.new_update_yes, R.string.new_update_no, () -> {
                    showProcessingDialog(getString(R.string.downloading_content));
                    updateVersions(update);
                },
                new Runnable() {
                    @Override
                    public void run() {
                        goToNextActivity();
                    }
                });

    }

    /**
     * Categories are fetched first. When they are stale, the network is fetched later from
     * appInformationSuccess. Example: categories current but stops stale makes isUpdated false,
     * which leads to checkNetwork.
     */
    private void updateVersions(VersionsUpdate update) {

        if (!update.isCategoriesUpdated()) {
            Utils.print("Need to download informations");
            checkAppInformation(update);

        } else if (!update.isUpdated()) {
            Utils.print("Need to download network info");
            checkNetwork(update);
        } else {
            Utils.print("Don't need to download after all");
            goToNextActivity();
        }
    }

    private void checkAppInformation(VersionsUpdate update) {

        final SplashScreen screen = this;
        // The update object is passed through to the handlers so they can record the server
        // versions they received.
        busServices.getAppInformation(Config.getProfile().getOperatorID()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(() -> screen.appInformationSuccess(update), throwable -> screen.appInformationError(update));
    }

    private void checkNetwork(VersionsUpdate update) {

        final SplashScreen screen = this;
        busServices.getNetwork(Config.getProfile().getOperatorID()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(() -> screen.networkSuccess(update), throwable -> screen.networkError(update));
    }

    private void showCICUpdatePopup(final CIC cic) {

        final SplashScreen screen = this;

        // Yes downloads the CIC's network, which in turn fetches its app information. No goes on
        // with the stored data.
        showYesNoDialog(R.string.title_update_warning, R.string.message_new_update, R.string.new_update_yes, R.string.new_update_no,
                () -> {
                    Utils.print("will update");
                    showProcessingDialog(getString(R.string.downloading_content));

                    busServices.getNetwork(cic.getId())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(() -> screen.networkSuccess(null), throwable -> screen.networkError(null));
                },
                () -> goToNextActivity());
    }

    /**
     * For isTransdev builds the order is network first, then app information for the updated
     * current CIC. For other builds the server versions of schedules, stops and contacts are
     * copied into update and saved. Categories are handled in appInformationSuccess.
     */
    private void networkSuccess(VersionsUpdate update) {
        if (BusCore.isTransdev()) {

            // The CIC returned by setUpdated replaces currentCIC and is stored, so the next
            // start-up sees it as current.
            currentCIC = CIC.setUpdated(currentCIC);
            SPManger.saveCurrentCIC(currentCIC);

            final SplashScreen screen = this;
            busServices.getAppInformation(currentCIC.getId())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(() -> screen.appInformationSuccess(null), throwable -> screen.appInformationError(null));
        } else {
            update.setSchedulesVersion(update.getServerSchedulesVersion());
            update.setStopsVersion(update.getServerStopsVersion());
            update.setContactsVersion(update.getServerContactsVersion());
            update.save();
            goToNextActivity();
        }
    }

    private void networkError(VersionsUpdate update) {
        if (BusCore.isTransdev()) {
            dismissProcessingDialog();
            // After the first run a Transdev failure goes on with the stored data, or asks for the
            // download again when there is none, as the other builds do.
            if (SPManger.isFirstTime()) {
                showCICList(allCICs); // when first time try another CIC if it fails for this CIC
            } else if (Data.getInstance().getAllOperatorZones().size() == 0) {
                showFirstRunPopup(null, currentCIC);
            } else {
                goToNextActivity();
            }
        } else {
            // For other builds, a failure with no stored stops leads back to the mandatory
            // download popup so the user can retry. Otherwise the app goes on with its old data.
            dismissProcessingDialog();
            Toast.makeText(this, "Erro a ligar ao servidor", Toast.LENGTH_SHORT).show();

            if (Data.getInstance().getAllStops().size() == 0) { // first run
                showFirstRunPopup(update, null);
            } else {
                goToNextActivity();
            }
        }
    }

    private void appInformationSuccess(VersionsUpdate update) {

        // Any success clears the first-run flag, so later start-ups stop showing the CIC list. An
        // error keeps the flag set.
        SPManger.setFirstTime(false);

        if (BusCore.isTransdev()) {
            dismissProcessingDialog();
            goToNextActivity();
        } else {
            // The categories version is set to the server's. When stops and schedules are also
            // current, nothing more is needed; otherwise the network download follows.
            update.setCategoriesVersion(update.getServerCategoriesVersion());
            update.save();

            if (update.isStopsUpdated() && update.isSchedulesUpdated()) {
                Utils.print("After informations, there's anything left do download");
                update.save();
                goToNextActivity();
            } else {
                Utils.print("After informations, need to download informations");
                checkNetwork(update);
            }
        }
    }

    private void appInformationError(VersionsUpdate update) {

        if (BusCore.isTransdev()) {
            dismissProcessingDialog();
            // The first-run flag is still set here, because only appInformationSuccess clears it,
            // so a first run offers the list again.
            if (SPManger.isFirstTime()) {
                showCICList(allCICs); // when first time try another CIC if it fails for this CIC
            } else {
                goToNextActivity(); // its network is stored: go on, as networkError does
            }
        } else {
            // For other builds, the same rule as networkError applies: with no stops the mandatory
            // download popup is shown again, and otherwise the app goes on.
            dismissProcessingDialog();
            Toast.makeText(this, "Erro a ligar ao servidor", Toast.LENGTH_SHORT).show();

            if (Data.getInstance().getAllStops().size() == 0) { // first run
                showFirstRunPopup(update, null);
            } else {
                goToNextActivity();
            }
        }
    }


    private void showCICInfo(final CIC cic, final List<CIC> cics) {
        // The field holds only one dialog, so the previous one is dismissed and cleared before it
        // is replaced.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        dialog = new Dialog(SplashScreen.this, R.style.Theme_Dialog_Translucent2);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCancelable(true);
        dialog.setContentView(R.layout.show_cic_info_popup);
        TextView cicName = dialog.findViewById(R.id.title);
        TextView cicDescription = dialog.findViewById(R.id.content);
        Button confirmButton = dialog.findViewById(R.id.confirm_bt);
        Button cancelButton = dialog.findViewById(R.id.cancel_bt);

        final SplashScreen screen = this;

        // Confirm stores the chosen CIC, initializes Data for it and downloads its network. The
        // download's handlers decide what comes next.
        confirmButton.setOnClickListener(v -> {
            dialog.dismiss();
            showProcessingDialog(getString(R.string.downloading_content));
            currentCIC = cic; // set current cic
            SPManger.saveCurrentCIC(cic); // save cic
            Data.init(cic); // its database receives the download
            busServices.getNetwork(cic.getId()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(() -> {
                screen.networkSuccess(null);
            }, throwable -> screen.networkError(null));
        });

        // Cancel, and also back through the cancel listener below, returns to the list with the
        // same CICs.
        cancelButton.setOnClickListener(v -> {
            dialog.dismiss();

            showCICListPopup(cics);
        });

        cicName.setText(cic.getName());
        // The Portuguese description is shown only when the profile language is pt, ignoring case.
        // Any other language gets the English description.
        if (Config.getProfile().getLang().toLowerCase().equals("pt")) {
            cicDescription.setText(cic.getDescription());
        } else {
            cicDescription.setText(cic.getDescriptionEN());
        }

        dialog.setOnCancelListener(dialog1 -> {
            dialog1.dismiss();
            showCICListPopup(cics);
        });

        dialog.show();
    }

    /**
     * Cancelling the list closes the splash, since there is no way forward without a CIC.
     */
    private void showCICListPopup(final List<CIC> cics) {
        dialog = new Dialog(SplashScreen.this, R.style.Theme_Dialog_Translucent2);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCancelable(true);
        dialog.setContentView(R.layout.choose_cic_popup);


        cicListView = dialog.findViewById(R.id.list);
        CICAdapter cicAdapter = new CICAdapter(SplashScreen.this, R.layout.cic_list_item, cics);
        cicListView.setAdapter(cicAdapter);

        final SplashScreen screen = this;

        dialog.setOnCancelListener(dialog1 -> screen.finish());

        dialog.show();
    }

    /**
     * Images are saved before the list is shown, so the rows can load them. A save failure shows
     * the list anyway.
     */
    private void showCICList(final List<CIC> cics) {
        // check and save new CICS images
        ImagesManager.saveCICImages(cics, new ImagesManager.SaveImageCallback() {
            @Override
            public void onSuccess() {
                Utils.print("SAVING IMAGES COMPLETED!!");
                showCICListPopup(cics);
            }

            @Override
            public void onError() {

                showCICListPopup(cics);
            }
        });
    }

    /**
     * Keeps its own reference to the CIC list for getView, getCount and the row click handlers.
     */
    private class CICAdapter extends ArrayAdapter<CIC> {

        private List<CIC> values;
        private Context context;
        private int resourceID;

        public CICAdapter(Context context, int resourceID, List<CIC> values) {
            super(context, resourceID, values);
            this.context = context;
            this.resourceID = resourceID;
            this.values = values;
            Utils.print("There are " + values.size() + " CICS to show...");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Utils.print("Presenting row " + position);

            LayoutInflater vi;
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = convertView;
            // A recycled row is reused. Its image and click listener are set again on each bind,
            // so it never keeps a previous CIC.
            if (v == null) {
                v = vi.inflate(resourceID, parent, false);
            }

            final CIC cic = values.get(position);

            ImageView cicImage = v.findViewById(R.id.image);

            Utils.print("Loading image of CIC " + cic.getName());
            cicImage.setImageBitmap(ImagesManager.loadImage(cic));

            final CICAdapter adapter = this;

            // A row click closes the list and opens the info dialog. The info dialog receives the
            // full list so that its cancel can rebuild the list.
            v.setOnClickListener(v1 -> {
                if (dialog != null) {
                    dialog.dismiss();
                }

                showCICInfo(cic, adapter.values);
            });

            return v;
        }

        @Override
        public int getCount() {
            // The count comes from the same list that was handed to the ArrayAdapter constructor.
            return values.size();
        }
    }

}
