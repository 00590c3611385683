/*
 * Shows every stop held in SharedObjects as a list that can be searched and opened. allStops is a
 * fixed copy used as the source for filtering, and myStops is the subset the adapter currently
 * shows. Choosing the search action attaches a TextWatcher to its EditText, so every text change
 * runs the adapter's Filter. The Filter rebuilds myStops from allStops and calls
 * notifyDataSetChanged. Tapping a row opens NextStopsActivity for that stop.
 */
package pt.beware.buscore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.Utils;

public class StopList extends BasicActivity {
	
	private List<Stop> allStops;
	private List<Stop> myStops;
	private ListView list;
	private EditText search;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_list);
		
		list = (ListView)findViewById(R.id.list);
		// Copies the shared list, so filtering never changes it. Both lists start equal, so the
		// first view shows every stop.
		allStops = new ArrayList<Stop>(SharedObjects.getInstance().getAllStops());
		myStops = new ArrayList<Stop>(allStops);
		StopsAdapter adapter = new StopsAdapter();
		list.setAdapter(adapter);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");
		
		// From here to the end of onCreate, this local shadows the ListView field and refers to
		// the activity.
		final StopList list = this;
		findViewById(R.id.toolbar_back).setOnClickListener(v -> list.finish());
	}
	
	private TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {  }
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Runs on every edit, deletions included, so the list always matches the full current
			// query.
			refreshList(s);
		}
	
	};
	
	public void refreshList(CharSequence filter) {
		System.out.println("Filter this: "+filter);
		
		StopsAdapter adapter = (StopsAdapter) list.getAdapter();
		// Android's Filter runs performFiltering on a worker thread and publishResults on the UI
		// thread. The adapter keeps one Filter, so a new query cancels the one still pending.
		adapter.getFilter().filter(filter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the value onOptionsItemSelected matches to wire up the search box.
		MenuItem finder = menu.add(Menu.NONE, 1, 1, "");
		finder.setIcon(R.drawable.ic_action_search).setActionView(R.layout.search_bar)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case 1:
				// The action view inflated from search_bar is cast to EditText, so that layout's
				// root must be an EditText. The keyboard is then forced open so typing can start
				// at once.
				search = (EditText)item.getActionView();
				search.addTextChangedListener(filterTextWatcher);
				search.requestFocus();
				
				InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				break;
			
			case android.R.id.home:
				finish();
				break;
		}
		
	 	// Returns true for every item, so items not matched above also count as handled.
	 	return true;
	}
	
	public class StopsAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		@Override
		public int getCount() {
			// Counts the current filtered list, not all stops.
			return myStops.size();
		}

		@Override
		public Stop getItem(int position) {
			return myStops.get(position);
		}

		@Override
		public long getItemId(int pos) {
			// The position serves as the id, so ids shift whenever the filter changes the list.
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			System.out.println("getView "+pos+" "+view);
			
			final Stop stop = myStops.get(pos);
			
			// Inflates only when the ListView has no recycled row to reuse.
			if(view == null)
				view = mInflater.inflate(R.layout.stop_list_item,null);
			
			TextView stopName = (TextView) view.findViewById(R.id.stop_name);
			stopName.setText(stop.getName());
			
			view.setOnClickListener(v -> {});
			
			final StopsAdapter adapter = this;
			
			View.OnClickListener onClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(adapter.getStopList(), NextStopsActivity.class);
					// Passes the stop held in the shared map under this row's id, not the row
					// object itself.
					intent.putExtra(NextStopsActivity.ORIGIN_STOP, SharedObjects.getInstance().getAllStopsMap().get(stop.getId()));
					adapter.getStopList().startActivity(intent);
				}
			};
			
			view.setOnClickListener(onClickListener);
			
			return view;
		}
		
		
		private Filter filter;

		public Filter getFilter() {
			if (filter != null)
				return filter;
			return filter = new Filter() {
				
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Once myStops is swapped, getCount, getItem and getView all read the new list
					// on the next redraw.
					myStops = (List<Stop>)results.values;
					notifyDataSetChanged();
				}
				
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					List<Stop> filteredResults = getFilteredResults(constraint);
					FilterResults result = new FilterResults();
					result.values = filteredResults;
					
					return result;
				}

				// Always filters the full stop list, so shortening the query widens the results again
				private List<Stop> getFilteredResults(CharSequence constraint) {
					System.out.println("FILTERED!!!!");
					List<Stop> toReturn = new ArrayList<Stop>();
					
					// Both sides are lower-cased, so the query "st" matches "Main Street". An
					// empty query matches every stop, because contains("") is true.
					for(Stop stop : allStops) {
						if(stop.getName().toLowerCase().contains(constraint.toString().toLowerCase()))
							toReturn.add(stop);
					}
					
					return toReturn;
				}
			};
		}
		
		private StopList getStopList() {
			// Gives the anonymous click listener the outer activity to use as its Context.
			return StopList.this;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each lifecycle callback only logs after calling super.
		Utils.print("Destroying!");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Utils.print("Starting!");
	}
	

	@Override
	public void onStop() {
		super.onStop();
		Utils.print("Stopping!");
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Utils.print("Resuming!");

	}


	@Override
	public void onPause() {
		super.onPause();
		Utils.print("Pausing!");
	}
}
