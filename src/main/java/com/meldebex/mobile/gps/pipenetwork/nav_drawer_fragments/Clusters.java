/*
 * Lists an organisation's clusters in a checkbox ListView and handles the actions on them: view
 * the routes or junctions under a cluster, edit it, delete it, and show the routes of several
 * selected clusters together. The fields are static and shared by all the helpers, so onCreateView
 * must run first to set context, activity and the list view. requestAllClusters fetches the list
 * with Volley, and allClustersResponse rebuilds the adapter from the reply. Deletes and route-code
 * lookups go through RequestData with a method name and topic, and response, getRouteidResponse
 * and deleteClustersAndRouteResponse each act on one kind of server reply.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.meldebex.mobile.gps.pipenetwork.AddClustersActivity;
import com.meldebex.mobile.gps.pipenetwork.CheckBoxListItemWithVariable;
import com.meldebex.mobile.gps.pipenetwork.CustomCheckBoxListAdapterWithVariable;
import com.meldebex.mobile.gps.pipenetwork.LoginActivity;
import com.meldebex.mobile.gps.pipenetwork.MainActivity;
import com.meldebex.mobile.gps.pipenetwork.R;
import com.meldebex.mobile.gps.pipenetwork.RequestData;
import com.meldebex.mobile.gps.pipenetwork.ShowJunctionsUnderCluster;
import com.meldebex.mobile.gps.pipenetwork.ShowRoutesUnderCluster;
import com.meldebex.mobile.gps.pipenetwork.SplitRawData;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;

import java.util.GregorianCalendar;

public class Clusters extends Fragment{
    /**
     * Set in onCreateView and used by every static helper for toasts, dialogs, intents and
     * requests.
     */
    static Context context;
    static Activity activity;
    public static ListView clusters_list_view;
    public static CustomCheckBoxListAdapterWithVariable adapter;
    static FrameLayout headerLayout,footerLayout;
    static EditText listSearch;
    /**
     * The last non-null array given to populateClusterlist.
     */
    static CheckBoxListItemWithVariable[] clusterItems;
    /**
     * Route codes gathered across the per-cluster replies, joined with "#" until every reply has
     * arrived.
     */
    static String routeidString;
    /**
     * Title and id of the cluster last clicked or long-clicked; the popup actions and
     * deleteRoutesAndClusterRequest read these rather than taking them as arguments.
     */
    static String itemTitle = "";
    static int cluster_id;
    /**
     * req_count is the number of route-code requests sent and rec_count the number of replies
     * counted so far; the combined route view opens only when they are equal.
     */
    static int rec_count ,req_count;
    /**
     * What the next toggleSelectAll does: true selects every item, false clears them.
     */
    static boolean isSelectAll;
    /**
     * Comma-separated ids of the checked clusters, rebuilt on each viewSelectedClusters call; null
     * when none is checked.
     */
    static String checkedClusterIds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The statics must be set before requestAllClusters, which shows the loading popup on
        // activity and later builds adapters with context.
        context = getActivity();
        activity = getActivity();
        // A new view starts with nothing selected, so the first select-all must select.
        isSelectAll = true;
        View v = inflater.inflate(R.layout.fragment_clusters, container, false);
        checkAndShowAds(v);
        clusters_list_view = (ListView)v.findViewById(R.id.cluster_list_view);
        clusters_list_view.setLongClickable(true);
        requestAllClusters();
        return v;
    }

    private static void setUpOnClickListItem() {
        clusters_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                v.startAnimation(AnimationUtils.loadAnimation(context,R.anim.list_item_animation));
                // Position 0 is the search header added by showSearchHeader, so the adapter index
                // is one less than the list position.
                CheckBoxListItemWithVariable item = adapter.getItem(position-1);
                adapter.toggleSelection(item);
                cluster_id = item.id;
                itemTitle = item.title;
                String des = item.description;
                Log.d("Adapter Clicked","id = "+cluster_id+" position = "+position+" "+itemTitle+" "+ des);

            }
        });

        clusters_list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Skips position 0, the search header, which has no adapter item.
                if(position>0) {
                    CheckBoxListItemWithVariable item = adapter.getItem(position-1);
                    cluster_id = item.id;
                    itemTitle = item.title;
                    int dataCode = item.dataCode;
                    String dataString = item.dataString;
                    Log.v("long clicked", "pos: " + position + " ID:" + cluster_id);
                    // The item's dataCode and dataString are passed as orgId and orgName and end
                    // up as intent extras for the route and junction screens.
                    showPopup(view, position - 1, parent, item, dataCode, dataString);
                }
                return true;
            }
        });
    }

    /**
     * position and parent are not read here; the view actions use the static itemTitle and
     * cluster_id that the long-click set just before calling this.
     */
    public static void showPopup(View v, final int position, final AdapterView<?> parent, final CheckBoxListItemWithVariable item, final int orgId, final String orgName) {
        PopupMenu popup = new PopupMenu(context, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.viewbtn:
                        goToPopulateWithRoutes(itemTitle, cluster_id, orgId, orgName);
                        return true;
                    case R.id.viewJunctionsBtn:
                        goToPopulateWithJunctions(itemTitle, cluster_id, orgId, orgName);
                        return true;
                    case R.id.editmenubtn:
                        // Edit and delete are offered only when userType is 0 or 1; higher values
                        // get an access-denied toast.
                        if (LoginActivity.userType <= 1) {
                            editItem(item);
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    case R.id.deletemenubtn:
                        if (LoginActivity.userType <= 1) {
                            deleteItem(item);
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
        inflater.inflate(R.menu.actions_clusters, popup.getMenu());
        popup.show();
    }

    private static void editItem(CheckBoxListItemWithVariable item) {
        int id  = item.id;
        String code = item.code;
        String title = item.title;
        String desc = item.description;
        Log.d("Editing item",item.title+" "+item.description);
        Intent toAddClusterIntent = new Intent(context, AddClustersActivity.class);
        toAddClusterIntent.putExtra("isEditMode",true);
        toAddClusterIntent.putExtra("clusterId",id);
        toAddClusterIntent.putExtra("clusterCode",code);
        toAddClusterIntent.putExtra("clusterName",title);
        toAddClusterIntent.putExtra("clusterDes",desc);
        context.startActivity(toAddClusterIntent);
    }

    private static void deleteItem(CheckBoxListItemWithVariable item) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // Only loginId and clusterName go through Uri.encode; replaceAll below turns any spaces
        // left in the rest of the URL into %20.
        String cluster_params= "RemoveClusters1?orgId="+MainActivity.orgId+
                "&clusterId="+item.id+
                "&userId="+ LoginActivity.userId+
                "&sessionId="+LoginActivity.sessionId+
                "&loginId="+Uri.encode(LoginActivity.userName)+
                "&clusterName="+Uri.encode(item.title);
        String api_req = (MainActivity.ip+cluster_params);
        api_req = api_req.replaceAll(" ", "%20");
        String methodName ="send";
        String topic = "deleteCluster";
        // "send" with topic "deleteCluster" is the request whose reply response() is written to
        // interpret.
        new RequestData(context).execute(api_req,methodName,topic);

    }

    private static void goToPopulateWithRoutes(String title, int id,int orgId,String orgName) {
        Intent populateWithIntent = new Intent(context,ShowRoutesUnderCluster.class);
        populateWithIntent.putExtra("title",title);
        populateWithIntent.putExtra("clusterId",id);
        populateWithIntent.putExtra("orgId",orgId);
        populateWithIntent.putExtra("orgName",orgName);
        context.startActivity(populateWithIntent);
    }
    private static void goToPopulateWithJunctions(String title, int id,int orgId,String orgName) {
        Intent populateWithIntent = new Intent(context,ShowJunctionsUnderCluster.class);
        populateWithIntent.putExtra("title",title);
        populateWithIntent.putExtra("clusterId",id);
        populateWithIntent.putExtra("orgId",orgId);
        populateWithIntent.putExtra("orgName",orgName);
        context.startActivity(populateWithIntent);
    }

    public static void requestAllClusters(){
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String api_request;
        String cluster_params = "GetAllClusters?orgId="+ MainActivity.orgId;
        api_request = MainActivity.ip +cluster_params;
        Log.d("api_req",api_request);
        // Both the success and the error listener end in allClustersResponse, so the loading popup
        // opened above is dismissed either way; an error is passed on as an empty string.
        StringRequest strReq = new StringRequest(Request.Method.GET,
                api_request, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                allClustersResponse(("load Clusters"), response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Result", "Error: " + error.getMessage());
                allClustersResponse(("load Clusters"), "");
            }
        });
        AppController.getInstance().addToRequestQueue(strReq, "api_req");
    }

    /**
     * Reads a delete reply: "" means no connection, "0" an authentication failure, "-1" a
     * completed delete, so the list is reloaded. Any other value is taken as the number of routes
     * in the cluster, shown in the warning. For example a reply of "3" gives the
     * deleting-this-cluster-will-delete text, then 3, then the routes text. Only userType 0 may go
     * on to delete the cluster with its routes; userType 1 gets access denied here.
     */
    public static void response(String topic, String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if(response.isEmpty()) {
            Toast.makeText(context,context.getResources().getString(R.string.unable_to_connect_to_server), Toast.LENGTH_LONG).show();
        }
        else if(response.equals("0")) {
            notifyAlert(context.getResources().getString(R.string.failed),context.getResources().getString(R.string.authentication_error_delete_des));
        }
        else if(response.equals("-1")){
            Log.d(topic,"Response"+response);
            requestAllClusters();
        }
        else {
            Log.d(topic,"Contains "+response+" route, cant be deleted");
            if(LoginActivity.userType == 0) {
                confirmDeleteBox(context.getResources().getString(R.string.deleting_this_cluster_will_delete)+" "+response+" "+context.getResources().getString(R.string.routes));
            }
            else {
                Toast.makeText(context,context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void allClustersResponse(String topic, String response) {
        // The list is reset to an empty adapter first, so a failed load leaves an empty list
        // rather than stale items.
        emptylist();
        MainActivity.loadingPopup.dismissLoadingPopup();
        // matches("0") is a whole-string regex match, so only the exact reply "0" counts as no
        // clusters and shows the empty footer; an empty reply, which is also what a network error
        // gives, shows the unable-to-load toast.
        if(response.matches("0")||response.isEmpty()){
            if(response.matches("0")) {
                showEmptyFooter();
            }
            else {
                Toast.makeText(context,context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
            }
        }
        else{
            Log.d(topic,"Response:"+response+" clusters loaded");
            SplitRawData split = new SplitRawData();
            CheckBoxListItemWithVariable[] items  = split.splitCheckBoxItemClusterWithVariables(response,context);
            populateClusterlist(items);
        }
    }

    /**
     * A null array from the parser leaves the empty adapter that allClustersResponse put in place.
     * The click listeners are set again on each call, replacing the previous ones.
     */
    public static void populateClusterlist(CheckBoxListItemWithVariable[]  items) {
        if(items!=null){
            clusterItems = items;
            adapter = new CustomCheckBoxListAdapterWithVariable(context,R.layout.checkbox_list_item, items);
            setUpOnClickListItem();
            clusters_list_view.setAdapter(adapter);
            if(adapter!=null)
            {
                adapter.clearSelections();
                adapter.notifyDataSetChanged();
            }
        }
    }

    public static void viewSelectedClusters() {
        // The loop runs over the unfiltered items, so checked clusters hidden by the search filter
        // are still included.
        int mCount = adapter.getOriginalCount();
        checkedClusterIds = null;
        SparseBooleanArray sparsebooleanarray = adapter.getSelectedIds();
        for (int i = 0; i < mCount; i++) {
            CheckBoxListItemWithVariable checkBoxListItem = adapter.getOriginalItem(i);
            boolean checked = sparsebooleanarray.get(i);
            Log.d("CheckboxListItem", checked+" Title "+checkBoxListItem.title);
            if (checked) {
                if(checkedClusterIds!=null) {
                    // Ids are joined in adapter order; for example, if the items at indexes 0 and
                    // 2 are checked and have ids 5 and 9, the result is "5,9".
                    checkedClusterIds = checkedClusterIds + "," + checkBoxListItem.id;
                }
                else {
                    checkedClusterIds = Integer.toString(checkBoxListItem.id);
                }
            }
        }
        getRouteidsInCluster(checkedClusterIds);
    }

    private static void getRouteidsInCluster(String checkedClusterIds) {
        if (checkedClusterIds!=null) {
            if(!checkedClusterIds.isEmpty()) {
                MainActivity.loadingPopup.showLoadingPopUp(activity);
                // The counters and route string are reset before sending so replies from an
                // earlier selection don't count toward this one.
                req_count =0;
                rec_count =0;
                routeidString = null;
                String[] strs = checkedClusterIds.split(",");
                for(int i=0;i<strs.length;i++) {
                    if(strs[i]!=null) {
                        String routeidsInCluster = "GetAllRouteCodes?orgId="+MainActivity.orgId+"&clusterId="+strs[i];
                        String api_request = MainActivity.ip +routeidsInCluster;
                        api_request = api_request.replaceAll(" ","%20");
                        // req_count is increased once per request, before any reply can be counted
                        // against it.
                        req_count++;
                        Log.d("api_req"+req_count,api_request);
                        String methodName ="receive";
                        String topic = "routeCodes";
                        new RequestData(context).execute(api_request,methodName,topic);
                    }
                }
            } else {
                Toast.makeText(context,context.getResources().getString(R.string.select_a_cluster), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context,context.getResources().getString(R.string.select_a_cluster), Toast.LENGTH_SHORT).show();
        }

    }

    public static void getRouteidResponse(String response) {
        // Each reply is counted, failed ones included, so rec_count can reach req_count even when
        // some clusters return nothing.
        rec_count++;
        if(response.matches("0")||response.isEmpty()) {
            Toast.makeText(context,"Failed" , Toast.LENGTH_LONG).show();
            MainActivity.loadingPopup.dismissLoadingPopup();
        }
        else {
            if(routeidString==null) {
                routeidString = response;
            } else{
                // Replies are joined with "#" and turned into commas only at the end; for example,
                // replies "12,13" and "20" become "12,13#20" and then "12,13,20".
                routeidString = routeidString+"#"+response;
            }
        }
        Log.d("api_req_receive",rec_count+" == "+req_count);
        // If every reply was "0" or empty, routeidString stays null and no routes are shown; the
        // popup was already dismissed on each failure.
        if(req_count == rec_count && routeidString != null) {
            MainActivity.loadingPopup.dismissLoadingPopup();
            MainActivity.viewMultipleRoutes(routeidString.replaceAll("#",","));
            // Rebuilds the options menu now that several routes are shown.
            activity.invalidateOptionsMenu();
        }
    }

    public static void confirmDeleteBox(String warningmsg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = activity.getLayoutInflater();
        // The dialog asks for the login password before a delete that also removes the cluster's
        // routes.
        View passwordLayout = inflater.inflate(R.layout.alert_password_layout, null);final EditText password = (EditText)passwordLayout.findViewById(R.id.alert_password);

        alertDialogBuilder.setView(passwordLayout)
                .setTitle(context.getResources().getString(R.string.confirm_delete))
                .setMessage(warningmsg)
                .setIcon(R.drawable.ic_delete)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        // The typed text must equal LoginActivity.password exactly; otherwise
                        // nothing is sent and only a toast is shown.
                        if(password.getText().toString().equals(LoginActivity.password)) {
                            deleteRoutesAndClusterRequest();
                        }
                        else {
                            Toast.makeText(context, context.getResources().getString(R.string.incorrect_pwd), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private static void deleteRoutesAndClusterRequest() {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String params= "RemoveRoutesAndCluster?orgId="+MainActivity.orgId+
                "&clusterId="+cluster_id+
                "&userId="+ LoginActivity.userId+
                "&sessionId="+LoginActivity.sessionId+
                "&loginId="+Uri.encode(LoginActivity.userName)+
                "&clusterName="+Uri.encode(itemTitle);
        String api_req = (MainActivity.ip+params);
        api_req = api_req.replaceAll(" ", "%20");
        Log.d("api_req",api_req);
        String methodName ="send";
        String topic = "deleteClustersRoutes";
        new RequestData(context).execute(api_req,methodName,topic);
    }

    public static void deleteClustersAndRouteResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        // "0" or an empty reply means the delete failed; any other reply is appended to the
        // success message and the list is reloaded.
        if(response.matches("0")||response.isEmpty()) {
            Toast.makeText(context,context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(context,context.getResources().getString(R.string.success_delete)+response, Toast.LENGTH_SHORT).show();
            requestAllClusters();
        }
    }

    private static void showSearchHeader() {
        // The header is added only once per list view; later calls leave the existing header and
        // its text watcher in place.
        if (clusters_list_view.getHeaderViewsCount() < 1) {
            headerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_search, null);
            // Added as not selectable, which is what shifts every adapter position by one in the
            // click listeners.
            clusters_list_view.addHeaderView(headerLayout, null, false);
            listSearch = (EditText) headerLayout.findViewById(R.id.list_search);
            listSearch.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // Filters whichever adapter is current when the text changes, since adapter is
                    // read on each call rather than captured.
                    adapter.getFilter().filter(s);
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
        }
    }

    private static void showEmptyFooter() {
        // emptylist removes any existing footer, so the footer count is 0 here and the footer is
        // added again.
        emptylist();
        if (clusters_list_view.getFooterViewsCount() < 1) {
            footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
            clusters_list_view.addFooterView(footerLayout, null, false);
            // A fresh empty adapter is set after adding the footer so the list shows the header
            // and the empty-state footer only.
            adapter = new CustomCheckBoxListAdapterWithVariable(context,R.layout.checkbox_list_item,new CheckBoxListItemWithVariable[0]);
            clusters_list_view.setAdapter(adapter);
        }
    }

    private static void emptylist() {
        showSearchHeader();
        adapter = new CustomCheckBoxListAdapterWithVariable(context,R.layout.checkbox_list_item,new CheckBoxListItemWithVariable[0]);
        clusters_list_view.setAdapter(adapter);
        adapter.clearSelections();
        // Reset with the new adapter so the next select-all selects, matching the cleared
        // selection.
        isSelectAll = true;
        if(clusters_list_view.getFooterViewsCount()>0) {
            if(footerLayout!=null) {
                clusters_list_view.removeFooterView(footerLayout);
            }
        }
    }

    private static void notifyAlert(String title, String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(msg);
        // Can't be dismissed by tapping outside; only the Done button closes it.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.done),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    public static void toggleSelectAll() {
        // Does nothing before the first adapter exists; with an empty adapter it shows a toast and
        // leaves isSelectAll unchanged.
        if(adapter!=null) {
            if(adapter.isEmpty()) {
                Toast.makeText(context,context.getResources().getString(R.string.no_items_selected), Toast.LENGTH_LONG).show();
            } else {
                adapter.setFullSelection(isSelectAll);
                // Flipped so successive calls alternate between selecting all and clearing all.
                isSelectAll = !isSelectAll;
            }
        }
    }

    /**
     * Shows and loads the banner only when LoginActivity.isPaidVersionExpired is true; otherwise
     * the ad view is left as the layout defines it.
     */
    private void checkAndShowAds(View rootView) {
        if(LoginActivity.isPaidVersionExpired) {
            MobileAds.initialize(getActivity().getApplicationContext(), getResources().getString(R.string.banner_ad_unit_id));
            AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest.Builder adBuilder = new AdRequest.Builder();
            adBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            adBuilder.addTestDevice("54FB968CE27CAC9CCF2C9554B457F649");
            adBuilder.setGender(AdRequest.GENDER_MALE);
            GregorianCalendar calendar = new GregorianCalendar(1980, 1, 1);
            adBuilder.setBirthday(calendar.getTime());
            // Location targeting is added only when MainActivity has a location to give.
            if(MainActivity.locationForAd!=null) {
                adBuilder.setLocation(MainActivity.locationForAd);
            }
            AdRequest adRequest = adBuilder.build();
            mAdView.loadAd(adRequest);
        }
    }
}
