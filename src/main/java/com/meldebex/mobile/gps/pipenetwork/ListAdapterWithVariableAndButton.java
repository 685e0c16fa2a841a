/*
 * Backs a searchable list whose rows show a serial number, title, code and description, plus a
 * button that opens a popup with that row's details. The full item list is kept in orginalData and
 * the visible subset in filteredData. getCount, getItem and getView all read the filtered list,
 * while ItemFilter rebuilds it from the full list on each search. Selection is tracked twice:
 * selectionHashMap, keyed by item, drives row highlighting, and the static sba, keyed by position
 * in the unfiltered list, is what getSelectedIds returns. Both are updated together through
 * toggleSelection, setFullSelection or clearSelections.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.NetworkDesignList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List adapter whose rows carry a button that opens a popup for the row's item.
 * The class gives the additional ability to change the color of a row when toggled
 * It also has an <code>SparseBooleanArray</code> to keep track of selected items(rows)
 * Has a filter to search keywords (title and code) in a list
 */

public class ListAdapterWithVariableAndButton extends ArrayAdapter<CheckBoxListItemWithVariable> implements Filterable {
    
    /**
     * Holder of the row most recently bound by getView; it is overwritten on every call.
     */
    ListItemHolder holder;
    int layoutResourceId;
    Context context;
    CheckBoxListItemWithVariable[] data = null;
    /**
     * Every item in its original order; positions in this list are the keys used in sba.
     */
    List<CheckBoxListItemWithVariable> orginalData = new ArrayList<CheckBoxListItemWithVariable>();
    /**
     * Items currently shown; it starts as the very same list object as orginalData and is replaced
     * by each filter result.
     */
    List<CheckBoxListItemWithVariable> filteredData = new ArrayList<CheckBoxListItemWithVariable>();
    private ItemFilter mFilter = new ItemFilter();
    /**
     * Per-item highlight flag read by getView; an item absent from the map is drawn unselected.
     */
    HashMap<CheckBoxListItemWithVariable, Boolean> selectionHashMap;
    
    // Selected positions in the unfiltered list, shared by all instances
    public static SparseBooleanArray sba = new SparseBooleanArray();
    
