/*
 * Shows payment history as a RecyclerView table, one row per PaymentHistoryModel with pay date,
 * receipt number and amount. The list comes through the constructor or setModel, and highlighted
 * receipt numbers come through setSelectedIds, which rebinds every row. setModel swaps the
 * reference without notifying, so the new rows appear on the next rebind.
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

public class PaymentTableViewAdapter extends RecyclerView.Adapter<PaymentTableViewAdapter.RowViewHolder>{
    /**
     * Receipt numbers to highlight. It starts empty, so no row is highlighted until setSelectedIds
     * is called.
     */
    private List<Integer> selectedIds = new ArrayList<>();
    /**
     * Must be non-null by the time getItemCount runs.
     */
    List<PaymentHistoryModel> dataList;

    Context mcontext;
    public PaymentTableViewAdapter(Context context, List<PaymentHistoryModel> dataList) {
        this.dataList = dataList;
        this.mcontext = context;
    }

    public void setModel(List<PaymentHistoryModel> dataList) {
        this.dataList = dataList;
    }


    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //item layout design file
        View view = LayoutInflater.from(mcontext).inflate(R.layout.watermeter_payment_history_list_items, parent, false);
        return new RowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        // Backgrounds and text colours are reapplied on every bind, because recycled holders keep
        // styling from earlier rows.
        holder.txtPaymentDate.setBackgroundResource(R.drawable.table_content_cell_bg);
        holder.txtPaymentDate.setTextColor(Color.parseColor("#FF0000"));
        holder.txtReceiptNo.setBackgroundResource(R.drawable.table_content_cell_bg);
        holder.txtReceiptNo.setTextColor(Color.parseColor("#FF0000"));
        holder.txtAmount.setBackgroundResource(R.drawable.table_content_cell_bg);
        holder.txtAmount.setTextColor(Color.parseColor("#FF0000"));
        //display text
        holder.txtPaymentDate.setText(dataList.get(position).getPaydate());
        holder.txtAmount.setText(dataList.get(position).getAmount());
        // The receipt number is both the shown text and the selection key. contains autoboxes it
        // and compares by value.
        int id = dataList.get(position).getReceipt_no();
        holder.txtReceiptNo.setText(String.valueOf(id));

        // On API 23 and above, a selected row gets an accent-coloured foreground drawn over its
        // cells.
        if (selectedIds.contains(id)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.rootView.setForeground(new ColorDrawable(ContextCompat.getColor(mcontext, R.color.colorAccent)));
            }
        } else {
            // A transparent foreground removes an accent overlay left on a recycled holder. Below
            // API 23, unselected rows get a red background instead.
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
     * Out-of-range positions throw from the underlying list.
     */
    public PaymentHistoryModel getItem(int position) {
        return dataList.get(position);
    }

    /**
     * Stores the caller's list itself, so later changes to it take effect on the next bind.
     */
    public void setSelectedIds(List<Integer> selectedIds) {
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    /**
     * Looks up the three cells and the row layout once, so each bind only sets values.
     */
    public class RowViewHolder extends RecyclerView.ViewHolder {
        //Initilaize each view fron design.xml file
        public View view;
        protected TextView txtPaymentDate;
        protected TextView txtReceiptNo;
        protected TextView txtAmount;
        public int position;
        LinearLayout rootView;
        public RowViewHolder(View itemView){
            super(itemView);
            view = itemView;
            txtPaymentDate = (TextView)itemView.findViewById(R.id.wm_payment_date);
            txtReceiptNo = (TextView)itemView.findViewById(R.id.wm_receipt_no);
            txtAmount = (TextView)itemView.findViewById(R.id.wm_payment_amount);
            rootView = (LinearLayout)itemView.findViewById(R.id.payment_history_fill_items_layout);
        }
    }
}
