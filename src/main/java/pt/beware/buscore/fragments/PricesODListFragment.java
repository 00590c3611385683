/*
 * Lists the origin and destination names of the tariff combinations held by the hosting
 * PricesMultipleODActivity. Tapping a row asks the activity to show the price list for that row's
 * position. Each time the list resumes, the activity hides its back button.
 */
package pt.beware.buscore.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import pt.beware.buscore.PricesMultipleODActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.domain.Tariff;

public class PricesODListFragment extends Fragment {
    /**
     * Host activity, set in onCreateView and used by the row click handler and by onResume.
     */
    private PricesMultipleODActivity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_prices_od_list, container, false);

        ListView priceList = mainView.findViewById(R.id.list);
        activity = (PricesMultipleODActivity) getActivity();

        // Without a host the fragment returns no view, and activity stays null.
        if (activity == null) return null;
        //noinspection ConstantConditions
        PricesODAdapter combinationsAdapter = new PricesODAdapter(activity,
                R.layout.item_price_od, activity.getTariffCombinationList());
        priceList.setAdapter(combinationsAdapter);

        return mainView;
    }

    @Override
    public void onResume() {
        // Runs before the superclass call, on every return of this list to the foreground.
        activity.hideBackButton();
        super.onResume();
    }

    private class PricesODAdapter extends ArrayAdapter<Tariff.Combination> {

        private int resourceID;
        private Context context;
        private List<Tariff.Combination> values;

        public PricesODAdapter(Context context, int resourceId, List<Tariff.Combination> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceID = resourceId;
            this.values = values;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (rowView == null) {
                rowView = inflater.inflate(resourceID, parent, false);
            }

            // position indexes the activity's combination list, the same list this adapter shows,
            // so the click below reports the index of the combination in this row.
            Tariff.Combination combination = values.get(position);

            TextView origin = (TextView) rowView.findViewById(R.id.text_origin);
            TextView destination = (TextView) rowView.findViewById(R.id.text_destination);

            origin.setText(combination.getOriginName());
            destination.setText(combination.getDestinationName());

            rowView.setOnClickListener(view -> activity.changeToPriceList(position));

            return rowView;
        }

        @Override
        public int getCount() {
            // Counts the list given to the constructor.
            return this.values.size();
        }
    }
}
