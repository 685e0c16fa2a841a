/*
 * Lists the allotments for one dealer organisation from the server, with a long-press menu to edit
 * or delete an entry. onCreate reads the extras and calls requestAllAllotments.
 * responseAllAllotment clears the list, then shows an empty footer, an error toast or the parsed
 * items, and populateAllotmentList attaches the long-click handler. Deleting goes through a
 * confirmation dialog and a "send" request, and its response reloads the whole list. The handlers
 * are static and reach the screen through static fields, so they act on the most recently created
 * instance.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

public class DealerAllotment extends AppCompatActivity {
	/**
	 * onCreate overwrites these with each new instance, so static callbacks always target the
	 * latest screen.
	 */
	static Context context;
	static Activity activity;
	private static ListView manageAllotmentList;
	static CustomListAdapter adapter;
	static FrameLayout footerLayout;
	/**
	 * Static and set only when the extra is present, so a launch without "orgId" reuses the
	 * previous value.
	 */
	static int dealerOrgId;
	/**
	 * Like dealerOrgId, this keeps the previous launch's value when the extra is absent.
	 */
	static boolean dealerMode = true;
	static ListItem[] deviceItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dealer_allotment);

		context = this;
		activity = this;
		String title = "Dealer name";

		// getExtras() returns null when the intent has no extras, and the next line would then
		// throw, so callers must pass extras.
		Bundle intent_values = getIntent().getExtras();
		if (intent_values.containsKey("orgId")) {
			dealerOrgId = intent_values.getInt("orgId", 0);
		}
		if (intent_values.containsKey("title")) {
			title = intent_values.getString("title", "Dealer name");
		}
		if (intent_values.containsKey("dealerMode")) {
			dealerMode = intent_values.getBoolean("dealerMode", true);
		}

		//show details on action bar
		try {
			// getSupportActionBar() can return null, which the catch below absorbs.
			getSupportActionBar().setTitle(title);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.orgicon);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}


		manageAllotmentList = (ListView)findViewById(R.id.manage_allotment_listview);
		manageAllotmentList.setLongClickable(true);

		requestAllAllotments();
	}//END ONCREATE

	public static void requestAllAllotments() {
		MainActivity.loadingPopup.showLoadingPopUp(activity);
		String requestURL = "getDLRAllotmenntByOrgId?orgId="+dealerOrgId;
		requestURL = MainActivity.ip+requestURL;
		Log.d("api_req",requestURL);
		new RequestData(context).execute(requestURL,"receive","DealerAllotmentMaster");
	}

	public static void responseAllAllotment(String response) {
		// Always resets the adapter and footer first, so stale rows never stay beside new results.
		emptylist();
		MainActivity.loadingPopup.dismissLoadingPopup();
		// "0" means the server has nothing to show, so the empty footer is used; an empty string
		// is treated as a load failure.
		if (response.matches("0") || response.isEmpty()) {
			if (response.matches("0")) {
				showEmptyFooter();
			} else {
				Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
			}
		} else if(response.length() > 0){
			// This local array shadows the static field; populateAllotmentList stores it there.
			ListItem[] deviceItems = new SplitRawData().splitAllotment(response,context);
			populateAllotmentList(deviceItems);
		}
	}

	public static void populateAllotmentList(ListItem[] deviceItems) {
		// The long-click handler indexes this array by list position, so it must be the same array
		// the adapter shows.
		DealerAllotment.deviceItems = deviceItems;
		adapter = new CustomListAdapter(context, R.layout.list_item,
				deviceItems);
		setUpOnClickCableTypeItem();
		manageAllotmentList.setAdapter(adapter);
	}

	private static void setUpOnClickCableTypeItem() {

		manageAllotmentList
		.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				final int selectedId = deviceItems[position].id;
				final String title = deviceItems[position].title;
				final String code = deviceItems[position].code;
				final String remarks = deviceItems[position].description;

				Log.v("long clicked", "pos: " + position + " ID:" + selectedId);

				showPopup(view, position, parent, selectedId, title, code, remarks);

				return true;
			}
		});
	}


	/**
	 * id arrives widened to long and is narrowed back to int in editItem and deleteItem.
	 */
	public static void showPopup(View view, final int pos, final AdapterView<?> parent, final long id, final String title, final String code, final String remarks) {
		//popup menu 
		PopupMenu popup = new PopupMenu(context, view);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id_menu = item.getItemId();
				switch (id_menu) {
				case R.id.editmenubtn:
					editItem(id,pos,title, code, remarks);
					return true;

				case R.id.deletemenubtn:
					confirmDeleteBox(id, title);
					return true;

				default:
					return false;
				}
			}
		});
		popup.getMenuInflater().inflate(R.menu.actions, popup.getMenu());
		// In dealer mode both edit and delete are hidden, leaving only the other entries of
		// R.menu.actions.
		if (dealerMode) {
			popup.getMenu().findItem(R.id.editmenubtn).setVisible(false);
			popup.getMenu().findItem(R.id.deletemenubtn).setVisible(false);
		}
		popup.show();
		//end popup menu
	}//end show popup


	public static void confirmDeleteBox(final long id, final String title) {
		new AlertDialog.Builder(context)
		.setTitle(context.getResources().getString(R.string.confirm_delete))
		.setMessage(context.getResources().getString(R.string.confirm_delete_des))
		.setIcon(R.drawable.ic_delete)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteItem(id, title);}
		}).setNegativeButton(android.R.string.no, null).show();
	}//end confirm delete

	private static void editItem(final long id, final long pos, String title, String code, String remarks) {
		// Editing is only allowed when the logged-in organisation id is 1; otherwise the tap does
		// nothing.
		if (LoginActivity.orgId == 1) {
			Intent edit_item = new Intent(DealerAllotment.context, AddDealerAllotment.class);
			edit_item.putExtra("isEditMode",true);

			edit_item.putExtra("title", title);// name
			edit_item.putExtra("remarks", remarks);//desc


			// The edit screen always gets dealerMode false, while the add action in
			// onOptionsItemSelected passes the current mode.
			edit_item.putExtra("allotmentId", (int)id);
			edit_item.putExtra("dealerOrgId", dealerOrgId);
			edit_item.putExtra("dealerMode", false);

			context.startActivity(edit_item);
		}
	}

	private static void deleteItem(final long id, String title) { // Requests deletion of an item
		// The same organisation check as editItem; other organisations get no request and no
		// message.
		if (LoginActivity.orgId == 1) {
			deleteAllotmentRequest((int)id, title);
		}
	}

	private static void deleteAllotmentRequest(final int id, final String title) {
		MainActivity.loadingPopup.showLoadingPopUp(activity);
		String requestURL = "RemoveDLRAllotmennt?orgId="+dealerOrgId+"&aId="+id+"&loginId="+Uri.encode(LoginActivity.userName)+"&masterOrgId="+LoginActivity.orgId;
		// The login name is encoded above; this encodes only spaces.
		requestURL = (MainActivity.ip+requestURL).replaceAll(" ", "%20");
		Log.d("api_req",requestURL);
		// Sent in "send" mode with the tag deleteAllotment.
		new RequestData(context).execute(requestURL,"send","deleteAllotment");
	}

	public static void deleteAllotmentResponse(String response) {
		MainActivity.loadingPopup.dismissLoadingPopup();
		if (response.equals("0") || response.isEmpty()) {
			Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_SHORT).show();
		} else {
			// On success the list is fetched again rather than having the row removed locally.
			Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_SHORT).show();
			//refresh allotmentList
			requestAllAllotments();
		}
	}
	//-----------------------------------------------
	//show nothing to display message
	private static void showEmptyFooter() {
		//remove loading view or any view
		emptylist();

		//add empty footer message
		if (manageAllotmentList.getFooterViewsCount() < 1) {//only if doesn't have any view
			// emptylist has just removed the stored footer, so the count check normally passes.
			footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
			manageAllotmentList.addFooterView(footerLayout, null, false);
			// The adapter is set again after the footer is added; older Android versions only
			// accept footers added before setAdapter.
			adapter = new CustomListAdapter(context, R.layout.list_item,
					new ListItem[0]);
			manageAllotmentList.setAdapter(adapter);
		}
	}

	private static void emptylist() {
		// Installs an empty adapter, then removes the footer only if this class created it.
		adapter = new CustomListAdapter(context, R.layout.list_item,
				new ListItem[0]);
		manageAllotmentList.setAdapter(adapter);
		//checking if empty list footer added 
		if (manageAllotmentList.getFooterViewsCount() > 0) {
			if (footerLayout != null) {
				manageAllotmentList.removeFooterView(footerLayout); //remove the footer
			}

		}
	}
	//----------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_sub, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		switch (id) {
		case R.id.addItem:
		// Opens the add screen with the current dealer id and mode; the list is not refreshed on
		// return.
		Intent add_item = new Intent(this, AddDealerAllotment.class);
		add_item.putExtra("isEditMode",false);
		add_item.putExtra("dealerOrgId", dealerOrgId);


		add_item.putExtra("dealerMode", dealerMode);

		startActivity(add_item);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}//END CLASS
