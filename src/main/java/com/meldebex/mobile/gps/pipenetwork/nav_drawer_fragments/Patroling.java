/*
 * Lets the user pick a patrol date, a severity and a set of users, and then either shows those
 * users' patrols on the map or in a list screen, or deletes their patrol data for the chosen date
 * after a confirmation. onCreateView wires the date field, severity spinner and user list, then
 * fetches the organisation's users over Volley. The response is split into checkbox items and
 * loaded into a fresh adapter, and items whose text carries the localized "disabled" word are
 * greyed out. viewSelectedOnMap and deleteAllDataBeforeSpecificDate are the public actions. Both
 * walk the adapter's original items against its selection array to build a comma-separated id
 * string, so they read the adapter that the user-list response installed.
 */
package com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.meldebex.mobile.gps.pipenetwork.CheckBoxListItemWithVariable;
import com.meldebex.mobile.gps.pipenetwork.CustomCheckBoxListAdapterUser;
import com.meldebex.mobile.gps.pipenetwork.LoginActivity;
import com.meldebex.mobile.gps.pipenetwork.MainActivity;
import com.meldebex.mobile.gps.pipenetwork.R;
import com.meldebex.mobile.gps.pipenetwork.SplitRawData;
import com.meldebex.mobile.gps.pipenetwork.ViewPatrolingAsList;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Patroling extends Fragment {

	/**
	 * Holds the chosen date as dd-MM-yyyy text, and that text is sent unchanged as the date for
	 * the map, list and delete actions.
	 */
	EditText patrolDate;
	/**
	 * Built in setUpDatePicker; newCalendar keeps the last date the user picked.
	 */
	DatePickerDialog datePickerDialog;
	Calendar newCalendar;
	ListView user_list_view;
	CustomCheckBoxListAdapterUser selectableAdapter;
	Context context;
	Spinner severitySpinner;
	/**
	 * Rebuilt on every viewSelectedOnMap call and left null when nothing is selected; being
	 * static, the value is shared by every instance of this fragment.
	 */
	static String checkedUserIDs;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The activity is kept as context because the async callbacks and adapters below need it
		// after onCreateView returns.
		context=getActivity();
		View rootView = inflater.inflate(R.layout.fragment_patroling, container,
				false);
		
		patrolDate=(EditText) rootView.findViewById(R.id.patroldate);
		patrolDate.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View view) {
			        // The dialog exists before any click can happen, because setUpDatePicker runs
			        // in onCreateView before the view is returned.
			        datePickerDialog.show();
			    }
			  });
		severitySpinner=(Spinner) rootView.findViewById(R.id.severity_spinner);
		ArrayAdapter<CharSequence> severityAdapter;
		// The selected position of this spinner (0-based) is what gets sent as the severity, not
		// the label text.
		severityAdapter = ArrayAdapter.createFromResource(context, R.array.severity, R.layout.spinner_item);
		severityAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
		severitySpinner.setAdapter(severityAdapter);
		user_list_view=(ListView) rootView.findViewById(R.id.userListView);
		
		// Must run after patrolDate is found, since it writes today's date into that field.
		setUpDatePicker();
		getActivity().invalidateOptionsMenu();
		// Asynchronous; the list stays empty until the response arrives.
		requestAllUsers();
		checkAndShowAds(rootView);
		return rootView;
	}

	/**
	 * Fills the field with today's date and builds a dialog that opens on today's date and can't
	 * go past the current moment.
	 */
	private void setUpDatePicker() {
		newCalendar = Calendar.getInstance();
		final int mDay = newCalendar.get(Calendar.DAY_OF_MONTH);
		final int mMonth = newCalendar.get(Calendar.MONTH);
		final int mYear = newCalendar.get(Calendar.YEAR);
		final int mHour = newCalendar.get(Calendar.HOUR_OF_DAY);
		final int mMinute = newCalendar.get(Calendar.MINUTE);
		// Locale.ENGLISH keeps the formatted digits ASCII whatever the device locale is.
		final SimpleDateFormat dateformat = new SimpleDateFormat("dd-MM-yyyy",
				Locale.ENGLISH);
		patrolDate.setText(dateformat.format(newCalendar.getTime()));
		datePickerDialog = new DatePickerDialog(context,new DatePickerDialog.OnDateSetListener() {
	        public void onDateSet(DatePicker view, int year, int monthOfYear,
	                int dayOfMonth) {
	            // set day of month , month and year value in the edit text
	            int newMonthOfYear = monthOfYear+1;
	            // DatePicker months are 0-based, hence the +1 above; for example, day 5 with month
	            // index 2 builds "5-3-" plus the year, unpadded.
	            String date_ = dayOfMonth + "-" + newMonthOfYear + "-" + year ;
				java.util.Date date = null;
				// Parsing and reformatting pads the text to two-digit day and month ("05-03-…");
				// on ParseException the field keeps its previous text.
				try {
					date = dateformat.parse(date_);
					newCalendar.setTime(date);
					patrolDate.setText(dateformat.format(newCalendar.getTime()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
	           	           
	        }

	    }, mYear, mMonth, mDay);
		// Blocks future dates, so the patrol date is always today or earlier.
		datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());

	}
	/**
	 * Shows the loading popup and issues a GET for every user of MainActivity.orgId. Both
	 * callbacks dismiss the popup; success hands the body to responseAllUsers and failure shows an
	 * "unable to load" toast.
	 */
	public void requestAllUsers() {

		MainActivity.loadingPopup.showLoadingPopUp(getActivity());
		//Creating a string request
		String api_url="GetAllUsers?orgId="+MainActivity.orgId;
		String url = MainActivity.ip+api_url;
		Log.d("api_req",url);
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				MainActivity.loadingPopup.dismissLoadingPopup();
				Log.d("Result", response.toString());
				responseAllUsers(response.toString());
			}
		},
		new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				MainActivity.loadingPopup.dismissLoadingPopup();
				VolleyLog.d("Result", "Error: " + error.getMessage());
				Toast.makeText(context, context.getResources().getString(R.string.unable_to_load),
						Toast.LENGTH_LONG).show();
			}
		}
				);
		//Adding the request to the queue
		AppController.getInstance().addToRequestQueue(stringRequest,"api_req");
	}

	/**
	 * Clears the list first so old rows and checks don't linger. A body of exactly "0" means no
	 * users and shows the empty footer, an empty body shows an error toast, and anything else is
	 * parsed into checkbox items.
	 */
	public void responseAllUsers(String response) {
		emptylist(user_list_view);
		MainActivity.loadingPopup.dismissLoadingPopup();
		// matches("0") is true only when the whole body is the single character 0.
		if (!(response.matches("0"))&&!(response.isEmpty())) {
			if (response.length() > 0) {

				SplitRawData splitData = new SplitRawData();
				CheckBoxListItemWithVariable[] userItems = splitData.splitUserDataForPatrol(response,context);
				populateUserList(userItems);
			}
		} else {
			if (response.matches("0")) {
				showEmptyFooter(user_list_view);
			} else {
				Toast.makeText(context, context.getResources().getString(R.string.unable_to_load),
						Toast.LENGTH_LONG).show();

			}

		}
	
	}
	/**
	 * Installs a new adapter with the click listener, starts with no item checked, then disables
	 * the flagged users; disabling needs the adapter already set here.
	 */
	public void populateUserList(CheckBoxListItemWithVariable[] userItems){
		selectableAdapter = new CustomCheckBoxListAdapterUser(context,
				R.layout.checkbox_list_item, userItems);
		setUpOnClickListItem();
		user_list_view.setAdapter(selectableAdapter);
		selectableAdapter.clearSelections();
		setupDisabledItem(userItems);

	}
	/**
	 * Matches by substring: any item whose dataString contains the localized "disabled" text
	 * anywhere is disabled in the adapter.
	 */
	private void setupDisabledItem(CheckBoxListItemWithVariable[] userItems) {
		int noOfItems=userItems.length;
		if ( noOfItems > 0) {
			for (int i = 0; i < noOfItems; i++) {
				Log.d("userItems",userItems[i].code);
				if (userItems[i].dataString.contains(context.getResources().getString(R.string.disabled))) {
					selectableAdapter.disableItem(userItems[i]);
				}
			}

	}
	}
	/**
	 * Each tap toggles the item in the adapter; that selection state is what getSelectedIds
	 * returns to the map and delete actions.
	 */
	private void setUpOnClickListItem() {
		user_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        
		    	view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
		        CheckBoxListItemWithVariable items = selectableAdapter.getItem(position);
		        selectableAdapter.toggleSelection(items);
		        int listId=items.id;
		        Log.d("Adapter Clicked", "id = " + id + " position = " + position + " " +items.title+" "+items.description);  
		    }
		});	
	}

	/**
	 * Drops the old selections and swaps in an empty adapter, so stale users can't stay checked
	 * across reloads.
	 */
	private void emptylist(ListView listview) {
		if(selectableAdapter!=null){
		selectableAdapter.clearSelections();
		}
		selectableAdapter = new CustomCheckBoxListAdapterUser(context,
				R.layout.checkbox_list_item, new CheckBoxListItemWithVariable[0]);
		listview.setAdapter(selectableAdapter);

	}
	private void showEmptyFooter(ListView listview) {
		emptylist(listview);		
		// The footer count check keeps repeated "no users" responses from stacking more than one
		// footer; the footer is added as not selectable.
		if (listview.getFooterViewsCount() < 1) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.list_item_empty, null);
			listview.addFooterView(layout,null, false);
			selectableAdapter = new CustomCheckBoxListAdapterUser(context,
					R.layout.checkbox_list_item, new CheckBoxListItemWithVariable[0]);
			listview.setAdapter(selectableAdapter);

		}

	}
	/**
	 * native_state true passes the ids, date and severity to MainActivity.viewMultiplePatrols;
	 * false opens ViewPatrolingAsList with the same data plus parallel name and id lists. For
	 * example, with users 7, 12 and 30 and the first and third checked, the id string is "7,30".
	 */
	public void viewSelectedOnMap(boolean native_state){

		String patrolDates=patrolDate.getText().toString();
		int severity= severitySpinner.getSelectedItemPosition();
		int itemCount=selectableAdapter.getOriginalCount();
		ArrayList<String> userNames= new ArrayList<String>();
		ArrayList<Integer> userIds= new ArrayList<Integer>();
		  // Reset so that an earlier call's selection isn't carried into this one.
		  checkedUserIDs=null;
		  String checkedUserCodes=null;	
		  SparseBooleanArray userItemChecked = selectableAdapter.getSelectedIds();
		  for (int i = 0; i < itemCount; i++) {
			  CheckBoxListItemWithVariable userItems=selectableAdapter.getOriginalItem(i);
			  if(userItems!=null){
				  // The selection array is keyed by original index, and SparseBooleanArray.get
				  // returns false for any index that was never set.
				  boolean userSelectedState=userItemChecked.get(i);
				  Log.d("CheckboxListItem",userSelectedState+" Title "+ userItems.title);
				  if(userSelectedState){
					  userIds.add(userItems.id);					  
					  userNames.add(userItems.title);
					  if (checkedUserIDs!=null){
						  checkedUserIDs=checkedUserIDs+","+userItems.id;
						  checkedUserCodes=checkedUserCodes+","+userItems.dataCode;
					  }else{
						  checkedUserIDs=Integer.toString(userItems.id);
						  checkedUserCodes=Integer.toString(userItems.dataCode);
					  }
				  }
			  }
		  }
		  if(checkedUserIDs!=null){
			  // The map path gets severity as a string, while the list intent below gets it as an
			  // int extra.
			  String severityString=severity+"";
			  if(native_state){
				MainActivity.viewMultiplePatrols(checkedUserIDs,patrolDates,severityString);
			  }
			  else {Intent refreshAction = new Intent(context, ViewPatrolingAsList.class);
				  refreshAction.putExtra("userIds", checkedUserIDs);
				  refreshAction.putExtra("date", patrolDates);
				  refreshAction.putExtra("severity", severity);
				  refreshAction.putStringArrayListExtra("userNameList", userNames);
				  refreshAction.putIntegerArrayListExtra("userIdList", userIds);
				  startActivity(refreshAction);
			  }
		  }
		  else{
			  // Reached when no original item is checked, so nothing is opened.
			  Toast.makeText(context, context.getResources().getString(R.string.no_items_selected), Toast.LENGTH_SHORT).show();
		  }	
	}
	/**
	 * Builds the same comma-separated id string as viewSelectedOnMap, then asks for confirmation
	 * with the field's date; nothing is sent until the user confirms.
	 */
	public void deleteAllDataBeforeSpecificDate(){
		int itemCount=selectableAdapter.getOriginalCount();
		String selectedUserIDs=null;
		SparseBooleanArray userItemChecked = selectableAdapter.getSelectedIds();
		for (int i = 0; i < itemCount; i++) {
			CheckBoxListItemWithVariable userItems=selectableAdapter.getOriginalItem(i);
			if(userItems!=null){
				boolean userSelectedState=userItemChecked.get(i);
				Log.d("CheckboxListItem",userSelectedState+" Title "+ userItems.title);
				if(userSelectedState){
					if (selectedUserIDs!=null){
						selectedUserIDs=selectedUserIDs+","+userItems.id;
						}
					else{
						selectedUserIDs=Integer.toString(userItems.id);
						}
				}
			}
		}
		  if(selectedUserIDs!=null){
			  String pDate= patrolDate.getText().toString();
			  confirmDeleteBox(pDate,selectedUserIDs);
		  }else{
			  Toast.makeText(context, context.getResources().getString(R.string.no_items_selected), Toast.LENGTH_SHORT).show();
		  }	
	}
	/**
	 * The final copies let the anonymous click listener capture the values. "Yes" sends the delete
	 * request, and "no" only closes the dialog.
	 */
	public void confirmDeleteBox(String dateToDel,String usersToDel){
	    final String UserToDelete = usersToDel;
	    final String DateToDelete = dateToDel;
		new AlertDialog.Builder(context)
	    .setTitle(context.getResources().getString(R.string.confirm_delete))
	    .setMessage(context.getResources().getString(R.string.delete_all_patrolmarkers_des)+"\n"
	    			+ context.getResources().getString(R.string.date)+" : "+dateToDel)
	    .setIcon(R.drawable.ic_delete)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

	        public void onClick(DialogInterface dialog, int whichButton) {
	    		deletePatrolData(DateToDelete,UserToDelete);
	        }})
	    .setNegativeButton(android.R.string.no, null).show();

	}
	/**
	 * Sends a GET with the org, the comma-separated user ids, the dd-MM-yyyy date and the
	 * URL-encoded login name; only the login name is encoded. Any non-empty body other than "0"
	 * counts as success.
	 */
	private void deletePatrolData(String date,String usersToDel){

		 MainActivity.loadingPopup.showLoadingPopUp(getActivity());
		 String api_url="DeletePatrolByDate?orgId="+MainActivity.orgId+"&userId="+usersToDel+"&rDate="+date+"&loginId="+Uri.encode(LoginActivity.userName);
		 String url = MainActivity.ip+api_url;
		 Log.d("api_req",url);
		 StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>(){
		 @Override
		 public void onResponse(String response) {
			 MainActivity.loadingPopup.dismissLoadingPopup();
		 Log.d("Result", response.toString());
		 String result = response.toString();
		 if (!(result.equals("0"))&&!(result.isEmpty())) 
			 Toast.makeText(context, context.getResources().getString(R.string.success_delete),
						Toast.LENGTH_LONG).show();
		 else{
			 Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete),
						Toast.LENGTH_LONG).show();
		 		 	}

		 
		 }
		 },
		 new Response.ErrorListener(){
		 @Override
		 public void onErrorResponse(VolleyError error) {
			 MainActivity.loadingPopup.dismissLoadingPopup();
		 VolleyLog.d("Result", "Error: " + error.getMessage());
		 Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete),
					Toast.LENGTH_LONG).show();
		 }
		 }
		 );
		 //Adding the request to the queue
		 AppController.getInstance().addToRequestQueue(stringRequest,"api_req");

	}

	/**
	 * Runs only when LoginActivity.isPaidVersionExpired is true. It initialises Mobile Ads, makes
	 * the banner visible and loads a request with targeting, adding the device location only when
	 * one is known.
	 */
	private void checkAndShowAds(View rootView) {
		if(LoginActivity.isPaidVersionExpired){
			MobileAds.initialize(getActivity().getApplicationContext(),
					getResources().getString(R.string.banner_ad_unit_id));
			AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
			mAdView.setVisibility(View.VISIBLE);
			AdRequest.Builder adReq = new AdRequest.Builder();
			// Devices registered this way receive test ads rather than live ones.
			adReq.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
			adReq.addTestDevice("54FB968CE27CAC9CCF2C9554B457F649");
			adReq.setGender(AdRequest.GENDER_MALE);
			adReq.setBirthday(new GregorianCalendar(1980, java.util.Calendar.FEBRUARY, 1).getTime());
			if (MainActivity.locationForAd!=null){
				adReq.setLocation(MainActivity.locationForAd);}
			AdRequest adRequest= adReq.build();
			mAdView.loadAd(adRequest);
		}
	}

}
