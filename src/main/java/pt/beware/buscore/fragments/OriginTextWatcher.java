/*
 * Mirrors the destination watcher for the origin field. Each edit that is not caused by a click
 * and differs from the saved text, ignoring case, is matched against the activity's origin list,
 * and the result sets or clears the origin on the shared SearchFragment. The search runs off the
 * main thread, and its subscription is kept on the fragment so that the next edit can dispose it
 * first.
 */
package pt.beware.buscore.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

class OriginTextWatcher implements TextWatcher {

    final SearchFragment searchFragment;

    OriginTextWatcher(SearchFragment searchFragment) {
        this.searchFragment = searchFragment;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {

        // While this flag on the fragment is true, edits are ignored entirely, leaving the saved
        // text and the selection untouched.
        if (searchFragment.changingODLbyClick) {
            return;
        }
        if (searchFragment.originACTextView.getText().toString().toLowerCase().equals(searchFragment.currentOriginText.toLowerCase())) {
            return;
        }
        if (searchFragment.originACTextView.getText().toString().contains("java.lang.Object@")) {
            searchFragment.originACTextView.setText(searchFragment.currentOriginText);
            return;
        }
        // Saved before searching so the next edit compares against this text.
        searchFragment.currentOriginText = searchFragment.originACTextView.getText().toString();

        if (searchFragment.currentOriginText.equals("")) {
            // Empty text hides the erase button and drops the selected origin without searching.
            searchFragment.textEraseOrigin.setVisibility(View.GONE);
            searchFragment.clearOrigin();
        } else {
            searchFragment.textEraseOrigin.setVisibility(View.VISIBLE);

            if (searchFragment.originAutocompleteSearch != null) {
                searchFragment.originAutocompleteSearch.dispose();
            }

            searchFragment.originAutocompleteSearch = searchFragment.findTextInList(searchFragment.currentOriginText, searchFragment.activity.getOriginList())
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(item -> {
                        if (item != null) {
                            searchFragment.setOrigin(item);
                        } else {
                            if (searchFragment.activity.getOriginZone() != null || searchFragment.activity.getOriginStop() != null) {
                                searchFragment.clearOrigin();
                            }
                        }
                    }, error -> {
                        // A failed search finds no match either.
                        if (searchFragment.activity.getOriginZone() != null || searchFragment.activity.getOriginStop() != null) {
                            searchFragment.clearOrigin();
                        }
                    });

        }
    }

}
