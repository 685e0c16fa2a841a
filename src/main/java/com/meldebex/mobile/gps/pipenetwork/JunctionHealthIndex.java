/*
 * Shows the organisation's junctions as a searchable checkbox list and passes the checked ones to
 * the map. onCreate stores the activity, context and list view in static fields, which every
 * static method relies on, and then sends the request. allJunctionResponse takes the reply text
 * and fills the list, shows an empty-list footer or shows a load error. viewSelectedJunctions, run
 * from the menu, joins the checked ids and hands them to MainActivity.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class JunctionHealthIndex extends AppCompatActivity {
    /**
     * Static so the response and menu code can reach the screen without an instance; they refer to
     * the most recently created activity.
     */
    static Activity activity;
    static EditText listSearch;
    static CustomCheckBoxListAdapter adapter;
    private static ListView junctionhealth_list_view;
    /**
     * Comma-separated ids of the checked junctions, or null when none is checked.
     */
    static String checkedJunctionIds;
    static Context context;
    static FrameLayout headerLayout, footerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junction_health_index);
        activity = this;
        context = this;

        // getSupportActionBar can return null, so the NullPointerException from these calls is
        // caught and the screen still loads.
        try {
            getSupportActionBar().setTitle(getResources().getString(R.string.junction_health_index));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.cableicon);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        junctionhealth_list_view = findViewById(R.id.junction_health_listview);
        requestAllJunctions();
    }

    public static void requestAllJunctions() {
        // The popup shown here is dismissed in allJunctionResponse.
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String url = "GetJunctionHealthIndex?orgId=" + MainActivity.orgId;

        String createUrl = MainActivity.ip + url;
        Log.d("api_req", createUrl);

        new RequestData(context).execute(createUrl, "receive", "junctionHealth");
    }

    public static void allJunctionResponse(String result) {
        // Clearing first resets the adapter and its selections and makes sure the search header
        // exists, so the click handler's position - 1 stays correct.
        emptylist();
        checkedJunctionIds = null;
        MainActivity.loadingPopup.dismissLoadingPopup();

        // matches("0") is a whole-string regex match, so it is true only for exactly "0", the
        // no-data reply; an empty reply falls through to the error toast.
        if (!result.matches("0") && !result.isEmpty())
        {
            Log.d("Response:", result + " junctions loaded");
            CheckBoxListItem[] checkBoxListItems = new SplitRawData().splitCheckBoxItemJunctionHealth(result, context);
            populateDeviceTypelist(checkBoxListItems);
        } else if (result.matches("0")) //0 - no data
        {
            showEmptyFooter();
        } else
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
    }

    public static void populateDeviceTypelist(CheckBoxListItem[] checkBoxListItemArray) {
        adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, checkBoxListItemArray);

        setUpOnClickJunctionItem();
        junctionhealth_list_view.setAdapter(adapter);
        // Every new list starts with no junction checked.
        adapter.clearSelections();
    }

    private static void setUpOnClickJunctionItem() {
        junctionhealth_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // position includes the search header
                int index = position - 1;
                Animation animation = AnimationUtils.loadAnimation(activity
                        .getApplicationContext(), R.anim.list_item_animation);
                view.startAnimation(animation);

                CheckBoxListItem selectedItem = adapter.getItem(index);
                Log.d("Adapter Clicked", "id = " + id + " position = " + position + " " + selectedItem.title + " " + selectedItem.description);
                adapter.toggleSelection(selectedItem);
            }
        });
    }

    public static void viewSelectedJunctions() {
        checkedJunctionIds = null;
        // Walks every original item by index and reads the selection stored under that index.
        // Example: checked ids 4 and 9 give "4,9".
        int junctionCount = adapter.getOriginalCount();
        SparseBooleanArray selectedProducts = adapter.getSelectedIds();
        for (int i = 0; i < junctionCount; i++) {
            CheckBoxListItem checkBoxListItem = adapter.getOriginalItem(i);
            if (checkBoxListItem != null) {
                boolean checked = selectedProducts.get(i);
                Log.d("CheckboxListItem", checked + " Title " + checkBoxListItem.title);
                if (checked == true) {
                    if (checkedJunctionIds != null)
                        checkedJunctionIds = checkedJunctionIds + "," + checkBoxListItem.id;
                    else
                        checkedJunctionIds = Integer.toString(checkBoxListItem.id);
                }

            }
        }

        if (checkedJunctionIds != null) {
            // The activity finishes at once, and the map call runs 400 ms later through a Handler
            // on this thread; it reads checkedJunctionIds only when it runs.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.viewMultipleJunctions(checkedJunctionIds);
                }
            }, 400);
            activity.finish();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.select_any_jn), Toast.LENGTH_SHORT).show();
        }
    }

    private static void showSearchHeader() {
        // The header is added only once, so repeated loads do not stack headers.
        if (junctionhealth_list_view.getHeaderViewsCount() < 1) {
            headerLayout = (FrameLayout) activity.getLayoutInflater()
                    .inflate(R.layout.list_item_search, null);
            junctionhealth_list_view.addHeaderView(headerLayout, null, false);
            listSearch = (EditText) headerLayout.findViewById(R.id.list_search);

            listSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Filters whichever adapter is current when the text changes, because adapter
                    // is read from the static field.
                    adapter.getFilter().filter(editable);
                }
            });
        }
    }

    private static void showEmptyFooter() {
        // emptylist removes any old footer, so the count check below passes and one fresh footer
        // is added.
        emptylist();
        if (junctionhealth_list_view.getFooterViewsCount() < 1) {
            footerLayout = (FrameLayout) activity.getLayoutInflater()
                    .inflate(R.layout.list_item_empty, null);

            junctionhealth_list_view.addFooterView(footerLayout, null, false);

            adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItem[0]);
            junctionhealth_list_view.setAdapter(adapter);
        }
    }

    private static void emptylist() {
        showSearchHeader();
        adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItem[0]);
        junctionhealth_list_view.setAdapter(adapter);
        adapter.clearSelections();

        // footerLayout stays null until the first no-data reply, which is why it is checked as
        // well.
        if (junctionhealth_list_view.getFooterViewsCount() > 0 && footerLayout != null)
            junctionhealth_list_view.removeFooterView(footerLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sub_routes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only menu_showonmap is handled here; other items go to the default handling.
        if (id == R.id.menu_showonmap) {
            viewSelectedJunctions();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
