// Stand-in for the SlideExpandableListView library's SlideExpandableListAdapter (not served): wraps a list
// adapter; in each row a click on the toggle view opens or closes the row's expandable view, and opening
// one row closes the row opened before.
package com.tjerkw.slideexpandable.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

public class SlideExpandableListAdapter implements WrapperListAdapter {

    private final ListAdapter wrapped;
    private final int toggleButtonId;
    private final int expandableViewId;
    private int openPosition = -1;
    private View openView;

    public SlideExpandableListAdapter(ListAdapter wrapped, int toggleButtonId, int expandableViewId) {
        this.wrapped = wrapped;
        this.toggleButtonId = toggleButtonId;
        this.expandableViewId = expandableViewId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = wrapped.getView(position, convertView, parent);
        View toggle = row.findViewById(toggleButtonId);
        View expandable = row.findViewById(expandableViewId);
        if (toggle == null || expandable == null) return row;
        boolean open = position == openPosition;
        // The expandable view is shown or hidden at once here, whereas the real library animates
        // it sliding open and closed.
        expandable.setVisibility(open ? View.VISIBLE : View.GONE);
        if (open) openView = expandable;
        else if (openView == expandable) openView = null; // a recycled row now shows another position
        toggle.setOnClickListener(v -> {
            if (openPosition == position) {
                expandable.setVisibility(View.GONE);
                openPosition = -1;
                openView = null;
            } else {
                if (openView != null) openView.setVisibility(View.GONE);
                expandable.setVisibility(View.VISIBLE);
                openPosition = position;
                openView = expandable;
            }
        });
        return row;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    @Override
    public int getCount() {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return wrapped.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        wrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        wrapped.unregisterDataSetObserver(observer);
    }
}