    public ListAdapterWithVariableAndButton(Context context, int layoutResourceId, CheckBoxListItemWithVariable[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        for (int i=0; i<data.length; i++) {
            orginalData.add(data[i]);
        }
        // This aliases rather than copies, so until a filter runs both fields refer to one list.
        filteredData = orginalData;
        selectionHashMap = new HashMap<CheckBoxListItemWithVariable, Boolean>();
    }
    
    /**
     * Binds the filteredData item at the given position into a row. With no recycled view it
     * inflates a new row and caches its child views in a holder; otherwise it reuses the holder
     * stored in the recycled row's tag.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
            
        holder = new ListItemHolder();

        if (row == null) {
            // The cast requires the adapter to be built with an Activity context.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder.isChecked = false;
            holder.slno = (TextView) row.findViewById(R.id.checkbox_slno);
            holder.txtTitle = (TextView) row.findViewById(R.id.checkbox_title);
            holder.code = (TextView) row.findViewById(R.id.checkbox_code);
            holder.description = (TextView) row.findViewById(R.id.checkbox_des);
            holder.container = (RelativeLayout) row.findViewById(R.id.list_item_checkbox);
            holder.button = (Button)row.findViewById(R.id.checkbox_btn);
            row.setTag(holder);
            
            CheckBoxListItemWithVariable slrow = filteredData.get(position); 
            holder.slno.setText(Integer.toString(slrow.slno));
            holder.txtTitle.setText(slrow.title);
            holder.code.setText(slrow.code);
            holder.description.setText(slrow.description);
            
            Log.d("ItemChecked getView", position + " hashmap: " + selectionHashMap.containsKey(slrow));
            // The background is set in every case, including the default, because a recycled row
            // may still carry the selection colour of the item it showed before.
            if (selectionHashMap.containsKey(slrow)) {
                if (selectionHashMap.get(slrow)) {
                    holder.container.setBackgroundColor(MainActivity.selection);
                } else {
                    holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);
                }
            } else {
                holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);
            }
            
            // The item is looked up at click time by the captured filtered position, and its id,
            // title, description, dataCode and dataString go to the popup.
            holder.button.setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View view ) {
                      Log.d("ListBtn clicked", "pos=" + position);
                      CheckBoxListItemWithVariable selectedRow = filteredData.get(position);
                      
                      NetworkDesignList.showPopup(view, selectedRow.id, selectedRow.title, selectedRow.description, selectedRow.dataCode, selectedRow.dataString);
                  }
            });
            
        } else {
            holder = (ListItemHolder)row.getTag();
            CheckBoxListItemWithVariable slrow = filteredData.get(position); 
            holder.slno.setText(Integer.toString(slrow.slno));
            holder.txtTitle.setText(slrow.title);
            holder.code.setText(slrow.code);
            holder.description.setText(slrow.description);
            
            Log.d("ItemChecked getView", position + " hashmap: " + selectionHashMap.containsKey(slrow));
            if (selectionHashMap.containsKey(slrow)) {
                if (selectionHashMap.get(slrow)) {
                    holder.container.setBackgroundColor(MainActivity.selection);
                } else {
                    holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);
                }
            } else {
                holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);
            }
            
            // The listener is replaced on every bind so a recycled row's button refers to its new
            // position rather than the one the row was created for.
            holder.button.setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View view ) {
                      Log.d("ListBtn clicked", "pos=" + position);
                      CheckBoxListItemWithVariable selectedRow = filteredData.get(position);
                      
                      NetworkDesignList.showPopup(view, selectedRow.id, selectedRow.title, selectedRow.description, selectedRow.dataCode, selectedRow.dataString);
                  }
            });
        }
        
        return row;        
    }
    
    /**
     * Sets the same flag on every currently visible (filtered) item, in both the map and sba at
     * the item's unfiltered position. Hidden items keep their state, and each item triggers its
     * own list refresh through selectView.
     */
    public void setFullSelection(boolean val){
        for (CheckBoxListItemWithVariable r : filteredData) {
            int pos = orginalData.indexOf(r); 
            selectionHashMap.put(r, val);
            selectView(pos, val);
        }
    }
    
    // For highlighting rows which are toggled
    // Here the row object is added in the hashmap
    public void toggleSelection(CheckBoxListItemWithVariable row) {

        // sba decides the current state, and the new value is its negation at the item's
        // unfiltered position. For example, an item at index 3 with no entry in sba reads false,
        // so both stores get true; a second toggle reads true, stores false in the map and deletes
        // the sba entry.
        int pos = orginalData.indexOf(row);
        selectionHashMap.put(row, !sba.get(pos));
        selectView(pos, !sba.get(pos));
    }

    // Put or delete selected position into SparseBooleanArray
    public void selectView(int position, boolean value) {
        // Only true values are stored and deselecting removes the key, so sba.size() equals the
        // number of selected positions.
        if (value) {
            sba.put(position, value);
        }
        else {
            sba.delete(position);
        }
        // Redraws the list so getView applies the new highlight.
        notifyDataSetChanged();
    }

    // Return the selected positions
    public SparseBooleanArray getSelectedIds() {    
        // This returns the live static array, keyed by unfiltered position.
        return sba;    
    }
    
    public void clearSelections(){
        if (sba.size() > 0){
            sba.clear();    
        }
        // The map is cleared unconditionally; the size check above guards only sba.
        selectionHashMap.clear();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }
    
    /**
     * Case-insensitive substring search over title and code. Android's Filter runs
     * performFiltering on a worker thread and publishResults on the UI thread, and only
     * publishResults assigns filteredData.
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            
            String filterString = constraint.toString().toLowerCase();
            
            FilterResults results = new FilterResults();
            
            final List<CheckBoxListItemWithVariable> list = orginalData;
            
            int count = list.size();
            final ArrayList<CheckBoxListItemWithVariable> nlist = new ArrayList<CheckBoxListItemWithVariable>(count);
            
            CheckBoxListItemWithVariable filterableString;
            
            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                // Title and code are joined with a space, so a term can span both. Title "Main
                // Pipe" with code "MP7" gives "main pipe mp7", which "pipe mp" matches. Each
                // search starts from the full list, so narrowing and widening a search behave
                // alike.
                if ((filterableString.title + " " + filterableString.code).toLowerCase().contains(filterString)) {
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
            // The list is replaced rather than edited, which leaves orginalData intact.
            filteredData = (ArrayList<CheckBoxListItemWithVariable>) results.values;
            notifyDataSetChanged();
        }

    }
    
    /**
     * Counts and items come from the filtered list, so positions passed to getView and getItem are
     * filtered positions. Use getOriginalCount and getOriginalItem for indices that match sba.
     */
    @Override
    public int getCount() {
        return filteredData.size();
    }
    
    public int getOriginalCount() {
        return orginalData.size();
    }
    
    @Override
    public CheckBoxListItemWithVariable getItem(int position) {
        return filteredData.get(position);
    }
    
    public CheckBoxListItemWithVariable getOriginalItem(int position) {
        return orginalData.get(position);
    }
    
    /**
     * Caches a row's child views so recycled rows skip the findViewById lookups.
     */
    static class ListItemHolder {
        Boolean isChecked;
        TextView slno;
        TextView txtTitle;
        TextView code;
        TextView description;
        RelativeLayout container;
        Button button;
    }
}
