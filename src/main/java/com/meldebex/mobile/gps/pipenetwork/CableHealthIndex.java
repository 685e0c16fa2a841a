/*
 * Shows a checkable, searchable list of cables with their health figures and sends the chosen
 * cables and their routes to the map. onCreate stores the activity in static fields and calls
 * requestCableHealth, which shows the loading popup and starts a RequestData call.
 * cableHealthResponse takes the reply, clears the list through emptylist, fills cableIdRouteIdMap
 * and shows the rows through populateCableHealthlist. All list helpers are static and share the
 * adapter, list view, header and footer fields, so onCreate must run before any of them. The
 * show-on-map menu item calls viewSelectedCables, which reads the selections and that map.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CableHealthIndex extends AppCompatActivity {
    /**
     * Set in onCreate and read by the static methods below, which have no instance of their own,
     * so they must be set before a request or response helper runs.
     */
    static Activity activity;
    static Context context;
    static CustomCheckBoxListAdapter adapter;
    /**
     * Keys are cable ids and values are route ids, both as received strings; rebuilt on each
     * successful reply and used to find the route of each checked cable.
     */
    static HashMap<String, String> cableIdRouteIdMap;
    /**
     * Static rather than local so the delayed Runnable in viewSelectedCables reads the
     * comma-joined cable ids built just before it is posted.
     */
    static String checkedCableIds;
    private static ListView cablehealth_list_view;
    static EditText listSearch;
    static FrameLayout headerLayout;
    static FrameLayout footerLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cable_health_index);
        activity = this;
        context = this;

        cableIdRouteIdMap = new HashMap<String, String>();

        /** Set Activity Title **/
        try {
            // getSupportActionBar returns null when the theme has no action bar; the catch below
            // then leaves the screen without title and up icon instead of failing onCreate.
            getSupportActionBar().setTitle(getResources().getString(R.string.cable_health_index));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.cableicon);  // Specify an icon resource id

        }
        catch(NullPointerException ex){
            ex.printStackTrace();
        }

        /** Views Initialization **/
        cablehealth_list_view = (ListView)findViewById(R.id.cable_health_listview);

        /** Service Request **/
        requestCableHealth();
    }

    /**
     * Shows the loading popup, which cableHealthResponse dismisses; the URL is MainActivity.ip
     * followed by the GetCableHealthIndex query with the organisation id.
     */
    public static void requestCableHealth(){
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String PARAMS  = "GetCableHealthIndex?"+
                "orgId="+ MainActivity.orgId;
        String api_req = (MainActivity.ip + PARAMS);
        Log.d("api_req", api_req);
        new RequestData(context).execute(api_req,"receive","cableHealth");
    }

    /**
     * emptylist runs first for every outcome, so an old list, selection or empty footer never
     * stays on screen and the search header exists before rows are shown.
     */
    public static void cableHealthResponse(String response){
        // Reset Views
        emptylist();

        MainActivity.loadingPopup.dismissLoadingPopup();
        // matches("0") is true only when the whole reply is the single character 0, which means no
        // records and leads to the empty footer; an empty reply leads to the error toast.
        if(!response.matches("0") && !response.isEmpty()){
            Log.d("Response:", response + " junctions loaded");
            String[] lines = response.split("&&");          // Split array of cable Health Indexes

            CheckBoxListItem[] items = new CheckBoxListItem[lines.length];  // Initialize item list

            cableIdRouteIdMap.clear();

            for (int i = 0; i < lines.length; i++) {
                // Each record needs at least seven '#' fields and field 3 must parse as an int.
                // For "5#North feed#12.3#17#R-01#4#0.8" the title is R-01, the description North
                // feed, the item id 17, the map gets "17" -> "5", and the text reads distance 12.3
                // Km, total patches 4, risk index 0.8.
                String[] line = lines[i].split("#");        // Split individual cable Health Index data
                final String title = line[4];                 // Route Code is stored at index 4 in received array
                final String description = line[1];           // Cable Description is located at index 1
                cableIdRouteIdMap.put(line[3],line[0]);     // Store Route Id of each Cable Id

                // Following is the order to show fields
                // Route Code, description, Distance, Patches, Risk Index
                items[i] = new CheckBoxListItem(false, Integer.parseInt(line[3]), (i + 1),
                        title,
                        description,
                        context.getResources().getString(R.string.distance)+" : "+line[2] + " Km" +
                        "\n" + context.getResources().getString(R.string.total_patches)+" : "+line[5] +
                        "\n" + context.getResources().getString(R.string.risk_index)+" : "+line[6]
                );
            }

            // A reply made only of separators, such as "&&", splits into no records; the list then
            // stays as emptylist left it.
            if(items.length > 0){
                populateCableHealthlist(items);            // Populate cable health list
            }
        }
        else if(response.matches("0")){
            showEmptyFooter();                               // Show empty list message in footer
        }
        else{
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
        }
    }

    public static void populateCableHealthlist(final CheckBoxListItem[] checkBoxList){
        // A new adapter is built for each reply; the click listener reads the static adapter field
        // when a row is tapped, so it always acts on the latest one.
        adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, checkBoxList);
        setUpOnClickJunctionItem();
        cablehealth_list_view.setAdapter(adapter);
        adapter.clearSelections();
    }

    /* Setup On Click Route List Item */
    private static void setUpOnClickJunctionItem() {
        cablehealth_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                v.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.list_item_animation));
                // The search header added by showSearchHeader is row 0, so position - 1 is the
                // index in the adapter; tapping a row toggles its selection.
                CheckBoxListItem item = adapter.getItem(position - 1);
                Log.d("Adapter Clicked", "id = " + id + " position = " + position + " " + item.title + " " + item.description);
                adapter.toggleSelection(item);
            }
        });
    }

    public static void viewSelectedCables(){
        // Walks the items through getOriginalCount and getOriginalItem and looks up each selection
        // by that same index, then joins the chosen cable ids and their route ids with commas,
        // adding each route id once.
        int len = adapter.getOriginalCount();
        checkedCableIds = null;
        String checkedRouteidsFinal = null;
        List<String> routeidList = new ArrayList<String>();
        SparseBooleanArray checked = adapter.getSelectedIds();
        for(int i=0;i<len;i++){
            CheckBoxListItem item = adapter.getOriginalItem(i);
            if(item != null){
                boolean matchFound = checked.get(i);
                Log.d("CheckboxListItem",checked.get(i)+" Title "+item.title);

                String currentRouteid = cableIdRouteIdMap.get(String.valueOf(item.id)); // Get Route Id from stored <String,String> Map

                // Example: checked cables 17 and 18 on route 5 and cable 20 on route 7 give
                // checkedCableIds "17,18,20" and route ids "5,7"; routeidList keeps the second 5
                // out.
                if(matchFound) {
                    if(checkedCableIds != null) {
                        checkedCableIds = checkedCableIds +","+ item.id;
                        if( ! routeidList.contains(currentRouteid) ) {
                            checkedRouteidsFinal = checkedRouteidsFinal + "," + currentRouteid;
                            routeidList.add(currentRouteid);
                        }
                    }else {
                        checkedCableIds = Integer.toString(item.id);
                        checkedRouteidsFinal = currentRouteid;
                        routeidList.add(currentRouteid);
                    }
                }
            }
        }

        // With nothing selected both strings stay null, so only the select-item toast is shown and
        // the screen stays open.
        if(checkedCableIds != null && checkedRouteidsFinal != null){
            // The route string is copied into a final local for the Runnable, which after 400 ms
            // passes both lists to MainActivity.viewMultipleRoutesByCableIds; finish() below runs
            // at once, so that call comes after this screen starts closing.
            final String checkedRouteidsFinalF = checkedRouteidsFinal;

            // Show the selected routes and cables on the map after a short delay
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.viewMultipleRoutesByCableIds(checkedRouteidsFinalF, checkedCableIds);
                        }
                    }
            , 400 );

            activity.finish();
        }else {
            Toast.makeText(context,context.getResources().getString(R.string.select_item),Toast.LENGTH_SHORT).show();
        }
    }

    /* Search Header for route list */
    private static void showSearchHeader(){
        // Adds the header only once, since emptylist calls this before every reply; the header row
        // is not selectable, and each text change filters the current adapter.
        if(cablehealth_list_view.getHeaderViewsCount() < 1) {
            headerLayout = (FrameLayout) activity.getLayoutInflater().inflate(
                    R.layout.list_item_search, null);
            cablehealth_list_view.addHeaderView(headerLayout, null, false);
            listSearch = (EditText) headerLayout.findViewById(R.id.list_search);
            // TextWatch Listener
            listSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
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

    /* Show Message when there are no items */
    private static void showEmptyFooter(){
        emptylist();
        // emptylist has just removed any footer, so the count is normally zero here and the
        // empty-message footer is added; the list is then given a fresh empty adapter.
        if(cablehealth_list_view.getFooterViewsCount() < 1) {
            footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(
                    R.layout.list_item_empty, null);
            cablehealth_list_view.addFooterView(footerLayout, null, false);
            adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItem[]{});
            cablehealth_list_view.setAdapter(adapter);
        }
    }

    /**
     * Resets the list to an empty adapter with no selections and removes the empty footer if it
     * was added, so a later reply with records shows only its rows.
     */
    private static void emptylist() {
        showSearchHeader();
        adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItem[]{});
        cablehealth_list_view.setAdapter(adapter);
        adapter.clearSelections();
        if (cablehealth_list_view.getFooterViewsCount() > 0) {
            if( footerLayout != null )
                cablehealth_list_view.removeFooterView(footerLayout);
        }
    }

    /**
     * Builds a dialog that back or an outside tap cannot close; only its done button dismisses it.
     */
    private static void notifyAlert(String title, String msg){
        AlertDialog.Builder dialog_build = new AlertDialog.Builder(context);
        dialog_build.setIcon(android.R.drawable.ic_dialog_alert);
        dialog_build.setTitle(title);
        dialog_build.setMessage(msg);
        dialog_build.setCancelable(false);
        dialog_build.setPositiveButton(context.getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog_build.show();
    }

    /* ********************************   Menu Options  ******************************** */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sub_routes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch(item.getItemId()) {
            // Only the show-on-map item is handled here; any other item, the up button included,
            // goes to the superclass.
            case R.id.menu_showonmap:
                viewSelectedCables();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
