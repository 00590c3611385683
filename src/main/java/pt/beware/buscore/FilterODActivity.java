/*
 * Lets the user narrow a shared set of operator zones to the stops in one distrito, concelho and
 * freguesia, picked through three chained auto-complete fields. Each field's text watcher resolves
 * the typed text to exactly one entity, and that entity unlocks the next field and supplies its
 * suggestions. onCreate restores a previous selection from intent ids, and onResume fills the
 * suggestion lists off the main thread. Confirming filters every zone's stops on an io thread,
 * stores the result in SharedObjects and returns the three ids (or -1) as the activity result,
 * while clearing returns all -1.
 */
package pt.beware.buscore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.domain.Concelho;
import pt.beware.buscore.domain.Distrito;
import pt.beware.buscore.domain.Freguesia;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.misc.HRArrayAdapter;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.Utils;

public class FilterODActivity extends BasicActivity {

    /**
     * Small "erase" views shown beside each field only while that field has text; clicking one
     * resets that level and every level below it.
     */
    TextView clearDistritoTextView;
    TextView clearConcelhoTextView;
    TextView clearFreguesiaTextView;

    /**
     * Snapshot copy of the shared zones taken in onCreate; performFiltering reads it and only
     * copies the zones, so the shared list is left as it is.
     */
    private List<OperatorZone> allZones;
    private List<Distrito> allDistritos;
    private List<Concelho> allConcelhos;
    private List<Freguesia> allFreguesias;

    /**
     * The resolved selection; null means that level does not constrain the filter. These three are
     * what confirmFilterAction returns as ids.
     */
    private Distrito currentDistrito;
    private Concelho currentConcelho;
    private Freguesia currentFreguesia;

    Button clearFilterButton;
    AutoCompleteTextView distritoAutoComplete;
    AutoCompleteTextView concelhoAutoComplete;
    AutoCompleteTextView freguesiaAutoComplete;

    private RelativeLayout parentLayout;

    /**
     * Resolves the distrito field to one Distrito and enables or resets the concelho field to
     * match.
     */
    TextWatcher distritoTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            String text = distritoAutoComplete.getText().toString();

