/*
 * Shows the patrol records of a set of users for one date and severity as a filterable checklist,
 * and lets the user edit, delete or show selected patrols on the map. onCreate reads the filters
 * from the intent and sends a Volley GET. The response is split into '&&' records of '#' fields,
 * turned into list rows, and kept raw in patrolMap for later editing. A long press opens an
 * edit/delete popup, and a delete reloads the list with the same filters. The options menu toggles
 * selection of all rows or passes the selected ids to MainActivity.viewMultiplePatrols and closes
 * the screen.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewPatrolingAsList extends AppCompatActivity{

    /**
     * Kept in fields so that every later reload (after a delete or on resume) repeats the request
     * with the same filters.
     */
    String userIds, date;
    int severity;
    Activity activity;

    Context context;
    /**
     * Maps each patrol id to its raw '#'-separated record. It is rebuilt on each non-empty
     * response, and editItem reads it to fill the edit screen.
     */
    HashMap<Integer,String> patrolMap;

    CustomCheckBoxListAdapter adapter;
    CheckBoxListItem[] msoItems;

    private ListView patrolListView;

    FrameLayout headerLayout, footerLayout;
    String[] severityArray;

    /**
     * The next value passed to setFullSelection. It starts true and flips after each toggle on a
     * non-empty list.
     */
    boolean isSelectAll;
    /**
     * Static, so any other screen can set it. onResume clears it and reloads, so each change
     * triggers one refresh.
     */
    public static boolean dataChanged = false;

    /**
     * Parallel lists: the name at an index belongs to the user id at the same index in userIdList.
     * Both are replaced by the intent extras when present.
     */
    ArrayList<String> userNameList = new ArrayList<String>();
    ArrayList<Integer> userIdList = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_patroling_as_list);

        // getExtras() is assumed non-null. A missing key leaves its default: null strings,
        // severity 0, or the empty lists.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("userIds")){
            userIds = extras.getString("userIds","");
        }
        if (extras.containsKey("date")){
            date = extras.getString("date","");
        }
        if (extras.containsKey("severity")){
            severity = extras.getInt("severity",0);
        }

        if (extras.containsKey("userNameList")){
            userNameList = extras.getStringArrayList("userNameList");
        }
        if (extras.containsKey("userIdList")){
            userIdList = extras.getIntegerArrayList("userIdList");
        }

        context = this;
        activity = this;
        isSelectAll = true;

        // getSupportActionBar() can return null, and the caught NullPointerException lets the
        // screen load without a title bar setup.
        try {
            this.getSupportActionBar().setTitle(getResources().getString(R.string.patrol)+" : "+date);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
            this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.patrolmarker1);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Indexed by the numeric severity field of each record to get its display label.
        severityArray = getResources().getStringArray(R.array.severity);

        //check box list view
        patrolListView = (ListView) findViewById(R.id.patroling_listview);
        // Long clicks open the edit/delete popup set up in setUpOnClickIncidentTypeItem.
        patrolListView.setLongClickable(true);
        //get patrols from server
        requestPatrolMarkerByIds(userIds,date,severity+"");
    }

    //request patrol list by user Ids, date and severity from server
    public void requestPatrolMarkerByIds(String userIds, String date, String severity){

        // Values are concatenated as given; the only encoding is the space replacement below.
        String params = "GetPatrol?orgId="+MainActivity.orgId+
                "&userId="+userIds+
                "&severity="+severity+
                "&rDate="+date;

        String api = MainActivity.ip+params;
        // Only spaces are escaped, e.g. a date "2 Jan" becomes "2%20Jan". Other characters go into
        // the URL unchanged.
        api=api.replaceAll(" ","%20");
        Log.d("api_req",api);

        // Volley's string request object
        StringRequest req = new StringRequest(Request.Method.GET, api,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Result", response.toString());
                        // Any exception while parsing, such as too few fields, a non-numeric id or
                        // an unknown user, lands here and is shown as the unable_to_load toast.
                        try {
                            //fill the list with the patrols
                            addPatrolMarkerResponse(response);

                        }catch (Exception e){
                            Log.d("ViewPatroling",e.toString());
                            Toast.makeText(context,context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error is only logged, and the list keeps whatever it showed before.
                VolleyLog.d("Result", "Error: " + error.getMessage());
            }
        });

        AppController.getInstance().addToRequestQueue(req, "api_req");
    }

    public void addPatrolMarkerResponse(String response) {
        // emptylist runs first in both branches, so the search header exists and the old rows and
        // empty footer are cleared before new content is shown.
        emptylist();
        // The text "0" (matches needs the whole string) or an empty body means no records.
        if (!response.isEmpty()&&!response.matches("0")) {
            patrolMap = new HashMap<Integer,String>();
            // Fields are read by position. For example,
            // "12#rem#2#crit#7#x#desc#open#y#Title#Route" gives id 12, remark "rem", severity
            // index 2, criteria "crit", user 7, title "Title" and route "Route". A record needs at
            // least 11 fields.
            String[] patrolArray = response.split("&&");
            CheckBoxListItem[] items = new CheckBoxListItem[patrolArray.length];
            for (int i = 0; i < patrolArray.length; i++) {
                String temp = patrolArray[i];
                String[] desArray = temp.split("#");
                String id = desArray[0];
                String title = desArray[9];

                String remark = desArray[1];

                // The severity number must be a valid index into severityArray, otherwise the
                // lookup throws and the catch in onResponse handles it.
                int sev = Integer.parseInt(desArray[2]);
                String severity = severityArray[sev];
                String criteria = desArray[3];
                String route = desArray[10];

                int userId = Integer.parseInt(desArray[4]);
                // The user name comes from the same index in the parallel list. An id missing from
                // userIdList gives -1, so get throws and the whole load fails with the toast.
                int userIndex = userIdList.indexOf(userId);
                String user = userNameList.get(userIndex);

                String description = desArray[6];
                String status = desArray[7];

                // A repeated id overwrites the earlier map entry, while both rows stay in the
                // list.
                patrolMap.put(Integer.parseInt(id),patrolArray[i]);

                // Each row gets false, the parsed id, its 1-based position i + 1, the title, the
                // user name, and three lines of remarks, severity label and route.
                items[i] = new CheckBoxListItem(false, Integer.parseInt(id), i + 1, title,user,
                        getResources().getString(R.string.remarks)+" : "+remark+"\n"+
                                getResources().getString(R.string.severity)+" : "+severity+"\n"+
                        getResources().getString(R.string.route)+" : "+route);
            }

            populateIncidentTypeList(items);
        }else{
            showEmptyFooter();
        }
    }

    public void populateIncidentTypeList(CheckBoxListItem[] msoItems){
        // The items are kept in a field and handed to a new adapter. Listeners are attached before
        // the adapter is set.
        this.msoItems =msoItems;
        adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, msoItems);

        //listeners
        setUpOnClickIncidentTypeItem();

        //set adapter
        patrolListView.setAdapter(adapter);
        adapter.setDesFilter(true);
        adapter.clearSelections();
    }

    private void setUpOnClickIncidentTypeItem() {
        patrolListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // getItemAtPosition is called on the ListView, so the position includes the search
                // header and the right row is still returned.
                view.startAnimation(AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.list_item_animation));

                CheckBoxListItem i = (CheckBoxListItem)(parent.getItemAtPosition(position));
                // Tapping a row only flips its selection state in the adapter; nothing is sent to
                // the server.
                adapter.toggleSelection(i);

            }
        });

        patrolListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBoxListItem i = (CheckBoxListItem)(parent.getItemAtPosition(position));
                Log.v("long clicked","pos: " + position + " ID:" + i.id);
                // Returning true consumes the long press, so the normal item-click toggle does not
                // also fire.
                showPopup(view,position,parent,i);
                return true;
            }
        });
    }

    public void showPopup(View v, final int position, final AdapterView<?> parent, final CheckBoxListItem item){
        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(context, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    // Both actions need LoginActivity.userType at most 1. The edit check is made
                    // inside editItem, the delete check here.
                    case R.id.editmenubtn:
                        //handle edit click
                        editItem(item.id);
                        return true;
                    case R.id.deletemenubtn:
                        //handle delete click
                        if (LoginActivity.userType<=1) {
                            confirmDeleteBox(item);
                        }else{
                            Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.actions, popup.getMenu());

        //displaying the popup
        popup.show();
    }

    /**
     * Reads the raw record by id and rebuilds a '#' string in another order. Fields f0..f10 become
     * f0#f9#f1#f2#f3#f4#f8#f9#dummy, and fields 6 and 7 are parsed as latitude and longitude.
     */
    private void editItem(int id) {
        String marker = patrolMap.get(id);
        String[] desArray = marker.split("#");
        String patrolid = desArray[0];
        String title = desArray[9];
        String remarks = desArray[1];
        String severity = desArray[2];
        String toposheet = desArray[3];
        int userId = Integer.parseInt(desArray[4]);
        double latitude = Double.parseDouble(desArray[6]);
        double longitude = Double.parseDouble(desArray[7]);

        String markermapstring=patrolid+"#"+title+"#"+remarks+"#"+severity+"#"+
                toposheet+"#"+userId+"#"+desArray[8]+"#"+desArray[9]+"#dummy";

        if (LoginActivity.userType<=1) {
            Intent intent = new Intent(this,AddPatrolMarkerActivity.class);
            intent.putExtra("isEditMode",true);
            intent.putExtra("markermapstring",markermapstring);
            // Field 3 of the record is sent as routeIdsInMap, and the map is kept hidden on the
            // edit screen.
            intent.putExtra("routeIdsInMap",toposheet);
            intent.putExtra("isMapVisible",false);
            intent.putExtra("lat",latitude);
            intent.putExtra("lng",longitude);
            startActivity(intent);
        }else{
            Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteItem(long id, String title) {
        // The list item id is narrowed to int for the request.
        int patrolId = (int)id;
        deletePatrolRequest(patrolId);
    }

    //-------------------delete patrol area--------------------------

    private void deletePatrolRequest(int id) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);

        // The login name goes through Uri.encode, so the space replacement below only affects the
        // other values.
        String params = "DeletePatrol?orgId="+MainActivity.orgId+
                "&id="+id+
                "&loginId="+Uri.encode(LoginActivity.userName);

        String api = MainActivity.ip+params;

        api=api.replaceAll(" ","%20");
        Log.d("api_req",api);

        MainActivity.loadingPopup.showLoadingPopUp(this);

        // Volley's string request object
        StringRequest req = new StringRequest(Request.Method.GET, api,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Result", response);
                        deletePatrolResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Result", "Error: " + error.getMessage());
                // On a network error the loading popup is closed without a toast.
                MainActivity.loadingPopup.dismissLoadingPopup();
            }
        });

        AppController.getInstance().addToRequestQueue(req, "api_req");
    }

    public void deletePatrolResponse(String response) {
        // The popup is closed for both outcomes. A success reloads the list with the stored
        // filters, so the deleted row disappears.
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (!response.matches("0")&&!response.isEmpty()) {
            Toast.makeText(context,context.getResources().getString(R.string.success_delete), Toast.LENGTH_SHORT).show();
            requestPatrolMarkerByIds(userIds,date,severity+"");
        }else {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_SHORT).show();
        }
    }

    // ----------alert to confirm delete----------
    public void confirmDeleteBox(final CheckBoxListItem item){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(context.getResources().getString(R.string.confirm_delete));
        alertDialogBuilder.setMessage(context.getResources().getString(R.string.confirm_delete_des));
        alertDialogBuilder.setIcon(R.drawable.ic_delete);
        alertDialogBuilder.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                //delete patrol by passing id
                deleteItem(item.id,item.title);
            }
        });
        // The No button has a null listener, so it only closes the dialog.
        alertDialogBuilder.setNegativeButton(android.R.string.no,null).show();
    }

    //-------------------end of delete patrol area--------------------------

    // -----------select all or unselect all--------------
    public void toggleSelectAll(){
        // adapter is null until the first response arrives, so the toggle does nothing before
        // then.
        if (adapter!= null){
            if (adapter.isEmpty()) {
                Toast.makeText(context, context.getResources().getString(R.string.no_items_selected), Toast.LENGTH_LONG).show();
            }else {
                // The first call selects all (true), the next clears them, and so on.
                adapter.setFullSelection(isSelectAll);
                isSelectAll = !isSelectAll;
            }
        }
    }

    public void viewSelectedPatrolMarkers(){
        // Walks the unfiltered items, looking up each selection by the item's original index, so
        // rows hidden by the search filter still count when selected.
        int itemCount = adapter.getOriginalCount();
        SparseBooleanArray checkedItemPositions =adapter.getSelectedIds();
        String checkedPatrolMarkerIds = null;

        for (int i = 0; i < itemCount; i++) {
            CheckBoxListItem item = adapter.getOriginalItem(i);
            boolean isSelected = checkedItemPositions.get(i);
            Log.d("CheckboxListItem",isSelected+" Title "+item.title);
            if (isSelected) {
                // Builds a comma-separated id list, e.g. ids 12 and 15 selected give "12,15".
                if (checkedPatrolMarkerIds != null) {
                    checkedPatrolMarkerIds = checkedPatrolMarkerIds + "," + item.id;
                } else {
                    checkedPatrolMarkerIds = Integer.toString(item.id);
                }
            }
        }

        if (checkedPatrolMarkerIds!=null) {
            final String finalCheckedPatrolIds = checkedPatrolMarkerIds;
            // The Handler is bound to the main thread's looper, so the call to
            // MainActivity.viewMultiplePatrols still runs 300 ms later, after finish() has closed
            // this screen.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.viewMultiplePatrols(finalCheckedPatrolIds);
                }
            }, 300);

            finish();
        }else{
            Toast.makeText(context, getResources().getString(R.string.no_items_selected), Toast.LENGTH_LONG).show();
        }
    }

    // ----------- end of select all or unselect all-------------

    //-----------search view----------------------

    private void showSearchHeader() {
        // The header is added only once. It stays across later setAdapter calls and is not
        // selectable.
        if (patrolListView.getHeaderViewsCount() < 1) {
            LayoutInflater inflater = (activity).getLayoutInflater();
            headerLayout = (FrameLayout) inflater.inflate(R.layout.list_item_search, null);
            patrolListView.addHeaderView(headerLayout, null, false);
            ((EditText) headerLayout.findViewById(R.id.list_search)).addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    // Reads the adapter field at each text change, so filtering applies to
                    // whichever adapter is current, even after emptylist or a reload replaces it.
                    adapter.getFilter().filter(s);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }
    }

    private void showEmptyFooter() {
        emptylist();
        // The empty footer is added once, over an adapter with no rows.
        if (patrolListView.getFooterViewsCount() < 1) {
            LayoutInflater inflater = (activity).getLayoutInflater();
            footerLayout = (FrameLayout) inflater.inflate(R.layout.list_item_empty, null);

            patrolListView.addFooterView(footerLayout, null, false);
            adapter= new CustomCheckBoxListAdapter(context,
                    R.layout.list_item, new CheckBoxListItem[0]);
            patrolListView.setAdapter(adapter);
        }
    }

    private void emptylist() {
        showSearchHeader();

        adapter= new CustomCheckBoxListAdapter(context,
                R.layout.list_item, new CheckBoxListItem[0]);
        patrolListView.setAdapter(adapter);

        // Removes the empty-list footer so a new result does not show it under real rows.
        if (patrolListView.getFooterViewsCount() > 0 && footerLayout !=null) {
            patrolListView.removeFooterView(footerLayout);
        }
    }

    //------------------ end of search view-----------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_patrol, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.menu_selectall : toggleSelectAll();
                return true;
            case R.id.menu_showonmap: viewSelectedPatrolMarkers();
                return true;
            default: return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onResume(){
        super.onResume();
        // The flag is reset before the request, so another change made later is not lost.
        if (dataChanged){
            dataChanged = false;
            requestPatrolMarkerByIds(userIds, date, severity+"");
        }
    }
}
