/*
 * Shows the trips that a schedule search found and lets the user flip between the outbound and the
 * reverse direction, mark a route as favorite, and open tracking or prices for a trip. The search
 * parameters arrive as a parcelable extra, and the first trip list arrives through SharedObjects.
 * The reverse-direction trips are fetched through BusServices on the first switch and cached after
 * that. Three pieces of state drive the screen: departureTrips, returnTrips and
 * isShowingDeparture. They decide whether a switch reads from the cache or starts a request, and
 * which list the SearchAdapter receives. The adapter builds each row and starts the price lookup
 * for a trip.
 */
package pt.beware.buscore;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang3.StringUtils;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.Operator;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.SearchParameters;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.Trip;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.Duration;
import pt.beware.buscore.misc.ImagesManager;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.profiles.BusProfile;
import pt.beware.buscore.services.BusServices;
import pt.beware.buscore.utils.CalendarUtils;
import pt.beware.buscore.utils.Utils;

/**
 * The starting intent must carry a SearchParameters extra under PARAMS, and SharedObjects must
 * already hold the found trips, since onCreate reads both without a fallback.
 */
public class SearchResultsActivity extends BasicActivity {

    /**
     * The same keys serve for the starting intent's extras and for the saved-state bundle, so both
     * paths in onCreate read identical names.
     */
    public static final String PARAMS = "params";
    public static final String LINE_CODE = "line_code";

    /**
     * returnDate is set equal to departureDate when the search had no return date, so a
     * reverse-direction fetch then asks for the same day.
     */
    private Calendar departureDate;
    private Calendar returnDate;

    private OperatorZone originZone;
    private OperatorZone destinationZone;

    private Stop originStop;
    private Stop destinationStop;

    private Line line;

    /**
     * Its negation is the third argument of busServices.getTrips.
     */
    private boolean onlyDirect;

    private List<Stop> originStopsList;
    private List<Stop> destinationStopsList;

    private ProgressDialog cims_progress_dialog;

    private ListView list;
    SearchAdapter adapter;

    TextView origText;
    TextView destText;
    TextView textDate;

    MenuItem favoriteItem;
    private boolean isFavorite;

    private BusServices busServices;

    private Button switchODButton;
    /**
     * True while the header and list show the original origin-to-destination direction; every
     * switch or successful reverse fetch flips it.
     */
    private boolean isShowingDeparture;

    /**
     * currentTrips is the list being shown. departureTrips and returnTrips are per-direction
     * caches. returnTrips stays null until the first reverse fetch succeeds, and a null cache for
     * the target direction is what makes a switch start a request.
     */
    private List<Trip> currentTrips;
    private List<Trip> departureTrips;
    private List<Trip> returnTrips;

    private String lineCode;

    private Handler handler;

