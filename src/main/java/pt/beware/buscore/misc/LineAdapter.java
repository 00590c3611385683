/*
 * Shows transit lines in a list grouped by company, inserting the company id as a header row
 * before each run of lines that share it. The constructor and the filter both rebuild the
 * displayed rows through getAdapterLineList, so headers stay correct after filtering. getView
 * picks a layout by row type: Line rows use lineNameRes, String header rows use lineCodeRes.
 */
package pt.beware.buscore.misc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.domain.Line;
import pt.beware.buscore.utils.Utils;

public class LineAdapter<T> extends HRArrayAdapter {

    /**
     * The TextView id looked up in both row layouts; it is also the resource passed to the
     * superclass.
     */
    private int textViewResource;
    private int lineNameRes;
    private int lineCodeRes;

    private LineArrayFilter mFilter;

    public LineAdapter(Context context, int lineNameRes, int lineCodeRes, int resource, List<Line> lines) {
        super(context, resource, lines);
        this.lineNameRes = lineNameRes;
        this.lineCodeRes = lineCodeRes;
        this.textViewResource = resource;

        setmOriginalValues(lines);
        setmObjects(getAdapterLineList(lines));
    }

    /**
     * Only neighbouring lines are compared, so lines [A(c1), B(c1), C(c2)] become [c1, A, B, c2,
     * C], but an ungrouped [A(c1), C(c2), B(c1)] repeats the c1 header.
     */
    private List<T> getAdapterLineList(List<Line> lines) {
        List<T> sorted_l = new ArrayList<T>();
        for (int idx = 0; idx < lines.size(); idx++) {
            Line l = lines.get(idx);
            if (idx > 0) {
                Line p = lines.get(idx - 1);
                if (!p.getCompanyId().equals(l.getCompanyId())) {
                    sorted_l.add((T) l.getCompanyId());
                }
            } else {
                sorted_l.add((T) l.getCompanyId());
            }
            sorted_l.add((T) l);
        }
        return sorted_l;
    }

    @Override
    public HRArrayAdapter.HRArrayFilter getFilter() {
        if (mFilter == null) {
            mFilter = new LineArrayFilter();
        }
        return mFilter;
    }

    private class LineArrayFilter extends HRArrayAdapter.HRArrayFilter {

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Rebuilds headers from the filtered lines; an empty result invalidates the list
            // instead of refreshing it.
            setmObjects(getAdapterLineList((List<Line>) results.values));
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        view = getLayoutInflater().inflate(lineNameRes, parent, false);

        if (getItem(position) instanceof Line) {
            TextView t = (TextView) view.findViewById(textViewResource);
            t.setText(Utils.capitalizeFirstLetter(((Line) getItem(position)).getName()));
        } else if (getItem(position) instanceof String) {
            view = getLayoutInflater().inflate(lineCodeRes, parent, false);
            TextView t = (TextView) view.findViewById(textViewResource);
            t.setText(Utils.capitalizeFirstLetter(getItem(position).toString()));
            // Clears the click listener on header text.
            t.setOnClickListener(null);
        }
        return view;
    }
}
