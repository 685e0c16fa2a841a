/*
 * Builds the form for adding or editing a location marker: a name, a description, a route chosen
 * from routes loaded one by one from the server, and a location type. Views, lists and the host
 * activity sit in static fields set by onCreateView, so the public static reply methods can reach
 * them, which means onCreateView must run before any of them. In add mode the routes currently on
 * the map are requested at once. In edit mode populateDataForEdit parses the marker string, fills
 * the fields and requests the routes. Saving sends a SetLocationMarker or UpdateLocationMarker
 * request, and a reply other than "0" is forwarded to FragmentHome after a short delay while the
 * activity is finished.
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

import com.meldebex.mobile.gps.pipenetwork.AddMarkerActivity;
import com.meldebex.mobile.gps.pipenetwork.EditTextFilter;
import com.meldebex.mobile.gps.pipenetwork.LoginActivity;
import com.meldebex.mobile.gps.pipenetwork.MainActivity;
import com.meldebex.mobile.gps.pipenetwork.R;
import com.meldebex.mobile.gps.pipenetwork.RequestData;
import com.meldebex.mobile.gps.pipenetwork.ViewLocationMarker;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentAddLocation extends Fragment {

    static Context context;
    static Activity activity;

    static Spinner locationRouteSelector, locationTypeSelector;

    Button cancel,saveBtn;
    static EditText locationName, locationDes, locationRoute;

    /**
     * Parallel lists: index i of routeIdList is the id of the route named at index i of
     * routeNameList, which backs the route spinner, so a spinner position maps straight to a route
     * id.
     */
    static List<String> routeIdList, routeNameList;

    static ArrayAdapter<String> spinnerArrayAdapter;

    /**
     * Coordinates of the marker being edited, parsed by populateDataForEdit and sent only in the
     * update request.
     */
    static Double lat_edit, lng_edit;
    static String routeIdEdit;

    /**
     * Route id that a save sends. It stays null until a route is picked or populateDataForEdit
     * sets it, and saveRequest sends nothing while it is null.
     */
    static String selectedRouteId;
    public static String checkedRouteIds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity=getActivity();
        context=getActivity();
        // Fresh lists are made on every view creation, and initRouteSpinner below binds the
        // spinner adapter to routeNameList, so they must exist first.
        routeIdList=new ArrayList<>();
        routeNameList=new ArrayList<>();

        View rootView = inflater.inflate(R.layout.fragment_add_location, container, false);

        locationDes = (EditText) rootView.findViewById(R.id.locationdescription);
        locationName = (EditText) rootView.findViewById(R.id.locationplace);
        EditTextFilter editTextFilter=new EditTextFilter();
        // The name is limited through EditTextFilter with 50 and the description with 400.
        locationName.setFilters(editTextFilter.setCharFilter(50));
        locationDes.setFilters(editTextFilter.setCharFilter(400));

        locationRouteSelector = (Spinner) rootView
                .findViewById(R.id.locationroutespinner);
        locationRouteSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The position indexes routeIdList, which is kept in the same order as the names
                // shown.
                selectedRouteId=routeIdList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        locationTypeSelector = (Spinner) rootView
                .findViewById(R.id.locationtypespinner);
        ArrayAdapter<CharSequence> locationTypeAdapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.locationtype,
                R.layout.spinner_item);
        locationTypeSelector.setAdapter(locationTypeAdapter);
        // Associate Adapter with ChoiceBox Control
        locationTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown);

        saveBtn=(Button)rootView.findViewById(R.id.savelocationbutton);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRequest();
            }
        });

        cancel=(Button)rootView.findViewById(R.id.cancellocationbtn);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        // The adapter must exist before any route reply arrives, because routesResponse notifies
        // it. In edit mode routes are not requested here; populateDataForEdit requests them once
        // it knows the marker's route.
        initRouteSpinner(routeNameList);
        if(!AddMarkerActivity.isEditMode)   requestRoutes(MainActivity.routeids_currently_in_map);
        setSubMarkerType();

        return rootView;
    }

    /**
     * Sends the save only when the name is non-empty and a route is selected. Otherwise it marks
     * the name field as required.
     */
    private void saveRequest() {
        String placeText=locationName.getText().toString();
        String desText=locationDes.getText().toString();
        // The location type is sent as the spinner position, not the label.
        int type=locationTypeSelector.getSelectedItemPosition();
        if(placeText.length()>0&&selectedRouteId!=null) {
            String reqUrlAdd = "SetLocationMarker?orgId=" + MainActivity.orgId + "&locationMarkerName="+Uri.encode(placeText)
                    +"&locationMarkerDes="+Uri.encode(desText)+"&routeId="+selectedRouteId
                    +"&locationMarkerType="+type+"&x="+AddMarkerActivity.latitude+"&y="+AddMarkerActivity.longitude+"&loginId="+Uri.encode(LoginActivity.userName);

            String reqUrl=MainActivity.ip+reqUrlAdd;

            String reqUrlupdate = "UpdateLocationMarker?orgId=" + MainActivity.orgId + "&locationMarkerId="+AddMarkerActivity.incidentId
                    +"&locationMarkerName="+Uri.encode(placeText)
                    +"&locationMarkerDes="+Uri.encode(desText)+"&routeId="+selectedRouteId
                    +"&locationMarkerType="+type+"&x="+lat_edit+"&y="+lng_edit+"&loginId="+Uri.encode(LoginActivity.userName);

            // Both URLs are built, and edit mode picks the update form. That form carries the
            // marker id and the coordinates loaded for editing instead of the current
            // AddMarkerActivity position.
            if(AddMarkerActivity.isEditMode)    reqUrl=MainActivity.ip +  reqUrlupdate;

            // Name and description are encoded above; any remaining spaces are encoded as %20.
            reqUrl=reqUrl.replaceAll(" ", "%20");
            Log.d("api_req", reqUrl);

            String action = "send";
            RequestData requestData=new RequestData(getActivity());
            requestData.execute(reqUrl, action, "saveLocation");

        }else{
            locationName.setError("Required");
        }

    }

    /**
     * Handles the save reply. Exactly "0" or an empty string counts as failure and leaves the form
     * open. Any other reply is passed on as marker data and the activity is finished.
     */
    public static void saveLocationResponse(String post){
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (post.matches("0") || post.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_save), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();

            addLocationToMap(post);

            activity.finish();
        }
    }

    private static void addLocationToMap(final String res){
        // The new Handler uses the looper of the calling thread. The 400 ms delay runs the map
        // update after activity.finish() has been called in saveLocationResponse.
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // An edit on a visible map updates the existing marker. Otherwise, when the map is
                // visible or this was an add, the reply is handled as a new marker. When the map
                // is hidden in edit mode, nothing is done.
                if(AddMarkerActivity.isMapVisible && AddMarkerActivity.isEditMode){
                    FragmentHome.updateLocationMarker(AddMarkerActivity.markermapstring, res, true);
                    // The marker viewer is closed too, unless the edit was started from the info
                    // button.
                    if(!AddMarkerActivity.isFromInfoButton)  ViewLocationMarker.activity.finish();
                }else if(AddMarkerActivity.isMapVisible || !AddMarkerActivity.isEditMode){
                    FragmentHome.locationMarkerResponse(res);
                }
            }
        }, 400);
    }

    /**
     * Fills the form from a "#"-separated marker string read by position: field 1 is the route id,
     * 2 the name, 3 the description, 4 and 5 latitude and longitude, and 6 the type. Strings with
     * fewer than seven fields are ignored. Example: "x#12#Valve#north side#52.1#4.3#2" gives route
     * 12 and type 2.
     */
    public static void populateDataForEdit(String markermapstring){
        String markerdetail[]=markermapstring.split("#");

        if (markerdetail.length > 6) {
            String markername=markerdetail[2];
            String markerdes=markerdetail[3];
            lat_edit=Double.parseDouble(markerdetail[4]);
            lng_edit=Double.parseDouble(markerdetail[5]);
            routeIdEdit=markerdetail[1];
            selectedRouteId=routeIdEdit;
            // A non-numeric type is logged and falls back to 0.
            int locationType = 0;
            try{
                locationType = Integer.parseInt(markerdetail[6]);
            }catch(NumberFormatException e){
                Log.e("LocationTypeError", e.toString());
            }
            String routesIdsToAdd=selectedRouteId;

            // The marker's route is added to the routes on the map so it appears in the spinner.
            // With "4,7" on the map and route 9, the list becomes "4,7,9"; with route 7 it stays
            // "4,7". With no routes on the map, only the marker's route is requested.
            if(!MainActivity.routeids_currently_in_map.isEmpty()){
                routesIdsToAdd=MainActivity.routeids_currently_in_map;
                List<String> items = Arrays.asList(routesIdsToAdd.split(","));
                if(!items.contains(selectedRouteId))   routesIdsToAdd+=","+selectedRouteId;
            }
            requestRoutes(routesIdsToAdd);

            locationName.setText(markername);
            locationDes.setText(markerdes);

            // The bound check keeps setSelection within the type spinner's entries.
            if(locationType< locationTypeSelector.getCount())  locationTypeSelector.setSelection(locationType);
            // types past index 13 switch the activity into other-marker edit mode
            if(locationType>13){
                AddMarkerActivity.enableOtherMarkerEditMode=true;
                AddMarkerActivity.markertype.setVisibility(View.VISIBLE);
                AddMarkerActivity.markertype.setSelection(1);

                AddMarkerActivity.latitude = lat_edit;
                AddMarkerActivity.longitude = lng_edit;
                AddMarkerActivity.orgId = LoginActivity.orgId;
            }
        }
    }

    /**
     * Clears both lists, then sends one GetOneRoute request per non-empty id in the comma list, so
     * "4,,7" sends two. The loading popup is shown once, at the last index. String.split drops
     * trailing empty parts, so that part is empty only when the whole string is. Null sends
     * nothing.
     */
    private static void requestRoutes(String routeIdsString) {
        routeIdList.clear();
        routeNameList.clear();

        checkedRouteIds=routeIdsString;
        if(checkedRouteIds!=null) {
            String[] routeIds = checkedRouteIds.split(",");
            for (int i = 0; i < routeIds.length; i++) {
                if (routeIds[i].length() > 0) {
                    if(i==routeIds.length-1) MainActivity.loadingPopup.showLoadingPopUp(activity);
                    String reqUrlAdd = "GetOneRoute?orgId=" + MainActivity.orgId + "&routeId=" + routeIds[i];
                    String reqUrl = MainActivity.ip + reqUrlAdd;
                    reqUrl = reqUrl.replaceAll(" ", "%20");
                    Log.d("api_req", reqUrl);

                    String action = "receive";
                    RequestData requestData = new RequestData(context);
                    requestData.execute(reqUrl, action, "populateLocationMarkerRoutes");
                }
            }
        }
    }

    /**
     * Each reply adds one route, so the lists grow in the order the replies are handled. Field 0
     * is the id and field 3 the displayed name. Each reply also dismisses the popup.
     */
    public static void routesResponse(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (response.matches("0") || response.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        } else {
            String[] route_values = response.split("#");
            routeIdList.add(route_values[0]);
            routeNameList.add(route_values[3]);
            spinnerArrayAdapter.notifyDataSetChanged();

            Log.d("isEditMode",""+AddMarkerActivity.isEditMode);
            // Once the edited marker's route is in the list, it is selected in the spinner and set
            // as selectedRouteId. In other-marker edit mode this is done on every reply.
            if((AddMarkerActivity.enableOtherMarkerEditMode||(AddMarkerActivity.isEditMode&&routeIdList.contains(routeIdEdit)))){
                locationRouteSelector.setSelection(routeIdList.indexOf(routeIdEdit));
                selectedRouteId=routeIdEdit;
                Log.d("Selected","Pos of "+routeIdEdit+" = "+routeIdList.indexOf(routeIdEdit)+" list "+ Arrays.toString(routeIdList.toArray()));
            }
        }
    }

    /**
     * The adapter keeps the given list, so adding to routeNameList and calling
     * notifyDataSetChanged updates the spinner.
     */
    private void initRouteSpinner(List<String> permType){
        spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item,
                permType);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        locationRouteSelector.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    /**
     * In add mode, a type chosen in the earlier popup is preselected after 300 ms and then reset
     * to 0, so it is applied once. A value of 0 means no preset.
     */
    private static void setSubMarkerType(){
        if(AddMarkerActivity.subMarkerTypeFromPopUp!=0&&!AddMarkerActivity.isEditMode) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    locationTypeSelector.setSelection(AddMarkerActivity.subMarkerTypeFromPopUp);
                    AddMarkerActivity.subMarkerTypeFromPopUp = 0;
                }
            }, 300);
        }
    }


}
