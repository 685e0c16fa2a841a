/*
 * Shows three collapsible incident lists (attended, unattended and resolved) where tapping a
 * heading opens that list and collapses the others, so at most one is open. Opening a list starts
 * a server request through RequestData, and the matching public static response method later
 * resets the list, then parses and populates it or shows an empty footer. All three lists share
 * one static adapter, which the visible search box filters, taps select and long-presses act on
 * through a popup of status, edit and delete actions. State lives in static fields so the static
 * methods can run without an instance, which means onCreateView must run before any of them.
 */
package com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.meldebex.mobile.gps.pipenetwork.AddMarkerActivity;
import com.meldebex.mobile.gps.pipenetwork.ChangeIncidentStatus;
import com.meldebex.mobile.gps.pipenetwork.CheckBoxListItemWithVariable;
import com.meldebex.mobile.gps.pipenetwork.CustomCheckBoxListAdapterWithVariable;
import com.meldebex.mobile.gps.pipenetwork.LoginActivity;
import com.meldebex.mobile.gps.pipenetwork.MainActivity;
import com.meldebex.mobile.gps.pipenetwork.R;
import com.meldebex.mobile.gps.pipenetwork.RequestData;
import com.meldebex.mobile.gps.pipenetwork.SplitRawData;

import java.util.GregorianCalendar;

public class Incidents extends Fragment {

    /**
     * Both hold the hosting activity, set in onCreateView, and stay null until then; the static
     * loaders, toasts and dialogs read them.
     */
    private static Context context;
    private static Activity activity;
    /**
     * Public static so the list views can be reached without an instance of the fragment; each is
     * replaced on every onCreateView.
     */
    public static ListView attended_list_view;
    public static ListView unattended_list_view;
    public static ListView resolved_list_view;

    /**
     * At most one flag is true, matching the open list. The response handlers ignore replies whose
     * flag is false, and the popup, delete and reload paths branch on them.
     */
    public static boolean isUnattendedVisible;
    public static boolean isResolvedVisible;
    public static boolean isAttendedVisible;

    /**
     * One adapter serves whichever list is open. emptylist, the populate methods and
     * showEmptyFooter each replace it, so code holding an older reference sees stale data.
     */
    public static CustomCheckBoxListAdapterWithVariable selectableAdapter;
    /**
     * Holds the most recently inflated empty-list footer; each list also keeps its own footer in
     * its view tag, which is what emptylist removes.
     */
    static FrameLayout footerLayout;

    /**
     * Next action of toggleSelectAll: true means check every item, false means uncheck them.
     */
    static boolean isSelectAll;

    static EditText searchUnattended;
    static EditText searchResolved;
    static EditText searchAttended;
    /**
     * Comma-joined ids of the checked incidents, built by viewSelectedIncidents; null when nothing
     * is checked and reset on every list switch.
     */
    static String checkedIncidentIds;