            // An empty field wipes everything below it, and the setText("") calls also trigger the
            // lower watchers, which hide their erase views and null their own selections.
            if(text.equals("")){
                clearDistritoTextView.setVisibility(View.GONE);
                currentDistrito=null;
                allConcelhos=null;
                allFreguesias=null;

                concelhoAutoComplete.setText("");
                concelhoAutoComplete.setEnabled(false);

                freguesiaAutoComplete.setText("");
                freguesiaAutoComplete.setEnabled(false);
            }
            else{
                clearDistritoTextView.setVisibility(View.VISIBLE);

                // Matching uses a PRIMARY-strength Collator, so accent and case differences are
                // ignored; typing "evora" would match a distrito named "Évora". Partial text gives
                // no match.
                List<Distrito> matchingDistricts = new ArrayList<>();
                for(Distrito d : allDistritos){
                    Collator collator = Collator.getInstance();
                    collator.setStrength(Collator.PRIMARY);
                    if(collator.compare(d.getName().toLowerCase(), text.toLowerCase())==0)
                        matchingDistricts.add(d);
                }
                // Only a single exact match is accepted; zero or several matches leave no distrito
                // chosen and lock the concelho field and the clear-filter button.
                if(matchingDistricts.size()==1){
                    // Another distrito drops the concelho and freguesia chosen under the old one.
                    if(currentDistrito == null || currentDistrito.getId() != matchingDistricts.get(0).getId())
                        concelhoAutoComplete.setText("");
                    currentDistrito = matchingDistricts.get(0);
                    allConcelhos = currentDistrito.getConcelhos();
                    concelhoAutoComplete.setEnabled(true);
                    // The concelho suggestions come straight from the chosen distrito, so they
                    // change whenever a different distrito is resolved.
                    concelhoAutoComplete.setAdapter(new HRArrayAdapter<>(FilterODActivity.this, R.layout.item_autocomplete_simple, R.id.text, allConcelhos));
                    clearFilterButton.setClickable(true);
                }
                else{
                    currentDistrito=null;
                    concelhoAutoComplete.setText("");
                    concelhoAutoComplete.setEnabled(false);
                    clearFilterButton.setClickable(false);
                }
            }
        }
    };

    /**
     * Same resolution as the distrito watcher, one level down: a unique concelho match enables the
     * freguesia field with that concelho's freguesias.
     */
    TextWatcher concelhoTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            String text = concelhoAutoComplete.getText().toString();
            if(text.equals("")){
                clearConcelhoTextView.setVisibility(View.GONE);
                currentConcelho=null;
                allFreguesias=null;

                freguesiaAutoComplete.setText("");
                freguesiaAutoComplete.setEnabled(false);
            }
            else{
                clearConcelhoTextView.setVisibility(View.VISIBLE);

                List<Concelho> matchingCouncils = new ArrayList<>();
                // Iterates the concelhos set when the distrito was resolved (or loaded in
                // setFilterLists), so it relies on a distrito having been chosen first.
                for(Concelho c : allConcelhos){
                    Collator collator = Collator.getInstance();
                    collator.setStrength(Collator.PRIMARY);
                    if(collator.compare(c.getName().toLowerCase(), text.toLowerCase())==0)
                        matchingCouncils.add(c);
                }
                if(matchingCouncils.size()==1){
                    currentConcelho = matchingCouncils.get(0);
                    allFreguesias = currentConcelho.getFreguesias();
                    freguesiaAutoComplete.setEnabled(true);
                    freguesiaAutoComplete.setAdapter(new HRArrayAdapter<>(FilterODActivity.this, R.layout.item_autocomplete_simple, R.id.text, allFreguesias));
                }
                else{
                    currentConcelho=null;
                    freguesiaAutoComplete.setEnabled(false);
                }
            }
        }
    };

    /**
     * Last level: only sets or clears currentFreguesia, since nothing depends on it apart from the
     * filter itself.
     */
    TextWatcher freguesiaTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            String text = freguesiaAutoComplete.getText().toString();
            if(text.equals("")){
                clearFreguesiaTextView.setVisibility(View.GONE);
                currentFreguesia=null;
            }
            else{
                clearFreguesiaTextView.setVisibility(View.VISIBLE);

                List<Freguesia> matchingParishes = new ArrayList<>();
                for(Freguesia f : allFreguesias){
                    Collator collator = Collator.getInstance();
                    collator.setStrength(Collator.PRIMARY);
                    if(collator.compare(f.getName().toLowerCase(), text.toLowerCase())==0)
                        matchingParishes.add(f);
                }
                if(matchingParishes.size()==1){
                    currentFreguesia = matchingParishes.get(0);
                }
                else{
                    currentFreguesia=null;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filter_od_dialog);
        // The loading dialog stays up until the onResume subscription has set the distrito adapter
        // and calls dismissProcessingDialog.
        showProcessingDialog(R.string.dialog_loading_filter);

        Intent extras = getIntent();

        // Each id extra defaults to -1 when absent, and each id is looked up in the matching
        // shared map to restore the previous choice.
        allZones = new ArrayList<>(SharedObjects.getInstance().getAllZones());
        currentDistrito = SharedObjects.getInstance().getAllDistritosMap().get(extras.getIntExtra("distrito_id",-1));
        currentConcelho = SharedObjects.getInstance().getAllConcelhosMap().get(extras.getIntExtra("concelho_id",-1));
        currentFreguesia = SharedObjects.getInstance().getAllFreguesiasMap().get(extras.getIntExtra("freguesia_id",-1));

        // Start empty; setFilterLists fills them later on a background thread.
        allDistritos = new ArrayList<>();
        allConcelhos = new ArrayList<>();
        allFreguesias = new ArrayList<>();

        final FilterODActivity activity = this;

        parentLayout = (RelativeLayout)findViewById(R.id.parent_relative_layout);

        //Atribute definition
        ImageView closeButton = (ImageView)findViewById(R.id.close_bt);
        clearFilterButton = (Button)findViewById(R.id.clear_filter_button);
        Button confirmFilterButton = (Button)findViewById(R.id.confirm_filter_button);

        //Behaviour definition
        closeButton.setOnClickListener(view -> activity.finish());
        confirmFilterButton.setOnClickListener(view -> activity.confirmFilterAction());
        clearFilterButton.setOnClickListener(view -> activity.clearFilterAction());
        // Clearing the filter is only allowed once a distrito is selected; the distrito watcher
        // toggles this as the selection changes.
        clearFilterButton.setClickable(currentDistrito != null);

        distritoAutoComplete = (AutoCompleteTextView)findViewById(R.id.distrito_ac_text_view);
        concelhoAutoComplete = (AutoCompleteTextView)findViewById(R.id.concelho_ac_text_view);
        freguesiaAutoComplete = (AutoCompleteTextView)findViewById(R.id.freguesia_ac_text_view);
        clearDistritoTextView = (TextView)findViewById(R.id.erase_distrito);
        clearConcelhoTextView = (TextView)findViewById(R.id.erase_concelho);
        clearFreguesiaTextView = (TextView)findViewById(R.id.erase_freguesia);

        // Pre-fills the fields before the watchers are attached, so this restore does not run the
        // matching logic; each lower field is enabled only if its parent is selected.
        if(currentDistrito != null){
            distritoAutoComplete.setText(currentDistrito.getName());
            concelhoAutoComplete.setEnabled(true);
            clearDistritoTextView.setVisibility(View.VISIBLE);
        }else
            concelhoAutoComplete.setEnabled(false);
        if(currentConcelho != null){
            concelhoAutoComplete.setText(currentConcelho.getName());
            freguesiaAutoComplete.setEnabled(true);
            clearConcelhoTextView.setVisibility(View.VISIBLE);
        }else
            freguesiaAutoComplete.setEnabled(false);
        if(currentFreguesia != null) {
            freguesiaAutoComplete.setText(currentFreguesia.getName());
            clearFreguesiaTextView.setVisibility(View.VISIBLE);
        }

        // Touching a field opens its full suggestion list right away.
        distritoAutoComplete.setOnTouchListener((view,event) -> activity.touchAction(view));
        concelhoAutoComplete.setOnTouchListener((view,event) -> activity.touchAction(view));
        freguesiaAutoComplete.setOnTouchListener((view,event) -> activity.touchAction(view));

        // Added after the pre-fill above, so from here on every text change, typed or set in code,
        // goes through the watchers.
        distritoAutoComplete.addTextChangedListener(distritoTextWatcher);
        concelhoAutoComplete.addTextChangedListener(concelhoTextWatcher);
        freguesiaAutoComplete.addTextChangedListener(freguesiaTextWatcher);

        // Picking a suggestion sets the text, which fires the watcher, and then the keyboard is
        // hidden.
        distritoAutoComplete.setOnItemClickListener((parent,view,position,id) -> activity.hideKeyboard(view));
        concelhoAutoComplete.setOnItemClickListener((parent,view,position,id) -> activity.hideKeyboard(view));
        freguesiaAutoComplete.setOnItemClickListener((parent,view,position,id) -> activity.hideKeyboard(view));

        clearDistritoTextView.setOnClickListener(view -> activity.clearDistritoAction());
        clearConcelhoTextView.setOnClickListener(view -> activity.clearConcelhoAction());
        clearFreguesiaTextView.setOnClickListener(view -> activity.clearFreguesiaAction());
    }

    @Override
    protected void onResume() {
        super.onResume();
        final FilterODActivity activity = this;

        // subscribeOn runs setFilterLists on an io thread, and observeOn delivers completion on
        // the main thread, where the adapters can be attached.
        setFilterLists()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {
                    // Lower adapters are built from the restored selection directly rather than
                    // from allConcelhos and allFreguesias.
                    distritoAutoComplete.setAdapter(new HRArrayAdapter<>(activity, R.layout.item_autocomplete_simple, R.id.text, allDistritos));
                    if(currentDistrito != null)
                        concelhoAutoComplete.setAdapter(new HRArrayAdapter<>(activity, R.layout.item_autocomplete_simple, R.id.text, currentDistrito.getConcelhos()));
                    if(currentConcelho != null)
                        freguesiaAutoComplete.setAdapter(new HRArrayAdapter<>(activity, R.layout.item_autocomplete_simple, R.id.text, currentConcelho.getFreguesias()));
                    activity.dismissProcessingDialog();
                });
    }

    /**
     * Completable that synchronously appends the shared distritos, and the restored distrito's
     * concelhos and concelho's freguesias, to the working lists, then completes; a later resume
     * finds them filled and leaves them. It never signals an error.
     */
    private Completable setFilterLists(){
        return new Completable() {
            @Override
            protected void subscribeActual(CompletableObserver s) {
                if(!allDistritos.isEmpty()){
                    s.onComplete();
                    return;
                }
                allDistritos.addAll(SharedObjects.getInstance().getAllDistritos());
                if(currentDistrito != null){
                    allConcelhos.addAll(currentDistrito.getConcelhos());
                    if(currentConcelho != null)
                        allFreguesias.addAll(currentConcelho.getFreguesias());
                }
                s.onComplete();
            }
        };
    }

    /**
     * Returns false so the touch is not consumed and the field still handles focus and the cursor
     * normally.
     */
    private boolean touchAction(View view){
        ((AutoCompleteTextView)view).showDropDown();
        return false;
    }

    /**
     * Runs the stop filter in the background, then returns the selected ids with RESULT_OK and
     * closes the activity once the filtered zones are stored.
     */
    private void confirmFilterAction(){
        Utils.print("confirmFilterAction");
        showProcessingDialog(R.string.dialog_applying_filter);
        final FilterODActivity activity = this;
        performFiltering()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {
                    // Reuses the launching intent as the result, overwriting the same keys read in
                    // onCreate; -1 marks a level left open.
                    Intent returnIntent = getIntent();
                    returnIntent.putExtra("distrito_id",currentDistrito == null?-1:currentDistrito.getId());
                    returnIntent.putExtra("concelho_id",currentConcelho == null?-1:currentConcelho.getId());
                    returnIntent.putExtra("freguesia_id",currentFreguesia == null?-1:currentFreguesia.getId());
                    activity.setResult(Activity.RESULT_OK,returnIntent);
                    activity.dismissProcessingDialog();
                    activity.finish();
                });
    }

    /**
     * Returns all -1 ids without running performFiltering, so SharedObjects' filter objects are
     * not touched here.
     */
    private void clearFilterAction() {
        Intent returnIntent = getIntent();
        returnIntent.putExtra("distrito_id",-1);
        returnIntent.putExtra("concelho_id",-1);
        returnIntent.putExtra("freguesia_id",-1);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }


    /**
     * Resets all three levels at once. The setText("") calls also run the watchers, which repeat
     * this reset and null the working concelho and freguesia lists.
     */
    private void clearDistritoAction(){
        currentDistrito = null;
        currentConcelho = null;
        currentFreguesia = null;

        distritoAutoComplete.setText("");
        concelhoAutoComplete.setText("");
        freguesiaAutoComplete.setText("");
        concelhoAutoComplete.setEnabled(false);
        freguesiaAutoComplete.setEnabled(false);

        clearDistritoTextView.setVisibility(View.GONE);
        clearConcelhoTextView.setVisibility(View.GONE);
        clearFreguesiaTextView.setVisibility(View.GONE);
    }

    /**
     * Clears concelho and freguesia but keeps the chosen distrito and its concelho suggestions.
     */
    private void clearConcelhoAction(){
        currentConcelho = null;
        currentFreguesia = null;

        concelhoAutoComplete.setText("");
        freguesiaAutoComplete.setText("");
        freguesiaAutoComplete.setEnabled(false);

        clearConcelhoTextView.setVisibility(View.GONE);
        clearFreguesiaTextView.setVisibility(View.GONE);
    }

    private void clearFreguesiaAction(){
        currentFreguesia = null;

        freguesiaAutoComplete.setText("");

        clearFreguesiaTextView.setVisibility(View.GONE);
    }

    public void setBackgroundRes(int resource){
        parentLayout.setBackgroundResource(resource);
    }

    /**
     * Keeps, for each zone, only the stops that match every selected level, by id. A null
     * selection accepts any stop at that level, while a set selection rejects stops whose own
     * entity is null.
     */
    private Completable performFiltering(){
        return new Completable() {
            @Override
            protected void subscribeActual(CompletableObserver s) {
                List<OperatorZone> result = new ArrayList<>();
                for(OperatorZone zone : allZones){
                    // One copy per zone; its stop list is replaced only when the first accepted
                    // stop is found, so zones with no matching stops never enter the result.
                    OperatorZone copy = new OperatorZone(zone);
                    for(Stop stop : zone.getStopCollection()){
                        boolean acceptedDistrito = true;
                        boolean acceptedConcelho = true;
                        boolean acceptedFreguesia = true;

                        // Example: with only distrito 5 selected, a stop in distrito 5 with any
                        // concelho passes, but a stop with no distrito fails.
                        if(currentDistrito != null && (stop.getDistrito() == null || stop.getDistrito().getId() != currentDistrito.getId()))
                            acceptedDistrito = false;
                        if(currentConcelho != null && (stop.getConcelho() == null || stop.getConcelho().getId() != currentConcelho.getId()))
                            acceptedConcelho = false;
                        if(currentFreguesia != null && (stop.getFreguesia() == null || stop.getFreguesia().getId() != currentFreguesia.getId()))
                            acceptedFreguesia = false;

                        if(acceptedDistrito && acceptedConcelho && acceptedFreguesia){
                            // After the first match the copy is already in result, so later
                            // matching stops of the same zone are appended to it.
                            if(result.contains(copy)) {
                                copy.addStop(stop);
                            }
                            else {
                                copy.getStopList().clear();
                                copy.addStop(stop);
                                result.add(copy);
                            }
                        }
                    }
                }
                // Publishes the filtered zones for other screens before completion, so the result
                // set in confirmFilterAction always follows it.
                SharedObjects.getInstance().setFilterObjects(result);
                s.onComplete();
            }
        };
    }
}
