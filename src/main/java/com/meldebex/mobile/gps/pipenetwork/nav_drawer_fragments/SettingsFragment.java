/*
 * Shows the settings menu as a list and opens the matching screen when an item is tapped.
 * LoginActivity.userType 0 gets the full layout and list, and any other value gets a limited one.
 * Clicks are dispatched by position, so each listener's position checks must stay in the same
 * order as the array its populate method builds. The full list has 8 items, or 9 when orgRoleType
 * is 3 or 4, or 11 for orgId 1; the limited list has 5. The list view, items and adapter are
 * static and replaced each time a view is created.
 */
package com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Arrays;

import com.meldebex.mobile.gps.pipenetwork.BroadcastMessage;
import com.meldebex.mobile.gps.pipenetwork.ChangePassword;
import com.meldebex.mobile.gps.pipenetwork.CustomListAdapter;
import com.meldebex.mobile.gps.pipenetwork.ExecuteAPI;
import com.meldebex.mobile.gps.pipenetwork.LicenseDetails;
import com.meldebex.mobile.gps.pipenetwork.ListItem;
import com.meldebex.mobile.gps.pipenetwork.LoginActivity;
import com.meldebex.mobile.gps.pipenetwork.ManageCableType;
import com.meldebex.mobile.gps.pipenetwork.ManageIncidentTypes;
import com.meldebex.mobile.gps.pipenetwork.ManageMSO;
import com.meldebex.mobile.gps.pipenetwork.ManageOrganizations;
import com.meldebex.mobile.gps.pipenetwork.ManageUsers;
import com.meldebex.mobile.gps.pipenetwork.OneTimeSettings;
import com.meldebex.mobile.gps.pipenetwork.R;
import com.meldebex.mobile.gps.pipenetwork.UsageStatus;

