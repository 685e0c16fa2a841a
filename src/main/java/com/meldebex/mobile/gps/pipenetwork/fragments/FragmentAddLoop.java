/*
 * Builds the form for adding or editing a loop on a cable: a route spinner, a cable spinner filled
 * from the selected route, a distance and a description. Views, lists and the activity are static
 * fields set in onCreateView so the public static reply methods can update them, which means
 * onCreateView has to run first. Routes are requested one id at a time. Once a route reply has
 * arrived, choosing a route clears the cables and requests GetAllCablesInRoute, and cablesResponse
 * refills the cable spinner and picks a cable. Saving checks the cable and distance, sends
 * SetLoopDetails or UpdateLoopDetails, and on success forwards the reply to FragmentHome after a
 * short delay.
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
import com.meldebex.mobile.gps.pipenetwork.ViewLoopMarker;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentAddLoop extends Fragment {

    static Context context;
    static Activity activity;

    static Spinner loopRouteSelector, loopCableSelector;

    Button cancel,saveBtn;
    static EditText loopDist, loopDes;

    /**
     * Two pairs of parallel lists: index i of each id list matches index i of its name list. The
     * name lists back the spinners, so a spinner position gives the id directly.
     */
    static List<String> routeIdList, routeNameList, cableIdList, cableNameList;

    static ArrayAdapter<String> spinnerArrayAdapter, spinnerArrayAdapterCables;

    static String selectedRouteId, selectedCableId;
    public static String checkedRouteIds;
    /**
     * Coordinates of the loop being edited, parsed by populateDataForEdit and sent only in the
     * update request.
     */
    static Double lat_edit, lng_edit;
    /**
     * Cable of the loop being edited. It starts as "0", and cablesResponse selects it when the
     * loaded route has it.
     */
    static String routeIdEdit, cableid_edit="0";

    /**
     * Set by the first successful route reply. Until then, route spinner selection events do not
     * request cables. It is static and is not reset in onCreateView.
     */
    static boolean loadedRoutes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity=getActivity();
        context=getActivity();
        routeIdList=new ArrayList<>();
        routeNameList=new ArrayList<>();
        cableIdList=new ArrayList<>();
        cableNameList=new ArrayList<>();

        View rootView = inflater.inflate(R.layout.fragment_add_loop, container, false);

        loopDes = (EditText) rootView.findViewById(R.id.loopdescription);
        loopDist = (EditText) rootView.findViewById(R.id.loopdist);

        EditTextFilter editTextFilter=new EditTextFilter();
        loopDes.setFilters(editTextFilter.setCharFilter(400));

        loopRouteSelector = (Spinner) rootView
                .findViewById(R.id.looproutespinner);
        loopRouteSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Spinners report a selection when their data is first shown. Events that come
                // before any route is loaded, or while the list is empty, are ignored instead of
                // indexing an empty list.
                if(routeIdList.size()>0&&loadedRoutes) {

                    selectedRouteId = routeIdList.get(position);

                    // Each route change reloads the cable list, and selectedCableId stays cleared
                    // until the reply arrives.
                    requestCableTypes(selectedRouteId);
                    Log.d("Route_spinner", "Selected "+position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        loopCableSelector = (Spinner) rootView
                .findViewById(R.id.loopcablespinner);
        loopCableSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The cable lists are empty while a new route's cables load, so a selection event
                // in that window is skipped.
                if(cableIdList.size()>0) {
                    Log.d("CableSelected", cableIdList.get(position));
                    selectedCableId = cableIdList.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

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

        // Both adapters must be bound to their lists before any reply arrives. In edit mode,
        // routes are requested by populateDataForEdit instead.
        initRouteSpinner(routeNameList);
        initCableSpinner(cableNameList);
        if(!AddMarkerActivity.isEditMode)   requestRoutes(MainActivity.routeids_currently_in_map);

        return rootView;
    }

    /**
     * The description is encoded once and reused in both URLs, while the distance is sent as
     * typed. The loading popup shown here is dismissed in saveLoopResponse.
     */
    private void saveRequest() {
        String distanceStr=loopDist.getText().toString();
        String desText=Uri.encode(loopDes.getText().toString());
        if(isDataValid(distanceStr)) {
            MainActivity.loadingPopup.showLoadingPopUp(getActivity());

            String reqUrlAdd = "SetLoopDetails?orgId=" + MainActivity.orgId + "&cableId="+selectedCableId
                    +"&distance="+distanceStr+"&description="+desText
                    +"&x="+AddMarkerActivity.latitude+"&y="+AddMarkerActivity.longitude+"&loginId="+Uri.encode(LoginActivity.userName);

            String reqUrl=MainActivity.ip+reqUrlAdd;

            String reqUrlupdate = "UpdateLoopDetails?orgId=" + MainActivity.orgId + "&loopId="+AddMarkerActivity.incidentId
                    +"&cableId="+selectedCableId+"&distance="+distanceStr
                    +"&description="+desText
                    +"&x="+lat_edit+"&y="+lng_edit+"&loginId="+Uri.encode(LoginActivity.userName);

            // Edit mode sends the update form, with the loop id and the coordinates loaded for
            // editing instead of the current AddMarkerActivity position.
            if(AddMarkerActivity.isEditMode)    reqUrl=MainActivity.ip +  reqUrlupdate;

            // The description is encoded above; remaining spaces are encoded as %20.
            reqUrl=reqUrl.replaceAll(" ", "%20");
            Log.d("api_req", reqUrl);

            String action = "send";
            RequestData requestData=new RequestData(getActivity());
            requestData.execute(reqUrl, action, "saveLoopMarker");
        }
    }

    /**
     * Returns true only when a cable is selected, its id is not "0" and the distance is non-empty.
     * A null or "0" cable shows a toast, and an empty distance marks the field as required.
     */
    private boolean isDataValid(String distanceStr){
        if(selectedCableId!=null) {
            if (selectedCableId.equals("0")){
                Toast.makeText(context,getResources().getString(R.string.loop_can_only_be_added_to_a_cable), Toast.LENGTH_LONG).show();
                return false;
            }
            if (distanceStr.isEmpty()) {
                loopDist.setError(context.getResources().getString(R.string.required));
                return false;
            }
            return true;
        }else{
            Toast.makeText(context,getResources().getString(R.string.loop_can_only_be_added_to_a_cable), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Exactly "0" or an empty reply is a failure and keeps the form open. Any other reply is
     * passed to the map as loop data and the activity is finished.
     */
    public static void saveLoopResponse(String post){
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (post.matches("0") || post.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_save), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();

            //checking if this was migration
            AddMarkerActivity.checkIfThisWasMigration();

            addLoopToMap(post);

            activity.finish();
        }
    }

    private static void addLoopToMap(final String res){
        // The Handler runs on the calling thread's looper. The 400 ms delay lets the map update
        // run after finish() has been called.
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // An edit on a visible map updates the existing loop and closes the loop viewer.
                // Otherwise, when the map is visible or this was an add, the reply is handled as a
                // new loop. With a hidden map in edit mode, nothing is done.
                if(AddMarkerActivity.isMapVisible && AddMarkerActivity.isEditMode){
                    FragmentHome.updateLoopMarker(AddMarkerActivity.markermapstring, res, true);
                    ViewLoopMarker.activity.finish();
                }else if(AddMarkerActivity.isMapVisible || !AddMarkerActivity.isEditMode){
                    FragmentHome.loopMarkerResponse(res);
                }
            }
        }, 400);
    }

    /**
     * Fills the form from a "#"-separated loop string read by position: field 2 is the cable id, 3
     * the route id, 4 the distance, 5 the description, and 6 and 7 latitude and longitude.
     * Example: "x#y#31#12#5#box#52.1#4.3" gives cable 31 on route 12 with distance 5.
     */
    public static void populateDataForEdit(String markermapstring){
        String markerdetail[]=markermapstring.split("#");

        if (markerdetail.length > 6) {
            cableid_edit=markerdetail[2];
            String distance=markerdetail[4];
            String markerdes=markerdetail[5];
            lat_edit=Double.parseDouble(markerdetail[6]);
            lng_edit=Double.parseDouble(markerdetail[7]);
            routeIdEdit=markerdetail[3];
            selectedRouteId=routeIdEdit;

            String routesIdsToAdd=selectedRouteId;
            // The loop's route is added to the routes on the map so it appears in the spinner, so
            // "4,7" with route 9 becomes "4,7,9". With no routes on the map, only the loop's route
            // is requested.
            if(!MainActivity.routeids_currently_in_map.isEmpty()){
                routesIdsToAdd=MainActivity.routeids_currently_in_map;
                List<String> items = Arrays.asList(routesIdsToAdd.split(","));
                if(!items.contains(selectedRouteId))   routesIdsToAdd+=","+selectedRouteId;
            }
            requestRoutes(routesIdsToAdd);

            loopDist.setText(distance);
            loopDes.setText(markerdes);
        }
    }

    /**
     * Clears the route lists and sends one GetOneRoute request per non-empty id in the comma list.
     * The loading popup is shown once, at the last index. Null sends nothing.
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
                    requestData.execute(reqUrl, action, "populateLoopMarkerRoutes");
                }
            }
        }
    }

    /**
     * Each reply adds one route, with field 0 as the id and field 3 as the name. It also marks
     * routes as loaded, so later spinner selections fetch cables.
     */
    public static void routesResponse(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (response.matches("0") || response.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        } else {
            loadedRoutes=true;
            String[] route_values = response.split("#");
            routeIdList.add(route_values[0]);
            routeNameList.add(route_values[3]);
            spinnerArrayAdapter.notifyDataSetChanged();

            // In edit mode, the loop's route is selected as soon as its reply is in the list and
            // is kept as selectedRouteId.
            if((AddMarkerActivity.isEditMode&&routeIdList.contains(routeIdEdit))){
                loopRouteSelector.setSelection(routeIdList.indexOf(routeIdEdit));
                selectedRouteId=routeIdEdit;
                Log.d("Selected","Pos of "+routeIdEdit+" = "+routeIdList.indexOf(routeIdEdit)+" list "+ Arrays.toString(routeIdList.toArray()));
            }
        }
    }

    /**
     * The adapter keeps the given list, so adding names to it and calling notifyDataSetChanged
     * updates the spinner. initCableSpinner works the same way for cables.
     */
    private void initRouteSpinner(List<String> permType){
        spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item,
                permType);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        loopRouteSelector.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    private void initCableSpinner(List<String> permType){
        spinnerArrayAdapterCables = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item,
                permType);
        spinnerArrayAdapterCables.setDropDownViewResource(R.layout.spinner_dropdown);
        loopCableSelector.setAdapter(spinnerArrayAdapterCables);
        spinnerArrayAdapterCables.notifyDataSetChanged();
    }

    /**
     * Static so that cablesResponse, which is static, can refresh the cable spinner.
     */
    private static void updateCableSpinner(){

        spinnerArrayAdapterCables.notifyDataSetChanged();
    }

    /**
     * Clears the cables and selectedCableId first, so a cable from the previous route cannot be
     * saved with the new one. A null route sends nothing.
     */
    private void requestCableTypes(String routeselected) {
        cableIdList.clear();
        cableNameList.clear();
        selectedCableId=null;

        if(routeselected!=null) {
            MainActivity.loadingPopup.showLoadingPopUp(getActivity());

            String reqUrlAdd = "GetAllCablesInRoute?orgId=" + MainActivity.orgId + "&routeId="+routeselected;
            String reqUrl = MainActivity.ip + reqUrlAdd;

            reqUrl = reqUrl.replaceAll(" ", "%20");
            Log.d("api_req", reqUrl);

            String action = "receive";
            RequestData requestData = new RequestData(getActivity());
            requestData.execute(reqUrl, action, "populateLoopMarkerCables");
        }
    }

    /**
     * The reply holds cables separated by "&&", each with "#"-separated fields: 0 is the id, and 1
     * and 2 are joined as the label. Example: "5#A#12&&6#B#24" gives ids 5 and 6, labelled "A -
     * 12" and "B - 24". Entries are appended to the lists that requestCableTypes cleared.
     */
    public static void cablesResponse(String post){
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (post.matches("0") || post.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        } else {

            String[] cables = post.split("&&");
            for (int i=0;i<cables.length;i++) {
                String[] sline = cables[i].split("#");
                cableNameList.add(sline[1] + " - "+sline[2]);
                cableIdList.add(sline[0]);

                updateCableSpinner();
            }

            // In edit mode, the loop's own cable is selected when the route has it. Otherwise the
            // route's first cable is used. Outside edit mode, selectedCableId is taken from the
            // spinner's current position, and the spinner callback updates it later.
            if(AddMarkerActivity.isEditMode){
                int pos=cableIdList.indexOf(cableid_edit);
                if(pos>=0){
                    loopCableSelector.setSelection(pos);
                    selectedCableId=cableid_edit;
                    Log.d("Selecting cable id","pos="+pos+" id="+selectedCableId);
                }else {
                    selectedCableId=cableIdList.get(0);
                    Log.d("Selecting cable id","pos="+pos+" id="+selectedCableId);
                }
            }else {
                int sel=loopCableSelector.getSelectedItemPosition();
                if(sel>=0&&sel<cableIdList.size())  selectedCableId=cableIdList.get(sel);
            }

        }
    }


}
