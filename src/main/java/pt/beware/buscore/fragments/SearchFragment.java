/*
 * Nearly all search state (the line, the origin and destination zone and stop, each side's
 * district/county/parish filter and the suggestion lists) is read from and written to
 * HomeTabsActivity; only the return date is kept here. Picks and results from other screens go
 * through setOrigin, setDestination or setLine, which update that state and write the fields
 * through showText, so the writes start no search. Choosing a line or a filter rebuilds the lists
 * with refreshLists and then the adapters with setAdapters. The search button fetches trips on the
 * io scheduler and opens SearchResultsActivity; the next-departures button opens NextStopsActivity
 * with a stop, or with every stop of a zone.
 */
package pt.beware.buscore.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pt.beware.buscore.FilterODActivity;
import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.LocationChoice;
import pt.beware.buscore.NextStopsActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.SearchResultsActivity;
import pt.beware.buscore.StopChooserActivity;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.SearchParameters;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopLine;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.HRArrayAdapter;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.Utils;

/**
 * The home search tab: origin and destination typed with suggestions from the zones (or picked
 * near the device), an optional line, direct trips only and a return date. The search state lives
 * in HomeTabsActivity; this fragment shows it and starts the trip search and the next departures.
 * The origin and destination lists that the watchers search are the zones narrowed by the chosen
 * line and by each side's district/county/parish filter.
 */
public class SearchFragment extends Fragment {

    /**
     * Request codes let onActivityResult tell apart the two filter screens and the two location
     * choices. The near codes also pick the side in itemClicked.
     */
    private static final int REQUEST_FILTER_ORIGIN = 1;
    private static final int REQUEST_FILTER_DESTINATION = 2;
    private static final int REQUEST_NEAR_ORIGIN = 3;
    private static final int REQUEST_NEAR_DESTINATION = 4;

    /**
     * A weak reference lets code outside reach the current fragment without keeping a destroyed
     * one in memory.
     */
    public static WeakReference<SearchFragment> instance;

    // Views bound by SearchFragment_ViewBinding.
    TextView textReturnDate;
    ImageView returnDateImage;
    TextView textEraseLine;
    TextView textEraseOrigin;
    TextView textEraseDestination;
    AutoCompleteTextView lineACTextView;
    AutoCompleteTextView originACTextView;
    AutoCompleteTextView destinationACTextView;
    ImageView originFilterButton;
    ImageView destinationFilterButton;
    ImageView nearOriginImage;
    ImageView nearDestinationImage;
    CheckBox directOnlyCheckBox;
    Button searchSchedulesButton;
    Button nextStopsButton;

    /**
     * Read by the origin and destination watchers: set while the code itself writes a field, so
     * that write starts no search; the texts last accepted; the searches still running.
     */
    boolean changingODLbyClick = false;
    String currentOriginText = "";
    String currentDestinationText = "";
    String currentLineText = "";
    Disposable originAutocompleteSearch;
    Disposable destinationAutocompleteSearch;
    /**
     * Set in onAttach; every state read and write goes through it, so it must not be used before
     * attachment.
     */
    HomeTabsActivity activity;

