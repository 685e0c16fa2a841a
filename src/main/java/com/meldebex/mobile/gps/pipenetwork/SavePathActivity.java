/*
 * Takes a route whose vertices are buffered in the local database, collects its code, name,
 * remarks, pipe size, installation date, outer colour, pipe type, manufacturer, flow direction and
 * cluster, and uploads it to the server; the same screen also edits an existing route's details,
 * re-uploads edited vertices, or starts a split-route save. onCreate copies intent extras into
 * static fields that choose one of three modes, fills spinners from three server lists, and either
 * reads buffered vertices or requests the route's stored details. Nearly all state is static so
 * that static request callbacks such as response, routeEditResponse and updateRouteResponse can
 * reach the views, counters and current activity. Each onCreate resets most of that state. Saving
 * a new route sends the first vertex chunk, queues the other chunks after the first successful
 * reply, and finishes once every queued request has a successful reply.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Route;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SavePathActivity extends Activity {

    /**
     * Static handles to the current instance, so the static save and reply methods can show toasts
     * and dialogs and finish the screen; each onCreate overwrites them.
     */
    static Context context;
    static Activity activity;
    static EditText routeremarks, pipeSize, instDate;
    static EditText routecodetxt, routename;
    static Button save;
    Button cancel, saveOffline;
    /**
     * Vertex chunks built by loadCoordsFromDB. Each chunk is a comma-joined list of
     * "(pointid,d0,d1,d2)" groups. Element 0 goes with the first save request, and
     * doRemainingApiReq sends the rest.
     */
    static List<String> api_req_coords = new ArrayList<String>();
    /**
     * Chunk that saveRequest puts into the vertices parameter. It is set to chunk 0 at load time,
     * then to each later chunk in turn.
     */
    static String coordinates;
    /**
     * req_count counts queued save requests and res_count counts successful replies; the upload
     * counts as finished when the two are equal. routeid and replaceCoords go out as routeId and
     * flag: 0 and 0 for a new route, or the buffered route id and 1 when route edit mode replaces
     * the coordinates.
     */
    static int req_count, res_count, routeid, replaceCoords;
    /**
     * reqAlreadyDone turns true once the remaining chunks have been queued, so only the first
     * successful reply calls doRemainingApiReq. splitMode is true only when the intent carries a
     * splitIndex key.
     */
    static boolean reqAlreadyDone = false, isEditMode, usageExceeded, isPaidVersionExpired,
            isMapVisible = false, splitMode = false, routeEditMode, isFromInfoButton = false;
    static double dist;
    int pointid;
    static TextView distanceLabel;
    /**
     * selectedRadionButton holds the flow code "1", "2" or "0" that getRadioButtonValue maps from
     * the checked button; it is sent as flowDirection.
     */
    static String routeCode, routeName, distanceEdit, routeRemarks, offlineMarkerData = "",selectedRadionButton="1";
    /**
     * Ids taken from the route-details reply. They are used to preselect the manufacturer and pipe
     * type spinners whichever of the two replies arrives later, and they stay "0" until that reply
     * is read.
     */
    static String msoIdEdit = "0", pipeTypeIdEdit = "0";
    static String[] markerData = null;
    /**
     * temp_route_id is the local database id of the buffered route. splitIndex is incremented
     * before each split save and sent as index.
     */
    static int routeIdEdit,splitIndex=0,temp_route_id,routeOrgIdBeingEdited;
    static RadioGroup radioGroup;
    static RadioButton nflowRadiobtn, opflowRadiobtn,notflowRadiobtn;
    static RadioButton radioButton;
    TextView savePathTitle;
    DatePickerDialog datePickerDialog;
    Calendar newCalendar;
    String cableOuterColor;
    TextInputLayout pipeSizeLayout;
    static Spinner outerColorSpinner,pipelineTypeSpinner,manufactureSpinner, clusterSpinner;
    ArrayAdapter<String> spinnerArrayAdapter;
    ArrayAdapter<String> msoArrayAdapter;
    ArrayAdapter<String> clusterArrayAdapter;
    List<String> msoNameList;
    /**
     * Runs parallel to msoNameList: a spinner position indexes both lists, so entries are always
     * added to them in pairs.
     */
    static List<String> msoIdList;
    List<String> clusterNameList;
    /**
     * Runs parallel to clusterNameList. For new routes position 0 holds id "0" paired with the
     * "none" entry.
     */
    static List<String> clusterIdList;
    /**
     * cableTypeIds and cableTypeList run parallel, and the pipe type spinner position indexes
     * both.
     */
    static List<String> cableTypeIds;
    static List<String> cableTypeList;
    TextView clusterLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_path);

        setFinishOnTouchOutside(false);//Dissmiss by touching out of window is disabled

        // Copies the limits set at login. Route edit mode then clears both, so editing an existing
        // route is not blocked by them.
        usageExceeded = LoginActivity.isUsageExceeded;
        isPaidVersionExpired = LoginActivity.isPaidVersionExpired;

        req_count = 0;
        res_count = 0;
        activity = this;
        context = this;
        // These statics outlive any one activity instance, so each launch resets them; without
        // this, counters, markers or flags from an earlier save would carry into this one.
        offlineMarkerData = "";
        selectedRadionButton ="1";
        isFromInfoButton = false;

        msoIdList = new ArrayList<String>();
        msoNameList = new ArrayList<String>();

        clusterIdList = new ArrayList<String>();
        clusterNameList = new ArrayList<String>();


        // getExtras must return a bundle. Every key is optional, and an absent key leaves the
        // static field with whatever value it held before.
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("isEditMode")) {
            isEditMode = bundle.getBoolean("isEditMode");
        }
        if (bundle.containsKey("routeEditMode")) {
            routeEditMode = bundle.getBoolean("routeEditMode");
            if(routeEditMode){
                usageExceeded = false;
                isPaidVersionExpired = false;
            }
        }
        // A routeStatus of 1 also turns on route edit mode, even without the routeEditMode extra.
        // Any other value leaves the mode unchanged.
        if (bundle.containsKey("routeStatus")) {
            if(bundle.getInt("routeStatus")    == 1)     routeEditMode = true;
        }
        if (bundle.containsKey("routeIdEdit")) {
            routeIdEdit = bundle.getInt("routeIdEdit");
        }
        if (bundle.containsKey("isMapVisible")) {
            isMapVisible = bundle.getBoolean("isMapVisible");
        }
        if (bundle.containsKey("tempSaveId")) {
            temp_route_id = bundle.getInt("tempSaveId");
        }
        if (bundle.containsKey("markerDescription")) {
            markerData = bundle.getStringArray("markerDescription");
        }
        // The presence of the key alone selects split mode; its value defaults to 0.
        if (bundle.containsKey("splitIndex")) {
            splitIndex = bundle.getInt("splitIndex",0);
            splitMode = true;
        }else{
            splitMode = false;
        }
        if (bundle.containsKey("routeOrgIdBeingEdited")) {
            routeOrgIdBeingEdited = bundle.getInt("routeOrgIdBeingEdited",0);
        }
        if (bundle.containsKey("isFromInfoButton")) {
            isFromInfoButton = bundle.getBoolean("isFromInfoButton");
        }
        reqAlreadyDone = false;

        nflowRadiobtn = (RadioButton) findViewById(R.id.rd1);
        opflowRadiobtn = (RadioButton) findViewById(R.id.rd2);
        notflowRadiobtn = (RadioButton) findViewById(R.id.rd3);
        // A new route starts with the first flow button checked. In the edit modes
        // routeEditResponse checks a button from the stored flow direction.
        if(isEditMode==false) {
            nflowRadiobtn.setChecked(true);
        }
        savePathTitle = (TextView) findViewById(R.id.savepathtitletxt);
        distanceLabel = (TextView) findViewById(R.id.distancelabel);
        routename = (EditText) findViewById(R.id.routenametxt);
        routecodetxt = (EditText) findViewById(R.id.routecodetxt);
        routeremarks = (EditText) findViewById(R.id.route_remarkstxt);
        pipeSize = (EditText) findViewById(R.id.pipesize_txt);
        radioGroup = (RadioGroup) findViewById(R.id.flowbuttons);

        pipeSizeLayout = (TextInputLayout) findViewById(R.id.pipesize_txt_container);

        UnitConvertor unitConvertor = new UnitConvertor(context);
        // The hint gets the unit suffix that UnitConvertor reports for display. saveRequest and
        // editRequest convert the typed value back to the standard unit.
        pipeSizeLayout.setHint(getResources().getString(R.string.cable_width)+" ("+unitConvertor.getUnitForDisplay() +")");

        instDate = (EditText) findViewById(R.id.inst_date_selector);
        // datePickerDialog is assigned by setUpDatePicker on the next line. The listener only runs
        // on a click, which comes after that.
        instDate.setOnClickListener(v -> datePickerDialog.show());

        // Must run after instDate is found, because loadDate reads that field and may fill it. It
        // runs before any edit-mode details arrive, so in the edit modes the picker opens at
        // today's date.
        setUpDatePicker();

        EditTextFilter editTextFilterObj = new EditTextFilter();
        // Limits the code to 10 characters, the name to 50 and the remarks to 400, using
        // EditTextFilter.
        routecodetxt.setFilters(editTextFilterObj.setCharFilter(10));
        routename.setFilters(editTextFilterObj.setCharFilter(50));
        routeremarks.setFilters(editTextFilterObj.setCharFilter(400));

        // The colour spinner is filled from a local string array. routeEditResponse looks up the
        // stored colour's position in the same array.
        ArrayAdapter<CharSequence> colorsAdapter = ArrayAdapter.createFromResource(this,
                R.array.colors, R.layout.spinner_item);
        colorsAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        outerColorSpinner = (Spinner) findViewById(R.id.cable_outer_color_spinner);
        outerColorSpinner.setAdapter(colorsAdapter);

        outerColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                cableOuterColor = (String) adapterView.getItemAtPosition(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        pipelineTypeSpinner = (Spinner) findViewById(R.id.cable_type_spinner);
        cableTypeIds = new ArrayList<>();
        cableTypeList = new ArrayList<>();

        // The adapter is bound to the still-empty list. requestCableTypes fills that same list
        // object in place and notifies the adapter.
        initCableTypeSpinner(cableTypeList);
        // Of the three list requests, only this one shows the loading popup, and its reply handler
        // dismisses it.
        requestCableTypes();

        manufactureSpinner = (Spinner) findViewById(R.id.manufacturer_spinner);

        initMSOSpinner(msoNameList);
        requestMsoList();

        clusterLabel = (TextView) findViewById(R.id.textView28b);
        clusterSpinner = (Spinner) findViewById(R.id.cluster_spinner);
        // The cluster adapter is bound in every mode, but the list is only requested for new
        // routes. The two edit modes hide this spinner.
        initClusterSpinner(clusterNameList);

        save = (Button) findViewById(R.id.savepathbtn);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The flow code is read here because saveClicked is static and cannot call the
                // instance method getRadioButtonValue.
                int selectedId = radioGroup.getCheckedRadioButtonId();
                selectedRadionButton= getRadioButtonValue(selectedId);
                saveClicked();
            }
        });
        cancel = (Button) findViewById(R.id.cancelpathbtn);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        saveOffline = (Button) findViewById(R.id.savepathofflinebtn);
        saveOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmOfflineSave();
            }
        });

        // New route: the buffered vertices and offline details are loaded. Route edit mode reloads
        // the server details, locks the descriptive fields and re-uploads vertices from the
        // buffer. The final branch, detail edit, only reloads and updates the details.
        if (isEditMode == false && routeEditMode==false) {
            // Vertex numbering starts at 1. loadCoordsFromDB compares this counter with the vertex
            // count to close the last chunk.
            pointid = 1;
            Log.d("SavePathActivity", "isEditMode :" + isEditMode + " TempSaveId :" + temp_route_id);
            loadCoordsFromDB();
            showDistance(dist);
            // Runs after showDistance. When an offline detail record exists, its fourth field
            // overwrites the distance label.
            loadOfflineRouteDetails(temp_route_id);
            offlineMarkerData = MainActivity.DB.getMarkerDetails(temp_route_id);
            // Position 2 of the colours array is the default for new routes.
            outerColorSpinner.setSelection(2);
            requestClusterList();
        }else if(routeEditMode==true){
            // Fills these fields asynchronously. They are disabled but still read by saveClicked,
            // so the stored values are sent back unchanged with the new vertices.
            loadRouteDetails();
            routecodetxt.setEnabled(false);
            routename.setEnabled(false);
            routeremarks.setEnabled(false);
            pipeSize.setEnabled(false);
            instDate.setEnabled(false);
            pipelineTypeSpinner.setEnabled(false);
            outerColorSpinner.setEnabled(false);
            manufactureSpinner.setEnabled(false);
            savePathTitle.setText(getResources().getString(R.string.edit_route));
            pointid = 1;
            Log.d("SavePathActivity", "isEditMode :" + isEditMode + " TempSaveId :" + temp_route_id);
            loadCoordsFromDB();
            showDistance(dist);
            saveOffline.setVisibility(View.GONE);
            clusterLabel.setVisibility(View.GONE);
            clusterSpinner.setVisibility(View.GONE);
        } else {
            loadRouteDetails();
            savePathTitle.setText(getResources().getString(R.string.edit_route));
            saveOffline.setVisibility(View.GONE);
            clusterLabel.setVisibility(View.GONE);
            clusterSpinner.setVisibility(View.GONE);
        }
    }

    private void initCableTypeSpinner(List<String> cableTypeList) {
        // ArrayAdapter keeps the passed list itself, so items added to cableTypeList later show up
        // after notifyDataSetChanged.
        spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, cableTypeList);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        pipelineTypeSpinner.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    private void updateRouteSpinner() {
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    private void requestCableTypes() {
        // Pre-execute UI updates
        cableTypeList.clear();
        cableTypeIds.clear();

        MainActivity.loadingPopup.showLoadingPopUp(activity);

        // orgId is inserted as it is, and only spaces are escaped by the replaceAll below.
        String api_req = MainActivity.ip + "GetAllCableTypes?orgId=" + LoginActivity.orgId;
        api_req = api_req.replaceAll(" ", "%20");
        Log.d("api_req", api_req);

        StringRequest jsonObjReq = new StringRequest(Request.Method.GET, api_req,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String s) {
                        Log.d("Result", s);
                        cableTypeResponse(s);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error is routed through the same handler as a "0" reply, so the popup
                // is dismissed and the unable-to-load toast is shown.
                cableTypeResponse("0");
                VolleyLog.d("Result", "Error: " + error.getMessage());
            }
        });


        // Passes a 0 ms initial timeout and -1 retries to Volley's DefaultRetryPolicy, so a failed
        // attempt is not retried.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        AppController.getInstance().addToRequestQueue(
                jsonObjReq, "api_req");
    }

    /**
     * Records in the reply are separated by "&&" and fields by "#"; field 0 is the type id and
     * field 2 its name. For example, "3#a#PVC&&5#b#HDPE" gives ids 3 and 5 named PVC and HDPE. A
     * record with fewer than three fields throws an index exception out of this handler.
     */
    public void cableTypeResponse(String response) {

        MainActivity.loadingPopup.dismissLoadingPopup();

        // matches is a whole-string regex match, so the check is the same as equals("0").
        if (!response.matches("0") && !response.isEmpty()) {
            String[] temp1 = response.split("&&");

            for (int i = 0; i < temp1.length; i++) {
                String[] temp = temp1[i].split("#");
                cableTypeList.add(temp[2]);
                cableTypeIds.add(temp[0]);
                updateRouteSpinner();
            }

            if (isEditMode == true) {
                try {
                    // This covers the case where the route-details reply arrived first. indexOf
                    // gives -1 when the stored id is not listed, and the try block keeps any
                    // exception from the selection inside this handler.
                    Integer selectedpos = cableTypeIds.indexOf(pipeTypeIdEdit);
                    pipelineTypeSpinner.setSelection(selectedpos);
                    Log.d("pipeType", Arrays.toString(cableTypeIds.toArray()) + " - selectedpos = " + selectedpos + " (id=" + pipeTypeIdEdit + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        }
    }

    private void initClusterSpinner(List<String> clusterList) {
        clusterArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, clusterList);
        clusterArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        clusterSpinner.setAdapter(clusterArrayAdapter);
        clusterArrayAdapter.notifyDataSetChanged();
    }

    private void initMSOSpinner(List<String> msoList) {
        msoArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, msoList);
        msoArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        manufactureSpinner.setAdapter(msoArrayAdapter);
        msoArrayAdapter.notifyDataSetChanged();
    }

    private void updateIncidentTypeSpinner() {
        msoArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Manufacturer records use field 0 as the id and field 1 as the name. There is no popup or
     * toast; on failure the lists stay empty, which makes validate reject every save.
     */
    private void requestMsoList() {
        String api_req = MainActivity.ip + "GetMsoList?orgId=" + LoginActivity.orgId;
        api_req = api_req.replaceAll(" ", "%20");
        Log.d("api_req", api_req);

        StringRequest jsonObjReq = new StringRequest(Request.Method.GET, api_req,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("Result", s);
                        if (!s.isEmpty() && !s.equals("0")) {
                            String[] temp1 = s.split("&&");

                            for (int i = 0; i < temp1.length; i++) {
                                String[] temp = temp1[i].split("#");
                                msoNameList.add(temp[1]);
                                msoIdList.add(temp[0]);
                                updateIncidentTypeSpinner();
                            }

                            // Same late selection as for pipe types: it applies the stored
                            // manufacturer id when this reply arrives after the route details.
                            if (isEditMode == true) {
                                try {
                                    Integer selectedpos = msoIdList.indexOf(msoIdEdit);
                                    manufactureSpinner.setSelection(selectedpos);
                                    Log.d("msoList", Arrays.toString(msoIdList.toArray()) + " - selectedpos = " + selectedpos + " (id=" + msoIdEdit + ")");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Result", "Error: " + error.getMessage());
            }
        });

        AppController.getInstance().addToRequestQueue(
                jsonObjReq, "api_req");
    }

    private void requestClusterList() {
        // The "none" entry with id "0" is added before the request, so position 0 always means no
        // cluster. response only assigns a cluster when the position is above 0.
        clusterNameList.add(getResources().getString(R.string.none));
        clusterIdList.add("0");
        String api_req = MainActivity.ip + "GetAllClusters?orgId=" + LoginActivity.orgId;
        api_req = api_req.replaceAll(" ", "%20");
        Log.d("api_req", api_req);

        StringRequest jsonObjReq = new StringRequest(Request.Method.GET, api_req,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("Result", s);
                        if (!s.isEmpty() && !s.equals("0")) {
                            String[] temp1 = s.split("&&");

                            for (int i = 0; i < temp1.length; i++) {
                                String[] temp = temp1[i].split("#");
                                // Cluster records use field 0 as the id and field 2 as the name,
                                // like the cable type records.
                                clusterNameList.add(temp[2]);
                                clusterIdList.add(temp[0]);
                                clusterArrayAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Result", "Error: " + error.getMessage());
            }
        });

        AppController.getInstance().addToRequestQueue(
                jsonObjReq, "api_req");
    }

    /**
     * When the field holds more than 8 characters, it is parsed as day-month-year split on "-";
     * for example, a month text "03" becomes Calendar month index 2. Otherwise today's date is
     * used, and it is written into the field only for new routes. Text that is not numeric throws
     * NumberFormatException.
     */
    private Calendar loadDate() {
        if(instDate.getText().toString().length()>8){
            String[] values = instDate.getText().toString().split("-");
            newCalendar = Calendar.getInstance();
            int dDay = Integer.parseInt(values[0]);
            int dMonth = Integer.parseInt(values[1])-1;
            int dYear = Integer.parseInt(values[2]);
            newCalendar.set(Calendar.DAY_OF_MONTH,dDay);
            newCalendar.set(Calendar.MONTH,dMonth);
            newCalendar.set(Calendar.YEAR,dYear);
        }else{
            newCalendar = Calendar.getInstance();
            if(!isEditMode){
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                instDate.setText(dateFormatter.format(newCalendar.getTime()));
            }
        }
        return newCalendar;
    }

    private void setUpDatePicker() {

        newCalendar = loadDate();

        int mDay = newCalendar.get(Calendar.DAY_OF_MONTH);
        int mMonth = newCalendar.get(Calendar.MONTH);
        int mYear = newCalendar.get(Calendar.YEAR);

        // The picker reports a 0-based month, so it is raised by 1 and the text is parsed and
        // reformatted. Day 5 with month index 2 becomes "5-3-…", which prints zero-padded as
        // "05-03-…".
        datePickerDialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            month = month + 1;
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            try {
                newCalendar.setTime(dateFormatter.parse(dayOfMonth + "-" + month + "-" + year));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            instDate.setText(dateFormatter.format(newCalendar.getTime()));

        }, mYear, mMonth, mDay);
    }

    /**
     * Decides the route id and flag, reads the text fields into statics, validates them, then
     * sends either a new-route save or a detail update. For new routes it first checks the usage
     * and paid-version limits.
     */
    private static void saveClicked() {

        if(routeEditMode){
            routeid = temp_route_id;
            replaceCoords = 1;
        }else {
            routeid = 0;
            replaceCoords = 0;
        }

        routeCode = routecodetxt.getText().toString();
        routeName = routename.getText().toString();
        routeRemarks = routeremarks.getText().toString();
        // Empty remarks are replaced with the localised no-description text before validation and
        // sending.
        if (routeRemarks.isEmpty()) {
            routeRemarks = context.getResources().getString(R.string.no_description);
        }
        Log.d("SaveOrphanRoute ", routeName + " - " + routeRemarks);

        if (validate()) {
            if (isEditMode == false) {
                if (usageExceeded == false && isPaidVersionExpired == false) {
                    // The details are written to the local database before upload, so the buffered
                    // route keeps them if the request fails.
                    MainActivity.DB.addRouteDetails(temp_route_id, routeCode, routeName, routeRemarks);
                    saveRequest();
                } else if (usageExceeded) {
                    Toast.makeText(context, context.getResources().getString(R.string.usage_exceeded_msg), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.paidversion_expired_msg), Toast.LENGTH_LONG).show();
                }
            } else {
                // Detail edit sends UpdateRoute, which carries no vertices.
                editRequest();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.enter_values_routecode_name), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks the code, the name and the pipe size in that order. The first empty one gets an error
     * mark and stops the checks, so only one field is marked at a time. Empty type or manufacturer
     * lists fail with no field mark, and the caller shows a general toast.
     */
    private static boolean validate() {
        if (routeCode.isEmpty()) {
            routecodetxt.setError(context.getResources().getString(R.string.required));
            return false;
        }
        if (routeName.isEmpty()) {
            routename.setError(context.getResources().getString(R.string.required));
            return false;
        }
        if (pipeSize.getText().toString().isEmpty()) {
            pipeSize.setError(context.getResources().getString(R.string.required));
            return false;
        }
        if (cableTypeIds.isEmpty() || msoIdList.isEmpty()) {
            return false;
        }
        return true;
    }

    private void showDistance(double dist) {
        // Formats with the default locale, so the decimal separator follows the device. For
        // example, 1.23456 shows as "1.235 Km".
        distanceLabel.setText(String.format("%.3f Km", dist));
    }

    /**
     * Stores the typed details against the buffered route id and leaves the vertices buffered. The
     * screen closes on success, and any exception shows the error dialog instead.
     */
    private void setSaveOffline() {
        try {
            MainActivity.DB.addRouteDetails(temp_route_id, routeCode, routeName, routeRemarks);
            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
            activity.finish();
        } catch (Exception e) {
            showerror(context.getResources().getString(R.string.error), context.getResources().getString(R.string.unable_to_save));
        }
    }

    /**
     * Reads the buffered vertices for temp_route_id and adds each one's third value to dist. A
     * chunk closes after its 21st point or at the last point, found when pointid equals the vertex
     * count. For 45 points the chunks hold points 1–21, 22–42 and 43–45; for 42 points the last
     * chunk closes in the first branch and is not added twice.
     */
    private void loadCoordsFromDB() {
        api_req_coords.clear();
        List<double[]> data = MainActivity.DB.getRoute(temp_route_id);
        int value = 0;

        dist = 0;
        Log.d("loadCoordsFromDB", "Size:" + data.size());

        // Vertices are sent in chunks of 21 points per request
        String coords = null;
        for (double[] d : data) {
            if (null != coords) {
                coords = coords + ",(" + pointid + "," + d[0] + "," + d[1] + "," + d[2] + ")";
            } else {
                coords = "(" + pointid + "," + d[0] + "," + d[1] + "," + d[2] + ")";
            }
            if (value >= 20) {
                value = 0;
                api_req_coords.add(coords);
                coords = null;
            } else {

                Log.d("Coords savedata ", data.size() + " == " + pointid + " coordsinreq "
                        + value);
                // This test only works if pointid started at 1 for this load, which onCreate sets
                // just before the call.
                if (data.size() == pointid) {
                    api_req_coords.add(coords);
                }

            }

            dist = dist + d[2];
            pointid = pointid + 1;
            value = value + 1;
        }

        // At least one buffered vertex is required, since get(0) on an empty list throws.
        coordinates = api_req_coords.get(0);
    }

    /**
     * Called from response after the first successful reply, when routeid already holds the
     * server's id and replaceCoords is 0, so each later chunk is added to the same server route.
     * Every call to saveRequest raises req_count.
     */
    private static void doRemainingApiReq() {

        for (String str : api_req_coords) {
            Log.d("api_req doRemaining", str);
            // Chunks are compared by text, so any later chunk equal to chunk 0 is also skipped.
            if (api_req_coords.get(0).equals(str)) {
                continue;
            }
            coordinates = str;
            saveRequest();
        }
    }

    /**
     * Builds the SetOrphanRoute1 request from the static form values, routeid, replaceCoords and
     * the current chunk, then queues it. Save stays disabled until the upload completes or the
     * error dialog is dismissed.
     */
    private static void saveRequest() {
        MainActivity.loadingPopup.showLoadingPopUp(activity);

        String pipeName="";
        String pipeTypeId="0";
        String msoId="0";
        // A spinner with no items reports a negative position, and this guard then sends the
        // defaults "0" and an empty name.
        if(pipelineTypeSpinner.getSelectedItemPosition()>=0) {
            pipeTypeId = cableTypeIds.get(pipelineTypeSpinner.getSelectedItemPosition());
            pipeName=cableTypeList.get(pipelineTypeSpinner.getSelectedItemPosition());
        }

        String pipeSize = SavePathActivity.pipeSize.getText().toString();
        UnitConvertor unitConvertor = new UnitConvertor(context);
        pipeSize = unitConvertor.getStandardPipeDiaForSaving(pipeSize);

        String date = instDate.getText().toString();
        String outerColor = (String) outerColorSpinner.getSelectedItem();

        if(manufactureSpinner.getSelectedItemPosition()>=0) {
            msoId = msoIdList.get(manufactureSpinner.getSelectedItemPosition());
        }

        String api_req = MainActivity.ip + "SetOrphanRoute1?orgId="+MainActivity.orgId+"&routeId=" + routeid + "&routeCode=" +encodeQueryValue(routeCode)+ "&routeName=" +encodeQueryValue(routeName)+ "&remarks=" +encodeQueryValue(routeRemarks)+ "&flag=" +replaceCoords+ "&pipeType=" +encodeQueryValue(pipeName)+ "&pipeTypeId=" +encodeQueryValue(pipeTypeId)+ "&diameter=" +encodeQueryValue(pipeSize)+ "&instDate=" +encodeQueryValue(date)+ "&outerColor=" +encodeQueryValue(outerColor)+ "&manufacture=" +encodeQueryValue(msoId) + "&loginId="+encodeQueryValue(LoginActivity.userName)+"&vertices=" ;
        // The vertices and flow code are appended without encodeQueryValue, and the replaceAll
        // below turns any spaces in them into %20.
        api_req = api_req + coordinates + "&flowDirection="+selectedRadionButton;
        api_req = api_req.replaceAll(" ", "%20");
        Log.d("api_req", api_req);

        Log.e("api_req", api_req+ " ---isEditMode-->" +isEditMode);

        StringRequest jsonObjReq = new StringRequest(Request.Method.GET, api_req,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.e("Result", s);
                        response(s);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                SavePathActivity.response("");
                VolleyLog.d("Result", "Error: " + error.getMessage());
            }
        });

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        AppController.getInstance().addToRequestQueue(
                jsonObjReq, "api_req");
        save.setEnabled(false);
        // Counted after queueing. Volley delivers replies on the main thread, which this method is
        // running on, so no reply can be counted before this increment.
        req_count = req_count + 1;

        hideKeyBoard();
    }

    /**
     * URLEncoder writes spaces as "+", and these are turned into "%20"; for example, "A B&C"
     * becomes "A%20B%26C". String.valueOf turns null into the text "null".
     */
    private static String encodeQueryValue(Object value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Maps the checked button by comparing its text with three localised strings. The result is
     * "1", "2" or "0", and text that matches none of them is returned unchanged.
     */
    private String getRadioButtonValue(int selectedId)
    {
        radioButton = (RadioButton) findViewById(selectedId);
        String value=radioButton.getText().toString();

        if(value.equals(context.getResources().getString(R.string.drawing_direction)))
        {
            value="1";
        }
        if(value.equals(context.getResources().getString(R.string.opposite_direction)))
        {
            value="2";
        }
        if(value.equals(context.getResources().getString(R.string.not_applicable)))
        {
            value="0";
        }
        return value;
    }

    public static void hideKeyBoard() {
        // The keyboard is only hidden when some view has focus.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Handles every SetOrphanRoute1 reply, from the first request and from the follow-up chunks. A
     * reply starts with the route id before the first "#". "0", an empty string and a Volley error
     * (mapped to "") show the error dialog and are not counted. A failed first request is also
     * taken off req_count, so pressing Save again starts the counts afresh.
     */
    public static void response(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (!response.matches("0") && !response.isEmpty()) {
            try {
                String[] res = response.split("#");
                final String routeIdResponse = res[0];
                // The server's id replaces routeid and the flag drops to 0, so chunks queued next
                // go to this route and add vertices instead of replacing them.
                routeid = Integer.parseInt(res[0]);
                int routeId = routeid;
                replaceCoords = 0;

                // The remaining chunks are queued before res_count is raised. With 3 chunks, the
                // first reply raises req_count from 1 to 3 and res_count to 1, and the counts
                // match only after the other two replies.
                if (reqAlreadyDone == false) {
                    Log.d("api_req reqAlreadyDone", "Remaing req done" + reqAlreadyDone);
                    doRemainingApiReq();
                    reqAlreadyDone = true;
                    // The queued requests already hold their URLs, so resetting routeid and
                    // clearing the chunks does not change them.
                    routeid = 0;
                    api_req_coords.clear();
                }

                res_count = res_count + 1;
                Log.d("reqest == response", req_count + " = " + res_count);
                if (req_count == res_count) {
                    if (isEditMode == false && routeEditMode==false) {
                        saveOfflineMarkersRequest(routeId);
                        // Position 0 is the "none" entry, so only a real cluster choice sends an
                        // assignment.
                        if (clusterSpinner.getSelectedItemPosition() > 0) {
                            addToClusterRequest(routeId);
                        }
                    }

                    // The buffered copy and its cache are removed only after the server has
                    // acknowledged every chunk.
                    MainActivity.DB.deleteRoute(temp_route_id, true);
                    save.setEnabled(true);

                    MainActivity.deleteCacheForRoute(temp_route_id);

                    // Tutorial state 0 moves to 3 after showing the next help message.
                    if (MainActivity.isTutorialMode == 0) {
                        MainActivity.setMsgGettingStarted(context.getResources().getString(R.string.help_getting_started5), true);
                        MainActivity.isTutorialMode = 3;
                        MainActivity.saveTutorialMode();
                    }

                    // In split mode the screen stays open and saveSplitRouteRequest continues;
                    // saveSpiltRouteResponse closes it.
                    if (splitMode) {
                        saveSplitRouteRequest();
                    } else {
                        FragmentHome.routeEditMode = false;
                        // Runs 400 ms later, after this screen has finished. It adds the new id to
                        // the comma list of routes on the map, so "12,15" becomes "12,15,20". In
                        // route edit mode a non-empty list is kept as it is.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (MainActivity.routeids_currently_in_map == null) {
                                    MainActivity.routeids_currently_in_map = routeIdResponse;
                                } else {
                                    if (MainActivity.routeids_currently_in_map.isEmpty()) {
                                        MainActivity.routeids_currently_in_map = routeIdResponse;
                                    } else {
                                        if(!routeEditMode) {
                                            MainActivity.routeids_currently_in_map = MainActivity.routeids_currently_in_map + "," + routeIdResponse;
                                        }
                                    }
                                }
                                MainActivity.viewMultipleRoutes(MainActivity.routeids_currently_in_map);
                            }
                        }, 400);

                        Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
                        activity.finish();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // Only a failure before the remaining chunks are queued is taken off req_count;
            // failures after that stay counted.
            if (reqAlreadyDone == false) {
                req_count = req_count - 1;
            }
            showerror(context.getResources().getString(R.string.error),context.getResources().getString(R.string.unable_to_save));
        }
    }

    /**
     * Dismissing the dialog re-enables Save and clears the loading popup, so the user can try
     * again.
     */
    public static void showerror(String title,String err) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(err);
        alertDialog.setButton(context.getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                save.setEnabled(true);
                MainActivity.loadingPopup.dismissLoadingPopup();
            }
        });
        alertDialog.show();
    }

    private void loadRouteDetails() {

        MainActivity.loadingPopup.showLoadingPopUp(activity);

        String api_req = MainActivity.ip + "GetRouteDetails?orgId=" +MainActivity.orgId+"&routeId="+routeIdEdit + "&sessionId=" + LoginActivity.sessionId +"&loginId="+encodeQueryValue(LoginActivity.userName);
        api_req = api_req.replaceAll(" ", "%20");
        // The session id is removed from the logged copy of the URL.
        Log.d("api_req", api_req.replace("&sessionId=" + LoginActivity.sessionId, ""));

        new RequestData(context).execute(api_req, "receive", "routeDetailsForEdit");
    }

    /**
     * Records are separated by "&#&" and only the first is read; its fields are split on "#".
     * Field 0 is the outer colour, 1 the pipe size, 2 the date, 3 the manufacturer id, 7 the pipe
     * type id, 10 the distance, 12 the name, 14 the code, 15 the remarks and 18 the flow
     * direction. A reply of "2" means an authentication failure.
     */
    public static void routeEditResponse(String response) {
        Log.e("Edit Route Detaails", "---->"+response);

        MainActivity.loadingPopup.dismissLoadingPopup();

        if (!response.matches("0") && !response.isEmpty() && !response.matches("2") ) {
            String[] temp1 = response.split("&#&");
            String temp = temp1[0];
            if (response.length() > 0) {
                String[] values = temp.split("#");
                distanceEdit = values[10];
                String name = values[12];
                String code = values[14];
                String remarks = values[15];
                // A flow value of 1 or 2 checks the matching button, and any other number checks
                // the third; text that is not numeric throws.
                int flowDirection = Integer.parseInt(values[18]);

                if (flowDirection == 1) {
                    nflowRadiobtn.setChecked(true);
                } else if (flowDirection == 2) {
                    opflowRadiobtn.setChecked(true);
                } else {
                    notflowRadiobtn.setChecked(true);
                }
                String pipeSize = values[1];
                UnitConvertor unitConvertor = new UnitConvertor(context);
                // Converts the stored size to the display unit and prints two decimals with
                // English digits, so 12.5 shows as "12.50".
                pipeSize = String.format(Locale.ENGLISH, "%.2f", unitConvertor.getLocalisedPipeDia(pipeSize));

                String manufacturer = values[3];
                msoIdEdit = manufacturer;
                String pipelinetype = values[7];
                pipeTypeIdEdit = pipelinetype;
                String outercolor = values[0];
                String date = values[2];
                routename.setText(name);
                routecodetxt.setText(code);
                routeremarks.setText(remarks);
                instDate.setText(date);
                SavePathActivity.pipeSize.setText(pipeSize);

                // In route edit mode the label keeps the distance computed from the buffered
                // vertices instead of the stored one.
                if(!routeEditMode) {
                    distanceLabel.setText(distanceEdit + " Km");
                }

                if(!outercolor.isEmpty()){
                    String[] colors = context.getResources().getStringArray(R.array.colors);
                    List<String> colorsList = new ArrayList<>();
                    for (int i=0; i<colors.length; i++){
                        colorsList.add(colors[i]);
                    }
                    int selectedpos = colorsList.indexOf(outercolor);
                    outerColorSpinner.setSelection(selectedpos);
                }

                // Either list may still be empty if its request has not answered yet. In that case
                // the list's own reply handler applies pipeTypeIdEdit or msoIdEdit when it
                // arrives.
                if(!cableTypeIds.isEmpty()){
                    int selectedpos = cableTypeIds.indexOf(pipeTypeIdEdit);
                    Log.d("PipeTypeSpinner", "Find index of " + pipeTypeIdEdit + " from " + Arrays.toString(cableTypeIds.toArray()));
                    pipelineTypeSpinner.setSelection(selectedpos);
                }

                if(!msoIdList.isEmpty()){
                    int selectedpos = msoIdList.indexOf(manufacturer);
                    Log.d("ManufacturerSpinner", "Find index of " + manufacturer + " from " + Arrays.toString(msoIdList.toArray()));
                    manufactureSpinner.setSelection(selectedpos);
                }

                // In split mode the save starts automatically 200 ms after the loaded values are
                // shown. The flow code sent is whatever selectedRadionButton already holds, since
                // the radio group is not read again on this path.
                if (splitMode) {
                    // get default details and save split route

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            saveClicked();
                        }
                    }, 200);

                }
            }
        }
        else if(response.matches("2")) {
            notifyAlert(context.getResources().getString(R.string.authentication_error),context.getResources().getString(R.string.authentication_error_des),true);
        }
        else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same field gathering as saveRequest, but it sends UpdateRoute for routeIdEdit with no
     * vertices and no flag.
     */
    private static void editRequest() {
        MainActivity.loadingPopup.showLoadingPopUp(activity);

        String pipeName="";
        String pipeTypeId="0";
        String msoId="0";
        if(pipelineTypeSpinner.getSelectedItemPosition()>=0) {
            pipeTypeId = cableTypeIds.get(pipelineTypeSpinner.getSelectedItemPosition());
            pipeName=cableTypeList.get(pipelineTypeSpinner.getSelectedItemPosition());
        }

        String pipeSize = SavePathActivity.pipeSize.getText().toString();
        UnitConvertor unitConvertor = new UnitConvertor(context);
        pipeSize = unitConvertor.getStandardPipeDiaForSaving(pipeSize);

        String date = instDate.getText().toString();
        String outerColor = (String) outerColorSpinner.getSelectedItem();

        if(manufactureSpinner.getSelectedItemPosition()>=0) {
            msoId = msoIdList.get(manufactureSpinner.getSelectedItemPosition());
        }

        String api_req = MainActivity.ip + "UpdateRoute?orgId=" +MainActivity.orgId+"&routeId="+routeIdEdit + "&routeCode=" +encodeQueryValue(routeCode)+ "&routeName=" +encodeQueryValue(routeName)+ "&remarks=" +encodeQueryValue(routeRemarks)+ "&pipeType=" +encodeQueryValue(pipeName)+ "&pipeTypeId=" +encodeQueryValue(pipeTypeId)+ "&diameter=" +encodeQueryValue(pipeSize)+ "&instDate=" +encodeQueryValue(date)+ "&outerColor=" +encodeQueryValue(outerColor)+ "&manufacture=" +encodeQueryValue(msoId)+"&loginId="+encodeQueryValue(LoginActivity.userName)+"&flowDirection="+selectedRadionButton;
        api_req = api_req.replaceAll(" ", "%20");
        Log.d("api_req", api_req);

        new RequestData(context).execute(api_req, "send", "updateRouteDetails");
    }

    /**
     * On success with the map visible, it clears the route's cache, redraws the displayed routes
     * after 400 ms, and closes the info marker screen unless the edit came from the info button.
     * Otherwise it reloads whichever route lists have been created.
     */
    public static void updateRouteResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (!response.matches("0") && !response.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();

            Log.d("Infomarker",isMapVisible+" update marker call");
            if(isMapVisible){
                // The map branch needs markerDescription from the intent, with at least eight
                // entries.
                String temp = markerData[5];
                String msoInfo = markerData[6];
                String locInfo = markerData[7];
                String newDescription = "Route code : " + SavePathActivity.routeCode + "\nRemarks : " + routeRemarks + "\nDistance : " + distanceEdit + " Km" +"\n"+ "("+temp+")";
                MainActivity.deleteCacheForRoute(routeIdEdit);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.viewMultipleRoutes(MainActivity.routeids_currently_in_map);
                    }
                }, 400);
                if(!isFromInfoButton) {
                    ViewInfoMarker.activity.finish();
                }
            } else {
                if(Route.selectableAdapter != null) {
                    if (Route.isAllRoutesVisible) {
                        Route.loadAllRoutes();
                    }
                    if (Route.isOrphanVisible) {
                        Route.loadOrphanRoutes();
                    }
                }
                if(ShowRoutesUnderCluster.adapter != null) {

                    ShowRoutesUnderCluster.requestAllRoutes();
                }
            }

            activity.finish();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the next split part using the original route's values held in ViewEditRouteOptions.
     * The index sent is one more than before, so a splitIndex extra of 0 sends index 1.
     */
    private static void saveSplitRouteRequest() {
        String remarks = ViewEditRouteOptions.routeRemarks;
        if (remarks.isEmpty()) {
            remarks = context.getResources().getString(R.string.no_description);
        }
        splitIndex = splitIndex + 1;
        MainActivity.loadingPopup.showLoadingPopUp(activity);

        String api_req = MainActivity.ip + "SetSplitRoutes?orgId=" +MainActivity.orgId+"&routeId="+routeIdEdit + "&routeCode=" +encodeQueryValue(ViewEditRouteOptions.routeCode)+ "&routeName=" +encodeQueryValue(ViewEditRouteOptions.routeName)+ "&remarks=" + encodeQueryValue(remarks) + "&pipeType=" +encodeQueryValue(ViewEditRouteOptions.pipeTypeName)+"&pipeTypeId=" + encodeQueryValue(ViewEditRouteOptions.pipeTypeId) + "&diameter=" +encodeQueryValue(ViewEditRouteOptions.standardPipeDia)+ "&instDate="+ encodeQueryValue(ViewEditRouteOptions.date) + "&outerColor=" +encodeQueryValue(ViewEditRouteOptions.cableOuterColor)+"&manufacture=" + encodeQueryValue(ViewEditRouteOptions.manufacture)+"&index="+splitIndex+"&loginId="+encodeQueryValue(LoginActivity.userName);
        api_req = api_req.replaceAll(" ", "%20");
        Log.d("api_req", api_req);

        new RequestData(context).execute(api_req, "send", "saveSplitRouteDetails");
    }

    /**
     * The whole reply is the new route's id; text that is not numeric throws at parseInt. The id
     * is added to the map list only if that list already holds routes. An empty reply shows
     * unable-to-load and "0" shows failed.
     */
    public static void saveSpiltRouteResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (!response.equals("0") && !response.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();

            final int newRouteId = Integer.parseInt(response);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!MainActivity.routeids_currently_in_map.isEmpty()){
                        MainActivity.routeids_currently_in_map = MainActivity.routeids_currently_in_map+","+newRouteId;
                        MainActivity.viewMultipleRoutes(MainActivity.routeids_currently_in_map);
                    }
                }
            }, 400);
            activity.finish();
        } else {

            if (response.isEmpty()) {
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
            }
            if (response.equals("0")) {
                Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Reads the buffered detail record as "#"-separated fields, with field 1 the code, 2 the name,
     * 3 the remarks and 4 the distance text. Any exception, such as a missing record or too few
     * fields, is only logged and leaves the fields as they were.
     */
    private void loadOfflineRouteDetails(int id) {
        try {
            String data = MainActivity.DB.getRouteDetails(id);
            Log.e("loadOfflineRouteDetails", "data " + data);

            String temp = data;
            String[] values = temp.split("#");
            routecodetxt.setText(values[1]);
            routename.setText(values[2]);
            routeremarks.setText(values[3]);
            distanceLabel.setText(values[4]);
        } catch (Exception e) {
            Log.e("LoadTempRoutes", e.toString());
        }
    }

    /**
     * The dialog cannot be cancelled. Its button sets the tracking-mode notice flag and, when
     * finishNotifier is true, closes both this screen and the main activity.
     */
    private static void notifyAlert(String title, String msg, boolean finishNotifier) {
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setMessage(msg);
        alert.setCancelable(false);
        alert.setPositiveButton(context.getResources().getString(R.string.done),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.notifyTrackingMode = true;
                        if (finishNotifier) {
                            activity.finish();
                            MainActivity.activity.finish();
                        }
                    }
                });
        alert.show();
    }

    /**
     * Reads the form values and validates them before asking for confirmation. Unlike saveClicked,
     * it keeps empty remarks as they are, and validate still needs the server lists to have
     * loaded.
     */
    private void confirmOfflineSave() {

        routeCode = routecodetxt.getText().toString();
        routeName = routename.getText().toString();
        routeRemarks = routeremarks.getText().toString();
        if (validate()) {
            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(SavePathActivity.context);
            alert.setTitle(getResources().getString(R.string.save_offline));
            alert.setMessage(getResources().getString(R.string.save_offline_des));
            alert.setPositiveButton(getResources().getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setSaveOffline();
                            dialog.dismiss();
                        }
                    });
            alert.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.enter_values_routecode_name), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the marker text buffered for the route, with "#" changed to "@" and "&&" to "!" before
     * encoding. It is skipped when there are no markers or the route id is 0, and its replies only
     * dismiss the popup.
     */
    private static void saveOfflineMarkersRequest(int routeId) {
        if(!offlineMarkerData.isEmpty() && routeId!=0) {
            String markers = offlineMarkerData.replaceAll("#", "@").replaceAll("&&", "!");
            MainActivity.loadingPopup.showLoadingPopUp(activity);
            String api_req = MainActivity.ip + "SetLocMarker?orgId=" + MainActivity.orgId + "&routeId=" + routeId + "&locStr=" + encodeQueryValue(markers) + "&loginId=" + encodeQueryValue(LoginActivity.userName);
            api_req = api_req.replaceAll(" ", "%20");
            Log.d("api_req", api_req);

            StringRequest jsonObjReq = new StringRequest(Request.Method.GET, api_req,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            Log.d("Result", s);
                            MainActivity.loadingPopup.dismissLoadingPopup();
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("Result", "Error: " + error.getMessage());
                    MainActivity.loadingPopup.dismissLoadingPopup();
                }
            });

            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

            AppController.getInstance().addToRequestQueue(
                    jsonObjReq, "api_req");
        }
    }

    /**
     * Looks up the cluster id at the spinner's position and sends it with the route id wrapped in
     * parentheses in the routId parameter. Its replies only dismiss the popup.
     */
    private static void addToClusterRequest(int routeId) {
        if(!clusterIdList.isEmpty()){
            String clusterId = clusterIdList.get(clusterSpinner.getSelectedItemPosition());

            MainActivity.loadingPopup.showLoadingPopUp(activity);
            String api_req = MainActivity.ip + "SetRouteToCluster?orgId="+LoginActivity.orgId+"&clusterId="+clusterId+"&routId=("+routeId+")&loginId="+encodeQueryValue(LoginActivity.userName);
            api_req = api_req.replaceAll(" ", "%20");
            Log.d("api_req", api_req);

            StringRequest jsonObjReq = new StringRequest(Request.Method.GET, api_req,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            Log.d("Result", s);
                            MainActivity.loadingPopup.dismissLoadingPopup();
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("Result", "Error: " + error.getMessage());
                    MainActivity.loadingPopup.dismissLoadingPopup();
                }
            });

            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

            AppController.getInstance().addToRequestQueue(
                    jsonObjReq, "api_req");
        }
    }

}
