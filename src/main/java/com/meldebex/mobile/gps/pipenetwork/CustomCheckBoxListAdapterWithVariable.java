/*
 * Backs a filterable list of CheckBoxListItemWithVariable rows, where a row's selection shows only
 * as its background colour. orginalData keeps every item; getCount, getItem and getView use
 * filteredData, which ItemFilter replaces after each search on title, code and, for one role type,
 * dataString. selectionHashMap, keyed by item, decides each background, while the static sba,
 * keyed by orginalData index, is returned by getSelectedIds. toggleSelection and setFullSelection
 * keep both in step through selectView, which redraws the list.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomCheckBoxListAdapterWithVariable extends ArrayAdapter<CheckBoxListItemWithVariable> implements Filterable {

	Context context;
	int layoutResourceId;
	CheckBoxListItemWithVariable[] data = null;
	/**
	 * Indexes in this list never change and serve as the keys in sba and for getOriginalItem.
	 */
	List<CheckBoxListItemWithVariable> orginalData = new ArrayList<>();
	List<CheckBoxListItemWithVariable> filteredData = new ArrayList<>();
	private ItemFilter mFilter = new ItemFilter();

	/**
	 * getView shows the selection colour only for a true entry; a missing or false entry gives the
	 * default drawable.
	 */
	HashMap<CheckBoxListItemWithVariable, Boolean> selectionHashMap;
	ListItemHolder holder;

	/**
	 * Static, so selections persist across adapter instances of this class and are shared among
	 * them; unselected indexes are deleted rather than stored false.
	 */
	public static SparseBooleanArray sba = new SparseBooleanArray();

	public CustomCheckBoxListAdapterWithVariable(Context context, int layoutResourceId, CheckBoxListItemWithVariable[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		
		for (int i=0;i<data.length;i++)
			orginalData.add(data[i]);
		// Until filtering publishes a result, filteredData and orginalData are the same list
		// object.
		filteredData = orginalData;
		
		selectionHashMap = new HashMap<>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row replaces this holder with the one saved in its tag.
		holder = new ListItemHolder();
		

		if (view == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			view = inflater.inflate(layoutResourceId, parent, false);
			holder.isChecked = false;
			holder.slno = (TextView) view.findViewById(R.id.checkbox_slno);
			holder.txtTitle = (TextView) view.findViewById(R.id.checkbox_title);
			holder.code = (TextView) view.findViewById(R.id.checkbox_code);
			holder.description = (TextView) view.findViewById(R.id.checkbox_des);
			holder.container = (RelativeLayout) view.findViewById(R.id.list_item_checkbox);
			view.setTag(holder);
			
			// Position counts rows in filteredData, not orginalData, so it stays valid after a
			// filter pass.
			CheckBoxListItemWithVariable checkboxListData = filteredData.get(position);
			
			holder.slno.setText(Integer.toString(checkboxListData.slno));
			holder.txtTitle.setText(checkboxListData.title);
			holder.code.setText(checkboxListData.code);
			holder.description.setText(checkboxListData.description);
			
			Log.d("ItemChecked getView", ""+position+" hashmap: "+selectionHashMap.containsKey(checkboxListData));
			if(!selectionHashMap.containsKey(checkboxListData))
				holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);
			else{
				if(selectionHashMap.get(checkboxListData))
					holder.container.setBackgroundColor(MainActivity.selection);
				else
					holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);
			}
			
		} else {
			holder = (ListItemHolder) view.getTag();
			CheckBoxListItemWithVariable checkboxListData = filteredData.get(position);
			holder.slno.setText(Integer.toString(checkboxListData.slno));
			holder.txtTitle.setText(checkboxListData.title);
			holder.code.setText(checkboxListData.code);
			holder.description.setText(checkboxListData.description);
			
			Log.d("ItemChecked getView", ""+position+" hashmap: "+selectionHashMap.containsKey(checkboxListData));
			if(!selectionHashMap.containsKey(checkboxListData))
				holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);
			else{
				if(selectionHashMap.get(checkboxListData))
					holder.container.setBackgroundColor(MainActivity.selection);
				else
					holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);
			}
		}
		return view;
	}
	
    public void setFullSelection(boolean value) {
    	// Only the rows that pass the current filter change, with one notifyDataSetChanged per
    	// item.
    	for(CheckBoxListItemWithVariable item: filteredData){
    		int position = orginalData.indexOf(item);
    		selectionHashMap.put(item, value);
    		selectView(position, value);
    	}
    }
    
    public void toggleSelection(CheckBoxListItemWithVariable item) {
    	int position = orginalData.indexOf(item);
    	// Both sba reads happen before selectView, so an unset index gives false to both calls and
    	// is selected in both places.
    	selectionHashMap.put(item, !sba.get(position));
        selectView(position, !sba.get(position));
    }
    /**
     * Passing false deletes the key, so only selected indexes remain in sba.
     */
    public void selectView(int position, boolean value) {
        if (value)
            sba.put(position, value);
        else
            sba.delete(position);
        notifyDataSetChanged();
    }
 
    public SparseBooleanArray getSelectedIds() {
        return sba;
    }
    
    /**
     * Nothing here calls notifyDataSetChanged, so shown backgrounds stay as they are until the
     * list redraws.
     */
    public void clearSelections() {
    	if(sba.size() > 0)
    		sba.clear();
    	
    	selectionHashMap.clear();
    }
	
	static class ListItemHolder {
		TextView slno;
		TextView txtTitle;
		TextView code;
		TextView description;
	    Boolean isChecked;
		RelativeLayout container;
	}
	@Override
	public Filter getFilter() {
		return mFilter;
	}
	@Override
	public int getCount() {
		return filteredData.size();
	}
	
	public int getOriginalCount() {
		return orginalData.size();
	}
	
	@Override
	public CheckBoxListItemWithVariable getItem(int position){
		return filteredData.get(position);
	}
	
	public CheckBoxListItemWithVariable getOriginalItem(int position){
		return orginalData.get(position);
	}

	private class ItemFilter extends Filter {
		  @Override
		  protected FilterResults performFiltering(CharSequence constraint) {
			
		    // The constraint must not be null; matching ignores case, and an empty constraint lets
		    // every item through.
		    String filterString = constraint.toString().toLowerCase();
		    FilterResults results = new FilterResults();
		    final List<CheckBoxListItemWithVariable> list = orginalData;
		    int count = list.size();
		    final ArrayList<CheckBoxListItemWithVariable> nlist = new ArrayList<CheckBoxListItemWithVariable>(count);
		    
		    String mobile ="";
		    for (int i = 0; i < count; i++) {
		    	// Only role type 4 adds dataString to the searched text; descriptions are never
		    	// searched here.
		    	if(LoginActivity.orgRoleType == 4)
		    		mobile = list.get(i).dataString;
			    // Without role type 4, title Main and code M2 give main m2 followed by a space;
			    // with role type 4 and dataString 77 they give main m2 77.
			    String filterableString = list.get(i).title+" "+list.get(i).code+" "+mobile;
			    if (filterableString.toLowerCase().contains(filterString)) {
			      nlist.add(list.get(i));
			    }
		    }
		    results.values = nlist;
		    results.count = nlist.size();
		    return results;
		  }
		  @SuppressWarnings("unchecked")
		  @Override
		  protected void publishResults(CharSequence constraint, FilterResults results) {
		         // From here on positions refer to this new list, while sba keys remain
		         // orginalData indexes.
		         filteredData = (ArrayList<CheckBoxListItemWithVariable>) results.values;
		         notifyDataSetChanged();
		  }
	}

}
