/*
 * Lists the organisation's MSO entries and lets users with a low enough user type add, edit or
 * delete them, using Volley string requests queued on AppController. onCreate calls requestAllMso,
 * whose success listener passes the response text to responseAllIncidentTypes; that method shows
 * an empty footer, an error toast or the parsed items. A long press opens a popup: edit starts
 * AddMSOActivity with the id and name, and delete asks for confirmation, then sends a delete
 * request. On success the delete response reloads the list. The static isDataChanged flag is
 * cleared whenever a load is queued, and when it is found set, onResume loads the list again.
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
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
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

public class ManageMSO extends AppCompatActivity {

    /**
     * Instance fields, so the Volley listeners reach this activity through the enclosing instance;
     * context and activity both point to this.
     */
    Context context;
    Activity activity;
    private ListView msoListView;
    FrameLayout footerLayout;
    /**
     * Items currently bound to the list, indexed by position in the long-press handler.
     */
    ListItem[] msoItems;
    CustomListAdapter adapter;

    /**
     * Shared across instances; set to false whenever requestAllMso queues a load, and read in
     * onResume to decide whether to load again.
     */
    public static boolean isDataChanged;


    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_mso);
        context = this;
        activity = this;
        try{
            // getSupportActionBar returns null when the theme has no action bar; the catch lets
            // the screen still open in that case.
            getSupportActionBar().setTitle(getResources().getString(R.string.manage_mso));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.clusterrouteicon);
        }
        catch (NullPointerException e){
            e.printStackTrace();
        }


        // finding list views
        msoListView = (ListView) findViewById(R.id.manage_mso_list);
        // Needed for the long-press listener that opens the edit/delete popup.
        msoListView.setLongClickable(true);


        // request network die list.
        requestAllMso();



    }

    public void requestAllMso() {

        // Both the success path, through responseAllIncidentTypes, and the error listener dismiss
        // this popup.
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        final String reqUrl = "GetMsoList?orgId=" + MainActivity.orgId;
        // orgId is not encoded; the replacement turns any spaces in the base address or orgId into
        // %20.
        final String url = (MainActivity.ip + reqUrl).replaceAll(" ", "%20");
        Log.d("api_req", url);

        MainActivity.loadingPopup.showLoadingPopUp(this);
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Result", response);
                responseAllIncidentTypes(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error only the popup closes; the old list stays on screen
                // and no toast is shown.
                VolleyLog.d("Result", "Error: " + error.getMessage());
                MainActivity.loadingPopup.dismissLoadingPopup();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "api_req");
        // Cleared when the request is queued, not when it succeeds, so a failed load is not
        // retried on the next resume.
        isDataChanged = false;

    }

    public void responseAllIncidentTypes(String result){
        // Clears the old rows and any footer first, so the new state never mixes with the old
        // items.
        emptylist();
        MainActivity.loadingPopup.dismissLoadingPopup();

        // matches tests the whole string, so only the exact text 0 means an empty list with a
        // footer; empty text shows the load-error toast, and any other text is parsed.
        if(result.matches("0") || result.isEmpty()){
            if (result.matches("0")){
                showEmptyFooter();
            }
            else{
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
            }

        }
        else if (result.length() > 0){
            // The MSO response is split by SplitRawData.splitIncidentTypes into the same ListItem
            // form used for the list rows.
            populateIncidentTypeList(new SplitRawData().splitIncidentTypes(result));
        }

    }

    public void populateIncidentTypeList(ListItem[] items){

        // Kept for the long-press handler, which indexes it by position; it is the array the
        // adapter below is built on.
        msoItems = items;
        //info adapter um darauf zu arbeiten
        adapter = new CustomListAdapter(context, R.layout.list_item, items);
        //Set Onclick Listenener für Klick auf listitem
        setUpOnClickIncidentTypeItem();
        msoListView.setAdapter(adapter);

    }
    /**
     * Called on every populate; setting a listener replaces the previous one.
     */
    private void setUpOnClickIncidentTypeItem(){
        // mach was beim klick
        msoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A short click only plays the animation and logs the item.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Start animation when item is clicked
                view.startAnimation(AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.list_item_animation));

                // definiere item
                ListItem item = (ListItem) adapterView.getItemAtPosition(position);

                // select incidenttype using wert informationen
                String title = item.title; // mein info name
                int id_item = item.id;
                String description_value = item.description;
                Log.d("Adapter Clicked", "id = " + id + " position = " + position + " " + title + " " + description_value);

            }
        });
        msoListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {

                // Position indexes the array given to populateIncidentTypeList, the same array the
                // adapter shows.
                final ListItem item = msoItems[position];
                Log.v("long clicked", "pos: " + position + " ID:" + item.id);

                showPopup(view, position, adapterView, item);
                return true;
            }
        });
    }

    /**
     * selectedItem is captured at long-press time and supplies the id and title for edit and
     * delete.
     */
    public void showPopup(View v, final int pos, final AdapterView<?> adapterview, final ListItem selectedItem) {
        PopupMenu popup = new PopupMenu(context, v);
        final PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final ListItem itemAtPosition = (ListItem) adapterview.getItemAtPosition(pos);
                switch (item.getItemId()) {
                    case R.id.editmenubtn:
                        // Passes the title as well as the id, so the edit screen receives the
                        // current name.
                        editItem(selectedItem.id, selectedItem.title);
                        return true;

                    case R.id.deletemenubtn:
                        // Only user types up to 1 may delete; for example type 2 gets an
                        // access-denied toast and no dialog.
                        if (LoginActivity.userType<=1) {
                            confirmDeleteBox(selectedItem);
                        }
                        else {
                            Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                        }
                        // The click is reported as handled even when access is denied.
                        return true;
                    default:
                        return false;
                }
            }
        };
        popup.setOnMenuItemClickListener(menuItemClickListener);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.actions, popup.getMenu());
        popup.show();
    }

    private void editItem(long id, String msoName) {

        Intent editMSOInfo = new Intent(context, AddMSOActivity.class);
        editMSOInfo.putExtra("isEditMode", true);
        // The id is put as a long extra, since the parameter is a long.
        editMSOInfo.putExtra("msoId", id); // edit mode dann pass id
        editMSOInfo.putExtra("msoName", msoName); // edit mode dann pass name
        context.startActivity(editMSOInfo);

    }

    /**
     * item.id is an int, so widening it to long and narrowing it back loses nothing.
     */
    private void deleteItem(long id, String name) {
        // delete network call
        deleteMSORequest((int)id, name);
    }


    private void deleteMSORequest(int msoId, String msoName){

        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // The user name and msoName are URL-encoded as query parameter values.
        final String reqUrl = "DeleteMsoListById?orgId=" + MainActivity.orgId + "&msoId=" + msoId + "&loginId=" + Uri.encode(LoginActivity.userName) + "&msoName=" + Uri.encode(msoName);
        // Uri.encode already turns spaces in the encoded values into %20, so this only affects the
        // base address or orgId.
        final String url = (MainActivity.ip + reqUrl).replaceAll(" ", "%20");
        Log.d("api_req", url);


        MainActivity.loadingPopup.showLoadingPopUp(this);
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Result", response);
                // Hands the delete result to deleteIncidentTypeResponse, which reports the outcome
                // and reloads the list on success.
                deleteIncidentTypeResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the popup closes; no failure toast appears and the list is not
                // reloaded.
                VolleyLog.d("Result", "Error: " + error.getMessage());
                MainActivity.loadingPopup.dismissLoadingPopup();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "api_req");

    }

    public void deleteIncidentTypeResponse(String result){

        MainActivity.loadingPopup.dismissLoadingPopup();


        // Exact 0 or empty text means the delete failed; any other text counts as success.
        if(result.matches("0") || result.isEmpty()){
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_SHORT).show();
        }
        else{
            Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_SHORT).show();
            // The reload also clears isDataChanged.
            requestAllMso();
        }

    }

    public void confirmDeleteBox(final ListItem item){

        // Delete only runs from the positive button; the negative button has no listener and just
        // closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.confirm_delete))
                .setMessage(context.getResources().getString(R.string.confirm_delete_des))
                .setIcon(R.drawable.ic_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteItem(item.id, item.title);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();

    }
    private void showEmptyFooter(){
        // emptylist removes any old footer first, so the count check below passes and exactly one
        // footer is added.
        emptylist();
        if (msoListView.getFooterViewsCount() < 1){
            footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
            msoListView.addFooterView(footerLayout, null, false);
            ListItem[] list = {};

            // The adapter is set again after addFooterView so that the list is rebuilt with the
            // footer in place.
            adapter = new CustomListAdapter(context, R.layout.list_item, list);
            msoListView.setAdapter(adapter);
        }
    }
    /**
     * Installs a new adapter over an empty array instead of clearing the old one.
     */
    private void emptylist(){
        ListItem[] list = {};

        adapter = new CustomListAdapter(context, R.layout.list_item, list);
        msoListView.setAdapter(adapter);
        // footerLayout is null until showEmptyFooter first runs, so removal is skipped when no
        // footer was ever created.
        if(msoListView.getFooterViewsCount() > 0 && footerLayout != null){
            msoListView.removeFooterView(footerLayout);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sub, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.addItem:
                // User types up to 1 may open AddMSOActivity in create mode; others get an
                // access-denied toast.
                if (LoginActivity.userType<=1) {
                    Intent addMSOAct = new Intent(this, AddMSOActivity.class);
                    addMSOAct.putExtra("isEditMode", false);
                    startActivity(addMSOAct);
                }
                else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                // Other items, including the home/up button, fall through to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onResume(){
        super.onResume();
        // onCreate's load has already cleared the flag, so the first resume after creation does
        // not load a second time; later resumes reload only if something has set the flag to true.
        if(isDataChanged){
            requestAllMso();
        }
    }
}
