/*
 * Shows a fixed list of bills in a RecyclerView and lets the user select bills through a
 * contextual action mode. A long press on a row opens a popup menu; if selection is off, it turns
 * selection on and starts the action mode, then toggles that row. Later taps toggle rows only
 * while selection is on. Selected bill numbers are kept in selectedIds, which is handed to the
 * adapter to repaint rows, and the action mode title shows the count. Clearing the last selection
 * finishes the action mode, whose destroy callback turns selection off.
 */
package com.meldebex.mobile.gps.pipenetwork.watermeter_billing;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldebex.mobile.gps.pipenetwork.R;

import java.util.ArrayList;
import java.util.List;

public class BillHistoryShowingActivity extends AppCompatActivity implements ActionMode.Callback {
    List<BillingHistoryModel> dataList;
    BillHistoryTableViewAdapter adapter;
    RecyclerView recyclerView;
    static Context contextt;
    static Activity activity;
    Button backButton;
    private ActionMode actionMode;
    private boolean isMultiSelect = false;
    private List<Integer> selectedIds = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        backButton = findViewById(R.id.bill_history_back_button);

        setContentView(R.layout.activity_bill_history_showing);
        setTitle("Bill History");
        recyclerView = findViewById(R.id.recycler_view_bill_history_list);
        // getDataList fills the dataList field, and the adapter keeps a reference to that same
        // list.
        adapter = new BillHistoryTableViewAdapter(BillHistoryShowingActivity.this, getDataList());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(BillHistoryShowingActivity.this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        //added long touch listener.
        recyclerView.addOnItemTouchListener(new BillHistoryItemClick(BillHistoryShowingActivity.this, recyclerView, new BillHistoryItemClick.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Plain taps do nothing until a long press has turned selection on.
                if (isMultiSelect) {
                    multiSelect(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                ShowPopUp(BillHistoryShowingActivity.this, view);
                Toast.makeText(getApplicationContext(), "Looong zclicked", Toast.LENGTH_SHORT).show();
                // A new list is made each time selection starts, so bills from an earlier
                // selection do not carry over; startActionMode shows the bar and calls
                // onCreateActionMode.
                if (!isMultiSelect) {
                    selectedIds = new ArrayList<Integer>();
                    isMultiSelect = true;
                    if (actionMode == null) {
                        actionMode = startActionMode(BillHistoryShowingActivity.this);
                    }
                }
                // The long-pressed row is toggled in both cases, so a long press on a row that is
                // already selected deselects it.
                multiSelect(position);
            }
        }));
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds eight hard-coded records with distinct bill numbers 101 to 108. Exceptions while
     * adding are swallowed, and a toast reports an empty list.
     */
    private List<BillingHistoryModel> getDataList() {
        dataList = new ArrayList<>();
        try {
            dataList.add(new BillingHistoryModel(101, "02/10/19", "150", "paid"));
            dataList.add(new BillingHistoryModel(102, "03/10/19", "1000", "paid"));
            dataList.add(new BillingHistoryModel(103, "12/10/19", "250", "paid"));
            dataList.add(new BillingHistoryModel(104, "15/10/19", "150", "paid"));
            dataList.add(new BillingHistoryModel(105, "18/10/19", "250", "paid"));
            dataList.add(new BillingHistoryModel(106, "19/10/19", "300", "paid"));
            dataList.add(new BillingHistoryModel(107, "22/10/19", "320", "paid"));
            dataList.add(new BillingHistoryModel(108, "25/10/19", "400", "paid"));
        } catch (Exception e) {

        }


        if (dataList.size() == 0)
            Toast.makeText(BillHistoryShowingActivity.this, "No record found", Toast.LENGTH_LONG).show();
        return dataList;
    }

    /**
     * Public with a single View argument, the form a layout's android:onClick attribute needs; it
     * closes this screen.
     */
    public void cancleButtonClickOnBillHistoryPage(View view) {

        finish();

    }

    /**
     * Returning true lets the action mode be created, so startActionMode yields the mode.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the action mode's menu did not change.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Returning false leaves menu item clicks unhandled here.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs whenever the mode finishes, including the finish() in multiSelect, so resetting the
        // flag here is what ends multi-select.
        actionMode = null;
        isMultiSelect = false;
    }

    /**
     * Toggles the bill number of the row at position. Selection is keyed by bill number rather
     * than position, so a selected record stays selected if rows shift. Nothing happens while no
     * action mode is active.
     */
    private void multiSelect(int position) {
        BillingHistoryModel data = adapter.getItem(position);
        if (data != null) {
            if (actionMode != null) {
                // The removal uses Integer.valueOf so List removes by value; a plain int would
                // pick the index overload and remove the wrong element or throw.
                if (selectedIds.contains(data.getBillno()))
                    selectedIds.remove(Integer.valueOf(data.getBillno()));
                else
                    selectedIds.add(data.getBillno());
                // Example: selecting 101 and then 103 sets the title to 2. Deselecting both leaves
                // 0, which clears the title and finishes the mode.
                if (selectedIds.size() > 0)
                    actionMode.setTitle(String.valueOf(selectedIds.size())); //show selected item count on action mode.
                else {
                    actionMode.setTitle(""); //remove item count from action mode.
                    actionMode.finish(); //hide action mode.
                }
                // The adapter receives this same list object and repaints every row.
                adapter.setSelectedIds(selectedIds);
            }
        }

    }

    /**
     * Anchors a popup menu inflated from actions_customer_water_bill to the long-pressed row. Only
     * the cancel_menubtn item is handled: it opens the cancellation window over that row and
     * returns true to mark the click as consumed.
     */
    public void ShowPopUp(final Context context, final View v) {
        PopupMenu popup = new PopupMenu(context, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Button cancel = (Button) findViewById(R.id.cancel_menubtn);
                switch (menuItem.getItemId()) {
                    case R.id.cancel_menubtn:
                        cancellationPopUp(v);
                        Toast.makeText(context, "success", Toast.LENGTH_SHORT).show();
                        return true;
                    default:
                        return false;
                }
            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.actions_customer_water_bill, popup.getMenu());
        popup.show();
    }

    public void cancellationPopUp(View view) {
        // Inflating with a null parent gives the popup layout's root no parent layout params; the
        // window itself sets full width and content height.
        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.watermeter_cancellation_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        Button cancel = (Button) popupView.findViewById(R.id.cancellation_reason_cancel_button);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // Focusable lets the window take input and be dismissed with the back key. Outside touches
        // do not dismiss it, so apart from back, only the cancel button closes it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.update();
        // Centers the window within the window that holds the anchor view.
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }
}
