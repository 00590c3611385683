/*
 * Lists the stops offered by StopChooserActivity, or instead the distinct operator zones of those
 * stops when the profile asks for zones in lists, and hands a tapped entry back through
 * itemSelected. refresh fills the list when the view is created and can be run again by others
 * through the static weak instance. Distances are shown only when the "show_distance" argument is
 * true and stops, not zones, are listed.
 */
package pt.beware.buscore.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.R;
import pt.beware.buscore.StopChooserActivity;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.utils.Utils;

public class NearListFragment extends Fragment {
	private int lastNum = 0;
	private Stop[] places;
	private ProgressBar loading_bar;
	private TextView info_txt;
	private ListView list;
	/**
	 * A static weak handle lets others reach the visible instance to call refresh(). It is cleared
	 * in onStop and set again in onStart, so callers must check it for null.
	 */
	public static WeakReference<NearListFragment> instance;
	private boolean showDistance;

	public NearListFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.near_list, container, false);

		list = (ListView)view.findViewById(R.id.list);
		loading_bar = (ProgressBar)view.findViewById(R.id.prog);
		info_txt = (TextView)view.findViewById(R.id.info);
		instance = new WeakReference<>(this);

		// Read once per view creation, so the fragment must be created with arguments holding this
		// flag.
		showDistance = this.getArguments().getBoolean("show_distance");

		refresh();

		return view;
	}

	public void refresh() {
		Utils.print("Refreshing list!");
		List<Stop> locals = ((StopChooserActivity)getActivity()).getStops();
		ListAdapter<?> adapter;

		// With a null or empty stop list nothing changes, so the progress bar and info text stay
		// as they were.
		if (locals != null && locals.size() > 0) {
			if (Config.getProfile().showOperatorZoneInList()) {
				// Zones are de-duplicated by id with a sparse array while the list keeps them in
				// the order their first stop appears.
				SparseArray<OperatorZone> zonesArray = new SparseArray<>();
				List<OperatorZone> zones = new ArrayList<>();
				for (Stop s : locals) {
					if (zonesArray.get(s.getZoneId()) == null) {
						OperatorZone zone = Data.getInstance().getOperatorZoneByID(s.getZoneId());
						zonesArray.put(zone.getId(), zone);
						zones.add(zone);

					}
				}
				adapter = new ListAdapter<>(getActivity(), R.layout.near_list_item, zones);
			} else {
				adapter = new ListAdapter<>(getActivity(), R.layout.near_list_item, locals);
			}
			info_txt.setVisibility(View.GONE);
			loading_bar.setVisibility(View.GONE);
			list.setAdapter(adapter);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		instance = new WeakReference<>(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		instance = null;
	}

	/**
	 * Generic so the same adapter shows either stops or zones; each item's toString supplies the
	 * label.
	 */
	public class ListAdapter<T> extends ArrayAdapter<T> {
		int layoutResourceId;
		Context context;
		List<T> list;

		public ListAdapter(Context context, int layoutResourceId, List<T> list) {
			super(context, layoutResourceId, list);
			this.layoutResourceId = layoutResourceId;
			this.context  = context;
			this.list = list;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled rows are reused, so every field they show is set again on each bind.
				convertView = getActivity().getLayoutInflater().inflate(layoutResourceId, parent, false);
			}

			final TextView tv = (TextView)convertView.findViewById(R.id.stop_name);
			final String name = list.get(position).toString();

			// Distances exist only on stops, so they are shown only when stops, not zones, are
			// listed.
			if (showDistance) {
				if (!Config.getProfile().showOperatorZoneInList()) {
					final RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.line_separator);
					rl.setVisibility(View.VISIBLE);

					//seta a distância
					final TextView distEdit = (TextView) convertView.findViewById(R.id.stop_distance);

					double dist = ((Stop) list.get(position)).getDistance();

					DecimalFormat df = null;
					String metric = "";

					// Above 1000 m the value is shown in kilometres with one decimal, e.g. 1534
					// becomes "1.5Km"; otherwise whole metres, e.g. 245.6 becomes "246m" and
					// exactly 1000 stays "1000m".
					if (dist > 1000) {
						df = new DecimalFormat("##.#");
						metric = "Km";
						dist = dist / 1000;
					} else {
						df = new DecimalFormat("###");
						metric = "m";
					}

					distEdit.setText(String.valueOf(df.format(dist)) + metric);
				}
			}

			tv.setText(name);

			// The listener is set on each bind so a recycled row reports the item now at its
			// position.
			convertView.setOnClickListener(v -> {
				((StopChooserActivity)getActivity()).itemSelected(list.get(position));
					});

			return convertView;
		}
	}
}
