/*
 * Shows an organisation's junctions as a checkable, searchable list that is loaded from the
 * server, with type, status and device filters and long-press actions to edit or delete a
 * junction. onCreateView resets the shared filter state and starts two requests. The junction
 * reply goes through allJunctionResponse into populateDeviceTypelist. The device reply fills
 * deviceDetailsList, which backs the device filter popup. All state is held in static fields, so
 * the public static methods act on the most recently created view and need onCreateView to have
 * run first. Deletes and device-filtered loads are sent through RequestData with a tag naming the
 * purpose of the reply.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.meldebex.mobile.gps.pipenetwork.AddMarkerActivity;
import com.meldebex.mobile.gps.pipenetwork.CheckBoxListItemWithVarFilter;
import com.meldebex.mobile.gps.pipenetwork.CustomJnCheckBoxListAdapter;
import com.meldebex.mobile.gps.pipenetwork.DrawingActivity;
import com.meldebex.mobile.gps.pipenetwork.LoginActivity;
import com.meldebex.mobile.gps.pipenetwork.MainActivity;
import com.meldebex.mobile.gps.pipenetwork.R;
import com.meldebex.mobile.gps.pipenetwork.RequestData;
import com.meldebex.mobile.gps.pipenetwork.SplitRawData;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class Connections extends Fragment {
	/**
	 * Row 0 of this list is the search header added by showSearchHeader, so list positions run one
	 * ahead of adapter indexes.
	 */
	private static ListView devicetype_list_view;
	public static String[] junctionTypeArray;
	static CustomJnCheckBoxListAdapter adapter;
	static EditText listSearch;
	/**
	 * The value passed to setFullSelection on the next select-all toggle; it flips after each use
	 * and is reset to true whenever the list is emptied.
	 */
	static boolean isSelectAll;
	/**
	 * Comma-separated ids built by viewSelectedJunctions, for example "4,9"; each reload sets it
	 * back to null.
	 */
	static String checkedJunctionIds;
	static Button cancelFilterBtn;
	static RelativeLayout filterContainerLayout;
	static TextView filterDevicesTxt; 
	static FrameLayout headerLayout;
	static FrameLayout footerLayout;
	/**
	 * -1 means every junction type; the filter popup sets it to 0 through 3.
	 */
	public static int filterType;
	/**
	 * 0 means no device filter; otherwise it holds a device id taken from deviceDetailsList.
	 */
	public static int filterDevType;
	public static int jnStatus;
	public static int endconnectionPurposeType;
	/**
	 * Each entry has the form "id#name", for example "7#Pump", as split from the GetAllDevices
	 * reply.
	 */
	static List<String> deviceDetailsList;
	static Activity activity;
	static Context context;

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
			Bundle bundle) {
		// Both fields point at the same host activity, kept static so the static methods and
		// callbacks can show dialogs, toasts and popups.
		activity = getActivity();
		context = getActivity();
		isSelectAll = true;
		deviceDetailsList = new ArrayList<String>();
		// Filter defaults: type -1 is all types, status 1 is the normal state, and purpose type 0
		// and device 0 are none.
		filterType = -1;
		jnStatus = 1;
		endconnectionPurposeType = 0;
		filterDevType = 0;
		junctionTypeArray = context.getResources().getStringArray(R.array.junctiontype);
		
		View rootView = layoutInflater.inflate(R.layout.fragment_devices, viewGroup,false);
		// Ads are set up on the inflated view before the list is wired, and only when the paid
		// period has expired.
		checkAndShowAds(rootView);
		devicetype_list_view = (ListView) rootView.findViewById(R.id.deviceTypeListView);
		// Long clicks must be enabled for the listener set in setUpOnClickJunctionItem to receive
		// them.
		devicetype_list_view.setLongClickable(true);
		
		filterDevicesTxt = (TextView) rootView.findViewById(R.id.filterDevicesTxt);
		cancelFilterBtn = (Button) rootView.findViewById(R.id.cancelFilterBtn);
		cancelFilterBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.button_animation));
				showAllJunctionsAndHideBtns();
			}
		});
		filterContainerLayout=(RelativeLayout) rootView.findViewById(R.id.filterContainerLayout);
		
		// The two requests run independently, so until the device reply arrives the device filter
		// popup offers only "All".
		requestAllJunctions();
		getAllDevices();
		return rootView;
	}
	
	/**
	 * The loading popup shown here is dismissed in allJunctionResponse or, on a request error, in
	 * the error listener.
	 */
	public static void requestAllJunctions() {
		MainActivity.loadingPopup.showLoadingPopUp(activity);
		// orgId and ip are read when the request is built, so this picks up the organisation that
		// is current at that moment.
		String apimethod = "GetJunctions?orgId=" + MainActivity.orgId;
		String url= MainActivity.ip+apimethod ;
		Log.d("api_req", url);
		
		StringRequest strReq = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
	
					@Override
					public void onResponse(String response) {
						allJunctionResponse(response);
					}
				}, new Response.ErrorListener() {
	
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.d("Result", "Error: " + error.getMessage());
						MainActivity.loadingPopup.dismissLoadingPopup();
						Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
					}
				});
	
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, "api_req");
	}
	
	/**
	 * Empties the list and clears checked ids before looking at the reply, so stale rows,
	 * selections and the empty footer never survive a reload. A reply of "0" means no junctions
	 * and shows the empty footer. An empty reply shows a load-failure toast. Any other text is
	 * parsed by SplitRawData into list items.
	 */
	public static void allJunctionResponse(String result) {
		emptylist();
		checkedJunctionIds=null;
		MainActivity.loadingPopup.dismissLoadingPopup();
		// String.matches needs the whole text to equal "0", so a reply such as "10" goes to
		// parsing.
		if(result.matches("0") || result.isEmpty()){
			if(result.matches("0")){
				showEmptyFooter();
			}
			else
			Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
		}else{
			SplitRawData splitData=new SplitRawData();
			populateDeviceTypelist(splitData.splitCheckBoxItemJunction(result,context));
		}
	}
	
	/**
	 * Replaces the adapter with a new one over the parsed items and clears its selections after it
	 * is attached to the list.
	 */
	public static void populateDeviceTypelist(CheckBoxListItemWithVarFilter[] devicesTypeFiltered) {
		// now populate the List
		adapter=new CustomJnCheckBoxListAdapter(context,R.layout.checkbox_list_item,devicesTypeFiltered);
		// The listeners read the static adapter when they fire, so re-registering them here is
		// enough for them to see the new adapter.
		setUpOnClickJunctionItem();
		devicetype_list_view.setAdapter(adapter);
		adapter.clearSelections();
	}
	
	private static void setUpOnClickJunctionItem() {
		devicetype_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {
				view.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.list_item_animation));
				// The header is row 0, so list row n maps to adapter item n-1.
				CheckBoxListItemWithVarFilter curValue=adapter.getItem(position-1);
                Log.d("Adapter Clicked","id = "+id+" position = "+position+" "+curValue.title+" "+curValue.description);
                adapter.toggleSelection(curValue);
			}
		});
		
		devicetype_list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				// Position 0 is the search header, which has no junction behind it.
				if(position>0){
					CheckBoxListItemWithVarFilter curValue=adapter.getItem(position-1);
					// The item's dataCode and dataString carry the junction's organisation id and
					// name to the edit, delete and view actions.
					int junctionOrgId=curValue.dataCode;
					String junctionOrgName=curValue.dataString;
					Log.v("long clicked","pos: " + position+" ID:"+curValue.id);
					showPopup(view, parent,curValue.id,curValue.title,junctionOrgId,junctionOrgName);
				}
				return true;
			}
		});
	}
	
	/**
	 * Builds the long-press menu for one junction. Edit and delete are allowed only when the user
	 * type is 0 or 1; other users get an access-denied toast. View opens DrawingActivity with the
	 * junction id, title and organisation.
	 */
	public static void showPopup(View v, AdapterView<?> parent,final long id,final String title, final int junctionOrgId,final String junctionOrgName) {
		    PopupMenu popup = new PopupMenu(context, v);
		    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		        public boolean onMenuItemClick(MenuItem item) {
		        	switch (item.getItemId()) {
					case R.id.editmenubtn:
						if(LoginActivity.userType<=1)
							editItem(id,junctionOrgId,junctionOrgName);
						else
							Toast.makeText(context, context.getResources().getString(R.string.access_denied),Toast.LENGTH_SHORT).show();
						return true;
					case R.id.deletemenubtn:
						if(LoginActivity.userType<=1)
							confirmDeleteBox(id,title,junctionOrgId,junctionOrgName);
						else
							Toast.makeText(context, context.getResources().getString(R.string.access_denied),Toast.LENGTH_SHORT).show();
						
						return true;
					case R.id.viewbtn:
						Intent intent=new Intent(context,DrawingActivity.class);
						intent.putExtra("junctionId",id);
						intent.putExtra("title",title);
						intent.putExtra("orgId",junctionOrgId);
						intent.putExtra("orgName",junctionOrgName);
						context.startActivity(intent);
						return true;	
					default:
						return false;
					}
		        }
		    });
		    MenuInflater inflater = popup.getMenuInflater();
		    inflater.inflate(R.menu.actions_junction, popup.getMenu());
		    // The view item is hidden, so the viewbtn case does not fire from this popup as it is
		    // built here.
		    popup.getMenu().findItem(R.id.viewbtn).setVisible(false);
		    popup.show();
	}
	
	/**
	 * Opens AddMarkerActivity in edit mode for a junction, passed as marker type 2 with the id
	 * narrowed to int. The map's current route ids are cleared first.
	 */
	private static void editItem(long id, int junctionOrgId,
			String junctionOrgName) {
		MainActivity.routeids_currently_in_map=null;
		Intent intent=new Intent(context,AddMarkerActivity.class);
		intent.putExtra("isEditMode",true);
		intent.putExtra("markertype",2);
		intent.putExtra("incidentId",(int) id);
		intent.putExtra("isMapVisible",false);
		intent.putExtra("orgId",junctionOrgId);
		intent.putExtra("orgName",junctionOrgName);
		context.startActivity(intent);
	}
	
	/**
	 * Sends the delete through RequestData in "send" mode under the "deleteJunction" tag, with the
	 * user's id, session and encoded login name and junction title.
	 */
	private static void deleteItem(long id, String title,int junctionOrgId,String junctionOrgName) {
		
		MainActivity.loadingPopup.showLoadingPopUp(activity);
		String apimethod = "DeleteJunctionByJnId1?orgId=" + junctionOrgId+"&jnId="+id +"&userId="+LoginActivity.userId+"&sessionId="
				            + LoginActivity.sessionId +"&loginId="+ Uri.encode(LoginActivity.userName) + "&jnName=" + Uri.encode(title);
		// Uri.encode already encodes the name and title, so this replace only affects spaces in
		// the remaining parts such as the server address.
		apimethod = (MainActivity.ip + apimethod).replaceAll(" ", "%20");
		// the session id is left out of the log
		Log.d("api_req", "DeleteJunctionByJnId1?orgId=" + junctionOrgId + "&jnId=" + id);
		new RequestData(context).execute(apimethod, "send","deleteJunction");
	}
	
	public static void deleteJunctionResponse(String result) {
		MainActivity.loadingPopup.dismissLoadingPopup();
		// An empty result shows the failure toast and "0" opens the authentication alert. Any
		// other value counts as a successful delete and reloads the list, keeping any device filter.
		if (result.isEmpty()) {
			Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
		} else {
			if (result.equals("0"))
				notifyAlert(context.getResources().getString(R.string.failed),context.getResources().getString(R.string.authentication_error_delete_des));
			else {
				Toast.makeText(context,context.getResources().getString(R.string.success_delete),Toast.LENGTH_LONG).show();
				// Reloading through the same route as the current view keeps a device filter that
				// was set before the delete.
				if (filterDevType != 0)
					requestJunctionsWithDeviceId(filterDevType);
				else
					requestAllJunctions();
			}
		}
	}
	
	/**
	 * Walks the adapter's unfiltered items by original index, so junctions hidden by the current
	 * search or filter still count if they were checked. Their ids are passed to MainActivity to
	 * show on the map.
	 */
	public static void viewSelectedJunctions() {
		checkedJunctionIds = null;
		int count = adapter.getOriginalCount();
		SparseBooleanArray orignalItemsId=adapter.getSelectedIds();
		for (int i = 0; i < count; ++i) {
			CheckBoxListItemWithVarFilter item=adapter.getOriginalItem(i);
			if(item!=null){
				// SparseBooleanArray.get returns false for indexes that were never selected.
				boolean b = orignalItemsId.get(i);
				Log.d("CheckboxListItem", b+" Title "+item.title);
				if (b) {
			       // Ids are appended to whatever checkedJunctionIds already holds, giving for
			       // example "4,9" for items 4 and 9. The field is reset to null at the start of
			       // this method.
			       if (checkedJunctionIds != null)
			    	   checkedJunctionIds += "," + item.id;
			       else
			    	   checkedJunctionIds = Integer.toString(item.id);
				}
			}
		}
		// With nothing checked, a toast asks the user to select a junction and the map is not
		// called.
		if(checkedJunctionIds!=null)
			MainActivity.viewMultipleJunctions(checkedJunctionIds);
		else
			Toast.makeText(context,context.getResources().getString(R.string.select_any_jn), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The header-count check adds the search box only once, because emptylist calls this on every
	 * reload.
	 */
	private static void showSearchHeader() {
		if(devicetype_list_view.getHeaderViewsCount()<1){
			headerLayout = (FrameLayout)activity.getLayoutInflater().inflate(R.layout.list_item_search, null);
			devicetype_list_view.addHeaderView(headerLayout, null, false);
			listSearch=(EditText) headerLayout.findViewById(R.id.list_search);
	        listSearch.addTextChangedListener(new TextWatcher() {
	              @Override
	              public void afterTextChanged(Editable arg0) {
	            	  // Reads the static adapter at each keystroke, so the search applies to
	            	  // whichever adapter is current, including one created after the header.
	            	  adapter.getFilter().filter(arg0);
	              }
	        
	              @Override
	              public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	              }
	        
	              @Override
	              public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	              }
	        });
		}
	}
	
	/**
	 * emptylist has just removed any old footer, so the count check passes and a fresh empty-state
	 * footer is added.
	 */
	private static void showEmptyFooter() {
		emptylist();
		if(devicetype_list_view.getFooterViewsCount()<1){
			footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
			devicetype_list_view.addFooterView(footerLayout, null, false);
			// The adapter is set again after addFooterView so that the ListView wraps it together
			// with the new footer.
			adapter=new CustomJnCheckBoxListAdapter(context,R.layout.checkbox_list_item,new CheckBoxListItemWithVarFilter[0]);
			devicetype_list_view.setAdapter(adapter);
		}
	}
	
	/**
	 * Puts the list into a blank, empty state: it makes sure the search header exists, attaches an
	 * empty adapter and removes the empty footer. It also resets isSelectAll so the next toggle
	 * selects all rows.
	 */
	private static void emptylist(){
		showSearchHeader();
		adapter=new CustomJnCheckBoxListAdapter(context,R.layout.checkbox_list_item,new CheckBoxListItemWithVarFilter[0]);
		devicetype_list_view.setAdapter(adapter);
		adapter.clearSelections();
		isSelectAll = true;
		if(devicetype_list_view.getFooterViewsCount()>0 && footerLayout!=null){
			devicetype_list_view.removeFooterView(footerLayout);
		}		
	}
	
	/**
	 * Asks for the login password in a dialog. The delete request is sent only if the typed text
	 * equals LoginActivity.password; otherwise a toast reports the wrong password. The negative
	 * button just closes the dialog.
	 */
	public static void confirmDeleteBox(final long id,final String title,final int junctionOrgId,final String junctionOrgName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = activity.getLayoutInflater();
        final View layoutDialog=inflater.inflate(R.layout.alert_password_layout, null);
        final EditText editText=(EditText) layoutDialog.findViewById(R.id.alert_password);
		builder.setView(layoutDialog)
				.setTitle(context.getResources().getString(R.string.confirm_delete))
				.setIcon(R.drawable.ic_delete)
				.setMessage(context.getResources().getString(R.string.confirm_delete_des))
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						if(editText.getText().toString().equals(LoginActivity.password))
							deleteItem(id,title,junctionOrgId,junctionOrgName);
						else
							Toast.makeText(context,context.getResources().getString(R.string.incorrect_pwd), Toast.LENGTH_SHORT).show();
					}
				});
		builder.create().show();
	}
	
	/**
	 * The dialog is not cancelable, so only its single button closes it.
	 */
	private static void notifyAlert(String title, String msgStr) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(msgStr);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.done),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		alertDialogBuilder.show();
	}
	
	/**
	 * Alternates between selecting and clearing all rows. Starting with isSelectAll true, the
	 * first call selects all and sets the flag to false, and the second call clears all. On an
	 * empty adapter the flag is left unchanged.
	 */
	public static void toggleSelectAll() {
		if(adapter!=null){
			if(adapter.isEmpty())
				Toast.makeText(context,context.getResources().getString(R.string.no_items_selected), Toast.LENGTH_LONG).show();
			else{
				adapter.setFullSelection(isSelectAll);
		        isSelectAll = !isSelectAll ;
			}
		}
	}

	/**
	 * Choosing a type first resets the status to 1 through changeJnStatus, which drops a
	 * disconnected or frozen status filter. The type and purpose are then set and the filter is
	 * run again with the current search text. invalidateOptionsMenu makes the host rebuild its
	 * menu for the new filter state.
	 */
	private static void changeFiltering(int junctionType,int endconnectionPurposeType) {
		changeJnStatus(1,0);
		filterType=junctionType;
		Connections.endconnectionPurposeType=endconnectionPurposeType;
		adapter.setEndConPurposeType(Connections.endconnectionPurposeType);
		adapter.setFilterType(filterType);
		String filterText = listSearch.getText().toString();
		adapter.getFilter().filter(filterText);
		activity.invalidateOptionsMenu(); 
	}
	
	/**
	 * Only re-applies the search text; the device restriction itself comes from the server through
	 * requestJunctionsWithDeviceId.
	 */
	private static void changeDevFiltering() {
		String filterText = listSearch.getText().toString();
		adapter.getFilter().filter(filterText);
		activity.invalidateOptionsMenu(); 
	}
	
	/**
	 * Changes only the status and purpose filters, leaving filterType as it is, and re-runs the
	 * filter with the current search text.
	 */
	private static void changeJnStatus(int status,int endconnectionPurposeType) {
		jnStatus=status;
		Connections.endconnectionPurposeType=endconnectionPurposeType;
		adapter.setEndConPurposeType(Connections.endconnectionPurposeType);
		adapter.setJnStatus(jnStatus);
		String filterText = listSearch.getText().toString();
		adapter.getFilter().filter(filterText);
		activity.invalidateOptionsMenu();	
	}
	
	/**
	 * Menu entries map to type values -1, 1, 2, 3 and 0, or to statuses 2 and 0. MenuPopupHelper
	 * is used so that the menu icons are shown.
	 */
	public static void showFilterPopup(View v) {
	    PopupMenu popup = new PopupMenu(context, v);
	    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	        public boolean onMenuItemClick(MenuItem item) {
	        	switch (item.getItemId()) {
				case R.id.filter_all:
					changeFiltering(-1,0);
					return true;
				case R.id.filter_jnbox_small:
					changeFiltering(1,0);
					return true;
				case R.id.filter_jnbox_large:
					changeFiltering(2,0);
					return true;
				case R.id.filter_ctrlroom:
					changeFiltering(3,0);
					return true;
				case R.id.filter_endcon:
					changeFiltering(0,0);
					return true;
				case R.id.filter_disconnected:
					changeJnStatus(2,0);
					return true;
				case R.id.filter_freezed:
					changeJnStatus(0,0);
					return true;
				default:
					return false;
				}
	        }
	    });
	    MenuInflater inflater = popup.getMenuInflater();
	    inflater.inflate(R.menu.junction_filter_menu, popup.getMenu());
	    MenuPopupHelper menuHelper = new MenuPopupHelper(context,(MenuBuilder) popup.getMenu(), v);
	    menuHelper.setForceShowIcon(true);
	    menuHelper.show();
	}
	
	public static void showDeviceFilterPopup(View v) {
	    PopupMenu popup = new PopupMenu(context, v);
	    int groupId=0;
	    // Id 0 is used for the "All" entry, and the click handler treats id 0 as clearing the
	    // device filter.
	    popup.getMenu().add(groupId, 0, 100, context.getResources().getString(R.string.all));
	    for(String each:deviceDetailsList){
	    	// An entry such as "7#Pump" becomes a menu item with id 7 titled "Pump".
	    	String[] devDetails=each.split("#");
	    	int devId=Integer.parseInt(devDetails[0]);
	    	popup.getMenu().add(groupId, devId, 100, devDetails[1]);
	    }
	    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	        public boolean onMenuItemClick(MenuItem item) {
	        	int itemm_id=item.getItemId();
	        	if(itemm_id == 0){
	        		showAllJunctionsAndHideBtns();
	        	}else{
	        		// The filtered request is sent first and its reply arrives later through
	        		// RequestData. Meanwhile the filter state is updated and the label shows the
	        		// chosen device straight away.
	        		requestJunctionsWithDeviceId(item.getItemId());
	        		filterDevType=item.getItemId();
	        		changeDevFiltering();
	        		changeFiltering(-1,0);
	        		filterDevicesTxt.setText(getDeviceName(filterDevType));
	        		filterContainerLayout.setVisibility(View.VISIBLE);
	        	}
	        	return true;
	        }
	    });
	    popup.show();
	}
	
	/**
	 * Reloads the full list, clears the device filter, resets the type filter to all and hides the
	 * filter bar.
	 */
	private static void showAllJunctionsAndHideBtns() {
		requestAllJunctions();
		filterDevType=0;
		changeFiltering(-1,0);
		filterContainerLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Finds the device by comparing its id as text and returns the "junctions containing" label
	 * with its name, or "" when no entry matches.
	 */
	private static String getDeviceName(int filterDevType) {
		for(String eachDeviceDetail:deviceDetailsList){
			String[] devDetails=eachDeviceDetail.split("#");
			if(devDetails[0].equals(""+filterDevType)){
				return context.getResources().getString(R.string.junctions_containing)+" "+devDetails[1];
			}
		}
		return "";
	}
	
	/**
	 * Loads only junctions linked to one device, using RequestData in "receive" mode under the
	 * "alljunctions" tag, and shows the loading popup first.
	 */
	public static void requestJunctionsWithDeviceId(int dev_id) {
		MainActivity.loadingPopup.showLoadingPopUp(activity);
		String apimethod = "GetJunctionsByDevId?orgId=" + MainActivity.orgId +"&devId="+dev_id;
		String url= MainActivity.ip+apimethod ;
		Log.d("api_req", url);
		new RequestData(context).execute(url, "receive","alljunctions");
	}
	
	/**
	 * Clears the list before sending, so repeated calls never duplicate entries. A reply of "0" or
	 * "" leaves the list empty; otherwise the reply is split on "&&" into one "id#name" entry per
	 * device. Request errors are only logged, which leaves the device popup with just "All".
	 */
	private static void getAllDevices() {
		String apimethod = "GetAllDevices?orgId="+MainActivity.orgId;
		apimethod=(MainActivity.ip + apimethod).replaceAll(" ", "%20");
		Log.d("api_req", apimethod);
		deviceDetailsList.clear();
		
		StringRequest strReq = new StringRequest(Request.Method.GET, apimethod,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						Log.d("Result", result.toString());
						if (result.equals("0") || result.isEmpty()) {
							
						} else {
							try {
								String[] deviceDetails=result.split("&&");
								for(int i=0;i<deviceDetails.length;i++){
									deviceDetailsList.add(deviceDetails[i]);
								}
								
							} catch (Exception e) {
								Log.d("ShowUserDetails", e.toString());
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.d("Result", "Error: " + error.getMessage());
					}
				});
	
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, "api_req");
	}
		
	/**
	 * When the paid period has expired, this makes the banner visible and loads an ad request with
	 * registered test devices, fixed targeting and, if MainActivity has one, the current location.
	 */
	private void checkAndShowAds(final View rootView) {
		if (LoginActivity.isPaidVersionExpired) {
			MobileAds.initialize(getActivity().getApplicationContext(),getResources().getString(R.string.banner_ad_unit_id));
			AdView mAdView = (AdView)rootView. findViewById(R.id.adView);
			mAdView.setVisibility(View.VISIBLE);
			AdRequest.Builder builder=new AdRequest.Builder();
			builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
			builder.addTestDevice("54FB968CE27CAC9CCF2C9554B457F649");
			builder.setGender(AdRequest.GENDER_MALE);
			GregorianCalendar calendar=new GregorianCalendar(1985,1,1);
			builder.setBirthday(calendar.getTime());
			if(MainActivity.locationForAd != null){
				builder.setLocation(MainActivity.locationForAd);
			}
			mAdView.loadAd(builder.build());
		}
	}
	
}
