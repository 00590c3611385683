/*
 * Reacts to edits in the destination autocomplete field by matching the typed text against the
 * activity's destination list, then selecting or clearing the destination on the shared
 * SearchFragment. All state lives in fields of that fragment: the last accepted text, the pending
 * search subscription and the click flag that mutes this watcher. Each new edit disposes the
 * previous search before starting another, so only the latest text can set the result.
 */
package pt.beware.buscore.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

class DestinationTextWatcher implements TextWatcher {

    final SearchFragment searchFragment;

    DestinationTextWatcher(SearchFragment searchFragment) {
        this.searchFragment = searchFragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {

        if (searchFragment.changingODLbyClick) {
            return;
        }
        // Compared without case, so retyping "Porto" as "porto" starts no new search.
        if (searchFragment.destinationACTextView.getText().toString().toLowerCase().equals(searchFragment.currentDestinationText.toLowerCase())) {
            return;
        }
        // Setting the saved text here fires this watcher again, which then stops at the equality
        // check above.
        if (searchFragment.destinationACTextView.getText().toString().contains("java.lang.Object@")) {
            searchFragment.destinationACTextView.setText(searchFragment.currentDestinationText);
            return;
        }

        searchFragment.currentDestinationText = searchFragment.destinationACTextView.getText().toString();

        if (searchFragment.currentDestinationText.equals("")) {

            searchFragment.clearDestinationText();
            searchFragment.clearDestination();

        } else {
            searchFragment.textEraseDestination.setVisibility(View.VISIBLE);

            // Disposing the earlier search keeps a slower, older result from overwriting the match
            // for newer text.
            if (searchFragment.destinationAutocompleteSearch != null) {
                searchFragment.destinationAutocompleteSearch.dispose();
            }

            searchFragment.destinationAutocompleteSearch = searchFragment.findTextInList(searchFragment.currentDestinationText, searchFragment.activity.getDestinationList())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(item -> {
                        // A null item means no match, and the destination is cleared only if a
                        // zone or stop is currently set.
                        if (item != null) {
                            searchFragment.setDestination(item);
                        } else {
                            if (searchFragment.activity.getDestinationZone() != null
                                    || searchFragment.activity.getDestinationStop() != null) {
                                searchFragment.clearDestination();
                            }
                        }
                    }, error -> {
                        // A failed search finds no match either.
                        if (searchFragment.activity.getDestinationZone() != null
                                || searchFragment.activity.getDestinationStop() != null) {
                            searchFragment.clearDestination();
                        }
                    });

        }
    }

}
