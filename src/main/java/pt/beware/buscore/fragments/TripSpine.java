/*
 * Builds a vertical "spine" of a trip's stops inside a TableLayout. onCreateView loads the row
 * drawables and takes the trip from the hosting TrackingActivity, then calculateSpine appends one
 * header row per line and one row per stop, top to bottom in call order. A trip with overflow has
 * two lines: its stops come from Data by StopHour, and a linked header goes before the first stop
 * of the second line. Otherwise, stops come from the SharedObjects map by StopTime under a single
 * header. createTableRow picks each row's stick from its 1-based index and from the passedOverflow
 * flag it sets itself, so rows must be created in order.
 */
package pt.beware.buscore.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import pt.beware.buscore.R;
import pt.beware.buscore.TrackingActivity;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopHour;
import pt.beware.buscore.domain.StopTime;
import pt.beware.buscore.domain.Trip;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.profiles.BusProfile;
import pt.beware.buscore.utils.Utils;

public class TripSpine extends Fragment {

	private TableLayout table;
	private Trip trip;
	private Drawable stick_a;
	private Drawable stick_b;
	private Drawable stick_ab;
	private Drawable stick_ae;
	private Drawable stick_am;

	private Drawable flag_a;
	private Drawable flag_b;
	private Drawable timer_a;
	private Drawable timer_b;
	private LayoutAnimationController controller;
	/**
	 * Zone ids of the first stop, the last stop and the stop at 0-based index getOverflowPosition.
	 * They are set only for trips with overflow; otherwise they keep 0, 0 and -1.
	 */
	private int zone_origin;
	private int zone_destination;
	private int zone_transb=-1;
	
