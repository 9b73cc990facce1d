/*
 * Supplies autocomplete suggestions from its own full list, narrowed by case-insensitive substring
 * match. getCount returns a cached count that only notifyDataSetChanged refreshes, so the filter
 * must publish before rows appear. Picking a suggestion looks the name up in the shared map and
 * records its key with setRowId.
 */
package app.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Iterator;

public class SuggestionAdapter extends ArrayAdapter<String> {
	/**
	 * Starts at 0, so no rows show until a notify has run.
	 */
	private int count = 0;
	KeyedMap<Long, String> idToName;
	private ArrayList<String> all;
	private ArrayList<String> filtered;

	public SuggestionAdapter(Context context, int resource, String[] items,
			KeyedMap<Long, String> nameToId) {
		super(context, R.layout.cu_sugestion_list_item, items);
		this.idToName = nameToId;
		filtered = new ArrayList<String>();
		all = new ArrayList<String>();
		for (int i = 0; i < items.length; i++) {
			filtered.add(items[i]);
			all.add(items[i]);
		}
	}

	public String getItem(int arg0) {
		// Out-of-range positions yield an empty string instead of throwing.
		if (!filtered.isEmpty()) {
			if (arg0 < filtered.size()) {
				return filtered.get(arg0);
			}
		}
		return "";
	}

	public int getCount() {
		return this.count;
	}

	@Override
	public Filter getFilter() {
		Filter f = new Filter() {

			@Override
			public String convertResultToString(Object resultValue) {
				Iterator<Long> it = idToName.keySet().iterator();
				String tmpStr;

				// remember the id of the chosen entry
				while (it.hasNext()) {
					Long key = it.next();
					tmpStr = idToName.get(key);
					// Names are compared trimmed and exactly; with duplicate names, the first key
					// the iterator returns wins.
					if (tmpStr.trim().equals(resultValue.toString().trim())) {
						idToName.setRowId(key);
						break;
					}
				}

				return (String) resultValue;
			}

			@Override
			protected FilterResults performFiltering(CharSequence arg0) {
				FilterResults fr = new FilterResults();

				// A null constraint leaves values null and count 0, so publishResults invalidates
				// the list.
				if (arg0 != null) {
					ArrayList<String> tmpAll = (ArrayList<String>) all.clone();
					ArrayList<String> tmpFiltered = new ArrayList<String>();

					String regExStr = arg0.toString().toLowerCase();
					regExStr = regExStr.isEmpty() ? ".*" : ".*"
							+ regExStr.toLowerCase() + ".*";
					regExStr = regExStr.toLowerCase();

					// For input "an", "Anna" and "Dan" match but "Bob" does not.
					for (int i = 0; i < tmpAll.size(); i++) {
						if (tmpAll.get(i).toLowerCase()
								.contains(arg0.toString().toLowerCase())) {
							tmpFiltered.add(tmpAll.get(i));
						}
					}
					fr.values = tmpFiltered;
					fr.count = tmpFiltered.size();
				}
				return fr;
			}

			@Override
			protected void publishResults(CharSequence arg0, FilterResults arg1) {
				if (arg1 != null && arg1.values != null) {
					// Only the list is swapped here; count follows in notifyDataSetChanged.
					filtered = (ArrayList<String>) arg1.values;
					if (filtered.size() == 0) {
						SuggestionAdapter.this.notifyDataSetChanged();
					}
				}
				// Any non-empty result refreshes the rows; an empty or missing result invalidates
				// them.
				if (arg1 != null && arg1.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
		return f;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String item = getItem(position);

		// A recycled row is reused and only its text is replaced.
		if (convertView == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			convertView = vi.inflate(R.layout.cu_sugestion_list_item, parent,
					false);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.cu_name_tv);
		if (tv != null) {
			tv.setText(item);
		}
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		// Count must be synced before the base call so that getCount matches the new filtered
		// list.
		count =  filtered.size();
		super.notifyDataSetChanged();
	}
}
