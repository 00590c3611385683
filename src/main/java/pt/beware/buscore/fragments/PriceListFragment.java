/*
 * Lists the prices that the hosting PricesMultipleODActivity returns from getPriceList, one row
 * per Tariff.Price, with alternate rows shaded. A row that marks a transfer shows an icon in place
 * of its name and amount.
 */
package pt.beware.buscore.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import pt.beware.buscore.PricesMultipleODActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.domain.Tariff;

public class PriceListFragment extends Fragment {

    private ListView priceList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_list, container, false);
        priceList = mainView.findViewById(R.id.list);

        // The host must be a PricesMultipleODActivity, since the cast fails for any other
        // activity.
        PricesAdapter pricesAdapter = new PricesAdapter(getActivity(), R.layout.price_row,
                ((PricesMultipleODActivity)getActivity()).getPriceList());
        priceList.setAdapter(pricesAdapter);

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds each Tariff.Price to a price_row view, inflating a row only when the list has none to
     * recycle.
     */
    private class PricesAdapter extends ArrayAdapter<Tariff.Price> {

        private int resourceID;
        private Context context;
        private List<Tariff.Price> values;

        public PricesAdapter(Context context, int resourceId, List<Tariff.Price> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceID = resourceId;
            this.values = values;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View rowView = convertView;

            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (rowView == null) {
                rowView = inflater.inflate(resourceID, parent, false);
            }

            // Even positions get a translucent black tint and odd ones none; the colour is set on
            // every bind because a recycled row keeps the colour it had.
            rowView.setBackgroundColor(position % 2 == 0 ? Color.parseColor("#22000000") : Color.TRANSPARENT);

            Tariff.Price priceRow = values.get(position);

            TextView type = (TextView) rowView.findViewById(R.id.type);
            TextView amount = (TextView) rowView.findViewById(R.id.amount);
            ImageView transb = (ImageView) rowView.findViewById(R.id.transb);

            type.setText(priceRow.getName());
            // Amounts are stored in cents and shown in euros. Example: 150 becomes "1.50€". The
            // number follows the default locale, so the decimal separator may be a comma. An
            // alternative amount is shown instead, as PricesActivity shows it.
            amount.setText(priceRow.getAlternativeAmount() != null ? priceRow.getAlternativeAmount() : String.format("%.2f", priceRow.getAmount()/100.0f) + "\u20ac");

            // A row with no name, an empty name or an amount of -1 is a transfer marker (as in
            // PricesActivity): the transb icon shows in place of the name and price.
            if (priceRow.getName() != null && !priceRow.getName().equals("") && priceRow.getAmount() != -1) { //VISIBLE
                type.setVisibility(View.VISIBLE);
                amount.setVisibility(View.VISIBLE);
                transb.setVisibility(View.GONE);
            } else { //GONE
                type.setVisibility(View.GONE);
                amount.setVisibility(View.GONE);
                transb.setVisibility(View.VISIBLE);
            }

            return rowView;
        }

        @Override
        public int getCount() {
            // Counts the list given to the constructor.
            return this.values.size();
        }
    }
}
