/*
 * Shows a junction's routes as a checkbox list sorted by title. It can pre-check routes passed in
 * for editing. On Done it hands the checked routes' ids and titles to FragmentAddJunction and
 * closes. onCreate reads the extras, wires the Done button, then either fills the list from the
 * parsed route string or shows an empty-list footer. The adapter, activity, context and footer are
 * static fields shared by the static helpers, so onCreate sets context and activity before
 * emptylist or showEmptyFooter runs.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddJunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class RouteSelector extends Activity {
	
	String routeString = null;
	String checkedRouteIds = null;
	String checkedRouteNames = null;
	ListView routeSelectorList;
	Button doneBtn;
	static CustomCheckBoxListAdapter adapter;
	static Activity activity;
	static FrameLayout footerLayout;
	static Context context;
	/**
	 * Routes in displayed, title-sorted order. It stays null until populateRouteswithCheckbox
	 * runs, which is why the pre-select step checks it.
	 */
	CheckBoxListItem[] item;
	/**
	 * Comma-separated route ids to pre-check, such as "3,7", read from the selectedRouteIds extra.
	 */
	String selectedRouteIds_edit = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_selector);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The launching intent must carry extras, but each key is optional; a missing routeString
		// leads to the empty-footer branch.
		if(extras.containsKey("routeString")) {
			routeString = extras.getString("routeString");
		}
		
		if(extras.containsKey("selectedRouteIds")) {
			selectedRouteIds_edit = extras.getString("selectedRouteIds");
		}
		
		context = this;
		activity = this;
		routeSelectorList = (ListView)findViewById(R.id.routeSelectorListView);
		doneBtn = (Button)findViewById(R.id.routeSelectedBtn);
		doneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveSelectedRoutesToJunction();
				finish();
			}
		});
		
		if(routeString != null) {
			// Resetting to an empty adapter first also removes any empty-state footer still
			// attached to the list.
			emptylist(routeSelectorList);
			populateRouteswithCheckbox(new SplitRawData().splitRoutesJunction(routeString,context));
			
			// Pre-select the routes passed in for editing
			if(selectedRouteIds_edit != null) {
				if(item != null) {
					// Each listed id toggles every item with that id. An id given twice is toggled
					// back off, ids matching no item are ignored, and a non-numeric entry makes
					// parseInt throw NumberFormatException.
					adapter.clearSelections();
					String[] selected = selectedRouteIds_edit.split(",");
					for (int i = 0; i < selected.length; i++) {
						int selId = Integer.parseInt(selected[i]);
						for (int j = 0; j < item.length; j++) {
							if(item[j].id == selId) {
								adapter.toggleSelection(item[j]);
					    	}
						}
					}
				}
			}
		}
		else {
			showEmptyFooter(routeSelectorList);
		}
	}
	
	/**
	 * Compares lower-cased titles, so "alpha" sorts before "Beta". A null title throws.
	 */
	public static Comparator<CheckBoxListItem> COMPARE_BY_TITLE = new Comparator<CheckBoxListItem>() {
	    public int compare(CheckBoxListItem one, CheckBoxListItem other) {
	        return one.title.toLowerCase().compareTo(other.title.toLowerCase());
	    }
	};
	
	public void populateRouteswithCheckbox(CheckBoxListItem[] routes) {
		ArrayList<CheckBoxListItem> arrayList = new ArrayList<CheckBoxListItem>(Arrays.asList(routes));
		Collections.sort(arrayList, COMPARE_BY_TITLE);
		// Serial numbers are 1-based positions after sorting: titles "Pump" and "inlet" become
		// inlet = 1 and Pump = 2.
		item = new CheckBoxListItem[arrayList.size()];
        for(int k = 0; k < arrayList.size(); k++){
        	arrayList.get(k).slno = k+1;
        	item[k] = arrayList.get(k);
         }
		adapter = new CustomCheckBoxListAdapter(this, R.layout.checkbox_list_item, item);
		// The listener reads the static adapter at click time, so it works whichever adapter is
		// current when the tap happens.
		setUpOnClickListItem();
		routeSelectorList.setAdapter(adapter);
		
		if(adapter != null) {
			// A freshly built adapter starts with no checks; the caller applies any pre-selection
			// afterwards.
			adapter.clearSelections();
			adapter.notifyDataSetChanged();
		}
	}
	
	private void setUpOnClickListItem() {
		routeSelectorList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) 
            {
            	// Start the CustomListViewAnimation 
                view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.list_item_animation));
                
                CheckBoxListItem clickedItem;
                
                clickedItem = adapter.getItem(position);
                
                // Selection state lives in the adapter, not in the list view, and is read back
                // from it when saving.
                adapter.toggleSelection(clickedItem);
                
                int id_ = clickedItem.id;
                String title = clickedItem.title;
                String des = clickedItem.description;
                Log.d("Adapter Clicked"+ clickedItem.isChecked,"id = "+ id_ + " position = "+position +" " + title + " " + des);
            }
        });
		
	}
	
	private void saveSelectedRoutesToJunction() {
		int count = routeSelectorList.getCount();
		if(adapter != null) {
			SparseBooleanArray selected = adapter.getSelectedIds();
			for (int i = 0; i < count; i++) {
				CheckBoxListItem clickItem = (CheckBoxListItem) routeSelectorList.getItemAtPosition(i);
				// The selection array is looked up by list position i. Checking ids 4 and 9 titled
				// A and B gives "4,9" and "A, B". With nothing checked, both strings stay null and
				// null is passed on.
				if(selected.get(i)) {
					if(checkedRouteIds != null) {
						checkedRouteIds = checkedRouteIds + "," + clickItem.id;
					}
					else {
						checkedRouteIds = Integer.toString(clickItem.id);
					}
					
					if(checkedRouteNames != null) {
						checkedRouteNames = checkedRouteNames + ", " + clickItem.title;
					}
					else {
						checkedRouteNames = clickItem.title;
					}
				}
			}
			FragmentAddJunction.selectRoutesPressed(checkedRouteIds,checkedRouteNames);
			Log.d("RouteSelector", "Size" + count + " ids:" + checkedRouteIds);
		}
	}
	
	private static void showEmptyFooter(ListView listView) {
		emptylist(listView);
		// emptylist has just removed any old footer, so a fresh one is added. The false argument
		// makes the footer unselectable.
		if(listView.getFooterViewsCount() < 1) {
			footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
			listView.addFooterView(footerLayout, null, false);
			adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItem[0]);
			listView.setAdapter(adapter);
		}
	}
	
	/**
	 * Swaps in an empty adapter, then detaches the footer only if one is attached.
	 */
	private static void emptylist(ListView listView) {
		adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItem[0]);
		listView.setAdapter(adapter);
		if(listView.getFooterViewsCount() > 0) {
			if(listView != null) {
				listView.removeFooterView(footerLayout);
			}
		}
	}

}
