/*
 * Shows bill collection history as a table in a RecyclerView, one row per CollectionModel with
 * bill number, date, amount and late due. The caller supplies the list through the constructor or
 * setModel, and supplies the highlighted bill numbers through setSelectedIds. Each bind reads both
 * the list and the selection, so a row's highlight follows whether its bill number is currently
 * selected. setModel only swaps the list reference, so the rows shown change on the next rebind.
 */
package com.meldebex.mobile.gps.pipenetwork.watermeter_billing;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.meldebex.mobile.gps.pipenetwork.R;

import java.util.ArrayList;
import java.util.List;

public class CollectionTableViewAdapter extends RecyclerView.Adapter<CollectionTableViewAdapter.RowViewHolder> {
    /**
     * Bill numbers to highlight, matched against getBillno. It starts empty, so no row is
     * highlighted until setSelectedIds is called.
     */
    private List<Integer> selectedIds = new ArrayList<>();
    /**
     * Must be non-null before the RecyclerView asks for a count, because getItemCount calls size()
     * on it.
     */
    List<CollectionModel> dataList;

    Context mcontext;
    public CollectionTableViewAdapter(Context context, List<CollectionModel> dataList) {
        this.dataList = dataList;
        this.mcontext = context;
    }

    public void setModel(List<CollectionModel> dataList) {
        this.dataList = dataList;
    }


    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //item layout design file
        View view = LayoutInflater.from(mcontext).inflate(R.layout.watermeter_collection_history_list_items, parent, false);
        return new RowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        // Cell backgrounds and text colours are set on every bind, because recycled holders arrive
        // with whatever an earlier row left on them.
        holder.txtBillno.setBackgroundResource(R.drawable.table_content_cell_bg);
        holder.txtBillno.setTextColor(Color.parseColor("#FF0000"));
        holder.txtDate.setBackgroundResource(R.drawable.table_content_cell_bg);
        holder.txtDate.setTextColor(Color.parseColor("#FF0000"));
        holder.txtAmount.setBackgroundResource(R.drawable.table_content_cell_bg);
        holder.txtAmount.setTextColor(Color.parseColor("#FF0000"));
        holder.txtLateDue.setBackgroundResource(R.drawable.table_content_cell_bg);
        holder.txtLateDue.setTextColor(Color.parseColor("#FF0000"));
        //display text
        holder.txtDate.setText(dataList.get(position).getDate());
        holder.txtAmount.setText(dataList.get(position).getAmount());
        holder.txtLateDue.setText(dataList.get(position).getLateDue());
        // The bill number is both the displayed text and the selection key. contains(id) autoboxes
        // it, so matching is by value: bill 1032 matches a list entry of 1032.
        int id = dataList.get(position).getBillno();
        holder.txtBillno.setText(String.valueOf(id));

        if (selectedIds.contains(id)) {
            // setForeground on a plain view needs API 23 (M). Below that, selected rows get a
            // transparent background and unselected rows get a red background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.rootView.setForeground(new ColorDrawable(ContextCompat.getColor(mcontext, R.color.colorAccent)));
            } else {
                holder.rootView.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            // The transparent foreground clears an accent overlay that a recycled holder may still
            // carry from a selected row.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.rootView.setForeground(new ColorDrawable(ContextCompat.getColor(mcontext, android.R.color.transparent)));
            } else {
                holder.rootView.setBackgroundColor(Color.RED);
            }
        }
    }

    @Override
    public int getItemCount() {
        //return list size
        return dataList.size();
    }

    /**
     * Returns the model at the adapter position. An out-of-range position throws
     * IndexOutOfBoundsException from the list.
     */
    public CollectionModel getItem(int position) {
        return dataList.get(position);
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show on
     * the next bind. notifyDataSetChanged rebinds every visible row so highlights refresh at once.
     */
    public void setSelectedIds(List<Integer> selectedIds) {
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    /**
     * Looks up the four cells and the row layout once per holder, so binds only set values and
     * never search the view tree.
     */
    public class RowViewHolder extends RecyclerView.ViewHolder {
        //Initilaize each view fron design.xml file
        public View view;
        protected TextView txtBillno;
        protected TextView txtDate;
        protected TextView txtAmount;
        protected TextView txtLateDue;
        public int position;
        LinearLayout rootView;
        public RowViewHolder(View itemView){
            super(itemView);
            view = itemView;
            txtBillno = (TextView)itemView.findViewById(R.id.wm_billno);
            txtDate = (TextView)itemView.findViewById(R.id.wm_bill_Date);
            txtAmount = (TextView)itemView.findViewById(R.id.wm_bill_amount);
            txtLateDue = (TextView)itemView.findViewById(R.id.wm_bill_late_due);
            rootView = (LinearLayout)itemView.findViewById(R.id.collection_fill_item_layout);
        }
    }
}
