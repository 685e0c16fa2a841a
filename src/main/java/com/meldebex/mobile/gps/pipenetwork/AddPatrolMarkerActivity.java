/*
 * Collects remarks, a route and a severity for a patrol marker at a given position, and sends them
 * to the server as a GET request that either creates a new marker or updates an existing one.
 * onCreate reads the launch extras, builds both spinners and sends one route lookup per id in a
 * comma-separated list. Each reply appends to the shared id and name lists behind the route
 * spinner. Saving needs a selected route and non-empty remarks. A successful reply is joined to
 * the local marker fields, passed to the home map fragment after a short delay, and the screen
 * closes.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AddPatrolMarkerActivity extends Activity {
	
	Context context;
	EditText remarksTxt;
	Spinner routeSpinner, severitySpinner;
	
	/**
	 * These are parallel lists: index i of one matches index i of the other, both filled in the
	 * order route replies arrive, and savePatrolMarker reads the id at the spinner's selected
	 * position.
	 */
	List<String> routeNameList, routeIdList;
	ArrayAdapter<String> routeSpinnerAdapter;
	
	/**
	 * markerMapString is a '#'-separated marker record; in edit mode fields 0, 2, 3, 5, 6 and 7
	 * are read as id, remarks, severity, user id, date and time.
	 */
	String routeIdsInMap, markerIdEdit, userIdEdit, markerMapString, dateEdit, timeEdit;
	String suggestedRouteId;
	double lat, lng;
	
	/**
	 * Together these two flags decide in addMarkerToMap which screen learns about the saved
	 * marker.
	 */
	boolean isEditMode = false, isMapVisible;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_patrol_marker);
		
		// getExtras is dereferenced directly, so the activity must be started with extras.
		Bundle bundle = getIntent().getExtras();
		if (bundle.containsKey("suggestedRouteId"))
			suggestedRouteId = bundle.getString("suggestedRouteId", "0");
		if (bundle.containsKey("routeIdsInMap"))
			routeIdsInMap = bundle.getString("routeIdsInMap", "");
		if (bundle.containsKey("isEditMode"))
			isEditMode = bundle.getBoolean("isEditMode", false);
		
		if (bundle.containsKey("isMapVisible"))
			isMapVisible = bundle.getBoolean("isMapVisible", true);
		
		if (bundle.containsKey("lat"))
			lat = bundle.getDouble("lat", 0);
		if (bundle.containsKey("lng"))
			lng = bundle.getDouble("lng", 0);
		if (bundle.containsKey("markermapstring"))
			markerMapString = bundle.getString("markermapstring", "");
		
		
		context 			= this;
		routeIdList 		= new ArrayList<String>();
		routeNameList 		= new ArrayList<String>();
		remarksTxt    	  	= (EditText)findViewById(R.id.patrol_remarks);
		Button saveDetails  = (Button) findViewById(R.id.savebtn);
		Button cancelDetails  = (Button) findViewById(R.id.cancelbtn);
		
		EditTextFilter editTextFilter = new EditTextFilter();
		remarksTxt.setFilters(editTextFilter.setCharFilter(50));
		
		routeSpinner 	  = (Spinner)findViewById(R.id.route_spinner);
		severitySpinner   = (Spinner)findViewById(R.id.severity_spinner);
		
		ArrayAdapter<CharSequence> slopeSpinnerAdapter = ArrayAdapter.createFromResource(this,
		        R.array.gpssensitivity, R.layout.spinner_item);
		 
		// Specify the layout to use when the list of choices appears
		slopeSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
		// Apply the adapter to the spinner
		severitySpinner.setAdapter(slopeSpinnerAdapter);
		
		
		saveDetails.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				savePatrolMarker();

			}
		});
		cancelDetails.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				AddPatrolMarkerActivity.this.finish();

			}
		});
		
		// The adapter wraps routeNameList itself, so names appended later appear after
		// notifyDataSetChanged without a new adapter; this has to run before requestRoutes fills
		// the list.
		initRouteSpinner(routeNameList);
		
		requestRoutes(routeIdsInMap);
		
		if (isEditMode) {
			// Only remarks and severity are restored here; the route is chosen later, when the
			// reply whose id matches suggestedRouteId arrives.
			loadDataForEdit();
		}
		
	}
	
	private void loadDataForEdit() {
		
		// In edit mode the markermapstring extra is required; an empty string skips restoring.
		if (!markerMapString.isEmpty()) {
			String[] splitString = markerMapString.split("#");
			
			markerIdEdit = splitString[0];
			remarksTxt.setText(splitString[2]);
			dateEdit = splitString[6];
			timeEdit = splitString[7];
			userIdEdit = splitString[5];
			// Severity is stored 1-based while spinner positions are 0-based, so a stored 3
			// selects position 2; a value of 0 or less leaves the default selection.
			int severity = Integer.parseInt(splitString[3]);
			if (severity>0)
				severitySpinner.setSelection(severity-1);
			
		}
		
		
	}

	private void initRouteSpinner(List<String> routeNames) {
		routeSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, routeNames);
		routeSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
		routeSpinner.setAdapter(routeSpinnerAdapter);
		routeSpinnerAdapter.notifyDataSetChanged();
	}
	private void requestRoutes(String routeIdsInMap) {
		
		
		
		// Both lists are cleared together so they stay aligned before new replies are appended.
		routeIdList.clear();
		routeNameList.clear();
		
		if(routeIdsInMap!=null){
			
			// Example: "12,,15" splits into "12", "" and "15"; the empty entry is skipped, so two
			// requests are sent.
			String routeIds[]	= routeIdsInMap.split(","); 
			
			for (int i = 0; i < routeIds.length; i++) {
				if (routeIds[i].length() > 0){
					// The loading popup is shown only when the loop reaches the last element, and
					// only if that element is non-empty; every reply or error dismisses it.
					if (i == (routeIds.length -1)) {
						MainActivity.loadingPopup.showLoadingPopUp(AddPatrolMarkerActivity.this);
					}
					String urlSuffix =  "GetOneRoute?orgId="+MainActivity.orgId+"&routeId="+routeIds[i];
					
					
					String url = MainActivity.ip + urlSuffix;
					  // Only spaces are escaped in the URL; other characters are sent as they are.
					  url = url.replaceAll(" ", "%20");
					Log.d("api_req", url);
				
				    StringRequest jsonReq = new StringRequest(Request.Method.GET,
				    		url, new Response.Listener<String>() {
				                @Override
				                public void onResponse(String response) {
				                	MainActivity.loadingPopup.dismissLoadingPopup();
				                	Log.d("Result", response.toString());
				                	// A reply of exactly "0" or an empty body means the route
				                	// could not be loaded.
				                	if (response.matches("0") || response.isEmpty() ) {
				                		//loading failed
										Toast.makeText(context, getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
				                	} else {
				                		
				                		//Populating the values from response to the UI
				                		String[] resultsFromString = response.split("#");
				                		
										// The reply is '#'-separated, with the route id in field 0
										// and the name in field 3; each reply adds one entry to
										// each list, so positions stay matched.
										routeIdList.add(resultsFromString[0]);
										routeNameList.add(resultsFromString[3]);
										
										routeSpinnerAdapter.notifyDataSetChanged();
										
										int pos = routeIdList.indexOf(resultsFromString[0]);
										
										// Replies can arrive in any order, so the suggested route
										// is selected whenever its own reply lands.
										if (resultsFromString[0].equals(suggestedRouteId))
											routeSpinner.setSelection(pos);

				                	}

				                }
				            }, new Response.ErrorListener() {

				                @Override
				                public void onErrorResponse(VolleyError error) {
				                	MainActivity.loadingPopup.dismissLoadingPopup();
				                    VolleyLog.d("Result", "Error: " + error.getMessage());
				                }
				            });

						    // Adding request to volley request queue
						    AppController.getInstance().addToRequestQueue(jsonReq, "api_req");
				}
			}
		}
	}

	
	private void savePatrolMarker(){
		String reamrks   = remarksTxt.getText().toString();
		int routePos = routeSpinner.getSelectedItemPosition();
		// Nothing is saved, and no message shown, if no route has loaded yet or nothing is
		// selected.
		if (routePos < 0 || routePos >= routeIdList.size())
			return;
		String routeId = routeIdList.get(routePos);
		
		Calendar calendar = Calendar.getInstance();
		// Date and time come from the device clock at save time, as day-month-year and 12-hour
		// time with an English AM/PM marker; the space in the time becomes %20 when the URL is
		// built.
		SimpleDateFormat rDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
		SimpleDateFormat rTimeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
		String rDate = rDateFormat.format(calendar.getTime());
		String rTime = rTimeFormat.format(calendar.getTime());
		
		// Converts the spinner position back to 1-based severity: position 0 is sent as 1.
		int severity = severitySpinner.getSelectedItemPosition()+1;
		
		// Holds the local copy of the saved values in the order remarks, severity, route, user,
		// org, lat, lng, date, time; savePatrolResponse later puts the server reply in front of it
		// to form the map marker string.
		final String responseString = reamrks+"#"+	severity 	+"#"+
									   	routeId 	+"#"+
									   	LoginActivity.userId +"#"+
									   	LoginActivity.orgId+"#"+
									   	lat 		+"#"+
									   	lng 		+"#"+
									   	rDate 		+"#"+
									   	rTime;
		
		// Empty remarks stop the save without a message.
		if(!reamrks.isEmpty()){
			
			MainActivity.loadingPopup.showLoadingPopUp(AddPatrolMarkerActivity.this);
			
			// Free text must not break the query string
			String encodedRemarks = Uri.encode(reamrks);
			
			String urlSuffix = "";
			// New markers send the current clock time and position; updates keep the edited
			// record's date, time and user id and send no coordinates.
			if (!isEditMode) {
				urlSuffix = "SetPatrol?orgId="+MainActivity.orgId+
						"&routeId="+routeId+
						"&severity="+severity+
						"&remarks="+encodedRemarks+
						"&rDate="+rDate+
						"&rTime="+rTime+
						"&x="+lat+
						"&y="+lng+
						"&loginId="+Uri.encode(LoginActivity.userName)+""+
						"&userId="+LoginActivity.userId;
			}
			else {
				//Update patrol marker INFO.
				urlSuffix = "UpdatePatrol?orgId="+MainActivity.orgId+
						"&id="+markerIdEdit+
						"&routeId="+routeId+
						"&severity="+severity+
						"&remarks="+encodedRemarks+
						"&rDate="+dateEdit+
						"&rTime="+timeEdit+
						"&loginId="+Uri.encode(LoginActivity.userName)+""+
						"&userId="+userIdEdit;
			}
			
				
			
			// Tag used to cancel the request
			String tag_json_obj = "api_req";

			String url = MainActivity.ip + urlSuffix;
			  url = url.replaceAll(" ", "%20");
			Log.d("api_req", url);

		    StringRequest jsonReq = new StringRequest(Request.Method.GET,
		    		url, new Response.Listener<String>() {
		                @Override
		                public void onResponse(String response) {
		                	MainActivity.loadingPopup.dismissLoadingPopup();
		                	Log.d("Result", response.toString());
		                	
		                	savePatrolResponse(response, responseString);
		                	
		                }
		            }, new Response.ErrorListener() {

		                @Override
		                public void onErrorResponse(VolleyError error) {
		                	MainActivity.loadingPopup.dismissLoadingPopup();
		                	VolleyLog.d("Result", "Error: " + error.getMessage());
		                }
		            });
		 // Adding request to volley request queue
		    AppController.getInstance().addToRequestQueue(jsonReq, tag_json_obj);    
			
		}

	}
	
	public void savePatrolResponse(String response, String responseString) {
		
		MainActivity.loadingPopup.dismissLoadingPopup();
    	// "0" or an empty body means nothing was saved; the screen stays open so the user can try
    	// again.
    	if (response.matches("0") || response.isEmpty()) {
    		//Failed
    		Toast.makeText(context, getResources().getString(R.string.unable_to_save), Toast.LENGTH_SHORT).show();
    	} else {
    		//Success
			
			Toast.makeText(context, getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
			
			// The server reply becomes the first '#' field, ahead of the local fields, in the
			// string passed on to the map.
			String markerString = response+"#"+responseString;
			addMarkerToMap(markerString);
			
			// finish does not cancel the Runnable posted by addMarkerToMap, which still runs 400
			// ms later.
			this.finish();
    	}
		
	}
	
	private void addMarkerToMap(final String res){
		// An edit from the map sets ViewPatrolMarker.exitActivity and an edit from the list sets
		// ViewPatrolingAsList.dataChanged; a new marker sets neither.
		if (isMapVisible && isEditMode) {
			ViewPatrolMarker.exitActivity = true;
		} else if (!isMapVisible && isEditMode){
			ViewPatrolingAsList.dataChanged = true;
		}
		
		Handler handler = new Handler();
		// Cases after the delay: map and edit replaces the old marker, located through
		// markerMapString; map and new adds the marker; list and new adds it; list and edit
		// changes nothing on the map.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (isMapVisible && isEditMode)
					FragmentHome.updatePatrolMarker(markerMapString, res, true);
				else if (isMapVisible || !isEditMode)
					FragmentHome.addPatrolMarkerResponse(res);
			}
		}, 400);
		
	}

}
