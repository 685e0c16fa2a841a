/*
 * Lists the routes that belong to one cluster as a checkable, searchable list. From that list the
 * user can remove a route from the cluster, open a route for editing, add routes, or show the
 * checked routes on the map. onCreate copies the cluster and organisation extras into static
 * fields and calls requestAllRoutes. The raw server reply then reaches the static response method,
 * which clears the list and shows an empty footer, an error toast or the parsed items. The
 * context, activity, list view and adapter are static, so these static entry points act on
 * whichever instance last ran onCreate.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Clusters;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

public class ShowRoutesUnderCluster extends AppCompatActivity {

    static  FrameLayout headerLayout;
    static  FrameLayout footerLayout;
    static CheckBoxListItem[] routeItems;
    static  EditText listSearch;
    private static ListView route_list_view;
    static CustomCheckBoxListAdapter adapter;
    /**
     * Static, and assigned only when the matching extra is present, so a launch without one of
     * these keys keeps the value from the previous launch.
     */
    static int clusterId,orgId;
    static String orgName = "";
    static Context context;
    static Activity activity;
    String title = "Title";
    /**
     * Comma-separated ids of the checked routes, or null when none is checked. It is a field
     * because the delayed runnable in viewSelectedRoutes reads it after the loop has reassigned
     * it.
     */
    String checkedRouteIds;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.left_transition_anim, android.R.anim.fade_out);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_routes_under_cluster);
        context = this;
        activity = this;

        // Every extra is optional; a missing key leaves the current value in place.
        Bundle b = getIntent().getExtras();
        if (b.containsKey("title"))
            title = b.getString("title");
        if (b.containsKey("clusterId"))
            clusterId = b.getInt("clusterId");
        if (b.containsKey("orgId"))
            orgId = b.getInt("orgId");
        if (b.containsKey("orgName"))
            orgName = b.getString("orgName");

        // getSupportActionBar returns null when the theme has no action bar; the catch lets the
        // screen load without a title.
        try {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.clustersicon);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        route_list_view = (ListView) findViewById(R.id.route_list_view);
        route_list_view.setLongClickable(true);
        // Starts the first load; the list is filled only when the reply arrives.
        requestAllRoutes();
    }
    /**on Click(short press) of list items toggles selection,
     * long press opens the popup menu*/

    private static void setUpOnClickRouteItem(){

        // Called again on every populateRoutelist. The setters replace the previous listeners, so
        // handlers do not pile up.
        route_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Animation animation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.list_item_animation);
                view.startAnimation(animation);
                // The search header sits at list position 0, so the adapter index is position-1.
                // For example, tapping the first route gives position 1 and item 0. The header was
                // added as not selectable, so taps on it do not arrive here.
                CheckBoxListItem currentItem = adapter.getItem(position-1);
                adapter.toggleSelection(currentItem);
                String title = currentItem.title;
                int id_ = currentItem.id;
                Log.d("Adapter Clicked", "id = "+id+" position = "+position+" "+title+" "+currentItem.description);
            }
        });

        route_list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // Position 0 is the search header, which has no item behind it.
                if (position > 0) {
                    CheckBoxListItem item = adapter.getItem(position-1);
                    Log.v("long clicked", "pos: " + position);
                    showPopup(view,arg0,item);
                }
                // Returning true consumes the long press, so no short click is also delivered for
                // it.
                return true;
            }
        });

    }
    /**
     * Builds a fresh popup on each long press, with the pressed item captured for the click
     * listener.
     */
    public static void showPopup(View v,AdapterView<?> arg0, final CheckBoxListItem item) {
        final PopupMenu popup = new PopupMenu(context, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item1) {
                final CheckBoxListItem x_item = item;
                int i = item1.getItemId();
                if (i == R.id.editmenubtn) {//edit
                    // Only user types 0 and below or 1 may edit or remove; every other value gets
                    // the access-denied toast.
                    if (LoginActivity.userType <= 1) {
                        editItem(item.id);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }  else if (i == R.id.deletemenubtn) {//remove from cluster
                    if (LoginActivity.userType <= 1) {
                        deleteItem(item.id, item.title);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.action_route, popup.getMenu());
        // The menu resource is shared. Here the delete entry is retitled as a removal, and the
        // add-to-cluster entry is hidden because the route is already in this cluster.
        MenuItem deleteBtn = popup.getMenu().findItem(R.id.deletemenubtn);
        deleteBtn.setTitle(context.getResources().getString(R.string.remove));
        MenuItem addBtn = popup.getMenu().findItem(R.id.addclustermenubtn);
        addBtn.setVisible(false);
        popup.show();
    }
    private static void viewCableActivity(int routeId,String routeName) {
        Intent intent = new Intent(context, ViewCablesUnderRoute.class);
        intent.putExtra("routeId", routeId);
        intent.putExtra("title", routeName);
        intent.putExtra("orgId", orgId);
        intent.putExtra("orgName", orgName);
        // Passes the organisation taken from this screen's extras, plus a flag marking that the
        // cable view was opened from a cluster's route list.
        intent.putExtra("isClusterRoutesVisible", true);
        context.startActivity(intent);
    }
    private static void editItem(long id) {

        Intent intent = new Intent(context, SavePathActivity.class);
        intent.putExtra("isEditMode", true);
        intent.putExtra("routeEditMode",false);
        // The long id is narrowed to int for the extra. isEditMode true with routeEditMode false
        // is the flag pair sent for this edit.
        intent.putExtra("routeIdEdit",((int)id));
        context.startActivity(intent);

    }

    private static void deleteItem(long id, final String title) {
        // Removal only detaches the route from this cluster through the server call below.
        removeFromClusterRequest(id,title);
    }

    private static void removeFromClusterRequest(long id, final String title){

        // Shown here and dismissed in removeFromClusterResponse.
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // The route title goes into the query text, percent-encoded so that reserved characters
        // stay part of the value.
        String query = "RemoveRouteFromCluster?orgId=" + MainActivity.orgId+"&clusterId="+clusterId+"&routeId="+id+"&loginId="+ android.net.Uri.encode(LoginActivity.userName)+"&routeName="+android.net.Uri.encode(title);
        String url = MainActivity.ip + query;
        // Turns any literal space still left in the assembled URL into %20. The encoded user name
        // and title contain none.
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);

        RequestData requestData = new RequestData(context);
        requestData.execute(url, "send", "removeFromCluster");

    }

   /**
    * Static so that removeFromClusterResponse can reload the list. The query uses
    * MainActivity.orgId, not this screen's orgId field.
    */
   public static void requestAllRoutes(){
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String query = "GetAllRoutes?orgId=" + MainActivity.orgId+"&clusterId="+clusterId;
        String url = MainActivity.ip + query;
        Log.d("api_req", url);

        RequestData requestData = new RequestData(context);
        requestData.execute(url, "receive", "allroutes");
    }
    public static void response(String result){

        // Clearing first means every outcome starts from a blank list that has the search header
        // and no empty footer.
        emptylist();
        MainActivity.loadingPopup.dismissLoadingPopup();
        //Response handler if no data or error
        if (result.matches("0") || result.isEmpty()) {
            if (result.matches("0")) {
                //zero data from db
                showEmptyFooter();
            } else {
                //error retrieving data
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
            }
        } else {
            //Response handler for success
            if (result.length() > 0) {
                SplitRawData splitRawData = new SplitRawData();
                // Parsed into a local array; populateRoutelist stores it in the static field.
                CheckBoxListItem[] routeItems = splitRawData.splitRoutesInClusterCheckBoxItem(result,context);

                populateRoutelist(routeItems);
            }
        }
    }
    public static void removeFromClusterResponse(String result){
        MainActivity.loadingPopup.dismissLoadingPopup();
        // A reply of "0" or an empty reply counts as failure. Any other reply is shown inside the
        // success toast.
        if (result.matches("0") || result.isEmpty()) {
            Toast.makeText(context,context.getResources().getString(R.string.failed_to_remove_route), Toast.LENGTH_LONG).show();
        } else {
            //Response handler for success
            Toast.makeText(context, context.getResources().getString(R.string.success)+" : "+result+" "+context.getResources().getString(R.string.route_removed_from_cluster), Toast.LENGTH_LONG).show();
            // Reloads both this list and the cluster list, since the cluster has lost a route.
            requestAllRoutes();
            Clusters.requestAllClusters();
        }

    }

    public static void populateRoutelist(CheckBoxListItem[] routeItems_){
        // Each call gets a new adapter. Listeners are reattached and selections cleared, so no
        // check survives from an earlier list.
        routeItems = routeItems_;
        adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, routeItems);
        setUpOnClickRouteItem();
        route_list_view.setAdapter(adapter);
        adapter.clearSelections();

    }
    /**
     * Requests route details for display in viewmode*/
    private static void requestDetailsOfSelectedRoute(int routeId) {

        // Opens the loading popup, which routeDetailsResponse_cluster dismisses.
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String query = "GetRouteDetails?orgId=" + MainActivity.orgId + "&routeId=" + routeId;
        String url = MainActivity.ip + query;
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);

        RequestData requestData = new RequestData(context);
        requestData.execute(url, "receive", "clusterRouteDetails");

    }
    public static void close(){
        // Finishes whichever activity last ran onCreate.
        activity.finish();
    }
    public static void routeDetailsResponse_cluster(final String result){

        MainActivity.loadingPopup.dismissLoadingPopup();

        //Response handler if no data or error
        if (result.matches("0") || result.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        } else {
            //Response handler for success
            Intent intent = new Intent(context, MainActivity.class);
            // The raw route data travels to MainActivity both as the showRoute extra and through
            // the delayed draw below.
            intent.putExtra("showRoute", result);
            // Both steps are queued on this thread's Handler before startActivity. After 100 ms
            // MainActivity switches to view 1. About 400 ms later the route is drawn and this
            // screen finishes, roughly 500 ms after the reply.
            final Handler handler = new Handler();
            final Runnable r1 = new Runnable() {
                @Override
                public void run() {
                    MainActivity.displayView(1);
                    final Handler handler1 = new Handler();
                    final Runnable r2 = new Runnable() {
                        @Override
                        public void run() {
                            FragmentHome.drawRouteInViewMode(result);
                            activity.finish();
                        }
                    };
                    handler1.postDelayed(r2, 400);

                }
            };
            handler.postDelayed(r1, 100);

            context.startActivity(intent);
        }
    }
    public void viewSelectedRoutes(){
        // Counts over the unfiltered list, so routes hidden by the search text still count if
        // checked.
        int count = adapter.getOriginalCount();//get count of original list(not filtered)
        checkedRouteIds = null;
        SparseBooleanArray arraybool = adapter.getSelectedIds();//get ids from adapter and status
        Log.d("sba",arraybool.size()+" size"+count);

        for (int i = 0; i < count; i++) {
            final CheckBoxListItem item = adapter.getOriginalItem(i);

            // The selection flag is read with the same index i used for the original list.
            final boolean isChecked = arraybool.get(i);

            Log.d("CheckboxListItem", isChecked + " Title " + item.title);

            // Builds the id string in list order. For example, checked items with ids 7 and 12
            // give "7,12". With nothing checked the value stays null.
            if (isChecked) {
                if (checkedRouteIds != null) {//not the first id, add separator ","

                    checkedRouteIds += ("," + item.id);

                } else {//first id
                    checkedRouteIds = (Integer.toString(item.id));
                }
            }
        }
        Intent intent = new Intent(context, MainActivity.class);
        final Handler handler = new Handler();
        // Same timed sequence as routeDetailsResponse_cluster: switch view after 100 ms, then show
        // the routes 400 ms later and finish.
        final Runnable r1 = new Runnable() {
            @Override
            public void run() {
                MainActivity.displayView(1);
                final Handler handler1 = new Handler();
                final Runnable r2 = new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.viewMultipleRoutes(checkedRouteIds);
                        activity.invalidateOptionsMenu();
                        activity.finish();
                    }
                };
                handler1.postDelayed(r2, 400);

            }
        };
        handler.postDelayed(r1, 100);
        context.startActivity(intent);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_routes_undercluster, menu);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.addItem) {

            // Adding routes follows the same user-type gate as edit and remove. The cluster and
            // organisation are passed on to the add screen.
            if (LoginActivity.userType <= 1) {
                Intent intent = new Intent(ShowRoutesUnderCluster.this,AddRouteToCluster.class);
                intent.putExtra("title",title);
                intent.putExtra("clusterId",clusterId);
                intent.putExtra("orgId", orgId);
                intent.putExtra("orgName", orgName);
                startActivity(intent);
            } else {
                Toast.makeText(context, getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
            }
            return true;
        }else if (id == R.id.menu_showclusteronmap) {
            // Shows every checked route on the map.
            viewSelectedRoutes();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
/**
 * Adding search bar to list as header*/

    private static void showSearchHeader(){
        //header
        int headerTotal;
        // emptylist calls this on every response; the count check adds the header only once.
        headerTotal = route_list_view.getHeaderViewsCount();
        if ( headerTotal < 1) {

            headerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_search, null);
            // Added as not selectable, so the header takes no item clicks. It is why item
            // positions are shifted by one.
            route_list_view.addHeaderView(headerLayout, null, false);
            listSearch = (EditText) headerLayout.findViewById(R.id.list_search);
            listSearch.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // Refilters the current adapter after each text change.
                    adapter.getFilter().filter(s);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
        }
    }
    private static void showEmptyFooter() {

        // Resets the list again, then adds the empty footer only if none is attached.
        emptylist();
        int footerTotal;
        footerTotal = route_list_view.getFooterViewsCount();
        if (footerTotal < 1) {
            //empty footer
            footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
            route_list_view.addFooterView(footerLayout, null, false);

            // The adapter is set again after addFooterView so the list view takes in the new
            // footer.
            adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItem[0]);
            route_list_view.setAdapter(adapter);

        }

    }
    private static void emptylist(){
        //clear list view
        showSearchHeader();
        // An empty adapter clears the rows. Selections are cleared so nothing stays checked.
        adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItem[0]);
        route_list_view.setAdapter(adapter);
        adapter.clearSelections();

        int footerTotal;
        footerTotal = route_list_view.getFooterViewsCount();
        // Removes only the footer stored in footerLayout, and only when one is attached.
        if (footerTotal > 0 && footerLayout != null) {
            route_list_view.removeFooterView(footerLayout);
        }
    }
}
