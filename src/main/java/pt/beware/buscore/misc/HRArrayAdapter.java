/*
 * Adapts a list to filterable rows, keeping a visible list (mObjects) and a full list
 * (mOriginalValues) that filtering reads from. The full list is created on the first
 * getmOriginalValues call as a copy of the visible one. From then on, add, insert and remove
 * change only the full list, unless both fields point to one list, and the visible list catches up
 * at the next filter run. HRArrayFilter matches items by accent-free substring and, when the
 * profile has the stops-on-map button, keeps a plain-Object header entry at the top; rows draw
 * that entry with the header layout and every other item as its toString text.
 */
package pt.beware.buscore.misc;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pt.beware.buscore.R;
import pt.beware.buscore.utils.Utils;

public class HRArrayAdapter<T> extends BaseAdapter implements Filterable {

	/**
	 * Guards mOriginalValues, since performFiltering runs on the Filter's worker thread while the
	 * mutators run on the caller's thread.
	 */
	private final Object mLock = new Object();
	private int mResource;
	private int mFieldId = 0;
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The list currently shown: getCount, getItem and getPosition read it, and publishResults
	 * replaces it.
	 */
	private List<T> mObjects;
	private int mDropDownResource;
	/**
	 * The full, unfiltered list. It stays null until it is set or until getmOriginalValues copies
	 * mObjects.
	 */
	private List<T> mOriginalValues;
	private HRArrayFilter mFilter;
	/**
	 * When false, the mutators skip notifying; any notifyDataSetChanged call sets it back to true.
	 */
	private boolean mNotifyOnChange = true;