    /**
     * Status labels read from the string array resource on each onCreateView.
     */
    static String[] incidentStatus;
    /**
     * Heading rows; a click opens their list or, if it is already open, collapses all lists.
     */
    RelativeLayout AttendedHeading, UnattendedHeading, resolvedHeading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_incidents, container, false);
        // The static context and activity must be set before the listeners and loaders below can
        // use them.
        context = getActivity();
        activity = getActivity();
        checkAndShowAds(view);

        incidentStatus = context.getResources().getStringArray(R.array.incidentstatus);

        // Static state survives view recreation, so it is reset here: the next select-all checks
        // everything and no list counts as open.
        isSelectAll = true;
        isUnattendedVisible = false;
        isResolvedVisible = false;
        isAttendedVisible = false;
        MainActivity.routeids_currently_in_map = null;

        attended_list_view = (ListView) view.findViewById(R.id.attendedListView);
        // Long-clickable so the long-press listeners attached in setUpOnClickListItem can open the
        // action popup.
        attended_list_view.setLongClickable(true);

        unattended_list_view = (ListView) view.findViewById(R.id.unattendedListView);
        unattended_list_view.setLongClickable(true);

        resolved_list_view = (ListView) view.findViewById(R.id.completedListView);
        resolved_list_view.setLongClickable(true);

        AttendedHeading = (RelativeLayout) view.findViewById(R.id.attended_Grid);
        UnattendedHeading = (RelativeLayout) view.findViewById(R.id.unattended_Grid);
        resolvedHeading = (RelativeLayout) view.findViewById(R.id.completedGrid);

        // A list counts as closed when its view is GONE; opening it requests fresh data and shows
        // only its own search box and list.
        AttendedHeading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
                if (attended_list_view.getVisibility() == View.GONE) {
                    // The request starts before the flag is set; attendedResponse drops the reply
                    // unless isAttendedVisible is true when the reply is handled.
                    loadAttendedIncidents();
                    isUnattendedVisible = false;
                    isResolvedVisible = false;
                    isAttendedVisible = true;
                    searchUnattended.setVisibility(View.GONE);
                    searchAttended.setVisibility(View.VISIBLE);
                    searchResolved.setVisibility(View.GONE);

                    unattended_list_view.setVisibility(View.GONE);
                    resolved_list_view.setVisibility(View.GONE);
                    attended_list_view.setVisibility(View.VISIBLE);

                    // Any previous selection belonged to another list, so the joined id string is
                    // cleared.
                    checkedIncidentIds = null;
                    // Rebuilds the host activity's options menu so it reflects the newly opened
                    // list.
                    getActivity().invalidateOptionsMenu();
                } else {
                    // Tapping the heading of the open list collapses all three.
                    makeAllListInvisible();
                }
            }
        });

        UnattendedHeading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
                // Same opening sequence as the attended heading, but with the unattended list,
                // search box and flag.
                if (unattended_list_view.getVisibility() == View.GONE) {
                    loadUnattendedIncidents();
                    isUnattendedVisible = true;
                    isResolvedVisible = false;
                    isAttendedVisible = false;
                    searchUnattended.setVisibility(View.VISIBLE);
                    searchAttended.setVisibility(View.GONE);
                    searchResolved.setVisibility(View.GONE);
                    attended_list_view.setVisibility(View.GONE);
                    resolved_list_view.setVisibility(View.GONE);
                    unattended_list_view.setVisibility(View.VISIBLE);
                    checkedIncidentIds = null;
                    // The adapter is null until some list has loaded; otherwise its selections are
                    // cleared so no checked state carries into the new list.
                    if (selectableAdapter != null) {
                        selectableAdapter.clearSelections();
                        selectableAdapter.notifyDataSetChanged();
                    }
                    getActivity().invalidateOptionsMenu();
                } else {
                    makeAllListInvisible();
                }


            }
        });

        resolvedHeading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
                // Same opening sequence for the resolved list.
                if (resolved_list_view.getVisibility() == View.GONE) {
                    loadResolvedIncidents();
                    isUnattendedVisible = false;
                    isResolvedVisible = true;
                    isAttendedVisible = false;
                    searchUnattended.setVisibility(View.GONE);
                    searchAttended.setVisibility(View.GONE);
                    searchResolved.setVisibility(View.VISIBLE);
                    resolved_list_view.setVisibility(View.VISIBLE);
                    attended_list_view.setVisibility(View.GONE);
                    unattended_list_view.setVisibility(View.GONE);
                    checkedIncidentIds = null;
                    if (selectableAdapter != null) {
                        selectableAdapter.clearSelections();
                        selectableAdapter.notifyDataSetChanged();
                    }
                    getActivity().invalidateOptionsMenu();
                } else {
                    makeAllListInvisible();
                }
            }
        });

        // The search boxes are looked up after the heading listeners are attached; those listeners
        // read the static fields only at click time, so this order works.
        searchUnattended = (EditText) view.findViewById(R.id.search_unattended);
        searchUnattended.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters the shared adapter, which at that point belongs to the open list; the
                // other search boxes are hidden, so only one box filters at a time.
                selectableAdapter.getFilter().filter(s);
            }
        });

        searchAttended = (EditText) view.findViewById(R.id.search_attended);
        searchAttended.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                selectableAdapter.getFilter().filter(s);
            }
        });

        searchResolved = (EditText) view.findViewById(R.id.search_resolved);
        searchResolved.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                selectableAdapter.getFilter().filter(s);
            }
        });


        return view;
    }

    /**
     * Collapses every list, hides all search boxes, clears the flags and the joined ids, and drops
     * adapter selections. Before onCreateView the list views are null and the call does nothing;
     * once they are set, the search boxes are assumed set too.
     */
    public static void makeAllListInvisible() {
        if (attended_list_view != null && unattended_list_view != null && resolved_list_view != null) {
            attended_list_view.setVisibility(View.GONE);
            unattended_list_view.setVisibility(View.GONE);
            resolved_list_view.setVisibility(View.GONE);
            searchUnattended.setVisibility(View.GONE);
            searchAttended.setVisibility(View.GONE);
            searchResolved.setVisibility(View.GONE);
            isUnattendedVisible = false;
            isResolvedVisible = false;
            isAttendedVisible = false;
            checkedIncidentIds = null;
            // Uses the static activity because this method has no fragment instance to call
            // getActivity on.
            activity.invalidateOptionsMenu();

            if (selectableAdapter != null) {
                selectableAdapter.clearSelections();
                selectableAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Shows the loading popup, then sends a "receive" request tagged "getResolved". The url is
     * MainActivity.ip followed by the relative path; with orgId 7 the path is
     * GetAllIncidentsByOrgId?orgId=7&incidentStatus=Resolved. replaceAll takes a regex, and a
     * single space matches literally, so every space in ip or orgId becomes %20.
     */
    private static void loadResolvedIncidents() {
        MainActivity.loadingPopup.showLoadingPopUp(activity);

        String url = "GetAllIncidentsByOrgId?orgId=" + MainActivity.orgId + "&incidentStatus=Resolved";
        url = MainActivity.ip + url;
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        RequestData rd = new RequestData(context);
        rd.execute(url, "receive", "getResolved");
    }

    /**
     * Same as loadResolvedIncidents with status Attended and tag "getAttended".
     */
    private static void loadAttendedIncidents() {
        MainActivity.loadingPopup.showLoadingPopUp(activity);

        String url = "GetAllIncidentsByOrgId?orgId=" + MainActivity.orgId + "&incidentStatus=Attended";
        url = MainActivity.ip + url;
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        RequestData rd = new RequestData(context);
        rd.execute(url, "receive", "getAttended");
    }

    /**
     * Same as loadResolvedIncidents with status Unattended and tag "getUnattended".
     */
    private static void loadUnattendedIncidents() {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String url = "GetAllIncidentsByOrgId?orgId=" + MainActivity.orgId + "&incidentStatus=Unattended";

        url = MainActivity.ip + url;
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        RequestData rd = new RequestData(context);
        rd.execute(url, "receive", "getUnattended");
    }

    /**
     * Requests GetRouteDetails for the given id under the tag "routeDetails", using the same url
     * building and loading popup as the list loaders.
     */
    private static void requestIncidentDetails(int id) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String url = "GetRouteDetails?orgId=" + MainActivity.orgId + "&routeId=" + id;
        url = MainActivity.ip + url;
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        RequestData rd = new RequestData(context);
        rd.execute(url, "receive", "routeDetails");
    }

    /**
     * Reply rules: exactly "0" shows the empty-list footer. An empty string shows the load-failure
     * toast. Anything else is parsed into list items. matches("0") needs the whole reply to be
     * "0", so "10" or "0,1" is parsed instead. The loading popup is dismissed in every case.
     * A reply for a list that is no longer open is dropped.
     */
    public static void attendedResponse(String response) {
        // The popup was shown by the loader, so it is dismissed even when the reply is dropped.
        if (!isAttendedVisible) {
            MainActivity.loadingPopup.dismissLoadingPopup();
            return;
        }
        // Runs before parsing so the list never shows old items while the reply is handled.
        emptylist(attended_list_view);
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (!response.matches("0") && !response.isEmpty()) {
            if (response.length() > 0) {
                SplitRawData splitData = new SplitRawData();
                // SplitRawData turns the raw reply into list items.
                CheckBoxListItemWithVariable[] fetchedIncidentsInfo = splitData.splitIncidentsCheckBoxItem(response, context);
                populateAttended(fetchedIncidentsInfo);
            }
        } else if (response.matches("0")) {
            showEmptyFooter(attended_list_view);

        } else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Follows the same reply rules as attendedResponse, for the resolved list and
     * isResolvedVisible.
     */
    public static void resolvedResponse(String response) {
        if (!isResolvedVisible) {
            MainActivity.loadingPopup.dismissLoadingPopup();
            return;
        }
        emptylist(resolved_list_view);
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (!response.matches("0") && !response.isEmpty()) {
            if (response.length() > 0) {
                SplitRawData splitData = new SplitRawData();
                CheckBoxListItemWithVariable[] fetchedIncidentsInfo = splitData.splitIncidentsCheckBoxItem(response, context);
                populateResolved(fetchedIncidentsInfo);
            }
        } else if (response.matches("0")) {
            showEmptyFooter(resolved_list_view);

        } else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Follows the same reply rules as attendedResponse, for the unattended list and
     * isUnattendedVisible.
     */
    public static void unattendedResponse(String response) {
        if (!isUnattendedVisible) {
            MainActivity.loadingPopup.dismissLoadingPopup();
            return;
        }
        emptylist(unattended_list_view);
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (!response.matches("0") && !response.isEmpty()) {
            if (response.length() > 0) {
                SplitRawData splitData = new SplitRawData();
                CheckBoxListItemWithVariable[] fetchedIncidentsInfo = splitData.splitIncidentsCheckBoxItem(response, context);
                populateUnattended(fetchedIncidentsInfo);
            }
        } else if (response.matches("0")) {
            showEmptyFooter(unattended_list_view);

        } else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wraps the parsed items in a new shared adapter and installs it on the unattended list. The
     * listeners are reattached first, but they read selectableAdapter at tap time, so they use
     * this adapter. clearSelections makes the new list start with nothing checked.
     */
    public static void populateUnattended(CheckBoxListItemWithVariable[] b) {
        selectableAdapter = new CustomCheckBoxListAdapterWithVariable(context, R.layout.checkbox_list_item, b);
        setUpOnClickListItem();
        unattended_list_view.setAdapter(selectableAdapter);
        selectableAdapter.clearSelections();
    }

    /**
     * Same as populateUnattended, for the attended list.
     */
    public static void populateAttended(CheckBoxListItemWithVariable[] b) {
        selectableAdapter = new CustomCheckBoxListAdapterWithVariable(context, R.layout.checkbox_list_item, b);
        setUpOnClickListItem();
        attended_list_view.setAdapter(selectableAdapter);
        selectableAdapter.clearSelections();
    }


    /**
     * Same as populateUnattended, for the resolved list.
     */
    public static void populateResolved(CheckBoxListItemWithVariable[] b) {
        selectableAdapter = new CustomCheckBoxListAdapterWithVariable(context, R.layout.checkbox_list_item, b);
        setUpOnClickListItem();
        resolved_list_view.setAdapter(selectableAdapter);
        selectableAdapter.clearSelections();
    }

    /**
     * Attaches tap and long-press listeners to all three lists on every populate; each setter
     * replaces the previous listener. Every handler reads the static selectableAdapter when the
     * event fires, so it acts on the current adapter whichever list was tapped. A tap toggles the
     * item's selection; a long-press opens showPopup with the item's id, title, dataCode and
     * dataString.
     */
    private static void setUpOnClickListItem() {
        attended_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int pos, long itemid) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));

                // pos comes from the list view and is looked up in the shared adapter, so the
                // tapped list must be the one that owns selectableAdapter.
                CheckBoxListItemWithVariable data = selectableAdapter.getItem(pos);
                selectableAdapter.toggleSelection(data);
                int id = data.id;
                String title = data.title;
                String desc = data.description;
                // Logs the row id supplied by the list rather than the incident id.
                Log.d("Adapter Clicked", "id = " + itemid + " position = " + pos + " " + title + " " + desc);
            }
        });
        attended_list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
                CheckBoxListItemWithVariable data = selectableAdapter.getItem(position);
                int itemid = data.id;
                String title = data.title;
                // dataCode and dataString are passed on as the organisation id and name for the
                // popup actions.
                int orgId = data.dataCode;
                String orgName = data.dataString;
                Log.v("long clicked", "pos: " + position + " , itemid =" + itemid);
                // Returning true below consumes the long-press, so no ordinary tap fires and the
                // selection is not toggled.
                Incidents.showPopup(v, itemid, title, orgId, orgName);
                return true;
            }
        });
        unattended_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int pos, long itemid) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));

                CheckBoxListItemWithVariable data = selectableAdapter.getItem(pos);
                selectableAdapter.toggleSelection(data);

                int id = data.id;
                String title = data.title;
                String desc = data.description;
                Log.d("Adapter Clicked", "id = " + id + " position = " + pos + " " + title + " " + desc);

            }
        });
        unattended_list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
                CheckBoxListItemWithVariable data = selectableAdapter.getItem(position);
                int itemid = data.id;
                String title = data.title;
                int orgId = data.dataCode;
                String orgName = data.dataString;
                Log.v("long clicked", "pos: " + position + " , itemid =" + itemid);
                Incidents.showPopup(v, itemid, title, orgId, orgName);
                return true;
            }
        });
        resolved_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int pos, long itemid) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));

                CheckBoxListItemWithVariable data = selectableAdapter.getItem(pos);
                selectableAdapter.toggleSelection(data);
                int id = data.id;
                String title = data.title;
                String desc = data.description;
                Log.d("Adapter Clicked", "id = " + id + " position = " + pos + " " + title + " " + desc);
            }
        });
        resolved_list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
                CheckBoxListItemWithVariable data = selectableAdapter.getItem(position);
                int itemid = data.id;
                String title = data.title;
                int orgId = data.dataCode;
                String orgName = data.dataString;
                Log.v("long clicked", "pos: " + position + " , itemid =" + itemid);
                Incidents.showPopup(v, itemid, title, orgId, orgName);
                return true;
            }
        });

    }

    /**
     * Walks the adapter's original items rather than the filtered ones, so checked incidents stay
     * included while a search hides them. Selection is looked up by original index i. Checked ids
     * are joined with commas: ids 12 and 40 give "12,40". The string is rebuilt from the current
     * selection on each call.
     */
    public static void viewSelectedIncidents() {
        // With no list open there is nothing to view, so only the hint toast shows.
        if (isResolvedVisible || isAttendedVisible || isUnattendedVisible) {
            checkedIncidentIds = null;
            // Uses the adapter installed by the last load; while a list is open, emptylist has
            // already set it.
            int count = selectableAdapter.getOriginalCount();
            SparseBooleanArray selected = selectableAdapter.getSelectedIds();
            for (int i = 0; i < count; i++) {
                CheckBoxListItemWithVariable checkBoxListItem = selectableAdapter.getOriginalItem(i);
                if (checkBoxListItem != null) {

                    // selected is keyed by original index, which matches i in this loop.
                    boolean isChecked = selected.get(i);
                    Log.d("CheckboxListItem", isChecked + " Title " + checkBoxListItem.title);
                    if (isChecked) {
                        if (checkedIncidentIds != null) {
                            checkedIncidentIds = checkedIncidentIds + "," + checkBoxListItem.id;
                        } else {
                            checkedIncidentIds = Integer.toString(checkBoxListItem.id);
                        }
                    }
                }
            }
            if (checkedIncidentIds != null) {
                // Hands the joined ids, for example "12,40", to MainActivity to show those
                // incidents.
                MainActivity.viewMultipleIncidents(checkedIncidentIds);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.select_any_incident), Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(context, context.getResources().getString(R.string.select_any_incident), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Builds the long-press menu for one incident. Every action needs LoginActivity.userType <= 1:
     * types 0 and 1 go ahead, while type 2 gets the access-denied toast. Menu entries are hidden
     * by list: resolved hides both status actions, attended hides only "attended", and unattended
     * shows all four.
     */
    public static void showPopup(View v, final int id, final String title, final int orgId, final String orgName) {
        PopupMenu popup = new PopupMenu(context, v);
        //Adding click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each handled case returns true, even after a denial toast, so the menu treats
                // the click as consumed; unknown items return false.
                switch (item.getItemId()) {
                    case R.id.resolvebtn:
                        if (LoginActivity.userType <= 1) {
                            changeStatusIncident(id, "Resolved", orgId, orgName);
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    case R.id.attendedbtn:
                        if (LoginActivity.userType <= 1) {
                            changeStatusIncident(id, "Attended", orgId, orgName);
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    case R.id.editmenubtn:
                        if (LoginActivity.userType <= 1) {
                            editItem(id, orgId, orgName);
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    case R.id.deletemenubtn:
                        if (LoginActivity.userType <= 1) {
                            confirmDeleteBox(id, title, orgId, orgName);
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.action_menu_incidents, popup.getMenu());

        // The flags are read when the popup is built, not when an item is clicked.
        if (isResolvedVisible) {
            popup.getMenu().findItem(R.id.resolvebtn).setVisible(false);
            popup.getMenu().findItem(R.id.attendedbtn).setVisible(false);
        }
        if (isAttendedVisible) {
            popup.getMenu().findItem(R.id.attendedbtn).setVisible(false);
        }

        popup.show();

    }

    /**
     * Opens ChangeIncidentStatus for one incident with the target status and organisation; the
     * list map is not shown there, so isMapVisible is false. The result comes back through
     * incidentStatusChangedResponse.
     */
    private static void changeStatusIncident(int id, String status, int orgId, String orgName) {
        Intent intent = new Intent(context, ChangeIncidentStatus.class);
        intent.putExtra("isMapVisible", false);
        intent.putExtra("incidentId", id);
        intent.putExtra("incidentStatus", status);
        intent.putExtra("orgId", orgId);
        intent.putExtra("orgName", orgName);
        context.startActivity(intent);
    }

    /**
     * Any reply other than "0" or empty counts as success. It closes the status screen through
     * ChangeIncidentStatus's static activity, which must be set, then reloads whichever list is
     * open; since the flags are exclusive, at most one reload starts.
     */
    public static void incidentStatusChangedResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (!response.matches("0") && !response.isEmpty()) {
            ChangeIncidentStatus.activity.finish();
            if (isResolvedVisible) {
                loadResolvedIncidents();
            }
            if (isAttendedVisible) {
                loadAttendedIncidents();
            }
            if (isUnattendedVisible) {
                loadUnattendedIncidents();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens AddMarkerActivity in edit mode for this incident; markertype 3 is passed through as
     * is.
     */
    private static void editItem(int id, int orgId, String orgName) {
        Intent intent = new Intent(context, AddMarkerActivity.class);
        intent.putExtra("isEditMode", true);
        intent.putExtra("markertype", 3);
        intent.putExtra("incidentId", id);
        intent.putExtra("isMapVisible", false);
        intent.putExtra("orgId", orgId);
        intent.putExtra("orgName", orgName);
        context.startActivity(intent);
    }

    /**
     * Sends a "send" request tagged "deleteIncident". Uri.encode already turns spaces into %20, so
     * the later replaceAll only affects spaces in ip or the numeric parts.
     */
    private static void deleteIncident(int id, String name, int orgId, String orgName) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);

        // User-supplied values are encoded so they cannot add or alter query parameters
        String url = "RemoveIncidentByIncidentId?orgId=" + orgId + "&incidentId=" + id + "&loginId=" + Uri.encode(LoginActivity.userName) + "&incidentName=" + Uri.encode(name);
        url = MainActivity.ip + url;
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        RequestData rd = new RequestData(context);
        rd.execute(url, "send", "deleteIncident");
    }

    /**
     * On success shows a toast and reloads the open list so the deleted incident disappears; "0"
     * or an empty reply shows the failure toast instead.
     */
    public static void incidentDeletedResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (!response.matches("0") && !response.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_LONG).show();
            if (isResolvedVisible) {
                loadResolvedIncidents();
            }
            if (isAttendedVisible) {
                loadAttendedIncidents();
            }
            if (isUnattendedVisible) {
                loadUnattendedIncidents();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for confirmation before deleting. With exclusive flags, yes sends at most one delete,
     * and nothing is sent if no list is open. The negative button has no listener, so it only
     * dismisses the dialog.
     */
    public static void confirmDeleteBox(final int id, final String name, final int orgId, final String orgName) {
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.confirm_delete))
                .setMessage(context.getResources().getString(R.string.confirm_delete_des))
                .setIcon(R.drawable.ic_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The log labels name the flags differently from their fields; the values
                        // are in the order unattended, attended, resolved.
                        Log.d("ListVisibility", "Unsaved:" + isUnattendedVisible + " Orphan:" + isAttendedVisible + " AllRoutes:" + isResolvedVisible);

                        if (isUnattendedVisible) {
                            deleteIncident(id, name, orgId, orgName);
                        }
                        if (isResolvedVisible) {
                            deleteIncident(id, name, orgId, orgName);
                        }
                        if (isAttendedVisible) {
                            deleteIncident(id, name, orgId, orgName);
                        }

                    }})
                .setNegativeButton(android.R.string.no, null)
                .show();
    }


    /**
     * isSelectAll starts true on each onCreateView and list load. The first call checks every
     * item, the next unchecks them all, and so on. The flag flips only when the adapter has items,
     * so an empty list keeps the next action the same.
     */
    public static void toggleSelectAll() {
        if (selectableAdapter != null) {
            if (!selectableAdapter.isEmpty()) {
                // Checks all items when the flag is true and unchecks them all when it is false.
                selectableAdapter.setFullSelection(isSelectAll);
                isSelectAll = !isSelectAll;
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.no_items_selected), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.no_items_selected), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Shows the empty-list footer for the "0" reply. emptylist runs first and removes any old
     * footer, and the count guard keeps a list from getting two. The footer is added as not
     * selectable, so taps on it reach no item listener. It is saved in the list's tag for later
     * removal. A fresh empty adapter is set after the footer so the list wraps the adapter
     * together with the footer.
     */
    private static void showEmptyFooter(ListView listView) {
        emptylist(listView);
        if (listView.getFooterViewsCount() < 1) {
            footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
            listView.addFooterView(footerLayout, null, false);
            listView.setTag(footerLayout);

            selectableAdapter = new CustomCheckBoxListAdapterWithVariable(context, R.layout.checkbox_list_item, new CheckBoxListItemWithVariable[]{});
            listView.setAdapter(selectableAdapter);


        }
    }

    /**
     * Clears selections on the outgoing adapter and puts an empty adapter on the list before any
     * reply is parsed. A stale item therefore never stays under a tap while the new data is
     * loading. Any footer added by showEmptyFooter is removed again. Each list keeps its own
     * footer in its view tag.
     */
    private static void emptylist(ListView listView) {
        if (selectableAdapter != null) {
            selectableAdapter.clearSelections();
        }
        selectableAdapter = new CustomCheckBoxListAdapterWithVariable(context, R.layout.checkbox_list_item, new CheckBoxListItemWithVariable[]{});
        listView.setAdapter(selectableAdapter);
        // A fresh list starts from "check all" again.
        isSelectAll = true;
        if (listView.getFooterViewsCount() > 0) {
            if (listView != null) {
                // The tag holds the footer added by showEmptyFooter.
                listView.removeFooterView((View) listView.getTag());
            }
        }


    }

    /**
     * Runs only when LoginActivity.isPaidVersionExpired is true, and otherwise leaves the ad view
     * as the layout defines it. It initialises MobileAds with the app id from resources, shows the
     * banner, and builds a request with two registered test devices, fixed targeting values and,
     * when known, the location from MainActivity.
     */
    private void checkAndShowAds(View view) {
        if (LoginActivity.isPaidVersionExpired) {
            MobileAds.initialize(getActivity().getApplicationContext(), getResources().getString(R.string.banner_ad_unit_id));
            AdView mAdView = (AdView) view.findViewById(R.id.adView);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            adRequestBuilder.addTestDevice("54FB968CE27CAC9CCF2C9554B457F649");

            adRequestBuilder.setGender(AdRequest.GENDER_MALE);
            // GregorianCalendar months are zero-based, so month 1 is February and the date is 1
            // February 1985.
            adRequestBuilder.setBirthday(new GregorianCalendar(1985, 1, 1).getTime());

            if (MainActivity.locationForAd != null) {
                adRequestBuilder.setLocation(MainActivity.locationForAd);
            }

            AdRequest adRequest = adRequestBuilder.build();
            mAdView.loadAd(adRequest);
        }
    }

}
