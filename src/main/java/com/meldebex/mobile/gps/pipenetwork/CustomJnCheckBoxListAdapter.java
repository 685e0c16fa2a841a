/*
 * Shows a searchable, multi-select list of items, drawing each row's texts, a selection highlight
 * and a status badge. The constructor copies the item array into orginalData. On each filter call
 * ItemFilter builds a new list from it, and publishResults swaps that list into filteredData,
 * which getCount, getItem and getView all read. Selection is held twice: selectionHashMap, keyed
 * by item, drives the row highlight, and the static sba, keyed by index in orginalData, is what
 * getSelectedIds returns. Values given to setFilterType, setJnStatus and setEndConPurposeType only
 * take effect on the next filter call.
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

public class CustomJnCheckBoxListAdapter extends ArrayAdapter<CheckBoxListItemWithVarFilter> implements Filterable
{
	int layoutResourceId;
	Context context;
	CheckBoxListItemWithVarFilter data[] = null;
	/**
	 * Static, so every instance of this adapter shares one set of selected indexes, and the set
	 * outlives any single instance; keys are indexes into orginalData, not into the filtered view.
	 */
	public static SparseBooleanArray sba = new SparseBooleanArray();
	ListItemHolder holder;
	
	/**
	 * Every item in constructor order; never reassigned, so its indexes stay stable across
	 * filtering, and sba keys on them.
	 */
	List<CheckBoxListItemWithVarFilter> orginalData
    = new ArrayList<CheckBoxListItemWithVarFilter>();
    /**
     * Items currently shown; starts as the same list object as orginalData and is replaced
     * wholesale by publishResults.
     */
    List<CheckBoxListItemWithVarFilter> filteredData
        = new ArrayList<CheckBoxListItemWithVarFilter>();
    
	private ItemFilter mFilter = new ItemFilter();
	
	//set filterjntype to -1 to get all or valid type
	int filterJnType, jnStatus,endConnectionPurposeType;
	
	/**
	 * True marks a highlighted row; a missing key and false both draw the default background.
	 */
	HashMap<CheckBoxListItemWithVarFilter, Boolean> selectionHashMap;
	
	public CustomJnCheckBoxListAdapter(Context context, 
						int layoutResourceId, 
						CheckBoxListItemWithVarFilter[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		this.filterJnType = -1;
		jnStatus = 1;
		endConnectionPurposeType = 0;
		
		for(int i = 0; i < data.length; ++i)
        {
			orginalData.add(data[i]);
        }
		// Aliases rather than copies, so until the first filter result is published the shown list
		// is the full list.
		filteredData = orginalData;

		selectionHashMap = new HashMap<CheckBoxListItemWithVarFilter, Boolean>();	
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		holder = new ListItemHolder();

		if(row == null)
		{
			// The context must be an Activity, or this cast throws.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder.isChecked = false;
			
			holder.slno = (TextView)row.findViewById(R.id.checkbox_slno);
			holder.txtTitle = (TextView)row.findViewById(R.id.checkbox_title);
			holder.code = (TextView)row.findViewById(R.id.checkbox_code);
			holder.description = (TextView)row.findViewById(R.id.checkbox_des);
			holder.container = (RelativeLayout)row.findViewById(R.id.list_item_checkbox);
					
			row.setTag(holder);
			// position indexes filteredData, matching getCount, so it must be below
			// filteredData.size().
			CheckBoxListItemWithVarFilter selectedItem = filteredData.get(position);
			
			holder.slno.setText(Integer.toString(selectedItem.slno));
			holder.txtTitle.setText(selectedItem.title);
			holder.code.setText(selectedItem.code);
			holder.description.setText(selectedItem.description);
			
			Log.d("ItemChecked getView", position +" hashmap: "+selectionHashMap.containsKey(selectedItem));
			
			// The background is set in every case, since a recycled row may still carry the
			// highlight of the item it showed before.
			if (selectionHashMap.containsKey(selectedItem)) 
			{				
		        if(selectionHashMap.get(selectedItem))
		        {
		        	holder.container.setBackgroundColor(MainActivity.selection);											        	
		        }
		        else
		        {
		        	holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);
		        }
		    }
			else
			{
				holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);
			}
			
			// Badge for the item's own status: 1 blue, 0 freeze, any other value the disabled
			// drawable.
			if(selectedItem.jnStatus == 1)//= enabled
			{
				holder.slno.setBackgroundResource(R.drawable.curverect_blue);
			}
			else if(selectedItem.jnStatus == 0)//= Freeze
			{
				holder.slno.setBackgroundResource(R.drawable.curverect_freeze);
			}
			else
			{
				holder.slno.setBackgroundResource(R.drawable.curverect_disabled);
			}
		}
		else 
		{
			holder = (ListItemHolder)row.getTag();
			CheckBoxListItemWithVarFilter selectedItem = filteredData.get(position);
			
			holder.slno.setText(Integer.toString(selectedItem.slno));
			holder.txtTitle.setText(selectedItem.title);
			holder.code.setText(selectedItem.code);
			holder.description.setText(selectedItem.description);
			
			Log.d("ItemChecked getView", position +" hashmap: "+selectionHashMap.containsKey(selectedItem));
			if (selectionHashMap.containsKey(selectedItem)) 
			{				
		        if(selectionHashMap.get(selectedItem))
		        {
		        	holder.container.setBackgroundColor(MainActivity.selection);											        	
		        }
		        else
		        {
		        	holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);
		        }
		    }
			else
			{
				holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);

			}
			
			if(selectedItem.jnStatus == 1)//= enabled
			{
				holder.slno.setBackgroundResource(R.drawable.curverect_blue);
			}
			else if(selectedItem.jnStatus == 0)//= Freeze
			{
				holder.slno.setBackgroundResource(R.drawable.curverect_freeze);
			}
			else
			{
				holder.slno.setBackgroundResource(R.drawable.curverect_disabled);
			}
		}

		return row;
	}

	/**
	 * Selects or clears only the items currently shown, storing each one's orginalData index in
	 * sba; notifyDataSetChanged runs once per item through selectView.
	 */
	public void setFullSelection(boolean mode)
	{
		for(CheckBoxListItemWithVarFilter k : filteredData)
		{
			// indexOf compares with equals, so equal items all resolve to the first one's index,
			// and an item not in orginalData gives -1.
			int position = orginalData.indexOf(k);
			selectionHashMap.put(k, mode);
			selectView(position, mode);
		}
	}
	
	public void toggleSelection(CheckBoxListItemWithVarFilter item)
	{
		int position = orginalData.indexOf(item);	
		
		// Both lines read sba before it changes, so the map and sba get the same flipped value. An
		// index absent from sba reads as false, so a first toggle selects: for index 4 unselected,
		// get returns false and both become true.
		selectionHashMap.put(item, !sba.get(position));
		selectView(position, !sba.get(position));
	}
	
	/**
	 * Only true entries are kept in sba; deselecting removes the key, so size() counts selected
	 * items.
	 */
	public void selectView(int position, boolean value) 
	{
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
	 * Clears both stores without calling notifyDataSetChanged, so shown rows keep their highlight
	 * until the list redraws.
	 */
	public void clearSelections()
	{
		if(sba.size() > 0)
			sba.clear();
		
		selectionHashMap.clear();
	}
	
	static class ListItemHolder
	{
		TextView slno;
		TextView code;
		TextView txtTitle;
		TextView description;
		RelativeLayout container;
		Boolean isChecked;
	}
	
	@Override
    public Filter getFilter()
    {
        return mFilter;
    }
	
	@Override
    public int getCount()
    {
		return filteredData.size();
    }
	
	public int getOriginalCount()
	{
		return orginalData.size();
	}
	
	public void setFilterType(int filterType)
	{
		filterJnType = filterType;
	}
	
	public void setJnStatus(int status)
	{
		jnStatus = status;
	}
	
	public void setEndConPurposeType(int purpose)
	{
		endConnectionPurposeType = purpose;
	}
	
	@Override
    public CheckBoxListItemWithVarFilter getItem(int position)
    {
        return filteredData.get(position);
    }
	
	/**
	 * Indexes the full list, the same space as sba keys, so it turns a getSelectedIds key back
	 * into an item.
	 */
	public CheckBoxListItemWithVarFilter getOriginalItem(int position)
	{
		 return orginalData.get(position);
	}
	
	/**
	 * The Android Filter runs performFiltering on a worker thread and publishResults on the UI
	 * thread, so the shown list is only swapped on the UI thread.
	 */
	private class ItemFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            // The constraint must be non-null; matching is case-insensitive because both sides are
            // lowercased.
            String filterString = constraint.toString().toLowerCase();
            
            FilterResults results = new FilterResults();

            final List<CheckBoxListItemWithVarFilter> list = orginalData;

            int count = list.size();
            final ArrayList<CheckBoxListItemWithVarFilter> nlist = new ArrayList<CheckBoxListItemWithVarFilter>();
            
            String metaData = "";
            
            for (int i = 0; i < count; i++)
            {
            	// For other role types metaData stays empty, so only title and code are searched.
            	if(LoginActivity.orgRoleType == 4)//only this role type searches the metadata too
            	{
            		metaData = list.get(i).dataString;
            	}
            	
                String filterableString = list.get(i).title + " " + list.get(i).code+" "+metaData;
                
                // An empty constraint is contained in every string, so every item goes on to the
                // status and type checks.
                if (filterableString.toLowerCase().contains(filterString))
                {
                	// With status 1 the item's own jnStatus is not checked; only filterJnType and
                	// the purpose rule apply.
                	if(jnStatus == 1)
                	{
                		// -1 accepts every item that matched the text and skips the purpose rule
                		// as well.
                		if(filterJnType == -1)//all
                			nlist.add(list.get(i));
                		else if(list.get(i).filterType == filterJnType)
                		{
                			// Purpose rule: 0 accepts all, 3 accepts only items of purpose 0, and
                			// any other value accepts that purpose or purpose 0.
                			if(endConnectionPurposeType == 0)//all
                			{                			
                				nlist.add(list.get(i));
                			}
                			else if(endConnectionPurposeType == 3)
                			{
                				if(list.get(i).jnPurpose == 0)//always
                				{                			
                    				nlist.add(list.get(i));
                				}
                			}
                			else
                			{
                				// Example: a purpose setting of 2 keeps items with jnPurpose 2 or
                				// 0 and drops those with 1 or 3.
                				if(list.get(i).jnPurpose == endConnectionPurposeType || list.get(i).jnPurpose == 0)//always
                				{                			
                    				nlist.add(list.get(i));
                				}
                			}
                			
                		}
                	}
                	else//only items with the requested status
                	{
                		// Any other status ignores filterJnType, keeps only items whose jnStatus
                		// equals it, then applies the same purpose rule.
                		if(list.get(i).jnStatus == jnStatus)
                		{
                			if(endConnectionPurposeType == 0)//all
                			{                			
                				nlist.add(list.get(i));
                			}
                			else if(endConnectionPurposeType == 3)
                			{
                				if(list.get(i).jnPurpose == 0)//always
                				{                			
                    				nlist.add(list.get(i));
                				}
                			}
                			else
                			{
                				if(list.get(i).jnPurpose == endConnectionPurposeType || list.get(i).jnPurpose == 0)//always
                				{                			
                    				nlist.add(list.get(i));
                				}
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
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
        	// Only the shown list is replaced; orginalData and sba are untouched, so selected
        	// indexes still refer to the full list.
        	filteredData = (ArrayList<CheckBoxListItemWithVarFilter>) results.values;
            notifyDataSetChanged();
        }

    }
}
