/*
 * Shows a mixed list of operator zones, stops and a plain-Object header entry for autocomplete,
 * with a row layout for each kind. The given list becomes both the visible list and the full list,
 * so filtering starts from the same items. The filter here only swaps in the results and does not
 * re-add the header entry.
 */
package pt.beware.buscore.misc;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pt.beware.buscore.R;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.utils.Utils;

public class ExpandedOperatorZoneAdapter<T> extends HRArrayAdapter {

	private OperatorZoneArrayFilter mFilter;
	private int operatorZoneExpandedId = -1;
	public ExpandedOperatorZoneAdapter(AppCompatActivity context, List<Object> values) {
		super(context, R.id.text, values);
		setmOriginalValues(values);
	}

	@Override
	public HRArrayAdapter.HRArrayFilter getFilter() {

		Utils.print("ExpandedOperatorZoneAdapter - getFilter");
		if (mFilter == null) {
			mFilter = new OperatorZoneArrayFilter();
		}
		return mFilter;
	}

	private class OperatorZoneArrayFilter extends HRArrayAdapter.HRArrayFilter {
		@Override
		protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
			setmObjects((List) results.values);
			Utils.print("ExpandedOperatorZoneAdapter - OperatorZoneArrayFilter - publishResults");
			// A zero count invalidates the list instead of refreshing it.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

	/**
	 * Inflates a fresh row on every call without reusing convertView. Zones get the show-stops
	 * layout with its image hidden, stops the subitem layout and a plain Object the header; any
	 * other type gets the show-stops layout with nothing filled in.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		v = getLayoutInflater().inflate(R.layout.item_autocomplete_show_stops, parent, false);

		if (getItem(position) instanceof OperatorZone) {

			TextView tv = (TextView) v.findViewById(R.id.text);
			ImageView img = (ImageView) v.findViewById(R.id.image_show_stops);

			OperatorZone oz = (OperatorZone) getItem(position);

			 img.setVisibility(View.GONE);

			tv.setText(oz.toString());
		
		} else if (getItem(position) instanceof Stop) {
			Stop stop = (Stop) getItem(position);
			v.setVisibility(View.VISIBLE);

			v = getLayoutInflater().inflate(R.layout.item_autocomplete_subitem, parent, false);
			TextView tv_item = (TextView) v.findViewById(R.id.text);

			tv_item.setText(getItem(position).toString());
			
		} else if (getItem(position).getClass().equals(Object.class)) {

			return getLayoutInflater().inflate(R.layout.autocomplete_header, parent, false);
		}
		return v;

	}

}