	public HRArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		init(context, resource, textViewResourceId, objects);
	}

	/**
	 * The id passed here becomes the row layout resource, with field id 0, so the inflated view
	 * itself must be a TextView unless getView is overridden.
	 */
	public HRArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
		init(context, textViewResourceId, 0, objects);
	}

	public LayoutInflater getLayoutInflater() {
		return mInflater;
	}

	public void setmObjects(List<T> mObjects) {
		this.mObjects = mObjects;
	}

	public void add(T object) {
		if (mOriginalValues != null) {
			synchronized (mLock) {
				mOriginalValues.add(object);
				if (mNotifyOnChange)
					notifyDataSetChanged();
			}
		} else {
			// There is no full list yet, so the change goes straight to the shown list.
			mObjects.add(object);
			if (mNotifyOnChange)
				notifyDataSetChanged();
		}
	}

	public void addAll(Collection<? extends T> collection) {
		if (mOriginalValues != null) {
			synchronized (mLock) {
				mOriginalValues.addAll(collection);
				// Unlike add and insert, this also appends to the visible list, unless that is the
				// full list itself.
				if (mObjects != mOriginalValues)
					mObjects.addAll(collection);
				if (mNotifyOnChange)
					notifyDataSetChanged();
			}
		} else {
			mObjects.addAll(collection);
			if (mNotifyOnChange)
				notifyDataSetChanged();
		}
	}

	public void insert(T object, int index) {
		if (mOriginalValues != null) {
			synchronized (mLock) {
				mOriginalValues.add(index, object);
				if (mNotifyOnChange)
					notifyDataSetChanged();
			}
		} else {
			mObjects.add(index, object);
			if (mNotifyOnChange)
				notifyDataSetChanged();
		}
	}

	public void remove(T object) {
		if (mOriginalValues != null) {
			synchronized (mLock) {
				mOriginalValues.remove(object);
			}
		} else {
			mObjects.remove(object);
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * Empties both lists, so the change shows at once even when a full list exists.
	 */
	public void clear() {
		if (mOriginalValues != null) {
			synchronized (mLock) {
				mOriginalValues.clear();
				mObjects.clear();
			}
		} else {
			mObjects.clear();
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * Sorts only the shown list; the full list keeps its order, and the next filter run brings
	 * that order back.
	 */
	public void sort(Comparator<? super T> comparator) {
		Collections.sort(mObjects, comparator);
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		Utils.print("HRArrayAdapter - notifyDataSetChanged");
		super.notifyDataSetChanged();
		// Because it is reset here, setNotifyOnChange(false) lasts only until the next
		// notification, whoever triggers it.
		mNotifyOnChange = true;
	}

	public void setNotifyOnChange(boolean notifyOnChange) {
		mNotifyOnChange = notifyOnChange;
	}

	private void init(Context context, int resource, int textViewResourceId, List<T> objects) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The drop-down layout starts equal to the row layout until setDropDownViewResource
		// changes it.
		mDropDownResource = mResource = resource;
		mObjects = objects;
		mFieldId = textViewResourceId;
		lastOpenPosition = -1;
		lastOpenView = null;
	}

	public Context getContext() {
		return mContext;
	}

	public List<T> getFilteredResults() {
		return mObjects;
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public T getItem(int position) {
		return mObjects.get(position);
	}

	public int getPosition(T item) {
		return mObjects.indexOf(item);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever filtering changes the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mResource);
	}

	/**
	 * Builds a row without reusing convertView. A plain-Object item is checked first and gets the
	 * header layout, so it never needs a TextView.
	 */
	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		View view;
		TextView text;

		if (getItem(position).getClass().equals(Object.class)) {
			return getLayoutInflater().inflate(R.layout.autocomplete_header, parent, false);
		} else {

			view = mInflater.inflate(resource, parent, false);
		}

		try {
			if (mFieldId == 0) {
				// If no custom field is assigned, assume the whole resource is a TextView
				text = (TextView) view;
			} else {
				// Otherwise, find the TextView field within the layout
				text = (TextView) view.findViewById(mFieldId);
			}
		} catch (ClassCastException e) {
			Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
			throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
		}

		// The row text is the item's toString, so each item decides its own label.
		text.setText(getItem(position).toString());

		return view;
	}

	public void setDropDownViewResource(int resource) {
		this.mDropDownResource = resource;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mDropDownResource);
	}

	public void setmOriginalValues(List<T> mOriginalValues) {
		this.mOriginalValues = mOriginalValues;
	}

	public List<T> getmOriginalValues() {
		if (mOriginalValues == null) {
			synchronized (mLock) {
				// Copies the shown list once; later calls return this same list, and mutators edit
				// it from then on.
				mOriginalValues = new ArrayList<T>(mObjects);
			}
		}
		return mOriginalValues;
	}

	@Override
	public HRArrayFilter getFilter() {
		if (mFilter == null) {
			mFilter = new HRArrayFilter();
		}
		return mFilter;
	}

	public class HRArrayFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {

			// An empty or null prefix returns a copy of the whole full list, header entry
			// included.
			Utils.print("performFiltering - start, prefix = " + prefix);

			FilterResults results = new FilterResults();

			List<T> mutableArray = getmOriginalValues();

			if (prefix == null || prefix.length() == 0) {
				Utils.print("performFiltering - 1, prefix = " + prefix);

				synchronized (mLock) {
					ArrayList<T> list = new ArrayList<T>(mutableArray);
					results.values = list;
					results.count = list.size();
				}
			} else {

				Utils.print("performFiltering - 1, prefix = " + prefix);

				// Example: "  ESTAÇÃO " becomes "estação" here and "estacao" after the normalising
				// below. That matches both "Estação Central" and "Nova Estacao", because contains
				// tests anywhere in the text, not only at its start.
				String prefixString = prefix.toString().toLowerCase().trim();

				final int count = mutableArray.size();
				final ArrayList<T> newValues = new ArrayList<T>(count);

				// the first entry is skipped when the profile shows the "stops on map" button and the
				// list starts with that entry (a plain Object)
				int x = Config.getProfile().hasShowStopsOnMapButton() && count > 0 && mutableArray.get(0).getClass().equals(Object.class) ? 1 : 0;
				Utils.print("performFiltering - 2, prefix = " + prefixString);
				for (; x < count; x++) {

					T word = mutableArray.get(x);
					// accent-insensitive comparison
					String wordString = Normalizer.normalize(word.toString().toLowerCase().toLowerCase(), Normalizer.Form.NFD)
							.replaceAll("[^\\p{ASCII}]", "");
					String prefixText = Normalizer.normalize(prefixString, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
					if (wordString.contains(prefixText)) {
						newValues.add(word);
					}
				}

				// The count leaves out the header entry, since it was skipped above.
				results.values = newValues;
				results.count = newValues.size();

			}
			Utils.print("performFiltering - finish, prefix = " + prefix);

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			Utils.print("publishResults - start, constraint = " + constraint);

			// Runs on the UI thread after performFiltering. A header entry's default toString, the
			// class name plus a hash, contains "Object", so a result that already starts with it,
			// as after an empty prefix, does not get a second one.
			List<T> objects = (List<T>) results.values;
			// The map entry is put back only when there is at least one result and the first
			// result does not already contain "Object" in its text, in a list that has that entry.
			// An empty result set gets no map entry.
			if (objects.size() > 0 && Config.getProfile().hasShowStopsOnMapButton() & !objects.get(0).toString().contains("Object")
					&& getmOriginalValues().get(0).getClass().equals(Object.class))
				objects.add(0, getmOriginalValues().get(0));
			mObjects = objects;
			// The count was taken before any header was added; since a header is only added to a
			// non-empty list, zero here still means no rows.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}

			Utils.print("publishResults - finish, constraint = " + constraint);
		}

		/**
		 * Maps the listed accented letters to base letters and hyphens to spaces through chained
		 * replace calls.
		 */
		private String toNoPalatals(String words) {
			return words.replace("Á", "A")
					.replace("À", "A")
					.replace("Ã", "A")
					.replace("Â", "A")
					.replace("É", "E")
					.replace("È", "E")
					.replace("Ê", "E")
					.replace("Í", "I")
					.replace("Ì", "I")
					.replace("Î", "I")
					.replace("Ó", "O")
					.replace("Ò", "O")
					.replace("Õ", "O")
					.replace("Ô", "O")
					.replace("Ú", "U")
					.replace("Ù", "U")
					.replace("Û", "U")
					.replace("Ç", "C")
					.replace("á", "a")
					.replace("à", "a")
					.replace("ã", "a")
					.replace("â", "a")
					.replace("é", "e")
					.replace("è", "e")
					.replace("ê", "e")
					.replace("é", "i")
					.replace("ì", "i")
					.replace("î", "i")
					.replace("ó", "o")
					.replace("ò", "o")
					.replace("õ", "o")
					.replace("ô", "o")
					.replace("ú", "u")
					.replace("ù", "u")
					.replace("û", "u")
					.replace("ç", "c")
					.replace("-", " ")
					.replace("Č", "C").replace("Ć", "C").replace("Š ","S").replace("Đ","D").replace("Ž","Z")
					.replace("č", "c").replace("ć", "c").replace("š","s").replace("đ","d").replace("ž","z");

		}
	}

	private View lastOpenView = null;
	private int lastOpenPosition = -1;

}
