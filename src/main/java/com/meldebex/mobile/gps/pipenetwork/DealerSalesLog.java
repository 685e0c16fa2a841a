/*
 * Shows one dealer organisation's sales as a checkable, searchable list and, from the menu, flags
 * the checked sales as paid on the server. onCreate reads the org id, mode and title from the
 * intent extras, then loadDealerSales sends the fetch tagged "loadDealerSales". responseSales
 * takes the raw result and either fills the list, shows an empty footer or shows a failure toast.
 * Views, adapter and context are static so the static response methods can reach them, which means
 * onCreate must have run first. A successful payment update reloads the list.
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
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class DealerSalesLog extends AppCompatActivity {
	
	/**
	 * Static so the static response handlers can update the list after a request returns.
	 */
	static ListView dealerSalesListView;
	static CheckBoxListAdapterWithDisable adapter;
	static EditText listSearch;
	static  FrameLayout headerLayout,footerLayout;
	static Context context;
	static Activity activity;
	/**
	 * Stays 0 unless the extras carry "dealerOrgId"; being static, it otherwise keeps the value
	 * from an earlier launch.
	 */
	static int dealerOrgId;
	/**
	 * When true the menu's addItem action is hidden, so payment flags can be set only when the
	 * caller passes dealerMode false.
	 */
	boolean dealerMode = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dealer_sales_log);
		
		context = this;
		activity = this;

		String title = "Sales Log";

		// The caller must pass extras, since the containsKey calls below read this bundle
		// directly.
		Bundle extra = getIntent().getExtras();

		if(extra.containsKey("dealerMode")) {
			dealerMode = extra.getBoolean("dealerMode", true);
		}

		if(extra.containsKey("dealerOrgId")) {
			dealerOrgId = extra.getInt("dealerOrgId", 0);
		}
		if(extra.containsKey("title")) {
			title = extra.getString("title", "Sales Log");
		}
		

        try { 
        	getSupportActionBar().setTitle(title); 
     	   	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
     	   	getSupportActionBar().setHomeButtonEnabled(true); 
     	   	// Role type 4 gets the org icon; every other role gets the sales icon.
     	   	if(LoginActivity.orgRoleType == 4) {
     	   		getSupportActionBar().setHomeAsUpIndicator(R.drawable.orgicon);
     	   	} else {
     	   		getSupportActionBar().setHomeAsUpIndicator(R.drawable.salesicontop);
     	   	}
        } catch (NullPointerException e) {
     	   	e.printStackTrace();
        }
        
		dealerSalesListView = (ListView) findViewById(R.id.saleslog_listView);
		dealerSalesListView.setLongClickable(true);
		loadDealerSales();
	}
	
	
	private static void loadDealerSales() {
		MainActivity.loadingPopup.showLoadingPopUp(activity);
		String url = "GetAllDLR_Sales?orgId="+dealerOrgId;
		url = MainActivity.ip+url;
		// Spaces anywhere in the address, including MainActivity.ip, become %20 because the URL is
		// built by plain concatenation.
		url = url.replaceAll(" ", "%20");
		Log.d("api_req",url);
		new RequestData(context).execute(url,"receive","loadDealerSales");
	}
	
	public static void responseSales(String result) {
		// The list is reset before any branch, so a failed reload leaves an empty list with the
		// search header rather than stale rows.
		emptylist();
		MainActivity.loadingPopup.dismissLoadingPopup();
		
		// matches is a whole-string regex match, so only a result of exactly "0" counts as no
		// sales: "0" shows the empty footer, an empty string shows the load error, and anything
		// else is parsed into rows.
		if(!result.matches("0") && !result.isEmpty()) {
			if(result.length() > 0) {
				populateOrphanRouteswithCheckbox(new SplitRawData().splitDealerSalesItem(result,context));
			}
		} else {
			if(result.matches("0")) {
				showEmptyFooter();
			} else {
				Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public static void populateOrphanRouteswithCheckbox(CheckBoxListItem[] salesItems) {
		// This adapter replaces the empty one that emptylist installed, and its selections start
		// cleared.
		adapter = new CheckBoxListAdapterWithDisable(context, R.layout.checkbox_list_item, salesItems);
		setUpOnClickListItem();
		dealerSalesListView.setAdapter(adapter);
		if(adapter != null) {
			adapter.clearSelections();
			adapter.notifyDataSetChanged();
		}
	}
	
	private static void setUpOnClickListItem() {
		dealerSalesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowID) 
			{	// animate the clicked row
				view.startAnimation(AnimationUtils.loadAnimation(context,
						R.anim.list_item_animation));
				// position is offset by the search header
				CheckBoxListItem item = adapter.getItem(position-1);
				
				// Only the selection state changes here; nothing is sent until the menu action
				// runs.
				adapter.toggleSelection(item);
				
				int id = item.id;
				String title = item.title;
				String description = item.description;
				Log.d("Adapter Clicked" + item.isChecked,
						"id = "+ id + " position = "+ position + " " + title +
						" " + description);
			}
		});	
	}
	
	private void setPaymentStatusOfSelected() {
		int originalCount = adapter.getOriginalCount();
		CheckBoxListItem curItem;
		SparseBooleanArray selected = adapter.getSelectedIds();
		String selectedItems = null;
		
		// Walks the original, unfiltered items so rows checked before a search filter still count;
		// the selection array is keyed by that original index.
		for(int i = 0; i < originalCount; i++) {
			curItem = adapter.getOriginalItem(i);
			boolean value = selected.get(i);
			
			Log.d("CheckboxListItem", value + " Title " + curItem.title);

			// Builds a comma-separated id list; for example, checked indices 0 and 2 with ids 15
			// and 42 give "15,42".
			if(value) {
				if(selectedItems != null) {
					selectedItems += ","+curItem.id;
				} else {
					selectedItems = Integer.toString(curItem.id);
				}
			}
		}
		
		// Nothing is sent when no row is checked.
		if(selectedItems != null) {
			if(!selectedItems.isEmpty()) {
				setSalesPaymentStatus(selectedItems);
			}
		}
	}
	
	private void setSalesPaymentStatus(String selectedItems) {
		MainActivity.loadingPopup.showLoadingPopUp(activity);					
		// Only the login name is URI-encoded, because the id list holds just digits and commas.
		String url = "UpdateDLRPaymentFlag?dlrSId="+selectedItems+"&orgId="+LoginActivity.orgId+"&loginId="+Uri.encode(LoginActivity.userName);
		url = MainActivity.ip+url;
		url = url.replaceAll(" ", "%20");
		Log.d("api_req",url);
		new RequestData(this).execute(url,"send","setPaymentStatus");
	}
	
	public static void setSalesPaymentStatusResponse(String result) {
		MainActivity.loadingPopup.dismissLoadingPopup();
		// Any result other than "0" or empty counts as success and triggers a fresh load.
		if(!result.matches("0") && !result.isEmpty()) {
			Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
			loadDealerSales();
		} else {
			Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Adds the search header once per list view; later calls see a header count of 1 and do
	 * nothing.
	 */
	private static void showSearchHeader() {
		//Search List View Controls
		if(dealerSalesListView.getHeaderViewsCount() < 1) {
			/*sets the layout for the search text field*/
			headerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_search, null);
			dealerSalesListView.addHeaderView(headerLayout, null, false);
			listSearch = (EditText) headerLayout.findViewById(R.id.list_search);

			// The watcher reads the static adapter on each change, so it filters whichever adapter
			// is current rather than the one present when the header was added.
			listSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// filter the sales list by the search query
					adapter.getFilter().filter(s);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
		}
	}

	private static void showEmptyFooter() {
		emptylist();
		// emptylist has just installed an empty adapter and removed the old footer, so only the
		// header remains and the empty footer is added.
		if(dealerSalesListView.getCount() - dealerSalesListView.getHeaderViewsCount() < 1) {
			footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
			dealerSalesListView.addFooterView(footerLayout);

			adapter = new CheckBoxListAdapterWithDisable(context,R.layout.checkbox_list_item,new CheckBoxListItem[0]);
			dealerSalesListView.setAdapter(adapter);
		}
	}

	private static void emptylist() {
		showSearchHeader();
		adapter = new CheckBoxListAdapterWithDisable(context,R.layout.checkbox_list_item,new CheckBoxListItem[0]);
		dealerSalesListView.setAdapter(adapter);
		adapter.clearSelections();

		// Removes the empty-state footer left by an earlier "0" result before new rows are shown.
		if(dealerSalesListView.getFooterViewsCount() > 0) {
			if(footerLayout != null) {
				dealerSalesListView.removeFooterView(footerLayout);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_sub_done, menu);
		
		if(dealerMode) {
			MenuItem menuItem = menu.findItem(R.id.addItem);
	    	menuItem.setVisible(false);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.addItem:
			// The action goes ahead only when the logged-in org id is 1; otherwise the tap is
			// consumed with no effect.
			if(LoginActivity.orgId == 1) {
				setPaymentStatusOfSelected();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
