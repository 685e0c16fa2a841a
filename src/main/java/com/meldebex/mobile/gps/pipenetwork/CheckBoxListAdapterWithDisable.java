/*
 * ArrayAdapter over CheckBoxListItem rows with text filtering and highlighting of selected rows.
 * The constructor copies the array into orginalData, and filteredData starts as that same list.
 * ItemFilter replaces filteredData with the matching items, so getCount, getItem and getView work
 * on filtered positions while the selection methods use positions in orginalData. Selection is
 * tracked twice: in sba, a static array keyed by original position, and in selectionHashMap, which
 * getView reads to choose the row background. toggleSelection updates both, while disableSelection
 * and selectView change only sba.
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

public class CheckBoxListAdapterWithDisable extends ArrayAdapter<CheckBoxListItem> implements Filterable {


    Context context;
    CheckBoxListItem[] data = null;
    List<CheckBoxListItem> orginalData=new ArrayList<>();
    List<CheckBoxListItem> filteredData=new ArrayList<>();
    /**
     * Static, so it is shared by every instance of this adapter and keeps its entries until
     * clearSelections is called.
     */
    public static  SparseBooleanArray sba = new SparseBooleanArray();
    HashMap<CheckBoxListItem , Boolean > selectionHashMap;
    /**
     * Uses CustomCheckBoxListAdapter's holder type, not the nested ListItemHolder below, and is
     * reassigned on every getView call.
     */
    CustomCheckBoxListAdapter.ListItemHolder holder;
    int layoutResourceId;
    private ItemFilter mFilter = new ItemFilter();

    /**
     * Constructor to create ListAdapter
     */
    public CheckBoxListAdapterWithDisable(Context context, int textViewResourceId, CheckBoxListItem[] objects) {
        super(context, textViewResourceId, objects);
        layoutResourceId=textViewResourceId;
        this.context = context;
        this.data = objects;
        for (int i=0;i<objects.length;i++)
            orginalData.add(objects[i]);
        // Both fields point to one list object until the first filter result is published.
        filteredData=orginalData;
        selectionHashMap=new HashMap<>();


    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        holder = null;
        // A new row is inflated and its views are cached in a holder through setTag. Recycled rows
        // read that holder back, and both branches then bind the same fields.
        if (convertView==null) {


        // The cast requires that the context passed to the constructor is an Activity.
        LayoutInflater layoutInf = ((Activity)context).getLayoutInflater();
            convertView = layoutInf.inflate(layoutResourceId, parent,false);
            holder = new CustomCheckBoxListAdapter.ListItemHolder();
            holder.isChecked = false;

            holder.slno = (TextView) convertView.findViewById(R.id.checkbox_slno);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.checkbox_title);
            holder.code = (TextView) convertView.findViewById(R.id.checkbox_code);
            holder.description = (TextView) convertView.findViewById(R.id.checkbox_des);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.list_item_checkbox);
            convertView.setTag(holder);

            CheckBoxListItem tempItem = filteredData.get(position);
            holder.slno.setText(Integer.toString(tempItem.slno));
            holder.txtTitle.setText(tempItem.title);
            holder.code.setText(tempItem.code);
            holder.description.setText(tempItem.description);




            Log.d("ItemChecked getView",position+" hashmap: "+selectionHashMap.containsKey(tempItem));

        // The match is case-sensitive, so only a code containing exactly "Not Paid" gets the red
        // serial-number background.
        if (tempItem.code.contains("Not Paid")) {
            holder.slno.setBackgroundColor(MainActivity.red);
        }else
            holder.slno.setBackgroundColor(MainActivity.graph3);

        // A row is highlighted only when its map entry exists and is true. A false entry and a
        // missing entry both get the default drawable.
        if (selectionHashMap.containsKey(tempItem)) {
            if (selectionHashMap.get(tempItem)){
                holder.container.setBackgroundColor(MainActivity.selection);
            }else {
                holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);
            }
        }else
            holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);

        }else {

            holder= (CustomCheckBoxListAdapter.ListItemHolder) convertView.getTag();

            CheckBoxListItem tempItem = filteredData.get(position);
            holder.slno.setText(Integer.toString(tempItem.slno));
            holder.txtTitle.setText(tempItem.title);
            holder.code.setText(tempItem.code);
            holder.description.setText(tempItem.description);




            Log.d("ItemChecked getView",position+" hashmap: "+selectionHashMap.containsKey(tempItem));

        if (tempItem.code.contains("Not Paid")) {
            holder.slno.setBackgroundColor(MainActivity.red);
        }else
            holder.slno.setBackgroundColor(MainActivity.graph3);

        if (selectionHashMap.containsKey(tempItem)) {
            if (selectionHashMap.get(tempItem)){
                holder.container.setBackgroundColor(MainActivity.selection);
            }else {
                holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);
            }
        }else
            holder.container.setBackgroundDrawable(MainActivity.defaultDrawable);
        }


        return convertView;
    }

    /**
     * Toggling the selection of an item and updating the listView
     */
    public void toggleSelection(CheckBoxListItem selectedItem)
    {
        // indexOf compares with equals. CheckBoxListItem does not override equals, so this is
        // object identity, and an item missing from the original list gives -1. The current state
        // is read from sba, not from the map. For example, an item that disableSelection set at
        // index 3 toggles to false in the map and is then deleted from sba.
        int position = orginalData.indexOf(selectedItem);
        boolean isSelected= sba.get(position);
            selectionHashMap.put(selectedItem,!isSelected);
        selectView( position, !isSelected );
    }

    /**
     * To Update ItemList is Selected
     */
    public void selectView(int position, boolean value)
    {


        // false deletes the key instead of storing false, so getSelectedIds only ever holds
        // selected positions.
        if(value) {

            sba.put(position, value);
        } else
            sba.delete(position);

        notifyDataSetChanged();


    }



    /**
     * Returns the live static array itself, so callers see later changes and can alter the
     * selection.
     */
    public SparseBooleanArray getSelectedIds()
    {
        return sba;
    }



    /**
     * For clearing all selections and the selection map
     */

    public void clearSelections() {

           // No notifyDataSetChanged follows, so visible rows keep their highlight until the list
           // next redraws.
           if(sba.size()>0)
           sba.clear();
        selectionHashMap.clear();
    }

    // disable Item selections
    public void disableSelection(int i){
        selectView(i,true);

    }

    @Override
    public Filter getFilter() {


        return mFilter;
    }



    @Override
    public int getCount() {
        return  filteredData.size();
    }

    public int getOriginalCount() {
        return  orginalData.size();
    }

    public CheckBoxListItem getItem(int position) {

        return filteredData.get(position);
    }
    public CheckBoxListItem getOriginalItem(int position) {

        return orginalData.get(position);
    }

    static class ListItemHolder
    {

        TextView code;
        TextView slno;
        TextView txtTitle;
        TextView description;
        Boolean isChecked;
        RelativeLayout container;


    }


    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Matching is case-insensitive against the title and code joined by a space. "road"
            // matches the title "Main Road", and an empty constraint matches every item.
            String filterString = constraint.toString().toLowerCase();




            FilterResults results = new FilterResults();



            // Each pass starts from orginalData, so a shorter query after a longer one widens the
            // results again.
            final List<CheckBoxListItem> list = orginalData;


            int count = list.size();
            final ArrayList<CheckBoxListItem> nlist = new ArrayList<>();

            String filterableString ;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i).title + " " + list.get(i).code;


                if (filterableString.toLowerCase().contains(filterString)) {

                    nlist.add(list.get(i));
                }
            }
            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // After this, adapter positions index the filtered list, while sba and toggleSelection
            // still use positions in orginalData.
            filteredData= (ArrayList<CheckBoxListItem>) results.values;
            notifyDataSetChanged();
        }

    }
}
