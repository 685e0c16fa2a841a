/*
 * Shows two route actions for a point picked on the map: inverting the current path, or splitting
 * the route at that point after the user fills in a details dialog. onCreate reads the point and
 * an index from the intent extras and wires both buttons. The split button opens
 * enterRouteDetailsBox, which builds the form and fills the pipe type and manufacturer spinners
 * from two server requests. On a valid save it stores the entered values in the public static
 * fields, then calls FragmentHome.addSplitMarker and closes. Each spinner's name list and id list
 * share positions, so the selected index picks both the name and the id.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public  class ViewEditRouteOptions extends Activity  {

    //  Declarations
    Activity activity;
    Context context;
    DatePickerDialog datePickerDialog;
    AlertDialog routeDetailsDialog;

    //  Variables for saving
    public static String routeName       = "";
    public static String routeCode       = "";
    public static String routeRemarks    = "";
    public static String cableOuterColor;
    /**
     * Starts as "1" until a save replaces it with the value returned by UnitConvertor.
     */
    public static String standardPipeDia = "1";
    public static String pipeTypeName    = "";
    public static String manufacture;
    public static String pipeTypeId      = "";
    public static String date;

 
    Spinner  pipelineTypeSpinner;
    /**
     * Parallel to cableTypeList: the id at position n belongs to the name at position n shown in
     * pipelineTypeSpinner.
     */
    List<String>       cableTypeIds;
    List<String>       cableTypeList;
    ArrayAdapter<String> spinnerArrayAdapter;

    //  MSO List
    Spinner              manufactureSpinner;
    /**
     * msoIdList and msoNameList are parallel in the same way; the manufacturer spinner shows the
     * names, and the id at the selected position is what gets saved.
     */
    List<String>         msoIdList;
    List<String>         msoNameList;
    ArrayAdapter<String> msoArrayAdapter;

    Button splitRouteBtn;
    Button invertRouteBtn;
    /**
     * Holds the installation date shown in the dialog; it is created in setUpDatePicker and reset
     * each time the user picks a date.
     */
    Calendar newCalendar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_edit_route_options);

        activity = this;
        context  = this;

        Bundle bundle;
        bundle = this.getIntent().getExtras();

        // Missing extras leave index 0 and a point at 0,0; the extras bundle itself must exist,
        // since containsKey is called on it directly.
        int index = 0;
        double latitude  = 0.0;
        double longitude = 0.0;
        if (bundle.containsKey("index")) {
            index = bundle.getInt("index");
        }
        if (bundle.containsKey("latitude")) {
            latitude = bundle.getDouble("latitude");
        }
        if (bundle.containsKey("longitude")) {
            longitude = bundle.getDouble("longitude");
        }
        if (bundle.containsKey("containsCables")) {
            bundle.getBoolean("containsCables",true);
        }

        // Copied into final locals so the anonymous click listener can capture them.
        final LatLng latLng = new LatLng(latitude, longitude);
        final int finalIndex = index;

        splitRouteBtn = (Button) findViewById(R.id.splitRouteBtn);
        splitRouteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ViewEditRouteOptions", "index = " + finalIndex);
                enterRouteDetailsBox(latLng, finalIndex);
            }
        });

        invertRouteBtn = (Button) findViewById(R.id.invertRouteBtn);
        invertRouteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inverting needs no further input, so the activity closes as soon as the call
                // returns.
                FragmentHome.invertPathOnMap();
                finish();
            }
        });






    }

    /**
     * Builds and shows a non-cancelable form for the split route. Each call creates fresh id and
     * name lists and starts both server requests again, so the spinners fill in asynchronously
     * after the dialog appears. Only the save or cancel button closes the dialog, and both also
     * finish the activity.
     */
    public void enterRouteDetailsBox(final LatLng latLng, final int index){

        AlertDialog.Builder pathSavingDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater              = getLayoutInflater();
        final View view                      = inflater.inflate(R.layout.split_save_path,null);
        final EditText routename             = (EditText)view.findViewById(R.id.routenametxt);
        final EditText routecodetxt          = (EditText)view.findViewById(R.id.routecodetxt);
        final EditText routeremarks          = (EditText)view.findViewById(R.id.route_remarkstxt);
        final EditText pipeDia               = (EditText)view.findViewById(R.id.pipesize_txt);
        final EditText instDate              = (EditText)view.findViewById(R.id.inst_date_selector);


        // datePickerDialog is assigned by setUpDatePicker just below, before any click can arrive.
        instDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog.show();
            }
        });
        setUpDatePicker(instDate);


        //  Inflate spinner
        ArrayAdapter<CharSequence> colorAdapter = ArrayAdapter.createFromResource(this,R.array.colors,R.layout.spinner_item);
        colorAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        final Spinner colorSpinner = (Spinner)view.findViewById(R.id.cable_outer_color_spinner);
        colorSpinner.setAdapter(colorAdapter);
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only stored on selection; the save handler never reads this spinner, so
                // cableOuterColor keeps whatever was last selected.
                cableOuterColor = (String)parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //  For initialising the spinner
        pipelineTypeSpinner = (Spinner) view.findViewById(R.id.cable_type_spinner);
        // The lists are created before the adapters, so each adapter wraps the same list objects
        // that the response handlers later fill.
        cableTypeIds = new ArrayList<String>();
        cableTypeList = new ArrayList<String>();
        msoIdList = new ArrayList<>();
        msoNameList = new ArrayList<>();
        initCableTypeSpinner(cableTypeList);

        //  For spinner
        manufactureSpinner        = (Spinner) view.findViewById(R.id.manufacturer_spinner);
        initMSOSpinner(msoNameList);

        // Both requests run at once and their responses can arrive in either order; the spinners
        // stay empty until each one returns.
        requestCableTypes();
        requestMsoList();

        //  Limit the input length of the text boxes
        EditTextFilter editTextFilter = new EditTextFilter();
        routecodetxt.setFilters(editTextFilter.setCharFilter(10));
        routename.setFilters(editTextFilter.setCharFilter(50));
        routeremarks.setFilters(editTextFilter.setCharFilter(400));

        Button savepathbtn = (Button)view.findViewById(R.id.savepathbtn);
        Button cancelpathbtn = (Button)view.findViewById(R.id.cancelpathbtn);


        savepathbtn.setText(getResources().getText(R.string.ok));



        savepathbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean isValid = true;

                routeName = routename.getText().toString();
                routeCode = routecodetxt.getText().toString();
                routeRemarks = routeremarks.getText().toString();

                String pipeSize = pipeDia.getText().toString();

                // The typed size goes through UnitConvertor before any check, so an empty size is
                // still converted here and only rejected further down.
                standardPipeDia = new UnitConvertor(context).getStandardPipeDiaForSaving(pipeSize);


                date = instDate.getText().toString();


                // getSelectedItemPosition returns -1 when the spinner has no items, for example
                // after a failed cable type request, so the save is refused without any field
                // error being shown.
                int pipeTypePosition = pipelineTypeSpinner.getSelectedItemPosition();
                if (pipeTypePosition >= 0) {
                    pipeTypeId = cableTypeIds.get(pipeTypePosition);
                    pipeTypeName = cableTypeList.get(pipeTypePosition);
                } else {
                    isValid = false;

                }

                int manufacturePosition = manufactureSpinner.getSelectedItemPosition();
                if (manufacturePosition >= 0) {
                    manufacture = msoIdList.get(manufacturePosition);
                } else {
                    isValid = false;
                }



                // Every empty required field gets its own error mark; the checks do not stop at
                // the first failure, so all missing fields are flagged together.
                if (routeName.isEmpty()){
                    routename.setError(getResources().getString(R.string.required));
                    isValid = false;
                }
                if (routeCode.isEmpty()){
                    routecodetxt.setError(getResources().getString(R.string.required));
                    isValid = false;
                }
                if (pipeSize.isEmpty()){
                    pipeDia.setError(getResources().getString(R.string.required));
                    isValid = false;
                }

                // Only a valid form reaches the map: the split marker is added with the point and
                // index from the intent, then the dialog and the activity close.
                if (isValid) {
                    FragmentHome.addSplitMarker(latLng, index);
                    routeDetailsDialog.dismiss();
                    finish();
                }



            }
        });

        cancelpathbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routeDetailsDialog.dismiss();
                finish();
            }
        });







        // setCancelable(false) blocks the back button and outside taps, leaving save and cancel as
        // the only ways out.
        pathSavingDialog.setView(view)
                .setCancelable(false);
        AlertDialog alertDialog = pathSavingDialog.create();
        // Kept in a field so the button listeners, built before the dialog exists, can dismiss it
        // later.
        routeDetailsDialog = alertDialog;
        alertDialog.show();
    }

    /**
     * Fills the field with today's date in dd-MM-yyyy form and prepares a picker that opens on
     * today.
     */
    private void setUpDatePicker(final EditText instDate){

        newCalendar = Calendar.getInstance();
        instDate.setText(new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
                .format(newCalendar.getTime()));

        int day   = newCalendar.get(Calendar.DAY_OF_MONTH);
        int month = newCalendar.get(Calendar.MONTH);
        int year  = newCalendar.get(Calendar.YEAR);

        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // DatePicker months are zero-based: picking day 5 of the third month gives
                // monthOfYear 2, so the string becomes 5-3-<year>, which the pattern parses and
                // formats back as 05-03-<year>.
                int month   = monthOfYear + 1;

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

                try {
                    newCalendar.setTime(dateFormat.parse(dayOfMonth + "-" + month + "-" + year));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                instDate.setText(dateFormat.format(newCalendar.getTime()));
            }

        },year,month,day);
    }





    //  Init the spinner
    private void initCableTypeSpinner(List<String> cableTypeList) {
        // The adapter wraps cableTypeList itself, so rows added to that list appear once
        // notifyDataSetChanged runs.
        spinnerArrayAdapter = new ArrayAdapter<String>(context,R.layout.spinner_item,cableTypeList);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        pipelineTypeSpinner.setAdapter(spinnerArrayAdapter);

        spinnerArrayAdapter.notifyDataSetChanged();
    }

    private void updateRouteSpinner() {
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    private void requestCableTypes(){

        // Cleared first so a repeated request does not append duplicates to the same lists.
        cableTypeList.clear();
        cableTypeIds.clear();

        // The loading popup opened here is closed only in cableTypeResponse, which both the
        // success and error listeners call.
        MainActivity.loadingPopup.showLoadingPopUp(activity);



        String api = "GetAllCableTypes?orgId="+ LoginActivity.orgId;
        String url = (MainActivity.ip + api).replaceAll(" ", "%20");
        Log.d("api_req", url);

        StringRequest csRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d("Result", s);

                cableTypeResponse(s);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Errors go through the same handler as a "0" reply, so the popup closes and the
                // unable-to-load message appears.
                cableTypeResponse("0");

                VolleyLog.d("Result", "Error: " + volleyError.getMessage());
            }
        });

        // The default timeout with a retry count of -1 means Volley sends this request once and never
        // retries it; the MSO request below keeps the default policy.
        csRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,-1,1.0f));
        AppController.getInstance().addToRequestQueue(csRequest, "api_req");


    }

    /**
     * Parses a reply of records separated by "&&", each a "#"-separated list whose first field is
     * the id and third the display name; "7#x#Duct&&9#y#Sleeve" adds Duct with id 7 and Sleeve
     * with id 9. A reply of "0" or an empty reply only shows a toast and leaves the lists empty.
     */
    public void cableTypeResponse(String result){
        MainActivity.loadingPopup.dismissLoadingPopup();

        if(result.matches("0") || result.isEmpty())
        {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        }
        else
        {
            String array[] = result.split("&&");
            for(int i0=0;i0<array.length;i0++)
            {
                String temp[] = array[i0].split("#");
                cableTypeList.add(temp[2]);   //Cable Type Names
                cableTypeIds.add(temp[0]);   //Cable Ids

                updateRouteSpinner();
            }
        }

    }


    //  Init the spinner
    private void initMSOSpinner(List<String> MSOName) {
        msoArrayAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item,MSOName);
        msoArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        manufactureSpinner.setAdapter(msoArrayAdapter);

        msoArrayAdapter.notifyDataSetChanged();
    }

    private void updateIncidentTypeSpinner() {
        msoArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Same request pattern as requestCableTypes, but records carry the id first and the name
     * second, no loading popup is shown, and failures are only logged, leaving the manufacturer
     * spinner empty.
     */
    private void requestMsoList(){

        msoIdList.clear();
        msoNameList.clear();


        String api = "GetMsoList?orgId="+ LoginActivity.orgId;
        String url = (MainActivity.ip+api).replaceAll(" ", "%20");
        Log.d("api_req", url);

        StringRequest csRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d("Result", s);


                if (!s.isEmpty() && !s.equals("0")){
                    String array[] = s.split("&&");
                    for(int i0=0;i0<array.length;i0++) {
                        String temp[] = array[i0].split("#");
                        msoNameList.add(temp[1]);   //MSO Type Names
                        msoIdList.add(temp[0]);   //MSO Type ID's

                        updateIncidentTypeSpinner();

                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                VolleyLog.d("Result", "Error: " + volleyError.getMessage());
            }
        });

        AppController.getInstance().addToRequestQueue(csRequest, "api_req");
    }




}
