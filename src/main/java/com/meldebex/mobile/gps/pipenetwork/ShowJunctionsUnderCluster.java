/*
 * Shows the junctions of one cluster as a checkable, searchable list and lets the user filter
 * them, open the checked ones on the map, or edit and delete a single junction. onCreate reads the
 * organisation and cluster from the intent, resets the static filter state, then sends two
 * independent Volley GET requests: one for the junctions and one for the organisation's device
 * types. Every junction response, whether from the cluster request or the device-filtered request,
 * goes through allJunctionResponse, which empties the list and then builds a fresh adapter. Filter
 * choices live in static fields that are pushed into the adapter and read by onCreateOptionsMenu
 * to pick icons, so each change ends with invalidateOptionsMenu.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;

import java.util.ArrayList;
import java.util.List;

public class ShowJunctionsUnderCluster extends AppCompatActivity{

    RelativeLayout filterContainerLayout;
    ListView devicetype_list_view;
    Activity activity;
    Button cancelFilterBtn;
    TextView filterDevicesTxt;
    CustomJnCheckBoxListAdapter adapter;
    EditText listSearch;
    FrameLayout headerLayout;
    FrameLayout footerLayout;
    Context context;

    /**
     * Comma-separated ids of the checked junctions, built by viewSelectedJunctions and read by its
     * delayed runnable. Null means nothing is checked, and it is reset to null on every junction
     * response.
     */
    static String checkedJunctionIds;

    int clusterId;
    String title;
    int orgId;
    String orgName;
    /**
     * The value the next toggleSelectAll call passes to setFullSelection.
     */
    static boolean isSelectAll;
    /**
     * Entries of the form "typeId#name", one per device type from GetAllDevices. They are split on
     * '#' by showDeviceFilterPopup and getDeviceName.
     */
    static List<String> deviceDetailsList;

    /**
     * Junction status pushed to the adapter. 1 is the default and is restored by changeFiltering.
     * The filter popup's freezed and disconnected entries set 0 and 2.
     */
    public static int jnStatus;
    /**
     * -1 shows every junction type. 0 to 3 come from the end-connection, small box, large box and
     * control-room entries of the filter popup.
     */
    public static int filterType;
    /**
     * 0 means no device filter. Any other value is the device type id picked in the device popup.
     * It decides which request reloads the list after a delete and which icon the device menu item
     * shows.
     */
    public static int filterDevType;
    /**
     * Every call in this class sets it to 0. onCreateOptionsMenu also maps 1 and 2 to their own
     * icons.
     */
    public static int endconnectionPurposeType;
    public static String [] junctionTypeArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_devices);

        //Bundle Data
        Bundle b=getIntent().getExtras();
        // Each extra is read only if present. A missing one leaves the field at its default, 0 or
        // null, and that value then goes into the request URLs.
        if(b.containsKey("title")){
            title = b.getString("title");
        }
        if(b.containsKey("clusterId")){
            clusterId =b.getInt("clusterId");
        }
        if(b.containsKey("orgId")){
            orgId = b.getInt("orgId");
        }
        if(b.containsKey("orgName")){
            orgName = b.getString("orgName");
        }

        // getSupportActionBar returns null when the theme has no action bar. The catch lets
        // onCreate carry on without a title.
        try {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.junctiontoppageicon);
        }catch (NullPointerException ex){
            ex.printStackTrace();
        }

        activity = this;
        context = this;
        // These statics outlive the activity, so each opening resets them to select-all, all
        // types, no device filter, active status and end-connection purpose 0.
        isSelectAll=true;

        // Replaced rather than cleared, because the static list would otherwise still hold the
        // device types loaded by an earlier instance.
        deviceDetailsList = new ArrayList<String>();

        filterType = -1;
        filterDevType = 0;
        jnStatus = 1;
        endconnectionPurposeType = 0;
        junctionTypeArray = context.getResources().getStringArray(R.array.junctiontype);

        //Get list view
        devicetype_list_view = (ListView) findViewById(R.id.deviceTypeListView);
        // Long clicks open the per-junction edit and delete popup wired in
        // setUpOnClickJunctionItem.
        devicetype_list_view.setLongClickable(true);

        filterDevicesTxt = (TextView) findViewById(R.id.filterDevicesTxt);
        cancelFilterBtn = (Button) findViewById(R.id.cancelFilterBtn);
        cancelFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.button_animation));
                // Drops the device filter and reloads the whole cluster.
                showAllJunctionsAndHideBtns();
            }
        });
        filterContainerLayout = (RelativeLayout) findViewById(R.id.filterContainerLayout);

        // The two requests are not ordered. Until the device list arrives, the device popup offers
        // only its "All" entry.
        requestAllJunctions();
        getAllDevices();
    }

    public void requestAllJunctions(){
        // Dismissed in allJunctionResponse, which both the success listener and the error listener
        // reach.
        MainActivity.loadingPopup.showLoadingPopUp(this.activity);

        // For example, orgId 5 and clusterId 12 give
        // "GetJunctionsByClusterId?orgId=5&clusterId=12", appended to the server base in
        // MainActivity.ip.
        String params = "GetJunctionsByClusterId?orgId="+orgId+"&clusterId="+clusterId;
        String url = MainActivity.ip+params;
        Log.d("api_req", url);

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("Result", response);
                try{
                    allJunctionResponse(response);
                }catch(Exception ex){
                    Log.d("ShowJnsUnderCluster",  "All Jns response " +ex.toString());
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Result", "Error: " + error.getMessage());
                // A failed request is passed on as an empty body, which allJunctionResponse
                // reports with the "unable to load" toast.
                String response ="";
                allJunctionResponse(response);

            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "api_req");
    }

    /**
     * Handles three cases. A body of exactly "0" (matches tests the whole string) shows the empty
     * footer. An empty body shows a toast. Any other body is parsed into list items. Every case
     * first empties the list and forgets the checked ids, so no stale rows or selections survive a
     * reload.
     */
    public void allJunctionResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();

        emptylist();
        checkedJunctionIds = null;
        if (!response.matches("0") && !response.isEmpty()) {

            // Turns the raw body into one item per junction. The list is then rebuilt from these
            // items.
            CheckBoxListItemWithVarFilter[] checkBoxListItemWithVars = new SplitRawData().splitCheckBoxItemJunctionUnderClusters(response, this.context);
            populateDeviceTypelist(checkBoxListItemWithVars);

        } else if (response.matches("0")) {
            showEmptyFooter();

        } else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load)
                    , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each call makes a new adapter, so any earlier selections and filter settings held by the old
     * adapter are dropped.
     */
    public void  populateDeviceTypelist(CheckBoxListItemWithVarFilter [] array){
        adapter = new CustomJnCheckBoxListAdapter(context,R.layout.checkbox_list_item,array);

        setUpOnClickJunctionItem();

        devicetype_list_view.setAdapter(adapter);
        // Runs after setAdapter, so the new list starts with nothing checked.
        adapter.clearSelections();
    }

    private void setUpOnClickJunctionItem(){
        devicetype_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                view.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(),R.anim.list_item_animation));
                // The search header added by showSearchHeader takes list position 0, so position p
                // maps to adapter item p-1. For example, a tap on position 3 toggles adapter item
                // 2. The header is added as not selectable, so it produces no clicks here.
                CheckBoxListItemWithVarFilter item = adapter.getItem(position-1);
                Log.d("Adapter Clicked","id = " + id + " position = "+ position + " " + item.title +" "+item.description);
                // Only the adapter keeps the checked state. viewSelectedJunctions reads it back
                // through getSelectedIds.
                adapter.toggleSelection(item);
            }
        });
        devicetype_list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the search header
                if(position>0) {
                    CheckBoxListItemWithVarFilter item = adapter.getItem(position - 1);
                    id = item.id;
                    String title = item.title;
                    // The item's dataCode and dataString are passed on as the org id and org name
                    // that the edit and delete requests use.
                    int orgId = item.dataCode;
                    String orgName = item.dataString;

                    Log.v("long clicked", "pos: " + position + " ID:" + id);
                    showPopup(view, adapterView, id, title, orgId,orgName);
                }
                    return true;
            }
        });
    }

    /**
     * Builds a fresh popup for each long-clicked row. The menu item click listener captures this
     * row's id, title and org, so edit and delete act on that junction.
     */
    public void showPopup(View v, AdapterView<?> adapterView, long id, String title,int orgId, String orgName) {
        PopupMenu popup = new PopupMenu(context, v);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.viewbtn:
                        Intent viewintent = new Intent(context, DrawingActivity.class);
                        viewintent.putExtra("junctionId", id);
                        viewintent.putExtra("title",title);
                        viewintent.putExtra("orgId",orgId);
                        viewintent.putExtra("orgName",orgName);
                        context.startActivity(viewintent);
                        return true;
                    case R.id.editmenubtn:
                        // Only userType 0 or 1 may edit or delete. For example, a userType of 2
                        // gets the access-denied toast and nothing is sent.
                        if (LoginActivity.userType <= 1) {
                            editItem(id,orgId,orgName);
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    case R.id.deletemenubtn:
                        if (LoginActivity.userType <= 1) {
                            confirmDeleteBox(id, title,orgId,orgName);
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
        inflater.inflate(R.menu.actions_junction, popup.getMenu());
        // The view entry is hidden, so only edit and delete appear in this popup.
        popup.getMenu().findItem(R.id.viewbtn).setVisible(false);
        popup.show();
    }

    private void editItem(long id,int orgId,String orgName) {
        MainActivity.routeids_currently_in_map=null;
        Intent intent = new Intent(context, AddMarkerActivity.class);
        intent.putExtra("isEditMode", true);
        // item.id is an int (viewSelectedJunctions formats it with Integer.toString), so the cast
        // back to int at the next line keeps the value.
        intent.putExtra("markertype", 2);
        intent.putExtra("incidentId", (int)id);
        intent.putExtra("isMapVisible",false);
        intent.putExtra("orgId",orgId);
        intent.putExtra("orgName",orgName);
        context.startActivity(intent);
    }

    private void deleteItem(long id,String jnName,int orgId,String orgName) {
        MainActivity.loadingPopup.showLoadingPopUp(this.activity);

        // Free-text values are passed through Uri.encode. The ids are numbers and need no
        // escaping.
        String params = "DeleteJunctionByJnId1?orgId="+orgId+"&jnId="+id+"&userId="+LoginActivity.userId+"&sessionId="+LoginActivity.sessionId+"&loginId="+android.net.Uri.encode(LoginActivity.userName)+"&jnName="+android.net.Uri.encode(jnName);
        String url = MainActivity.ip+params;
        // Spaces are escaped so the URL stays valid. The junction name is already encoded above.
        url = url.replaceAll(" ", "%20");
        // The query carries the session id, so only the endpoint is logged
        Log.d("api_req", MainActivity.ip + "DeleteJunctionByJnId1");

        // Both listeners end in deleteJunctionResponse, which dismisses the loading popup shown
        // above.
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("Result", response);
                try{
                    deleteJunctionResponse(response);
                }catch(Exception ex){
                    Log.d("ShowJnsUnderCluster",  ex.toString());
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Result", "Error: " + error.getMessage());
                deleteJunctionResponse("");

            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "api_req");
    }

    public void deleteJunctionResponse(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();

        // "" comes from the error listener (no answer). "0" is the server refusing the delete for
        // the session. Anything else is success, and the list is reloaded to drop the junction,
        // keeping any active device filter.
        if (response.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
        } else if (response.equals("0")) {
            notifyAlert(context.getResources().getString(R.string.failed), context.getResources().getString(R.string.authentication_error_delete_des));
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_LONG).show();
            // Either reload passes through allJunctionResponse, which also clears the current
            // selections.
            if (filterDevType != 0) {
                requestJunctionsWithDeviceId(filterDevType);
            } else {
                requestAllJunctions();
            }
        }
    }

    /**
     * Walks indexes 0 to getOriginalCount()-1 through getOriginalItem and looks each index up in
     * getSelectedIds. For example, items with ids 7, 9 and 12, with indexes 0 and 2 checked, give
     * "7,12".
     */
    public void  viewSelectedJunctions(){
        checkedJunctionIds = null;
        int j = adapter.getOriginalCount();
        SparseBooleanArray selectedItems = adapter.getSelectedIds();

        for (int i=0; i< j ; i++) {

            CheckBoxListItemWithVarFilter item = adapter.getOriginalItem(i);

            if(item != null) {
                boolean checked = selectedItems.get(i);
                Log.d("CheckboxListItem", checked + " Title " + item.title);

                if (checked) {

                    if(checkedJunctionIds!=null) {
                        checkedJunctionIds = checkedJunctionIds+","+item.id;
                    }else{
                        checkedJunctionIds= Integer.toString(item.id);
                    }
                }
            }
        }

        // postDelayed only queues the runnables, so startActivity below runs first. About 100 ms
        // later MainActivity switches to view 1. About 400 ms after that it is given the id list,
        // and this activity finishes.
        if(checkedJunctionIds!=null){
            Intent viewintent = new Intent(context, MainActivity.class);

            // Handler() binds to the looper of the calling thread, which here is the UI thread
            // that handles the menu click.
            final Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.displayView(1);

                    final Handler handler2 = new Handler();
                    handler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.viewMultipleJunctions(checkedJunctionIds);
                            activity.invalidateOptionsMenu();
                            activity.finish();
                        }
                    }, 400);
                }
            }, 100);
            context.startActivity(viewintent);

        }else{
            // Nothing was checked, so the map is not opened.
            Toast.makeText(context, context.getResources().getString(R.string.select_any_jn), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds the search header at most once, because the header count is checked first. It is called
     * from emptylist before every rebuild, and it sets listSearch, which the filter methods read.
     */
    private void showSearchHeader(){
        if(devicetype_list_view.getHeaderViewsCount() < 1) {
            headerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_search, null);
            devicetype_list_view.addHeaderView(headerLayout, null, false);
            listSearch = (EditText) headerLayout.findViewById(R.id.list_search);
            listSearch
                    .addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // When user changed the Text
                            adapter.getFilter().filter(s);
                        }
                    });
        }
    }

    /**
     * emptylist removes any existing footer, so the count check that follows always finds none and
     * adds the footer again.
     */
    private void showEmptyFooter() {
        emptylist();
        if(devicetype_list_view.getFooterViewsCount() <1) {
            footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
            devicetype_list_view.addFooterView(footerLayout, null, false);
            adapter = new CustomJnCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItemWithVarFilter[]{});
            devicetype_list_view.setAdapter(adapter);
        }
    }

    /**
     * Clears the list, resets select-all to its first state and removes the empty-results footer.
     * It runs at the start of every junction response.
     */
    private void emptylist(){
        showSearchHeader();
        adapter = new CustomJnCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItemWithVarFilter[]{});
        devicetype_list_view.setAdapter(adapter);
        adapter.clearSelections();
        isSelectAll = true;
        if(devicetype_list_view.getFooterViewsCount() >0 && footerLayout!=null) {
            devicetype_list_view.removeFooterView(footerLayout);
        }
    }
    //Confirmation and pwd alert
    //Delete Confirmation Box
    public void confirmDeleteBox(final long ID1,final String title1, final int orgId, final String orgName){

        // Asks for the user's password before a delete. "No" just closes the dialog. "Yes" sends
        // the delete only when the typed text exactly matches LoginActivity.password, and shows a
        // toast otherwise.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Get the layout inflater
        LayoutInflater inflater = activity.getLayoutInflater();
        View alertview = inflater.inflate(R.layout.alert_password_layout, null);

        final EditText editText = (EditText) alertview.findViewById(R.id.alert_password);
        builder.setView(alertview)
                .setTitle(context.getResources().getString(R.string.confirm_delete)).setIcon(R.drawable.ic_delete)
                .setMessage(context.getResources().getString(R.string.confirm_delete_des))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A case-sensitive match with no trimming, so a trailing space counts as a
                        // wrong password.
                        if (editText.getText().toString().equals(LoginActivity.password)) {
                            deleteItem(ID1,title1, orgId, orgName);
                        }else{
                            Toast.makeText(context, context.getResources().getString(R.string.incorrect_pwd)
                                    , Toast.LENGTH_SHORT).show();
                        }
                    }

                });
        builder.create().show();
    }

    /**
     * Not cancelable, so the dialog closes only through its Done button.
     */
    private void notifyAlert(String title,String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);

        builder.setMessage(msg);

        builder.setCancelable(false);

        builder.setPositiveButton(context.getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * isSelectAll starts true in onCreate and again whenever the list is emptied for a reload. The
     * first call after that selects every item, the next clears them, and so on alternately.
     */
    public void toggleSelectAll(){

        // adapter stays null until the first junction response, so a call before then does
        // nothing.
        if(adapter != null){
            if(adapter.isEmpty()){
                Toast.makeText(context, context.getResources().getString(R.string.no_items_selected), Toast.LENGTH_LONG ).show();
            }else {

                // For example, right after a reload the flag is true: the first call checks every
                // item and flips the flag to false, and the next call clears them all.
                adapter.setFullSelection(isSelectAll);
                isSelectAll = !isSelectAll;
            }
        }
    }

    //Filter Attributes
    private void changeFiltering(int filter, int endconnectionPurpose){
        // Picking a type filter first resets the status to active and the purpose to 0, then sets
        // the type. The adapter's filter therefore runs twice, and the menu is invalidated twice.
        changeJnStatus(1,0);//changing just the status to Active Jns

        filterType=filter;
        endconnectionPurposeType = endconnectionPurpose;
        adapter.setEndConPurposeType(endconnectionPurposeType);
        adapter.setFilterType(filterType);
        // Rerunning with the current search text applies the new type without losing what the user
        // has typed.
        String filterName =listSearch.getText().toString();
        adapter.getFilter().filter(filterName);

        activity.invalidateOptionsMenu();
    }

    //Filter Device Type Attributes
    private void changeDevFiltering(){

        // Changes no adapter setting and only reruns the text filter. Limiting the list to one
        // device type is done by the request in requestJunctionsWithDeviceId.
        String filterName =listSearch.getText().toString();
        adapter.getFilter().filter(filterName);

        activity.invalidateOptionsMenu();
    }

    /**
     * Leaves filterType as it is. For statuses 0 and 2, onCreateOptionsMenu ignores filterType
     * when choosing the icon.
     */
    private void changeJnStatus(int status,int endconnectionPurpose){
        jnStatus=status;
        endconnectionPurposeType = endconnectionPurpose;

        adapter.setEndConPurposeType(endconnectionPurposeType);
        adapter.setJnStatus(jnStatus);

        String filterName =listSearch.getText().toString();
        adapter.getFilter().filter(filterName);

        activity.invalidateOptionsMenu();
    }

    /**
     * Maps the menu entries to settings: all is -1, end-connection is 0, small box is 1, large box
     * is 2 and control room is 3, all through changeFiltering. Freezed and disconnected set status
     * 0 and 2 through changeJnStatus.
     */
    public void showFilterPopup(View v) {
        PopupMenu popup = new PopupMenu(context, v);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                switch (itemId) {
                    case R.id.filter_all:
                        changeFiltering(-1,0);
                        return true;
                    case R.id.filter_endcon:
                        changeFiltering(0,0);
                        return true;
                    case R.id.filter_jnbox_small:
                        changeFiltering(1,0);
                        return true;
                    case R.id.filter_jnbox_large:
                        changeFiltering(2,0);
                        return true;
                    case R.id.filter_ctrlroom:
                        changeFiltering(3,0);
                        return true;
                    case R.id.filter_freezed:
                        changeJnStatus(0,0);
                        return true;
                    case R.id.filter_disconnected:
                        changeJnStatus(2,0);
                        return true;
                    default:
                        return false;
                }

            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.junction_filter_menu, popup.getMenu());


        // The menu is shown through MenuPopupHelper rather than popup.show() so that
        // setForceShowIcon can display the icons of the inflated entries.
        MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popup.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }
    //Filter Device Type

    public void showDeviceFilterPopup(View v) {
        PopupMenu popup = new PopupMenu(context, v);

        // The menu is built on every click from the current deviceDetailsList. Id 0 is "All", and
        // each entry uses the type id before '#' as its item id. For example, "12#Valve" adds an
        // item with id 12 titled Valve.
        popup.getMenu().add(0, 0, 100, context.getResources().getString(R.string.all));
        for(String deviceDetails: deviceDetailsList){

            String devArray[] = deviceDetails.split("#");
            int devType = Integer.parseInt(devArray[0]);
            String devTypeName = devArray[1];
            popup.getMenu().add(0, devType, 100, devTypeName);
        }


        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();

                // Id 0 is the "All" entry added above, so it clears the device filter.
                if(itemId == 0) {

                    showAllJunctionsAndHideBtns();

                }else{

                    // The request goes out first, but its response arrives later through
                    // allJunctionResponse and replaces the adapter. The filter calls below
                    // therefore act on the current list until then.
                    requestJunctionsWithDeviceId(itemId);

                    filterDevType = itemId;
                    //Filtering
                    changeDevFiltering();
                    // Resets the type filter and status. Its invalidateOptionsMenu runs after
                    // filterDevType is set, so the device icon switches to the filtered state.
                    changeFiltering(-1,0);

                    // Update Text view
                    filterDevicesTxt.setText(getDeviceName(filterDevType));
                    filterContainerLayout.setVisibility(View.VISIBLE);

                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * Shared by the cancel button and the device popup's "All" entry.
     */
    private void showAllJunctionsAndHideBtns(){

        //Request All Junctions
        requestAllJunctions();

        //Reset Options
        filterDevType=0;
        // filterDevType must already be 0 here, because changeFiltering invalidates the menu and
        // the device icon is chosen from that field.
        changeFiltering(-1,0);

        //Hide Filter Views
        filterContainerLayout.setVisibility(View.GONE);
    }

    // Get Device name
    private String getDeviceName(int deviceId){
        // Compares the text before '#' with the id written as a decimal string and stops at the
        // first match. For example, id 12 and the entry "12#Valve" give the junctions_containing
        // text followed by " Valve".
        String devName = "";

        for(String deviceDetails: deviceDetailsList){

            String devArray[] = deviceDetails.split("#");

            if(devArray[0].equals(""+deviceId)){
                devName = context.getResources().getString(R.string.junctions_containing)+" "+devArray[1];
                break;
            }
        }
        return devName;
    }

    /**
     * Works like requestAllJunctions but asks only for the cluster's junctions that contain the
     * given device type. It shares allJunctionResponse, so the "0", empty and normal cases behave
     * the same way.
     */
    public void requestJunctionsWithDeviceId(int devTypeId){
        MainActivity.loadingPopup.showLoadingPopUp(this.activity);

        // For example, orgId 5, devTypeId 3 and clusterId 12 give
        // "GetJunctionsByDevIdClusterId?orgId=5&devId=3&clusterId=12".
        String params = "GetJunctionsByDevIdClusterId?orgId="+orgId+"&devId="+devTypeId+"&clusterId="+clusterId;
        String url = MainActivity.ip+params;
        Log.d("api_req", url);

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("Result", response);
                try{
                    allJunctionResponse(response);
                }catch(Exception ex){
                    Log.d("ShowJnsUnderCluster",  ex.toString());
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Result", "Error: " + error.getMessage());
                String response ="";
                allJunctionResponse(response);

            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "api_req");
    }

    /**
     * Fills deviceDetailsList for the device filter popup. No loading popup is shown, and a
     * failure is only logged, which leaves the list empty.
     */
    private void getAllDevices(){
        String params = "GetAllDevices?orgId="+orgId;
        String url = MainActivity.ip+params;
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);

        // Cleared before the request is sent, so the list ends up holding only this response's
        // entries.
        deviceDetailsList.clear();

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("Result", response.toString());

                if (!response.equals("0") && !response.isEmpty()) {
                    try {
                        // Entries are separated by "&&". For example, "3#A&&5#B" adds "3#A" and
                        // "5#B". A body of "0" or an empty body adds nothing.
                        String [] deviceDetails =response.split("&&");

                        for(int i =0; i<deviceDetails.length; i++){

                            deviceDetailsList.add(deviceDetails[i]);
                        }
                    } catch (Exception e) {
                        Log.d("ShowJnsUnderCluster", e.toString());
                    }

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Result", "Error: " + error.getMessage());

            }
        });


        AppController.getInstance().addToRequestQueue(strReq, "api_req");
    }

    ///////// Menu Items
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_junction, menu);

        // The status is checked first. For active junctions the type picks the icon, and the
        // purpose picks the end-connection variant. For statuses 0 and 2 only the purpose matters.
        // A value outside these cases keeps the icon set in the menu resource.
        if(jnStatus ==1){
            if (filterType == -1) {
                menu.findItem(R.id.menu_jntype).setIcon(R.drawable.ic_filter_all_36dp);
            } else if (filterType == 0) {
                if(endconnectionPurposeType == 0) {
                    menu.findItem(R.id.menu_jntype).setIcon(R.drawable.ic_filter_endcon_36dp);
                }else if(endconnectionPurposeType == 1){
                    menu.findItem(R.id.menu_jntype).setIcon(R.drawable.ic_filter_endcon_internet);
                }else if(endconnectionPurposeType == 2){
                    menu.findItem(R.id.menu_jntype).setIcon(R.drawable.ic_filter_endcon_tv);
                }else {
                    menu.findItem(R.id.menu_jntype).setIcon(R.drawable.ic_filter_endcon_36dp);
                }
            } else if (filterType == 1) {
                menu.findItem(R.id.menu_jntype).setIcon(R.drawable.ic_filter_jnbox_36dp);
            } else if (filterType == 2) {
                menu.findItem(R.id.menu_jntype).setIcon(R.drawable.ic_filter_jnboxlarge_36dp);
            } else if (filterType == 3) {
                menu.findItem(R.id.menu_jntype).setIcon(R.drawable.ic_filter_ctrlrm_36dp);
            }
        }else if(jnStatus ==0) {

            if (endconnectionPurposeType == 0) {
                menu.findItem(R.id.menu_jntype).setIcon(R.drawable.ic_filter_endcon1);
            } else if (endconnectionPurposeType == 1) {
                menu.findItem(R.id.menu_jntype).setIcon(R.drawable.ic_filter_endcon1_internet);
            } else if (endconnectionPurposeType == 2) {
                menu.findItem(R.id.menu_jntype).setIcon(R.drawable.ic_filter_endcon1_tv);
            } else {
                menu.findItem(R.id.menu_jntype).setIcon(R.drawable.ic_filter_endcon1);
            }

        }else if(jnStatus ==2) {

            if (endconnectionPurposeType == 0) {
                menu.findItem(R.id.menu_jntype).setIcon(R.drawable.ic_filter_endcon0);
            } else if (endconnectionPurposeType == 1) {
                menu.findItem(R.id.menu_jntype).setIcon(R.drawable.ic_filter_endcon0_internet);
            } else if (endconnectionPurposeType == 2) {
                menu.findItem(R.id.menu_jntype).setIcon(R.drawable.ic_filter_endcon0_tv);
            } else {
                menu.findItem(R.id.menu_jntype).setIcon(R.drawable.ic_filter_endcon0);
            }
        }
        //Device Filter
        if(filterDevType == 0){
            menu.findItem(R.id.menu_device_filter).setIcon(R.drawable.ic_filter_devicesall);
        }else{
            menu.findItem(R.id.menu_device_filter).setIcon(R.drawable.ic_filter_devices);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Each popup is anchored to the action bar view that has the menu item's id.
        switch (id){
            case R.id.menu_showonmap:
                viewSelectedJunctions();
                return true;

            case R.id.menu_jntype:
                showFilterPopup(findViewById(R.id.menu_jntype));
                return true;

            case R.id.menu_device_filter:
                showDeviceFilterPopup(findViewById(R.id.menu_device_filter));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