    private Unbinder unbinder;
    /**
     * Null means no return date. As a field of the fragment it survives the detach/attach in
     * updateLabels, which re-creates only the view.
     */
    private Calendar returnDate;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is any other activity.
        activity = (HomeTabsActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        // The bound view fields are null until this runs, and again after unbind in onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        // Reassigned each time the view is created, so it always points at the fragment that owns
        // the current view.
        instance = new WeakReference<>(this);
        activity.changeToLangMenu();

        // The lists are built only when the activity has none. After a re-created view, the lists
        // from before are reused.
        if (activity.getOriginList() == null || activity.getDestinationList() == null)
            refreshLists();

        lineACTextView.setVisibility(Config.getProfile().hasSearchByLine() ? View.VISIBLE : View.GONE);
        int filterVisibility = Config.getProfile().hasODFilter() ? View.VISIBLE : View.GONE;
        originFilterButton.setVisibility(filterVisibility);
        destinationFilterButton.setVisibility(filterVisibility);
        int returnVisibility = Config.getProfile().hasReturnDate() ? View.VISIBLE : View.GONE;
        textReturnDate.setVisibility(returnVisibility);
        returnDateImage.setVisibility(returnVisibility);

        // The fields show the state kept by the activity, before the watchers are added.
        setAdapters();
        showSelection();
        directOnlyCheckBox.setChecked(activity.isDirectTrip());
        updateReturnDateText();

        lineACTextView.addTextChangedListener(new LineTextWatcher());
        originACTextView.addTextChangedListener(new OriginTextWatcher(this));
        destinationACTextView.addTextChangedListener(new DestinationTextWatcher(this));

        lineACTextView.setOnItemClickListener((parent, v, position, id) -> itemClicked(lineACTextView, parent.getItemAtPosition(position), REQUEST_NEAR_ORIGIN));
        originACTextView.setOnItemClickListener((parent, v, position, id) -> itemClicked(originACTextView, parent.getItemAtPosition(position), REQUEST_NEAR_ORIGIN));
        destinationACTextView.setOnItemClickListener((parent, v, position, id) -> itemClicked(destinationACTextView, parent.getItemAtPosition(position), REQUEST_NEAR_DESTINATION));

        // Emptying the line field makes its watcher find no line and drop a chosen one.
        textEraseLine.setOnClickListener(v -> lineACTextView.setText(""));
        textEraseOrigin.setOnClickListener(v -> originACTextView.setText(""));
        textEraseDestination.setOnClickListener(v -> destinationACTextView.setText(""));

        originFilterButton.setOnClickListener(v -> openFilter(REQUEST_FILTER_ORIGIN));
        destinationFilterButton.setOnClickListener(v -> openFilter(REQUEST_FILTER_DESTINATION));
        nearOriginImage.setOnClickListener(v -> startActivityForResult(new Intent(activity, LocationChoice.class), REQUEST_NEAR_ORIGIN));
        nearDestinationImage.setOnClickListener(v -> startActivityForResult(new Intent(activity, LocationChoice.class), REQUEST_NEAR_DESTINATION));

        // The checkbox writes straight into the activity, so the choice outlives this view.
        directOnlyCheckBox.setOnCheckedChangeListener((button, checked) -> activity.setDirectTrip(checked));
        textReturnDate.setOnClickListener(v -> pickReturnDate());
        returnDateImage.setOnClickListener(v -> pickReturnDate());

        searchSchedulesButton.setOnClickListener(v -> searchAction());
        nextStopsButton.setOnClickListener(v -> nextStopsAction());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Running lookups are disposed before unbind so they can't reach views that are gone.
        if (originAutocompleteSearch != null)
            originAutocompleteSearch.dispose();
        if (destinationAutocompleteSearch != null)
            destinationAutocompleteSearch.dispose();
        unbinder.unbind();
    }

    //region - called by HomeTabsActivity

    /**
     * After the data changed: every choice is cleared and the suggestions are the new zones and
     * lines.
     */
    public void resetAutocompletesAfterUpdate() {
        // Every choice is cleared because zones, stops and lines from the old data may not exist
        // in the new data.
        activity.setLine(null);
        activity.setOriginZone(null);
        activity.setOriginStop(null);
        activity.setDestinationZone(null);
        activity.setDestinationStop(null);
        activity.setFilteredByLineList(null);
        activity.setFilteredByDcfOriginList(null);
        activity.setFilteredByDcfDestinationList(null);
        activity.setOriginDistrito(null);
        activity.setOriginConcelho(null);
        activity.setOriginFreguesia(null);
        activity.setDestinationDistrito(null);
        activity.setDestinationConcelho(null);
        activity.setDestinationFreguesia(null);
        // The line suggestions are dropped so that setAdapters builds them again from the new
        // lines.
        activity.setLineSearchList(null);
        refreshLists();

        // A null field means no view exists. The activity state is still reset, and the fields are
        // filled when a view is next created.
        if (lineACTextView != null) {
            setAdapters();
            showSelection();
        }
    }

