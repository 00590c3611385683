/*
 * Hosts the app's main tabbed screen and holds the trip-search state that its fragments read and
 * write through getters and setters: zone lists, filtered lists, chosen zones, stops, line and
 * administrative areas. In the drawer mode chosen by the BusCore flag, a side drawer lists CICs.
 * Picking one points the local database at it with Data.init, then either downloads its data
 * through BusServices or loads it from disk, and finally calls updateUI to reset the search state
 * and refresh every open fragment. In the other, single-operator mode, the toolbar home button
 * starts a staged update of categories and then network data, tracked by versionsUpdate. The
 * toolbar menu is rebuilt on demand from currentMenuType, and each resume checks for surveys and
 * fetches notifications.
 */
package pt.beware.buscore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.droidparts.widget.ClearableEditText;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.data.VersionsManager;
import pt.beware.buscore.domain.BNotification;
import pt.beware.buscore.domain.CIC;
import pt.beware.buscore.domain.Concelho;
import pt.beware.buscore.domain.Distrito;
import pt.beware.buscore.domain.Freguesia;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.VersionsUpdate;
import pt.beware.buscore.fragments.ContactsFragment;
import pt.beware.buscore.fragments.InfoFragment;
import pt.beware.buscore.fragments.NetworkFragment;
import pt.beware.buscore.fragments.NetworkLineList;
import pt.beware.buscore.fragments.SearchFragment;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.ImagesManager;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.misc.TabManager;
import pt.beware.buscore.services.BusServices;
import pt.beware.buscore.services.NotificationServices;
import pt.beware.buscore.utils.Utils;
import pt.beware.surveys.SurveysActivity2;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.utils.SurveysManager;

/**
 * Requires Data.getInstance() to be non-null before anything else runs. The accessors below do no
 * validation and send no notification, so a fragment that changes a selection must itself refresh
 * whatever depends on it.
 */
public class HomeTabsActivity extends BasicActivity
{
    /**
     * Selects which toolbar items onCreateOptionsMenu builds: LANG shows the language and
     * notification icons, SEARCH swaps them for an expandable search field, and EMPTY hides all
     * three.
     */
    private enum MenuType
    {
        LANG, SEARCH, EMPTY
    }

    /**
     * Created once in onCreate and handed to fragments through getBusServices, so every remote
     * fetch on this screen goes through the same instance.
     */
    BusServices busServices;

    /**
     * Search state shared with the tab fragments. updateUI rebuilds the zone lists from
     * SharedObjects and sets the filtered lists and selections to null, so null here means "no
     * filter or no choice yet" rather than an empty result.
     */
    private List<Object> lineSearchList;
    private List<OperatorZone> originList;
    private List<OperatorZone> destinationList;
    private List<OperatorZone> filteredByLineList;
    private List<OperatorZone> filteredByDestinationOriginList;
    private List<OperatorZone> filteredByOriginDestinationList;
    private List<OperatorZone> filteredByDcfOriginList;
    private List<OperatorZone> filteredByDcfDestinationList;
    private OperatorZone originZone;
    private OperatorZone destinationZone;
    private Stop originStop;
    private Stop destinationStop;
    private Line line;
    private Distrito originDistrito;
    private Concelho originConcelho;
    private Freguesia originFreguesia;
    private Distrito destinationDistrito;
    private Concelho destinationConcelho;
    private Freguesia destinationFreguesia;

    /**
     * Defaults to direct trips; nothing in this class resets it, including updateUI.
     */
    private boolean isDirectTrip = true;

    /**
     * Local and server versions used by the single-operator update flow. It is re-read from Data
     * when the home button is tapped, and its local versions are advanced and saved only as each
     * download stage succeeds.
     */
    private VersionsUpdate versionsUpdate;

    private TabHost mTabHost;

    private ClearableEditText searchEditText;
    /**
     * Menu last stored by the LANG or EMPTY branch of onCreateOptionsMenu; refreshMenu does
     * nothing while it is still null.
     */
    private Menu current_menu;
    /**
     * Starts as LANG, so the first menu built shows the language and notification items.
     */
    private MenuType currentMenuType = MenuType.LANG;
    private Toolbar toolbar;

    /**
     * Flag that fragments can read and set so a warning appears once per activity instance; this
     * class never clears it.
     */
    private boolean hasShownAWarning = false;

    /**
     * Kept so that opening the popup again first dismisses any previous one instead of stacking
     * dialogs.
     */
    private Dialog notificationDialog;
    /**
     * At most 20 notifications read from Data; replaced after each successful remote fetch in
     * onResume.
     */
    private List<BNotification> notificationList;

    private DrawerLayout drawer;
    private ListView listviewCICs;

    /**
     * Created lazily the first time the notifications popup opens and reused on later openings.
     */
    private NotificationsAdapter notifications_adapter = null;


    /**
     * Watchers attached to every search field that the SEARCH menu inflates. Each menu rebuild
     * inflates a new field, so the watchers are kept here and added again each time.
     */
    private List<TextWatcher> watchers;
    /**
     * The CIC whose data is active. The drawer compares ids against it to mark the selected row,
     * and it is replaced only after a switch is confirmed or its data has loaded.
     */
    private CIC currentCIC;



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without a Data instance there is no database to read, so the activity closes before any
        // view is set and the rest of onCreate is skipped.
        if (Data.getInstance() == null)
        {
            finish();
            return;
        }

        setContentView(R.layout.activity_tabs);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        listviewCICs  = (ListView) findViewById(R.id.left_drawer);

        // The layout contains two toolbars; this screen shows the home one and hides the generic
        // one.
        findViewById(R.id.home_toolbar).setVisibility(View.VISIBLE);
        findViewById(R.id.toolbar).setVisibility(View.GONE);

        // Read before updateTopBarIcon and updateCICList, because in drawer mode both use
        // currentCIC.
        currentCIC = SPManger.getCurrentCIC();

        findViewById(R.id.layoutbg).setBackground(((BusCore) getApplication()).background);

        watchers = new ArrayList<>();
        // The tabs must exist before a tab can be selected by tag just below.
        prepareTabs();

        // Restores the tag that onSaveInstanceState stored under "tab"; a fresh start asks for the
        // "search" tag.
        if (savedInstanceState != null)
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        else
            mTabHost.setCurrentTabByTag("search");

