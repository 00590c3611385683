/*
 * Builds a table of stop rows for the current direction of the line held by LineActivity, one row
 * per stop with its order number, a connector image and optionally its zone. calculateSpine fills
 * the table when the view is created and again whenever a going/return tab switches the activity's
 * direction. Tapping any row but the last either starts a schedule search from that stop to the
 * line's last stop, when the activity came from a search, or opens NextStopsActivity for that stop
 * and line.
 */
package pt.beware.buscore.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import pt.beware.buscore.LineActivity;
import pt.beware.buscore.NextStopsActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.SharedObjects;

/**
 * Table containing stops and links.
 */
public class LineSpine extends Fragment {
	/**
	 * Connector and flag drawables are loaded once in onCreateView and shared by every row.
	 */
	private Drawable stick_a;
	private Drawable stick_am;
	private Drawable stick_ae;
	private Drawable stick_ab;
	private Drawable stick_b;
	private Drawable flag_a;
	private Drawable timer_a;
	private Drawable flag_b;
	private Drawable timer_b;
	private TableLayout table;
	private LayoutAnimationController controller;
	private LinearLayout layoutTabsGoingReturn;
	private LinearLayout tabGoing;
	private LinearLayout tabReturn;
	private LineActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_line_spine, container, false);

		layoutTabsGoingReturn = (LinearLayout) v.findViewById(R.id.tabs_ida_volta);

		stick_a = this.getResources().getDrawable(R.drawable.before_stick);
		stick_am = this.getResources().getDrawable(R.drawable.before_stick_middle);
		stick_ae = this.getResources().getDrawable(R.drawable.before_stick_end);
		stick_ab = this.getResources().getDrawable(R.drawable.before_stick_begin);
		flag_a = this.getResources().getDrawable(R.drawable.before_flag);
		timer_a = this.getResources().getDrawable(R.drawable.caixa_horario);

		table = (TableLayout) v.findViewById(R.id.table);
		// The layout animation makes rows slide in as they are added to the table.
		controller = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.right_animation_row);
		table.setLayoutAnimation(controller);

		tabGoing = (LinearLayout) v.findViewById(R.id.tab_going);
		tabGoing.setOnClickListener(v1 -> switchToReturn(false));

		tabReturn = (LinearLayout) v.findViewById(R.id.tab_return);
		tabReturn.setOnClickListener(v12 -> switchToReturn(true));

		activity = (LineActivity) getActivity();

		if (activity == null)
			return null;

		if (activity.isSingleTrip) {
			layoutTabsGoingReturn.setVisibility(View.GONE);
		} else {

			tabGoing.setSelected(!activity.isReturn());
			tabReturn.setSelected(activity.isReturn());
		}

		// The spine is built right away, so the activity's stop list must already be available
		// when the view is created.
		calculateSpine();
		return v;
	}

	/**
	 * Calculates the spine.
	 */
	private void calculateSpine() {
		LineActivity activity = (LineActivity) getActivity();
		// Stops are read from the activity on each call, so after a direction switch the list for
		// the new direction is used.
		List<Stop> stops = activity.getLineStops();

		int totalStops = stops.size();

		int pos = 1;

		// Rows are removed first because every row is rebuilt; without this a direction switch
		// would append to the old rows.
		table.removeAllViews();

		for (Stop stop : stops) {
			// Each row shows the shared map's entry for the stop id rather than the list item, so
			// zone data comes from that entry.
			Stop enrichedStop = SharedObjects.getInstance().getAllStopsMap().get(stop.getId());

			createTableRow(enrichedStop, pos, totalStops);

			pos++;
		}
	}

	private void switchToReturn(boolean isReturn) {
		activity.switchToReturnTrip(isReturn);
		tabGoing.setSelected(!isReturn);
		tabReturn.setSelected(isReturn);
		calculateSpine();
	}

	/**
	 * Creates a row to add to the spine table.
	 * 
	 * @param stop
	 *            the stop which the row displays.
	 * @param pos
	 *            the stop position in the line.
	 * @param maxSize
	 *            the line size.
	 */
	private void createTableRow(Stop stop, final int pos, final int maxSize) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		TextView tvOrder;
		ImageView stick;
		ImageView flag;
		TextView tv_stopName;
		TextView tvhours;
		TextView tvZone;
		View v = inflater.inflate(R.layout.espinha_row, null);

		tv_stopName = (TextView) v.findViewById(R.id.stop_title);
		stick = (ImageView) v.findViewById(R.id.stick);
		flag = (ImageView) v.findViewById(R.id.flag);
		tvOrder = (TextView) v.findViewById(R.id.order);
		tvhours = (TextView) v.findViewById(R.id.stop_hour);
		tvhours.setVisibility(View.GONE);
		tvZone = (TextView) v.findViewById(R.id.stop_zone);


		if (Config.getProfile().showZoneInSpine()) {
			tvZone.setVisibility(View.VISIBLE);
			tvZone.setText(SharedObjects.getInstance().getAllZonesMap().get(stop.getZone().getId()).getName());
		} else {

			tvZone.setVisibility(View.GONE);
		}

		// With 5 stops, row 1 gets the begin connector, row 5 the end, and rows 2 to 4 the middle;
		// a line with a single stop gets the begin connector because position 1 is checked first.
		if (pos == 1)
			stick.setBackground(stick_ab);
		else if (pos == maxSize)
			stick.setBackground(stick_ae);
		else
			stick.setBackground(stick_am);

		flag.setBackground(flag_a);
		tv_stopName.setText(stop.toString());
		tvOrder.setText(pos + "");

		v.setOnClickListener(view -> {

			// The last stop has no onward trip, so tapping it only shows a notice.
			if (pos == maxSize) {
				Toast.makeText(getActivity(), R.string.line_spine_last_stop, Toast.LENGTH_LONG).show();
			} else {
				// The row is made unclickable while the tap is handled and clickable again within
				// the same call.
				v.setClickable(false);
				if (((LineActivity) getActivity()).isFromSearch()) {
					List<Stop> stops = ((LineActivity) getActivity()).getLineStops();
					((LineActivity) getActivity()).setOriginZone(stop);
					((LineActivity) getActivity()).setDestinationZone(stops.get(stops.size() - 1));
					((LineActivity) getActivity()).startGetSchedulesTask();
				} else {
					Intent i = new Intent(getActivity(), NextStopsActivity.class);
					i.putExtra(NextStopsActivity.ORIGIN_STOP, stop);

					String lineCode = ((LineActivity) getActivity()).getLine().getCompanyId();
					// Profiles without alphanumeric line codes keep only digits and dots in the
					// code sent to NextStopsActivity.
					if (!Config.getProfile().hasAlphanumericLinecode())
						lineCode = lineCode.replaceAll("[^\\d.]", "");
					i.putExtra(NextStopsActivity.LINE_CODE, lineCode);
					i.putExtra(NextStopsActivity.LINE_IS_GOING, !activity.isReturn());
					startActivity(i);
				}
				v.setClickable(true);
			}
		});

		table.addView(v);
	}
}
