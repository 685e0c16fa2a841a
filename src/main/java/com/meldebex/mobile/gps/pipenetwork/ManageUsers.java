/*
 * Shows the organisation's users in a list and lets the user edit, delete, enable or disable each
 * one. onCreate sets up the screen and calls requestAllUsers, which hands a GetAllUsers URL to
 * RequestData. The public static response methods then take the reply text, hide the loading popup
 * and rebuild the list or report failure. The list view, adapter, item array, context and activity
 * are static fields shared by every method, so they point at whichever instance last ran onCreate.
 * A long press on a row opens a popup whose actions send UpdateUserStatus or RemoveUsers requests,
 * and each success reloads the whole list.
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

public class ManageUsers extends AppCompatActivity {

    /**
     * Static so that the static response methods can reach the list. It is assigned in onCreate
     * and must be set before any of them run.
     */
    private static ListView usersList_view;
    static Context context;
    static Activity activity;
    static UserCheckBoxListAdapter adapter;
    /**
     * Backing array for the current adapter. Click positions index straight into it, so it must
     * stay in step with what the list shows.
     */
    static CheckBoxListItem[] userItems;

    static FrameLayout footerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_users);

        //initialize
        context = this;
        activity = this;

        // A missing action bar makes getSupportActionBar return null; the exception is caught so
        // the screen still loads without a title bar.
        try {
            getSupportActionBar().setTitle(getResources().getString(R.string.manage_users));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.usericon);
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        usersList_view = findViewById(R.id.manageUserslistView);

        // Needed for the long-press listener set later to receive events.
        usersList_view.setLongClickable(true);

        requestAllUsers();

    }

    public static void requestAllUsers(){
        // The popup stays up until one of the response methods dismisses it.
        MainActivity.loadingPopup.showLoadingPopUp(activity);

        String api = "GetAllUsers?orgId=" + MainActivity.orgId;
        String apicall = MainActivity.ip + api;
        Log.d("api_req", apicall);

        // The three strings are the URL, the direction ("receive") and a tag naming this request.
        new RequestData(context).execute(new String[] {apicall, "receive", "allUsers"});
    }

    /**
     * Takes the GetAllUsers reply. The list is emptied first, so stale rows and any old
     * empty-footer go away whatever the reply is. A reply of exactly "0" shows the empty footer.
     * An empty reply shows a load-failure toast. Any other text is parsed into items by
     * SplitRawData.
     */
    public static void responseAllUsers(String response){
        emptylist();

        MainActivity.loadingPopup.dismissLoadingPopup();

        if ((!response.matches("0")) && (!response.isEmpty())) {
            int datalength = response.length();
            if(datalength>0){
                CheckBoxListItem[] popUpData = new SplitRawData().splitUserData(response, context);
                populateUserList(popUpData);
            }
        }else{
            if(response.matches("0")){
                showEmptyFooter();
            }else{
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Replaces the list's contents with data. The click listeners are attached before the adapter
     * is set, and disabled users are marked only after selections are cleared.
     */
    public static void populateUserList(CheckBoxListItem[] data){
        userItems = data;

        adapter = new UserCheckBoxListAdapter(context, R.layout.checkbox_list_item,userItems);

        setUpOnClickUserItem();

        usersList_view.setAdapter(adapter);
        adapter.clearSelections();

        setupColor();
    }

    /**
     * Walks every item and disables selection on rows whose code contains the localized "disabled"
     * string. An empty array skips the loop.
     */
    private static void setupColor(){
        int size = userItems.length;

        if(size > 0){
            for(int i = 0; i< size; i++){
                Log.d("userItems", userItems[i].code );
                //setup disabled user
                if(userItems[i].code.contains(context.getResources().getString(R.string.disabled))){
                    adapter.disableSelection(i);
                }
            }
        }
    }

    /**
     * Attaches both row listeners. A plain click only animates and logs the row; the long press
     * carries the actions.
     */
    private static void setUpOnClickUserItem(){
        usersList_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View v, final int position, final long id) {
                v.startAnimation(AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.list_item_animation ));

                String itemdata = userItems[position].title;
                Log.d("Adapter Clicked", "id = " + userItems[position].id + " position = " + position + " " + itemdata + " " + userItems[position].description);
            }
        });

        usersList_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The position maps to the server-side user id through userItems, not through the
                // adapter's id argument.
                int realUserId = userItems[position].id;
                final String userName = userItems[position].title;

                // The menu label offers the opposite of the current state. A code containing the
                // "enabled" string yields "disable", and anything else yields "enable".
                String buttontxt = context.getResources().getString(R.string.enable);

                if((userItems[position].code.contains(context.getResources().getString(R.string.enabled) ))){
                    buttontxt = context.getResources().getString(R.string.disable);
                }

                final long itemid = realUserId;
                final int pos = position;
                final String title = userName;

                Log.v("long clicked","pos: " + position + " ID:" + realUserId);

                showPopup(view, pos, parent, itemid, buttontxt, title);

                // Returning true consumes the long press, so the plain click listener does not
                // also fire.
                return true;
            }
        });
    }

    /**
     * Builds the row's action menu. The toggle item's title is set after inflation, because the
     * item exists only once menu_users is inflated. itemid is the user id and is passed to each
     * action.
     */
    public static void showPopup(View v, final int pos, final AdapterView<?> parent, final long itemid, String buttontxt, final String title ) {
        PopupMenu popup = new PopupMenu(context, v);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.edituserbtn:
                        editItem(itemid, pos);
                        return true;
                    case R.id.deleteuserbtn:
                        confirmDeleteBox(itemid, title);
                        return true;
                    // buttontxt is passed on unchanged; changeUserStatus decides the new status
                    // from this label.
                    case R.id.enable_disablebtn:
                        changeUserStatus(itemid, buttontxt, title);
                        return true;

                    default:
                        return false;
                }
            }
        });

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_users, popup.getMenu());
        popup.getMenu().findItem(R.id.enable_disablebtn).setTitle(buttontxt);
        popup.show();
    }

    /**
     * pos here is the user id. The request goes out only when it differs from the logged-in user's
     * id, so users cannot toggle themselves. Example: label "enable" sends status=1, and any other
     * label sends status=0.
     */
    private static void changeUserStatus(long pos, String data, String title){
        if(LoginActivity.userId != pos){
            int status = 0;

            if(data.equals(context.getResources().getString(R.string.enable))){
                status = 1;
            }

            MainActivity.loadingPopup.showLoadingPopUp(activity);

            // Both user names go through Uri.encode so that characters such as '&' or spaces
            // cannot break the query string.
            String api = "UpdateUserStatus?orgId=" + MainActivity.orgId + "&userId=" + pos + "&status=" + status + "&loginId=" + Uri.encode(LoginActivity.userName) + "&userName=" + Uri.encode(title);

            String apicall = MainActivity.ip + api;
            // The names are already encoded, so this only affects spaces in the address prefix.
            apicall = apicall.replaceAll(" ", "%20");
            Log.d("api_req", apicall);

            new RequestData(context).execute(new String[] {apicall, "send", "userStatusChange"});
        }else{
            Toast.makeText(context, context.getResources().getString(R.string.cannot_change_your_status), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any reply other than "0" or empty counts as success and triggers a full reload, which shows
     * the loading popup again.
     */
    public static void userStatusChangedResponse(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();

        if ((!response.matches("0")) && (!response.isEmpty())) {
            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();

            requestAllUsers(); //refresh's the item list
        }else{
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_change_status), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens AddUserActivity in edit mode with pos, the user id, cast to int. The data argument is
     * not used.
     */
    private static void editItem(long pos, long data){

        Intent userEditActivityIntent = new Intent(context, AddUserActivity.class);

        userEditActivityIntent.putExtra("isEditMode", true);
        userEditActivityIntent.putExtra("userId", (int) pos);

        context.startActivity(userEditActivityIntent);

    }

    private static void deleteItem(long id,String itemTitle){
        deleteUserRequest((int)id,itemTitle);
    }

    /**
     * Builds the RemoveUsers request for one user id and tags it "deleteUser".
     */
    private static void deleteUserRequest(int id, String title){

        MainActivity.loadingPopup.showLoadingPopUp(activity);

        String api = "RemoveUsers?orgId=" + MainActivity.orgId + "&userId=" + id + "&loginId=" + Uri.encode(LoginActivity.userName) + "&userName=" + Uri.encode(title);

        String apicall = MainActivity.ip + api;
        apicall = apicall.replaceAll(" ", "%20");
        Log.d("api_req", apicall);

        new RequestData(context).execute(new String[] {apicall, "send", "deleteUser"});
    }

    /**
     * A non-empty reply other than "0" counts as a delete success and reloads the list. Otherwise
     * a failure toast is shown and the list is left as it is.
     */
    public static void deleteUserResponse(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();

        if ((!response.matches("0")) && (!response.isEmpty())) {
            Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_SHORT).show();

            requestAllUsers(); //refresh's the item list
        }else{
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Deletion happens only on the positive button. The negative button has no listener, so it
     * just closes the dialog.
     */
    public static void confirmDeleteBox(final long id,final String title) {

        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.confirm_delete))
                .setMessage(context.getResources().getString(R.string.confirm_delete_des))
                .setIcon(R.drawable.ic_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteItem(id,title);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Because emptylist has just removed any footer, the count check passes and exactly one footer
     * is added. A fresh empty adapter is set afterwards, so the list is rebuilt with the footer in
     * place.
     */
    private static void showEmptyFooter() {
        //first empty the list
        emptylist();

        //show footer
        if (usersList_view.getFooterViewsCount() < 1) {
            footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
            // Passing false makes the footer row non-selectable.
            usersList_view.addFooterView(footerLayout, null, false);

            adapter = new UserCheckBoxListAdapter(context, R.layout.checkbox_list_item,new CheckBoxListItem[0]);

            usersList_view.setAdapter(adapter);
        }
    }

    /**
     * Clears the list by swapping in an adapter over a zero-length array. It also removes the
     * empty-state footer if this class added one.
     */
    private static void emptylist() {
        adapter = new UserCheckBoxListAdapter(context, R.layout.checkbox_list_item,new CheckBoxListItem[0]);
        usersList_view.setAdapter(adapter);

        //for removing empty list layout
        if (usersList_view.getFooterViewsCount() > 0) {
            if (footerLayout != null) {
                usersList_view.removeFooterView(footerLayout);
            }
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

        switch (id){
            case R.id.addItem:
               // getCount includes footer views, so while the empty footer is shown the count is
               // 1. Example: with maxUserCount 5 and five users listed, the limit alert appears
               // instead of the add screen.
               if(usersList_view.getCount() < LoginActivity.maxUserCount){

                   Intent userAddActivityIntent = new Intent(this,AddUserActivity.class);
                   userAddActivityIntent.putExtra("isEditMode",false);
                   startActivity(userAddActivityIntent);
               }else{
                   showAlert(context.getResources().getString(R.string.max_user_limit_reached), context.getResources().getString(R.string.upgrade_userlimit_des));
               }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Shows the limit dialog. OK opens LicenseDetails, and Cancel only dismisses.
     */
    private static void showAlert(String title,String errormsg) {

        AlertDialog.Builder alertbuilder = new AlertDialog.Builder(context);
        alertbuilder.setTitle(title);
        alertbuilder.setMessage(errormsg);
        alertbuilder.setCancelable(true);

        alertbuilder.setPositiveButton(
                context.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //open the license details screen
                        Intent licenseIntent = new Intent(context,LicenseDetails.class);
                        context.startActivity(licenseIntent);
                    }
                }).setNegativeButton(context.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog errorAlert = alertbuilder.create();
        errorAlert.show();

    }


}