    /**
     * After a language change: the view is made again, so every label is read in the new
     * language; the state it shows is kept by the activity (and the return date here).
     */
    public void updateLabels() {
        if (getView() == null || getFragmentManager() == null)
            return;
        // Detaching and attaching destroys the view and runs onCreateView again.
        // commitAllowingStateLoss lets this run even after the activity has saved its state.
        getFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
    }

    //endregion

    //region - suggestions and choices

    /**
     * Emits the zone of the list whose name is the text (case and accents ignored), or null when
     * there is none: the watchers then clear the choice.
     */
    Single<Object> findTextInList(final String text, final List<OperatorZone> list) {
        return new Single<Object>() {
            @Override
            protected void subscribeActual(SingleObserver<? super Object> observer) {
                // The lookup runs entirely inside subscribeActual, on whatever thread subscribes,
                // and there is nothing to cancel, so an empty disposable is handed over.
                observer.onSubscribe(Disposables.empty());
                Object found = null;
                // With a null list, or when no name matches, found stays null.
                if (list != null)
                    for (OperatorZone zone : list)
                        if (sameText(zone.getName(), text)) {
                            found = zone;
                            break;
                        }
                observer.onSuccess(found);
            }
        };
    }

    /**
     * item is an OperatorZone or a Stop (a stop also gives its zone); anything else is ignored.
     */
    void setOrigin(Object item) {
        String text = choose(item, true);
        if (text != null) {
            // The returned text is recorded as accepted, so the watcher treats the field as
            // already chosen.
            currentOriginText = showText(originACTextView, text);
            textEraseOrigin.setVisibility(View.VISIBLE);
        }
    }