    /**
     * Request codes for the stop-picker activity; onActivityResult tells the two results apart by
     * these codes.
     */
    private static final int CHOOSE_ORIGIN = 1;
    private static final int CHOOSE_DESTINATION = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_results);

        isShowingDeparture = true;

        switchODButton = (Button) findViewById(R.id.button_switchOD);
        switchODButton.setOnClickListener(switch_od_action);
        // The profile decides whether direction switching is offered at all; when the button is
        // gone, switch_od_action can never run.
        if (Config.getProfile().switchOD()) switchODButton.setVisibility(View.VISIBLE);
        else switchODButton.setVisibility(View.GONE);
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        getSupportActionBar().setTitle("");
        findViewById(R.id.toolbar_back).setOnClickListener(v -> finish());
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.search_results_title));

        list = (ListView) findViewById(R.id.list);

        // On recreation the search is read back from the bundle that onSaveInstanceState wrote,
        // and the list shows the departure trips that it put back in SharedObjects.
        if (savedInstanceState != null) {
            SearchParameters params = savedInstanceState.getParcelable(PARAMS);
            this.originZone = params.getOriginOperatorZone();
            this.destinationZone = params.getDestinationOperatorZone();
            this.originStop = params.getOriginStop();
            this.destinationStop = params.getDestinationStop();
            this.line = params.getLine();
            this.departureDate = params.getDateDeparture();
            this.returnDate = params.getDateReturn();
            this.onlyDirect = params.isOnlyDirect();
            this.lineCode = savedInstanceState.getString(LINE_CODE);
        } else {
            SearchParameters params = getIntent().getExtras().getParcelable(PARAMS);
            this.originZone = params.getOriginOperatorZone();
            this.destinationZone = params.getDestinationOperatorZone();
            this.originStop = params.getOriginStop();
            this.destinationStop = params.getDestinationStop();
            this.line = params.getLine();
            this.departureDate = params.getDateDeparture();
            this.returnDate = params.getDateReturn();
            this.onlyDirect = params.isOnlyDirect();
            this.lineCode = getIntent().getStringExtra(LINE_CODE);
        }
        // A one-way search has no return date, so the reverse direction reuses the departure day.
        if (returnDate == null) returnDate = departureDate;

        TextView line_code = (TextView) findViewById(R.id.line_number);
        if (lineCode != null) {
            line_code.setText(lineCode);
            line_code.setVisibility(View.VISIBLE);
        } else {
            line_code.setVisibility(View.GONE);
        }

        // The favorite is keyed by zone pair, plus the line code for profiles that search by line.
        // The BusCore check on the next line replaces that result with a lookup keyed by the
        // current CIC id. The same order is repeated wherever isFavorite is recomputed.
        isFavorite = Config.getProfile().hasSearchByLine() ? Data.getInstance().isFavorite(originZone.getId(), destinationZone.getId(), lineCode)
                : Data.getInstance().isFavorite(originZone.getId(), destinationZone.getId());
        if (BusCore.isTransdev()) isFavorite = Data.getInstance().isFavorite(originZone.getId(), destinationZone.getId(), SPManger.getCurrentCIC().getId());
        textDate = (TextView) findViewById(R.id.date);
        // Builds a header such as "<weekday>, 5 <month>" from localized names, with the day of
        // month printed as a plain number.
        textDate.setText(CalendarUtils.getCompleteWeekday(this, departureDate.get(Calendar.DAY_OF_WEEK)) + ", " + departureDate.get(Calendar.DAY_OF_MONTH) +
                " " + CalendarUtils.getCompleteMonth(this, departureDate.get(Calendar.MONTH)));
        // This builds the start of tomorrow (midnight, whatever the time of day now).
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // Only departures later than that instant are highlighted, so any departure today stays in
        // the default style and a departure on a later day is shown bold in the highlight color.
        if (cal.before(departureDate)) {
            //FutureDepatureDate
            textDate.setTextColor(getResources().getColor(R.color.future_departure_date));
            textDate.setTypeface(null, Typeface.BOLD);
        }
        origText = (TextView) findViewById(R.id.trip_orig);
        destText = (TextView) findViewById(R.id.trip_dest);
        origText.setText(originZone.toString());
        destText.setText(destinationZone.toString());

        //Change listView type depending on operator
        departureTrips = SharedObjects.getInstance().getTrips();
        // The adapter gets a copy, because adapter.clear() empties its backing list and would
        // otherwise wipe the departureTrips cache.
        currentTrips = new ArrayList<>(departureTrips);
        adapter = new SearchAdapter(this, currentTrips);
        // For most profiles each row expands: SlideExpandableListAdapter shows or hides
        // R.id.expandable when R.id.expandable_toggle_button is tapped. For the BusProfile
        // operator compared here, the plain adapter is used and getView makes the whole row open
        // tracking instead.
        if (Config.getProfile().getOperatorID() != BusProfile.RODONORTE) {
            SlideExpandableListAdapter animationAdapter = new SlideExpandableListAdapter(
                    adapter,
                    R.id.expandable_toggle_button,
                    R.id.expandable
            );
            list.setAdapter(animationAdapter);
        } else {
            list.setAdapter(adapter);
        }

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();
        Gson gson = new GsonBuilder()
                .setLenient().create();
        // busServices is the client that both the reverse-direction fetch and the price lookup
        // call.
        busServices = new BusServices(this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Packs the current fields back into SearchParameters. returnDate may already equal
        // departureDate because of the fallback in onCreate.
        SearchParameters params = new SearchParameters();
        params.setOriginOperatorZone(originZone);
        params.setDestinationOperatorZone(destinationZone);
        params.setDateDeparture(departureDate);
        params.setOriginStop(originStop);
        params.setDestinationStop(destinationStop);
        params.setLine(line);
        params.setDateReturn(returnDate);
        params.setOnlyDirect(onlyDirect);
        outState.putParcelable(PARAMS, params);
        outState.putString(LINE_CODE, lineCode);
        // The return trips' request replaced the shared trips; a screen made again starts on the
        // departure header, so it lists the departure trips under it.
        SharedObjects.getInstance().setTrips(departureTrips);
        super.onSaveInstanceState(outState);
    }

    /**
     * The cast requires the list to be an ArrayList at runtime; any other List type throws
     * ClassCastException here. The picked stop comes back in the "stop" extra, and
     * onActivityResult reads it.
     */
    private void showStopsDialog(List<Stop> stops, boolean origin) {
        Intent i = new Intent(this, PriceOperatorStopList.class);
        i.putParcelableArrayListExtra("nextStops", (ArrayList<? extends Parcelable>) stops);
        i.putExtra("origin", origin);
        startActivityForResult(i, CHOOSE_ORIGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == CHOOSE_ORIGIN) {
                originStop = data.getParcelableExtra("stop");
                if (destinationStopsList.size() > 1) {
                    showStopsDialog(destinationStopsList, false);
                } else {
                    destinationStop = destinationStopsList.get(0);
                }
            } else if (requestCode == CHOOSE_DESTINATION) {
                destinationStop = data.getParcelableExtra("stop");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showErrorDialog() {
        // Posts to the UI thread, so it works whichever thread the price request's error callback
        // runs on.
        runOnUiThread(() -> showErrorDialog(getResources().getString(R.string.prices_toast_error), false));
    }

    private void dismissDialog() {
        runOnUiThread(() -> dismissProcessingDialog());
    }

    /**
     * Formats a duration without a separator. Only minutes below 10 get a leading zero. For
     * example, (1, 5) gives "1h05m", (0, 45) gives "45m", (2, 0) gives "2h", and (0, 0) gives an
     * empty string.
     */
    private String getFormatedHourMinute(int hours, int minutes) {
        String result = "";
        String h = "";
        String m = "";
        if (hours > 0) {
            h = hours + "h";
        }
        if (minutes > 0) {
            m = minutes < 10 ? "0" + minutes + "m" : minutes + "m";
        }
        result = h + m;
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Any other item, including the favorite item, is left unconsumed here; the favorite item
        // has its own listener.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The icon starts from the isFavorite value computed in onCreate. The switch and the
        // reverse-fetch callbacks later update it through the favoriteItem field.
        favoriteItem = menu.add("Favorite").setIcon(isFavorite ? R.drawable.selector_favorites_on : R.drawable.selector_favorites_off);
        favoriteItem.setOnMenuItemClickListener(item -> {
            isFavorite = !isFavorite;
            int origin;
            int destination;
            // The stored pair follows the direction on screen: while the reverse trips are shown,
            // the destination zone is saved as the origin.
            if (isShowingDeparture) {
                origin = originZone.getId();
                destination = destinationZone.getId();
            } else {
                origin = destinationZone.getId();
                destination = originZone.getId();
            }
            // Three storage keys mirror the lookup in onCreate: the current CIC id under the
            // BusCore check, the line code (empty string when null) for search-by-line profiles,
            // and the zone pair alone otherwise.
            if (isFavorite) {
                if (BusCore.isTransdev()) Data.getInstance().createFavorite(origin, destination, SPManger.getCurrentCIC().getId());
                else {
                    if (Config.getProfile().hasSearchByLine()) Data.getInstance().createFavorite(origin, destination, lineCode != null ? lineCode : "");
                    else Data.getInstance().createFavorite(origin, destination);
                }
            } else {
                if (BusCore.isTransdev()) Data.getInstance().deleteFavorite(origin, destination, SPManger.getCurrentCIC().getId());
                else {
                    if (Config.getProfile().hasSearchByLine()) Data.getInstance().deleteFavorite(origin, destination, lineCode != null ? lineCode : "");
                    else Data.getInstance().deleteFavorite(origin, destination);
                }
            }
            item.setIcon(isFavorite ? R.drawable.selector_favorites_on : R.drawable.selector_favorites_off);
            if (isFavorite) showProcessingDialog(getResources().getString(R.string.favorite_added), R.drawable.star, 1);
            else showProcessingDialog(getResources().getString(R.string.favorite_removed), R.drawable.star2, 1);
            // Returning false leaves the click unconsumed, so onOptionsItemSelected also receives
            // it and returns false for this item.
            return false;
        });
        favoriteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    /**
     * A switch either fetches or flips. When the target direction has no cache yet,
     * CheckInternetAndSchedules fetches it and flips the screen when it succeeds; otherwise the
     * flip uses the cache right away. For example, the first tap fetches the return trips, the
     * second tap shows the cached departures, and the third tap shows the cached return trips.
     */
    private View.OnClickListener switch_od_action = v -> {
        if ((isShowingDeparture && returnTrips == null) || (!isShowingDeparture && departureTrips == null)) new CheckInternetAndSchedules().execute();
        else {
            if (isShowingDeparture) {
                isShowingDeparture = false;
                // A copy again, so that adapter.clear() below cannot empty the returnTrips cache.
                currentTrips = new ArrayList<>(returnTrips);
                switchODButton.setBackgroundResource(R.drawable.selector_switch_od_return);
                textDate.setText(CalendarUtils.getCompleteWeekday(getContext(), returnDate.get(Calendar.DAY_OF_WEEK)) + ", " + returnDate.get(Calendar.DAY_OF_MONTH) + " " + CalendarUtils.getCompleteMonth(getContext(), returnDate.get(Calendar.MONTH)));
                origText.setText(destinationZone.toString());
                destText.setText(originZone.toString());
                // The favorite state is recomputed for the reversed zone pair, because the star
                // icon must match the direction now shown.
                isFavorite = Config.getProfile().hasSearchByLine() ? Data.getInstance().isFavorite(destinationZone.getId(), originZone.getId(), lineCode)
                        : Data.getInstance().isFavorite(destinationZone.getId(), originZone.getId());
                if (BusCore.isTransdev()) isFavorite = Data.getInstance().isFavorite(destinationZone.getId(), originZone.getId(), SPManger.getCurrentCIC().getId());

            } else {
                isShowingDeparture = true;
                currentTrips = new ArrayList<>(departureTrips);
                switchODButton.setBackgroundResource(R.drawable.selector_switch_od_go);
                textDate.setText(CalendarUtils.getCompleteWeekday(getContext(), departureDate.get(Calendar.DAY_OF_WEEK)) + ", " + departureDate.get(Calendar.DAY_OF_MONTH) + " " + CalendarUtils.getCompleteMonth(getContext(), departureDate.get(Calendar.MONTH)));
                origText.setText(originZone.toString());
                destText.setText(destinationZone.toString());
                isFavorite = Config.getProfile().hasSearchByLine() ? Data.getInstance().isFavorite(originZone.getId(), destinationZone.getId(), lineCode)
                        : Data.getInstance().isFavorite(originZone.getId(), destinationZone.getId());
                if (BusCore.isTransdev()) isFavorite = Data.getInstance().isFavorite(originZone.getId(), destinationZone.getId(), SPManger.getCurrentCIC().getId());
            }
            favoriteItem.setIcon(isFavorite ? R.drawable.selector_favorites_on : R.drawable.selector_favorites_off);
            // The adapter keeps the list it was built with, so reassigning currentTrips alone does
            // not change the rows; clear and addAll refill that list, and notifyDataSetChanged
            // redraws it.
            adapter.clear();
            adapter.addAll(currentTrips);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.print("Destroying!");
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.print("Starting!");
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.print("Stopping!");
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.print("Resuming!");
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.print("Pausing!");
    }


    /**
     * Checks connectivity off the main thread. Then, on the UI thread, it requests the trips for
     * the direction not currently shown and flips the screen to them if any are found.
     */
    private class CheckInternetAndSchedules extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return Utils.isInternetAvailable();
        }

        @Override
        protected void onPostExecute(Boolean internetAvailable) {
            if (!internetAvailable) {
                Toast.makeText(getContext(), getResources().getString(R.string.main_search_no_internet), Toast.LENGTH_SHORT).show();
            } else {
                OperatorZone origZone;
                OperatorZone destZone;
                Stop originStop;
                Stop destinationStop;
                Calendar date;
                // While the departures are shown, the request is for destination to origin on
                // returnDate; otherwise it is for the original direction on departureDate.
                if (isShowingDeparture) {
                    origZone = destinationZone;
                    destZone = originZone;
                    originStop = SearchResultsActivity.this.destinationStop;
                    destinationStop = SearchResultsActivity.this.originStop;
                    date = returnDate;
                } else {
                    origZone = originZone;
                    destZone = destinationZone;
                    originStop = SearchResultsActivity.this.originStop;
                    destinationStop = SearchResultsActivity.this.destinationStop;
                    date = departureDate;
                }
                // A missing zone stops the request and shows a toast naming whichever side is
                // missing, with the origin checked first.
                if (origZone == null || destZone == null) {
                    if (origZone == null) Toast.makeText(getContext(), getResources().getString(R.string.main_search_error_origin), Toast.LENGTH_SHORT).show();
                    else Toast.makeText(getContext(), getResources().getString(R.string.main_search_error_destination), Toast.LENGTH_SHORT).show();
                } else {
                    showProcessingDialog(getString(R.string.main_search_waiting));
                    // -1 is sent when no specific stop was chosen for that side.
                    int originStopID = originStop == null ? -1 : originStop.getId();
                    int destinationStopID = destinationStop == null ? -1 : destinationStop.getId();

                    // These final copies exist because origZone and destZone are assigned in
                    // branches, so they are not effectively final and cannot be captured by the
                    // lambda.
                    OperatorZone finalOrigZone = origZone;
                    OperatorZone finalDestZone = destZone;

                        // The request runs on the io scheduler, and its callbacks run on the main
                        // thread, so they can touch views directly.
                        busServices.getTrips(origZone.getId(), destZone.getId(), !onlyDirect, lineCode, date, originStopID, destinationStopID).observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribe(tripList -> {
                                    Utils.print("tripList SUCCESS");
                                    // Only a non-empty result flips the screen. An empty result
                                    // leaves the direction, the caches and the list unchanged, and
                                    // turns the waiting dialog into a no-results message.
                                    if (tripList.size() > 0) {

                                        origText.setText(finalOrigZone.toString());
                                        destText.setText(finalDestZone.toString());

                                        isFavorite = Config.getProfile().hasSearchByLine() ? Data.getInstance().isFavorite(finalOrigZone.getId(), finalDestZone.getId(), lineCode)
                                                : Data.getInstance().isFavorite(finalOrigZone.getId(), finalDestZone.getId());
                                        if (BusCore.isTransdev()) isFavorite = Data.getInstance().isFavorite(finalOrigZone.getId(), finalDestZone.getId(), SPManger.getCurrentCIC().getId());
                                        favoriteItem.setIcon(isFavorite ? R.drawable.selector_favorites_on : R.drawable.selector_favorites_off);

                                        // The result is cached under the direction it now
                                        // represents. For example, a fetch made while departures
                                        // were shown fills returnTrips and sets isShowingDeparture
                                        // to false, so later switches come from the cache.
                                        currentTrips = tripList;
                                        if (isShowingDeparture) {
                                            isShowingDeparture = false;
                                            returnTrips = new ArrayList<>(currentTrips);
                                            textDate.setText(CalendarUtils.getCompleteWeekday(getContext(), returnDate.get(Calendar.DAY_OF_WEEK)) + ", "
                                                    + returnDate.get(Calendar.DAY_OF_MONTH) + " " + CalendarUtils.getCompleteMonth(getContext(), returnDate.get(Calendar.MONTH)));
                                            switchODButton.setBackgroundResource(R.drawable.selector_switch_od_return);
                                        } else {
                                            isShowingDeparture = true;
                                            departureTrips = new ArrayList<>(currentTrips);
                                            textDate.setText(CalendarUtils.getCompleteWeekday(getContext(), departureDate.get(Calendar.DAY_OF_WEEK)) + ", "
                                                    + departureDate.get(Calendar.DAY_OF_MONTH) + " " + CalendarUtils.getCompleteMonth(getContext(), departureDate.get(Calendar.MONTH)));
                                            switchODButton.setBackgroundResource(R.drawable.selector_switch_od_go);
                                        }
                                        adapter.clear();
                                        adapter.addAll(currentTrips);
                                        adapter.notifyDataSetChanged();
                                        dismissProcessingDialog();
                                    } else {
                                        // The processing dialog is not dismissed here; it is
                                        // changed to show the cross icon and the message.
                                        changeProcessingDialog(R.drawable.cross, getResources().getString(R.string.main_search_no_results),1);
                                    }
                                }, throwable -> {
                                    Utils.print("tripList ERROR");
                                    changeProcessingDialog(R.drawable.cross, getResources().getString(R.string.main_search_error),1);
                                });
                }
            }
        }
    }

    /**
     * values is the same list object the ArrayAdapter superclass holds. After clear and addAll,
     * values.get(position) therefore reads the rows currently shown.
     */
    public class SearchAdapter extends ArrayAdapter<Trip> {

        private final Context context;
        private final List<Trip> values;

        public SearchAdapter(Context context, List<Trip> values) {
            super(context, R.layout.search_list_item, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView;
            if (convertView != null) rowView = convertView;
            else rowView = inflater.inflate(R.layout.search_list_item, parent, false);

            // Recycled rows keep visibility changes from earlier bindings, so the notes are shown
            // or hidden again for every trip.
            final Trip trip = values.get(position);
            LinearLayout toggle_button = (LinearLayout) rowView.findViewById(R.id.expandable_toggle_button);
            // The toggle area is reset to its collapsed background on every bind.
            toggle_button.setBackground(getResources().getDrawable(R.drawable.item_off));

            TextView departure = (TextView) rowView.findViewById(R.id.departure);
            TextView arrival = (TextView) rowView.findViewById(R.id.arrival);
            TextView duration = (TextView) rowView.findViewById(R.id.duration);

            TextView obs_content = (TextView) rowView.findViewById(R.id.obs_content);
            TextView lines_content = (TextView) rowView.findViewById(R.id.lines_content);
            ImageView link = (ImageView) rowView.findViewById(R.id.link);
            TextView lines_lbl = (TextView) rowView.findViewById(R.id.lines_lbl);
            TextView obs_lbl = (TextView) rowView.findViewById(R.id.obs_lbl);
            ImageView operatorLogoView = (ImageView) rowView.findViewById(R.id.operator_name_logo);
            // The logo starts hidden and becomes visible only in a branch below that supplies an
            // image.
            operatorLogoView.setVisibility(View.GONE);
            // Logos appear only when the profile asks for them and more than one operator is
            // known, since a single operator needs no distinction.
            if (Config.getProfile().showLogoInSearchResults() && Data.getInstance().getAllOperators().size() > 1) {
                // Two operators are looked up by name so that they can get bundled drawables when
                // their record has no logo URL.
                int mafrenseID = Data.getInstance().getOperatorByName("Mafrense").getOperatorID();
                int barraqueiroID = Data.getInstance().getOperatorByName("Barraqueiro Oeste").getOperatorID();
                int operatorID;
                // A trip with overflow spans two lines, and its logo comes from the first line's
                // operator.
                if (trip.hasOverflow()) operatorID = trip.getFirstOperatorID(); //use the first line's operator logo
                else operatorID = trip.getSingleLine().getIdOperator();
                Operator op = Data.getInstance().getOperatorByID(operatorID);
                if (op.getOperatorLogoURL() != null) {
                    // The image file name is the part after the last slash; for example,
                    // "a/b/op7.png" gives "op7.png". A URL with no slash yields lastIndexOf -1, so
                    // the whole string is used.
                    String filename = op.getOperatorLogoURL().substring(op.getOperatorLogoURL().lastIndexOf("/") + 1);
                    operatorLogoView.setImageBitmap(ImagesManager.loadImage(filename));
                    operatorLogoView.setVisibility(View.VISIBLE);
                } else if (operatorID == mafrenseID) {
                    operatorLogoView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.mafrense_logo_from));
                    operatorLogoView.setVisibility(View.VISIBLE);
                } else if (operatorID == barraqueiroID) {
                    operatorLogoView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.barraqueiro_logo_from));
                    operatorLogoView.setVisibility(View.VISIBLE);
                }
            }
            Button price_bt = (Button) rowView.findViewById(R.id.price_bt);
            if (Config.getProfile().pricesEnabled()) {
                price_bt.setVisibility(View.VISIBLE);
                price_bt.setOnClickListener(v -> pricesClickAction(trip));
            } else price_bt.setVisibility(View.GONE);

            lines_lbl.setText(getString(Config.getProfile().showLinesInSchedulesResults() ? R.string.lines_label : R.string.schedule_operator_lbl));
            String linesString = "";
            // For a two-line trip with both profile flags on and company ids "12" and "34": if
            // both lines share an operator, the text is "12, 34 OpName". If the operators differ,
            // it is "12 OpA" and "34 OpB" on two lines. The link icon marks the change of line.
            if (trip.hasOverflow()) {
                link.setVisibility(View.VISIBLE);
                linesString = (Config.getProfile().showLinesInSchedulesResults() ? trip.getFirstCompanyID() : "");
                linesString += trip.getFirstOperatorID() == trip.getSecondOperatorID()
                        ? ", " + trip.getSecondCompanyID() + (Config.getProfile().showNamesInSchedulesResults() ? " " + Data.getInstance().getOperatorByID(trip.getFirstOperatorID()).getOperatorName() : "")
                        : (Config.getProfile().showNamesInSchedulesResults() ? " " + Data.getInstance().getOperatorByID(trip.getFirstOperatorID()).getOperatorName() : "") + "\n"
                        + (Config.getProfile().showLinesInSchedulesResults() ? trip.getSecondCompanyID() : "")
                        + (Config.getProfile().showNamesInSchedulesResults() ? " " + Data.getInstance().getOperatorByID(trip.getSecondOperatorID()).getOperatorName() : "");
            } else {
                link.setVisibility(View.GONE);
                // A single line gives, for example, "12 OpName". With no single line, the text
                // stays empty.
                if (trip.getSingleLine() != null) {
                    linesString = trip.getSingleLine() != null && Config.getProfile().showLinesInSchedulesResults() ? trip.getSingleLine().getCompanyId() + " " : "";
                    linesString += Config.getProfile().showNamesInSchedulesResults() ? Data.getInstance().getOperatorByID(trip.getSingleLine().getIdOperator()).getOperatorName() : "";
                }
            }
            lines_content.setText(linesString);

            // The spacer is optional in the row layout, so it is only adjusted when the layout has
            // one.
            View spacer = rowView.findViewById(R.id.spacer);
            if (spacer != null) {
                spacer.setVisibility(Config.getProfile().ticketSaleEnabled() ? View.VISIBLE : View.GONE);
            }

            Utils.print("Getting view for " + trip.getName());

            if (trip.getName() != null) {
                departure.setText(trip.getStartTime());
                arrival.setText(trip.getEndTime());
                Duration tripDuration = trip.getDuration();
                // The duration text comes from getFormatedHourMinute; for example, 1 hour 5
                // minutes shows as "1h05m".
                duration.setText(getFormatedHourMinute(tripDuration.getHours(), tripDuration.getMinutes()));
            }
            // Null or empty notes hide both the label and the content. Notes made only of
            // whitespace still show, as "-" through defaultIfBlank.
            if (trip.getNotes() == null || trip.getNotes().equals("")) {
                obs_lbl.setVisibility(View.GONE);
                obs_content.setVisibility(View.GONE);
            } else {
                obs_lbl.setVisibility(View.VISIBLE);
                obs_content.setVisibility(View.VISIBLE);
                obs_content.setText(StringUtils.defaultIfBlank(trip.getNotes(), "-"));
            }
            Button btRoute = (Button) rowView.findViewById(R.id.route);
            // Expandable rows open tracking from the route button. The profile that uses the plain
            // adapter opens it from a tap anywhere on the row.
            if (Config.getProfile().getOperatorID() != BusProfile.RODONORTE) {
                btRoute.setOnClickListener(v -> {
                    Intent i = new Intent(SearchResultsActivity.this, TrackingActivity.class);
                    // The selected trip is handed over through the SharedObjects singleton, not
                    // through the intent.
                    SharedObjects.getInstance().setTrip(trip);
                    startActivity(i);
                });
            } else {
                rowView.setOnClickListener(v -> {
                    Intent i = new Intent(SearchResultsActivity.this, TrackingActivity.class);
                    SharedObjects.getInstance().setTrip(trip);
                    startActivity(i);
                });
            }
            View buttonsContainer = rowView.findViewById(R.id.buy);
            if (Config.getProfile().ticketSaleEnabled()) {
                buttonsContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            // The buy container is hidden when ticket sale is off, and the check tolerates a
            // layout that lacks it.
            if (!Config.getProfile().ticketSaleEnabled() && buttonsContainer != null) buttonsContainer.setVisibility(View.GONE);
            return rowView;
        }

        /**
         * Gathers the ids that the price request needs. Trips with overflow are refused with an
         * alert unless the profile supports prices across two lines. Stop ids come from the trip's
         * stop list, and each stop's zone is looked up in SharedObjects' map of all stops.
         */
        private void pricesClickAction(Trip trip) {
            if (!Config.getProfile().hasPricesWithOverflow() && trip.hasOverflow()) {
                showOKDialog(getString(R.string.title_alert), getString(R.string.prices_has_multipleline), getString(R.string.text_button_ok), null);
            } else {
                int firstLineID = trip.getFirstLineID();
                // -1 for the second line and for the transfer stop and zone means the trip uses a
                // single line.
                int secondLineID = -1;
                int originStopID_1;
                int destinationStopID_1;
                int originZoneID_1;
                int destinationZoneID_1;
                // stop and zone where the trip changes to the second line
                int originZoneID_2 = -1;
                int originStopID_2 = -1;
                if (trip.hasOverflow()) {
                    secondLineID = trip.getSecondLineID();
                    // For a trip with overflow, the origin is the first entry of getStopHours and
                    // the destination is the last. The transfer point is the entry at
                    // getOverflowPosition; for example, with 6 entries and an overflow position of
                    // 3, the entries at indexes 0, 5 and 3 are used.
                    originStopID_1 = trip.getStopHours().get(0).getStopId();
                    originZoneID_1 = SharedObjects.getInstance().getAllStopsMap().get(originStopID_1).getZoneId();
                    int stopCount = trip.getStopHours().size();
                    destinationStopID_1 = trip.getStopHours().get(stopCount - 1).getStopId();
                    destinationZoneID_1 = SharedObjects.getInstance().getAllStopsMap().get(destinationStopID_1).getZoneId();
                    originStopID_2 = trip.getStopHours().get(trip.getOverflowPosition()).getStopId();
                    originZoneID_2 = SharedObjects.getInstance().getAllStopsMap().get(originStopID_2).getZoneId();
                } else {
                    // A single-line trip reads its first and last stops from getStopTimes instead
                    // of getStopHours.
                    originStopID_1 = trip.getStopTimes().get(0).getStopId();
                    originZoneID_1 = SharedObjects.getInstance().getAllStopsMap().get(originStopID_1).getZoneId();
                    int stopCount = trip.getStopTimes().size();
                    destinationStopID_1 = trip.getStopTimes().get(stopCount - 1).getStopId();
                    destinationZoneID_1 = SharedObjects.getInstance().getAllStopsMap().get(destinationStopID_1).getZoneId();
                }
                showProcessingDialog(getString(R.string.getting_prices_lbl));
                busServices.getPrices(originZoneID_1, originStopID_1, destinationZoneID_1, destinationStopID_1, firstLineID, secondLineID, originZoneID_2, originStopID_2).observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(tariff -> {
                            Intent intent;
                            // A tariff with combinations opens the multiple origin-destination
                            // screen, and any other tariff opens the simple prices screen. Both
                            // screens receive the tariff through SharedObjects.
                            if (tariff.hasCombinations()) {
                                SharedObjects.getInstance().setTariff(tariff);
                                intent = new Intent(SearchResultsActivity.this, PricesMultipleODActivity.class);
                            } else {
                                SharedObjects.getInstance().setTariff(tariff);
                                intent = new Intent(SearchResultsActivity.this, PricesActivity.class);
                            }
                            startActivity(intent);
                            // The waiting dialog is dismissed only after the next screen is
                            // started. A failed request shows the prices error dialog instead.
                            dismissDialog();
                        }, throwable -> showErrorDialog());
            }
        }
    }
}
