/*
 * Lets the user tick routes that belong to no cluster and assign them to the cluster named in the
 * launch extras. loadOrphanRoutes asks RequestData for the list, and the static response method
 * rebuilds the list view with a search header and either check-box rows or an empty footer. The
 * Done menu item joins the ticked route ids into a comma-separated list and sends it, and
 * addRouteResponse refreshes the route and cluster screens and then closes this one. Views,
 * adapter and ids are static so these static callbacks can reach them, so only the most recently
 * created instance is addressed.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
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

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Clusters;

public class AddRouteToCluster extends AppCompatActivity {

	static Context 			 context;
	static Activity 		 activity;
	static FrameLayout       headerLayout, footerLayout;
	static ListView 		 addRoutetoClusterListView;
	static EditText      	 listSearch;
	static int 			 	 clusterId, orgId;
	static CustomCheckBoxListAdapter adapter;
	/**
	 * If an extra is absent, title and orgName keep the values from an earlier launch because they
	 * are static.
	 */
	static String title = "Title", orgName = "";
	
	
	/**
	 * Stays null until the first ticked route is found; saveSelectedRoutesToCluster rebuilds it on
	 * each save.
	 */
	String checkedRouteIds = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_route_to_cluster);
		
		context = this;
		activity = this;
		
		Bundle bundle = getIntent().getExtras();
		if (bundle.containsKey("title"))
			title = bundle.getString("title");
		if (bundle.containsKey("clusterId"))
			clusterId = bundle.getInt("clusterId");
		if (bundle.containsKey("orgId"))
			orgId = bundle.getInt("orgId");
		if (bundle.containsKey("orgName"))
			orgName = bundle.getString("orgName");
		
		// Integrating Toolbar
		try {
			
			//Set toolbar title
			getSupportActionBar().setTitle(getResources().getString(R.string.add_routes_to) + " "+title);
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			// for toolbar 
			getSupportActionBar().setHomeButtonEnabled(true);
			
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.orphanroutes);
			
		} catch (NullPointerException e) {
			// no action bar available
			e.printStackTrace();
		}
		
		addRoutetoClusterListView = (ListView)findViewById(R.id.add_route_to_cluster_listView);
		addRoutetoClusterListView.setLongClickable(true);
		
		
		loadOrphanRoutes();
		
		
		
		
	}

	private void loadOrphanRoutes() {
		
		MainActivity.loadingPopup.showLoadingPopUp(activity);
		String urlSuffix = "GetAllOrhpanRoutes?orgId="+orgId;
		
		
		   String url = MainActivity.ip + urlSuffix;
		   url = url.replaceAll(" ", "%20");
		   Log.d("api_req", url);
		   new RequestData(AddRouteToCluster.this).execute(url, "receive", "allOrphanRoutesWithCheckBox");
		
	}
	
	public static void response(String res) {
		
		// Every reply starts from an empty adapter with the search header in place and any old
		// empty footer removed.
		emptylist();
    	MainActivity.loadingPopup.dismissLoadingPopup();
    	
    	// A reply of "0" means there are no orphan routes and shows the empty footer; an empty
    	// reply means the request failed.
    	if (res.matches("0") || res.isEmpty()) {
    		if (res.matches("0")) {
    			//No orphan routes available
    			showEmptyFooter();
    		} else {
    			//Loading failed
    			Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
    		}
			
		} else {
			
			if (res.length() > 0) {
				CheckBoxListItem[] items = new SplitRawData().splitCheckBoxItem(res);
				populateOrphanRouteswithCheckbox(items);
			}
		}
	}
	
	public static void populateOrphanRouteswithCheckbox(CheckBoxListItem[] items) {
	
		// Creating custom array adapter
		adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, items);
		
		// The listener reads the static adapter when a row is clicked, so it always uses the
		// current adapter even though it is attached before setAdapter.
		setUpOnClickListItem();
		
		// Populating the adapter to ListView
		addRoutetoClusterListView.setAdapter(adapter);

		if (adapter!= null) {
			adapter.clearSelections();
			adapter.notifyDataSetChanged();
		}
		
	}
	
	private static void setUpOnClickListItem(){
		//ListViews Click Event
		addRoutetoClusterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				   
				  // position 0 is the search header
				  if(position > 0){
					  Animation listItemAnimation = AnimationUtils.loadAnimation(context, R.anim.list_item_animation);
					  view.startAnimation(listItemAnimation);
					 
					  
					  // Subtracting one skips the search header, so list position 1 maps to
					  // adapter item 0.
					  CheckBoxListItem selectedItem = adapter.getItem(position-1);
					  
					  // The toggled state is what saveSelectedRoutesToCluster later reads through
					  // getSelectedIds.
					  adapter.toggleSelection(selectedItem);
					  
					  
					  
					  boolean isChecked = selectedItem.isChecked;
					   	
						// get selected items' details
						int id 	= selectedItem.id;
						String name 		= selectedItem.title;
						String descp 		= selectedItem.description;
						
						
						Log.d("Adapter Clicked"+isChecked, "id = "+id+" position = "+position+" "+name+" "+descp);
					  
					 
				  }
				  
				  
			}
		});
	}
	
	private void saveSelectedRoutesToCluster (){
		
		// Loops over the original items by index and looks each index up in the
		// SparseBooleanArray, which returns false for indexes never set. Example: ids 7, 9 and 12
		// with the first and third ticked give "7,12".
		int adapterOriginalCount = adapter.getOriginalCount();
		SparseBooleanArray checkBoxArray = adapter.getSelectedIds();
		checkedRouteIds = null;
		
		
		
		for (int i = 0; i < adapterOriginalCount; i++) {
			
			CheckBoxListItem  item = adapter.getOriginalItem(i);
			boolean isChecked = checkBoxArray.get(i);

			Log.d("CheckboxListItem", isChecked+" Title "+item.title);
			
			if (isChecked) {
				
				if (checkedRouteIds!=null){

					//Not null
					checkedRouteIds = checkedRouteIds+","+item.id;
					
				} else {
					
					//It is Null
					checkedRouteIds = Integer.toString(item.id);
				}
				
			}
			
		}
		
		//Call the method to save selected routes to Cluster
		setRoutesToClusterRequest(checkedRouteIds);
		
	}
	
	private void setRoutesToClusterRequest(String clusterIds){
		
		MainActivity.loadingPopup.showLoadingPopUp(activity);
		
		// The ids go inside parentheses, e.g. routId=(7,12); the parameter named clusterIds
		// carries route ids.
		String urlSuffix = "SetRouteToCluster?orgId="+orgId+"&clusterId="+clusterId+
						   "&routId=("+clusterIds+")&loginId="+Uri.encode(LoginActivity.userName);
		
	
		   String url = MainActivity.ip + urlSuffix;
		   url = url.replaceAll(" ", "%20");
		   Log.d("api_req", url);
		   new RequestData(AddRouteToCluster.this).execute(url, "send", "setRoutesToCluster");
	}
	
	
	public static void addRouteResponse(String res) {
		
		MainActivity.loadingPopup.dismissLoadingPopup();
    	
    	// "0" or an empty reply counts as failure; any other reply text is shown in front of the
    	// success message.
    	if (res.matches("0") || res.isEmpty()) {
			//Loading failed
			Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
			
		} else {
			//Loading Success
			Toast.makeText(context, res+" "+context.getResources().getString(R.string.route_added_successfully), Toast.LENGTH_SHORT).show();
			
			//Request for all routes
			
			ShowRoutesUnderCluster.requestAllRoutes();
			
			Clusters.requestAllClusters();
			
			activity.finish();
			
		}
	}
	
	private static void showSearchHeader() {
		
		// The header is added only once, so repeated replies do not stack more search headers.
		if (addRoutetoClusterListView.getHeaderViewsCount()<1) {
			
			headerLayout  = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_search, null);
			
			// Adding header view to the ListView
			addRoutetoClusterListView.addHeaderView(headerLayout, null, false);
			
			
			listSearch = (EditText) headerLayout.findViewById(R.id.list_search);
			
			listSearch.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				
				@Override
				public void afterTextChanged(Editable s) {
					// Each text change filters the current static adapter by the typed text.
					adapter.getFilter().filter(s);
				}
			});
		}
	}
	
	private static void showEmptyFooter(){
		emptylist();
    	// A count no greater than the header count means the list has no rows; only then is the
    	// footer added and another empty adapter set.
    	if (addRoutetoClusterListView.getCount() <= addRoutetoClusterListView.getHeaderViewsCount()) {
			footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
			
			// Adding footer view to the ListView
			addRoutetoClusterListView.addFooterView(footerLayout);
			
			adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItem[] {});
			addRoutetoClusterListView.setAdapter(adapter);
			
		}
		
	}
	
	private static void emptylist () {

		showSearchHeader();
		
		adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItem[] {});
		addRoutetoClusterListView.setAdapter(adapter);
		adapter.clearSelections();
		
		// footerLayout is the last footer added; removing it lets a later non-empty reply show
		// rows without the empty message.
		if (addRoutetoClusterListView.getFooterViewsCount()>0 && footerLayout!=null) {
			addRoutetoClusterListView.removeFooterView(footerLayout);
		}
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu_sub_done, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    switch (item.getItemId()) {
	    
	     // The Done item saves the selection and returns true to consume the click; other items
	     // fall through to the default handling.
	     case R.id.addItem:
	    	 
	    	 saveSelectedRoutesToCluster();
	      
		     break;

		default:
		    return super.onOptionsItemSelected(item);
	    }
	    return true;
	    
	}

}
