/*
 * Shows the organisation's clusters so the user can add one route to one of them. onCreate copies
 * the route and organisation from the intent extras into static fields and calls
 * requestAllClusters. allClustersResponse fills the list from the reply, or shows an empty footer
 * when the reply is "0". Tapping a row opens a confirmation dialog, and OK sends the add request.
 * addRouteToClusterResponse then reloads the visible Route lists and closes the screen. Every
 * method is static and works through the shared context, activity and list view fields, so
 * onCreate must have run before any of them is called.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Route;

public class AddToCluster extends AppCompatActivity {
    /**
     * These are static, so an extra missing from a later launch leaves the value from the previous
     * launch in place.
     */
    static int orgId, routeId;
    /**
     * orgName starts as an empty string, but routeName stays null until an intent supplies it.
     */
    static String orgName="", routeName;
    static Context context;
    static Activity activity;
    public static ListView clusters_list_view;
    static CheckBoxListItem[] clusterItems;
    static FrameLayout footerLayout;
    public static CustomCheckBoxListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_cluster);

        context = this;
        activity = this;


        // The extras bundle is used without a null check, so the activity has to be started with
        // an intent that carries extras.
        Bundle data = getIntent().getExtras();
        if (data.containsKey("routeName")){
            routeName = data.getString("routeName");
        }
        if (data.containsKey("routeId")){
            routeId = data.getInt("routeId");
        }
        if (data.containsKey("orgId")){
            orgId = data.getInt("orgId");
        }
        if (data.containsKey("orgName")){
            orgName = data.getString("orgName");
        }


        // getSupportActionBar() can return null when the theme has no action bar, and the catch
        // keeps that from ending onCreate.
        try {
            getSupportActionBar().setTitle(context.getResources().getString(R.string.select_a_cluster));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.clustersicon);
        }catch (NullPointerException ne){
            ne.printStackTrace();
        }


        // This must be assigned before requestAllClusters, because the response handlers write
        // into this list view.
        clusters_list_view = findViewById(R.id.cluster_list_view1);

        requestAllClusters();
    }



    public static void requestAllClusters(){
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // With orgId 7 this gives "GetAllClusters?orgId=7", which is then prefixed with the server
        // base held in MainActivity.ip.
        String urlString = "GetAllClusters?orgId="+orgId+"";
        urlString = MainActivity.ip+urlString;

        Log.d("api_req", urlString);

        RequestData requestData = new RequestData(context);
        // RequestData gets the URL, the mode "receive" and a tag that names this request.
        String[] params = {urlString, "receive", "allClustersAddToCluster"};
        requestData.execute(params);
    }

    public static void allClustersResponse(String response){
        // Clearing first removes stale rows and any earlier footer, whichever branch follows.
        emptylist();
        MainActivity.loadingPopup.dismissLoadingPopup();

        // String.matches needs the whole string to match, so only the exact reply "0" counts as no
        // clusters and "10" does not. An empty reply is treated as a load failure.
        if (!response.matches("0") && !response.isEmpty()){
            SplitRawData splitData = new SplitRawData();
            CheckBoxListItem[] list = splitData.splitCheckBoxItemCluster(response, context);
            populateClusterlist(list);
        }else if (response.matches("0")){
            showEmptyFooter();
        }else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null list leaves the empty adapter set by emptylist in place.
     */
    public static void populateClusterlist(CheckBoxListItem[] list){
        if (list != null) {
            clusterItems = list;
            adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, clusterItems);
            // The listener reads the static adapter when a row is tapped, so it always resolves
            // positions against the newest list.
            setUpOnClickListItem();
            clusters_list_view.setAdapter(adapter);

            if (adapter != null) {
                // New items start with no checkboxes ticked.
                adapter.clearSelections();
                adapter.notifyDataSetChanged();
            }
        }
    }

    private static void setUpOnClickListItem(){
        clusters_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));

                // The position maps straight to an item because emptylist already removed any
                // footer before the list was filled.
                CheckBoxListItem item = adapter.getItem(position);
                int clusterId = item.id;
                String clusterName = item.title;

                confirmAddToCluster(routeId, clusterId, routeName, clusterName);
            }
        });
    }

    /**
     * The parameters shadow the static fields of the same names, so the dialog uses the values
     * captured on the tap.
     */
    public static void confirmAddToCluster(int routeId, int clusterId, String routeName, String clusterName){
        String msg = context.getResources().getString(R.string.route) + " : " + routeName + "\n"+
                context.getResources().getString(R.string.cluster) + " : " + clusterName + "\n\n"+
                context.getResources().getString(R.string.add_route_to_cluster);

        AlertDialog.Builder alert = new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.add))
                .setMessage(msg)
                .setIcon(R.drawable.orphanroutes)

                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A routeId of 0 means no route came in the extras. OK then only closes
                        // the dialog.
                        if (routeId != 0) {
                            addRouteToClusterRequest(clusterId);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        alert.show();
    }

    private static void addRouteToClusterRequest(int clusterId){
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // With orgId 3, clusterId 12 and routeId 45 the path is
        // "SetRouteToCluster?orgId=3&clusterId=12&routId=(45)&loginId=…", with the route id in
        // parentheses and the user name passed through Uri.encode.
        String urlString = "SetRouteToCluster?orgId="+orgId+"&clusterId="+clusterId+"&routId=("+routeId+")&loginId="+Uri.encode(LoginActivity.userName);
        urlString = MainActivity.ip+urlString;
        // Uri.encode already escapes spaces in the user name, so this only affects spaces
        // elsewhere in the URL.
        urlString = urlString.replaceAll(" ", "%20");

        Log.d("api_req", urlString);

        RequestData requestData = new RequestData(context);
        String[] params = {urlString, "send", "AddToClusterRoute"};
        requestData.execute(params);
    }

    /**
     * Any reply other than "0" or empty counts as success, and its text is shown at the start of
     * the success toast.
     */
    public static void addRouteToClusterResponse(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (!response.matches("0") && !response.isEmpty()){
            Toast.makeText(context, response+" "+context.getResources().getString(R.string.route_added_successfully), Toast.LENGTH_SHORT).show();
            // Only the Route lists currently on screen are reloaded, so they show the route's new
            // cluster.
            if (Route.isAllRoutesVisible) {
                Route.loadAllRoutes();
            }
            if (Route.isOrphanVisible) {
                Route.loadOrphanRoutes();
            }
            activity.finish();
        }else {
            Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The footer is added at most once, guarded by the footer count.
     */
    private static void showEmptyFooter(){
        emptylist();

        if (clusters_list_view.getFooterViewsCount() < 1) {
            footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);

            // Passing false for isSelectable keeps the empty-message footer from reacting to taps.
            clusters_list_view.addFooterView(footerLayout,null,false);

            // The adapter is reset after adding the footer so the list view shows it under zero
            // rows.
            adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItem[0]);
            clusters_list_view.setAdapter(adapter);
        }
    }

    /**
     * Both allClustersResponse and showEmptyFooter call this to reset the list to no rows and no
     * footer.
     */
    private static void emptylist(){
        adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItem[0]);
        clusters_list_view.setAdapter(adapter);
        adapter.clearSelections();

        if (clusters_list_view.getFooterViewsCount() > 0){
            if (footerLayout != null) {
                // Only the footer this class inflated is removed.
                clusters_list_view.removeFooterView(footerLayout);
            }
        }
    }
}
