/*
 * Shows a searchable, multi-select list of route items with a highlight on each selected row. The
 * constructor copies the item array into orginalData. On each filter call ItemFilter builds a new
 * list from it, and publishResults swaps that list into filteredData, which getCount, getItem and
 * getView read. Selection lives in selectionHashMap, keyed by item and used for the highlight, and
 * in the static sba, keyed by index in orginalData and returned by getSelectedIds. A pair filter,
 * when set, takes precedence over the type filter.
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

public class CustomRouteCheckBoxListAdapter extends ArrayAdapter<CheckBoxListItemWithVarFilterRoutes> implements Filterable
{
	int layoutResourceId;
	Context context;
	CheckBoxListItemWithVarFilterRoutes data[] = null;
	/**
	 * Static to this class, so all its instances share one set of selected indexes; keys index
	 * orginalData.
	 */
	public static SparseBooleanArray sba = new SparseBooleanArray();
	ListItemHolder holder;
	
	List<CheckBoxListItemWithVarFilterRoutes> orginalData
    = new ArrayList<CheckBoxListItemWithVarFilterRoutes>();
    List<CheckBoxListItemWithVarFilterRoutes> filteredData
        = new ArrayList<CheckBoxListItemWithVarFilterRoutes>();
    
	private ItemFilter mFilter = new ItemFilter();
	
	//-1 means no filter
	int selectedFilterType,pairFilter;
	
	HashMap<CheckBoxListItemWithVarFilterRoutes, Boolean> selectionHashMap;
	
	public CustomRouteCheckBoxListAdapter(Context context, 
						int layoutResourceId, 
						CheckBoxListItemWithVarFilterRoutes[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		// Both start at -1, so until a setter is called filtering matches on text only.
		this.selectedFilterType = -1;
		this.pairFilter = -1;
		for(int i = 0; i < data.length; ++i)
        {
			orginalData.add(data[i]);
        }
		// Aliases orginalData until the first filter result is published.
		filteredData = orginalData;

		selectionHashMap = new HashMap<CheckBoxListItemWithVarFilterRoutes, Boolean>();	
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
			// position indexes filteredData, matching getCount.
			CheckBoxListItemWithVarFilterRoutes selectedItem = filteredData.get(position);
			
			holder.slno.setText(Integer.toString(selectedItem.slno));
			holder.txtTitle.setText(selectedItem.title);
			holder.code.setText(selectedItem.code);
			holder.description.setText(selectedItem.description);
			
			Log.d("ItemChecked getView", position +" hashmap: "+selectionHashMap.containsKey(selectedItem));
			// The background is set in every case so a recycled row loses a highlight left from
			// its previous item; a missing key and false both give the default.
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
		}
		else 
		{
			holder = (ListItemHolder)row.getTag();
			CheckBoxListItemWithVarFilterRoutes selectedItem = filteredData.get(position);
			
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
		}

		return row;
	}

	/**
	 * Applies mode to the shown items only, storing each one's orginalData index in sba; equal
	 * items resolve to the first matching index.
	 */
	public void setFullSelection(boolean mode)
	{
		for(CheckBoxListItemWithVarFilterRoutes k : filteredData)
		{
			int position = orginalData.indexOf(k);
			selectionHashMap.put(k, mode);
			selectView(position, mode);
		}
	}
	
	public void toggleSelection(CheckBoxListItemWithVarFilterRoutes item)
	{
		int position = orginalData.indexOf(item);	
		
		// Both calls read sba before it changes, so the map and sba receive the same flipped
		// value; a missing index reads false, so the first toggle selects.
		selectionHashMap.put(item, !sba.get(position));
		selectView(position, !sba.get(position));
	}
	
	/**
	 * sba keeps only true entries, so its size is the selected count.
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
	 * Does not redraw; shown rows keep their highlight until the next notifyDataSetChanged.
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
	
	/**
	 * Count, item lookup and binding all use filteredData, not the array given to the superclass.
	 */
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
		selectedFilterType = filterType;
	}
	
	public void setPairFilter(int filter)
	{
		pairFilter = filter;
	}
	
	@Override
    public CheckBoxListItemWithVarFilterRoutes getItem(int position)
    {
        return filteredData.get(position);
    }
	
	/**
	 * Indexes the full list, the same space as sba keys, so it turns a getSelectedIds key back
	 * into an item.
	 */
	public CheckBoxListItemWithVarFilterRoutes getOriginalItem(int position)
	{
		 return orginalData.get(position);
	}
	
	private class ItemFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            // The constraint must be non-null; matching is case-insensitive.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<CheckBoxListItemWithVarFilterRoutes> list = orginalData;

            int count = list.size();
            final ArrayList<CheckBoxListItemWithVarFilterRoutes> nlist = new ArrayList<CheckBoxListItemWithVarFilterRoutes>();
            
            String metaData = "";
            
            for (int i = 0; i < count; i++)
            {
            	if(LoginActivity.orgRoleType == 4)
            	{
            		metaData = list.get(i).dataString;
            	}
            	
                // Text search covers title, code and description.
                String filterableString = list.get(i).title + " " + list.get(i).code + " "+list.get(i).description;
                // An empty constraint matches every item.
                if (filterableString.toLowerCase().contains(filterString))
                {
                	  // With no pair filter, type 1 or 2 also accepts items of type 3, and any
                	  // other type needs an exact match; for example type 2 keeps items of type 2
                	  // and 3 but drops type 1.
                	  if(pairFilter == -1)
                	  {
                		  if(selectedFilterType == -1)
                    		  nlist.add(list.get(i));
                		  else if(selectedFilterType == 1 ||
                				  selectedFilterType == 2)
                		  {
                			  if(list.get(i).filterType == selectedFilterType || list.get(i).filterType == 3)
                				  nlist.add(list.get(i));
                		  }
                		  else if(list.get(i).filterType == selectedFilterType)
                			  nlist.add(list.get(i));
                	  }
                	  else
                	  {
                		  // A pair filter ignores selectedFilterType and keeps items whose
                		  // pairData holds that value; pairData must be non-null.
                		  if(list.get(i).pairData.contains(pairFilter))
                		  {
                			  nlist.add(list.get(i));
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
        	// Only the shown list changes; sba indexes still refer to orginalData.
        	filteredData = (ArrayList<CheckBoxListItemWithVarFilterRoutes>) results.values;
            notifyDataSetChanged();
        }

    }
}