        versionsUpdate = Data.getInstance().getVersionsUpdate();
        // toolbar must be assigned before updateTopBarIcon, which looks up views inside it.
        toolbar = (Toolbar) findViewById(R.id.home_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        updateTopBarIcon();

        // Removes the default padding around each tab indicator view.
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++)
            mTabHost.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);

        // Drawer mode fills the CIC list. The other mode locks the drawer closed so it cannot be
        // swiped open.
        if(BusCore.isTransdev())
            updateCICList();
        else
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        busServices = new BusServices(this);

        // Origin and destination each get their own copy of all zones, so narrowing one list never
        // changes the other.
        setOriginList(new ArrayList<OperatorZone>(SharedObjects.getInstance().getAllZones()));
        setDestinationList(new ArrayList<OperatorZone>(SharedObjects.getInstance().getAllZones()));

        // Placed after busServices and currentCIC are set, because contactsUpdate uses both.
        contactsUpdate();

    }

    /**
     * The start, pause, stop and destroy callbacks below only log; they neither save nor release
     * any state.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Utils.print("Starting!");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each resume offers the first survey that is not blocked, but only when surveys and
        // generic surveys are both enabled in the profile.
        if (Config.getProfile().surveysEnabled() && Config.getProfile().hasGenericSurveys())
        {
            SurveyItem item = getDoableSurvey();
            if (item != null)
                startSurvey(item);
        }


        if (Config.getProfile().notificationsEnabled())
        {
            // Local notifications are shown first; the remote fetch below only adds to them.
            notificationList = Data.getInstance().getAllNotifications(20);
            final HomeTabsActivity activity = this;

            // Fetched notifications are written to the database one at a time, and the list is
            // then re-read from Data, so the popup always shows database content rather than the
            // raw response. Errors are swallowed, which leaves the local list in place.
            new NotificationServices().getNotifications(Config.getProfile().getNotificationsAppID(), Config.getProfile().getCustomerID())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(list ->
                    {
                        if(list != null)
                        {
                            for (BNotification notification : list)
                                Data.getInstance().createNotification(notification);

                            activity.notificationList = Data.getInstance().getAllNotifications(20);
                            activity.runOnUiThread(() ->
                            {
                                if(activity.notifications_adapter != null)
                                    notifications_adapter.notifyDataSetChanged();

                                // Rebuilds the menu so the notification icon tint reflects any new
                                // unseen items.
                                activity.refreshMenu();

                            });
                        }

                    }, e -> {});
        }

        // Closes any processing dialog that is still showing when the activity returns to the
        // foreground.
        dismissProcessingDialog();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Utils.print("Pausing!");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Utils.print("Stopping!");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Utils.print("Destroying!");
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
    }

    /**
     * Looks up the survey named by the "survey_id" extra on the io scheduler and offers it on the
     * main thread. Intents without that extra are ignored, and lookup errors are only logged.
     */
    private void checkSurvey(Intent intent)
    {
        if (intent.hasExtra("survey_id"))
        {
            String surveyID = intent.getStringExtra("survey_id");
            SurveysManager.getSurveyItem(surveyID)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(item -> startSurvey(item), e -> Utils.print("error getting survey item"));
        }
    }

    /**
     * Plain accessors used by the tab fragments. Setters store the reference exactly as given, so
     * caller and activity share the same list instance.
     */
    public List<Object> getLineSearchList()
    {
        return lineSearchList;
    }

    public void setLineSearchList(List<Object> lineSearchList)
    {
        this.lineSearchList = lineSearchList;
    }

    public List<OperatorZone> getOriginList()
    {
        return originList;
    }

    public void setOriginList(List<OperatorZone> originList)
    {
        this.originList = originList;
    }

    public List<OperatorZone> getDestinationList()
    {
        return destinationList;
    }

    public void setDestinationList(List<OperatorZone> destinationList)
    {
        this.destinationList = destinationList;
    }

    public List<OperatorZone> getFilteredByLineList()
    {
        return filteredByLineList;
    }

    public void setFilteredByLineList(List<OperatorZone> filteredByLineList)
    {
        this.filteredByLineList = filteredByLineList;
    }

    public List<OperatorZone> getFilteredByDestinationOriginList()
    {
        return filteredByDestinationOriginList;
    }

    public void setFilteredByDestinationOriginList(List<OperatorZone> filteredByDestinationOriginList)
    {
        this.filteredByDestinationOriginList = filteredByDestinationOriginList;
    }

    public List<OperatorZone> getFilteredByOriginDestinationList()
    {
        return filteredByOriginDestinationList;
    }

    public void setFilteredByOriginDestinationList(List<OperatorZone> filteredByOriginDestinationList)
    {
        this.filteredByOriginDestinationList = filteredByOriginDestinationList;
    }

    public List<OperatorZone> getFilteredByDcfOriginList()
    {
        return filteredByDcfOriginList;
    }

    public void setFilteredByDcfOriginList(List<OperatorZone> filteredByDcfOriginList)
    {
        this.filteredByDcfOriginList = filteredByDcfOriginList;
    }

    public List<OperatorZone> getFilteredByDcfDestinationList()
    {
        return filteredByDcfDestinationList;
    }

    public void setFilteredByDcfDestinationList(List<OperatorZone> filteredByDcfDestinationList)
    {
        this.filteredByDcfDestinationList = filteredByDcfDestinationList;
    }

    public OperatorZone getOriginZone()
    {
        return originZone;
    }

    public void setOriginZone(OperatorZone originZone)
    {
        this.originZone = originZone;
    }

    public OperatorZone getDestinationZone()
    {
        return destinationZone;
    }

    public void setDestinationZone(OperatorZone destinationZone)
    {
        this.destinationZone = destinationZone;
    }

    public Stop getOriginStop()
    {
        return originStop;
    }

    public void setOriginStop(Stop originStop)
    {
        this.originStop = originStop;
    }

    public Stop getDestinationStop()
    {
        return destinationStop;
    }

    public void setDestinationStop(Stop destinationStop)
    {
        this.destinationStop = destinationStop;
    }

    public Line getLine()
    {
        return line;
    }

    public void setLine(Line line)
    {
        this.line = line;
    }

    public Distrito getOriginDistrito()
    {
        return originDistrito;
    }

    public void setOriginDistrito(Distrito originDistrito)
    {
        this.originDistrito = originDistrito;
    }

    public Concelho getOriginConcelho()
    {
        return originConcelho;
    }

    public void setOriginConcelho(Concelho originConcelho)
    {
        this.originConcelho = originConcelho;
    }

    public Freguesia getOriginFreguesia()
    {
        return originFreguesia;
    }

    public void setOriginFreguesia(Freguesia originFreguesia)
    {
        this.originFreguesia = originFreguesia;
    }

    public Distrito getDestinationDistrito()
    {
        return destinationDistrito;
    }

    public void setDestinationDistrito(Distrito destinationDistrito)
    {
        this.destinationDistrito = destinationDistrito;
    }

    public Concelho getDestinationConcelho()
    {
        return destinationConcelho;
    }

    public void setDestinationConcelho(Concelho destinationConcelho)
    {
        this.destinationConcelho = destinationConcelho;
    }

    public Freguesia getDestinationFreguesia()
    {
        return destinationFreguesia;
    }

    public void setDestinationFreguesia(Freguesia destinationFreguesia)
    {
        this.destinationFreguesia = destinationFreguesia;
    }

    public boolean isDirectTrip()
    {
        return isDirectTrip;
    }

    public void setDirectTrip(boolean isDirectTrip)
    {
        this.isDirectTrip = isDirectTrip;
    }

    public BusServices getBusServices()
    {
        return busServices;
    }

    /**
     * Inflates the shared tab indicator layout without a parent and sets only its icon; the tabs
     * carry no text.
     */
    private static View prepareTabView(Context context, int iconResID)
    {
        View v = LayoutInflater.from(context).inflate(R.layout.tabs_layout, null);
        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        icon.setImageResource(iconResID);

        return v;
    }

    public boolean hasShownWarning()
    {
        return hasShownAWarning;
    }

    public void setShownWarning(boolean shown)
    {
        hasShownAWarning = shown;
    }

    /**
     * searchEditText exists only after the SEARCH menu has been built at least once.
     */
    public void setSearchHint(String hint)
    {
        searchEditText.setHint(hint);
    }

    public void showEmptyResultsDialog()
    {
        showOKDialog(R.string.dialog_title_warning, R.string.dialog_empty_results_message, R.string.text_button_ok, null);
    }

    /**
     * Builds a fresh, transparent, untitled popup each time, but reuses one adapter across
     * openings.
     */
    private void showNotificationDialog()
    {
        if (notificationDialog != null)
            notificationDialog.dismiss();

        notificationDialog = new Dialog(this, R.style.Theme_Dialog_Translucent2);
        Window w = notificationDialog.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        notificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        notificationDialog.setCancelable(true);
        notificationDialog.setContentView(R.layout.notif_popup);

        notificationDialog.findViewById(R.id.close_bt).setOnClickListener(v -> notificationDialog.dismiss());

        final HomeTabsActivity activity = this;
        ListView list = (ListView) notificationDialog.findViewById(R.id.list);

        // The adapter is made the first time the popup opens; its rows come from the current
        // notificationList, which onResume replaces.
        if(notifications_adapter == null)
            notifications_adapter = new NotificationsAdapter(this, R.layout.notification_row, notificationList);

        list.setAdapter(notifications_adapter);

        notificationDialog.show();

        // On dismissal every notification is marked seen (fetched with -1 rather than the 20 used
        // for display), and the menu is rebuilt so the icon loses its highlight. The listener is
        // attached after show(), which is still before the user can close the dialog.
        notificationDialog.setOnDismissListener(dialog ->
        {
            Data.getInstance().markNotificationsAsSeen(Data.getInstance().getAllNotifications(-1));
            activity.refreshMenu();
        });
    }

    /**
     * Describes a CIC other than the current one. Confirming starts the switch: the database is
     * repointed first, and then the code chooses between downloading, updating or just loading.
     */
    private void showCICInfo(CIC cic)
    {
        Dialog dialog = new Dialog(this, R.style.Theme_Dialog_Translucent2);
        Window w = dialog.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.show_cic_info_popup);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView content = (TextView) dialog.findViewById(R.id.content);
        Button confirm = (Button) dialog.findViewById(R.id.confirm_bt);
        Button cancel = (Button) dialog.findViewById(R.id.cancel_bt);

        final HomeTabsActivity activity = this;

        confirm.setOnClickListener(v ->
        {
            Utils.print("confirm change CIC");

            dialog.dismiss();

            // init db with the new CIC
            Data.init(cic);

            Utils.print("DB changed");

            // From here on Data refers to the new CIC. If a never-downloaded CIC's download is
            // then declined, showDownloadCICConfirmation points Data back at currentCIC.
            List<OperatorZone> operatorZones = Data.getInstance().getAllOperatorZones();

            // if no OZ, it means that it needs to download all data from remote
            if(operatorZones == null || operatorZones.size() == 0)
            {
                Utils.print("new CIC needs download");
                activity.showDownloadCICConfirmation(cic);
            }
            else
            {
                // tests if the local versions are behind the server ones
                if(cic.getSchedulesVersion() < cic.getServerSchedulesVersion() || cic.getCategoriesVersion() < cic.getServerCategoriesVersion()
                    || cic.getStopsVersion() < cic.getServerStopsVersion())
                {
                    Utils.print("new CIC needs update/download");

                    if(cic.neverDownloaded())
                        activity.showDownloadCICConfirmation(cic);
                    else
                        activity.showDownloadCICConfirmation(cic, activity.getString(R.string.new_updates_message));
                }
                else
                {
                    // no update/download is required. Loads the objects from DB
                    activity.showProcessingDialog(R.string.dialog_loading_cic_info);

                    Utils.print("new CIC all data already in device, loading data...");

                    // loadCICData runs on the io scheduler. The drawer list, UI reset and dialog
                    // dismissal then run on the main thread once it completes.
                    activity.loadCICData(cic)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(() ->
                            {
                                Utils.print("CIC data loaded");
                                activity.updateCICList();
                                Utils.print("CIC list updated");
                                activity.updateUI();
                                Utils.print("UI updated");
                                activity.dismissProcessingDialog();
                            }, e -> e.printStackTrace());


                }
            }
        });

        cancel.setOnClickListener(v -> dialog.dismiss());

        title.setText(cic.getName());

        // A profile language of "pt", in any case, gets getDescription; every other language gets
        // getDescriptionEN.
        if(Config.getProfile().getLang().toLowerCase().equals("pt"))
            content.setText(cic.getDescription());
        else
            content.setText(cic.getDescriptionEN());


        dialog.setOnCancelListener(d -> d.dismiss());
        dialog.show();
    }

    /**
     * Deferred work: nothing happens until subscription, and then it runs on the thread picked by
     * subscribeOn. It persists the CIC, makes it current and reloads every shared object from the
     * database, which must already have been switched with Data.init.
     */
    private Completable loadCICData(CIC cic)
    {
        return new Completable()
        {
            @Override
            protected void subscribeActual(CompletableObserver o)
            {
                SPManger.saveCurrentCIC(cic);
                currentCIC = cic;
                SharedObjects.getInstance().loadAllObjects();

                o.onComplete();
            }
        };
    }

    /**
     * Yes/no prompt for switching to a CIC. If any local version lags the server, "yes" leads to
     * the download prompt; otherwise it persists the CIC and refreshes the drawer and UI. "No"
     * does nothing.
     */
    private void showChangeCICConfirmation(CIC cic)
    {
        final HomeTabsActivity this_activity = this;

        showYesNoDialog(getString(R.string.cic_confirmation_title), getString(R.string.wish_to_change) + " " + cic.getName() + "?",
                getString(R.string.wish_to_change_yes), getString(R.string.wish_to_change_no),
                () ->
                {
                    if (cic.getSchedulesVersion() < cic.getServerSchedulesVersion() || cic.getCategoriesVersion() < cic.getServerCategoriesVersion()
                            || cic.getStopsVersion() < cic.getServerStopsVersion())
                    {
                        Utils.print("Need to update the DB for " + cic.getName());

                        if(cic.neverDownloaded())
                            this_activity.showDownloadCICConfirmation(cic);
                        else
                            this_activity.showDownloadCICConfirmation(cic, this_activity.getString(R.string.new_updates_message));
                    }
                    else
                    {
                        Utils.print("No Need to update the DB for " + cic.getName() + ". Just change");
                        // just load new CIC because the database is up to date
                        SPManger.saveCurrentCIC(cic);
                        currentCIC = cic;
                        this_activity.updateCICList();
                        this_activity.updateUI();
                    }
                },
                () ->
                {
                });
    }

    /**
     * Builds a new adapter from VersionsManager on every call, so the version icons and the
     * selected mark reflect the latest saved state.
     */
    private void updateCICList()
    {
        // get CIC list from SP
        List<CIC> listCIC = VersionsManager.getCICs();

        CICListAdapter adapter = new CICListAdapter (this, R.layout.cic_drawerlist_item, listCIC);
        listviewCICs.setAdapter(adapter);
    }


    /**
     * Drawer rows for the CIC list. getView reads currentCIC from the enclosing activity on every
     * call, so rebinding is enough to move the selection mark.
     */
    private class CICListAdapter extends ArrayAdapter<CIC>
    {
        private Context context;
        private int resourceID;
        private List<CIC> values;

        public CICListAdapter(Context context, int resourceID, List<CIC> values)
        {
            super(context, resourceID, values);
            this.context = context;
            this.resourceID = resourceID;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Reuses a recycled row view when the list provides one; otherwise inflates a new one.
            if (convertView == null)
                view = inflater.inflate(resourceID, parent, false);
            else
                view = convertView;

            final CIC cicData = values.get(position);

            ImageView imgCheck = (ImageView) view.findViewById(R.id.check);
            TextView nameTitle = (TextView) view.findViewById(R.id.name);
            nameTitle.setTextColor(Color.parseColor("#ffffff"));
            ImageView status = (ImageView) view.findViewById(R.id.status);



            nameTitle.setText(cicData.getName());

            // Names of 13 or more characters are drawn at 12sp and shorter ones at 14sp; for
            // example, a 15-character name gets 12sp.
            if(cicData.getName().length() >= 13)
                nameTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            else
                nameTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            // The selected row gets the check mark and bold text, and stays white.
            if(cicData.getId() == currentCIC.getId())
            {
                imgCheck.setVisibility(View.VISIBLE);
                nameTitle.setTypeface(null, Typeface.BOLD);

                // A local version of 0 counts as never downloaded, so it is excluded from the
                // update test. For example, stops 0 against server 7 does not show the update
                // icon.
                if((cicData.getSchedulesVersion() != 0 && cicData.getSchedulesVersion() < cicData.getServerSchedulesVersion())
                        || (cicData.getStopsVersion() != 0 && cicData.getStopsVersion() < cicData.getServerStopsVersion())
                        || (cicData.getCategoriesVersion() != 0 && cicData.getCategoriesVersion() < cicData.getServerCategoriesVersion()))
                {
                    status.setImageResource(R.drawable.update);
                }
                else
                    status.setVisibility(View.GONE);
            }
            else
            {
                imgCheck.setVisibility(View.INVISIBLE);
                nameTitle.setTypeface(null, Typeface.NORMAL);
                nameTitle.setTextColor(Color.parseColor("#cccccc"));

                // Other rows show the update icon if some downloaded part lags, the download icon
                // if all three local versions are 0, and nothing otherwise. For example, schedules
                // 3 against server 5 shows update, and 0, 0, 0 shows download.
                if( ( cicData.getSchedulesVersion() != 0 && cicData.getSchedulesVersion() < cicData.getServerSchedulesVersion() )
                        || (cicData.getStopsVersion() != 0 && cicData.getStopsVersion() < cicData.getServerStopsVersion())
                        || (cicData.getCategoriesVersion() != 0 && cicData.getCategoriesVersion() < cicData.getServerCategoriesVersion()))
                {
                    status.setImageResource(R.drawable.update);
                }
                else if((cicData.getSchedulesVersion() == 0 && cicData.getCategoriesVersion() == 0 && cicData.getStopsVersion() == 0))
                    status.setImageResource(R.drawable.download);

                else
                    status.setVisibility(View.GONE);
            }

            // Tapping another CIC opens its info popup. Tapping the current one prompts only when
            // needsUpdate() is true, with the first-download or new-updates wording chosen by
            // neverDownloaded().
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (cicData.getId() != HomeTabsActivity.this.currentCIC.getId())
                        HomeTabsActivity.this.showCICInfo(cicData);
                    else if (cicData.needsUpdate())
                    {
                        if (cicData.neverDownloaded())
                            HomeTabsActivity.this.showDownloadCICConfirmation(cicData);
                        else
                            HomeTabsActivity.this.showDownloadCICConfirmation(cicData, HomeTabsActivity.this.getString(R.string.new_updates_message));
                    }
                }
            });

            return view;
        }

        @Override
        public int getCount()
        {
            return values.size();
        }

    }


    /**
     * Uses the first-download wording; callers pass the new-updates message when data already
     * exists.
     */
    private void showDownloadCICConfirmation(CIC cic)
    {
        showDownloadCICConfirmation(cic, getString(R.string.schedules_update_message));
    }

    /**
     * Final step of a CIC download in drawer mode. It stores the copy returned by CIC.setUpdated
     * as the current CIC, then refreshes the drawer and the UI and closes the dialog. In the other
     * mode it does nothing.
     */
    private void appInformationSuccess(CIC cic)
    {
        if(BusCore.isTransdev())
        {
            Utils.print("Transdev: getting app information");

            CIC newCIC = CIC.setUpdated(cic);

            SPManger.saveCurrentCIC(newCIC);
            currentCIC = newCIC;
            contactsUpdate();

            Utils.print("new CIC saved in SP");

            updateCICList();

            Utils.print("CIC list updated");

            updateUI();

            Utils.print("UI updated");

            dismissProcessingDialog();
        }
    }

    /**
     * Handles failure of the second request in drawer mode by closing the dialog and showing a
     * short toast. The CIC is not marked updated, so its row still shows a pending icon.
     */
    private void appInformationError()
    {
        if(BusCore.isTransdev())
        {
            Utils.print("ERROR");

            dismissProcessingDialog();
            Toast toast = Toast.makeText(this, getString(R.string.message_error_downloading), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Shared success handler for both download paths. cic is null when it is called from
     * checkNetwork. That path is reached only through alertForUpdate, which onOptionsItemSelected
     * calls only outside drawer mode, and only the drawer branch reads cic.
     */
    private void networkSuccess(CIC cic)
    {
        Utils.print("CIC data download complete");

        // load db objects into memory
        SharedObjects.getInstance().loadAllObjects();

        Utils.print("CIC DB objects loaded");

        // In drawer mode the new CIC is not current yet: appInformationSuccess asks for its contacts
        if(!BusCore.isTransdev())
            contactsUpdate();

        //Se for transdev, é necessário fazer um segundo request
        if(BusCore.isTransdev())
        {
            Utils.print("Transdev: getting app information");

            final HomeTabsActivity this_activity = this;
            busServices
                    .getAppInformation(cic.getId())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(() -> this_activity.appInformationSuccess(cic), e -> this_activity.appInformationError());
        }
        //se for MYInfo, continuar
        else
        {
            // The progress pie moves to half after network data; checkAppInformation sets 0.1
            // earlier in the same flow.
            updatePieDialog("A actualizar", 0.5f);

            List<Stop> stops = SharedObjects.getInstance().getAllStops();
            // Each loaded stop computes its display name here, before the search screens are
            // refreshed.
            if (stops != null)
                for (Stop stop : stops)
                    stop.configureDisplayName();

            // Local stop and schedule versions are raised to the server values only after a
            // successful download, so a failure leaves the update pending for the next attempt.
            versionsUpdate.setStopsVersion(versionsUpdate.getServerStopsVersion());
            versionsUpdate.setSchedulesVersion(versionsUpdate.getServerSchedulesVersion());
            versionsUpdate.save();

            completeUpdateSuccessfully();
        }
    }

    /**
     * Drawer mode closes the dialog and shows a toast on the UI thread. The other mode shows an
     * error dialog through completedUpdateWithErrors.
     */
    private void networkError()
    {
        if(BusCore.isTransdev())
        {
            final HomeTabsActivity this_activity = this;
            this.runOnUiThread(() ->
            {
                this_activity.dismissProcessingDialog();
                Toast toast = Toast.makeText(this_activity, this_activity.getString(R.string.message_error_downloading), Toast.LENGTH_SHORT);
                toast.show();
            });
        }
        else
            completedUpdateWithErrors("Erro a sincronizar");
    }

    /**
     * Shared download prompt. "Yes" downloads into the CIC's database. "No" either restores the
     * previous database or accepts the CIC with its existing, older data.
     */
    private void showDownloadCICConfirmation(CIC cic, String message)
    {
        final HomeTabsActivity this_activity = this;

        showYesNoDialog(getString(R.string.title_alert), message,
        getString(R.string.schedules_update_yes), getString(R.string.schedules_update_no),
        () ->
        {
            // Posted through runOnUiThread so the progress dialog is shown on the main thread
            // whichever thread runs this callback.
            this_activity.runOnUiThread(() -> this_activity.showProcessingDialog(this_activity.getString(R.string.downloading_content)));

            Utils.print("downloading new CIC data");

            // The database is repointed before the download so that incoming data is stored under
            // this CIC.
            Data.init(cic);

            busServices.getNetwork(cic.getId())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(() -> this_activity.networkSuccess(cic), e -> this_activity.networkError());

        },
        () ->
        {
            // When declining, a never-downloaded CIC has no usable data, so Data goes back to the
            // current CIC, which showCICInfo had already switched away from. A CIC with older data
            // becomes current anyway.
            if (cic.neverDownloaded())
                Data.init(currentCIC);
            else
            {
                SPManger.saveCurrentCIC(cic);
                currentCIC = cic;
                this_activity.updateCICList();
                this_activity.updateUI();
            }
        });
    }


    /**
     * Resets the search state after the data set changes. Origin and destination get fresh copies
     * of all zones, and chosen zones, stops and filtered lists are cleared. Line and district,
     * county or parish selections are cleared only when the profile enables those features.
     */
    private void updateUI()
    {
        originList = new ArrayList<>(SharedObjects.getInstance().getAllZones());
        destinationList = new ArrayList<>(SharedObjects.getInstance().getAllZones());

        filteredByDcfOriginList = null;
        filteredByDestinationOriginList = null;

        filteredByDcfDestinationList = null;
        filteredByOriginDestinationList = null;

        originZone = null;
        destinationZone = null;
        originStop = null;
        destinationStop = null;

        if(Config.getProfile().hasSearchByLine())
        {
            filteredByLineList = null;
            line = null;
        }

        if(Config.getProfile().hasODFilter())
        {
            originDistrito = null;
            originConcelho = null;
            originFreguesia = null;

            destinationDistrito = null;
            destinationConcelho = null;
            destinationFreguesia = null;
        }

        updateTopBarIcon();

        // Each fragment is refreshed only if its static instance holder is set and get() still
        // returns it, so fragments that are not present are skipped. Only drawer mode refreshes
        // NetworkLineList's CIC info.
        if (SearchFragment.instance != null && SearchFragment.instance.get() != null)
            SearchFragment.instance.get().resetAutocompletesAfterUpdate();

        if(NetworkFragment.instance != null && NetworkFragment.instance.get() != null)
            NetworkFragment.instance.get().refreshStops();

        if(NetworkLineList.instance != null && NetworkLineList.instance.get() != null)
            if(BusCore.isTransdev())
                NetworkLineList.instance.get().refreshCICInfo();

        if(InfoFragment.instance != null && InfoFragment.instance.get() != null)
            InfoFragment.instance.get().refreshMenus();

        if(ContactsFragment.instance != null && ContactsFragment.instance.get() != null)
            ContactsFragment.instance.get().refresh();
    }

    /**
     * Shows one of two toolbar contents. Drawer mode also loads the current CIC's logo and makes
     * the toolbar area open or close the drawer. The method runs again after every CIC change so
     * the logo stays in step.
     */
    private void updateTopBarIcon()
    {
        if(BusCore.isTransdev())
        {
            RelativeLayout layout = (RelativeLayout) toolbar.findViewById(R.id.transdev_toolbar_content);
            layout.setVisibility(View.VISIBLE);

            LinearLayout myInfoLayout = (LinearLayout) toolbar.findViewById(R.id.myinfo_toolbar_content);
            myInfoLayout.setVisibility(View.GONE);

            ImageView cicLogo = (ImageView) toolbar.findViewById(R.id.cic_logo);
            cicLogo.setImageBitmap(ImagesManager.loadImage(currentCIC));

            layout.setOnClickListener(v ->
            {
                if (drawer.isDrawerOpen(Gravity.LEFT))
                    drawer.closeDrawers();
                else
                    drawer.openDrawer(Gravity.LEFT);
            });
        }
        else
        {
            RelativeLayout layout = (RelativeLayout) toolbar.findViewById(R.id.transdev_toolbar_content);
            layout.setVisibility(View.GONE);

            LinearLayout myInfoLayout = (LinearLayout) toolbar.findViewById(R.id.myinfo_toolbar_content);
            myInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    private void completedUpdateWithErrors(String message)
    {
        showErrorDialog(message, true);
    }

    /**
     * Refreshes the toolbar, the search autocompletes and the network stop list, then shows the
     * success message with the check drawable.
     */
    private void completeUpdateSuccessfully()
    {
        // Update toolbar
        updateTopBarIcon();

        // Update search
        if (SearchFragment.instance != null && SearchFragment.instance.get() != null)
            SearchFragment.instance.get().resetAutocompletesAfterUpdate();

        // Update paragens
        if(NetworkFragment.instance != null && NetworkFragment.instance.get() != null)
            NetworkFragment.instance.get().refreshStops();


        showProcessingDialog("Aplicação actualizada", R.drawable.check, 2);
    }

    /**
     * Only the positive button starts getVersions; the negative one simply closes the alert.
     */
    private void alertForUpdate()
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    getVersions();

            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Tem uma nova actualização disponível. Deseja efectuar o download?").setPositiveButton("Download", dialogClickListener)
                .setNegativeButton("Não", dialogClickListener).show();
    }

    /**
     * Starts at the first stage still pending. If categories lag, checkAppInformation runs and may
     * continue to checkNetwork. If only network data lags, checkNetwork runs directly. If nothing
     * lags, the update finishes at once. For example, categories current but stops behind leads to
     * checkNetwork only.
     */
    private void getVersions()
    {
        showPieDialog("A actualizar");
        if (!versionsUpdate.isCategoriesUpdated())
        {
            Utils.print("Need to download informations");
            checkAppInformation();
        }
        else if (!versionsUpdate.isUpdated())
        {
            Utils.print("Need to download network info");
            checkNetwork();
        }
        else
        {
            Utils.print("Don't need to download after all");
            completeUpdateSuccessfully();
        }
    }

    /**
     * Downloads categories for the profile's operator, as SplashScreen does. On success it records the server categories version and
     * either finishes or continues with checkNetwork when stops or schedules still lag. Any error
     * ends the flow with an error dialog.
     */
    private void checkAppInformation()
    {
        final HomeTabsActivity outerActivity = this;
        busServices.getAppInformation(Config.getProfile().getOperatorID())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(() ->
        {
            outerActivity.updatePieDialog("A actualizar", 0.1f);
            // Saved before the network stage, so if that stage later fails the categories are not
            // fetched again.
            versionsUpdate.setCategoriesVersion(versionsUpdate.getServerCategoriesVersion());
            versionsUpdate.save();

            if (versionsUpdate.isStopsUpdated() && versionsUpdate.isSchedulesUpdated())
            {
                Utils.print("After informations, there's anything left do download");
                outerActivity.completeUpdateSuccessfully();
            }
            else
            {
                Utils.print("After informations, need to download informations");
                outerActivity.checkNetwork();
            }
        }, e ->
        {
            outerActivity.completedUpdateWithErrors("Erro a sincronizar");
        });
    }

    /**
     * Fetches by the profile's operator id rather than by a CIC, which is why it passes null to
     * networkSuccess.
     */
    private void checkNetwork()
    {
        final HomeTabsActivity outerActivity = this;
        busServices.getNetwork(Config.getProfile().getOperatorID())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(() -> outerActivity.networkSuccess(null), e -> outerActivity.networkError());
    }

    /**
     * Adds four tabs in a fixed order: search, network, info, contacts. Index 0 is search and
     * index 2 is info, and onBackPressed relies on those indices. TabManager swaps each tab's
     * fragment into realtabcontent.
     */
    private void prepareTabs()
    {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost found with findViewById must have setup() called before tabs are added.
        mTabHost.setup();

        TabManager mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);

        mTabManager.addTab(mTabHost.newTabSpec("search").setIndicator(HomeTabsActivity.prepareTabView(this, R.drawable.search_icon_item)), SearchFragment.class, null);
        mTabManager.addTab(mTabHost.newTabSpec("network").setIndicator(HomeTabsActivity.prepareTabView(this, R.drawable.selector_network_tab)), NetworkFragment.class, null);
        mTabManager.addTab(mTabHost.newTabSpec("info").setIndicator(HomeTabsActivity.prepareTabView(this, R.drawable.info_icon_item)), InfoFragment.class, null);
        mTabManager.addTab(mTabHost.newTabSpec("contacts").setIndicator(HomeTabsActivity.prepareTabView(this, R.drawable.contacts_icon_item)), ContactsFragment.class, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The current tab tag goes into the bundle before the superclass saves its own state;
        // onCreate reads it back under the same key.
        outState.putString("tab", mTabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);

    }

    /**
     * Resolves the theme's actionBarSize to pixels and returns 0 if the attribute does not
     * resolve. For example, 56dp at density 2.0 gives 112 px.
     */
    public int getActionBarHeight()
    {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        return actionBarHeight;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_toolbar_home, menu);

        if(currentMenuType == MenuType.LANG)
        {
            menu.findItem(R.id.action_search).setVisible(false);

            if(Config.getProfile().isMultiLanguage())
            {
                // The icon shows the active language: "pt" gets the Portuguese icon, and any other
                // language gets the English one.
                int id = Config.getProfile().getLang().toLowerCase().equals("pt") ? R.drawable.idioma_pt_on_small : R.drawable.idioma_ing_on_small;
                menu.findItem(R.id.action_language).setIcon(id);
            }

            if(Config.getProfile().notificationsEnabled())
            {
                MenuItem item = menu.findItem(R.id.action_notifications);
                // se tiver algumas notificações não vistas,
                if(Data.getInstance().hasUnseenNotifications())
                {
                    // mutate() makes the tint apply only to this icon instance and not to other
                    // users of the same drawable. When nothing is unseen, the plain resource is
                    // set again, which also drops any earlier tint.
                    Drawable icon = item.getIcon();
                    if(icon != null)
                    {
                        icon.mutate();
                        icon.setColorFilter(getResources().getColor(R.color.notifications), PorterDuff.Mode.SRC_ATOP);
                    }
                }
                else
                    item.setIcon(R.drawable.notification);
            }

        }
        else if (currentMenuType == MenuType.SEARCH)
        {
            menu.findItem(R.id.action_notifications).setVisible(false);
            menu.findItem(R.id.action_language).setVisible(false);

            MenuItem item = menu.findItem(R.id.action_search).setVisible(true);
            // Turns the search item into a collapsible action view that is shown when there is
            // room.
            item.setActionView(R.layout.search_bar)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);

            // Every rebuild inflates a new field, so the watchers and listeners below are attached
            // again each time.
            searchEditText = (ClearableEditText) item.getActionView().findViewById(R.id.search_et);

            for(TextWatcher watcher: watchers)
                searchEditText.addTextChangedListener(watcher);


            searchEditText.setSingleLine();
            searchEditText.setHint(  Config.getProfile().hasSearchByLine() ? getString(R.string.search_hint_line) : getString(R.string.search_hint)  );
            searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

            final HomeTabsActivity activity = this;
            // The keyboard's search action hides the keyboard and filters the network tab by the
            // typed text. Other actions return false and are left to default handling.
            searchEditText.setOnEditorActionListener( (v, actionId, event) ->
            {
                if(actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    InputMethodManager in = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                    if(NetworkFragment.instance != null && NetworkFragment.instance.get() != null)
                        NetworkFragment.instance.get().runFiltering(searchEditText.getText().toString());

                    return true;
                }

                return false;
            });

            // The field's clear button resets the network tab's filter to the empty string.
            ClearableEditText.Listener listener = () ->
            {
                if(NetworkFragment.instance != null && NetworkFragment.instance.get() != null)
                    NetworkFragment.instance.get().runFiltering("");
            };

            searchEditText.setListener(listener);

            item.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
            {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item)
                {
                    // Collapsing the field clears its text and focus; the network filter is not
                    // re-run here.
                    searchEditText.setText("");
                    searchEditText.clearFocus();

                    return true; // Return true to collapse action view
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
                    return true; // Return true to expand action view
                }
            });

            // This branch returns here, before current_menu is assigned.
            return super.onCreateOptionsMenu(menu);
        }
        else if (currentMenuType == MenuType.EMPTY)
        {
            menu.findItem(R.id.action_notifications).setVisible(false);
            menu.findItem(R.id.action_language).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
        }

        // Kept so that refreshMenu can clear and rebuild this same menu later.
        current_menu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // In drawer mode the home button opens the CIC drawer. Otherwise it checks whether
                // an update is pending.
                if(BusCore.isTransdev())
                    drawer.openDrawer(Gravity.LEFT);
                else
                {
                    // Versions are re-read from Data because a download may have changed them. A
                    // missing record or one that is not up to date prompts for an update.
                    versionsUpdate = Data.getInstance().getVersionsUpdate();
                    if (versionsUpdate == null || !versionsUpdate.isUpdated())
                        alertForUpdate();
                }
                break;

            case R.id.action_notifications:
                showNotificationDialog();
                break;

            case R.id.item_pt:
                // The language change runs on the io scheduler. Search labels are refreshed and
                // the dialog closed on the main thread afterwards, and errors are only printed.
                showProcessingDialog();
                final HomeTabsActivity activity = this;
                changeLanguage("pt")
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(() ->
                    {
                        if(SearchFragment.instance != null && SearchFragment.instance.get() != null)
                            SearchFragment.instance.get().updateLabels();

                        activity.dismissProcessingDialog();
                    }, e -> e.printStackTrace());
                break;

            case R.id.item_en:
                showProcessingDialog();
                final HomeTabsActivity activity2 = this;
                changeLanguage("en")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(() ->
                {
                    if(SearchFragment.instance != null && SearchFragment.instance.get() != null)
                        SearchFragment.instance.get().updateLabels();

                    activity2.dismissProcessingDialog();
                }, e -> e.printStackTrace());
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Index 2 is the info tab. There, back first leaves the info submenus and then returns to the
     * search tab. Any other tab except search also goes back to search, and only from the search
     * tab does the default back behaviour run.
     */
    @Override
    public void onBackPressed()
    {
        if(mTabHost.getCurrentTab() == 2)
        {
            if(InfoFragment.instance.get() != null)
                if(InfoFragment.instance.get().canGoBack)
                    InfoFragment.instance.get().showFirstMenus();
                else
                    mTabHost.setCurrentTab(0);
        }
        else if(mTabHost.getCurrentTab() != 0)
            mTabHost.setCurrentTab(0);
        else
            super.onBackPressed();
    }

    /**
     * Scales a drawable resource to exactly the given size with independent x and y factors, so
     * the aspect ratio is not kept. For example, 200x100 scaled to 50x50 uses scaleX 0.25 and
     * scaleY 0.5.
     */
    private Drawable resizeImage(int id, int width, int height)
    {
        Bitmap b = BitmapFactory.decodeResource(getResources(), id);

        int oldWidth = b.getWidth();
        int oldHeight = b.getHeight();

        Matrix matrix = new Matrix();
        float scaleX = (float) width / (float) oldWidth;
        float scaleY = (float) height / (float) oldHeight;
        matrix.postScale(scaleX, scaleY);

        Bitmap resized = Bitmap.createBitmap(b, 0, 0, oldWidth, oldHeight, matrix, true);
        return new BitmapDrawable(resized);
    }

    /**
     * Offers a survey in a three-button alert. "Yes" opens the survey screen with its id, a
     * download flag, the app colour and, for logged-in users, the user id. The other two buttons
     * call blockSurvey with true or false respectively.
     */
    public void startSurvey(SurveyItem item)
    {
        final HomeTabsActivity this_activity = this;
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) ->
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(this_activity, SurveysActivity2.class);
                    intent.putExtra(SurveysActivity2.SURVEY_ITEM_ID, item.getId());
                    intent.putExtra(SurveysActivity2.NEED_DOWNLOAD, true);
                    intent.putExtra(SurveysActivity2.APP_COLOUR, this_activity.getResources().getColor(R.color.app_first_color));

                    // The user id is added only when the profile uses logins and user data is
                    // stored.
                    if(Config.getProfile().hasUserLogin() && SPManger.getUserData() != null)
                        intent.putExtra(SurveysActivity2.USER_ID, SPManger.getUserData().getUserId());

                    this_activity.startActivity(intent);
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    SurveysManager.blockSurvey(item, true);
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    SurveysManager.blockSurvey(item, false);
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.surveys_new) + " " + item.getName() + "?")
                .setPositiveButton(getString(R.string.surveys_new_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.surveys_new_no), dialogClickListener)
                .setNeutralButton(getString(R.string.surveys_new_later), dialogClickListener)
                .show();
    }

    /**
     * Returns the first survey in SurveysManager's order that is not blocked. It returns null when
     * surveys are disabled or every survey is blocked.
     */
    private SurveyItem getDoableSurvey()
    {
        if (Config.getProfile().surveysEnabled())
        {
            List<SurveyItem> list = SurveysManager.getSurveyItems();
            for (SurveyItem item : list)
                if (!SurveysManager.isSurveyBlocked(item))
                    return item;
        }
        return null;
    }

    /**
     * The three switches below only set currentMenuType and rebuild; the menu's content comes from
     * onCreateOptionsMenu.
     */
    public void changeToSearchMenu()
    {
        currentMenuType = MenuType.SEARCH;
        refreshMenu();
    }

    public void changeToLangMenu()
    {
        currentMenuType = MenuType.LANG;
        refreshMenu();
    }

    public void changeToNoMenu()
    {
        currentMenuType = MenuType.EMPTY;
        refreshMenu();
    }

    /**
     * Clears the menu and calls onCreateOptionsMenu directly, so the change shows at once. Before
     * the first menu has been stored it does nothing.
     */
    public void refreshMenu()
    {
        if(current_menu != null)
        {
            current_menu.clear();
            onCreateOptionsMenu(current_menu);
        }
    }

    /**
     * Same effect as changeToNoMenu.
     */
    public void removeMenu()
    {
        currentMenuType = MenuType.EMPTY;
        refreshMenu();
    }

    /**
     * Deferred: runs only when subscribed. It saves the language, sets the default Locale, updates
     * the base context's resource configuration so later getString calls use the new locale, and
     * invalidates the options menu so it is recreated with the new language icon.
     */
    private Completable changeLanguage(String language)
    {
        return new Completable()
        {
            @Override
            protected void subscribeActual(CompletableObserver o)
            {
                // change language
                Locale locale = new Locale(language);
                SPManger.setLanguage(language);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                invalidateOptionsMenu();
                o.onComplete();
            }
        };
    }

    /**
     * Requests contacts by the current CIC id in drawer mode or by the profile's operator id
     * otherwise. On completion the contacts tab, if it is shown, lists the new contacts; errors
     * are only printed.
     */
    private void contactsUpdate()
    {
        Action refreshContactsTab = () -> {
            if(ContactsFragment.instance != null && ContactsFragment.instance.get() != null)
                ContactsFragment.instance.get().refresh();
        };
        if(BusCore.isTransdev())
        {
            busServices.getContacts(currentCIC.getId())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(refreshContactsTab, e -> e.printStackTrace());
        }
        else
        {
            busServices.getContacts(Config.getProfile().getOperatorID())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(refreshContactsTab, e -> e.printStackTrace());
        }


    }


    /**
     * Takes a View so it fits the signature of an XML onClick handler; the view argument is
     * ignored.
     */
    public void showWebView(View view)
    {
        startActivity(new Intent(this, WebViewActivity.class));
    }

    /**
     * Rows for the notifications popup. The row count and items come from the activity's current
     * notificationList, not from the list given at construction.
     */
    private class NotificationsAdapter extends ArrayAdapter<BNotification>
    {
        private Context context;
        private int resourceID;
        private List<BNotification> values;

        public NotificationsAdapter(Context context, int resourceID, List<BNotification> values)
        {
            super(context, resourceID, values);
            this.context = context;
            this.resourceID = resourceID;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null)
                view = inflater.inflate(resourceID, parent, false);
            else
                view = convertView;

            LinearLayout layout = (LinearLayout) view.findViewById(R.id.row);

            final BNotification notif = notificationList.get(position);

            TextView text = (TextView) view.findViewById(R.id.text);
            TextView date = (TextView) view.findViewById(R.id.date);

            // Entries with id -1 hide the date line.
            date.setVisibility(notif.getId() == -1 ? View.GONE: View.VISIBLE);

            text.setText(notif.getNotification());
            date.setText(notif.getDateString());

            // Unseen notifications are drawn in bold until the popup's dismissal marks them seen.
            if(!notif.isSeen())
                text.setTypeface(null, Typeface.BOLD);
            else
                text.setTypeface(null, Typeface.NORMAL);

            // Rows alternate background shades: even positions get #dddddd and odd ones #d5d5d5,
            // so row 3 is #d5d5d5.
            if (position % 2 == 0)
                layout.setBackgroundColor(Color.parseColor("#dddddd"));
            else
                layout.setBackgroundColor(Color.parseColor("#d5d5d5"));

            return view;
        }

        @Override
        public int getCount()
        {
            return notificationList.size();
        }
    }

    /**
     * Only forwards to the superclass; no permission result is handled here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