	/**
	 * Set once the overflow row (the last stop of the first line) has been drawn, so the row after
	 * it, the first stop of the second line, gets the begin stick.
	 */
	private boolean passedOverflow=false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		Utils.print("Creating spine fragment");
		v = inflater.inflate(R.layout.trip_spine, container, false);
		table = (TableLayout) v.findViewById(R.id.table);
		controller = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.right_animation_row);

		table.setLayoutAnimation(controller);

		// The host must be a TrackingActivity; any other host makes this cast throw
		// ClassCastException.
		trip = ((TrackingActivity) this.getActivity()).getTrip();

		stick_a = getResources().getDrawable(R.drawable.before_stick);
		stick_am = getResources().getDrawable(R.drawable.before_stick_middle);
		stick_ae = getResources().getDrawable(R.drawable.before_stick_end);
		stick_ab = getResources().getDrawable(R.drawable.before_stick_begin);

		flag_a = getResources().getDrawable(R.drawable.before_flag);
		timer_a = getResources().getDrawable(R.drawable.caixa_horario);
		
		if (trip.hasOverflow()) { // trip with overflow
			zone_origin = Data.getInstance().getStop(trip.getStopHours().get(0).getStopId()).getZoneId();
			zone_destination = Data.getInstance().getStop(trip.getStopHours().get(trip.getStopHours().size() - 1).getStopId()).getZoneId();
			// getOverflowPosition is used as a 0-based index here, so with overflow position 3
			// this reads the fourth stop, which calculateSpine draws as row 4, the first row of
			// the second line.
			zone_transb = Data.getInstance().getStop(trip.getStopHours().get(trip.getOverflowPosition()).getStopId()).getZoneId();
		}
		// Must run after the drawables are loaded, since createTableRow sets them on every row.
		calculateSpine();
		return v;
	}

	private void calculateSpine() {
		if (trip.hasOverflow()) {
			int size = trip.getStopHours().size();

			// The first line's header uses the layout without a link; only the header between the
			// two lines uses line_link_row.
			createTableLineRow2(trip.getFirstLineName(),trip.getFirstCompanyID(),trip.getFirstOperatorID());
			
			int i = 1;
			for (StopHour hour : trip.getStopHours()) {

				// i is 1-based, so the second header goes right before row overflowPosition + 1.
				// With overflow position 3 and six stops, the table is header, rows 1-3, linked
				// header, rows 4-6.
				if (i == trip.getOverflowPosition() + 1) {
					createTableLineRow(trip.getSecondLineName(),trip.getSecondCompanyID(),trip.getSecondOperatorID() );
				}

			createTableRow(Data.getInstance().getStop(hour.getStopId()), hour.getHour(), i, size, trip);

			i++;
			}
		} else {
	
			// Without a single line, the header gets an empty name, an empty company and operator
			// -1, which createTableLineRow2 turns into an empty label with no operator line.
			createTableLineRow2(trip.getSingleLine() != null ? trip.getSingleLine().getLineName() : "", trip.getSingleLine() != null ? trip.getSingleLine().getCompanyId() : "",
					trip.getSingleLine() != null ? trip.getSingleLine().getIdOperator() : -1);

			int size = trip.getStopTimes().size();

			int i = 1;
			for (StopTime stop : trip.getStopTimes()) {
				// A stop id missing from the map yields null, which createTableRow draws with an
				// empty name and the unknown-zone label.
				createTableRow(SharedObjects.getInstance().getAllStopsMap().get(stop.getStopId()), stop.getHour(), i, size, trip);
				i++;
			}
		}
	}
	
	/**
	 * Inflates one stop row, fills in zone, name, hour and order, chooses the stick drawable and
	 * appends the row to the table; index runs from 1 to total.
	 */
	private void createTableRow(Stop stop, String hour, int index, int total, Trip trip) {
		View v = new View(getActivity());
		LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = mInflater.inflate(R.layout.espinha_row, null);

		TextView zone = (TextView) v.findViewById(R.id.stop_zone);
		TextView stop_name_view = null;
		stop_name_view = (TextView) v.findViewById(R.id.stop_title);
		ImageView stick = (ImageView) v.findViewById(R.id.stick);
		ImageView flag = (ImageView) v.findViewById(R.id.flag);
		TextView order = (TextView) v.findViewById(R.id.order);
		TextView hour_view = (TextView) v.findViewById(R.id.stop_hour);
		hour_view = (TextView) v.findViewById(R.id.stop_hour);

		// The zone text shows only when the profile asks for it; a null stop gets the unknown
		// label instead of a zone lookup.
		if (zone != null) {
			if (Config.getProfile().showZoneInSpine()) {
				zone.setVisibility(View.VISIBLE);
				if (stop != null) {

					zone.setText(Data.getInstance().getOperatorZoneByID(stop.getZoneId()).toString());
				} else {
					zone.setText(Utils.capitalizeFirstLetter("Desconhecido"));
				}
			} else {
				zone.setVisibility(View.GONE);
			}
		}
		// The begin stick goes on the first stop, and on the stop after the overflow index once
		// passedOverflow is true. The end stick goes on the last stop and on the overflow index.
		if (index == 1 || (index == trip.getOverflowPosition() + 1 && passedOverflow)) {
			// top stick with a dot for the beginning
			// bottom stick normal
			stick.setBackground(stick_ab);
		} else if  (index == total || index == trip.getOverflowPosition()) {
			// Reached only when the begin test fails, so a one-stop trip gets the begin stick.
			// With overflow position 3 and total 6: rows 1 and 4 get begin, rows 3 and 6 get end,
			// and rows 2 and 5 get middle.
			stick.setBackground(stick_ae);
		} else {
			stick.setBackground(stick_am);
		}
		
		flag.setBackground(flag_a);
		
		if(stop==null){
			Log.d("", "");
		}

		
		stop_name_view.setText(stop==null?"":stop.toString());
		hour_view.setText(hour);
		hour_view.setBackground(timer_a);
		
		// The order number counts across the whole trip, so it keeps going past the second header
		// (the row after it still shows "4").
		order.setText("" + index);
		table.addView(v);
		
		// Set once the overflow row is drawn, for the first row of the second line.
		if(index == trip.getOverflowPosition()){
			// Set only after this row is added, so the overflow row itself keeps the end stick and
			// only the rows after it can get the begin stick.
			passedOverflow = true;
		}

	}

	
	
	/**
	 * Appends a header row without a link. Company "C1" with name "12" gives "C1 - 12"; only one
	 * of the two gives that value alone; neither gives "".
	 */
	private void createTableLineRow2(String name, String companyID, int operatorID) {
		View v = new View(getActivity());
		LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = mInflater.inflate(R.layout.line_no_link_row, null);
		
		if(!isEmpty(name) && !isEmpty(companyID)){
			name = companyID + " - " + name;
		}
		else if(isEmpty(name) && !isEmpty(companyID)){
			name = companyID;
		}
		else if(!isEmpty(name) && isEmpty(companyID)){
			// the name is kept as it is
		}
		else{
			name = "";
		}
		
		// A non-negative operator id adds the operator name on a second line, and -1 means none.
		// With an empty name and an empty company, the label becomes a newline followed by the
		// operator name.
		if(operatorID >=0 ){
			name = name +"\n"+ BusProfile.operatorNameWithOperatorID(operatorID);
		}
		

		
		((TextView)v.findViewById(R.id.line_name)).setText(name);
		
		table.addView(v);
		
	}
	
	/**
	 * Same label rules as createTableLineRow2, but inflates line_link_row, the header placed
	 * between the two lines of an overflow trip.
	 */
	private void createTableLineRow(String name, String companyID, int operatorID) {
		View v;
		LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = mInflater.inflate(R.layout.line_link_row, null);

		
		if(!isEmpty(name) && !isEmpty(companyID)){
			name = companyID + " - " + name;
		}
		else if(isEmpty(name) && !isEmpty(companyID)){
			name = companyID;
		}
		else if(!isEmpty(name) && isEmpty(companyID)){
			// the name is kept as it is
		}
		else{
			name = "";
		}
		
		if(operatorID >=0 ){
			name = name +"\n"+ BusProfile.operatorNameWithOperatorID(operatorID);
		}
		
		((TextView)v.findViewById(R.id.line_name)).setText(name);
		
		table.addView(v);
		
	}
	
	/**
	 * Treats null and "" alike; a string of spaces counts as not empty.
	 */
	private boolean isEmpty(String prop) {
		return prop == null ||prop.equals("");
	}
}
