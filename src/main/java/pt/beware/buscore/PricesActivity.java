/*
 * Shows the prices of the tariff's lines, read from the shared Tariff, in one scrolling list.
 * onCreate joins each line's price list into one array and puts a placeholder Price between
 * consecutive lines. PricesAdapter draws real prices as a name and an amount, and draws
 * placeholders as the transb image. The close button finishes the screen.
 */
package pt.beware.buscore;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

import pt.beware.buscore.domain.Tariff;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.Utils;

public class PricesActivity extends BasicActivity {

	protected XMLReader xr;

	private ListView list;

	private TextView prices_message;
	private LinearLayout listLayout;
	private ImageView close_bt;

	private int lineID;
	private int lineID2;
	private int zoneStart;
	private int zoneEnd;
	private int zoneStart2;
	private int zoneEnd2;

	private SAXParser sp;
	private SAXParserFactory spf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prices_dialog);

		Tariff tariff = SharedObjects.getInstance().getTariff();

		ArrayList<Tariff.Price> priceArray = new ArrayList<Tariff.Price>();

		int size = tariff.getLinePriceSparseArray().size();

		for (int i = 0; i < size; i++) {
			priceArray.addAll(tariff.getLinePriceSparseArray().get(i).getPriceList());
			
			// Separator row between the price lists of consecutive lines
			if(i < (size - 1)) priceArray.add(new Tariff.Price(null, -1, null));
		}

		// The adapter draws the joined array, placeholders included, so list positions count
		// placeholder rows.
		PricesAdapter adapter = new PricesAdapter(this, R.layout.price_row, priceArray);

		listLayout = (LinearLayout) findViewById(R.id.list_layout);
		prices_message = (TextView) findViewById(R.id.no_prices_message);
		close_bt = (ImageView) findViewById(R.id.close_bt);

		// Closing only finishes this screen; no result is set.
		close_bt.setOnClickListener((View v) -> {
			finish();
		});

		list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
	}

	@Override
	public void onResume(){
		super.onResume();
		Utils.print("Resuming!");
	}


	private class PricesAdapter extends ArrayAdapter<Tariff.Price> {

		/**
		 * resourceID is the row layout inflated for new rows, and values is the list the rows are
		 * drawn from.
		 */
		private int resourceID;

		private Context context;

		private List<Tariff.Price> values;

		public PricesAdapter(Context context, int resource, List<Tariff.Price> objects) {
			super(context, resource, objects);

			this.context = context;
			this.resourceID = resource;
			this.values = objects;
		}

		@NonNull
		@Override
		public View getView(int position, View row, @NonNull ViewGroup parent) {
			// The inflater is fetched on every call but used only when no recycled row is given.
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if(row == null)
				row = inflater.inflate(resourceID, parent, false);

			// Even positions get the #22000000 tint and odd ones stay transparent. Placeholder
			// rows count too, so the shading carries on across line boundaries.
			row.setBackgroundColor(position % 2 == 0 ? Color.parseColor("#22000000") : Color.TRANSPARENT);

			Tariff.Price price = values.get(position);

			TextView type = (TextView) row.findViewById(R.id.type);
			TextView amount = (TextView) row.findViewById(R.id.amount);
			ImageView transb = (ImageView) row.findViewById(R.id.transb);
			
			// A row counts as a placeholder when its name is null or its amount is -1. A real
			// price with amount -1 would also show only the transb image.
			if(price.getName() == null || price.getAmount() == -1){
				type.setVisibility(View.GONE);
				amount.setVisibility(View.GONE);
				transb.setVisibility(View.VISIBLE);
			}else{
				type.setVisibility(View.VISIBLE);
				amount.setVisibility(View.VISIBLE);
				transb.setVisibility(View.GONE);
	
				type.setText(price.getName());
	
				// The amount is taken to be in hundredths. For example, 250 becomes 2.50,
				// formatted in the default locale, so it may show as 2,50€. When an alternative
				// amount is present, its text is shown as it is.
				if(price.getAlternativeAmount() == null)
					amount.setText(String.format("%.2f", price.getAmount()/100f) + "€");
				else
					amount.setText(price.getAlternativeAmount());
			}
			
			return row;
		}

		@Override
		public int getCount() {
			// The count comes from values, the same list getView reads.
			return values.size();
		}
	}
}
