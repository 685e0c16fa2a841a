/*
 * Shows the organisation's incident types in a list and lets users with a low enough user type
 * add, edit or delete them. onCreate stores the activity in static fields and calls
 * requestAllIncidentTypes, which hands a URL to RequestData. The public static
 * responseAllIncidentTypes takes the result text and shows either an empty footer, a load-error
 * toast or the parsed items. A long press opens a popup: edit starts AddIncidentType, and delete
 * asks for confirmation, then sends a delete request whose result deleteIncidentTypeResponse turns
 * into a toast and, on success, a reload. onDestroy clears the static view references, and both
 * response methods check for that before touching views.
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

public class ManageIncidentTypes extends AppCompatActivity {

    /**
     * Held statically so the static request and response methods can reach the current screen; set
     * in onCreate and nulled in onDestroy, so any of them may be null once the activity is gone.
     */
    static Context context;
    static Activity activity;
    private static ListView incidentTypeList_view;
    static FrameLayout footerLayout;
    /**
     * Items currently bound to the list, indexed by list position in the long-press handler.
     */
    static ListItem[] incidentTypeItems;
    static CustomListAdapter adapter;


    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_incident_types);
        context = this;
        activity = this;
        try{
            // getSupportActionBar returns null when the theme has no action bar; the catch lets
            // the screen still open, without the title and up arrow, in that case.
            getSupportActionBar().setTitle(getResources().getString(R.string.incident_types));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.incidentmarker);
        }
        catch (NullPointerException e){
            e.printStackTrace();
        }


        // finding list views
        incidentTypeList_view = findViewById(R.id.manage_incident_type_list);
        // Long clicks must be enabled for the long-press listener to open the edit/delete popup.
        incidentTypeList_view.setLongClickable(true);


        // request network die list.
        requestAllIncidentTypes();



    }

    /**
     * The loading popup is shown before the request; each response path below dismisses it. The
     * orgId is appended unencoded to the base address in MainActivity.ip.
     */
    public static void requestAllIncidentTypes() {

        MainActivity.loadingPopup.showLoadingPopUp(activity);
        final String reqUrl = "GetIncidentTypesByOrgId?orgId=" + MainActivity.orgId;
        final String url = MainActivity.ip + reqUrl;
        Log.d("api_req", url);
        new RequestData(context).execute(url, "receive", "manageAllIncidentTypes");

    }

    public static void responseAllIncidentTypes(String result){
        // A result can arrive after onDestroy has nulled the static fields; then only the loading
        // popup is closed and no view is touched.
        if (activity == null) {
            MainActivity.loadingPopup.dismissLoadingPopup();
            return;
        }
        // Clears the old rows and any footer before the new state is shown, so a reload never
        // mixes old and new items.
        emptylist();
        MainActivity.loadingPopup.dismissLoadingPopup();

        // matches tests the whole string, so only the exact text 0 counts as an empty list and
        // shows the footer, while an empty string is treated as a failed load; any other text, for
        // example "00", goes to the parser.
        if(result.matches("0") || result.isEmpty()){
            if (result.matches("0")){
                showEmptyFooter();
            }
            else{
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
            }

        }
        else if (result.length() > 0){
            populateIncidentTypeList(new SplitRawData().splitIncidentTypes(result));
        }

    }

    public static void populateIncidentTypeList(ListItem[] items){

        // Kept so the long-press handler can look items up by position; it is the same array the
        // adapter below is built on.
        incidentTypeItems = items;
        //info adapter um darauf zu arbeiten
        adapter = new CustomListAdapter(context, R.layout.list_item, items);
        //Set Onclick Listenener für Klick auf listitem
        setUpOnClickIncidentTypeItem();
        incidentTypeList_view.setAdapter(adapter);

    }
    /**
     * Called on every populate; setting a listener replaces the previous one, so each list has one
     * click and one long-click listener.
     */
    private static void setUpOnClickIncidentTypeItem(){
        // mach was beim klick
        incidentTypeList_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A short click only plays the animation and logs the item; it opens nothing.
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
        incidentTypeList_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {

                // Position indexes the array passed to populateIncidentTypeList, which is the
                // array the adapter shows.
                final ListItem item = incidentTypeItems[position];
                Log.v("long clicked", "pos: " + position + " ID:" + item.id);

                showPopup(view, position, adapterView, item);
                return true;
            }
        });
    }

    /**
     * The popup is anchored to the pressed row and uses the shared actions menu; selectedItem is
     * captured at long-press time and supplies the id and title for edit and delete.
     */
    public static void showPopup(View v, final int pos, final AdapterView<?> adapterview, final ListItem selectedItem) {
        PopupMenu popup = new PopupMenu(context, v);
        final PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final ListItem itemAtPosition = (ListItem) adapterview.getItemAtPosition(pos);
                switch (item.getItemId()) {
                    case R.id.editmenubtn:
                        editItem(selectedItem.id, pos);
                        return true;

                    case R.id.deletemenubtn:
                        // Only user types up to 1 may delete; for example type 2 gets an
                        // access-denied toast and no dialog. Edit is not checked here.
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

    /**
     * Opens AddIncidentType in edit mode, passing the id as a long extra.
     */
    private static void editItem(long id, long position) {

        Intent editIncidentTypeInfo = new Intent(context, AddIncidentType.class);
        editIncidentTypeInfo.putExtra("isEditMode", true);
        editIncidentTypeInfo.putExtra("incidentTypeId", id); // edit mode dann pass id
        context.startActivity(editIncidentTypeInfo);

    }

    /**
     * item.id is an int, as the click handler shows, so widening it to long and narrowing it back
     * loses nothing.
     */
    private static void deleteItem(long id, String name) {
        // delete network call
        deleteCableTypeRequest((int)id, name);
    }


    /**
     * The user name and incident type name are percent-encoded before they are put into the query.
     */
    private static void deleteCableTypeRequest(int cableTypeId, String incidentTypeName){

        MainActivity.loadingPopup.showLoadingPopUp(activity);
        final String reqUrl = "DeleteIncidentTypesById?orgId=" + MainActivity.orgId + "&incidentTypeId=" + cableTypeId + "&loginId=" + Uri.encode(LoginActivity.userName) + "&incidentTypeName=" + Uri.encode(incidentTypeName);
        // Uri.encode already turns spaces in the encoded values into %20, so this replacement only
        // affects spaces in the base address or orgId.
        final String url = (MainActivity.ip + reqUrl).replaceAll(" ", "%20");
        Log.d("api_req", url);
        new RequestData(context).execute(url, "send", "deleteIncidentType");

    }

    public static void deleteIncidentTypeResponse(String result){

        // Dismissed first, so the popup closes even when the screen has already been destroyed.
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (activity == null) {
            return;
        }


        // As in the list response, exact 0 or empty text means failure; any other text counts as
        // success and triggers a full reload, which shows the loading popup again.
        if(result.matches("0") || result.isEmpty()){
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_SHORT).show();
        }
        else{
            Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_SHORT).show();
            requestAllIncidentTypes();
        }

    }

    public static void confirmDeleteBox(final ListItem item){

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
    private static void showEmptyFooter(){
        // emptylist removes any old footer first, so the count check below passes and exactly one
        // footer is added.
        emptylist();
        if (incidentTypeList_view.getFooterViewsCount() < 1){
            footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
            incidentTypeList_view.addFooterView(footerLayout, null, false);
            ListItem[] list = {};

            // The adapter is set again after addFooterView so that the list is rebuilt with the
            // footer in place.
            adapter = new CustomListAdapter(context, R.layout.list_item, list);
            incidentTypeList_view.setAdapter(adapter);
        }
    }
    /**
     * Installs a new adapter over an empty array instead of clearing the old adapter, so the
     * previous adapter and its array are left untouched.
     */
    private static void emptylist(){
        ListItem[] list = {};

        adapter = new CustomListAdapter(context, R.layout.list_item, list);
        incidentTypeList_view.setAdapter(adapter);
        // footerLayout stays null until showEmptyFooter first runs, so the null check skips
        // removal when no footer was ever created.
        if(incidentTypeList_view.getFooterViewsCount() > 0 && footerLayout != null){
            incidentTypeList_view.removeFooterView(footerLayout);
        }
    }


    @Override
    protected void onDestroy() {
        // A newer instance may already have replaced the static fields when an old one is
        // destroyed; clearing only while context is still this keeps the newer screen's
        // references.
        if (context == this) {
            context = null;
            activity = null;
            incidentTypeList_view = null;
            footerLayout = null;
            adapter = null;
        }
        super.onDestroy();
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
                // Same rule as delete: user types up to 1 may open AddIncidentType to create a new
                // type, and others get an access-denied toast.
                if (LoginActivity.userType<=1) {
                    Intent addIncidentTypeMenu = new Intent(this, AddIncidentType.class);
                    addIncidentTypeMenu.putExtra("isEditMode", false);
                    startActivity(addIncidentTypeMenu);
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
}