public class SettingsFragment extends Fragment {
	/**
	 * Static and reassigned by every onCreateView, so the latest created view owns it.
	 */
	private static ListView settings_list_view;
	static ListItem[] settingsItems;
	static CustomListAdapter adapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The two layouts use different list view ids, so each branch must look up its own id.
		if (LoginActivity.userType==0){
		View rootView = inflater.inflate(R.layout.fragment_settings,
				container, false);
		getActivity().invalidateOptionsMenu();
		settings_list_view=(ListView) rootView.findViewById(R.id.settings_list_view);
		populateSettingslist();
		return rootView;}
		else{
			View rootView = inflater.inflate(R.layout.fragment_settings_limited,
					container, false);
			getActivity().invalidateOptionsMenu();
			settings_list_view=(ListView) rootView.findViewById(R.id.settingslistViewLimited);
			populateSettingslistLimited();
			return rootView;}
	}
	/**
	 * Five items; here position 4 is change password, whereas in the full list position 4 is
	 * manage users.
	 */
	public void populateSettingslistLimited(){
		settingsItems=new ListItem[]{new ListItem(0,1,getResources().getString(R.string.general_settings),"",""),
				new ListItem(1,2,getResources().getString(R.string.manage_cable_types),"",""),
				new ListItem(2,3,getResources().getString(R.string.manage_incident_types),"",""),
				new ListItem(3,4,getResources().getString(R.string.manage_mso),"",""),
				new ListItem(4,5,getResources().getString(R.string.change_password),"","")};
		adapter=new CustomListAdapter(getActivity(),R.layout.list_item,settingsItems);
		setUpOnClickSettingsItemLimited();
		settings_list_view.setAdapter(adapter);
	}
	/**
	 * Positions 0 to 4 map one-to-one onto the five limited items; any other position does
	 * nothing.
	 */
	private void setUpOnClickSettingsItemLimited() {
		settings_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	view.startAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.list_item_animation));
		    	// The item is fetched only for the log line; the choice of screen depends on
		    	// position alone.
		    	ListItem items = (ListItem) parent.getItemAtPosition(position);
		        Log.d("Adapter Clicked", "id = " + id + " position = " + position + " " +items.title+" "+items.description);  
		        if (position==0){
		        	Intent intent = new Intent(getActivity(), OneTimeSettings.class);
		        	startActivity(intent);
		        }
		        if (position==1){
		        	Intent intent = new Intent(getActivity(), ManageCableType.class);
		        	startActivity(intent);
		        }
		        if (position==2){
		        	Intent intent = new Intent(getActivity(), ManageIncidentTypes.class);
		        	startActivity(intent);
		        }
		        if (position==3){
		        	Intent intent = new Intent(getActivity(), ManageMSO.class);
		        	startActivity(intent);
		        }
		        if (position==4){
		        	Intent intent =new Intent(getActivity(),ChangePassword.class);
		        	startActivity(intent);
		        }
		    }
		});	
	}
	/**
	 * Reached from onCreateView only when userType is 0, so userType < 1 always holds there and
	 * the first branch comes down to orgId 1. That branch adds manage organizations, Execute API
	 * and Broadcast Message, marked "SA" in their description, at positions 8 to 10.
	 */
	public void populateSettingslist() {
		if (LoginActivity.orgId == 1 && LoginActivity.userType < 1 ) {
			settingsItems = new ListItem[] { new ListItem(0, 1, getResources()
					.getString(R.string.general_settings), "", ""),
					new ListItem(1, 2, getResources().getString(
							R.string.manage_cable_types), "", ""),
					new ListItem(2, 3, getResources().getString(
							R.string.manage_incident_types), "", ""),
					new ListItem(3, 4, getResources().getString(R.string.manage_mso),
							"", ""),
					new ListItem(4, 5, getResources().getString(
							R.string.manage_users), "", ""),
							new ListItem(5, 6, getResources().getString(
									R.string.change_password), "", ""),
							new ListItem(6, 7, getResources().getString(
											R.string.usage_log), "", ""),
					new ListItem(7, 8, getResources()
							.getString(R.string.license_details), "", ""),
					new ListItem(8, 9, getResources().getString(
							R.string.manage_org), "SA", ""),
					new ListItem(9, 10, "Execute API", "SA", ""),
					new ListItem(10, 11, "Broadcast Message", "SA", "")};
		} else {
			settingsItems = new ListItem[] { new ListItem(0, 1, getResources()
					.getString(R.string.general_settings), "", ""),
					new ListItem(1, 2, getResources().getString(
							R.string.manage_cable_types), "", ""),
					new ListItem(2, 3, getResources().getString(
							R.string.manage_incident_types), "", ""),
					new ListItem(3, 4, getResources().getString(R.string.manage_mso),
							"", ""),
					new ListItem(4, 5, getResources().getString(
							R.string.manage_users), "", ""),
							new ListItem(5, 6, getResources().getString(
											R.string.change_password), "", ""),
							new ListItem(6, 7, getResources().getString(
														R.string.usage_log), "", ""),
					new ListItem(7, 8, getResources()
							.getString(R.string.license_details), "", "")};
			if (LoginActivity.orgRoleType == 3 || LoginActivity.orgRoleType == 4) {
				// Arrays.copyOf grows the 8-item array to 9 with a null at index 8, which the next
				// line fills before the adapter sees it.
				settingsItems = Arrays.copyOf(settingsItems, 9);
				settingsItems[8] = new ListItem(8, 9, getResources().getString(R.string.manage_org), "", "");
			}
		}
		adapter=new CustomListAdapter(getActivity(),R.layout.list_item,settingsItems);
		setUpOnClickSettingsItem();
		settings_list_view.setAdapter(adapter);
	}
	/**
	 * Positions 0 to 7 always open the same screens. Position 8 opens organization management in
	 * dealer mode only for orgRoleType 3 or 4 and outside dealer mode for orgId 1, and positions 9
	 * and 10 also require orgId 1, matching the only list that has them.
	 */
	private void setUpOnClickSettingsItem() {
		settings_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    	view.startAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.list_item_animation));
			    	ListItem items = (ListItem) parent.getItemAtPosition(position);
			        Log.d("Adapter Clicked", "id = " + id + " position = " + position + " " +items.title+" "+items.description);  
			        if (position==0){
			        	Intent intent = new Intent(getActivity(), OneTimeSettings.class);
			        	startActivity(intent);
			        }
			        if (position==1){
			        	Intent intent = new Intent(getActivity(), ManageCableType.class);
			        	startActivity(intent);
			        }
			        if (position==2){
			        	Intent intent = new Intent(getActivity(), ManageIncidentTypes.class);
			        	startActivity(intent);
			        }
			        if (position==3){
			        	Intent intent = new Intent(getActivity(), ManageMSO.class);
			        	startActivity(intent);
			        }
			        if (position==4){
			        	Intent intent = new Intent(getActivity(), ManageUsers.class);
			        	startActivity(intent);
			        }
			        if (position==5){
			        	Intent intent =new Intent(getActivity(),ChangePassword.class);
			        	startActivity(intent);
												}
										if (position ==6){
												Intent intent = new Intent(getActivity(), UsageStatus.class);
												// Usage status opens for the whole organisation,
												// with its name as the title and userMode set to
												// true.
												intent.putExtra("orgId", LoginActivity.orgId);
												intent.putExtra("title", LoginActivity.orgName);
												intent.putExtra("userMode", true);
												startActivity(intent);
													}
			        
			        if (position==7){ 
			        	Intent intent = new Intent(getActivity(), LicenseDetails.class);
			        	startActivity(intent);
			        }
			        if (position==8 ){
			        	// orgId 1 is checked first, so it wins even if that organisation's
			        	// orgRoleType is also 3 or 4.
			        	if(LoginActivity.orgId==1){
				        	Intent intent = new Intent(getActivity(), ManageOrganizations.class);
				        	intent.putExtra("dealerMode", false);
				        	startActivity(intent);
			        	}else if(LoginActivity.orgRoleType==3 || LoginActivity.orgRoleType==4){
			        		Intent intent = new Intent(getActivity(), ManageOrganizations.class);
			        		intent.putExtra("dealerMode", true);
			        		startActivity(intent);
			        	}
			        }
			        if (position==9 && LoginActivity.orgId==1 ){
			        	Intent intent = new Intent(getActivity(), ExecuteAPI.class);
			        	startActivity(intent);
			        }
			        if (position==10 && LoginActivity.orgId==1){
			        	Intent intent = new Intent(getActivity(), BroadcastMessage.class);
			        	startActivity(intent);
			        }
		    }
		});	
	}
}
