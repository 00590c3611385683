/*
 * Shows tariff prices from the shared Tariff for one or several tariff combinations, in a single
 * fragment container. With more than one combination it opens on PricesODListFragment. Picking a
 * combination calls changeToPriceList, which stores that combination's prices in priceList and
 * swaps in a new PriceListFragment with the back button shown. With a single combination its
 * prices are loaded at once and shown directly.
 */
package pt.beware.buscore;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

import pt.beware.buscore.domain.Tariff;
import pt.beware.buscore.fragments.PriceListFragment;
import pt.beware.buscore.fragments.PricesODListFragment;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.Utils;

public class PricesMultipleODActivity extends BasicActivity {

	private static int ERROR_TIMEOUT = 3000;
	
	private ListView list;

	private ImageView close_bt;
	private ImageView back_bt;
	
	private PriceListFragment priceListFragment;
	private PricesODListFragment pricesODListFragment;
	
	private Fragment activeFragment;
	
	private List<Tariff.Price> priceList;
	private List<Tariff.Combination> tariffCombinationList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prices_multiple_od);

		close_bt = (ImageView) findViewById(R.id.close_bt);
		close_bt.setOnClickListener((View v) -> {
			finish();
		});
		
		back_bt = (ImageView) findViewById(R.id.back_bt);
		back_bt.setOnClickListener((View v) -> {
			// Back swaps in the combination list object made in onCreate. That object exists only
			// when there were several combinations, and the button stays hidden until
			// changeToPriceList shows it.
			activeFragment = pricesODListFragment;
			
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	        transaction.replace(R.id.fragment_container, activeFragment);
	        
	        transaction.commit();
		});
		back_bt.setVisibility(View.GONE);
		
		list = (ListView) findViewById(R.id.list);

		tariffCombinationList = SharedObjects.getInstance().getTariff().getCombinationList();
		
		// Example: with one combination, entry 0's prices go into priceList and the price list
		// fragment is shown first. With three, the combination list is shown first.
		if(tariffCombinationList.size() > 1){
			pricesODListFragment = new PricesODListFragment();
			activeFragment = pricesODListFragment;
		}else{
			// priceList is set before the fragment is created, so getPriceList() already returns
			// these prices when the fragment is committed.
			priceList = tariffCombinationList.get(0).getPriceList();
			
			priceListFragment = new PriceListFragment();
			activeFragment = priceListFragment;
		}
		
		
		// The fragment chosen above takes the place of any fragment already in fragment_container.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, activeFragment);
        	
        transaction.commit();	
	}

	@Override
	public void onResume(){
		super.onResume();
		Utils.print("Resuming!");
	}
	
	public List<Tariff.Combination> getTariffCombinationList() {
		return tariffCombinationList;
	}
	
	/**
	 * This returns the prices of the combination chosen last. With several combinations it stays
	 * null until changeToPriceList runs.
	 */
	public List<Tariff.Price> getPriceList() {
		return priceList;
	}
	
	public void changeToPriceList(int position){
		// position indexes tariffCombinationList. Each call builds a new PriceListFragment rather
		// than reusing the previous one.
		priceList = tariffCombinationList.get(position).getPriceList();
		
		priceListFragment = new PriceListFragment();
		activeFragment = priceListFragment;
		
		showBackButton();
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, activeFragment);
        
        transaction.commit();	
	}

	public void showBackButton(){
		back_bt.setVisibility(View.VISIBLE);
	}
	
	public void hideBackButton(){
		back_bt.setVisibility(View.GONE);
	}
}
