/*
 * Lists an organisation's network designs and lets the user open or delete them, in either a
 * simple or an advanced design mode that is stored in shared preferences and flipped by a button.
 * The fragment keeps its context, activity, list view and adapter in static fields, so the static
 * request, response and dialog methods can run after onCreateView has filled them in. A load
 * starts with requestAllNetworkDesigns, which shows a loading popup and sends a receive request;
 * allNetworkDesignResponse then takes the raw reply and resets the list before it fills it, shows
 * an empty message or shows an error. A long press opens a popup menu whose choices send the user
 * to an editor screen or, after a confirm dialog, to a delete request, and a successful delete
 * reloads the list.
 */
package com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.meldebex.mobile.gps.pipenetwork.AdvancedNetworkDesign;
import com.meldebex.mobile.gps.pipenetwork.CheckBoxListItemWithVariable;
import com.meldebex.mobile.gps.pipenetwork.ListAdapterWithVariableAndButton;
import com.meldebex.mobile.gps.pipenetwork.LoginActivity;
import com.meldebex.mobile.gps.pipenetwork.MainActivity;
import com.meldebex.mobile.gps.pipenetwork.NetworkDesign;
import com.meldebex.mobile.gps.pipenetwork.R;
import com.meldebex.mobile.gps.pipenetwork.RequestData;
import com.meldebex.mobile.gps.pipenetwork.SplitRawData;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class NetworkDesignList extends Fragment {
    /**
     * Search box inside the list header; it stays null until showSearchHeader first adds the
     * header.
     */
    static EditText listSearch;
    /**
     * Footer holding the empty-list message; emptylist checks it for null before removing it,
     * since it is set only once a "0" reply has been shown.
     */
    static FrameLayout footerLayout, headerLayout;
    static Context context;
    static Activity activity;
    private static ListView design_list_view;
    Button goToAdvNetworkDesign;
    /**
     * Holds checked junction ids; this fragment only resets it to null on each new list reply.
     */
    static String checkedJunctionIds;
    /**
     * Starts true but is overwritten from preferences in onCreateView; it picks the list request,
     * the editor screen and the delete request.
     */
    public static boolean isAdvancedDesignMode = true;
    /**
     * Replaced by a new adapter on every list reset and fill, so filter and item lookups always
     * use the adapter now on screen.
     */
    static ListAdapterWithVariableAndButton adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // activity and context must be set first, because the selector dialog and the preference
        // load below both use them.
        activity = getActivity();
        context = getActivity();
        View rootView = inflater.inflate(
                R.layout.fragment_network_design_list, container, false);
        // Shows the mode chooser only on first use; its buttons act later on click, by which time
        // the list view and button below exist.
        chooseDesignSelectorDialogue();
        checkAndShowAds(rootView);
        // Reads the saved mode with true as the default, so an untouched preference gives advanced
        // mode.
        loadDesignPreference();
        design_list_view = (ListView) rootView.findViewById(R.id.networkDesignsListView);
        design_list_view.setLongClickable(true);
        goToAdvNetworkDesign = (Button) rootView.findViewById(R.id.goToAdvNetworkDesign);
        goToAdvNetworkDesign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click flips the mode, relabels the button, saves the choice and reloads the
                // list for the new mode.
                isAdvancedDesignMode = !isAdvancedDesignMode;
                setButtonText();
                saveDesignPreference();
                requestAllNetworkDesigns();
            }
        });
        setButtonText();
        requestAllNetworkDesigns();
        return rootView;
    }

    /**
     * The label names the mode the button switches to, not the current one: in advanced mode it
     * shows the simple-mode text.
     */
    private void setButtonText(){
        if(isAdvancedDesignMode){
            goToAdvNetworkDesign.setText(getResources().getString(R.string.simplemode));
        }else {
            goToAdvNetworkDesign.setText(getResources().getString(R.string.advancedmode));
        }
    }

    private void goToAvancedDesignMode(){
        Intent advancedNetworkDesign = new Intent(context, AdvancedNetworkDesign.class);
        advancedNetworkDesign.putExtra("junctionId", 0);
        advancedNetworkDesign.putExtra("title", "unnamed");
        advancedNetworkDesign.putExtra("orgId", LoginActivity.orgId);
        advancedNetworkDesign.putExtra("orgName", LoginActivity.orgName);
        context.startActivity(advancedNetworkDesign);
    }

    private void loadDesignPreference(){
        SharedPreferences savedData = context.getSharedPreferences("saveddata", 0);
        isAdvancedDesignMode = savedData.getBoolean("isAdvancedDesign", true);
    }

    private void saveDesignPreference(){
        SharedPreferences savedData = context.getSharedPreferences("saveddata", 0);
        SharedPreferences.Editor prefsEditor = savedData.edit();
        prefsEditor.putBoolean("isAdvancedDesign", isAdvancedDesignMode);
        prefsEditor.apply();
    }

    /**
     * The orgId comes from MainActivity here, while edit and delete use the orgId stored on each
     * list item.
     */
    public static void requestAllNetworkDesigns() {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String apiRequest = "GetAllNetworkDesign?orgId=" + MainActivity.orgId;
        String advApiRequest = "GetAllNDAdetails?orgId=" + MainActivity.orgId;

        String apiUrl = MainActivity.ip + apiRequest;
        // Advanced mode swaps the endpoint, so one reload call serves both modes.
        if(isAdvancedDesignMode) apiUrl = MainActivity.ip + advApiRequest;
        Log.d("api_req", apiUrl);
        RequestData requestData = new RequestData(context);
        requestData.execute(apiUrl, "receive", "allNetworkDesigns");
    }

    /**
     * An exact "0" means the organisation has no designs and shows the empty footer; an empty
     * string is treated as a load failure and shows a toast; anything else is parsed into list
     * items.
     */
    public static void allNetworkDesignResponse(String response) {
        // Also adds the search header on the first reply and removes any old empty message before
        // the new state is drawn.
        emptylist(); //remove all list item before populate
        checkedJunctionIds = null;
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (!response.matches("0") && !response.isEmpty()) {
            Log.d("Response:", response + " junctions loaded");
            SplitRawData splitRawData = new SplitRawData();
            populateDeviceTypelist(splitRawData.splitNetworkDesignItem(response));
        } else if (response.matches("0")) {
            showEmptyFooter();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a new adapter over the parsed items and clears its selections after attaching it.
     */
    public static void populateDeviceTypelist(CheckBoxListItemWithVariable[] routeItemsArray) {
        adapter = new ListAdapterWithVariableAndButton(context, R.layout.checkbox_list_item_with_btn, routeItemsArray);
        setUpOnClickJunctionItem();
        design_list_view.setAdapter(adapter);
        adapter.clearSelections();
    }

    /**
     * Only a long press opens actions; it always returns true, so a press on the header is
     * consumed as well.
     */
    private static void setUpOnClickJunctionItem() {
        design_list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the search header
                if (position > 0) {
                    // The header takes list position 0, so the adapter index is one less: a long
                    // press at position 3 opens item 2.
                    CheckBoxListItemWithVariable lItem = adapter.getItem(position - 1);
                    int dataCode = lItem.dataCode; //orgId for network design
                    String dataString = lItem.dataString; //orgName for network design
                    Log.v("long clicked", "pos: " + position + " ID:" + lItem.id);
                    showPopup(view, lItem.id, lItem.title, lItem.description, dataCode, dataString);
                }
                return true;
            }
        });
    }

    /**
     * The shared edit entry is renamed to the "open" string, and the mode is read when an item is
     * picked, not when the menu is built.
     */
    public static void showPopup(View anchorView, final long id, final String title, final String description, final int orgId, final String orgName) {
        PopupMenu popup = new PopupMenu(context, anchorView);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.editmenubtn:
                        if(isAdvancedDesignMode) {
                            editAdvItem(id, title, description, orgId, orgName);
                        }else {
                            editItem(id, title, description, orgId, orgName);
                        }
                        return true;
                    case R.id.deletemenubtn:
                        // Only user types 0 and 1 may delete; any higher type gets an
                        // access-denied toast and no dialog.
                        if (LoginActivity.userType <= 1) {
                            confirmDeleteBox(id, title, orgId);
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
        inflater.inflate(R.menu.actions, popup.getMenu());

        MenuItem editMenu = popup.getMenu().findItem(R.id.editmenubtn);
        editMenu.setTitle(context.getResources().getString(R.string.open));
        popup.show();
    }

    private static void editItem(final long id, final String title, final String description, final int orgId, final String orgName) {
        // Clears the route ids that MainActivity holds for the map before the editor opens.
        MainActivity.routeids_currently_in_map = null;
        Intent i = new Intent(context, NetworkDesign.class);
        i.putExtra("isEditMode", true);
        i.putExtra("nId", id);
        i.putExtra("title", title);
        i.putExtra("des", description);
        i.putExtra("orgId", orgId);
        i.putExtra("orgName", orgName);
        context.startActivity(i);
    }

    /**
     * Same extras as editItem, but the intent starts the advanced design screen.
     */
    private static void editAdvItem(final long id, final String title, final String description, final int orgId, final String orgName) {
        MainActivity.routeids_currently_in_map = null;
        Intent i = new Intent(context, AdvancedNetworkDesign.class);
        i.putExtra("isEditMode", true);
        i.putExtra("nId", id);
        i.putExtra("title", title);
        i.putExtra("des", description);
        i.putExtra("orgId", orgId);
        i.putExtra("orgName", orgName);
        context.startActivity(i);
    }

    private static void deleteItem(long junctionsId, String name, int orgId) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // Sends the design id as nId together with its name and the login name.
        String apiReq = "RemoveNetworkDesign?orgId=" + orgId + "&nId=" + junctionsId + "&name=" + Uri.encode(name) +
                "&loginId=" + Uri.encode(LoginActivity.userName);
        // The title and login name are fully escaped.
        String apiUrl = (MainActivity.ip + apiReq).replaceAll(" ", "%20");
        Log.d("api_req", apiUrl);
        RequestData requestData = new RequestData(context);
        requestData.execute(apiUrl, "send", "deleteNetworkDesign");
    }

    private static void deleteAdvItem(long junctionsId, String name, int orgId) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // The advanced delete sends the id as ndaId and leaves out the design name.
        String apiReq = "RemoveNDAdetails?orgId=" + orgId + "&ndaId=" + junctionsId +
                "&loginId=" + Uri.encode(LoginActivity.userName);
        String apiUrl = (MainActivity.ip + apiReq).replaceAll(" ", "%20");
        Log.d("api_req", apiUrl);
        RequestData requestData = new RequestData(context);
        // Uses the same request tag as deleteItem.
        requestData.execute(apiUrl, "send", "deleteNetworkDesign");
    }

    /**
     * An empty reply means the delete failed, an exact "0" is shown as an authentication error,
     * and any other reply counts as success and reloads the list.
     */
    public static void deleteNetworkDesignResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (response.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
        } else if(response.equals("0")) {
            notifyAlert(context.getResources().getString(R.string.failed), context.getResources().getString(R.string.authentication_error_delete_des));
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_LONG).show();
            requestAllNetworkDesigns();
        }
    }

    private static void showSearchHeader() {
        // The header count guard keeps repeated list resets from stacking a second search box.
        if (design_list_view.getHeaderViewsCount() < 1) {
            headerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_search, null);
            // Passing false makes the header unselectable, so taps on the search box are not
            // treated as list items.
            design_list_view.addHeaderView(headerLayout, null, false);
            listSearch = (EditText) headerLayout.findViewById(R.id.list_search);
            listSearch.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable arg0) {
                    // Filters whichever adapter is current at the time of typing, since the field
                    // is read inside the listener.
                    adapter.getFilter().filter(arg0);
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1,
                                              int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
                }
            });
        }
    }

    private static void showEmptyFooter() {
        // emptylist has just removed the old footer, so the count check below passes and the
        // message is added again.
        emptylist();
        if (design_list_view.getFooterViewsCount() < 1) {
            footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
            design_list_view.addFooterView(footerLayout, null, false);
            // A fresh empty adapter is set after the footer is added, so the list shows only the
            // empty message.
            adapter = new ListAdapterWithVariableAndButton(context, R.layout.checkbox_list_item_with_btn, new CheckBoxListItemWithVariable[]{});
            design_list_view.setAdapter(adapter);
        }
    }

    private static void emptylist() {
        // Resetting the list is also the point where the search header first appears.
        showSearchHeader();
        adapter = new ListAdapterWithVariableAndButton(context, R.layout.checkbox_list_item_with_btn, new CheckBoxListItemWithVariable[]{});
        design_list_view.setAdapter(adapter); //empty list
        adapter.clearSelections(); //empty checked list
        // The null check covers lists whose footer came from elsewhere, because footerLayout is
        // only set by showEmptyFooter.
        if (design_list_view.getFooterViewsCount() > 0 && footerLayout != null) { //remove existing empty list msg before adding new
            design_list_view.removeFooterView(footerLayout);
        }
    }

    /**
     * Pressing No closes the dialog with no action, and the mode is read when Yes is pressed.
     */
    public static void confirmDeleteBox(final long id, final String title, final int orgId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getResources().getString(R.string.confirm_delete)).setIcon(R.drawable.ic_delete)
                .setMessage(context.getResources().getString(R.string.confirm_delete_des) + "\n" +
                        context.getResources().getString(R.string.network_design) + " : " + title)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if(isAdvancedDesignMode){
                            deleteAdvItem(id, title, orgId);
                        }else {
                            deleteItem(id, title, orgId);
                        }
                    }

                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Not cancelable, so only the Done button closes the alert.
     */
    private static void notifyAlert(String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(context.getResources().getString(R.string.done),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    private void chooseDesignSelectorDialogue(){
        try {
            SharedPreferences savedData = context.getSharedPreferences("saveddata", 0);

            // The dialog appears only while no mode has ever been saved; either button saves one,
            // so it will not show again.
            boolean tested = savedData.contains("isAdvancedDesign");
            if (!tested) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.TransparentDialog);
                LayoutInflater inflater = activity.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.network_design_selector, null);
                builder.setView(dialogView);
                final AlertDialog alertDialog = builder.create();

                Button chooseSimpleDesign = (Button) dialogView.findViewById(R.id.chooseSimpleDesign);
                chooseSimpleDesign.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isAdvancedDesignMode = false;
                        setButtonText();
                        saveDesignPreference();
                        requestAllNetworkDesigns();
                        alertDialog.dismiss();
                    }
                });

                Button chooseAdvancedDesign = (Button) dialogView.findViewById(R.id.chooseAdvancedDesign);
                chooseAdvancedDesign.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isAdvancedDesignMode = true;
                        setButtonText();
                        saveDesignPreference();
                        requestAllNetworkDesigns();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        }catch (Exception e){
            Log.d("FragmentHome", e.toString());
        }
    }

    private void checkAndShowAds(View rootView){
        // Ads are set up only for users whose paid access has expired; otherwise the ad view keeps
        // its layout visibility.
        if(LoginActivity.isPaidVersionExpired) {
            // Initialize the Mobile Ads SDK.
            MobileAds.initialize(getActivity().getApplicationContext(), getResources().getString(R.string.banner_ad_unit_id));

            AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
            mAdView.setVisibility(View.VISIBLE);

            // The builder gets a fixed test-device list and fixed profile values; only the
            // location changes from one call to the next.
            AdRequest.Builder adBuilder = new AdRequest.Builder();
            adBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            adBuilder.addTestDevice("54FB968CE27CAC9CCF2C9554B457F649");

            // Set the gender.
            adBuilder.setGender(AdRequest.GENDER_MALE);
            // Set the birthday.
            Calendar calendar = new GregorianCalendar(1985, 1, 1);
            Date birthday = calendar.getTime();
            adBuilder.setBirthday(birthday);

            Location currentLocation = MainActivity.locationForAd;
            // Location is attached only when MainActivity has one, so the request is still sent
            // when it is null.
            if(currentLocation != null) {
                adBuilder.setLocation(currentLocation);
            }

            AdRequest adRequest = adBuilder.build();
            mAdView.loadAd(adRequest);
        }
    }
}
