/*
 * Lists the organizations under the logged-in org, fetched from the server with the current role
 * filter and sort order, and opens a popup of per-organization actions when a row is long-pressed.
 * Nearly all state is static, so onCreate must set context and activity before any other method
 * runs. Every static helper and response method then works on the list view and adapter stored in
 * these fields. Requests are query URLs built on MainActivity.ip and handed to RequestData with a
 * tag string. The public response methods take the reply text, dismiss the loading popup, treat
 * "0" or empty as failure and reload the list on success, while options-menu actions change
 * sortType or filterType, refresh the menu icons and request the list again.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ManageOrganizations extends AppCompatActivity {

    /**
     * Static handles to the running screen, used by every static method for toasts, dialogs,
     * layout inflation and starting activities; each onCreate reassigns them to the newest
     * instance.
     */
    static Context context;
    static Activity activity;
    /**
     * Static, so it keeps the previous screen's value unless the launching extras carry the key.
     * When true, the title has no suffix, most admin actions are hidden from the row popup and two
     * filter entries are hidden.
     */
    static boolean dealerMode = true;

    /**
     * Search box header, added at most once per list view by showSearchHeader and kept across
     * reloads.
     */
    static FrameLayout headerLayout;
    static EditText listSearch;
    /**
     * Footer shown when the server reports no organizations; emptylist removes it again before the
     * next result is shown.
     */
    static FrameLayout footerLayout;
    /**
     * Replaced on every load, so the listeners and the search watcher look rows up through this
     * field at event time instead of holding an adapter of their own.
     */
    static CustomCheckBoxListAdapter adapter;
    private static ListView manageDevicesList;
    // org id -> org type, as received from the server
    static HashMap<String,String> orgIdOrgType;

    /**
     * Sent as orgRole; values 0 to 4 match the five filter popup entries and also pick the filter
     * icon. Each onCreate resets it to 2.
     */
    static int filterType = 2;
    /**
     * Sent as sortOrder; swapSorting cycles it 1, 2, 0, 1 and onCreateOptionsMenu picks the sort
     * icon from it. Each onCreate resets it to 1.
     */
    static int sortType = 1;

    static List<String> deviceName;
    static List<String> deviceDetailList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_organizations);
        //noinspection ConstantConditions
        Bundle bundle = getIntent().getExtras();
        // Overrides the static flag only when the key is present, so a missing key keeps the last
        // value (true at class load). The extras bundle itself must exist, since getExtras() is
        // dereferenced directly.
        if (bundle.containsKey("dealerMode"))
            dealerMode = bundle.getBoolean("dealerMode", true);

        // Must run before requestAllOrg or any static helper, all of which read these fields.
        context = this;
        activity = this;
        filterType = 2;
        sortType = 1;

        // The support action bar may be absent; the resulting NullPointerException is only printed
        // and the default title stays.
        try {
            // With dealerMode true the title is the plain manage_org string; with false it becomes
            // that string followed by " - SA".
            String title = getResources().getString(R.string.manage_org) + " - SA";
            title = dealerMode ? getResources().getString(R.string.manage_org) : title;
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.orgicon);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        manageDevicesList = findViewById(R.id.manage_org_listview);
        // Needed for the long-click listener set in setUpOnClickCableTypeItem to receive presses.
        manageDevicesList.setLongClickable(true);

        // While MainActivity.orgId is zero or negative no list is requested and the list view
        // stays empty.
        if (MainActivity.orgId > 0)
            requestAllOrg();

    }

    /**
     * Shows the loading popup and sends GetOrganization with the tag ManageOrgMaster. Example:
     * orgId 7, filterType 2 and sortType 1 give GetOrganization?orgId=7&orgRole=2&sortOrder=1
     * appended to MainActivity.ip.
     */
    public static void requestAllOrg() {
        deviceName = new ArrayList<>();
        deviceDetailList = new ArrayList<>();

        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String api = "GetOrganization" + "?orgId=" + MainActivity.orgId + "&orgRole=" + filterType +
                "&sortOrder=" + sortType;
        String url = MainActivity.ip + api;
        Log.d("api_req", url);
        new RequestData(ManageOrganizations.context).execute(url, "receive", "ManageOrgMaster");

    }

    /**
     * Clears the list first so a failed load never leaves old rows. A reply of exactly "0" means
     * no organizations and shows the empty footer; an empty reply only shows unable_to_load. Any
     * other reply becomes rows through SplitRawData and also fills orgIdOrgType.
     */
    public static void responseAllOrg(String title) {
        emptylist();
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (title.matches("0")||title.isEmpty()){
            if (title.matches("0")) showEmptyFooter();
            else
                Toast.makeText(ManageOrganizations.context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
        } else {
            if (title.length() > 0) {

                SplitRawData splitRawData = new SplitRawData();
                CheckBoxListItem[] checkBoxListItems = splitRawData.splitOrgs(title, ManageOrganizations.context);
                populateOrgList(checkBoxListItems);
                // Rebuilt on each load: records are split on "&&" and fields on "#", with field 0
                // as the key and field 10 as the type. Records with fewer than eleven fields are
                // skipped. Example: "12#a#b#c#d#e#f#g#h#i#3" maps "12" to "3".
                orgIdOrgType = new HashMap<>();
                String[] users = title.split("&&");
                for (int i = 0; i < users.length; i++) {
                    String[] userData = users[i].split("#");
                    if(userData.length > 10) orgIdOrgType.put(userData[0],userData[10]);
                }
            }
        }
    }

    /**
     * Installs a fresh adapter for the parsed rows; listeners are attached to the list view before
     * the adapter is set, and setDesFilter(true) is applied to the new adapter.
     */
    public static void populateOrgList(CheckBoxListItem[] checkBoxListItems) {

        adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, checkBoxListItems);
        setUpOnClickCableTypeItem();
        manageDevicesList.setAdapter(adapter);
        adapter.setDesFilter(true);

    }

    /**
     * Both listeners read the adapter at position - 1 because the search header added by
     * showSearchHeader occupies list position 0.
     */
    private static void setUpOnClickCableTypeItem() {

        manageDevicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Plays the row animation on the tapped view; the row's title, id and description
                // are read for the log line.
                view.startAnimation(AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.list_item_animation));
                CheckBoxListItem listData = adapter.getItem(position - 1);
                String title = listData.title;
                int id1 = listData.id;
                String description = listData.description;
                Log.d("Adapter Clicked", "id = " + id + " position = " + position + " " + title + " " + description);

            }
        });

        manageDevicesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the search header, so a long press on it opens no popup.
                if (position > 0) {
                    CheckBoxListItem dataModal;
                    dataModal = adapter.getItem(position - 1);
                    if (dataModal != null) {
                        long selectedItemId = dataModal.id;
                        Log.v("long clicked", "pos: " + position + " ID:" + selectedItemId);
                        // Organization types "3" and "4" count as dealers here, which keeps the
                        // dealer allotment and sales log entries visible in the popup.
                        boolean isDealer = orgIdOrgType.get(String.valueOf(dataModal.id)).equals("3") || orgIdOrgType.get(String.valueOf(dataModal.id)).equals("4");
                        showPopup(view,dataModal,parent,isDealer);
                    }
                }
                // Returning true consumes the long press so no ordinary click follows it.
                return true;
            }
        });

    }

    /**
     * Inflates the per-organization action menu, then hides entries by state: a disabled row
     * relabels the status entry, non-dealers lose both dealer entries, and dealerMode hides
     * allotment, device assignment, messages, status, usage, password reset, validity, edit and
     * delete while the remaining entries stay shown.
     */
    public static void showPopup(View v, final CheckBoxListItem selectedItem,AdapterView<?> parent,boolean isDealer) {

        PopupMenu popup = new PopupMenu(context, v);

        popup.setOnMenuItemClickListener(item -> {


            // Each entry routes the selected row to its handler; unknown ids return false so the
            // menu does not consume the click.
            switch (item.getItemId()) {
                case R.id.change_status:
                    confirmChangeStatus(selectedItem);
                    break;
                case R.id.set_msg_org:
                    setMsgOrg(selectedItem);
                    break;
                case R.id.dealerallotmentbtn:
                    manageDealerAllotment(selectedItem);
                    break;
                case R.id.dealersaleslogbtn:
                    manageDealerSales(selectedItem);
                    break;
                case R.id.usage_status:
                    getUsageStatus(selectedItem);
                    break;
                case R.id.assigndevicebtn:
                    addDevicesToOrg(selectedItem);
                    break;
                case R.id.editmenubtn:
                    editItem(selectedItem.id);
                    break;
                case R.id.deletemenubtn:
                    confirmDeleteBox(selectedItem);
                    break;
                case R.id.email_org:
                    emailTask(selectedItem);
                    break;
                case R.id.phone_org:
                    callTask(selectedItem);
                    break;
                case R.id.whatsapp_org:
                    whatsappTask(selectedItem);
                    break;
                case R.id.reset_password:
                    resetPasswordOfAdmin(selectedItem.id);
                    break;
                case R.id.extend_validity:
                    confirmExtendValidity(selectedItem);
                    break;
                case R.id.buyextrausersbtn:
                    // Buying extra users is refused while LoginActivity.isPaidVersionExpired is
                    // set, showing the renewal toast instead.
                    if (!LoginActivity.isPaidVersionExpired)
                    confirmBuyExtraLicense(selectedItem);
                    else Toast.makeText(context, context.getResources().getString(R.string.license_expired_please_renew), Toast.LENGTH_LONG).show();
                    break;
                default:
                    return false;
            }
            return true;
        });
        popup.getMenuInflater().inflate(R.menu.menu_manage_org,
                popup.getMenu());

        // A description containing the localized status label followed by " : 0" marks the row
        // disabled, so the entry reads Enable; otherwise the menu's own title stays.
        if (selectedItem.description.contains(context.getResources().getString(R.string.status)+" : 0"))
            popup.getMenu().findItem(R.id.change_status).setTitle("Enable");
        if (!isDealer) {
            popup.getMenu().findItem(R.id.dealerallotmentbtn).setVisible(false);
            popup.getMenu().findItem(R.id.dealersaleslogbtn).setVisible(false);
        }
        if (dealerMode) {
            popup.getMenu().findItem(R.id.dealerallotmentbtn).setVisible(false);
            popup.getMenu().findItem(R.id.assigndevicebtn).setVisible(false);

            popup.getMenu().findItem(R.id.set_msg_org).setVisible(false);
            popup.getMenu().findItem(R.id.change_status).setVisible(false);
            popup.getMenu().findItem(R.id.usage_status).setVisible(false);
            popup.getMenu().findItem(R.id.reset_password).setVisible(false);
            popup.getMenu().findItem(R.id.extend_validity).setVisible(false);
            popup.getMenu().findItem(R.id.editmenubtn).setVisible(false);
            popup.getMenu().findItem(R.id.deletemenubtn).setVisible(false);
        }
        popup.show();

    }

    /**
     * Opens DealerAllotment for the row's id and title, with dealerMode forced to false regardless
     * of this screen's mode.
     */
    private static void manageDealerAllotment(CheckBoxListItem dataModal) {
        Intent intent = new Intent(context,DealerAllotment.class);
        intent.putExtra("orgId",dataModal.id);
        intent.putExtra("title",dataModal.title);
        intent.putExtra("dealerMode",false);
        context.startActivity(intent);
    }

    /**
     * DealerSalesLog receives the id under the key dealerOrgId, not orgId.
     */
    private static void manageDealerSales(CheckBoxListItem dataModal) {
        Intent intent = new Intent(context,DealerSalesLog.class);
        intent.putExtra("dealerOrgId",dataModal.id);
        intent.putExtra("title",dataModal.title);
        intent.putExtra("dealerMode",false);
        context.startActivity(intent);
    }

    private static void addDevicesToOrg(CheckBoxListItem selectedItem) {
        Intent intent = new Intent(context,AddDeviceToOrg.class);
        intent.putExtra("orgId",selectedItem.id);
        intent.putExtra("title",selectedItem.title);
        context.startActivity(intent);
    }

    private static void setMsgOrg(CheckBoxListItem selectedItem){
        Intent intent = new Intent(context,SetMessageToOrg.class);
        intent.putExtra("orgId",selectedItem.id);
        intent.putExtra("title",selectedItem.title);
        context.startActivity(intent);
    }

    /**
     * Opens UsageStatus for the row with userMode false.
     */
    private static void getUsageStatus(CheckBoxListItem selectedItem) {
        Intent intent = new Intent(context,UsageStatus.class);
        intent.putExtra("orgId",selectedItem.id);
        intent.putExtra("title",selectedItem.title);
        intent.putExtra("userMode",false);
        context.startActivity(intent);
    }

    /**
     * The address is the text after " : " on the first description line; for a first line "X : Y"
     * it is "Y". Without the separator the address is empty and no intent is sent.
     */
    private static void emailTask(final CheckBoxListItem selectedItem) {
        String[] data = selectedItem.description.split("\n");
        String[] emailParts = data[0].split(" : ");
        String email = emailParts.length > 1 ? emailParts[1] : "";
        String title = selectedItem.title;

        if(!email.isEmpty()) {
            // A mailto intent with a fixed subject and a body naming the organization, offered
            // through a chooser.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", email, null));

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Network Map");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Kind Attention : " + title);
            context.startActivity(Intent.createChooser(emailIntent, "Send email"));
        }
    }

    /**
     * The number is the text after " : " on the second description line. A one-line description or
     * a line without the separator throws IndexOutOfBoundsException, which is caught and printed,
     * so nothing is dialed.
     */
    private static void callTask(final CheckBoxListItem selectedItem) {
        String[] data = selectedItem.description.split("\n");

        try {
            String mobileNo = data[1].split(" : ")[1];

            if (!mobileNo.isEmpty()) {
                try {
                    // ACTION_DIAL only fills the number into a dialer without placing the call; a
                    // missing dialer is caught and printed.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobileNo));
                    context.startActivity(callIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }

    /**
     * Uses the same second-line number as callTask with every "+" removed, so "+12345" becomes
     * "12345" before the jid suffix is appended. Any exception, including a malformed description
     * or the target app being absent, is logged and shown as whatsapp_not_found.
     */
    private static void whatsappTask(final CheckBoxListItem selectedItem) {
        String[] data = selectedItem.description.split("\n");

        try {
            String mobileNo = data[1].split(" : ")[1].replace("+", "");

            if (!mobileNo.isEmpty()) {
                String message = context.getResources().getString(R.string.newusersmsdes);

                Intent sendIntent = new Intent("android.intent.action.MAIN");
                sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
                // Replaces the MAIN action given to the constructor, so the intent goes out as
                // ACTION_SEND to the explicit component and package.
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.putExtra("jid", mobileNo + "@s.whatsapp.net");
                sendIntent.setPackage("com.whatsapp");
                context.startActivity(sendIntent);
            }
        } catch (Exception e) {
            Log.d("LoginActivity", e.toString());
            Toast.makeText(context, context.getResources().getString(R.string.whatsapp_not_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests status 0 when the description shows status 1; any other row, including one with no
     * status text, is sent status 1.
     */
    private static void toggleStatus(final CheckBoxListItem selectedItem) {
        int orgId = selectedItem.id;
        String orgName = selectedItem.title;
        int status = 1;

        if (selectedItem.description.contains(context.getResources().getString(R.string.status)+" : 1"))
            status = 0;
        requestChangeStatusOfOrg(status,orgId,orgName);
    }

    /**
     * The login name and organization name are URI-encoded; afterwards any remaining spaces in the
     * whole URL become %20. Sent with the tag changeStatusFromMaster.
     */
    private static void requestChangeStatusOfOrg(int status, int orgId, String orgName) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String api = "UpdateOrganizationStatus?" + "orgId=" + orgId + "&status=" + status +
                "&loginId=" + Uri.encode(LoginActivity.userName) + "&orgName=" + Uri.encode(orgName) + "&masterOrgId=" + LoginActivity.orgId;
        String url = (MainActivity.ip + api).replaceAll(" ","%20");
        Log.d("api_req", url);
        new RequestData(ManageOrganizations.context).execute(url, "send", "changeStatusFromMaster");

    }

    /**
     * "0" or an empty reply is a failure; anything else is success and reloads the list with the
     * current filter and sort.
     */
    public static void changeStatusResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (response.matches("0")||response.isEmpty()) {
            Toast.makeText(ManageOrganizations.context, "Unable to change status", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ManageOrganizations.context, "Success", Toast.LENGTH_SHORT).show();
            requestAllOrg();
        }
    }

    /**
     * The day count is sent exactly as typed in the dialog, with spaces in the URL replaced by
     * %20, under the tag extendValidityFromMaster.
     */
    private static void extendValidity(CheckBoxListItem selectedItem, String numberOfDays) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        int orgId = selectedItem.id;
        String api = "ExtendMasterOrgValidity?" + "orgId=" + orgId + "&numDays=" + numberOfDays +
                "&loginId=" + LoginActivity.userName + "&masterOrgId=" + LoginActivity.orgId;
        String url = (MainActivity.ip + api).replaceAll(" ","%20");
        Log.d("api_req", url);
        new RequestData(ManageOrganizations.context).execute(url, "send", "extendValidityFromMaster");
    }

    /**
     * Here "2" is treated as a failure too, alongside "0" and an empty reply.
     */
    public static void extendValidityResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (response.matches("0")||response.isEmpty()||response.matches("2")) {
            Toast.makeText(ManageOrganizations.context, "Unable to change validity", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ManageOrganizations.context, "Success", Toast.LENGTH_SHORT).show();
            requestAllOrg();
        }
    }

    /**
     * Sends the count as the totalUsers parameter along with the login name and master org id,
     * under the tag buyExtraUsersFromMaster.
     */
    public static void buyExtraUsersRequest(int orgId, int extraUsers){
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String api = "ExtendUserCount?" + "orgId=" + orgId + "&totalUsers=" + extraUsers +
                "&loginId=" + LoginActivity.userName +
                "&masterOrgId=" + LoginActivity.orgId;
        String url = (MainActivity.ip + api).replaceAll(" ","%20");
        Log.d("api_req", url);
        new RequestData(ManageOrganizations.context).execute(url, "send", "buyExtraUsersFromMaster");
    }

    /**
     * "2" gets the remaining-credits message and "0" or empty the generic failure; any other reply
     * reloads the list before the success toast.
     */
    public static void buyExtraUsersResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (response.equals("0")||response.isEmpty()||response.equals("2")) {
            if (response.equals("2")){
                Toast.makeText(ManageOrganizations.context, context.getResources().getString(R.string.please_check_your_remaining_credits), Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(ManageOrganizations.context, context.getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
            }
        } else {
            requestAllOrg();
            Toast.makeText(ManageOrganizations.context, context.getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens AddNewOrg in edit mode with the current dealerMode; the int id is widened here, so the
     * orgId extra is stored as a long.
     */
    private static void editItem(long orgId) {
        Intent intent = new Intent(context, AddNewOrg.class);
        intent.putExtra("isEditMode", true);
        intent.putExtra("orgId", orgId);
        intent.putExtra("dealerMode", dealerMode);
        context.startActivity(intent);
    }

    /**
     * Narrows the id back to int for the request URL.
     */
    private static void deleteItem(long orgId) {
        deleteOrgRequest((int) orgId);
    }

    /**
     * The URL carries the logged-in user's id, session id, encoded login name and encoded
     * LoginActivity.orgName, the logged-in organization's name, besides the id of the organization
     * being removed.
     */
    private static void deleteOrgRequest(int orgId) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String api = "RemoveOrganizationById?" + "orgId=" + orgId +
                "&userId=" + LoginActivity.userId +
                "&sessionId=" + LoginActivity.sessionId +
                "&loginId=" + Uri.encode(LoginActivity.userName) +
                "&orgName=" + Uri.encode(LoginActivity.orgName) +
                "&masterOrgId=" + LoginActivity.orgId;
        String url = (MainActivity.ip + api).replaceAll(" ","%20");
        // the session id is kept out of the log
        Log.d("api_req", MainActivity.ip + "RemoveOrganizationById?orgId=" + orgId);
        new RequestData(ManageOrganizations.context).execute(url, "send", "deleteOrgFromMaster");
    }

    /**
     * "0" or empty is a failure; anything else reloads the list.
     */
    public static void deleteOrgResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (response.matches("0")||response.isEmpty()) {
            Toast.makeText(ManageOrganizations.context, "Unable to delete", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ManageOrganizations.context, "Successfully deleted", Toast.LENGTH_SHORT).show();
            requestAllOrg();
        }
    }

    /**
     * Deletion requires the logged-in user's password typed into the dialog; it is compared with
     * LoginActivity.password and a mismatch only shows a toast. The negative button just closes
     * the dialog.
     */
    public static void confirmDeleteBox(CheckBoxListItem selectedItem) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View passLayout = activity.getLayoutInflater().inflate(R.layout.alert_password_layout, null);
        final EditText alertPass = passLayout.findViewById(R.id.alert_password);

        builder.setView(passLayout)
                .setTitle("Confirm Delete")
                .setIcon(R.drawable.ic_delete)
                .setMessage("Do you really want to delete this Organization : " + selectedItem.title + "?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String passStr = alertPass.getText().toString();
                        if (passStr.equals(LoginActivity.password))
                            deleteItem(selectedItem.id);
                        else
                            Toast.makeText(ManageOrganizations.context, "Incorrect Password", Toast.LENGTH_SHORT).show();
                    }
                });
        builder.create().show();
    }

    /**
     * Remaining validity in days is the text after " : " in the row's code field, and 0 when there
     * is no separator. Above 90 days a toast replaces the dialog: "Validity : 120" stops early,
     * "Validity : 30" opens it. A non-numeric value throws NumberFormatException, which the outer
     * catch logs, so no dialog appears.
     */
    public static void confirmExtendValidity(CheckBoxListItem selectedItem) {
        try {
            String[] validity = selectedItem.code.split(" : ");

            String validityValue = "0";
            if (validity.length > 1) validityValue = validity[1];
            int validityValueInDays = Integer.parseInt(validityValue);
            if (validityValueInDays > 90) {
                Toast.makeText(context, "No need to extend", Toast.LENGTH_SHORT).show();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View passLayout = activity.getLayoutInflater().inflate(R.layout.alert_extendvalidity_layout, null);
            final EditText alertPass = passLayout.findViewById(R.id.alert_password);
            final EditText numberOfDays = passLayout.findViewById(R.id.alert_noofdays);

            builder.setView(passLayout)
                    .setTitle("Confirm")
                    .setMessage("Extend validity of this Organization : " + selectedItem.title + "?")
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String passStr = alertPass.getText().toString();
                            String noOfDaysStr = numberOfDays.getText().toString();
                            // The day field must be non-empty before the password is checked; the
                            // count itself is not parsed here.
                            if (noOfDaysStr.length() > 0) {
                                if (passStr.equals(LoginActivity.password))
                                    extendValidity(selectedItem, noOfDaysStr);
                                else
                                    Toast.makeText(ManageOrganizations.context, "Incorrect Password", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ManageOrganizations.context, "Enter number of days to extend", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            builder.create().show();
        }catch (Exception e){
            Log.e("ManageOrg", e.toString());
        }
    }

    /**
     * Unparseable or empty input becomes 0, and only a positive count with the matching password
     * sends the request. Example: "5" with the right password calls buyExtraUsersRequest(id, 5),
     * while "abc" or "-2" shows enter_number_of_extra_users.
     */
    public static void confirmBuyExtraLicense(CheckBoxListItem selectedItem){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View passLayout = activity.getLayoutInflater().inflate(R.layout.alert_addextra_users_layout, null);
            final EditText alertPass = passLayout.findViewById(R.id.alert_password);
            final EditText numberOfUsers = passLayout.findViewById(R.id.alert_noofusers);

            builder.setView(passLayout)
                    .setTitle(context.getResources().getString(R.string.confirm))
                    .setMessage("Add extra users to this Organization : " + selectedItem.title + "?")
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String passStr = alertPass.getText().toString();
                            int extraUsers;
                            try {
                                extraUsers = Integer.parseInt(numberOfUsers.getText().toString());
                            } catch (NumberFormatException e) {
                                extraUsers = 0;
                            }
                            if (extraUsers > 0) {
                                if (passStr.equals(LoginActivity.password))
                                    buyExtraUsersRequest(selectedItem.id, extraUsers);
                                else
                                    Toast.makeText(ManageOrganizations.context, context.getResources().getString(R.string.incorrect_pwd), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ManageOrganizations.context, context.getResources().getString(R.string.enter_number_of_extra_users), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            builder.create().show();
        }catch (Exception e){
            Log.e("ManageOrg", e.toString());
        }
    }

    /**
     * The wording comes from the same status text toggleStatus reads: " : 1" gives Disable, " : 0"
     * gives Enable, and neither keeps "Enable/Disable". If both appear, the later check wins with
     * Enable.
     */
    public static void confirmChangeStatus(final CheckBoxListItem selectedItem) {
        String msg = "Enable/Disable";
        if (selectedItem.description.contains(context.getResources().getString(R.string.status)+" : 1"))
            msg = "Disable";
        if (selectedItem.description.contains(context.getResources().getString(R.string.status)+" : 0"))
            msg = "Enable";

        new AlertDialog.Builder(context)
                .setTitle(msg)
                .setMessage("Do you want to " + msg + " this organization?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        toggleStatus(selectedItem);
                    }})
                .setNegativeButton(android.R.string.no, null)
                .show();

    }

    /**
     * Opens ResetAdminPassword for the chosen organization id.
     */
    private static void resetPasswordOfAdmin(int orgId) {
        Intent intent = new Intent(context,ResetAdminPassword.class);
        intent.putExtra("orgId",orgId);
       context.startActivity(intent);
    }

    /**
     * Adds the header only when the list view has none, so it is created once per list view. Each
     * keystroke filters whatever adapter is current at that moment, so the search follows every
     * adapter replacement.
     */
    private static void showSearchHeader() {
        if (manageDevicesList.getHeaderViewsCount() < 1) {
            headerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_search, null);
            manageDevicesList.addHeaderView(headerLayout, null, false);

            listSearch = headerLayout.findViewById(R.id.list_search);
            listSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    adapter.getFilter().filter(editable);
                }
            });
        }
    }

    /**
     * emptylist runs first and removes any earlier footer, so the count check normally passes and
     * one footer is added. The empty adapter is set after the footer so the list view includes it.
     */
    private static void showEmptyFooter() {
        emptylist();
        if (manageDevicesList.getFooterViewsCount() < 1) {
            footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
            manageDevicesList.addFooterView(footerLayout, null, false);
            adapter = new CustomCheckBoxListAdapter(context, R.layout.list_item, new CheckBoxListItem[]{});
            manageDevicesList.setAdapter(adapter);
        }
    }

    /**
     * Called before every list result is shown so old rows and the empty footer do not linger. The
     * header is added before the new adapter is set, since older ListView versions reject
     * addHeaderView after setAdapter.
     */
    private static void emptylist() {
        showSearchHeader();
        adapter = new CustomCheckBoxListAdapter(context, R.layout.list_item, new CheckBoxListItem[]{});
        manageDevicesList.setAdapter(adapter);
        if (manageDevicesList.getFooterViewsCount() > 0 && footerLayout != null)
            manageDevicesList.removeFooterView(footerLayout);
    }

    /**
     * Cycles the sort order 0, 1, 2 and back to 0, so 2 becomes 0. invalidateOptionsMenu makes
     * onCreateOptionsMenu run again to show the new icon, then the list is reloaded.
     */
    private void swapSorting() {
        sortType = sortType + 1;
        if (sortType > 2)
            sortType = 0;
        invalidateOptionsMenu();
        requestAllOrg();
    }

    /**
     * The assignment writes the static filterType through the instance, so every static request
     * afterwards uses the new role.
     */
    private void changeFiltering(int filterType) {
        this.filterType = filterType;
        invalidateOptionsMenu();
        requestAllOrg();
    }

    /**
     * Entries map to role values 0 to 4 for changeFiltering; in dealerMode the entries for 3 and 4
     * are hidden.
     */
    public void showFilterPopup(View v, boolean isDealer) {
        PopupMenu popup = new PopupMenu(context, v);

        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.filter_all:
                    changeFiltering(0);
                    break;
                case R.id.filter_dis:
                    changeFiltering(1);
                    break;
                case R.id.filter_opr:
                    changeFiltering(2);
                    break;
                case R.id.filter_del:
                    changeFiltering(3);
                    break;
                case R.id.filter_corp:
                    changeFiltering(4);
                    break;
                default:
                    return false;
            }
            return true;
        });
        popup.getMenuInflater().inflate(R.menu.org_filter_menu, popup.getMenu());
        if (dealerMode) {
            popup.getMenu().findItem(R.id.filter_corp).setVisible(false);
            popup.getMenu().findItem(R.id.filter_del).setVisible(false);
        }
        popup.show();
    }

    /**
     * Rebuilt after every sort or filter change; any filterType outside 0 to 3 gets the corporate
     * filter icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sort, menu);
        if (sortType == 0)
            menu.findItem(R.id.sortItem).setIcon(R.drawable.ic_sort_by_alpha_white_36dp);
        else if (sortType == 1)
            menu.findItem(R.id.sortItem).setIcon(R.drawable.ic_sort_white_cd_36dp);
        else
            menu.findItem(R.id.sortItem).setIcon(R.drawable.ic_sort_white_ed_36dp);

        if (filterType == 0)
            menu.findItem(R.id.filterItem).setIcon(R.drawable.ic_filter_all_36dp);
        else if (filterType == 1)
            menu.findItem(R.id.filterItem).setIcon(R.drawable.ic_filter_dis_36dp);
        else if (filterType == 2)
            menu.findItem(R.id.filterItem).setIcon(R.drawable.ic_filter_opr_36dp);
        else if (filterType == 3)
            menu.findItem(R.id.filterItem).setIcon(R.drawable.ic_filter_del_36dp);
        else
            menu.findItem(R.id.filterItem).setIcon(R.drawable.ic_filter_cor_36dp);
        return true;
    }

    /**
     * Adding an organization is blocked with a renewal toast while the paid version is expired;
     * otherwise AddNewOrg opens in create mode with the current dealerMode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.addItem:
                if (!LoginActivity.isPaidVersionExpired) {
                    Intent intent = new Intent(this, AddNewOrg.class);
                    intent.putExtra("isEditMode", false);
                    intent.putExtra("dealerMode", dealerMode);
                    startActivity(intent);
                }else {
                    Toast.makeText(context, getResources().getString(R.string.license_expired_please_renew), Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.sortItem:
                swapSorting();
                return true;
            case R.id.filterItem:
                showFilterPopup(findViewById(R.id.filterItem), dealerMode);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
