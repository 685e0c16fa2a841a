/*
 * Binds a fixed array of items to list rows, showing each item's number, title, code and
 * description, and reuses inflated rows through a holder stored in the row's tag.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class CustomListAdapter extends ArrayAdapter<ListItem>
{
	int layoutResourceId;
	Context context;
	ListItem data[] = null;

	public CustomListAdapter(Context context, int layoutResourceId, ListItem[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ListItemHolder holder;

		if(row == null)
		{
			// The context must be an Activity, or this cast throws.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new ListItemHolder();
			holder.slno = (TextView)row.findViewById(R.id.checkbox_slno);
			holder.txtTitle = (TextView)row.findViewById(R.id.checkbox_title);
			holder.txtCode = (TextView)row.findViewById(R.id.list_item2);
			holder.description = (TextView)row.findViewById(R.id.list_cluster_des);
			// The holder is saved on the row so a recycled row skips the findViewById lookups.
			row.setTag(holder);
		}
		else 
		{
			holder = (ListItemHolder)row.getTag();
		}

		// Reads straight from the constructor's array, so position must be below its length.
		ListItem temp = data[position];
		holder.slno.setText(Integer.toString(temp.slno));
		holder.txtTitle.setText(temp.title);
		holder.txtCode.setText(temp.code);
		holder.description.setText(temp.description);

		return row;
	}

	static class ListItemHolder
	{
		TextView slno;
		TextView txtCode;
		TextView txtTitle;
		TextView description;
	}

}
