/*
 * Shows an array of CheckBoxListItem entries as list rows with serial number, title, code and
 * description, and marks chosen positions by painting the row background. Selection is kept in a
 * static SparseBooleanArray keyed by position, so every instance of this adapter shares it. The
 * select methods write that array and refresh the list, and getView reads it each time a row is
 * drawn.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

public class UserCheckBoxListAdapter extends ArrayAdapter<CheckBoxListItem>{
    Context context;
    int layoutResourceId;
    CheckBoxListItem data[] = null;
    /**
     * Only selected positions are stored as true. A key that was deleted and one never set both
     * read as false, which is how getView tells unselected rows.
     */
    public static SparseBooleanArray sba = new SparseBooleanArray();


    public UserCheckBoxListAdapter(Context context, int layoutResourceId, CheckBoxListItem[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ListItemHolder holder;
        View row = convertView;

        // A row is inflated only when no recycled view is supplied. The holder stored as the row's
        // tag saves the four findViewById lookups when the row is reused.
        if(convertView == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent,false);

            holder = new ListItemHolder();
            holder.isChecked = false;

            holder.slno = (TextView)row.findViewById(R.id.checkbox_slno);
            holder.txtTitle = (TextView)row.findViewById(R.id.checkbox_title);
            holder.code = (TextView)row.findViewById(R.id.checkbox_code);
            holder.description = (TextView)row.findViewById(R.id.checkbox_des);

            holder.container = (RelativeLayout) row.findViewById(R.id.list_item_checkbox);


            row.setTag(holder);
        }
        else
        {
            holder = (ListItemHolder)row.getTag();
        }

        CheckBoxListItem item = data[position];
        holder.slno.setText(Integer.toString(item.slno));
        holder.txtTitle.setText(item.title);
        holder.code.setText(item.code);
        holder.description.setText(item.description);

        Log.d("ItemChecked getView", ""+position);
        // Both branches set the color because a recycled row may still carry the background of the
        // position it showed before.
        if(sba.get(position)){

            holder.container.setBackgroundColor(MainActivity.disabled);
        }else{

            holder.container.setBackgroundColor(MainActivity.transparent);
        }

        return row;
    }

    public void disableSelection(int position){
        selectView(position,true);
    }

    public void toggleSelection(int position){
        // Flips the stored state. For example, a selected position 3 reads true and is passed
        // false, so selectView deletes key 3.
        selectView(position,!sba.get(position));
    }

    /**
     * Passing false deletes the key instead of storing false, so size() on the array counts only
     * selected positions.
     */
    public void selectView(int position, boolean value){
        if(value){
            sba.put(position, value);
        }else{
            sba.delete(position);
        }
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds(){
        return sba;
    }

    public void clearSelections(){
        if(sba.size()>0){
            sba.clear();
        }
    }

    static class ListItemHolder
    {
        TextView slno;
        TextView txtTitle;
        TextView code;
        TextView description;
        RelativeLayout container;
        Boolean isChecked;
    }
}
