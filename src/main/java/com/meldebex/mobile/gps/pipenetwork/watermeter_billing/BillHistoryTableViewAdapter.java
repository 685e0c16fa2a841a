/*
 * Binds bill records to table-style rows of four red text cells and highlights rows whose bill
 * number is in the current selection. The activity passes the record list at construction and a
 * selection list through setSelectedIds, which stores that list and redraws every row.
 * onBindViewHolder then checks each row's bill number against the selection. getItemCount, getItem
 * and binding all read rows by position from the same list.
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.meldebex.mobile.gps.pipenetwork.R;

import java.util.ArrayList;
import java.util.List;

public class BillHistoryTableViewAdapter extends RecyclerView.Adapter<BillHistoryTableViewAdapter.RowViewHolder> {
    List<BillingHistoryModel> dataList;
    private List<Integer> selectedIds = new ArrayList<Integer>();

    Context mcontext;

    public BillHistoryTableViewAdapter(Context ctx, List<BillingHistoryModel> data) {
        this.dataList = data;
        mcontext = ctx;
    }

    /**
     * Replaces the backing list without notifying the RecyclerView.
     */
    public void setModel(List<BillingHistoryModel> data) {
        this.dataList = data;
    }

    @NonNull
    @Override
    public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //here we create a new view and inflate here.
        View view = LayoutInflater.from(mcontext).inflate(R.layout.watermeter_bill_history_list_items, parent, false);
        return new RowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RowViewHolder viewHolder, int i) {
        //setting the styles for the table content cells
        viewHolder.txtBillno.setBackgroundResource(R.drawable.table_content_cell_bg);
        viewHolder.txtBillno.setTextColor(Color.parseColor("#FF0000"));
        viewHolder.txtDate.setBackgroundResource(R.drawable.table_content_cell_bg);
        viewHolder.txtDate.setTextColor(Color.parseColor("#FF0000"));
        viewHolder.txtAmount.setBackgroundResource(R.drawable.table_content_cell_bg);
        viewHolder.txtAmount.setTextColor(Color.parseColor("#FF0000"));
        viewHolder.txtStatus.setBackgroundResource(R.drawable.table_content_cell_bg);
        viewHolder.txtStatus.setTextColor(Color.parseColor("#FF0000"));
        //assigning the values to the view elements from the data source
        viewHolder.txtDate.setText(dataList.get(i).getDate());
        viewHolder.txtAmount.setText(dataList.get(i).getAmount());
        viewHolder.txtStatus.setText(dataList.get(i).getStatus());

        int billno = dataList.get(i).getBillno();
        viewHolder.txtBillno.setText(String.valueOf(billno));

        // Both branches set the foreground and the background because holders are reused; without
        // the reset, a recycled row would keep an earlier row's highlight.
        if (selectedIds.contains(billno)) {
            // View.setForeground exists only from API 23, so older devices get only the background
            // color.
            if (Build.VERSION.SDK_INT >= 23) {
                viewHolder.rootView.setForeground(new ColorDrawable(ContextCompat.getColor(mcontext, R.color.colorAccent)));
            }
            viewHolder.rootView.setBackgroundColor(Color.parseColor("#FF0000"));
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                viewHolder.rootView.setForeground(new ColorDrawable(ContextCompat.getColor(mcontext, android.R.color.transparent)));
            }
            viewHolder.rootView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Throws for a position outside the list, as List.get does.
     */
    public BillingHistoryModel getItem(int i) {
        return dataList.get(i);
    }

    /**
     * Keeps the caller's list object rather than a copy, then redraws all rows, since any number
     * of them may have changed.
     */
    public void setSelectedIds(List<Integer> selectedIds) {
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    /**
     * Looks up the four cells and the row layout once per inflated view, so binding does not
     * search the view tree again.
     */
    public class RowViewHolder extends RecyclerView.ViewHolder {
        public int position;
        protected TextView txtBillno;
        protected TextView txtDate;
        protected TextView txtAmount;
        protected TextView txtStatus;
        public View view;
        LinearLayout rootView;

        public RowViewHolder(@NonNull final View itemView) {
            super(itemView);
            this.view = itemView;
            txtBillno = (TextView) itemView.findViewById(R.id.wm_billno);
            txtDate = (TextView) itemView.findViewById(R.id.wm_bill_Date);
            txtAmount = (TextView) itemView.findViewById(R.id.wm_bill_amount);
            txtStatus = (TextView) itemView.findViewById(R.id.wm_bill_status);
            rootView = itemView.findViewById(R.id.bill_fill_item_layout);
        }
    }
}
