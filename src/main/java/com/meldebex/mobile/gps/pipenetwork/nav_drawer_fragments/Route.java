/*
 * Builds and drives the route screen, whose state lives in static fields so that static request
 * and response methods can reach it without the fragment instance. A heading tap closes every
 * list, opens one list, sets its visibility flag and starts its load. Unsaved routes are read from
 * the local database at once. Server routes are requested, and the matching response method parses
 * the '&&'-separated rows into a fresh adapter. Filters, ticks and search text belong to the one
 * open adapter, and closing or reloading a list resets them. Edit, delete and cluster actions go
 * through further requests whose replies reload the open server list.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.meldebex.mobile.gps.pipenetwork.AddToCluster;
import com.meldebex.mobile.gps.pipenetwork.CheckBoxListItemWithVarFilterRoutes;
import com.meldebex.mobile.gps.pipenetwork.CustomRouteCheckBoxListAdapter;
import com.meldebex.mobile.gps.pipenetwork.LoginActivity;
import com.meldebex.mobile.gps.pipenetwork.MainActivity;
import com.meldebex.mobile.gps.pipenetwork.R;
import com.meldebex.mobile.gps.pipenetwork.RequestData;
import com.meldebex.mobile.gps.pipenetwork.SavePathActivity;
import com.meldebex.mobile.gps.pipenetwork.ViewCablesUnderRoute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Route list screen (drawer). Three collapsible lists as in Incidents: the unsaved routes kept on
 * the phone (MainActivity.DB), the orphan routes (in no cluster) and all routes of the
 * organisation. Only one list is open at a time and selectableAdapter is its adapter. The state is
 * static so RequestData's handlers and the screens opened from here reach it.
 *
 * Server rows (besides the fields the other readers of these endpoints use):
 * GetAllRoutes      routeId#code#name#clusterId#remarks#distanceKm#cableCount#pairs#useType#orgId#orgName#clusterName
 * GetAllOrhpanRoutes routeId#code#name#remarks#distanceKm#cableCount#pairs#useType#orgId#orgName
 * pairs = comma list of the fibre counts of the route's cable types ("0" none); useType = 1 fibres
 * used for internet, 2 for TV, 3 both, 0 none (the type filter of CustomRouteCheckBoxListAdapter).
 */
public class Route extends Fragment {

    /**
     * Both hold the hosting activity, set in onCreateView; they stay null until the first view is
     * created, and every static method below depends on them.
     */
    private static Context context;
    private static Activity activity;
    /**
     * Assigned in onCreateView; makeAllListInvisible tests them for null so that it does nothing
     * before the first view exists.
     */
    static ListView unsaved_list_view, orphan_list_view, all_list_view;
    static EditText searchUnsaved, searchOrphan, searchAll;

    /**
     * At most one flag is true, because showList clears all of them before a heading sets its own.
     * The flags decide which search box searchText reads, whether a late reply is dropped, and
     * what reloadOpenList reloads.
     */
    public static boolean isAllRoutesVisible, isOrphanVisible;
    static boolean isUnsavedVisible;
    /**
     * Replaced on every emptylist, populate and showEmptyFooter, so anything that keeps a
     * reference to an older adapter sees stale items.
     */
    public static CustomRouteCheckBoxListAdapter selectableAdapter;

    /** Filters of the open list, kept for MainActivity's menu icons: -1 = all. */
    public static int filterType = -1, pairFilter = -1;
    /**
     * The value the next toggleSelectAll passes to setFullSelection; emptylist resets it to true,
     * so the first toggle after a reload ticks everything.
     */
    static boolean isSelectAll;
    /**
     * Route id to cluster id, filled by splitRouteRows with 0 for orphan rows; a later load
     * overwrites the entry for the same id.
     */
    static HashMap<Integer, Integer> clusterOfRoute = new HashMap<Integer, Integer>();
    /**
     * Distinct fibre counts above zero from the last parsed server list, kept sorted by the
     * TreeSet so the fibre filter menu lists them in ascending order.
     */
    static TreeSet<Integer> pairsInList = new TreeSet<Integer>();
    /**
     * deletingRouteName comes from the GetRouteLoad reply and is sent with RemoveRoutes;
     * deletingRouteId is set when the delete request goes out, so routeDeletedResponse knows whose
     * cache to clear.
     */
    static String deletingRouteName = "";
    static int deletingRouteId;

