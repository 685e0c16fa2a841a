/*
 * Shows the cables of one route in a list and lets the user open a cable for editing, delete it,
 * or add a new one. onCreate reads the route, organisation and caller-screen flags from the intent
 * into static fields, then asks for the route's cables; allCablesResponse turns the reply into
 * list items, or into an empty footer or a toast. A long press opens a popup whose delete path
 * goes through a confirm dialog to deleteRequest, and deleteCableResponse then reloads this list
 * and whichever caller screen is flagged. Every helper is static and reads activity, context and
 * cable_list_view, so onCreate must run before any of them.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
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

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Route;

/**
 * The static fields outlive each instance: onCreate resets the three visibility flags, but title,
 * routeId, orgId and orgName keep the previous screen's values when an extra is absent.
 */
public class ViewCablesUnderRoute extends AppCompatActivity
{
	private static ListView cable_list_view;
	static ListItem[] cableItems;
	static CustomListAdapter adapter;
	static FrameLayout footerLayout;
	static Activity activity;
	static Context context;
	static int routeId=0,orgId=0;
	static String orgName="";
	static String title="Title";
	static boolean isMapVisible=false;
	static boolean isRouteFragmentVisible=false;
	static boolean isClusterRoutesVisible=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_cables_under_route);
		context=this;
		activity = this;
		isMapVisible=false;
		isRouteFragmentVisible=false;
		isClusterRoutesVisible=false;
		// A key missing from the extras leaves its field as it was; for example, without "orgId"
		// the last opened organisation's id is still used in requests.
		Bundle extras = getIntent().getExtras();
		if(extras.containsKey("title"))
		{
			title=extras.getString("title");
		}
		if(extras.containsKey("routeId"))
		{
			routeId=extras.getInt("routeId");
		}
		if(extras.containsKey("orgId"))
		{
			orgId=extras.getInt("orgId");
		}
		if(extras.containsKey("orgName"))
		{
			orgName=extras.getString("orgName");
		}
		if(extras.containsKey("isMapVisible"))
		{
			isMapVisible=extras.getBoolean("isMapVisible",false);
		}
		if(extras.containsKey("isRouteFragmentVisible"))
		{
			isRouteFragmentVisible=extras.getBoolean("isRouteFragmentVisible",false);
		}
		if(extras.containsKey("isClusterRoutesVisible"))
		{
			isClusterRoutesVisible=extras.getBoolean("isClusterRoutesVisible",false);
		}
		// getSupportActionBar can return null when the theme has no action bar; the catch lets the
		// list still load, just without the title and up button.
		try
		{
			getSupportActionBar().setTitle(title);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.cableicon);
		}
		catch(NullPointerException ne)
		{
			ne.printStackTrace();
		}
		cable_list_view=(ListView)findViewById(R.id.cablesListView);
		// Long clicks must be enabled for the popup menu set up in setUpOnClickRouteItem to open.
		cable_list_view.setLongClickable(true);
		requestAllCablesOfRoute(routeId);
	}
	/**
	 * The parameter routeId hides the field of the same name, while orgId comes from the static
	 * field; with orgId 3 and routeId 7 the request is MainActivity.ip followed by
	 * "GetAllCablesInRoute?orgId=3&routeId=7".
	 */
	public static void requestAllCablesOfRoute(int routeId)
	{
		MainActivity.loadingPopup.showLoadingPopUp(activity);
		String option="GetAllCablesInRoute?orgId="+orgId+"&routeId="+routeId;
		String urladdress=MainActivity.ip+option;
		Log.d("api_req",urladdress);
		RequestData requester=new RequestData(context);
		requester.execute(urladdress,"receive","allcables");
	}
	/**
	 * Clears the list first, so stale cables never stay visible. A reply of exactly "0" means the
	 * route has no cables and shows the empty footer; an empty reply is treated as a load failure
	 * and shows a toast.
	 */
	public static void allCablesResponse(String data)
	{
		emptylist();
		MainActivity.loadingPopup.dismissLoadingPopup();
		if(data.matches("0")||data.isEmpty())
		{
			if(data.matches("0"))
				showEmptyFooter();
			else
				Toast.makeText(context,context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
			return;
		}
		if(data.length()>0)
		{
			SplitRawData splitData=new SplitRawData();
			ListItem[] routeslist=splitData.splitCableDetails(data,context);
			populateCablesList(routeslist);
		}
	}
	/**
	 * The array is kept in cableItems because the long-click handler indexes it by list position.
	 */
	public static void populateCablesList(ListItem[] cablesList)
	{
		cableItems=cablesList;
		adapter=new CustomListAdapter(context, R.layout.list_item, cableItems);
		setUpOnClickRouteItem();
		cable_list_view.setAdapter(adapter);
	}
	private static void setUpOnClickRouteItem() {
		cable_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> adapterview, View v, int position, long id) 
			{
				v.startAnimation(AnimationUtils.loadAnimation(context.getApplicationContext(),
						R.anim.list_item_animation));
			    ListItem cItem =(ListItem)adapterview.getItemAtPosition(position);
				String name=cItem.title;
				int id1=cItem.id;
				String desc=cItem.description;
				String details="id = "+id+" position = "+position+" "+name+" "+desc;
				Log.d("Adapter Clicked",details);
				return;
			}
		});
		// The position indexes cableItems directly, which lines up with the list because the
		// adapter was built from that same array in populateCablesList.
		cable_list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterview, View v, int pos, long id) 
            {
            	final int cableId=cableItems[pos].id;
            	final String cableName=cableItems[pos].title;
            	 Log.v("long clicked","pos: " + pos + " ID:"+ cableId);
                 showPopup(v, pos, adapterview, cableId, cableName);
                 return true;
            } 
        });
		
	}
	/**
	 * The id arrives as a long and is narrowed to int again in editItem and deleteRequest.
	 */
	public static void showPopup(final View v, final int pos, final AdapterView<?> adapterview,final long id, final String cableName)
	  {
	      PopupMenu popup = new PopupMenu(context, v);
	      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	           public boolean onMenuItemClick(MenuItem item) {
	               ListItem cItem =(ListItem)adapterview.getItemAtPosition(pos); 
	             switch (item.getItemId()) {
	             case R.id.editmenubtn:
	            	 editItem(id);
	                 return true;
	             case R.id.deletemenubtn:
	            	 // Only users with userType 0 or 1 may delete; others get an access-denied
	            	 // toast and the menu click still counts as handled.
	            	 if(LoginActivity.userType<=1)
	            		 confirmDeleteBox(id,cableName);
	            	 else
	            		 Toast.makeText(context,context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();;
	                 return true;
	             default:
	                 return false;
	             }
	         }
	     });
	     MenuInflater inflater = popup.getMenuInflater();
	     inflater.inflate(R.menu.actions, popup.getMenu());
	     popup.show();
	  }
	/**
	 * Opens AddCableActivity in edit mode with the same route, organisation and caller-screen
	 * flags this screen received, so that screen gets the same context for its own refresh.
	 */
	private static void editItem(long id) 
	{
		Intent routeCableIntent=new Intent(context, AddCableActivity.class);
		routeCableIntent.putExtra("title",title);
		routeCableIntent.putExtra("routeId",routeId);
		routeCableIntent.putExtra("isEditMode",true);
		routeCableIntent.putExtra("routeCableId",(int)id);
		routeCableIntent.putExtra("orgId",orgId);
		routeCableIntent.putExtra("orgName",orgName);
		routeCableIntent.putExtra("isMapVisible",isMapVisible);
		routeCableIntent.putExtra("isClusterRoutesVisible",isClusterRoutesVisible);
		routeCableIntent.putExtra("isRouteFragmentVisible",isRouteFragmentVisible);
		context.startActivity(routeCableIntent);
	}
	/**
	 * Deletion happens only on the positive button; the negative button has no listener and just
	 * closes the dialog.
	 */
	public static void confirmDeleteBox(final long id, final String cablename)
	{
		new AlertDialog.Builder(context)
		.setTitle(context.getResources().getString(R.string.confirm_delete))
		.setMessage(context.getResources().getString(R.string.confirm_delete_des))
		.setIcon(R.drawable.ic_delete)
		.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener()
		{
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            	deleteItem(id,cablename);
            }})
		.setNegativeButton(android.R.string.no, null).show();
	}
	private static void deleteItem(long routecableId,String cablename) 
	{
		deleteRequest((int)routecableId,cablename);
	}
	private static void deleteRequest(int routecableId,String cablename)
	{
		MainActivity.loadingPopup.showLoadingPopUp(activity);
		String option="RemoveRouteCable?orgId="+orgId
				+"&routeCableId="+routecableId+"&loginId="+android.net.Uri.encode(LoginActivity.userName)+"&cableName="+android.net.Uri.encode(cablename);
		// The login and cable names are percent-encoded, with spaces sent as %20: a cable named
		// "Cable A" is sent as cableName=Cable%20A.
		String urladdress=(MainActivity.ip+option).replaceAll(" ","%20");
		Log.d("api_req",urladdress);
		RequestData requester=new RequestData(context);
		requester.execute(urladdress,"send","deleteCables");
	}
	/**
	 * A reply of "0" or an empty reply counts as failure and nothing is reloaded. On success the
	 * cable list is fetched again, then only the first flagged caller screen is refreshed, in the
	 * order map, route fragment, cluster list.
	 */
	public static void deleteCableResponse(String response)
	{
		MainActivity.loadingPopup.dismissLoadingPopup();
		if(response.matches("0")||response.isEmpty())
		{
			Toast.makeText(context,context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(context,context.getResources().getString(R.string.success_delete), Toast.LENGTH_SHORT).show();
		requestAllCablesOfRoute(routeId);
		if(isMapVisible)
		{
			MainActivity.deleteCacheForRoute(routeId);
			// The map reload runs 400 ms later on this thread's looper, after its cache for the
			// route has been cleared, and only if the map currently shows any routes.
			new Handler().postDelayed(new Runnable() {
	            public void run()
	            {
	            	if(!MainActivity.routeids_currently_in_map.isEmpty())
	  		    	{
			  		    	FragmentHome.reloadRoutes(MainActivity.routeids_currently_in_map);
	  		    	}
	            }
	        }, 400);
		}
		else if(isRouteFragmentVisible)
		{
			// Both checks can be true, in which case the all-routes and orphan lists are each
			// reloaded.
			if(Route.isAllRoutesVisible)
			{
				Route.loadAllRoutes();
			}
			if(Route.isOrphanVisible)
			{
				Route.loadOrphanRoutes();
			}
		}
		else if(isClusterRoutesVisible)
		{
			ShowRoutesUnderCluster.requestAllRoutes();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.menu_sub, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	    case R.id.addItem:
	    	// Adding uses the same userType rule as deleting; the intent matches editItem's but
	    	// with isEditMode false and no cable id.
	    	if(LoginActivity.userType<=1)
	    	{
	    		Intent routeCableIntent=new Intent(this, AddCableActivity.class);
				routeCableIntent.putExtra("title",title);
				routeCableIntent.putExtra("routeId",routeId);
				routeCableIntent.putExtra("isEditMode",false);
				routeCableIntent.putExtra("orgId",orgId);
				routeCableIntent.putExtra("orgName",orgName);
				routeCableIntent.putExtra("isMapVisible",isMapVisible);
				routeCableIntent.putExtra("isClusterRoutesVisible",isClusterRoutesVisible);
				routeCableIntent.putExtra("isRouteFragmentVisible",isRouteFragmentVisible);				
				startActivity(routeCableIntent);
	    	}
	    	else
	    		Toast.makeText(context,context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();;
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	/**
	 * emptylist has just removed any earlier footer, so the count check normally passes and
	 * exactly one footer is added. The adapter is set again after addFooterView so the new footer
	 * is shown, and the footer is added as not selectable.
	 */
	private static void showEmptyFooter()
	{
		emptylist();
		if(cable_list_view.getFooterViewsCount()<1)
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			footerLayout  = (FrameLayout)inflater.inflate(R.layout.list_item_empty,null);
			cable_list_view.addFooterView(footerLayout,null, false);
			adapter=new CustomListAdapter(context, R.layout.list_item, new ListItem[0]);
			cable_list_view.setAdapter(adapter);
		}
	}
	/**
	 * Swaps in an adapter over an empty array and removes the footer kept in footerLayout, so a
	 * later load starts from a bare list.
	 */
	private static void emptylist()
	{
		cableItems= new ListItem[0];
		adapter=new CustomListAdapter(context, R.layout.list_item, cableItems);
		cable_list_view.setAdapter(adapter);
		if(cable_list_view.getFooterViewsCount()>0)
			if(footerLayout!=null)
				cable_list_view.removeFooterView(footerLayout);
	}
	@Override
	public void onBackPressed() 
	{
		// In tutorial step 1, leaving this screen after at least one cable exists moves the
		// tutorial to step 2, saves it and shows the next getting-started message; with no cables
		// the step stays at 1.
		if(MainActivity.isTutorialMode==1&&cableItems!=null&&cableItems.length>0)
		{
			MainActivity.isTutorialMode=2;
			MainActivity.saveTutorialMode();
			MainActivity.setMsgGettingStarted(getResources().getString(R.string.help_getting_started4), true);
		}
		super.onBackPressed();
	}
}
