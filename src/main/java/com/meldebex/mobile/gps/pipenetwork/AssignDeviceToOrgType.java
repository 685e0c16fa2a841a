/*
 * Lets the user tick devices in a checkable list and assign them to an organisation role given by
 * the "type" extra. onCreate reads the extras, stores itself in static fields and calls
 * requestAllDevices, which asks the server for every device of the organisation through
 * RequestData. responseAllDevices fills the list and then calls requestAllDevicesOfOrgType, whose
 * reply is matched by id to pre-check the rows of devices already holding the role. The Done menu
 * item joins the checked ids and sends them with the role. A success reply closes the screen. The
 * static fields carry list, adapter and context between the instance methods and the static
 * response methods.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class AssignDeviceToOrgType extends AppCompatActivity {
	static ListView deviceSelectorList;
	/**
	 * Rows currently shown, kept so that responseAllDevicesOfToOrgType can find rows by device id.
	 */
	static CheckBoxListItem[] item;
	static Context context;
	static Activity activity;
	static CustomCheckBoxListAdapter adapter;
	/**
	 * Role number sent to both the role query and the assign call. It is static and defaults to 1,
	 * so a launch without the "type" extra reuses the value left by an earlier launch.
	 */
	static int type = 1;
	/**
	 * Ids, as strings, of the devices that already hold the role.
	 */
	static List<String> deviceIds;
	static FrameLayout footerLayout;
	/**
	 * Comma-joined ids of the checked rows, rebuilt on each save; null means nothing was checked.
	 */
	String checkedDeviceIds = null;
	String checkedDeviceNames = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assign_device_to_org_type);

		//RECEIVING EXTRAS
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("type")) {
			type = extras.getInt("type");
		}
		String header = "Operator or Distributor";
		if (extras.containsKey("title")) {
			header = extras.getString("title");
		}
		// The static request and response methods use these, so they must be set before
		// requestAllDevices runs.
		context = this;
		activity = this;
		deviceIds = new ArrayList<String>();

		//TO SET ACTION BAR TITLE and ICON
		try {
			getSupportActionBar().setTitle("" + getResources().getString(R.string.add_devices_to) + " " + header);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.junctiontoppageicon);

		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
		deviceSelectorList = (ListView) findViewById(R.id.device_master_listview1);
		requestAllDevices();
	}


	//REQUESTS ALL DEVICES
	public static void requestAllDevices() {
		MainActivity.loadingPopup.showLoadingPopUp(activity);
		String pathToAppend = "GetAllDevices?" + "orgId=" + MainActivity.orgId;
		String apiString = MainActivity.ip + pathToAppend;
		Log.d("api_req", apiString);
		new RequestData(context).execute(apiString, "receive", "populateDevicesMasterListForType");

	}

	//RETURN OF ALL DEVICES
	public static void responseAllDevices(String response) {
		// Resets the list to an empty adapter and drops any empty-state footer before the reply is
		// judged.
		emptylist(deviceSelectorList);
		MainActivity.loadingPopup.dismissLoadingPopup();
		// matches("0") matches the whole string, so only the exact reply "0" counts as "no
		// devices" and shows the empty footer; an empty reply means the request failed.
		if ((response.matches("0")) || (response.isEmpty())) {
			if (response.matches("0")) {
				showEmptyFooter(deviceSelectorList);
			} else {
				Toast.makeText(context, context.getResources().getString(R.string.failed_to_load_devices), Toast.LENGTH_LONG).show();
			}
		} else if (response.length() > 0) {
			CheckBoxListItem[] items = new SplitRawData().splitDevices_Checkable(response, context);
			populateDevicesCheckable(items);
			// Runs only after the list is populated, because its reply checks rows in item and
			// adapter.
			requestAllDevicesOfOrgType();
		}
	}

	//POPULATE DEVICES
	public static void populateDevicesCheckable(CheckBoxListItem[] items) {
		CheckBoxListItem[] checkAbleItems = items;
		item = checkAbleItems;
		adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, checkAbleItems);
		setUpOnClickListItem();
		deviceSelectorList.setAdapter(adapter);
		if (adapter != null) {
			// Starts every row unchecked; the pre-check step toggles rows and relies on this.
			adapter.clearSelections();
			adapter.notifyDataSetChanged();
		}
	}

	private static void setUpOnClickListItem() {
		deviceSelectorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
				final CheckBoxListItem item = adapter.getItem(position);
				// The adapter holds the checked state that saveSelectedDevicesToOrgType reads back
				// by position.
				adapter.toggleSelection(item);
				int id1 = item.id;
				String name = item.title;
				String type = item.description;
				Log.d("Adapter Clicked" + item.isChecked, "id = " + id1 + " position = " + position + " " + name + " " + type);
			}
		});
	}


	//UPDATES CHECKBOX STATE OF ORG ASSOCIATED DEVICES

	public static void requestAllDevicesOfOrgType() {
		MainActivity.loadingPopup.showLoadingPopUp(activity);
		String pathToAppend = "GetDeviceByRole?" + "orgId=" + MainActivity.orgId + "&role=" + type;
		String apiString = MainActivity.ip + pathToAppend;
		Log.d("api_req", apiString);
		new RequestData(context).execute(apiString, "receive", "populateDevicesOfOrgType");

	}

	//RETURN OF DEVICES OF ORG TYPE

	public static void responseAllDevicesOfToOrgType(String response) {
		// Cleared so ids from an earlier reply cannot check rows this time.
		deviceIds.clear();
		// A reply of "0" means no device holds the role, so nothing is checked and no message is
		// shown.
		if ((response.matches("0")) || (response.isEmpty())) {
			if (response.isEmpty()) {
				Toast.makeText(context, context.getResources().getString(R.string.failed_to_load_devices), Toast.LENGTH_LONG).show();
			}
		} else if (response.length() > 0) {
			// Records are separated by "&&" and fields by "#", and field 0 is the device id. For
			// example, "5#Pump A&&9#Valve B" gives the ids 5 and 9.
			String[] strings = response.split("&&");
			for (int k = 0; k < strings.length; k++) {
				String[] info = strings[k].split("#");
				String deviceId = info[0];
				deviceIds.add(deviceId);


			}
			// Matching is by id, so devices of the same name are told apart. Each row is toggled at
			// most once, which relies on the selections having been cleared when the list was
			// populated.
			for (int i = 0; i < item.length; i++) {
				// Row ids are ints and the parsed ids are strings, so the row id is converted
				// before the lookup.
				if (deviceIds.contains(Integer.toString(item[i].id))) {
					adapter.toggleSelection(item[i]);
				}
			}
		}
		MainActivity.loadingPopup.dismissLoadingPopup();
	}



	/*TO ADD SELECTED DEVICES*/

	private void saveSelectedDevicesToOrgType() {
		int size = deviceSelectorList.getCount();
		checkedDeviceIds = null;
		checkedDeviceNames = null;
		SparseBooleanArray selectedPositions;
		if (adapter != null) {

			// The adapter's selections are keyed by row position, and get returns false for
			// positions never selected.
			selectedPositions = adapter.getSelectedIds();
			for (int i = 0; i < size; i++) {
				CheckBoxListItem device = (CheckBoxListItem) deviceSelectorList.getItemAtPosition(i);

				// For example, if rows 0 and 2 are checked with ids 5 and 9, the ids become "5,9"
				// and the names "Pump A, Valve B".
				if (selectedPositions.get(i) == true) {
					if (checkedDeviceIds != null) {
						checkedDeviceIds += "," + device.id;
					} else {
						checkedDeviceIds = Integer.toString(device.id);
					}
					if (checkedDeviceNames != null) {
						checkedDeviceNames += ", " + device.title;
					} else {
						checkedDeviceNames = device.title;
					}

				}
			}
			Log.d("AddDeviceToOrg", "Names" + checkedDeviceNames + "\nids:" + checkedDeviceIds);
			assignDeviceRequest(checkedDeviceIds);
		}

	}

	private static void assignDeviceRequest(String checkedDeviceIds) {
		// A null list means no row was checked, so nothing is sent and the user is told.
		if (checkedDeviceIds != null) {
			MainActivity.loadingPopup.showLoadingPopUp(activity);
			// Sends the org, the role, the joined ids such as "5,9", and the login name.
			String pathToAppend = "AssginDeviceToBaseList?" + "orgId=" + MainActivity.orgId + "&role=" + type + "&deviceId=" + checkedDeviceIds + "&loginId=" + Uri.encode(LoginActivity.userName);
			String apiString = MainActivity.ip + pathToAppend;
			// The loginId is encoded above. Only spaces are encoded here; the ids go into the
			// URL unchanged.
			String apiString1 = apiString.replaceAll(" ", "%20");
			Log.d("api_req", apiString1);
			new RequestData(context).execute(apiString1, "send", "assignDevicesToOrgType");
		} else {
			Toast.makeText(context, context.getResources().getString(R.string.no_devices_selected), Toast.LENGTH_LONG).show();
		}

	}

	public static void responseAssignDevicesToOrgType(String response) {

		MainActivity.loadingPopup.dismissLoadingPopup();

		// As in the other replies, "0" or an empty string is a failure; any other text is taken as
		// success and closes the screen.
		if ((response.matches("0")) || (response.isEmpty())) {

			Toast.makeText(context, context.getResources().getString(R.string.failed_to_assign_devices), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
			activity.finish();
		}
	}


	private static void showEmptyFooter(ListView lv) {
		emptylist(lv);

		// The footer is added at most once. Passing false makes it unselectable, so taps on it are
		// not treated as device rows.
		if (lv.getFooterViewsCount() < 1) {
			footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
			lv.addFooterView(footerLayout, null, false);
			// The adapter is set again after addFooterView so that the list shows the footer
			// together with its rows.
			adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItem[]{});
			lv.setAdapter(adapter);
		}
	}

	private static void emptylist(ListView lv) {
		adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItem[]{});
		lv.setAdapter(adapter);
		// Removes the footer only when one is attached, so lists without it are left unchanged.
		if ((lv.getFooterViewsCount() > 0) && (lv != null)) {
			lv.removeFooterView(footerLayout);
		}
	}

	//MENU
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_sub_done, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.addItem) {
			// The Done item is the only path that saves the selection.
			saveSelectedDevicesToOrgType();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