    /**
     * Ids for menu entries added in code, tested in showPopup's listener alongside the inflated
     * R.id entries.
     */
    private static final int MENU_VIEW_CABLES = 1, MENU_REMOVE_FROM_CLUSTER = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_route, container, false);
        context = getActivity();
        activity = getActivity();

        // The static state outlives any earlier view of this screen, so each new view starts with
        // all lists closed, no filter, no adapter and select-all armed.
        isSelectAll = true;
        isUnsavedVisible = false;
        isOrphanVisible = false;
        isAllRoutesVisible = false;
        filterType = -1;
        pairFilter = -1;
        selectableAdapter = null;

        unsaved_list_view = (ListView) view.findViewById(R.id.unsavedListView);
        orphan_list_view = (ListView) view.findViewById(R.id.orphanListView);
        // Only the two server lists get a long-press menu; the unsaved list has tap handling only.
        orphan_list_view.setLongClickable(true);
        all_list_view = (ListView) view.findViewById(R.id.allRoutesListView);
        all_list_view.setLongClickable(true);

        searchUnsaved = (EditText) view.findViewById(R.id.search_unsaved);
        searchOrphan = (EditText) view.findViewById(R.id.search_orphan);
        searchAll = (EditText) view.findViewById(R.id.search_allroutes);
        // One watcher serves all three boxes. Only the open list's box is visible, so whichever
        // box changes always filters the current adapter.
        TextWatcher searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Filters the adapter of the open list, the only one whose search box is shown.
            @Override
            public void afterTextChanged(Editable s) {
                if (selectableAdapter != null) {
                    selectableAdapter.getFilter().filter(s);
                }
            }
        };
        searchUnsaved.addTextChangedListener(searchWatcher);
        searchOrphan.addTextChangedListener(searchWatcher);
        searchAll.addTextChangedListener(searchWatcher);

        // Must run after the list views are found, because it registers listeners on the static
        // list fields.
        setUpOnClickListItem();

        // A heading opens its list (and closes the others) or, when its list is open, closes all.
        RelativeLayout unsavedHeading = (RelativeLayout) view.findViewById(R.id.unsaved_Grid);
        unsavedHeading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
                // A GONE list is closed. The flag is set after showList, because showList clears
                // every flag, and before the load, because populate's searchText and
                // listResponse's drop check both read it.
                if (unsaved_list_view.getVisibility() == View.GONE) {
                    showList(unsaved_list_view, searchUnsaved);
                    isUnsavedVisible = true;
                    loadUnsavedRoutes();
                } else {
                    makeAllListInvisible();
                }
            }
        });
        RelativeLayout orphanHeading = (RelativeLayout) view.findViewById(R.id.orphan_Grid);
        orphanHeading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
                if (orphan_list_view.getVisibility() == View.GONE) {
                    showList(orphan_list_view, searchOrphan);
                    isOrphanVisible = true;
                    loadOrphanRoutes();
                } else {
                    makeAllListInvisible();
                }
            }
        });
        RelativeLayout allHeading = (RelativeLayout) view.findViewById(R.id.allroutes_Grid);
        allHeading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
                if (all_list_view.getVisibility() == View.GONE) {
                    showList(all_list_view, searchAll);
                    isAllRoutesVisible = true;
                    loadAllRoutes();
                } else {
                    makeAllListInvisible();
                }
            }
        });
        return view;
    }

    /**
     * A route kept offline in SavePathActivity (or saved from there) changes the unsaved list.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only an open unsaved list is refreshed; closed lists load when their heading is tapped.
        if (isUnsavedVisible) {
            loadUnsavedRoutes();
        }
    }

    /**
     * Once this screen is gone, other screens must not reload its lists.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the flags cleared, replies that arrive after the view is gone are dropped by
        // listResponse, and reloadOpenList does nothing.
        isUnsavedVisible = false;
        isOrphanVisible = false;
        isAllRoutesVisible = false;
        selectableAdapter = null;
    }

    private static void showList(ListView listView, EditText search) {
        // Closing every list first also clears ticks and filters, so the list being opened starts
        // with none.
        makeAllListInvisible();
        // Emptying the box keeps text typed in an earlier list from filtering this one.
        search.setText("");
        search.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
    }

    public static void makeAllListInvisible() {
        if (unsaved_list_view != null && orphan_list_view != null && all_list_view != null) {
            unsaved_list_view.setVisibility(View.GONE);
            orphan_list_view.setVisibility(View.GONE);
            all_list_view.setVisibility(View.GONE);
            searchUnsaved.setVisibility(View.GONE);
            searchOrphan.setVisibility(View.GONE);
            searchAll.setVisibility(View.GONE);
            isUnsavedVisible = false;
            isOrphanVisible = false;
            isAllRoutesVisible = false;
            filterType = -1;
            pairFilter = -1;
            if (selectableAdapter != null) {
                selectableAdapter.clearSelections();
                selectableAdapter.notifyDataSetChanged();
            }
            // The filters were reset to -1, so MainActivity rebuilds its menu and its filter icons
            // show the cleared state.
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * The routes recorded or imported on this phone and not yet on the server.
     */
    private static void loadUnsavedRoutes() {
        // Clears the old adapter and any empty footer before the rows are rebuilt.
        emptylist(unsaved_list_view);
        List<Integer> ids = MainActivity.DB.getListOfUnSavedRoute();
        if (ids.isEmpty()) {
            showEmptyFooter(unsaved_list_view);
            return;
        }
        CheckBoxListItemWithVarFilterRoutes[] items = new CheckBoxListItemWithVarFilterRoutes[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            // id#code#name#description#distance
            String[] data = MainActivity.DB.getRouteDetails(ids.get(i)).split("#", -1);
            // A blank name becomes the unsaved label plus the local id, for example the label
            // followed by " 12".
            String title = data[2].isEmpty() ? context.getResources().getString(R.string.unsaved) + " " + data[0] : data[2];
            String description = context.getResources().getString(R.string.distance) + " : " + data[4];
            if (!data[3].isEmpty()) {
                description += "\n" + context.getResources().getString(R.string.remarks) + " : " + data[3];
            }
            // Unsaved rows carry the user's own org id, no org name, use type 0 and an empty fibre
            // list.
            items[i] = new CheckBoxListItemWithVarFilterRoutes(false, ids.get(i), i + 1, title, data[1], description,
                    MainActivity.orgId, "", 0, new ArrayList<Integer>());
        }
        populate(unsaved_list_view, items);
    }

    public static void loadAllRoutes() {
        // The loading popup stays up until allRoutesResponse dismisses it through listResponse.
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // Without a clusterId the request lists every route of the organisation.
        String url = MainActivity.ip + "GetAllRoutes?orgId=" + MainActivity.orgId;
        // Spaces anywhere in the assembled address become %20.
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        // The last argument names the request; its reply arrives through allRoutesResponse.
        new RequestData(context).execute(url, "receive", "getAllRoutes");
    }

    public static void loadOrphanRoutes() {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String url = MainActivity.ip + "GetAllOrhpanRoutes?orgId=" + MainActivity.orgId;
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        // Its reply arrives through response.
        new RequestData(context).execute(url, "receive", "allOrphanRoutes");
    }

    /**
     * Reply of GetAllRoutes: a reply for a list that is no longer open is dropped. Otherwise the
     * list is emptied first, "0" shows the empty footer, "" the load-failure toast, anything
     * else is parsed.
     */
    public static void allRoutesResponse(String result) {
        listResponse(all_list_view, result, true);
    }

    /**
     * Reply of GetAllOrhpanRoutes, handled as allRoutesResponse.
     */
    public static void response(String result) {
        listResponse(orphan_list_view, result, false);
    }

    private static void listResponse(ListView listView, String result, boolean allRoutes) {
        // The popup is dismissed even when the reply is dropped, so a list closed during loading
        // does not leave the spinner up.
        if (allRoutes ? !isAllRoutesVisible : !isOrphanVisible) {
            MainActivity.loadingPopup.dismissLoadingPopup();
            return;
        }
        // Emptied before the outcome is known, so a failed load leaves no rows from an earlier
        // one.
        emptylist(listView);
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (result.matches("0") || result.isEmpty()) {
            if (result.matches("0")) {
                showEmptyFooter(listView);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
            }
        } else {
            // Cleared only when rows arrive, so a failed load keeps the fibre sizes of the
            // previous list.
            pairsInList.clear();
            populate(listView, splitRouteRows(result, allRoutes));
        }
    }

    /**
     * Builds the list items from the server rows (layouts in the class comment). The all-routes row
     * has the cluster id at field 3, so its later fields sit one place further on.
     */
    private static CheckBoxListItemWithVarFilterRoutes[] splitRouteRows(String result, boolean allRoutes) {
        // Rows are split on '&&' and fields on '#'. Rows with two or fewer fields are skipped, and
        // a row with a non-numeric number field is logged and dropped by the catch below.
        String[] rows = result.split("&&");
        List<CheckBoxListItemWithVarFilterRoutes> items = new ArrayList<CheckBoxListItemWithVarFilterRoutes>();
        // k shifts the fields after the cluster id. For the all-routes row
        // "5#C1#Main#3#north#2.1#4#12,24#1#9#Org#East", the cluster is 3, remarks are data[4],
        // distance data[5], cables data[6], fibres data[7], use data[8], org id data[9], org name
        // data[10] and cluster name data[11].
        int k = allRoutes ? 1 : 0;
        for (String row : rows) {
            String[] data = row.split("#");
            if (data.length > 2) {
                try {
                    int id = Integer.parseInt(data[0]);
                    // Orphan rows always get cluster 0, so they never get the cluster line or the
                    // remove-from-cluster menu entry.
                    int clusterId = allRoutes ? Integer.parseInt(field(data, 3, "0")) : 0;
                    String remarks = field(data, 3 + k, "");
                    String description = context.getResources().getString(R.string.distance) + " : " + field(data, 4 + k, "0") + " Km\n"
                            + context.getResources().getString(R.string.remarks) + " : " + remarks + "\n"
                            + context.getResources().getString(R.string.no_of_cables) + " : " + field(data, 5 + k, "0");
                    if (clusterId > 0) {
                        // Index 11 is fixed rather than shifted by k; it is only reached for
                        // all-routes rows, since only those can have a cluster above 0.
                        description += "\n" + context.getResources().getString(R.string.cluster) + " : " + field(data, 11, "");
                    }
                    List<Integer> pairs = new ArrayList<Integer>();
                    // "0" yields an empty list, and "12,24" yields [12, 24], both of which also go
                    // into pairsInList. A non-numeric size throws and drops the whole row.
                    for (String pair : field(data, 6 + k, "0").split(",")) {
                        int n = Integer.parseInt(pair.trim());
                        if (n > 0) {
                            pairs.add(n);
                            pairsInList.add(n);
                        }
                    }
                    int useType = Integer.parseInt(field(data, 7 + k, "0"));
                    // A row without an org id falls back to the user's own org.
                    int orgId = Integer.parseInt(field(data, 8 + k, "" + MainActivity.orgId));
                    String orgName = field(data, 9 + k, "");
                    clusterOfRoute.put(id, clusterId);
                    // Numbered by items.size() + 1 rather than by row index, so numbering stays
                    // continuous when rows are dropped.
                    items.add(new CheckBoxListItemWithVarFilterRoutes(false, id, items.size() + 1, data[2], data[1], description,
                            orgId, orgName, useType, pairs));
                } catch (NumberFormatException e) {
                    Log.e("Route", e.toString());
                }
            }
        }
        return items.toArray(new CheckBoxListItemWithVarFilterRoutes[0]);
    }

    private static String field(String[] data, int index, String fallback) {
        // Short rows give the fallback instead of an ArrayIndexOutOfBoundsException.
        return data.length > index ? data[index] : fallback;
    }

    /**
     * The new adapter takes the filters that are set and the search text of the open list.
     */
    private static void populate(ListView listView, CheckBoxListItemWithVarFilterRoutes[] items) {
        // A new adapter per load starts with no ticks. The stored filters are handed over, so a
        // reload keeps the type and fibre filters chosen for the open list.
        selectableAdapter = new CustomRouteCheckBoxListAdapter(context, R.layout.checkbox_list_item, items);
        listView.setAdapter(selectableAdapter);
        selectableAdapter.clearSelections();
        selectableAdapter.setFilterType(filterType);
        selectableAdapter.setPairFilter(pairFilter);
        // The filter is run only when something restricts the list; otherwise the adapter shows
        // every item as built.
        if (filterType != -1 || pairFilter != -1 || searchText().length() > 0) {
            selectableAdapter.getFilter().filter(searchText());
        }
    }

    /**
     * Returns the open list's box text, or "" when no list is open.
     */
    private static String searchText() {
        if (isUnsavedVisible) return searchUnsaved.getText().toString();
        if (isOrphanVisible) return searchOrphan.getText().toString();
        if (isAllRoutesVisible) return searchAll.getText().toString();
        return "";
    }

    /**
     * The listeners read selectableAdapter at click time. A tap on an unsaved route opens it in
     * SavePathActivity; on a server route it ticks the route; a long press opens the route menu.
     */
    private static void setUpOnClickListItem() {
        unsaved_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
                // The item is read from the adapter current at tap time, not from the one present
                // when the listener was set.
                openUnsavedRoute(selectableAdapter.getItem(position).id);
            }
        });
        AdapterView.OnItemClickListener tickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
                CheckBoxListItemWithVarFilterRoutes item = selectableAdapter.getItem(position);
                // A tap toggles the tick; viewSelectedRoutes and the select-all option read these
                // ticks.
                selectableAdapter.toggleSelection(item);
                Log.d("Adapter Clicked", "id = " + item.id + " position = " + position + " " + item.title);
            }
        };
        AdapterView.OnItemLongClickListener menuListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                showPopup(v, selectableAdapter.getItem(position));
                // Returning true consumes the long press, so the tap listener does not also toggle
                // the route.
                return true;
            }
        };
        orphan_list_view.setOnItemClickListener(tickListener);
        orphan_list_view.setOnItemLongClickListener(menuListener);
        all_list_view.setOnItemClickListener(tickListener);
        all_list_view.setOnItemLongClickListener(menuListener);
    }

    /**
     * SavePathActivity keeps its extras in static fields, so every mode flag is passed. A route
     * with status 1 is a server route re-shaped on the map: it is re-sent in route-edit mode.
     */
    private static void openUnsavedRoute(int tempId) {
        Intent intent = new Intent(context, SavePathActivity.class);
        intent.putExtra("tempSaveId", tempId);
        intent.putExtra("isEditMode", false);
        intent.putExtra("routeEditMode", false);
        intent.putExtra("isMapVisible", false);
        intent.putExtra("routeStatus", MainActivity.DB.getRouteStatus(tempId));
        // The local id is passed again as routeIdEdit next to tempSaveId, since SavePathActivity
        // keeps every extra.
        intent.putExtra("routeIdEdit", tempId);
        context.startActivity(intent);
    }

    public static void showPopup(View v, final CheckBoxListItemWithVarFilterRoutes item) {
        final PopupMenu popup = new PopupMenu(context, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                int i = menuItem.getItemId();
                // Viewing cables is handled before the access check, so every user type can do it.
                if (i == MENU_VIEW_CABLES) {
                    viewCables(item);
                    return true;
                }
                // Only userType 0 or 1 may change a route.
                if (LoginActivity.userType > 1) {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (i == R.id.editmenubtn) {
                    editItem(item.id);
                } else if (i == R.id.deletemenubtn) {
                    requestDetailsOfDeletingRoute(item.id);
                } else if (i == R.id.addclustermenubtn) {
                    addToCluster(item);
                } else if (i == MENU_REMOVE_FROM_CLUSTER) {
                    // The cluster id comes from the map filled when the list was parsed.
                    removeFromClusterRequest(item.id, clusterOfRoute.get(item.id), item.title);
                } else {
                    return false;
                }
                return true;
            }
        });
        // The inflated edit, delete and add-to-cluster entries come first, then the entries added
        // in code.
        popup.getMenuInflater().inflate(R.menu.action_route, popup.getMenu());
        popup.getMenu().add(Menu.NONE, MENU_VIEW_CABLES, Menu.NONE, R.string.route_view_cables);
        Integer clusterId = clusterOfRoute.get(item.id);
        // Remove-from-cluster is offered only in the all-routes list and only for a route whose
        // parsed cluster is above 0.
        if (isAllRoutesVisible && clusterId != null && clusterId > 0) {
            popup.getMenu().add(Menu.NONE, MENU_REMOVE_FROM_CLUSTER, Menu.NONE, R.string.route_remove_from_cluster);
        }
        popup.show();
    }

    private static void viewCables(CheckBoxListItemWithVarFilterRoutes item) {
        Intent intent = new Intent(context, ViewCablesUnderRoute.class);
        intent.putExtra("routeId", item.id);
        intent.putExtra("title", item.title);
        intent.putExtra("orgId", item.dataCode);
        intent.putExtra("orgName", item.dataString);
        intent.putExtra("isRouteFragmentVisible", true);
        context.startActivity(intent);
    }

    private static void editItem(int id) {
        Intent intent = new Intent(context, SavePathActivity.class);
        // Edit mode for a server route: isEditMode is true and routeEditMode false, unlike
        // openUnsavedRoute.
        intent.putExtra("isEditMode", true);
        intent.putExtra("routeEditMode", false);
        intent.putExtra("isMapVisible", false);
        intent.putExtra("routeIdEdit", id);
        context.startActivity(intent);
    }

    private static void addToCluster(CheckBoxListItemWithVarFilterRoutes item) {
        Intent intent = new Intent(context, AddToCluster.class);
        intent.putExtra("routeId", item.id);
        intent.putExtra("routeName", item.title);
        intent.putExtra("orgId", item.dataCode);
        intent.putExtra("orgName", item.dataString);
        context.startActivity(intent);
    }

    private static void removeFromClusterRequest(int id, int clusterId, String title) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // User and route names are Uri-encoded; the replaceAll below still catches spaces in the
        // other parts of the address.
        String url = MainActivity.ip + "RemoveRouteFromCluster?orgId=" + MainActivity.orgId + "&clusterId=" + clusterId + "&routeId=" + id
                + "&loginId=" + Uri.encode(LoginActivity.userName) + "&routeName=" + Uri.encode(title);
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        new RequestData(context).execute(url, "send", "removeRouteFromCluster");
    }

    public static void removeFromClusterResponse(String result) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        // Both "0" and an empty reply count as failure; any other reply is shown in the success
        // toast.
        if (result.matches("0") || result.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_remove_route), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.success) + " : " + result + " "
                    + context.getResources().getString(R.string.route_removed_from_cluster), Toast.LENGTH_LONG).show();
            // The open server list is reloaded so the route's cluster line and menu match the
            // server.
            reloadOpenList();
        }
    }

    private static void requestDetailsOfDeletingRoute(int routeId) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // The route's dependants are fetched first so the confirm dialog can show what the delete
        // removes with it.
        String url = MainActivity.ip + "GetRouteLoad?orgId=" + MainActivity.orgId + "&routeId=" + routeId;
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        new RequestData(context).execute(url, "send", "routeDetailsForDeletion");
    }

    /**
     * Reply of GetRouteLoad: cableCount#markerCount#incidentCount#routeId#routeName. The confirm
     * dialog tells what the delete takes with it.
     */
    public static void detailsOfDeletingRouteResponse(String result) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (result.matches("0") || result.isEmpty()) {
            if (result.matches("0")) {
                Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_connect_to_server), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                // For example "3#1#0#42#Main" gives 3 cables (plural, since above 1), 1 marker and
                // 0 incidents, both singular because only counts above 1 choose the plural
                // strings. A reply with fewer than five fields is logged and no dialog is shown.
                String[] stringArray = result.split("#");
                int cableCount = Integer.parseInt(stringArray[0]);
                int markerCount = Integer.parseInt(stringArray[1]);
                int incidentCount = Integer.parseInt(stringArray[2]);
                int routeId = Integer.parseInt(stringArray[3]);
                // Kept in a static field so deleteRoute can send the name once the user confirms.
                deletingRouteName = stringArray[4];
                String cablesString = " " + context.getResources().getString(R.string.cable) + ", ";
                String markersString = " " + context.getResources().getString(R.string.location_marker_and) + " ";
                String incidentsString = " " + context.getResources().getString(R.string.incident) + ".";
                if (cableCount > 1) {
                    cablesString = " " + context.getResources().getString(R.string.cables) + ", ";
                }
                if (markerCount > 1) {
                    markersString = " " + context.getResources().getString(R.string.location_markers_and) + " ";
                }
                if (incidentCount > 1) {
                    incidentsString = " " + context.getResources().getString(R.string.incidents) + ".";
                }
                confirmDeleteBox(routeId, context.getResources().getString(R.string.do_you_really_want_to_delete_route) + " : " + deletingRouteName
                        + "?\n" + context.getResources().getString(R.string.this_will_also_delete) + " " + cableCount + cablesString
                        + markerCount + markersString + incidentCount + incidentsString);
            } catch (IndexOutOfBoundsException e) {
                Log.e("Route", e.toString());
            }
        }
    }

    /**
     * Yes sends the delete for id; No only closes the dialog.
     */
    public static void confirmDeleteBox(final int id, String message) {
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.confirm_delete))
                .setMessage(message)
                .setIcon(R.drawable.ic_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteRoute(id);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private static void deleteRoute(int routeId) {
        // Stored before the request so routeDeletedResponse can clear this route's cache after
        // success.
        deletingRouteId = routeId;
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String url = MainActivity.ip + "RemoveRoutes?orgId=" + MainActivity.orgId + "&routeId=" + routeId + "&loginId=" + Uri.encode(LoginActivity.userName)
                + "&routeName=" + Uri.encode(deletingRouteName);
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        new RequestData(context).execute(url, "send", "deleteRoute");
    }

    public static void routeDeletedResponse(String result) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (result.matches("0") || result.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_LONG).show();
            // Cached data for the deleted route is removed before the list is reloaded.
            MainActivity.deleteCacheForRoute(deletingRouteId);
            reloadOpenList();
        }
    }

    /**
     * Only server lists are reloaded; the unsaved list reloads on heading taps and in onResume.
     */
    private static void reloadOpenList() {
        if (isAllRoutesVisible) {
            loadAllRoutes();
        }
        if (isOrphanVisible) {
            loadOrphanRoutes();
        }
    }

    /**
     * Options menu (built by MainActivity): shows the ticked routes of the open list on the map.
     * The unfiltered list is walked, so ticked routes hidden by a search are included.
     */
    public static void viewSelectedRoutes() {
        // Stays null when nothing is ticked, which selects the toast below. Ticked ids 4 and 9
        // give "4,9".
        String checkedRouteIds = null;
        if (selectableAdapter != null && (isOrphanVisible || isAllRoutesVisible)) {
            // Selection positions index the unfiltered items, so the loop runs over the original
            // count and reads original items.
            int count = selectableAdapter.getOriginalCount();
            SparseBooleanArray selected = selectableAdapter.getSelectedIds();
            for (int i = 0; i < count; i++) {
                if (selected.get(i)) {
                    int id = selectableAdapter.getOriginalItem(i).id;
                    checkedRouteIds = checkedRouteIds == null ? Integer.toString(id) : checkedRouteIds + "," + id;
                }
            }
        }
        if (checkedRouteIds != null) {
            MainActivity.viewMultipleRoutes(checkedRouteIds);
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.no_items_selected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Options menu: ticks every route of the open list, the next call unticks them.
     */
    public static void toggleSelectAll() {
        // Not offered for the unsaved list or an empty one.
        if (selectableAdapter != null && !selectableAdapter.isEmpty() && !isUnsavedVisible) {
            selectableAdapter.setFullSelection(isSelectAll);
            // Flips after each call, so the calls alternate between tick all (true) and untick all
            // (false).
            isSelectAll = !isSelectAll;
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.no_items_selected), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Options menu: the use filter (internet / TV) of the open list.
     */
    public static void showFilterPopup(View v) {
        PopupMenu popup = new PopupMenu(context, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int i = item.getItemId();
                if (i == R.id.filter_all) {
                    // The use type is set to -1 (all), 1 (internet) or 2 (TV); the current fibre
                    // filter is passed back unchanged.
                    changeFiltering(-1, pairFilter);
                } else if (i == R.id.route_filter_internet) {
                    changeFiltering(1, pairFilter);
                } else if (i == R.id.route_filter_tv) {
                    changeFiltering(2, pairFilter);
                } else {
                    return false;
                }
                return true;
            }
        });
        popup.getMenuInflater().inflate(R.menu.route_filter_menu, popup.getMenu());
        popup.show();
    }

    /**
     * Options menu: the fibre-count filter, one entry per cable size found in the loaded routes
     * (item id 0 = all). A fibre-count filter replaces the use filter in the adapter.
     */
    public static void showPairFilterPopup(View v) {
        PopupMenu popup = new PopupMenu(context, v);
        // Every entry has order 100, so they appear in insertion order: All, then fibre sizes
        // ascending. A menu item id is its fibre count, and pairsInList holds only counts above 0,
        // so 0 is free for All.
        popup.getMenu().add(Menu.NONE, 0, 100, context.getResources().getString(R.string.all));
        for (int pairs : pairsInList) {
            popup.getMenu().add(Menu.NONE, pairs, 100, pairs + " " + context.getResources().getString(R.string.route_fibres));
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Keeps the use type and maps All (id 0) to -1.
                changeFiltering(filterType, item.getItemId() == 0 ? -1 : item.getItemId());
                return true;
            }
        });
        popup.show();
    }

    private static void changeFiltering(int type, int pairs) {
        filterType = type;
        pairFilter = pairs;
        if (selectableAdapter != null) {
            selectableAdapter.setFilterType(filterType);
            selectableAdapter.setPairFilter(pairFilter);
            // The adapter is refiltered with the open list's current search text; the menu is
            // rebuilt afterwards so MainActivity's filter icons follow.
            selectableAdapter.getFilter().filter(searchText());
        }
        activity.invalidateOptionsMenu();
    }

    private static void showEmptyFooter(ListView listView) {
        emptylist(listView);
        // emptylist has just removed any footer, so a single footer is added; it is added as not
        // selectable.
        if (listView.getFooterViewsCount() < 1) {
            // Each list keeps its own footer in its tag, so emptylist removes the right one.
            FrameLayout footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
            listView.addFooterView(footerLayout, null, false);
            listView.setTag(footerLayout);
            // The adapter is set again after the footer is added, so the list shows the footer
            // around an empty adapter.
            selectableAdapter = new CustomRouteCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItemWithVarFilterRoutes[0]);
            listView.setAdapter(selectableAdapter);
        }
    }

    private static void emptylist(ListView listView) {
        // A fresh list starts with select-all armed to tick.
        isSelectAll = true;
        if (selectableAdapter != null) {
            // Ticks are cleared on the outgoing adapter before it is replaced.
            selectableAdapter.clearSelections();
        }
        selectableAdapter = new CustomRouteCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItemWithVarFilterRoutes[0]);
        listView.setAdapter(selectableAdapter);
        if (listView.getFooterViewsCount() > 0) {
            // The footer is found through the list's tag, set in showEmptyFooter.
            listView.removeFooterView((View) listView.getTag());
        }
    }
}
