/*
 * Runs the start screen with three entry points. Search opens the home tabs. Near me turns the
 * latest device location into a list of nearby stops for NextStopsActivity. Favourites lists the
 * saved favourites and turns the chosen one into either a line screen or a trip search. Location
 * updates run from onResume to onPause and only write currentLocation, which nearMeAction reads
 * when tapped. Each button is made unclickable when tapped and clickable again when its flow ends
 * or in onResume, so a quick second tap does not start the same flow twice.
 */
package pt.beware.buscore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.domain.Favorite;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.SearchParameters;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.services.BusServices;
import pt.beware.buscore.usersession.ui.AuthenticationActivity;
import pt.beware.buscore.utils.Utils;

public class WelcomeActivity extends BasicActivity {

    /**
     * Passed to requestLocationPermission and matched in onRequestPermissionsResult to recognise
     * the answer to that request.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 1;
    /**
     * Radius handed to getNearestStopsByDistance together with the current location.
     */
    private static int DISTANCE = 2000;

    @BindView(R.id.layout_search)                                       ConstraintLayout searchButton;
    @BindView(R.id.layout_near_me)                                      ConstraintLayout nearMeButton;
    @BindView(R.id.layout_favourites)                                   ConstraintLayout favoritesButton;

    private FusedLocationProviderClient locationClient;
    private Location currentLocation;

