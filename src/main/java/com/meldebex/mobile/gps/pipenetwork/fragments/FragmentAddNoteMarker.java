/*
 * Drives a form for creating or editing a note-type location marker and saving it to the server
 * with Volley GET requests. onCreateView binds the views into static fields, attaches the route
 * spinner to routeNameList and, outside edit mode, loads the routes currently shown on the map. In
 * edit mode populateDataForEdit fills the form from a '#'-separated marker string and loads
 * routes, so it relies on onCreateView having set up the static views and lists first. Saving
 * calls SetLocationMarker or UpdateLocationMarker, and saveNoteResponse then closes the activity
 * and, after a delay, updates the map through FragmentHome.
 */
package com.meldebex.mobile.gps.pipenetwork.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.meldebex.mobile.gps.pipenetwork.AddMarkerActivity;
import com.meldebex.mobile.gps.pipenetwork.EditTextFilter;
import com.meldebex.mobile.gps.pipenetwork.LoginActivity;
import com.meldebex.mobile.gps.pipenetwork.MainActivity;
import com.meldebex.mobile.gps.pipenetwork.R;
import com.meldebex.mobile.gps.pipenetwork.ViewNoteMarker;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentAddNoteMarker extends Fragment {

    Button saveBtn, cancel;
    static EditText noteName, note;
    static Spinner noteRouteSelector;
    /**
     * selectedRouteId is the route sent with a save; routeIdEdit keeps the edited marker's route
     * so it can be reselected once that route's data arrives.
     */
    static String selectedRouteId, routeIdEdit;
    /**
     * Parallel lists filled in the order route responses arrive: index i of routeIdList is the id
     * for the name at index i of routeNameList, which backs the spinner adapter.
     */
    static List<String> routeIdList, routeNameList;
    /**
     * Holds the last comma-separated id list passed to requestRoutes.
     */
    public static String checkedRouteIds;
    static Context context;
    static Activity activity;
    /**
     * Becomes true once any route response succeeds; until then spinner selections are ignored.
     */
    static boolean loadedRoutes;
    static ArrayAdapter<String> spinnerArrayAdapter, spinnerArrayAdapterCables;
    /**
     * Coordinates parsed from the marker string in populateDataForEdit, sent as x and y when
     * updating.
     */
    static Double lat_edit, lng_edit;

    /**
     * Factory method for this fragment; the parameters are not used.
     */
    public static FragmentAddNoteMarker newInstance(String param1, String param2) {
        return new FragmentAddNoteMarker();
    }

    public FragmentAddNoteMarker() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        activity = getActivity();
        context = activity;

        // Fresh lists on every view creation; the adapter built in initRouteSpinner wraps these
        // instances, and requestRoutes clears and refills them in place.
        routeIdList = new ArrayList<>(); routeNameList = new ArrayList<>();

        View MultipleEntityLocView = inflater.inflate(R.layout.fragment_add_note_marker, container, false);

        noteName = (EditText)MultipleEntityLocView.findViewById(R.id.multi_name);
        note = (EditText)MultipleEntityLocView.findViewById(R.id.multidescription);

        EditTextFilter editTextFilter = new EditTextFilter();
        note.setFilters(editTextFilter.setCharFilter(4000));

        noteRouteSelector = (Spinner) MultipleEntityLocView.findViewById(R.id.multiroutespinner);
        noteRouteSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Indexes routeIdList by spinner position, which is valid because both lists grow
                // together; for example position 2 selects the id of the third route that
                // responded.
                if (routeIdList.size() > 0 && loadedRoutes){
                    selectedRouteId = routeIdList.get(position);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });


        saveBtn = (Button)MultipleEntityLocView.findViewById(R.id.savemultibutton);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRequest();
            }
        });

        cancel = (Button) MultipleEntityLocView.findViewById(R.id.cancelmultibtn);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the host activity without sending anything.
                activity.finish();
            }
        });

        // The adapter must exist before any route request is queued, since each response calls
        // spinnerArrayAdapter.notifyDataSetChanged.
        initRouteSpinner(routeNameList);
        // In edit mode route loading is left to populateDataForEdit, which also includes the
        // marker's own route.
        if (!(AddMarkerActivity.isEditMode)){
            requestRoutes(MainActivity.routeids_currently_in_map);
        }
        return MultipleEntityLocView;


    }



    private void saveRequest(){

        String text_note = note.getText().toString();
        String text_noteName = noteName.getText().toString();

        // Only the name is checked; an empty description is sent as an empty parameter.
        if (isDataValid(text_noteName)){

            MainActivity.loadingPopup.showLoadingPopUp( getActivity() );
            String url;

            // Create uses the position held in AddMarkerActivity; update sends the existing marker
            // id with the coordinates parsed in populateDataForEdit. Both send marker type 17.
            if(!AddMarkerActivity.isEditMode){
                url = MainActivity.ip + "SetLocationMarker?orgId=" +MainActivity.orgId
                        +"&locationMarkerName=" +Uri.encode(text_noteName) +"&locationMarkerDes=" +Uri.encode(text_note)
                        + "&routeId=" + selectedRouteId + "&locationMarkerType=17&x="+AddMarkerActivity.latitude+"&y="+AddMarkerActivity.longitude
                        +"&loginId=" +Uri.encode(LoginActivity.userName) ;
            }else{
                url = MainActivity.ip+"UpdateLocationMarker?orgId=" +MainActivity.orgId+"&locationMarkerId="+ AddMarkerActivity.incidentId
                        +"&locationMarkerName="+Uri.encode(text_noteName)+"&locationMarkerDes="+Uri.encode(text_note)+"&routeId="+selectedRouteId
                        +"&locationMarkerType=17&x="+lat_edit+"&y="+lng_edit
                        + "&loginId=" + Uri.encode(LoginActivity.userName) ;
            }

            // Name, description and login are already Uri-encoded, so this only affects spaces
            // left in the other concatenated values.
            url = url.replaceAll(" ", "%20");
            Log.d("api_req", url);

            StringRequest saveMultiLoc = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            MainActivity.loadingPopup.dismissLoadingPopup();
                            Log.d("ResultInSaveRequest", response.toString());

                            saveNoteResponse(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            MainActivity.loadingPopup.dismissLoadingPopup();
                            VolleyLog.d("Result", "Error: " + error.getMessage());
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.unable_to_save), Toast.LENGTH_SHORT)
                                    .show();

                        }
                    });
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(saveMultiLoc,"api_req");

        }

    }

    /**
     * isEmpty does not trim, so a name of only spaces passes. On failure the error text is shown
     * on the name field.
     */
    private boolean isDataValid(String text_noteName){

        // Check for a note name.
        if (text_noteName.isEmpty()) {
            noteName.setError(context.getResources().getString(R.string.required));
            return false;
        }

        return true;
    }

    /**
     * A reply that is exactly "0" or empty means failure; matches compares the whole string, so
     * "10" counts as success. On success the reply is treated as the saved marker's data and
     * handed to addNoteToMap. The map update is posted before activity.finish and runs 400 ms
     * later.
     */
    public static void saveNoteResponse(String Result){


        MainActivity.loadingPopup.dismissLoadingPopup();

        if (!Result.matches("0") && !Result.isEmpty()) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.success), Toast.LENGTH_SHORT)
                    .show();
            AddMarkerActivity.checkIfThisWasMigration();

            addNoteToMap(Result);
            activity.finish();
        }else {
            Toast.makeText(context,
                    context.getResources().getString(R.string.unable_to_save), Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * The Handler posts to the calling thread's looper. Visible map in edit mode replaces the
     * marker named by markermapstring and closes ViewNoteMarker unless opened from the info
     * button. Create mode adds a new marker whether or not the map is visible. Edit mode with a
     * hidden map matches neither branch: false, then false||false, so nothing runs.
     */
    private static void addNoteToMap(final String newMarkerResponse){

        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                if (AddMarkerActivity.isMapVisible && AddMarkerActivity.isEditMode){
                    FragmentHome.updateNoteMarker(AddMarkerActivity.markermapstring, newMarkerResponse, true);
                    if (!AddMarkerActivity.isFromInfoButton){
                        ViewNoteMarker.activity.finish();
                    }
                }else if (AddMarkerActivity.isMapVisible || !AddMarkerActivity.isEditMode){
                    FragmentHome.addNoteMarkerResponse(newMarkerResponse);
                }
            }
        };
        handler.postDelayed(r, 400);
    }

    /**
     * Expects at least six '#'-separated fields: index 1 route id, 2 name, 3 description, 4
     * latitude, 5 longitude.
     */
    public static void populateDataForEdit(String mapString){

        String[] fieldsStringArray = mapString.split("#");
        if (fieldsStringArray.length > 3){

            String name = fieldsStringArray[2];
            String descrip = fieldsStringArray[3];
            lat_edit = Double.parseDouble(fieldsStringArray[4]);
            lng_edit = Double.parseDouble(fieldsStringArray[5]);
            routeIdEdit = fieldsStringArray[1];
            selectedRouteId = routeIdEdit;
            // Requests the map's routes plus the marker's route if missing: with map ids "3,7" and
            // route "9" this becomes "3,7,9"; with route "7" it stays "3,7". An empty map list
            // requests only the marker's route.
            String reqRouteIds = selectedRouteId;
            //routeinfo, request the route
            if (!(MainActivity.routeids_currently_in_map.isEmpty())){
                reqRouteIds = MainActivity.routeids_currently_in_map;
                List<String> routeIdList = Arrays.asList(MainActivity.routeids_currently_in_map.split(","));
                if (!(routeIdList.contains(selectedRouteId))){
                    reqRouteIds += "," +selectedRouteId;
                }
            }
            requestRoutes(reqRouteIds);

            // The text fields are filled right away, while route responses arrive later and
            // asynchronously.
            noteName.setText(name);
            note.setText(descrip);
        }
    }


    /**
     * Clears both lists, then queues one GetOneRoute request per non-empty id. The spinner order
     * follows response order, not id order.
     */
    private static void requestRoutes(String routeIds){

        routeIdList.clear(); routeNameList.clear();
        checkedRouteIds = routeIds;

        if (routeIds != null) {
            String[] routeIdArray = routeIds.split(",");
            for (int i=0; i<routeIdArray.length; i++) {
                // Empty entries are skipped: "3,,7" splits into three entries and sends two
                // requests.
                if (routeIdArray[i].length() > 0) {

                    // The loading popup is shown only on reaching the last entry, so it is never
                    // shown when that entry is empty. Each response or error dismisses it.
                    if (i == (routeIdArray.length - 1)) {
                        MainActivity.loadingPopup.showLoadingPopUp( activity );
                    }

                    String url = MainActivity.ip+"GetOneRoute?orgId=" +MainActivity.orgId
                            +"&routeId=" +routeIdArray[i];

                    url = url.replaceAll(" ", "%20");

                    Log.d("Routeidapi_req", url);

                    StringRequest getOneIdFromRoute = new StringRequest(Request.Method.GET, url,
                            new Response.Listener<String>() {

                                @Override
                                public void onResponse(String response) {

                                    MainActivity.loadingPopup.dismissLoadingPopup();
                                    Log.d("ResultAtRequestRoute", response.toString());

                                    // A route reply is '#'-separated, with the id at index 0 and
                                    // the display name at index 3.
                                    if (!response.matches("0") && !response.isEmpty()) {
                                        loadedRoutes = true;
                                        String[] fieldsStringArray;
                                        fieldsStringArray = response.split("#");
                                        routeIdList.add(fieldsStringArray[0]);
                                        routeNameList.add(fieldsStringArray[3]);
                                        spinnerArrayAdapter.notifyDataSetChanged();
                                        // Each successful response in edit mode reselects the
                                        // edited route once it is in the list and keeps
                                        // selectedRouteId on it.
                                        if((AddMarkerActivity.isEditMode)){
                                            if (routeIdList.contains(routeIdEdit)) {
                                                noteRouteSelector.setSelection(routeIdList.indexOf(routeIdEdit));
                                                selectedRouteId = routeIdEdit;
                                            }
                                        }

                                    } else {
                                        Toast.makeText(context,
                                                context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT)
                                                .show();
                                    }

                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Network errors are only logged, while a "0" or empty reply
                                    // shows a toast.
                                    MainActivity.loadingPopup.dismissLoadingPopup();
                                    VolleyLog.d("Result", "Error: " + error.getMessage());

                                }
                            });
                    AppController.getInstance().addToRequestQueue(getOneIdFromRoute,"api_req");
                }
            }
        }
    }

    private void initRouteSpinner(List<String> routeNameList){
        // ArrayAdapter keeps the given list itself, so later add and clear calls on routeNameList
        // appear after notifyDataSetChanged.
        spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, routeNameList);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        noteRouteSelector.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter.notifyDataSetChanged();
    }


}
