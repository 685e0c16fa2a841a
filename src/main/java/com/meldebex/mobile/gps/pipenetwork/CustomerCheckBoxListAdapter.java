/*
 * Shows a list of customer items with multi-selection and a combined text and attribute filter.
 * The constructor copies the array into orginalData, and filteredData starts as that same list
 * object. ItemFilter rebuilds filteredData from orginalData using the search text and the four
 * criteria fields, which the setters must change before filter() runs for the change to take
 * effect; getCount, getItem and getView all read filteredData. Selection is stored twice:
 * selectionHashMap, keyed by item, decides row colour, while the static sba, keyed by index in
 * orginalData, keeps selection indices stable across filtering and shared by every adapter
 * instance.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomerCheckBoxListAdapter extends ArrayAdapter<CheckBoxListItemCustomers> implements Filterable {
	CheckBoxListItemCustomers[] data = null;
	/**
	 * Holds every item in constructor order; its indices are the keys stored in sba and the
	 * positions getOriginalItem expects.
	 */
	List<CheckBoxListItemCustomers> orginalData = new ArrayList<CheckBoxListItemCustomers>();
	/**
	 * The rows on screen; publishResults replaces this list wholesale.
	 */
	List<CheckBoxListItemCustomers> filteredData = new ArrayList<CheckBoxListItemCustomers>();
	private ItemFilter mFilter = new ItemFilter();
	/**
	 * The constructor sets filterJnType -1, jnStatus 1, endConnectionPurposeType 0 and fttxFilter
	 * 0, so by default only items with jnStatus 1 pass the filter.
	 */
	int layoutResourceId, filterJnType, jnStatus, endConnectionPurposeType, fttxFilter;
	Context context;
	/**
	 * Static, so it outlives any one adapter and is shared by all of them; only true values are
	 * kept, so size() equals the number of selected items.
	 */
	public static SparseBooleanArray sba = new SparseBooleanArray();
	ListItemHolder holder;
	/**
	 * Keyed by item rather than position, so a row finds its colour wherever it lands in the
	 * filtered list.
	 */
	HashMap<CheckBoxListItemCustomers, Boolean> selectionHashMap; 

	public CustomerCheckBoxListAdapter(Context context, int layoutResourceId,
			CheckBoxListItemCustomers[] data) {
		super(context, layoutResourceId, data);

		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		this.filterJnType = -1;
		this.jnStatus = 1;
		this.endConnectionPurposeType = 0; 
		this.fttxFilter = 0;

		for (int i = 0; i < data.length; i++) {
			orginalData.add(data[i]);
		}

		// Both fields refer to the same list until the first filter result is published.
		filteredData = orginalData;
		selectionHashMap = new HashMap<CheckBoxListItemCustomers, Boolean>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Overwritten on every call; for a recycled row it is replaced by the holder stored in the
		// row's tag.
		holder = new ListItemHolder();
		View row = null;
		// Only a new row is inflated and tagged; both branches then bind the data the same way.
		if (convertView == null) {
			LayoutInflater inflater = ((Activity) context)
					.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder.isChecked = false;

			holder.slno = (TextView) row.findViewById(R.id.checkbox_slno);
			holder.txtTitle = (TextView) row.findViewById(R.id.checkbox_title);
			holder.code = (TextView) row.findViewById(R.id.checkbox_code);
			holder.description = (TextView) row.findViewById(R.id.checkbox_des);
			holder.container = (RelativeLayout) row
					.findViewById(R.id.list_item_checkbox);
			holder.icon = (ImageView) row
					.findViewById(R.id.checkbox_icon);
			row.setTag(holder);
			// position counts rows in filteredData, not in orginalData.
			CheckBoxListItemCustomers item = filteredData.get(position);

			holder.slno.setText(Integer.toString(item.slno));
			holder.txtTitle.setText(item.title);
			holder.code.setText(item.code);
			holder.description.setText(item.description);
			Log.d("ItemChecked getView", position + " hashmap: " + selectionHashMap.containsKey(item));
			// A missing entry and a false entry both fall back to the default drawable; only true
			// gets the selection colour.
			if (selectionHashMap.containsKey(item)) {
				if (selectionHashMap.get(item)) {
					holder.container.setBackgroundColor(MainActivity.selection);
				} else {
					holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);
				}
			} else {
				holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);
			}

			// Status 1 gets the blue badge, 0 the freeze badge, and any other value the disabled
			// one.
			if (item.jnStatus == 1) {
				holder.slno.setBackgroundResource(R.drawable.curverect_blue);
			} else if(item.jnStatus == 0){
				holder.slno.setBackgroundResource(R.drawable.curverect_freeze);
			} else {
				holder.slno.setBackgroundResource(R.drawable.curverect_disabled);
			}
			
			// A customerId of "0" picks the FTTH icon; a null customerId would throw a
			// NullPointerException here.
			if (item.customerId.equals("0")) {
				holder.icon.setImageResource(R.drawable.ftth_icon);
			} else {
				holder.icon.setImageResource(R.drawable.nodeicon);
			}

		} else {
			row = convertView;
			holder = (ListItemHolder) row.getTag();
			CheckBoxListItemCustomers item = filteredData.get(position);

			holder.slno.setText(Integer.toString(item.slno));
			holder.txtTitle.setText(item.title);
			holder.code.setText(item.code);
			holder.description.setText(item.description);
			Log.d("ItemChecked getView", position + " hashmap: " + selectionHashMap.containsKey(item));
			if (selectionHashMap.containsKey(item)) {//if item is in hashmap
				if (selectionHashMap.get(item)) {//if item is checked color it
					holder.container.setBackgroundColor(MainActivity.selection);
				} else {//clear color of item
					holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);
				}
			} else {//item not in hashmap clear it
				holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);
			}

			if (item.jnStatus == 1) {
				holder.slno.setBackgroundResource(R.drawable.curverect_blue);
			} else if(item.jnStatus == 0) {
				holder.slno.setBackgroundResource(R.drawable.curverect_freeze);
			} else {
				holder.slno.setBackgroundResource(R.drawable.curverect_disabled);
			}
			
			if (item.customerId.equals("0")) {
				holder.icon.setImageResource(R.drawable.ftth_icon);
			} else {
				holder.icon.setImageResource(R.drawable.nodeicon);
			}

		}
		
		return row;
	}
	
	
	/**
	 * Applies to the visible items only, but indexes them in orginalData so that sba keys match
	 * toggleSelection. Each item calls notifyDataSetChanged once, so n visible items cause n
	 * refreshes.
	 */
	public void setFullSelection(boolean doCheck) {
		for (CheckBoxListItemCustomers item : filteredData) {
			int index = orginalData.indexOf(item);
			selectionHashMap.put(item, doCheck);
			selectView(index, doCheck);
			
		}
	}

	/**
	 * Both writes use the state read from sba before selectView changes it. For example, an
	 * unselected item at original index 5 gives sba.get(5) false, so the map and sba both become
	 * true.
	 */
	public void toggleSelection(CheckBoxListItemCustomers item) {
		int index = orginalData.indexOf(item);
		selectionHashMap.put(item, !sba.get(index));
		selectView(index, !sba.get(index));
	}

	/**
	 * Removing the key on false, instead of storing false, keeps sba holding selected indices
	 * only.
	 */
	public void selectView(int position, boolean value) {
		if (value)
			sba.put(position, value);
		else
			sba.delete(position);
		notifyDataSetChanged();
	}

	/**
	 * Returns the live shared array, so later selection changes show through it.
	 */
	public SparseBooleanArray getSelectedIds() {
		return sba;
	}

	/**
	 * Does not call notifyDataSetChanged, so visible rows keep their colours until the next
	 * refresh.
	 */
	public void clearSelections() {
		if (sba.size() > 0)
			sba.clear();//clear the list of selection 
		selectionHashMap.clear();//clear the previous checkbox selection map
	}

	public Filter getFilter() {
		return mFilter;
	}

	public int getCount() {
		return filteredData.size();
	}

	public int getOriginalCount() {
		return orginalData.size();
	}

	public void setFilterType(int filterJnType) {
		this.filterJnType = filterJnType;
	}

	public void setJnStatus(int jnStatus) {
		this.jnStatus = jnStatus;
	}

	public void setEndConPurposeType(int typeId) {
		this.endConnectionPurposeType = typeId; 
	}
	
	public void setFTTXfilter(int fttxFilter) {
		this.fttxFilter = fttxFilter;
	}

	/**
	 * i is a position in the filtered list; getOriginalItem takes an orginalData index such as an
	 * sba key.
	 */
	public CheckBoxListItemCustomers getItem(int i) {
		return filteredData.get(i);
	}

	public CheckBoxListItemCustomers getOriginalItem(int i) {
		return orginalData.get(i);
	}

	static class ListItemHolder {
		TextView slno;
		TextView txtTitle;
		TextView code;
		TextView description;
		Boolean isChecked;
		RelativeLayout container;
		ImageView icon;
	}
	
	private class ItemFilter extends Filter {
		
		/**
		 * Matches the lowercased text "title code description" against the lowercased constraint,
		 * so an empty constraint passes every item to the attribute checks. A null constraint
		 * would throw at toString().
		 */
		protected FilterResults performFiltering(CharSequence constraint) {

			String filterString = constraint.toString().toLowerCase();

			FilterResults results = new FilterResults();

			final List<CheckBoxListItemCustomers> list = orginalData;

			int count = list.size();
			final ArrayList<CheckBoxListItemCustomers> nlist = new ArrayList<CheckBoxListItemCustomers>();

			String filterableString;
			
			for (int i = 0; i < count; i++) {
				filterableString = list.get(i).title +" "+list.get(i).code + " " +list.get(i).description  ;
				if (filterableString.toLowerCase().contains(filterString)) {
					// jnStatus -1 accepts any status; any other value keeps only items with that
					// exact status. filterJnType is only compared with -1, and -1 skips the
					// purpose and FTTX checks, but only when jnStatus is -1.
					if (jnStatus == -1) {
						if (filterJnType == -1) {
							nlist.add(list.get(i));
						} else{
							// With purpose type 0, fttxFilter 0 keeps all, 1 keeps only customerId
							// "0", 2 keeps the rest, and any other value drops every item.
							if (endConnectionPurposeType == 0) {
								
								if (fttxFilter == 0 ) {
									nlist.add(list.get(i));
								} else if (fttxFilter == 1) {
									if (list.get(i).customerId.equals("0")) {
										nlist.add(list.get(i));
									}
								} else if (fttxFilter == 2) {
									if (!list.get(i).customerId.equals("0")) {
										nlist.add(list.get(i));
									}
								}
								
							} else {
								// Type 3 keeps only purpose 0. Other types keep their own purpose
								// or 0; for example, type 2 keeps purposes 2 and 0 and drops 1.
								if (endConnectionPurposeType == 3) {
									if (list.get(i).jnPurpose == 0) {
										nlist.add(list.get(i));
									}
								} else if ((list.get(i).jnPurpose == endConnectionPurposeType) || (list.get(i).jnPurpose == 0)) {
									nlist.add(list.get(i));
								}
							}
						}
					} else if (list.get(i).jnStatus == jnStatus) {
						// For items whose status matches, the same purpose and FTTX rules apply,
						// whatever filterJnType holds.
						if (endConnectionPurposeType == 0) {
							
							if (fttxFilter == 0 ) {
								nlist.add(list.get(i));
							} else if (fttxFilter == 1) {
								if (list.get(i).customerId.equals("0")) {
									nlist.add(list.get(i));
								} 
							} else if (fttxFilter == 2) {
								if (!list.get(i).customerId.equals("0")) {
									nlist.add(list.get(i));
								}
							}
						} else {
							if (endConnectionPurposeType == 3) {
								if (list.get(i).jnPurpose == 0) {
									nlist.add(list.get(i));
								}
							} else if ((list.get(i).jnPurpose == endConnectionPurposeType) || (list.get(i).jnPurpose == 0)) {
								nlist.add(list.get(i));
							}
						}
					}
				}
			}
			results.values = nlist;
			results.count = nlist.size();
			

			return results;
		}

		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread, so the list the adapter reads is only swapped there.
			filteredData = (ArrayList<CheckBoxListItemCustomers>) results.values;
			notifyDataSetChanged();
		}
	}
}