    /**
     * Keeps only the last location of each batch; a null result leaves the previous value in
     * place.
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            currentLocation = locationResult.getLastLocation();
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        ButterKnife.bind(this);

        // The logout icon, whose visibility and click action are set up from the stored user data.
        setupUserUI(this.findViewById(R.id.image_logout));

        final WelcomeActivity activity = this;

        searchButton.setOnClickListener((v) -> activity.searchAction());

        nearMeButton.setOnClickListener((v) -> activity.nearMeAction());

        favoritesButton.setOnClickListener((v) -> activity.favoriteAction());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A button disabled by a tap stays disabled while the opened activity is in front, so it
        // is re-enabled on return.
        searchButton.setClickable(true);
        nearMeButton.setClickable(true);
        favoritesButton.setClickable(true);

        // Without permission no updates start here; nearMeAction asks for it, and a grant reruns
        // that action.
        if(Utils.hasLocationPermission(this))
            startLocationUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the callback from writing locations while paused; locationClient is still null if
        // updates never started.
        stopLocationUpdates();
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if(requestCode == REQUEST_CODE_LOCATION_PERMISSION) {
            // Only a grant reruns the near-me flow; a denial just falls through to re-enabling the
            // button.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                nearMeAction();
            }

            // Runs after any rerun of nearMeAction, so the button is clickable again whether
            // permission was granted or not.
            nearMeButton.setClickable(true);
        }
    }

    //region - location
    @SuppressLint("MissingPermission")
    private void startLocationUpdates(){
        LocationRequest locationRequest = new LocationRequest();
        // Asks for high-accuracy fixes as often as every 50 ms while the screen is resumed.
        locationRequest.setInterval(50);
        locationRequest.setFastestInterval(50);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // Seeds currentLocation with the last known fix so near me can work before the first
        // callback; that fix may be null and is then stored as null.
        locationClient.getLastLocation()
                .addOnSuccessListener(this, this::setCurrentLocation);

        // A null looper makes the callback run on the looper of the calling thread, here the main
        // thread.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    private void stopLocationUpdates(){
        if(locationClient != null)
            locationClient.removeLocationUpdates(locationCallback);
    }

    private void setupUserUI(final ImageView logout){

        final WelcomeActivity activity = this;

        // The user data read here is not kept; the visibility check below reads it again.
        if(Config.getProfile().hasUserLogin())
            SPManger.getUserData();

        // Logout clears the stored user, finishes this screen and opens authentication.
        logout.setOnClickListener(v -> {
            //Remove User from Shared Preferences
            SPManger.setUserData(null);

            Intent intent = new Intent(activity, AuthenticationActivity.class);
            activity.finish();
            activity.startActivity(intent);
        });

        //Show logout button if the user is logged in
        if(SPManger.getUserData() != null)
            logout.setVisibility(View.VISIBLE);
        else
            logout.setVisibility(View.GONE);
    }

    //endregion

    //region - actions

    private void searchAction(){
        // Stays disabled until onResume runs on return from HomeTabsActivity.
        searchButton.setClickable(false);

        Intent intent = new Intent(this, HomeTabsActivity.class);
        startActivity(intent);
    }

    private void nearMeAction(){

        nearMeButton.setClickable(false);

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Checks run in order: permission, then GPS or network provider enabled, then a location
        // received. Each failing branch except the permission request re-enables the button
        // itself.
        if(!Utils.hasLocationPermission(this))
            Utils.requestLocationPermission(this, REQUEST_CODE_LOCATION_PERMISSION);
        else if(locationManager == null || !(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            //Display the message to enable the location
            Toast.makeText(this, getString(R.string.location_disabled), Toast.LENGTH_LONG).show();
            nearMeButton.setClickable(true);
        } else
            if(currentLocation != null){
                this.showProcessingDialog(R.string.searching_next_stops);
                // Stops are looked up in SharedObjects; nextStops closes the processing dialog
                // first thing.
                nextStops(SharedObjects.getInstance().getNearestStopsByDistance(DISTANCE, currentLocation));
            }else {
                //No location received yet
                Toast.makeText(this, getString(R.string.loading_near_stops), Toast.LENGTH_LONG).show();
                nearMeButton.setClickable(true);
            }
    }

    private void favoriteAction(){
        favoritesButton.setClickable(false);
        // With no favourites only a toast shows and the button is re-enabled.
        List<Favorite> favorites =  Data.getInstance().getAllFavorites();

        if(favorites.isEmpty()) {
            Toast.makeText(context, getString(R.string.no_favorites_string), Toast.LENGTH_SHORT).show();
            favoritesButton.setClickable(true);
        }else
            showFavoritesDialog(favorites);
    }

    //endregion

    //region - dialogs

    public void showFavoritesDialog(List<Favorite> favorites) {

        // Labels keep the list order, so the clicked index `which` picks the matching favourite.
        final String[] favoritesString = new String[favorites.size()];
        for (int i = 0; i < favorites.size(); i++)
            favoritesString[i] = favorites.get(i).toString();

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final WelcomeActivity activity = this;

        builder.setTitle(R.string.main_favorites_choose)
                .setItems(favoritesString, (dialog, which) -> {

                    // A favourite counts as having a line only when the line code is neither null
                    // nor empty. A zone id of -1 means no zone is set, as the favourites are stored.
                    boolean hasLine = favorites.get(which).getIdCompanyLine()!= null && !"".equals(favorites.get(which).getIdCompanyLine());
                    boolean hasOrigin = favorites.get(which).getOriginZoneId() > -1;
                    boolean hasDest = favorites.get(which).getDestinationZoneId() > -1;

                    Favorite f = favorites.get(which);

                    // Example: line code plus zones 3 and 5 gives a trip search on that line
                    // between both zones; a line code alone opens the line screen; no line code
                    // gives a trip search between the zones.
                    if ( hasLine && hasOrigin && hasDest) { //LINE + ORIGIN + DEST
                        activity.schedules(
                                f.getIdCompanyLine(),
                                Data.getInstance().getOperatorZoneByID(f.getOriginZoneId()),
                                Data.getInstance().getOperatorZoneByID(f.getDestinationZoneId()));
                    }

                    else if (hasLine){ // LINE
                        activity.schedules(
                                f.getIdCompanyLine(),
                                null,
                                null);
                    }

                    else { // No LINE
                        // A favourite with no line also goes here when its zone ids are -1.
                        // getOperatorZoneByID then gets -1, and schedules reports whichever zone
                        // came back null.
                        activity.schedules(
                                null,
                                Data.getInstance().getOperatorZoneByID(f.getOriginZoneId()),
                                Data.getInstance().getOperatorZoneByID(f.getDestinationZoneId()));
                    }

                });

        AlertDialog dialog = builder.create();

        dialog.show();

        // Re-enabled as soon as the dialog shows, not when an item is picked.
        favoritesButton.setClickable(true);
    }

    //endregion

    //region - favorites

    private void nextStops(List<Stop> nearestStopList){

        // Dismissed before any check so the dialog never stays open on an early return.
        this.dismissProcessingDialog();

        if(!Utils.isInternetAvailable()) {
            Toast.makeText(context, getResources().getString(R.string.main_search_no_internet), Toast.LENGTH_SHORT).show();
            nearMeButton.setClickable(true);
            return;
        }

        // Only a null list counts as no stops nearby; a list of any size opens NextStopsActivity.
        if(nearestStopList == null){
            Toast.makeText(context, getResources().getString(R.string.no_stops_nearby), Toast.LENGTH_SHORT).show();
        }else{
            Intent intent = new Intent(context, NextStopsActivity.class);

            // The cast needs the returned list to be an ArrayList of Parcelable stops.
            intent.putParcelableArrayListExtra(NextStopsActivity.ORIGIN_STOP_LIST, (ArrayList<? extends android.os.Parcelable>) nearestStopList);

            this.startActivity(intent);
        }

        nearMeButton.setClickable(true);
    }

    private void schedules(String companyLine, OperatorZone origin, OperatorZone dest) {

        //If there is no INTERNET warn the user
        if (!Utils.isInternetAvailable()) {
            Toast.makeText(context, getResources().getString(R.string.main_search_no_internet), Toast.LENGTH_SHORT).show();
            favoritesButton.setClickable(true);
            return;
        }

        final WelcomeActivity activity = this;

        // companyLine is null for favourites without a line; whatever the lookup returns also goes
        // into the search parameters below.
        Line line = Data.getInstance().getLineByCode(companyLine);
        // The line screen opens only for a found line and no zones. A line code that is not found,
        // with no zones, falls to the origin error toast.
        if(line != null && origin == null && dest == null){

            Intent intent;
            boolean isSingleTrip;
            boolean isReturn;

            // Example: no inbound, outbound present gives single trip true and return true;
            // inbound present, no outbound gives single true, return false; both present gives
            // both false.
            Line inboundLine = Data.getInstance().getLine(line.getId(), true);
            Line outboundLine = Data.getInstance().getLine(line.getId(), false);

            //if either Line is null, it means there is only a single trip for that inbound or outbound trip
            isSingleTrip = (inboundLine == null || outboundLine == null);
            //if inboundLine is null, it means there is only outbound trip, and vice-versa for outbound.
            isReturn = !(inboundLine != null);

            intent = new Intent(context, LineActivity.class);
            intent.putExtra("is_single_trip", isSingleTrip);
            intent.putExtra("is_return", isReturn);
            intent.putExtra("line", line.getId());
            intent.putExtra("is_from_search",true);

            // Calendar is Serializable, so today's date can travel as an extra.
            intent.putExtra("departure_date", Calendar.getInstance());

            startActivity(intent);
        }
        else if(origin != null && dest != null){
            //pedir schedules, aguardar, quando tiver todas as respostas, abrir o próximo ecrã com a lista de horários
            this.showProcessingDialog(getResources().getString(R.string.main_search_waiting));

            Calendar dateTime = Calendar.getInstance();

            //Call server to see if there are schedules for the specified search parameters and wait
            BusServices busServices = new BusServices(this);
            // The request runs on the io scheduler and its result is handled on the main thread,
            // where activity and dialog calls are allowed. companyLine may be null here.
            busServices.getTrips(origin.getId(), dest.getId(), true, companyLine, dateTime).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).
                    subscribe(tripSchedules -> {
                                Utils.print("tripList SUCCESS");

                                // Only a non-empty result opens the results screen. Otherwise the
                                // processing dialog switches to the cross icon with a no-results
                                // message.
                                if (tripSchedules.size() > 0) {

                                    //The servicer returned schedules
                                    //Open the next activity with the list of schedules and the search parameters

                                    Intent intent = new Intent(activity, SearchResultsActivity.class);
                                    // The search is described by zones only; stops stay null and
                                    // line may be null when no code was given.
                                    SearchParameters searchParameters = new SearchParameters();
                                    searchParameters.setDateDeparture(Calendar.getInstance());
                                    searchParameters.setOriginOperatorZone(origin);
                                    searchParameters.setDestinationOperatorZone(dest);
                                    searchParameters.setOriginStop(null);
                                    searchParameters.setDestinationStop(null);
                                    searchParameters.setLine(line);
                                    searchParameters.setOnlyDirect(false);

                                    intent.putExtra("params", searchParameters);
                                    intent.putExtra("line_code", companyLine);

                                    activity.startActivity(intent);

                                    activity.dismissProcessingDialog();

                                } else {
                                    //The server returned no schedules
                                    activity.changeProcessingDialog(R.drawable.cross, getResources().getString(R.string.main_search_no_results), Toast.LENGTH_LONG);
                                }

                            }
                            , (Throwable e) -> {
                        Utils.print("tripList ERROR");
                        // A failed request shows the same cross dialog with an error message
                        // instead of opening a screen.
                        activity.changeProcessingDialog(R.drawable.cross, getResources().getString(R.string.main_search_error), Toast.LENGTH_LONG);

                    });

        }else if(origin == null)
            //The search parameters are not valid
            Toast.makeText(context, getResources().getString(R.string.main_search_error_origin), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(context, getResources().getString(R.string.main_search_error_destination), Toast.LENGTH_SHORT).show();
    }

    //endregion
}
