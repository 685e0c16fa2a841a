/*
 * Lists the organisation's devices and lets the user edit, delete or, in master mode, assign them
 * to an organisation type. onCreate reads the userMode extra, which sets the title and decides
 * whether the popup shows the four assignment entries, then requestAllDevices sends GetAllDevices.
 * responseAllDevices clears the list and then fills it, shows it as empty or reports a failure,
 * depending on the reply. A long press opens a popup: the assignment entries start
 * AssignDeviceToOrgType with a type code, edit starts AddNewDevices, and delete, after
 * confirmation, sends RemoveDeviceById, with deleteDeviceResponse reloading on success. All state
 * is static and set in onCreate, so onCreate must run first.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

public class ManageDevices extends AppCompatActivity {

    /**
     * Set in onCreate and shared by every static method; it holds whichever instance ran onCreate
     * last.
     */
    static Activity activity;
    static Context context;
    static CustomListAdapter adapter;

    private static ListView manageDevicesList;

    /**
     * Holds the array last given to populateCableTypeList; the long-click listener indexes it by
     * list position.
     */
    static ListItem[] deviceItems;
    static FrameLayout footerLayout;

    /**
     * Both lists are replaced with new empty ones on every requestAllDevices call.
     */
    static List<String> deviceName, deviceDetailList;

    /**
     * Static, so its value outlives a single launch: a launch whose extras lack userMode keeps the
     * value left by the previous one, and it starts as true.
     */
    static boolean userMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_devices);
        context = this;
        activity = this;

        Bundle bundle = getIntent().getExtras();
        // Because the key is checked first, the default of true applies only when the extra is
        // present but not a boolean.
        if (bundle.containsKey("userMode"))
            userMode = bundle.getBoolean("userMode", true);

        try {
            // Master mode (userMode false) appends " - Master" to the title; user mode replaces it
            // with the plain string.
            String title = getResources().getString(R.string.manage_devices) + " - Master";
            if(userMode)
                title = getResources().getString(R.string.manage_devices);

            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.junctiontoppageicon);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        manageDevicesList = (ListView) findViewById(R.id.manage_devices_listview);
        manageDevicesList.setLongClickable(true);

        // Loading starts at once, so the list stays empty until a reply reaches
        // responseAllDevices.
        requestAllDevices();

    }

    public static void requestAllDevices() {

        deviceName = new ArrayList<>();
        deviceDetailList = new ArrayList<>();

        //showing loading popup
        MainActivity.loadingPopup.showLoadingPopUp(activity);

        // For example orgId 7 gives GetAllDevices?orgId=7, which is appended to MainActivity.ip.
        String laughingMan
                = "GetAllDevices?"
                + "orgId=" + MainActivity.orgId;
        String road = MainActivity.ip + laughingMan;
        Log.d("api_req", road);
        RequestData requestData = new RequestData(context);
        // The URL, the mode "receive" and the tag "ManageDevicesMaster" go to RequestData; the
        // loading popup stays up until a response method dismisses it.
        requestData.execute(road, "receive", "ManageDevicesMaster");

    }

    /**
     * The list is cleared first so that no stale rows or footer remain. A reply of exactly "0"
     * shows the empty footer, an empty string shows the unable-to-load toast, and any other text
     * is split by SplitRawData.splitDevices into items.
     */
    public static void responseAllDevices(String Resp) {

        emptylist();

        //Dismissing Loading pop up
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (!Resp.matches("0") && !Resp.isEmpty()) {
            if (Resp.length() > 0) {
                populateCableTypeList(new SplitRawData().splitDevices(Resp, context));
            }
        } else if (Resp.matches("0")) {
            showEmptyFooter();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the items and builds the adapter from the same array, so long-click positions match
     * the rows shown; listeners are attached before the adapter is set.
     */
    public static void populateCableTypeList(ListItem[] items) {

        deviceItems = items;

        adapter = new CustomListAdapter(context, R.layout.list_item, items);
        setUpOnClickCableTypeItem();
        manageDevicesList.setAdapter(adapter);
    }

    private static void setUpOnClickCableTypeItem() {

        // A normal tap only animates and logs the row; it opens nothing.
        manageDevicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Animation animation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.list_item_animation);
                view.startAnimation(animation);
                ListItem item = (ListItem) parent.getItemAtPosition(position);
                String head = item.title;
                int ID = item.id;
                Log.d("Adapter Clicked", "id = " + id + " position = " + position + " " + head + " " + item.description);
            }
        });

        //Setting onlong click listener
        manageDevicesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the stored array rather than the adapter, so position 0 maps to
                // items[0].
                int elementId = deviceItems[position].id;
                String name = deviceItems[position].title;
                Log.v("long clicked", "pos: " + position + " ID:" + elementId);
                showPopup(view, position, parent, elementId, name);
                // Returning true consumes the long press, so the tap handler does not also fire.
                return true;
            }
        });

    }

    /**
     * The device name is copied into a final local so the menu listener can capture it for the
     * delete dialog.
     */
    public static void showPopup(View view, final int pos, final AdapterView<?> adapterView, final long id, String deviceName) {
        final String tempDeviceName = deviceName;
        PopupMenu popup = new PopupMenu(context, view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {

                    // Each assignment entry passes a fixed type code with its label: 1
                    // Distributor, 2 Operator, 3 Dealer, 4 Corporate. None of them passes the
                    // pressed device's id or position.
                    case R.id.assigntodistributorbtn:
                        addDevicesToOrg(1, "Distributor");
                        return true;
                    case R.id.assigntooperatorbtn:
                        addDevicesToOrg(2, "Operator");
                        return true;
                    case R.id.assigntodealerbtn:
                        addDevicesToOrg(3, "Dealer");
                        return true;
                    case R.id.assigntocorpbtn:
                        addDevicesToOrg(4, "Corporate");
                        return true;
                    case R.id.editmenubtn:
                        editItem(id, pos);
                        return true;
                    case R.id.deletemenubtn:

                        // Only user types of 1 or below may delete; edit and the assignment
                        // entries have no such check here.
                        if (LoginActivity.userType <= 1) {
                            confirmDeleteBox(id, tempDeviceName);
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    default:
                        return false;
                }
            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.manage_device_actions, popup.getMenu());

        // In user mode the four assignment entries are hidden after inflation and before show(),
        // leaving the menu's other entries visible.
        if(userMode) {
            popup.getMenu().findItem(R.id.assigntodistributorbtn).setVisible(false);
            popup.getMenu().findItem(R.id.assigntooperatorbtn).setVisible(false);
            popup.getMenu().findItem(R.id.assigntodealerbtn).setVisible(false);
            popup.getMenu().findItem(R.id.assigntocorpbtn).setVisible(false);
        }

        popup.show();
    }

    /**
     * Opens AssignDeviceToOrgType with the numeric type and its display label as extras.
     */
    private static void addDevicesToOrg(int type, String typeName) {

        Intent intent = new Intent(context, AssignDeviceToOrgType.class);
        intent.putExtra("type", type);
        intent.putExtra("title", typeName);
        context.startActivity(intent);

    }

    private static void editItem(long id, long pos) {

        Intent intent = new Intent(context, AddNewDevices.class);
        intent.putExtra("isEditMode", true);
        intent.putExtra("userMode", userMode);
        // The id stays a long here, unlike on the cable type screen, so AddNewDevices has to read
        // deviceId as a long extra; userMode is passed on so that screen runs in the same mode.
        intent.putExtra("deviceId", id);
        context.startActivity(intent);

    }

    private static void deleteItem(long id, String deleteName) {

        deleteDeviceRequest((int) id, deleteName);
    }

    private static void deleteDeviceRequest(int deviceId, String deviceName) {

        //showing loading popup
        MainActivity.loadingPopup.showLoadingPopUp(activity);

        // The login name and the device name go through Uri.encode, so a name such as "Pump 1&2"
        // becomes "Pump%201%262" and cannot split the query.
        String phantom =
                "RemoveDeviceById?orgId="
                + MainActivity.orgId
                + "&deviceId=" + deviceId
                + "&loginId=" + Uri.encode(LoginActivity.userName)
                + "&deviceName=" + Uri.encode(deviceName);
        // Replaces any literal spaces still left, such as in the base address or the organisation
        // id.
        String road = (MainActivity.ip + phantom).replaceAll(" ", "%20");

        Log.d("api_req", road);
        RequestData requestData = new RequestData(context);
        requestData.execute(road, "send", "deleteDeviceFromMaster");
    }

    /**
     * Unlike the cable type reply, there is no in-use code. "0" or an empty string means failure,
     * and any other text, for example "1", counts as success and reloads the list, which also
     * resets deviceName and deviceDetailList.
     */
    public static void deleteDeviceResponse(String Resp) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (!Resp.matches("0") && !Resp.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_SHORT).show();
            requestAllDevices();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletion runs only from the positive button; the negative button has a null listener and
     * just closes the dialog.
     */
    public static void confirmDeleteBox(final long id, final String deleteName) {
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.confirm_delete))
                .setMessage(context.getResources().getString(R.string.confirm_delete_des))
                .setIcon(R.drawable.ic_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteItem(id, deleteName);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }


    /**
     * Adds the footer only if none is attached, so repeated empty replies do not stack footers.
     * The adapter is set again after addFooterView because, before Android 4.4, a footer added
     * after setAdapter was not shown.
     */
    private static void showEmptyFooter() {
        emptylist();
        if (manageDevicesList.getFooterViewsCount() < 1) {
            //Resetting footer layout.
            footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
            manageDevicesList.addFooterView(footerLayout, null, false);

            //Resetting adapter
            adapter = new CustomListAdapter(context, R.layout.list_item, new ListItem[0]);
            manageDevicesList.setAdapter(adapter);
        }
    }

    /**
     * Resets to an empty adapter and removes the footer if one is attached; footerLayout stays
     * null until the first empty reply, which the null check covers.
     */
    private static void emptylist() {
        adapter = new CustomListAdapter(context, R.layout.list_item, new ListItem[0]);
        manageDevicesList.setAdapter(adapter);
        if (manageDevicesList.getFooterViewsCount() > 0 && footerLayout != null) {
            manageDevicesList.removeFooterView(footerLayout);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sub, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.addItem) {

            // Adding uses the same user-type rule as deleting; AddNewDevices gets isEditMode
            // false, no id, and the current userMode.
            if (LoginActivity.userType <= 1) {
                Intent intent = new Intent(this, AddNewDevices.class);
                intent.putExtra("isEditMode", false);
                intent.putExtra("userMode", userMode);
                startActivity(intent);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();

            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
