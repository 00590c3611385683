/*
 * Connects the SearchFragment's view fields to the widgets of an inflated layout and later
 * disconnects them, in the form Butter Knife's Unbinder expects. The constructor looks up each
 * widget by id in the source view and assigns it to the matching fragment field. Unbind nulls the
 * same fields so the fragment stops holding the views. The binding must be created after the
 * layout is inflated and unbound at most once.
 */
package pt.beware.buscore.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import pt.beware.buscore.R;

public class SearchFragment_ViewBinding implements Unbinder {

    /**
     * Held only between binding and unbind; null afterwards marks the binding as cleared.
     */
    private SearchFragment target;

    @UiThread
    public SearchFragment_ViewBinding(SearchFragment target, View source) {
        this.target = target;

        // Each lookup throws an exception naming the field if the id is missing from the layout or
        // the widget has another type, so a layout change shows up here rather than as a null
        // later.
        target.textReturnDate = Utils.findRequiredViewAsType(source, R.id.return_date_text, "field 'textReturnDate'", TextView.class);
        target.returnDateImage = Utils.findRequiredViewAsType(source, R.id.return_date_picker, "field 'returnDateImage'", ImageView.class);
        target.textEraseLine = Utils.findRequiredViewAsType(source, R.id.erase_line, "field 'textEraseLine'", TextView.class);
        target.textEraseOrigin = Utils.findRequiredViewAsType(source, R.id.erase_origin, "field 'textEraseOrigin'", TextView.class);
        target.textEraseDestination = Utils.findRequiredViewAsType(source, R.id.erase_destination, "field 'textEraseDestination'", TextView.class);
        target.lineACTextView = Utils.findRequiredViewAsType(source, R.id.line_et, "field 'lineACTextView'", AutoCompleteTextView.class);
        target.originACTextView = Utils.findRequiredViewAsType(source, R.id.origin_et, "field 'originACTextView'", AutoCompleteTextView.class);
        target.destinationACTextView = Utils.findRequiredViewAsType(source, R.id.destination_et, "field 'destinationACTextView'", AutoCompleteTextView.class);
        target.originFilterButton = Utils.findRequiredViewAsType(source, R.id.origin_filter_button, "field 'originFilterButton'", ImageView.class);
        target.destinationFilterButton = Utils.findRequiredViewAsType(source, R.id.destination_filter_button, "field 'destinationFilterButton'", ImageView.class);
        target.nearOriginImage = Utils.findRequiredViewAsType(source, R.id.near_origin_bt, "field 'nearOriginImage'", ImageView.class);
        target.nearDestinationImage = Utils.findRequiredViewAsType(source, R.id.near_destination_bt, "field 'nearDestinationImage'", ImageView.class);
        target.directOnlyCheckBox = Utils.findRequiredViewAsType(source, R.id.direct_cb, "field 'directOnlyCheckBox'", CheckBox.class);
        target.searchSchedulesButton = Utils.findRequiredViewAsType(source, R.id.search_bt, "field 'searchSchedulesButton'", Button.class);
        target.nextStopsButton = Utils.findRequiredViewAsType(source, R.id.next_stops_bt, "field 'nextStopsButton'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SearchFragment target = this.target;
        // A second call throws instead of silently nulling the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields so the binder itself drops its reference to the fragment.
        this.target = null;

        // The field list mirrors the constructor, so a widget added there needs a matching line
        // here.
        target.textReturnDate = null;
        target.returnDateImage = null;
        target.textEraseLine = null;
        target.textEraseOrigin = null;
        target.textEraseDestination = null;
        target.lineACTextView = null;
        target.originACTextView = null;
        target.destinationACTextView = null;
        target.originFilterButton = null;
        target.destinationFilterButton = null;
        target.nearOriginImage = null;
        target.nearDestinationImage = null;
        target.directOnlyCheckBox = null;
        target.searchSchedulesButton = null;
        target.nextStopsButton = null;
    }
}
