/*
 * Builds a vertical timeline of a trip's stops, with one table row per stop in trip order. Each
 * row shows the stop's order number, name and scheduled hour, optionally its zone, and a
 * connecting stick image chosen by position. The stop list comes from the hosting SingleLineTrip
 * activity, and each stop is resolved through the shared stops map. Tapping a row opens
 * NextStopsActivity for that stop, and the table animates its rows in with a layout animation.
 */
package pt.beware.buscore.fragments;

import android.content.Context;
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
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.beware.buscore.NextStopsActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.SingleLineTrip;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopTime;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.Utils;

public class SingleLineTripSpine extends Fragment {

    private TableLayout table;
    private Drawable stick_a, stick_ab, stick_ae, stick_am, stick_b, flag_a, flag_b, timer_a, timer_b;
    private ArrayList<StopTime> points;
    private LayoutAnimationController controller;
    private int zone_transb = -1;
    private boolean passedOverflow = false;
    private int originZoneId, destinationZoneId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.print("Creating spine fragment");
        View v = inflater.inflate(R.layout.trip_spine, container, false);
        table = (TableLayout) v.findViewById(R.id.table);
        controller = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.right_animation_row);
        table.setLayoutAnimation(controller);
        // The activity's list must hold at least one stop, since the first and last entries are
        // read below.
        points = ((SingleLineTrip) getActivity()).getStops();

        stick_a = getResources().getDrawable(R.drawable.before_stick);
        stick_am = getResources().getDrawable(R.drawable.before_stick_middle);
        stick_ae = getResources().getDrawable(R.drawable.before_stick_end);
        stick_ab = getResources().getDrawable(R.drawable.before_stick_begin);
        flag_a = getResources().getDrawable(R.drawable.before_flag);

        timer_a = getResources().getDrawable(R.drawable.caixa_horario);

        StopTime firstStop = points.get(0);
        StopTime lastStop = points.get(points.size()-1);

        // The zone ids of the first and last stops.
        originZoneId = SharedObjects.getInstance().getAllStopsMap().get(firstStop.getStopId()).getZone().getId();
        destinationZoneId = SharedObjects.getInstance().getAllStopsMap().get(lastStop.getStopId()).getZone().getId();

        // Rows are added synchronously here, before the view is returned.
        calculateSpine();
        return v;
    }

    private void calculateSpine() {
        // count is the 1-based order passed to each row, and last equals the list size so the
        // final row can be recognised.
        int count = 1;
        int last = points.size();

        for (StopTime time : points) {
            Stop s = SharedObjects.getInstance().getAllStopsMap().get(time.getStopId());
            createTableRow(s, time.getHour(), count, last);
            count++;
        }

    }


    /**
     * order is the stop's 1-based position and size the total number of stops; together they
     * decide which stick drawable the row gets.
     */
    private void createTableRow(final Stop stop, final String time, final int order, final int size) {

        View v = new View(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.espinha_row, null);

        TextView title = (TextView) v.findViewById(R.id.stop_title);
        TextView zone = (TextView) v.findViewById(R.id.stop_zone);
        ImageView stick = (ImageView) v.findViewById(R.id.stick);
        ImageView flag = (ImageView) v.findViewById(R.id.flag);
        TextView orderCircle = (TextView) v.findViewById(R.id.order);
        TextView hour = (TextView) v.findViewById(R.id.stop_hour);

        Utils.print("Showing stop #" + order + ": " + stop.getName());

        if (zone != null) {
            // The zone label appears only when the active profile asks for it; otherwise the view
            // is hidden, not just left empty.
            if (Config.getProfile().showZoneInSpine()) {
                zone.setVisibility(View.VISIBLE);
                if (stop != null) {
                    zone.setText(SharedObjects.getInstance().getAllZonesMap().get(stop.getZone().getId()).toString());
                } else {
                    zone.setText(Utils.capitalizeFirstLetter("Desconhecido"));
                }

            } else {
                zone.setVisibility(View.GONE);
            }

        }

        // The first row gets the beginning stick, the row where order equals size gets the end
        // stick, and all others get the middle one. A one-stop trip matches the first case, so it
        // shows the beginning stick.
        if (order == 1) {
            stick.setBackground(stick_ab);
        } else if (order == size) {
            stick.setBackground(stick_ae);
        } else {
            stick.setBackground(stick_am);
        }
        flag.setBackground(flag_a);

        title.setText(stop.toString());
        hour.setText(time);

        hour.setBackground(timer_a);

        orderCircle.setText(order + "");

        // The stop is passed as an extra under the ORIGIN_STOP key of NextStopsActivity.
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent in = new Intent(getActivity(), NextStopsActivity.class);
                in.putExtra(NextStopsActivity.ORIGIN_STOP, stop);
                startActivity(in);
            }
        });

        // Rows are appended, so the order of calls fixes the order on screen.
        table.addView(v);
    }

    /**
     * Appends a row from the line_link_row layout whose text is toward, a dash, then line;
     * createTableLineRow2 does the same with line_no_link_row.
     */
    private void createTableLineRow(String line, String toward) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.line_link_row, null);

        TextView line_name = (TextView) v.findViewById(R.id.line_name);

        line_name.setText(toward + " - " + line);
        table.addView(v);
    }

    private void createTableLineRow2(String line, String toward) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.line_no_link_row, null);

        TextView line_name = (TextView) v.findViewById(R.id.line_name);

        line_name.setText(toward + " - " + line);
        table.addView(v);
    }

}
