/*
 * Lets the user pick devices from the organisation in MainActivity.orgId and move them to a target
 * organisation, whose id and name arrive as the orgId and title extras. onCreate calls
 * requestAllDevices, and its reply fills a checkbox list. Only after that does
 * requestAllDevicesOfToOrgId fetch the target's devices and pre-check the rows with matching
 * titles. The addItem menu entry joins the checked rows into a comma-separated id list and sends
 * it through assignDeviceRequest; a successful reply closes the screen. The context, activity,
 * adapter, list view and item array are static so the static response methods can reach the live
 * screen, and each request shows the shared loading popup that its response method dismisses.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceToOrg extends AppCompatActivity {

    static Context context;
    static Activity activity;
    /**
     * Target organisation id. It starts at 1, and because it is static it keeps the value from an
     * earlier launch when the orgId extra is absent.
     */
    static int toOrgId =1;
    /**
     * Rebuilt by each save: ids are joined with "," (e.g. "7,9") and sent to the server, while
     * titles are joined with ", " and only logged.
     */
    String checkedDeviceIds = null, checkedDeviceNames = null;
    static CustomCheckBoxListAdapter adapter;
    static ListView deviceSelectorList;
    static FrameLayout footerLayout;
    /**
     * Titles of devices the target organisation already holds; each target-org reply refills it.
     */
    static List<String> deviceNames;
    /**
     * Rows of the current list, kept so the target-org reply can find rows by title.
     */
    static CheckBoxListItem[] item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_to_org);
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("orgId"))
            toOrgId= extras.getInt("orgId");
        String toOrgName = "org";
        if (extras.containsKey("title"))
            toOrgName = extras.getString("title");
        // Stored statically so the static request and response methods can show toasts, inflate
        // views and finish this screen.
        context = this;
        activity = this;
        deviceNames = new ArrayList<>();
        try {
            getSupportActionBar().setTitle(getResources().getString(R.string.add_devices_to) + " " + toOrgName);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.junctiontoppageicon); // set icon here
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        deviceSelectorList = (ListView) findViewById(R.id.device_master_listview);
        requestAllDevices();

    }
    /**
     * Fetches every device of the organisation in MainActivity.orgId; the tag
     * populateDevicesMasterList marks the reply, and responseAllDevices dismisses the popup shown
     * here.
     */
    public static void requestAllDevices() {
        String result_url;
        //Create string that will have ip and get parameters
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String operation = "GetAllDevices?orgId=";
        String orgId;

        orgId = String.valueOf(MainActivity.orgId);
        operation += orgId;
        result_url = MainActivity.ip + operation;

        Log.d("api_req", result_url);
        new RequestData(context).execute(result_url, "receive", "populateDevicesMasterList");
    }

    /**
     * First swaps in an empty adapter and removes any footer, so an earlier list or empty-state
     * footer never stays visible. A reply of exactly "0" (matches tests the whole string) means no
     * devices and shows the empty footer, while an empty reply is a load failure. Otherwise the
     * rows are parsed and shown, and only then is the target's list requested, because its handler
     * needs item and adapter to be set.
     */
    public static void responseAllDevices(String jsonresponse) {
        emptylist(deviceSelectorList);
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (jsonresponse.matches("0") || jsonresponse.isEmpty()) {
            if (jsonresponse.matches("0"))
                showEmptyFooter(deviceSelectorList);
            else
                Toast.makeText(context, context.getResources().getString(R.string.failed_to_load_devices), Toast.LENGTH_LONG).show();
        } else {
            if (jsonresponse.length() > 0) {
                SplitRawData splitRawData = new SplitRawData();
                CheckBoxListItem[] checkable_itemList_devices = splitRawData.splitDevices_Checkable(jsonresponse, context);
                populateDevicesCheckable(checkable_itemList_devices);
                AddDeviceToOrg.requestAllDevicesOfToOrgId();
            }
        }
    }

    /**
     * Keeps the array in item, attaches a fresh adapter and click handler, and clears all
     * selections so pre-checking starts from nothing.
     */
    public static void populateDevicesCheckable(CheckBoxListItem[] in_items) {
        item = in_items;
        adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, in_items);
        setUpOnClickListItem();
        deviceSelectorList.setAdapter(adapter);
        if(adapter!=null) {
            adapter.clearSelections();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each tap toggles the tapped row in the shared adapter; the checked state lives only in the
     * adapter, and saveSelectedDevicesToOrg reads it from there.
     */
    private static void setUpOnClickListItem() {
        deviceSelectorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                int listposition = position;
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
                CheckBoxListItem editModeItem = AddDeviceToOrg.adapter.getItem(listposition);
                AddDeviceToOrg.adapter.toggleSelection(editModeItem);

                int myid = editModeItem.id;
                String logTxt = "id = " + myid + " position = " + listposition + " " + editModeItem.title + " " + editModeItem.description;
                Log.d("Adapter Clicked" + editModeItem.isChecked, logTxt);
            }
        });

    }

    /**
     * Same endpoint as requestAllDevices but for toOrgId, so the reply lists the devices the
     * target already holds.
     */
    public static void requestAllDevicesOfToOrgId() {
        String result_url;
        //Create string that will have ip and get parameters
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String operation = "GetAllDevices?orgId=";
        String orgId;

        orgId = Integer.toString(toOrgId);
        operation += orgId;
        result_url = MainActivity.ip + operation;

        Log.d("api_req", result_url);
        new RequestData(context).execute(result_url, "receive", "populateDevicesToOrgList");
    }

    /**
     * Rows are split on "&&" and fields on "#", and field 1 is taken as the title. For example,
     * "5#Pump A#x&&6#Valve B#y" gives Pump A and Valve B, and list rows with those titles are
     * toggled on. A "0" reply toggles nothing, and the popup is dismissed on every path.
     */
    public static void responseAllDevicesOfToOrgId(String jsonresponse) {
        // Cleared first so that titles from an earlier reply cannot pre-check rows.
        deviceNames.clear();

        if (jsonresponse.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_load_devices), Toast.LENGTH_LONG).show();
        } else if (!jsonresponse.matches("0")) {
            if (jsonresponse.length() > 0) {
                String[] tableRows = jsonresponse.split("&&");
                for (int i = 0; i < tableRows.length; i++) {//for every table row
                    //initialize another string array to hold the column values
                    String[] tabCols = tableRows[i].split("#");
                    String temp = tabCols[1];
                    deviceNames.add(temp);
                }
                // Rows are matched by title, not id. Each row is toggled at most once, even if
                // its name is listed twice, and every row with that title is toggled.
                for (int i=0;i< item.length; i++) {
                    if (deviceNames.contains(item[i].title))
                        adapter.toggleSelection(item[i]);
                }
            }
        }
        MainActivity.loadingPopup.dismissLoadingPopup();
    }

    /**
     * Walks positions 0 to count-1 and keeps those the adapter's selection map, keyed by position,
     * marks true. With positions 0 and 2 checked holding ids 7 and 9, the id list becomes "7,9".
     * With nothing checked the list stays null, and assignDeviceRequest shows the no-devices toast
     * instead of sending.
     */
    private void saveSelectedDevicesToOrg() {
        ListView selectorList = deviceSelectorList;
        int count = selectorList.getCount();
        // Reset so a second save does not append to the previous lists.
        checkedDeviceIds=null;
        checkedDeviceNames=null;
        if (adapter != null) {
            SparseBooleanArray checked = adapter.getSelectedIds();
            for (int i = 0; i < count; i++) {
                CheckBoxListItem selectedItem = (CheckBoxListItem) selectorList.getItemAtPosition(i);
                if (checked.get(i)) {
                    if (checkedDeviceIds != null)
                        checkedDeviceIds = checkedDeviceIds + "," + selectedItem.id;
                    else
                        checkedDeviceIds = Integer.toString(selectedItem.id);

                    if (checkedDeviceNames != null)
                        checkedDeviceNames = checkedDeviceNames + ", " + selectedItem.title;
                    else
                        checkedDeviceNames = selectedItem.title;
                }
            }
            Log.d("AddDeviceToOrg", "Names"+checkedDeviceNames + "\nids:" + checkedDeviceIds);
            assignDeviceRequest(checkedDeviceIds);
        }
    }

    private static void assignDeviceRequest(String deviceIds) {
        if (deviceIds != null) {
            String result_url;
            //Create string that will have ip and get parameters
            MainActivity.loadingPopup.showLoadingPopUp(activity);

            // Carries the source org, the target org, the raw comma-joined id list and the
            // URI-encoded login name.
            String operation = "AssignDeviceToNewOrg?orgId=" + MainActivity.orgId + "&neworgId=" + toOrgId + "&deviceId=" + deviceIds + "&loginId=" + Uri.encode(LoginActivity.userName);
            result_url = MainActivity.ip + operation;
            // Apart from the encoded login id, only spaces are percent-encoded in this URL.
            result_url = result_url.replaceAll(" ", "%20");
            Log.d("api_req", result_url);
            new RequestData(context).execute(result_url, "send", "assignDevicesToOrg");
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.no_devices_selected), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A "0" or empty reply leaves the screen open so the user can try again; any other reply
     * counts as success and closes it.
     */
    public static void responseAssignDevicesToOrgId(String jsonresponse) {
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (jsonresponse.matches("0") || jsonresponse.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_assign_devices), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }

    /**
     * Adds the empty-state footer only once, as a non-selectable view. The adapter is set again
     * after addFooterView so the ListView wraps it together with the footer.
     */
    private static void showEmptyFooter(ListView lv) {
        emptylist(lv);
        if (lv.getFooterViewsCount() < 1) {
            footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
            lv.addFooterView(footerLayout, null, false);
            adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItem[0]);
            lv.setAdapter(adapter);
        }
    }

    /**
     * Replacing the adapter also drops every selection, since the adapter holds them. The footer
     * removed is the one last stored in footerLayout.
     */
    private static void emptylist(ListView lv) {
        adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItem[0]);
        lv.setAdapter(adapter);
        if (lv.getFooterViewsCount() > 0) {
            if(lv!=null)
                lv.removeFooterView(footerLayout);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.menu_sub_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only addItem saves; every other item, home included, goes to the default handling.
        if (id==R.id.addItem) {
            saveSelectedDevicesToOrg();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
