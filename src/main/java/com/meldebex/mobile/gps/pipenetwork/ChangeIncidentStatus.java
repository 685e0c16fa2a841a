/*
 * Changes the status of one incident, optionally resolving it, and sends job description, elapsed
 * time, assigned user and resolved date and time to the server. onCreate reads the incident,
 * target status and organisation from the intent extras, builds the user spinner and starts two
 * requests, one for the incident record and one for the user list. Their replies may come in
 * either order, so both populateDataForEdit and usersResponse try to select the incident's user.
 * Save calls changeIncidentStatusRequest, and incidentStatusChangedResponse refreshes the map or
 * incident list and closes the screen.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Incidents;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ChangeIncidentStatus extends Activity {
    /**
     * Static so the static reply handlers can reach them; the values outlive a single opening of
     * this screen, which is why onCreate resets several of them.
     */
    public static int orgId;
    public static Activity activity;
    static boolean isMapVisible;
    static boolean isResolving;
    static Context context;
    static String incidentId;
    static String routeId;
    static String cableTypeId;
    static String inc_type;
    static String inc_name;
    static String inc_location;
    static String inc_date;
    static String inc_time;
    static String inc_description;
    static String latitude_edit;
    static String longitude_edit;
    static String incidentStatus;
    static String markermapstring;
    static String orgName = "";
    TextView heading;
    static Spinner assigned_user;
    /**
     * Parallel lists: the name at index i belongs to the id at index i, which the spinner listener
     * relies on to turn a position into a user id.
     */
    static List<String> userNameList;
    static List<String> userIdList;
    static ArrayAdapter<String> spinnerArrayAdapterUser;
    String userid_of_selected;
    static String inc_user;
    static EditText jobDescription;
    static String inc_job;
    static EditText resolvedDate;
    static EditText resolvedTime;
    static EditText elapsedTime;
    /**
     * Stay empty unless the incident is being resolved; they are sent in the update request either
     * way.
     */
    static String inc_resdate = "";
    static String inc_restime = "";
    static String inc_elapsedtime;
    /**
     * Start time of the incident, set by loadDate; getElapsedTime measures from it.
     */
    static Calendar newCalendar;
    Button savebtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_incident_status);
        context = this;
        activity = this;

        // These statics keep values from the last time the screen was open, so they are reset
        // before any reply can read them.
        isResolving = false;
        inc_user = null;
        inc_resdate = "";
        inc_restime = "";

        /** Retrieve Bundle data **/
        final Bundle bundle = getIntent().getExtras();
        // Each extra only overwrites its field when present; a missing one leaves the value from a
        // previous opening.
        if(bundle.containsKey("isMapVisible"))
            isMapVisible =  bundle.getBoolean("isMapVisible");
        if(bundle.containsKey("incidentId"))
            incidentId =  String.valueOf(bundle.getInt("incidentId"));
        if(bundle.containsKey("incidentStatus"))
            incidentStatus =  bundle.getString("incidentStatus");
        if(bundle.containsKey("markermapstring"))
            markermapstring = bundle.getString("markermapstring");
        if(bundle.containsKey("orgId"))
            orgId =  bundle.getInt("orgId");
        if(bundle.containsKey("orgName"))
            orgName =  bundle.getString("orgName");

        userNameList = new ArrayList<String>();
        userIdList = new ArrayList<String>();

        /** Initialize Views **/
        heading = (TextView) findViewById(R.id.changeStatusHeading);
        // A target status of exactly "Resolved" changes the heading and makes the incident reply
        // fill in the resolved date and time.
        if(incidentStatus.matches("Resolved")) {
            heading.setText(getResources().getString(R.string.resolve_incident));
            isResolving = true;
        }
        assigned_user = (Spinner) findViewById(R.id.assigned_user1);
        assigned_user.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                                // The position is looked up in userIdList, so the
                                                                // chosen id follows the order of the name list.
                                                                @Override
                                                                public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {
// On selecting a spinner item
                                                                    userid_of_selected = userIdList.get(position);
                                                                }
                                                                @Override
                                                                public void onNothingSelected(AdapterView<?> parent) {
                                                                }
                                                            }
        );

        resolvedDate = (EditText) findViewById(R.id.incidentresolveddate1);
        resolvedTime = (EditText) findViewById(R.id.incidentresolvedtime1);
        elapsedTime = (EditText)findViewById(R.id.incidentelapsedtime1);
        jobDescription = (EditText)findViewById(R.id.job_description1);

        EditTextFilter editTextFilter= new EditTextFilter();
        resolvedDate.setFilters(editTextFilter.setCharFilter(20));
        resolvedTime.setFilters(editTextFilter.setCharFilter(20));
        elapsedTime.setFilters(editTextFilter.setCharFilter(50));
        jobDescription.setFilters(editTextFilter.setCharFilter(400));

        savebtn = (Button)findViewById(R.id.saveincidentbutton1);
        savebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeIncidentStatusRequest();
            }
        });

        /** Populate list of Users Id and Names in spinner **/
        initUserSpinner(userNameList);

        // The incident and user requests run side by side; the spinner adapter is built first so
        // usersResponse can add names to it whichever reply comes first.
        loadIncidentData();

        requestUsers();

        // Only resolving shows the resolved date and time fields; the elapsed time stays visible
        // in both cases.
        if(isResolving == false){
            resolvedDate.setVisibility(View.GONE);
            resolvedTime.setVisibility(View.GONE);
        }
    }

    private void initUserSpinner(List<String> nameList){
        // The adapter shows the nameList object itself, so names added to userNameList later
        // appear after notifyDataSetChanged.
        spinnerArrayAdapterUser = new ArrayAdapter<String>(context, R.layout.spinner_item,nameList);
        spinnerArrayAdapterUser.setDropDownViewResource(R.layout.spinner_dropdown);
        assigned_user.setAdapter(spinnerArrayAdapterUser);
        spinnerArrayAdapterUser.notifyDataSetChanged();
    }

    private static void updateUserSpinner(){
        spinnerArrayAdapterUser.notifyDataSetChanged();
    }

    /* Capture current date and time and display in Resolved Date and Resolved Time Fields */
    private static void setResolvedDateTime(){
        // Stamps now as the resolved date (dd-MM-yyyy) and time (hh:mm a), then measures the
        // elapsed time from the incident's own date and time to this same instant.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat tf = new SimpleDateFormat("hh:mm a");

        inc_resdate = df.format(c.getTime()) ;
        resolvedDate.setText(inc_resdate);

        inc_restime = tf.format(c.getTime()) ;
        resolvedTime.setText(inc_restime);

        /** Calculate Elapsed Time **/
        newCalendar = loadDate();
        // getElapsedTime reads the static newCalendar that loadDate just set, so the two calls
        // must stay in this order.
        inc_elapsedtime = getElapsedTime(c);
        elapsedTime.setText(inc_elapsedtime);
    }

    //-- Used to create calender object
    private static Calendar loadDate() {
        // Date and time are joined and parsed as "dd-MM-yyyy hh:mm a" in English, so the AM/PM
        // marker parses whatever the device language. The calendar is set to now before parsing,
        // so an empty date or a parse error both leave it at the current time and the elapsed time
        // near zero.
        if(inc_date.length() > 0 ) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.ENGLISH);
                newCalendar = Calendar.getInstance();    // to get date in milisec

                newCalendar.setTime(sdf.parse(inc_date + " " + inc_time));
                Log.d("loadDate",newCalendar.getTime().toString());
            } catch (Exception e) {
                Log.e("LoadDate", e.toString());
            }
        }else{
            newCalendar = Calendar.getInstance();    // to get date in milisec
        }
        return newCalendar;
    }

    /* Calculate Elapsed Time in between created date(Incident Date being edited) and current timestamp */
    private static String getElapsedTime(Calendar c){
        String elapsedTime = "0 days 0 hr 0 min";
        if(newCalendar != null) {
            long startTime = newCalendar.getTimeInMillis();
            long endTime = c.getTimeInMillis();
            long diffTime = endTime - startTime;
            // Example: a gap of 90,061,000 ms gives 1 whole day with 3,661,000 ms left; that
            // remainder holds 1 hour, and its 61,000 ms past the hour give 1 minute, so the text
            // is "1 days 1 hr 1 min". Seconds are dropped.
            long diffDays = diffTime / (1000 * 60 * 60 * 24);                      //-- Calculate Total Days
            long diffHours = (diffTime % (1000 * 60 * 60 * 24));                   //-- Remainder after whole days

            long diffMinutes = ((diffHours % (1000 * 60 * 60)) / (1000 * 60));  //-- Calculate Total minutes

            diffHours = diffHours / (1000 * 60 * 60);              //-- Calculate Total Hours

            elapsedTime = diffDays + " days " + diffHours + " hr " + diffMinutes + " min";
        }
        return elapsedTime;
    }

    private void requestUsers(){
        // Both lists are cleared before the request so the reply only ever appends to empty lists.
        userIdList.clear();
        userNameList.clear();

        MainActivity.loadingPopup.showLoadingPopUp(this);
        String PARAMS  = "GetAllUsers?"+
                "orgId="+ orgId;

        String api_req = (MainActivity.ip + PARAMS).replaceAll(" ","%20");
        Log.d("api_req", api_req);
        new RequestData(this).execute(api_req,"receive","populateSpinnerChangeStatusUser");
    }

    public static void usersResponse(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();
        if(!response.matches("0") && !response.isEmpty()){
            String[] lines = response.split("&&");
            for(int i=0;i<lines.length;i++){
                String[] line = lines[i].split("#");

                // Each record has the id in field 0 and the name in field 1, added together to
                // keep the lists parallel.
                userNameList.add(line[1]);
                userIdList.add(line[0]);
                updateUserSpinner();
            }
            // If the incident reply came first, inc_user is already known and is selected now;
            // otherwise populateDataForEdit selects it when that reply arrives.
            if(inc_user != null) {
                int index = userIdList.indexOf(inc_user);
                assigned_user.setSelection(index);
            }
        }else{
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        }
    }

    private void changeIncidentStatusRequest(){
        inc_job = jobDescription.getText().toString();

        MainActivity.loadingPopup.showLoadingPopUp(this);
        // Only the job description and login name are Uri-encoded; spaces elsewhere, as in the
        // elapsed time "1 days 1 hr 1 min" or an "hh:mm a" time, become %20 through the replaceAll
        // below.
        String PARAMS  = "UpdateIncidentStatusByIncidentId?"+
                "orgId="+ orgId +
                "&incidentId="+incidentId +
                "&incidentStatus="+incidentStatus +
                "&jobDes="+Uri.encode(inc_job) +
                "&elapsedTime="+inc_elapsedtime +
                "&userId="+userid_of_selected +
                "&resolvedDate="+inc_resdate +
                "&resolvedTime="+inc_restime +
                "&loginId="+Uri.encode(LoginActivity.userName);

        String api_req = (MainActivity.ip + PARAMS).replaceAll(" ","%20");
        Log.d("api_req", api_req);
        new RequestData(context).execute(api_req,"send","statusChangeFromDialogue");
    }

    public static void incidentStatusChangedResponse(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();
        if(!response.matches("0") && !response.isEmpty()){
            Toast.makeText(context,context.getResources().getString(R.string.success),Toast.LENGTH_LONG).show();
            // Opened from the map, the marker screen is closed and the home fragment updates the
            // marker and reloads this incident; otherwise the reply goes to the incident list. The
            // screen closes only on success, so a failure leaves the entries in place for another
            // try.
            if(isMapVisible) {
                ViewIncidentMarker.activity.finish();
                FragmentHome.updateIncidentMarker(markermapstring);
                FragmentHome.requestMultipleIncidents(incidentId);
            }
            else{
                Incidents.incidentStatusChangedResponse(response);
            }
            activity.finish();
        }else{
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_change_incidentstatus), Toast.LENGTH_LONG).show();
        }
    }

    /** *********************************  Incident Edit  *********************************  **/

    private void loadIncidentData(){
        MainActivity.loadingPopup.showLoadingPopUp(this);
        String PARAMS  = "GetIncidentsByIncidentId?"+
                "orgId="+ orgId +
                "&incidentId="+incidentId;

        String api_req = (MainActivity.ip + PARAMS).replaceAll(" ","%20");
        Log.d("api_req", api_req);
        new RequestData(this).execute(api_req,"receive","incidentPopulateStatusChange");
    }

    public static void loadIncidentDataResponse(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();
        if(!response.matches("0") && !response.isEmpty()){
            populateDataForEdit(response);
        }else{
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        }
    }

    public static void populateDataForEdit(String line){
        // The record must split into at least 17 fields, as index 16 is read; otherwise nothing is
        // filled in. String.split drops trailing empty strings, which counts against this limit.
        String[] fields = line.split("#");
        if(fields.length > 16) {
            //Populate editable fields with fields array
            routeId = fields[1];
            cableTypeId = fields[2];
            inc_type = fields[3];
            inc_name = fields[4];
            inc_location = fields[5];
            inc_date = fields[7];
            inc_time = fields[8];
            inc_description = fields[9];
            latitude_edit = fields[10];
            longitude_edit = fields[11];
            inc_user = fields[14];
            // Selects the user only when the list already holds it; if the user list arrives
            // later, usersResponse does the selection.
            int userIndex = userIdList.indexOf(inc_user);
            if(userIndex >= 0) {
                assigned_user.setSelection(userIndex);
            }
            inc_job = fields[16];

            jobDescription.setText(inc_job);

            // Resolving fills in now as resolved date and time; otherwise those stay empty and
            // only the elapsed time up to now is shown.
            if(isResolving) {
                setResolvedDateTime();
            }else{
                resolvedDate.setText("");
                resolvedTime.setText("");
                newCalendar = loadDate();
                inc_elapsedtime = getElapsedTime(Calendar.getInstance());
                elapsedTime.setText(inc_elapsedtime);
            }
        }
    }
}
