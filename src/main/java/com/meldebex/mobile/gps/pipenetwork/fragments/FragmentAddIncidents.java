/*
 * Collects, checks and submits an incident record for a route and cable type, either as a new
 * incident or as an update of an existing one. onCreateView binds every view into static fields,
 * binds adapters to empty lists and starts asynchronous RequestData lookups; the static response
 * methods take the raw reply text, fill the shared parallel lists and notify the adapters, and in
 * edit mode select the stored values. In edit mode populateDataForEdit fills the form from a
 * '#'-separated record and builds the date and time pickers; in create mode onCreateView builds
 * them. Saving reads the form, checks it, and sends a SetIncident or UpdateIncidentById query
 * whose reply saveIncidentResponse routes to the map or list screens.
 */
package com.meldebex.mobile.gps.pipenetwork.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.meldebex.mobile.gps.pipenetwork.AddMarkerActivity;
import com.meldebex.mobile.gps.pipenetwork.EditTextFilter;
import com.meldebex.mobile.gps.pipenetwork.LoginActivity;
import com.meldebex.mobile.gps.pipenetwork.MainActivity;
import com.meldebex.mobile.gps.pipenetwork.R;
import com.meldebex.mobile.gps.pipenetwork.RequestData;
import com.meldebex.mobile.gps.pipenetwork.UnitConvertor;
import com.meldebex.mobile.gps.pipenetwork.ViewIncidentMarker;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Incidents;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FragmentAddIncidents extends Fragment {

	/**
	 * Views are static so the static response methods and populateDataForEdit can reach them
	 * without a fragment instance.
	 */
	private static Spinner incident_type, route_spinner, cabletype_spinner,assigned_user,incident_status;
	/**
	 * Lists come in parallel pairs: the name at index i of a name list belongs to the id at index
	 * i of its code or id list, and spinner positions index both.
	 */
	static List<String> incidentTypeList, incidentTypeIds, routeCodeList,userIdList,cablesNameList, cableCodeList, routeNameList, userNameList;
	static String inc_name, inc_location, inc_time, inc_date, inc_type, inc_description,inc_job, inc_resdate, inc_restime,inc_elapsedtime,inc_status;
	/**
	 * Last status position handled; setResolvedDateTime returns early when the spinner reports
	 * this same position again.
	 */
	static int inc_status_pos;
	static DatePickerDialog datePickerDialog;
	/**
	 * The incident's date and time as picked; both pickers write into this one object and
	 * getElapsedTime measures from it.
	 */
	static Calendar newCalendar ;
	/**
	 * The *_edit values come from the record given to populateDataForEdit; dateString holds the
	 * dd-MM-yyyy date that is actually sent.
	 */
	static String incidentType_edit, cableid_edit, routeid_edit,userId_edit,routeid_of_selected,dateString,incidentId_edit,latitude_edit,longitude_edit;
	static ArrayAdapter<String> spinnserArrayAdapterIncidentType, spinnerArrayAdapter, spinnerArrayAdapterCables, spinnerArrayAdapterUser;
	Button savebtn, cancelBtn;
	/**
	 * Instance fields set by spinner listeners; an empty userid_of_selected means the "none" user
	 * entry is chosen.
	 */
	String cabletypeid_of_selected, userid_of_selected;
	static TimePickerDialog timePickerDialog;
	static Context context;
	static EditText incidentName, incidentTime, incidentDate, incidentLocation, incidentDescription,resolvedDate,resolvedTime ,elapsedTime, jobDescription;
	static Activity activity;
	/**
	 * Set once the first route reply arrives; until then the route listener ignores selections.
	 */
	static boolean loadedRoutes;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_add_incidents, container, false);
        // Stored statically so the static response methods, toasts and dialogs have a Context.
        context = getActivity();
		activity = getActivity();
		// Cleared so a date from an earlier form is not sent with this one.
		dateString = null;
		// Fresh lists that the init*Spinner adapters wrap directly, so later add and clear calls
		// show up after notifyDataSetChanged.
		routeNameList = new ArrayList<String>();
		cablesNameList = new ArrayList<String>();
		routeCodeList = new ArrayList<String>();
		cableCodeList = new ArrayList<String>();
		incidentTypeList = new ArrayList<String>();
        incidentTypeIds= new ArrayList<String>();
		userNameList = new ArrayList<String>();
		userIdList = new ArrayList<String>();
		incident_type = (Spinner) view.findViewById(R.id.junctiontype);
		incident_status = (Spinner) view.findViewById(R.id.incidentstatus);
		// Status entries come from the resource array; getStatusFromPos maps positions 0, 1 and 2
		// to Unattended, Attended and Resolved.
		ArrayAdapter<CharSequence> adapterStatus = ArrayAdapter.createFromResource(getActivity(), R.array.incidentstatus, R.layout.spinner_item);
		adapterStatus.setDropDownViewResource(R.layout.spinner_dropdown);
		incident_status.setAdapter(adapterStatus);
		incident_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Runs on every selection callback; repeats for the stored position are filtered
				// inside setResolvedDateTime.
				setResolvedDateTime();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		route_spinner = (Spinner) view.findViewById(R.id.incidentroutespinner);
		route_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
				// Skips callbacks fired while the list is empty or before any route reply, where
				// position would not index routeCodeList. A real selection loads the cable types
				// of that route.
				if(routeCodeList.size()>0 && loadedRoutes) {
					routeid_of_selected = routeCodeList.get(position);
					requestCableTypes(routeid_of_selected);
					Log.d("Route_spinner", "Selected" + position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		cabletype_spinner = (Spinner) view.findViewById(R.id.incidentcabletypespinner);
		cabletype_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
				// Guards against callbacks fired while the cable lists are cleared and awaiting a
				// reply.
				if (cableCodeList.size()>0) {
					Log.d("CableSelected", cableCodeList.get(position));
					cabletypeid_of_selected = cableCodeList.get(position);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		assigned_user = (Spinner) view.findViewById(R.id.assigned_user);
		assigned_user.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
				// Position 0 is the "none" entry that requestUsers adds with id "0"; choosing it
				// clears the user and the resolved date and time.
				String selectedId = userIdList.get(position);
				if(!selectedId.matches("0")) {//0 means none option
					userid_of_selected = selectedId;
				}
				else{
					userid_of_selected = "";
					resolvedTime.setText("");
					resolvedDate.setText("");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	
		incidentDate = (EditText) view.findViewById(R.id.incidentdate);
	
	    incidentTime = (EditText) view.findViewById(R.id.incidenttime);

		// Returning false lets the EditText handle the touch too. The dialog exists only after
		// setUpDatePicker has run, which happens in onCreateView in create mode and in
		// populateDataForEdit in edit mode.
		incidentDate.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				datePickerDialog.show();
				return false;
			}
		});

		incidentTime.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				timePickerDialog.show();
				return false;
			}
		});

        resolvedDate = (EditText) view.findViewById(R.id.incidentresolveddate);

		resolvedTime = (EditText) view.findViewById(R.id.incidentresolvedtime);

		elapsedTime = (EditText) view.findViewById(R.id.incidentelapsedtime);

		jobDescription = (EditText) view.findViewById(R.id.job_description);
			
		incidentName = (EditText) view.findViewById(R.id.incident_name);
	
	    incidentLocation = (EditText) view.findViewById(R.id.incident_location);
	    
	
	    incidentDescription=(EditText) view.findViewById(R.id.incident_description);

		// Caps free text at 50 characters for name and location and 400 for the two descriptions,
		// through filters built by EditTextFilter.
		EditTextFilter f = new EditTextFilter();
		incidentName.setFilters( f.setCharFilter(50));
		incidentLocation.setFilters( f.setCharFilter(50));
		incidentDescription.setFilters( f.setCharFilter(400));
		jobDescription.setFilters( f.setCharFilter(400));

		savebtn = (Button)view.findViewById(R.id.saveincidentbutton);

		savebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveIncidentRequest();
			}
		});
		
		cancelBtn = (Button)view.findViewById(R.id.cancelincidentbtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Cancel closes the host activity without sending anything.
				activity.finish();
			}
		});
		//Initializing spinners
		initRouteSpinner(routeNameList);
		initCableSpinner(cablesNameList);
		initIncidentTypeSpinner(incidentTypeList);
		initUserSpinner(userNameList);
		//Loading data
		if (!AddMarkerActivity.isEditMode ){
			requestRoutes(MainActivity.routeids_currently_in_map);
			setUpDatePicker();
		}
		// Types and users are loaded in both modes; in edit mode their responses select the stored
		// values.
		requestIncidentTypes();
		requestUsers();


		return view;
	}

	/**
	 * Seeds both dialogs from loadDate, which uses the date and time fields when filled and the
	 * current moment otherwise. Both listeners write into newCalendar and refuse any moment that
	 * is not before now.
	 */
	private static void setUpDatePicker(){
		newCalendar = loadDate();
		int day = newCalendar.get(Calendar.DAY_OF_MONTH);
		int month = newCalendar.get(Calendar.MONTH);
		int year = newCalendar.get(Calendar.YEAR);
		int hour = newCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = newCalendar.get(Calendar.MINUTE);

		datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear,
								  int dayOfMonth) {
				// DatePicker months are 0-based while the dd-MM-yyyy pattern is 1-based, so month
				// index 2 becomes 3 before parsing.
				monthOfYear = monthOfYear + 1;
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
				try {
					// setTime replaces the whole instant with the parsed date, so newCalendar's
					// hour and minute become midnight until a time is picked.
					newCalendar.setTime(sdf.parse(dayOfMonth + "-" + monthOfYear + "-" + year));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Only past moments are accepted; a future pick leaves both text fields unchanged
				// and shows a toast.
				if (newCalendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
					incidentDate.setText(sdf.format(newCalendar.getTime()));
					// dateString, not the field text, is what gets sent as incidentDate. It is set
					// only here and in populateDataForEdit, and cleared when the form is created.
					dateString = sdf.format(newCalendar.getTime());
					// Elapsed time is measured from newCalendar to the current time.
					elapsedTime.setText(getElapsedTime(Calendar.getInstance()));//Set current elapse time
					incidentDate.setError(null);
				} else {
					Toast.makeText(context, context.getResources().getString(R.string.cant_set_incident_for_futuredate), Toast.LENGTH_SHORT).show();
				}
			}
		}, year, month, day);

		// Passing false asks for a 12-hour dialog, matching the "hh:mm a" text used for the time
		// field.
		timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker timePicker, int hour, int minute) {
				// A picked 14:05 is written as "02:05 PM", the form loadDate parses back.
				final SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
				// Only hour and minute change, so the date already in newCalendar is kept.
				newCalendar.set(Calendar.HOUR_OF_DAY,hour);
				newCalendar.set(Calendar.MINUTE,minute);
				if (newCalendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
					incidentTime.setText(sdfTime.format(newCalendar.getTime()));
					elapsedTime.setText(getElapsedTime(Calendar.getInstance()));//Set current elapse time
					incidentTime.setError(null);
				} else {
					Toast.makeText(context, context.getResources().getString(R.string.cant_set_incident_for_futuredate), Toast.LENGTH_SHORT).show();
				}
			}
		}, hour, minute, false);
		timePickerDialog.setTitle(context.getResources().getString(R.string.select_time));
	}

	/**
	 * Joins the date and time text into one string parsed as "dd-MM-yyyy hh:mm a". It sets
	 * newCalendar itself as a side effect and returns that same object.
	 */
	private static Calendar loadDate() {
		Calendar calander;
		Log.d("loadDate","Length = " + incidentDate.getText().toString().length());
		if(incidentDate.getText().toString().length()>0) {
			try {
				final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.ENGLISH);
				// Assigned before parsing, so a parse failure is only logged and leaves the
				// calendar at the current time.
				newCalendar = Calendar.getInstance();
				newCalendar.setTime(sdf.parse(incidentDate.getText().toString() + " " + incidentTime.getText().toString()));
				Log.d("loadDate", newCalendar.getTime().toString());
			} catch (Exception e) {
				Log.e("LoadDate", e.toString());
			}
		}
		else {
			newCalendar = Calendar.getInstance();
		}
		calander =  newCalendar;
		return calander;
	}

	/**
	 * Position 2 (Resolved) stamps the current date and time into the resolved fields and
	 * refreshes the elapsed time; any other status clears the resolved fields.
	 */
	private void setResolvedDateTime() {
			if (incident_status != null) {
				// Repeat callbacks for the stored position return here, so a resolved time once
				// set is not stamped again.
				if (incident_status.getSelectedItemPosition() == inc_status_pos) {
					return;
				}
				inc_status_pos = incident_status.getSelectedItemPosition();
				inc_status = getStatusFromPos(inc_status_pos);
				if(inc_status_pos == 2) {
					Calendar c = Calendar.getInstance();
					SimpleDateFormat dateformat = new SimpleDateFormat("dd-MM-yyyy");
					SimpleDateFormat timeformat = new SimpleDateFormat("hh:mm a");
					resolvedDate.setText(dateformat.format(c.getTime()));
					resolvedTime.setText(timeformat.format(c.getTime()));
					elapsedTime.setText(getElapsedTime(c));
				} else {
					resolvedTime.setText("");
					resolvedDate.setText("");
				}
			}
	}

	/**
	 * Returns "0 days 0 hr 0 min" unless both date and time fields have text; otherwise splits now
	 * minus newCalendar into whole days, remaining hours and remaining minutes. A difference of
	 * 90,061,000 ms gives 1 day (86,400,000), then 3,661,000 ms left gives 1 hr, then 61,000 ms
	 * gives 1 min.
	 */
	private static String getElapsedTime(Calendar c) {
		//Calculate time for Elapsed time
		String elapse = "0 days 0 hr 0 min";
		if (!incidentTime.getText().toString().isEmpty() && !incidentDate.getText().toString().isEmpty()) {
			long inc = newCalendar.getTimeInMillis();
			long now = Calendar.getInstance().getTimeInMillis();
			long diff = now - inc;
			// 86,400,000 ms per day fits in an int, and the division happens on the long diff.
			long diffDays = diff / (24 * 60 * 60 * 1000);
			long diffHrs = (diff % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
			long diffMin = ((diff % (24 * 60 * 60 * 1000)) % (60 * 60 * 1000)) / (60 * 1000);
			elapse = diffDays + " days " + diffHrs + " hr " + diffMin + " min";
		}
		return  elapse;
	}

	/**
	 * The adapter wraps the given list itself, so the matching update method only needs to notify.
	 */
	private void initRouteSpinner(List<String> demoList) {
		spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, demoList);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
		route_spinner.setAdapter(spinnerArrayAdapter);
		spinnerArrayAdapter.notifyDataSetChanged();
	}

	/**
	 * Works only because the adapter wraps the same list object that routesResponse adds to.
	 */
	private static void updateRouteSpinner() {
		spinnerArrayAdapter.notifyDataSetChanged();
	}

	private void initCableSpinner(List<String> demoList) {
		spinnerArrayAdapterCables = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, demoList);
		spinnerArrayAdapterCables.setDropDownViewResource(R.layout.spinner_dropdown);
		cabletype_spinner.setAdapter(spinnerArrayAdapterCables);
		spinnerArrayAdapterCables.notifyDataSetChanged();
	}

	private static void updateCableSpinner() {
		spinnerArrayAdapterCables.notifyDataSetChanged();
	}

	private void initIncidentTypeSpinner(List<String> demoList) {
		spinnserArrayAdapterIncidentType = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, demoList);
		spinnserArrayAdapterIncidentType.setDropDownViewResource(R.layout.spinner_dropdown);
		incident_type.setAdapter(spinnserArrayAdapterIncidentType);
		spinnserArrayAdapterIncidentType.notifyDataSetChanged();
	}

	private static void updateIncidentTypeSpinner() {
		spinnserArrayAdapterIncidentType.notifyDataSetChanged();
	}

	private void initUserSpinner(List<String> demoList) {
		spinnerArrayAdapterUser = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, demoList);
		spinnerArrayAdapterUser.setDropDownViewResource(R.layout.spinner_dropdown);
		assigned_user.setAdapter(spinnerArrayAdapterUser);
		spinnerArrayAdapterUser.notifyDataSetChanged();
	}
	private static void updateUserSpinner() {
		spinnerArrayAdapterUser.notifyDataSetChanged();
	}

	/**
	 * Clears both route lists and sends one GetOneRoute request for each non-empty id in a
	 * comma-separated string; each reply adds one entry through routesResponse. A null string
	 * sends nothing and leaves the lists empty.
	 */
	private static void requestRoutes(String idOfcurrentRoutes) {
    	routeNameList.clear();
    	routeCodeList.clear();
		if(idOfcurrentRoutes != null) {
			// The popup is shown once for the whole batch, but every route reply dismisses it.
			MainActivity.loadingPopup.showLoadingPopUp(activity);
			String[] array = idOfcurrentRoutes.split(",");
			for(int a = 0; a < array.length; a++) {
				if(array[a].length()>0) {
					String dataurl = "GetOneRoute?orgId=" + AddMarkerActivity.orgId + "&routeId=" + array[a];
					dataurl = MainActivity.ip + dataurl;
					// Only spaces are escaped here; the ids and orgId are placed in the query as
					// they are.
					dataurl = dataurl.replaceAll(" ", "%20");
					Log.d("api_req", dataurl);
					new RequestData(context).execute(dataurl, "receive", "populateSpinnerRoutes");
				}
			}
		}
	}
	
	/**
	 * A reply of "0" or empty counts as failure. Otherwise the reply is one '#'-separated route:
	 * field 0 is the id and the label is field 3, a dash, then field 2, so at least four fields
	 * are needed.
	 */
	public static void routesResponse(String json) {
		MainActivity.loadingPopup.dismissLoadingPopup();
		String name, id;
		if(!json.matches("0") && !json.isEmpty()){
			String[] arraybytwo = json.split("#");
			name = arraybytwo[3] + " - " + arraybytwo[2];
			id = arraybytwo[0];
			routeNameList.add(name);
			routeCodeList.add(id);
			updateRouteSpinner();
			// Enables the route listener; the setSelection below then triggers it, which loads the
			// cables for the stored route.
			loadedRoutes = true;
			// Each reply checks again, since the stored route may arrive in any of the batch's
			// replies.
			if(AddMarkerActivity.isEditMode && routeCodeList.contains(routeid_edit)) {
				int routevalue = routeCodeList.indexOf(routeid_edit);
				route_spinner.setSelection(routevalue);
				routeid_of_selected = routeid_edit;
				Log.d("Selected", "Pos of " + routeid_edit + " = " + routevalue + " list " + routeCodeList.toArray());
			}
		}
		else {
			Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Clears the cable lists before asking for all cables on the given route, so a reply for one
	 * route never mixes with the last route's cables.
	 */
	private void requestCableTypes(String routeId) {
		cablesNameList.clear();
		cableCodeList.clear();
		
		if(routeId != null) {
			MainActivity.loadingPopup.showLoadingPopUp(getActivity());
			String dataurl = "GetAllCablesInRoute?orgId=" + AddMarkerActivity.orgId + "&routeId=" + routeId;
			dataurl = MainActivity.ip + dataurl;
			dataurl = dataurl.replaceAll(" ", "%20");
			Log.d("api_req", dataurl);
			new RequestData(getActivity()).execute(dataurl, "receive", "populateSpinnerCables");
		}
	}

		/**
		 * Records are separated by "&&" and fields by '#'. Field 0 is the cable id and the label
		 * joins the diameter in field 11, shown in local units through UnitConvertor, with field
		 * 12, so each record needs at least thirteen fields.
		 */
		public static void cablesResponse(String json){
			MainActivity.loadingPopup.dismissLoadingPopup();
			String name, id;
			if(!json.matches("0") && !json.isEmpty()){
				String[] array = json.split("&&");
				for(int i = 0; i< array.length; i++) {
					String[] arraybytwo = array[i].split("#");
					UnitConvertor uc = new UnitConvertor(context);
					name = uc.getLocalisedPipeDiaForDisplay(arraybytwo[11]) + " - " + arraybytwo[12];
					id = arraybytwo[0];
					cablesNameList.add(name);
					cableCodeList.add(id);
					updateCableSpinner();
				}

				// In edit mode the stored cable is selected by finding its id's index in
				// cableCodeList.
				if(AddMarkerActivity.isEditMode) {
					int cablevalue = cableCodeList.indexOf(cableid_edit);
					cabletype_spinner.setSelection(cablevalue);
				}
			}
			else {
				Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Clears the type lists and asks for all incident types of the organisation;
		 * incidentTypeResponse fills them.
		 */
		private void requestIncidentTypes() {
		incidentTypeIds.clear();
		incidentTypeList.clear();
		MainActivity.loadingPopup.showLoadingPopUp(getActivity());
		String dataurl = "GetIncidentTypesByOrgId?orgId=" + AddMarkerActivity.orgId;
		dataurl = MainActivity.ip + dataurl;
		dataurl = dataurl.replaceAll(" ", "%20");
		Log.d("api_req", dataurl);
		new RequestData(getActivity()).execute(dataurl, "receive", "populateSpinnerIncidentType");
	}

	/**
	 * Records are separated by "&&" and fields by '#', with the type id in field 0 and its name in
	 * field 1.
	 */
	public static void incidentTypeResponse(String json){
		MainActivity.loadingPopup.dismissLoadingPopup();
		String name, id;
		if(!json.matches("0") && !json.isEmpty()){
			String[] array = json.split("&&");
			for(int i = 0; i< array.length; i++) {
				String[] arraybytwo = array[i].split("#");
				name = arraybytwo[1];
                id = arraybytwo[0];
				incidentTypeList.add(name);
				incidentTypeIds.add(id);
				updateIncidentTypeSpinner();
			}

			if(AddMarkerActivity.isEditMode) {
				int inctype = 0;
				try {
					// Selects by the id's index in incidentTypeIds, replacing the position
					// populateDataForEdit set from the raw id; the catch only logs failures.
					inctype = incidentTypeIds.indexOf(incidentType_edit);
					incident_type.setSelection(inctype);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else {
			Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The "none" entry with id "0" is placed at position 0 before the request, so every user from
	 * the reply sits one position after its place in the reply.
	 */
	private void requestUsers() {
		userIdList.clear();
		userNameList.clear();
		userNameList.add(context.getResources().getString(R.string.none));
		userIdList.add("0");
		MainActivity.loadingPopup.showLoadingPopUp(getActivity());
		String dataurl = "GetAllUsers?orgId=" + AddMarkerActivity.orgId;
		dataurl = MainActivity.ip + dataurl;
		dataurl = dataurl.replaceAll(" ", "%20");
		Log.d("api_req", dataurl);
		new RequestData(getActivity()).execute(dataurl, "receive", "populateSpinnerUser");
	}

	/**
	 * Appends users after the "none" entry; records use "&&" between users and '#' between id
	 * (field 0) and name (field 1).
	 */
	public static void usersResponse(String json){
		MainActivity.loadingPopup.dismissLoadingPopup();
		String name, id;
		if(!json.matches("0") && !json.isEmpty()){
			String[] array = json.split("&&");
			for(int i = 0; i< array.length; i++) {
				String[] arraybytwo = array[i].split("#");
				name = arraybytwo[1];
				id = arraybytwo[0];
				userNameList.add(name);
				userIdList.add(id);
				updateUserSpinner();
			}

			if(AddMarkerActivity.isEditMode) {
				int useridpos = 0;
				try {
					if(!userIdList.isEmpty()){
						// Selects the stored user by its id's index, which already counts the
						// leading "none" entry.
						useridpos = userIdList.indexOf(userId_edit);
						Log.d("AddIncident", "pos" + useridpos + " " + userId_edit + "  " + userIdList.toString());
						assigned_user.setSelection(useridpos);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else {
			Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Proceeds if either a route or a cable type id is set, reads every field into the inc_*
	 * values, enforces that Attended and Resolved need an assigned user, then runs validate before
	 * building the request.
	 */
	private  void saveIncidentRequest(){
		if((routeid_of_selected != null) || (cabletypeid_of_selected != null)) {
			inc_name = incidentName.getText().toString();
			inc_location = incidentLocation.getText().toString();
			int typpos = incident_type.getSelectedItemPosition();
			// The type spinner position indexes incidentTypeIds because both lists are filled
			// together.
			inc_type = incidentTypeIds.get(typpos);
			inc_status_pos = incident_status.getSelectedItemPosition();
			inc_status = getStatusFromPos(inc_status_pos);
			// The date sent is dateString, set by the picker or by populateDataForEdit, not the
			// field text.
			inc_date = dateString;
			inc_time = incidentTime.getText().toString();
			inc_description = incidentDescription.getText().toString();
			inc_job = jobDescription.getText().toString();
			inc_resdate = resolvedDate.getText().toString();
			inc_restime = resolvedTime.getText().toString();
			inc_elapsedtime = elapsedTime.getText().toString();
			boolean datavalidated = true;
			//Check input is correct
			if (((userid_of_selected.matches("")) && (inc_status.equals("Attended") || inc_status.equals("Resolved")))) {
				Toast.makeText(context, context.getResources().getString(R.string.assign_user), Toast.LENGTH_LONG).show();
				datavalidated = false;
			}

			if (datavalidated) {
				if (validate()) {
					MainActivity.loadingPopup.showLoadingPopUp(getActivity());
					String dataurl;
					// A new incident takes orgId from LoginActivity and coordinates from
					// AddMarkerActivity; an update takes orgId from AddMarkerActivity and the id
					// and coordinates stored from fields 0, 10 and 11 of the edit record.
					if (!AddMarkerActivity.isEditMode) {
						dataurl = "SetIncident?orgId=" + LoginActivity.orgId + "&routeId=" + routeid_of_selected +
								"&cableTypeId=" + cabletypeid_of_selected +
								"&incidentTypeId=" + inc_type +
								"&incidentName=" + encodeParam(inc_name) +
								"&incidentLocation=" + encodeParam(inc_location) +
								"&incidentStatus=" + inc_status +
								"&incidentDate=" + encodeParam(inc_date) +
								"&incidentTime=" + encodeParam(inc_time) +
								"&Description=" + encodeParam(inc_description) +
								"&x=" + AddMarkerActivity.latitude + "&y=" + AddMarkerActivity.longitude +
								"&jobDes=" + encodeParam(inc_job) + "&elapsedTime=" + encodeParam(inc_elapsedtime) +
								"&userId=" + userid_of_selected + "&resolvedDate=" + encodeParam(inc_resdate) +
								"&resolvedTime=" + encodeParam(inc_restime) +
								"&loginId=" + encodeParam(LoginActivity.userName);
					} else {
						dataurl = "UpdateIncidentById?orgId=" + AddMarkerActivity.orgId + "&incidentId=" + incidentId_edit +
								"&routeId=" + routeid_of_selected +
								"&cableTypeId=" + cabletypeid_of_selected +
								"&incidentTypeId=" + inc_type +
								"&incidentName=" + encodeParam(inc_name) +
								"&incidentLocation=" + encodeParam(inc_location) +
								"&incidentStatus=" + inc_status +
								"&incidentDate=" + encodeParam(inc_date) +
								"&incidentTime=" + encodeParam(inc_time) +
								"&Description=" + encodeParam(inc_description) +
								"&x=" + latitude_edit + "&y=" + longitude_edit +
								"&jobDes=" + encodeParam(inc_job) + "&elapsedTime=" + encodeParam(inc_elapsedtime) +
								"&userId=" + userid_of_selected + "&resolvedDate=" + encodeParam(inc_resdate) +
								"&resolvedTime=" + encodeParam(inc_restime) +
								"&loginId=" + encodeParam(LoginActivity.userName);

					}
					// Free text is already percent-encoded by encodeParam; this step only escapes
					// spaces in the parts added raw, such as the base address.
					dataurl = MainActivity.ip + dataurl;
					dataurl = dataurl.replaceAll(" ", "%20");
					Log.d("api_req", dataurl);
					new RequestData(getActivity()).execute(dataurl, "send", "saveIncident");
				} else {
					Toast.makeText(context, context.getResources().getString(R.string.enter_name_location_date_time), Toast.LENGTH_SHORT).show();
				}
			}
        }
		else {
			Toast.makeText(context, context.getResources().getString(R.string.no_routes_found_on_map), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * URLEncoder form-encodes and writes spaces as '+', so those are turned into %20; "Main St"
	 * becomes "Main%20St". A literal '+' in the input is already "%2B" and is not affected. A null
	 * input returns null, which string concatenation writes as "null".
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this exception is not
			// expected.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Checks name, location, date and time in that order; it marks only the first empty field with
	 * an error and returns false, and the caller shows the toast.
	 */
	private boolean validate(){
		//Stops at the first missing field
		if(inc_name.isEmpty())
		{
			incidentName.setError(getResources().getString(R.string.required));
			return false;
		}
		if(inc_location.isEmpty())
		{
			incidentLocation.setError(getResources().getString(R.string.required));
			return false;
		}
		if(inc_date == null || inc_date.isEmpty()) {
			incidentDate.setError(getResources().getString(R.string.required));
			return false;
		}
		if(inc_time == null || inc_time.isEmpty()) {
			incidentTime.setError(getResources().getString(R.string.required));
			return false;
		}

		return true;
	}

	/**
	 * A reply of "0" or empty means the save failed. On success an edit made from the map closes
	 * ViewIncidentMarker unless it came from the info button, then refreshes the marker and
	 * re-requests that incident; an edit made without the map hides the incident lists; a new
	 * incident passes the reply text to requestMultipleIncidents. The host activity closes after
	 * any success.
	 */
	public static void saveIncidentResponse(String json) {
		MainActivity.loadingPopup.dismissLoadingPopup();
		if(!json.matches("0") && !json.isEmpty()) {
			Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
			if (AddMarkerActivity.isMapVisible && AddMarkerActivity.isEditMode) {
				if(!AddMarkerActivity.isFromInfoButton) {
					ViewIncidentMarker.activity.finish();
				}
				FragmentHome.updateIncidentMarker(AddMarkerActivity.markermapstring);
				FragmentHome.requestMultipleIncidents(AddMarkerActivity.incidentId + "");
			} else if (!AddMarkerActivity.isMapVisible && AddMarkerActivity.isEditMode) {
				Incidents.makeAllListInvisible();
			} else {
				FragmentHome.requestMultipleIncidents(json);
				AddMarkerActivity.checkIfThisWasMigration();
			}
			activity.finish();
		}
		else{
			Toast.makeText(context, context.getResources().getString(R.string.unable_to_save), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Splitting with limit -1 keeps trailing empty fields, so the field indexes stay fixed. Fields
	 * used: 0 incident id, 1 route, 2 cable, 3 type, 4 name, 5 location, 6 status, 7 date, 8 time,
	 * 9 description, 10 and 11 coordinates, 14 user, 16 job description, 17 resolved date, 18
	 * resolved time, 19 elapsed time.
	 */
	public static void populateDataForEdit(String temp){
		String[] splitdata = temp.split("#", -1);
		if(splitdata.length > 9)
		{
			String inciname, inciloc, incistatus, incidate, incitime, incimsg, resdate, restime, elapsedtime, jobdes;
			incidentId_edit = splitdata[0];
			routeid_edit = splitdata[1];
			cableid_edit = splitdata[2];
			incidentType_edit = splitdata[3];
			inciname = splitdata[4];
			inciloc = splitdata[5];
			incistatus = splitdata[6];
			incidate = splitdata[7];
			incitime = splitdata[8];
			incimsg = splitdata[9];
			latitude_edit = splitdata[10];
			longitude_edit = splitdata[11];
			userId_edit = splitdata[14];
			jobdes = splitdata[16];
			resdate = splitdata[17];
			restime = splitdata[18];
			elapsedtime = splitdata[19];

			//Depending on the route ids get the current route id for the map
			String routeiddrop = routeid_edit;
			// Loads the map's routes plus the record's route if it is not among them: map "4,7"
			// with record route 9 gives "4,7,9". With no routes on the map only the record's route
			// is loaded.
			if((MainActivity.routeids_currently_in_map != null)) {
				if (!MainActivity.routeids_currently_in_map.isEmpty()) {
					routeiddrop = MainActivity.routeids_currently_in_map;
					String[] routes = MainActivity.routeids_currently_in_map.split(",");
					List<String> routeArrayList = Arrays.asList(routes);
					if (!routeArrayList.contains(routeid_edit)) {
						routeiddrop = routeiddrop + "," + routeid_edit;
					}
				}
			}
			requestRoutes(routeiddrop);

			inc_status_pos = statusSelector(incistatus);
			incident_status.setSelection(inc_status_pos);

			// The raw type id is used as a provisional position; incidentTypeResponse later
			// reselects by looking the id up.
			int pos = Integer.parseInt(incidentType_edit);
			incident_type.setSelection(pos);

			incidentName.setText(inciname);
			incidentLocation.setText(inciloc);
			incidentDate.setText(incidate);
			// Set here so an unchanged date is still sent on save.
			dateString = incidate;

			incidentTime.setText(incitime);
			incidentDescription.setText(incimsg);
			jobDescription.setText(jobdes);

			// A literal "null" in the record is shown as an empty field.
			if(resdate.matches("null")){resdate = "";}
			resolvedDate.setText(resdate);

			if(restime.matches("null")){restime= "";}
			resolvedTime.setText(restime);

			elapsedTime.setText(elapsedtime);

			// Built after the date and time text is filled, so loadDate seeds newCalendar and both
			// dialogs from the record.
			setUpDatePicker();
			
			// Unless the incident is resolved, the stored elapsed time is replaced by the time
			// from the incident to now.
			if(!incistatus.equals(context.getResources().getString(R.string.resolved))) {
				Calendar c = Calendar.getInstance();
				elapsedTime.setText(getElapsedTime(c));
			}
			
		}

	}

	/**
	 * "Unattended" gives 0, "Attended" gives 1 and any other text gives 2. matches tests the whole
	 * string as a regex, and these words hold no regex metacharacters, so it acts as an exact
	 * comparison.
	 */
	private static int statusSelector(String status) {
		//Return the position of the status
		Log.d("statusSelector", status);
		int pos = 0;
		if(status.matches("Unattended")){pos = 0;}
		else if(status.matches("Attended")){pos = 1;}
		else pos = 2;
		return pos;
	}

	/**
	 * Inverse of statusSelector; any position other than 0 or 1 gives "Resolved".
	 */
	private static String getStatusFromPos(int pos) {
		//Return the status at the given position
		String status = "";
		if(pos == 0){status = "Unattended";}
		else if(pos == 1) {
			status = "Attended";
		}
		else status = "Resolved";
		return status;
	}

}