    void setDestination(Object item) {
        String text = choose(item, false);
        if (text != null) {
            currentDestinationText = showText(destinationACTextView, text);
            textEraseDestination.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the activity's choice is cleared; the field's text is left as it is.
     */
    void clearOrigin() {
        activity.setOriginZone(null);
        activity.setOriginStop(null);
    }

    void clearDestination() {
        activity.setDestinationZone(null);
        activity.setDestinationStop(null);
    }

    /**
     * Only the recorded text and the erase button change; the field and the chosen destination
     * stay.
     */
    void clearDestinationText() {
        currentDestinationText = "";
        textEraseDestination.setVisibility(View.GONE);
    }

    private String choose(Object item, boolean origin) {
        OperatorZone zone;
        Stop stop = null;
        String text;
        if (item instanceof Stop) {
            stop = (Stop) item;
            // A stop stands for its zone, looked up by the stop's zone id. An id missing from the
            // map leaves the zone null, and searchAction then refuses to search.
            zone = SharedObjects.getInstance().getAllZonesMap().get(stop.getZone().getId());
            text = stop.getName();
        } else if (item instanceof OperatorZone) {
            zone = (OperatorZone) item;
            text = zone.getName();
        } else {
            return null;
        }
        // For a zone item, stop is null here, so an earlier stop on that side is cleared.
        if (origin) {
            activity.setOriginZone(zone);
            activity.setOriginStop(stop);
        } else {
            activity.setDestinationZone(zone);
            activity.setDestinationStop(stop);
        }
        return text;
    }

    /**
     * Writes the text without starting a search, unless the field already says it (as typed).
     */
    private String showText(AutoCompleteTextView field, String text) {
        // When the field already holds the same text up to case, accents and spaces, it is left as
        // typed. For example, a typed "lisboa " stays and is returned for the zone "Lisboa".
        if (!sameText(field.getText().toString(), text)) {
            // The flag makes the watchers return at once during this write. Passing false to
            // setText keeps AutoCompleteTextView from filtering and opening its drop-down.
            changingODLbyClick = true;
            field.setText(text, false);
            field.setSelection(field.getText().length());
            changingODLbyClick = false;
        }
        return field.getText().toString();
    }

    private static boolean sameText(String a, String b) {
        // False whenever either side is null, so two null names never match.
        return a != null && b != null
                && Utils.ignoreAccents(a.trim().toLowerCase()).equals(Utils.ignoreAccents(b.trim().toLowerCase()));
    }

    /**
     * A picked suggestion is applied by the field's watcher; the leading "stops on the map" entry
     * opens the stop chooser instead.
     */
    private void itemClicked(AutoCompleteTextView field, Object item, int nearRequest) {
        // Only the header entry's class is exactly Object; zones, stops and lines are subclasses
        // and fail this test.
        if (item != null && item.getClass().equals(Object.class)) {
            field.dismissDropDown();
            startActivityForResult(new Intent(activity, LocationChoice.class), nearRequest);
        } else {
            hideKeyboard(field);
        }
    }

    private void hideKeyboard(View view) {
        activity.hideKeyboard(view);
    }

    /**
     * Keeps the line field's choice in step with its text: the text of a line (its code, or its
     * code and name) chooses it, any other text drops it.
     */
    private class LineTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Writes made by showText are ignored.
            if (changingODLbyClick)
                return;
            String text = lineACTextView.getText().toString();
            // Text holding Object's default toString form comes from the header entry, so the last
            // accepted text is written back and no line is chosen.
            if (text.contains("java.lang.Object@")) {
                showText(lineACTextView, currentLineText);
                return;
            }
            currentLineText = text;
            textEraseLine.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);

            // A scan of every line. A line whose company id is "12" is found by "12" or " 12", and
            // also by its full toString text.
            Line found = null;
            for (Line line : SharedObjects.getInstance().getAllLines())
                if (sameText(line.getCompanyId(), text) || sameText(line.toString(), text)) {
                    found = line;
                    break;
                }
            // Compared by reference, so keystrokes that keep the same line, or no line, don't
            // rebuild the lists and adapters.
            if (found != activity.getLine())
                setLine(found);
        }
    }

    private void setLine(Line line) {
        activity.setLine(line);
        // The line's zones narrow both sides. refreshLists then empties a field whose chosen zone
        // is outside them, and setAdapters shows the narrowed suggestions.
        activity.setFilteredByLineList(line == null ? null : zonesOfLine(line));
        refreshLists();
        setAdapters();
    }

    /**
     * The zones of the line's stops, in both directions.
     */
    private static List<OperatorZone> zonesOfLine(Line line) {
        // A set, so a zone reached from several stops or from both directions is kept once.
        Set<Integer> zoneIds = new HashSet<>();
        for (String direction : new String[]{"false", "true"}) {
            List<StopLine> stopLines = SharedObjects.getInstance().getStopLinesByLineMap().get(line.getId() + "|" + direction);
            if (stopLines != null)
                for (StopLine sl : stopLines) {
                    // Stops missing from the current stop map add no zone.
                    Stop stop = SharedObjects.getInstance().getAllStopsMap().get(sl.getStop().getId());
                    if (stop != null)
                        zoneIds.add(stop.getZone().getId());
                }
        }
        // The zones come out in getAllZones order, not in the order of the line's stops.
        List<OperatorZone> zones = new ArrayList<>();
        for (OperatorZone zone : SharedObjects.getInstance().getAllZones())
            if (zoneIds.contains(zone.getId()))
                zones.add(zone);
        return zones;
    }

    /**
     * The origin and destination lists are all zones narrowed by the line and by that side's
     * filter. A chosen zone that is no longer in its list is cleared with its text.
     */
    private void refreshLists() {
        List<OperatorZone> all = new ArrayList<>(SharedObjects.getInstance().getAllZones());
        activity.setOriginList(narrow(all, activity.getFilteredByLineList(), activity.getFilteredByDcfOriginList()));
        activity.setDestinationList(narrow(all, activity.getFilteredByLineList(), activity.getFilteredByDcfDestinationList()));

        // The chosen zone is looked up with contains, which uses OperatorZone's equals. When it is
        // no longer listed, only the field's text is emptied here.
        if (originACTextView != null && activity.getOriginZone() != null && !activity.getOriginList().contains(activity.getOriginZone()))
            originACTextView.setText("");
        if (destinationACTextView != null && activity.getDestinationZone() != null && !activity.getDestinationList().contains(activity.getDestinationZone()))
            destinationACTextView.setText("");
    }

    private static List<OperatorZone> narrow(List<OperatorZone> all, List<OperatorZone> byLine, List<OperatorZone> byFilter) {
        // A null list doesn't narrow. For example, byLine null and byFilter [A, B] keep A and B,
        // in the order of all.
        List<OperatorZone> result = new ArrayList<>();
        for (OperatorZone zone : all)
            if ((byLine == null || byLine.contains(zone)) && (byFilter == null || byFilter.contains(zone)))
                result.add(zone);
        return result;
    }

    private void setAdapters() {
        // The line suggestions are cached in the activity and built once, until
        // resetAutocompletesAfterUpdate sets them to null.
        if (activity.getLineSearchList() == null)
            activity.setLineSearchList(suggestions(new ArrayList<>(SharedObjects.getInstance().getAllLines())));
        // New adapters on each call, so the suggestions always show the current lists.
        lineACTextView.setAdapter(new HRArrayAdapter<>(activity, R.layout.item_autocomplete_simple, R.id.text, activity.getLineSearchList()));
        originACTextView.setAdapter(new HRArrayAdapter<>(activity, R.layout.item_autocomplete_simple, R.id.text, suggestions(activity.getOriginList())));
        destinationACTextView.setAdapter(new HRArrayAdapter<>(activity, R.layout.item_autocomplete_simple, R.id.text, suggestions(activity.getDestinationList())));
    }

    /**
     * With the "stops on the map" entry, HRArrayAdapter expects it first in the list (a plain
     * Object, shown as its header).
     */
    private static List<Object> suggestions(List<?> items) {
        List<Object> list = new ArrayList<>();
        // Every suggestion list, lines included, gets the header when the profile has the map
        // button.
        if (Config.getProfile().hasShowStopsOnMapButton())
            list.add(new Object());
        list.addAll(items);
        return list;
    }

    /**
     * Writes the chosen line, origin and destination into the fields, without searching.
     */
    private void showSelection() {
        Line line = activity.getLine();
        currentLineText = showText(lineACTextView, line == null ? "" : line.toString());
        textEraseLine.setVisibility(line == null ? View.GONE : View.VISIBLE);

        // A chosen stop's name wins over its zone's name; with neither, the field is emptied.
        String origin = activity.getOriginStop() != null ? activity.getOriginStop().getName()
                : activity.getOriginZone() != null ? activity.getOriginZone().getName() : "";
        currentOriginText = showText(originACTextView, origin);
        textEraseOrigin.setVisibility(origin.isEmpty() ? View.GONE : View.VISIBLE);

        String destination = activity.getDestinationStop() != null ? activity.getDestinationStop().getName()
                : activity.getDestinationZone() != null ? activity.getDestinationZone().getName() : "";
        currentDestinationText = showText(destinationACTextView, destination);
        textEraseDestination.setVisibility(destination.isEmpty() ? View.GONE : View.VISIBLE);

        // The selected state marks a side that has a filter in force.
        originFilterButton.setSelected(activity.getFilteredByDcfOriginList() != null);
        destinationFilterButton.setSelected(activity.getFilteredByDcfDestinationList() != null);
    }

    //endregion

    //region - filter, near, return date

    private void openFilter(int requestCode) {
        boolean origin = requestCode == REQUEST_FILTER_ORIGIN;
        Intent intent = new Intent(activity, FilterODActivity.class);
        // -1 stands for a level with nothing chosen.
        intent.putExtra("distrito_id", origin ? (activity.getOriginDistrito() == null ? -1 : activity.getOriginDistrito().getId())
                : (activity.getDestinationDistrito() == null ? -1 : activity.getDestinationDistrito().getId()));
        intent.putExtra("concelho_id", origin ? (activity.getOriginConcelho() == null ? -1 : activity.getOriginConcelho().getId())
                : (activity.getDestinationConcelho() == null ? -1 : activity.getDestinationConcelho().getId()));
        intent.putExtra("freguesia_id", origin ? (activity.getOriginFreguesia() == null ? -1 : activity.getOriginFreguesia().getId())
                : (activity.getDestinationFreguesia() == null ? -1 : activity.getDestinationFreguesia().getId()));
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen, or one with no data, changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null)
            return;

        SharedObjects so = SharedObjects.getInstance();
        if (requestCode == REQUEST_FILTER_ORIGIN || requestCode == REQUEST_FILTER_DESTINATION) {
            int distritoId = data.getIntExtra("distrito_id", -1);
            int concelhoId = data.getIntExtra("concelho_id", -1);
            int freguesiaId = data.getIntExtra("freguesia_id", -1);
            // All -1 is a cleared filter; otherwise FilterODActivity left the zones it kept.
            List<OperatorZone> kept = distritoId == -1 && concelhoId == -1 && freguesiaId == -1 ? null : so.getFilterObjects();

            if (requestCode == REQUEST_FILTER_ORIGIN) {
                // Each level is looked up by id, and an id missing from its map sets that level to
                // null.
                activity.setOriginDistrito(so.getAllDistritosMap().get(distritoId));
                activity.setOriginConcelho(so.getAllConcelhosMap().get(concelhoId));
                activity.setOriginFreguesia(so.getAllFreguesiasMap().get(freguesiaId));
                activity.setFilteredByDcfOriginList(kept);
            } else {
                activity.setDestinationDistrito(so.getAllDistritosMap().get(distritoId));
                activity.setDestinationConcelho(so.getAllConcelhosMap().get(concelhoId));
                activity.setDestinationFreguesia(so.getAllFreguesiasMap().get(freguesiaId));
                activity.setFilteredByDcfDestinationList(kept);
            }
            // Lists first, so a zone that the new filter excludes is already dropped from its
            // field before the adapters and texts are redone.
            refreshLists();
            // The result can arrive when no view exists; the state is still updated.
            if (lineACTextView != null) {
                setAdapters();
                showSelection();
            }
        } else if (requestCode == REQUEST_NEAR_ORIGIN || requestCode == REQUEST_NEAR_DESTINATION) {
            int stopId = data.getIntExtra(StopChooserActivity.STOP_ID, -1);
            int zoneId = data.getIntExtra(StopChooserActivity.OPERATOR_ZONE_ID, -1);
            // A stop id wins over a zone id.
            Object item = stopId != -1 ? so.getAllStopsMap().get(stopId) : so.getAllZonesMap().get(zoneId);
            // An unknown id, or no view to write into, leaves the choice as it was.
            if (item == null || lineACTextView == null)
                return;
            if (requestCode == REQUEST_NEAR_ORIGIN)
                setOrigin(item);
            else
                setDestination(item);
        }
    }

    private void pickReturnDate() {
        // The picker opens at the chosen return date, or at today.
        Calendar shown = returnDate != null ? returnDate : Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(activity, (picker, year, month, day) -> {
            returnDate = Calendar.getInstance();
            // The picker's month is zero-based, as Calendar's is. The time is set to midnight, but
            // milliseconds keep their current value.
            returnDate.set(year, month, day, 0, 0, 0);
            updateReturnDateText();
        }, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
        // One second before now, so today can still be picked while earlier days can't.
        dialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);
        dialog.show();
    }

    private void updateReturnDateText() {
        // With no return date the field shows its hint.
        textReturnDate.setText(returnDate == null ? "" : new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(returnDate.getTime()));
    }

    //endregion

    //region - search and next departures

    /**
     * Trips from the origin to the destination (direct only when asked), opened in
     * SearchResultsActivity as WelcomeActivity and LineActivity open them.
     */
    private void searchAction() {
        if (!Utils.isInternetAvailable()) {
            Toast.makeText(activity, getString(R.string.main_search_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        // A zone is needed on both sides; the stops and the line are optional.
        final OperatorZone origin = activity.getOriginZone();
        final OperatorZone destination = activity.getDestinationZone();
        if (origin == null) {
            Toast.makeText(activity, getString(R.string.main_search_error_origin), Toast.LENGTH_SHORT).show();
            return;
        }
        if (destination == null) {
            Toast.makeText(activity, getString(R.string.main_search_error_destination), Toast.LENGTH_SHORT).show();
            return;
        }

        // Every input is captured before the call, so the result uses the values from when the
        // button was pressed, even if the fields change meanwhile.
        final Stop originStop = activity.getOriginStop();
        final Stop destinationStop = activity.getDestinationStop();
        final Line line = activity.getLine();
        // The line is sent as its company id, or null for any line.
        final String lineCode = line != null ? line.getCompanyId() : null;
        final boolean onlyDirect = activity.isDirectTrip();
        final Calendar departure = Calendar.getInstance();
        final Calendar dateReturn = returnDate;
        // Kept in a local variable so the callbacks don't read the fragment's field.
        final HomeTabsActivity homeActivity = activity;

        homeActivity.showProcessingDialog(getString(R.string.main_search_waiting));

        // Changes are allowed unless only direct trips were asked for, and a stop id of -1 means
        // none. The request runs on the io scheduler and its result is handled on the main thread.
        homeActivity.getBusServices().getTrips(origin.getId(), destination.getId(), !onlyDirect, lineCode, departure,
                originStop == null ? -1 : originStop.getId(), destinationStop == null ? -1 : destinationStop.getId())
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(trips -> {
                    // An empty result keeps the user here and turns the waiting dialog into a "no
                    // results" message.
                    if (trips.size() > 0) {
                        Intent intent = new Intent(homeActivity, SearchResultsActivity.class);
                        SearchParameters params = new SearchParameters();
                        params.setDateDeparture(departure);
                        params.setDateReturn(dateReturn);
                        params.setOriginOperatorZone(origin);
                        params.setDestinationOperatorZone(destination);
                        params.setOriginStop(originStop);
                        params.setDestinationStop(destinationStop);
                        params.setLine(line);
                        params.setOnlyDirect(onlyDirect);

                        intent.putExtra("params", params);
                        intent.putExtra("line_code", lineCode);

                        homeActivity.startActivity(intent);
                        // The dialog is dismissed only after the results screen starts.
                        homeActivity.dismissProcessingDialog();
                    } else {
                        homeActivity.changeProcessingDialog(R.drawable.cross, homeActivity.getString(R.string.main_search_no_results), Toast.LENGTH_LONG);
                    }
                }, e -> homeActivity.changeProcessingDialog(R.drawable.cross, homeActivity.getString(R.string.main_search_error), Toast.LENGTH_LONG));
    }

    /**
     * The next departures at the chosen origin stop, or at the stops of the chosen origin zone;
     * toward the chosen destination and line, when there are.
     */
    private void nextStopsAction() {
        Intent intent = new Intent(activity, NextStopsActivity.class);

        if (activity.getOriginStop() != null) {
            intent.putExtra(NextStopsActivity.ORIGIN_STOP, activity.getOriginStop());
        } else {
            // Without a chosen stop, every stop whose zone id is the origin zone's is collected.
            // No zone, or a zone with no stops, ends in the origin error.
            ArrayList<Stop> zoneStops = new ArrayList<>();
            if (activity.getOriginZone() != null)
                for (Stop stop : SharedObjects.getInstance().getAllStops())
                    if (stop.getZone().getId() == activity.getOriginZone().getId())
                        zoneStops.add(stop);
            if (zoneStops.isEmpty()) {
                Toast.makeText(activity, getString(R.string.main_search_error_origin), Toast.LENGTH_SHORT).show();
                return;
            }
            intent.putParcelableArrayListExtra(NextStopsActivity.ORIGIN_STOP_LIST, zoneStops);
        }

        // A destination stop wins over its zone; with neither, no destination is sent.
        if (activity.getDestinationStop() != null)
            intent.putExtra(NextStopsActivity.DESTINATION_STOP_ID, activity.getDestinationStop().getId());
        else if (activity.getDestinationZone() != null)
            intent.putExtra(NextStopsActivity.DESTINATION_OPERATOR_ZONE_ID, activity.getDestinationZone().getId());

        // The line is identified by its company id, as in searchAction.
        if (activity.getLine() != null)
            intent.putExtra(NextStopsActivity.LINE_CODE, activity.getLine().getCompanyId());

        startActivity(intent);
    }

    //endregion
}
