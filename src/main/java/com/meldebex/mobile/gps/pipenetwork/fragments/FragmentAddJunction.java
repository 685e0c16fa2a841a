/*
 * Builds the form for adding or editing a pipe-network junction and sends its values to the server
 * as a query string. In add mode it calls SetJunctions; in edit mode it calls UpdateJunctions.
 * Route records are fetched one GetOneRoute request per id, through RequestData. The public static
 * methods take server text, or the route picker's choice, and write it into static fields and
 * widgets, so onCreateView must have run before any of them. Saving is allowed only once
 * checkedRouteIds is set, either by populateDataForEdit or by selectRoutesPressed. After a
 * successful save the map or list is refreshed on a short delay.
 */
package com.meldebex.mobile.gps.pipenetwork.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.mobile.gps.pipenetwork.AddMarkerActivity;
import com.meldebex.mobile.gps.pipenetwork.EditTextFilter;
import com.meldebex.mobile.gps.pipenetwork.LoginActivity;
import com.meldebex.mobile.gps.pipenetwork.MainActivity;
import com.meldebex.mobile.gps.pipenetwork.R;
import com.meldebex.mobile.gps.pipenetwork.RequestData;
import com.meldebex.mobile.gps.pipenetwork.RouteSelector;
import com.meldebex.mobile.gps.pipenetwork.ViewJunctionActivity;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Connections;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Nearly all state is static, so the latest onCreateView overwrites the widgets and values that
 * every static callback below reads.
 */
public class FragmentAddJunction extends Fragment {
    /**
     * Set in onCreateView; the static callbacks use it for toasts and resource strings.
     */
    static Context context;
    public static EditText routeSelector;
    /**
     * Raw route records joined with "&&", for example "1#...&&2#...", handed to RouteSelector when
     * the route field is tapped.
     */
    static String routeString;
    /**
     * Route names joined with ", ", shown in routeSelector and reused in the marker record built
     * after an edit.
     */
    static String routeNamesLoaded;
    static List<String> routeNameList;
    static EditText junctionName, junctionLocation, junctionDescription, customerCode, phone;
    /**
     * Comma-separated route ids, wrapped in parentheses in the routes parameter; null means no
     * route is chosen, and saving is refused.
     */
    public static String checkedRouteIds;
    static Spinner junctionStatusSelector, junctionType;
    TextView junctionStatusLabel;
    Button saveJunctionBtn, cancelBtn;
    /**
     * Values split out of the edit record; on update, jnLat_edit and jnLon_edit are sent as x and
     * y instead of the current marker position.
     */
    static String jnDes, jnLocation, jnName_edit, jnLocation_edit, jnDes_edit, jnLat_edit, jnLon_edit, jnStatus_edit;
    /**
     * Position of junctionType, kept current by its selection listener and sent as jnType.
     */
    static int jnType;
    RelativeLayout endConnectionDetailsLayout;
    /**
     * Copied from LoginActivity, but forced to false in edit mode, so edits can be saved even when
     * adding is blocked.
     */
    boolean isPaidVersionExpired = false;

    static ArrayAdapter<String> spinnerArrayAdapter;

    /**
     * Finished on cancel and after a successful save; also the host for the loading popup.
     */
    static Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        context = getActivity();
        isPaidVersionExpired = LoginActivity.isPaidVersionExpired;
        if (AddMarkerActivity.isEditMode) {
            isPaidVersionExpired = false;
        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_add_devices, container, false);

        junctionType = (Spinner)rootView.findViewById(R.id.junctiontype);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.junctiontype, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);
        junctionType.setAdapter(adapter);
        junctionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int spinnerPos, long id) {
                // Position 0 shows the status label and end-connection fields. Any other type
                // hides them and resets status to position 0, which getJnStatusFromPos turns into
                // status 1.
                jnType = spinnerPos;

                if (jnType == 0){
                    junctionStatusLabel.setVisibility(View.VISIBLE);
                    endConnectionDetailsLayout.setVisibility(View.VISIBLE);
                }else{
                    junctionStatusLabel.setVisibility(View.GONE);
                    junctionStatusSelector.setSelection(0);
                    endConnectionDetailsLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        junctionName = (EditText)rootView.findViewById(R.id.junction_name);
        junctionLocation = (EditText)rootView.findViewById(R.id.junction_location);
        junctionDescription = (EditText)rootView.findViewById(R.id.junction_description);

        junctionStatusSelector = (Spinner)rootView.findViewById(R.id.junction_status_type);
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(getActivity(), R.array.junctionStatusTypes, R.layout.spinner_item);
        adapter1.setDropDownViewResource(R.layout.spinner_dropdown);
        junctionStatusSelector.setAdapter(adapter1);

        junctionStatusLabel = (TextView)rootView.findViewById(R.id.junction_disable_statustxt);
        endConnectionDetailsLayout = (RelativeLayout)rootView.findViewById(R.id.endConnectionDetailsContainer);
        customerCode = (EditText)rootView.findViewById(R.id.customer_code);
        phone = (EditText)rootView.findViewById(R.id.phone);

        EditTextFilter editTextFilter = new EditTextFilter();

        // Each field gets the filters EditTextFilter builds for the given size: 50, 100, 400 and
        // 50.
        junctionName.setFilters(editTextFilter.setCharFilter(50));
        junctionLocation.setFilters(editTextFilter.setCharFilter(100));
        junctionDescription.setFilters(editTextFilter.setCharFilter(400));
        customerCode.setFilters(editTextFilter.setCharFilter(50));

        saveJunctionBtn = (Button)rootView.findViewById(R.id.savejunctionbutton);
        saveJunctionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the paid version has expired outside edit mode, a message is shown and
                // nothing is sent.
                if (!isPaidVersionExpired) {
                    saveJunction();
                }else{
                    Toast.makeText(context, getResources().getString(R.string.paidversion_expired_msg), Toast.LENGTH_LONG).show();
                }
            }
        });

        cancelBtn = (Button)rootView.findViewById(R.id.canceljunctionbtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without saving anything.
                activity.finish();
            }
        });

        routeSelector = (EditText) rootView.findViewById(R.id.routeSelector);
        routeSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), RouteSelector.class);
                // The picker receives routeString; in edit mode it also gets the ids already
                // chosen.
                i.putExtra("routeString", routeString);
                if (AddMarkerActivity.isEditMode) {
                    i.putExtra("selectedRouteIds", checkedRouteIds);
                }
                getActivity().startActivity(i);
            }
        });

        // Only when opened over the map are route records loaded for the routes shown there. This
        // also clears any earlier choice of ids.
        if (AddMarkerActivity.isMapVisible) {
            requestRoutes(MainActivity.routeids_currently_in_map);
        }

        setSubMarkerType();

        return rootView;
    }

    /**
     * Clears routeString, checkedRouteIds and routeNamesLoaded, then requests each non-empty id.
     * For "4,,9" the ids are ["4","","9"]: requests go out for 4 and 9, and the loading popup is
     * shown just before the request for 9. A null argument sends nothing and leaves all three
     * fields null.
     */
    private static void requestRoutes(String routeids_currently_in_map) {
        routeString = null;
        checkedRouteIds = null;
        routeNamesLoaded = null;

        if (routeids_currently_in_map != null) {
            String ids[] = routeids_currently_in_map.split(",");
            for (int i = 0; i < ids.length; i++) {
                if (ids[i].length() > 0) {
                    if (i == ids.length - 1) {
                        MainActivity.loadingPopup.showLoadingPopUp(FragmentAddJunction.activity);
                    }

                    String api = "GetOneRoute?orgId=" + AddMarkerActivity.orgId + "&routeId=" + ids[i];
                    String apiRequest = MainActivity.ip + api;
                    // Only spaces are escaped; other characters in orgId or the ids go out as they
                    // are.
                    apiRequest = apiRequest.replaceAll(" ", "%20");
                    Log.d("api_req", apiRequest);
                    // The "receive" mode and this tag go to RequestData along with the URL.
                    new RequestData(context).execute(apiRequest, "receive", "populateJunctionRoutes");
                }
            }
        }
    }

    public static void routesResponse(String text) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        // matches("0") is true only for the exact text "0", which the code treats as a failure, as
        // it does empty text.
        if(text.matches("0") || text.isEmpty()){
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        }else {
            String[] routeData = text.split("#");
            if(routeString == null){
                // Records are appended in arrival order. For example, "1#A" then "2#B" gives
                // "1#A&&2#B".
                routeString = text;
            }else {
                routeString += "&&" + text;
            }
        }
    }

    /**
     * Like requestRoutes, but checkedRouteIds is left as populateDataForEdit set it, so the edit
     * can be saved without reopening the picker.
     */
    private static void requestRoutesForEdit(String routeids_currently_in_map) {
        routeNamesLoaded = null;
        routeString = null;

        if (routeids_currently_in_map != null) {
            String ids[] = routeids_currently_in_map.split(",");
            for (int i = 0; i < ids.length; i++) {
                if (ids[i].length() > 0) {
                    if (i == ids.length - 1) {
                        MainActivity.loadingPopup.showLoadingPopUp(FragmentAddJunction.activity);
                    }

                    String api = "GetOneRoute?orgId=" + AddMarkerActivity.orgId + "&routeId=" + ids[i];
                    String apiRequest = MainActivity.ip + api;
                    apiRequest = apiRequest.replaceAll(" ", "%20");
                    Log.d("api_req", apiRequest);
                    new RequestData(context).execute(apiRequest, "receive", "populateJunctionRoutesNames");
                }
            }
        }
    }

    public static void routesForEditResponse(String text) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if(text.matches("0") || text.isEmpty()){
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        }else {
            if(routeString == null){
                routeString = text;
            }else if(!routeString.contains(text)){
                routeString += "&&" + text;
            }

            String[] routeData = text.split("#");
            if(routeNamesLoaded == null) {
                // Field 3 of a record is the route name, so each record needs at least four
                // '#'-separated fields. For example, "7#a#b#Main" then "8#c#d#North" shows "Main,
                // North".
                routeNamesLoaded = routeData[3];
            }else {
                routeNamesLoaded += ", " + routeData[3];

            }

            routeSelector.setText(routeNamesLoaded);
        }
    }

    /**
     * Receives the picker's result and replaces both the chosen ids and the names shown.
     */
    public static void selectRoutesPressed(String checkedRouteIds, String routeNamesLoaded) {
        FragmentAddJunction.checkedRouteIds = checkedRouteIds;
        FragmentAddJunction.routeNamesLoaded = routeNamesLoaded;
        routeSelector.setText(routeNamesLoaded);
    }

    private void saveJunction() {
        String jnName = junctionName.getText().toString();
        jnLocation = junctionLocation.getText().toString();
        jnDes = junctionDescription.getText().toString();

        // Turns the status spinner position into the value sent as jnActive.
        int jnActive = getJnStatusFromPos(junctionStatusSelector.getSelectedItemPosition());

        String custCode = customerCode.getText().toString();
        String phoneNo = phone.getText().toString();

        // Both a non-empty name and a route choice are required. When both are missing, the
        // missing-routes message wins.
        if (jnName.length() > 0 && checkedRouteIds != null) {
            MainActivity.loadingPopup.showLoadingPopUp(getActivity());
            String api, apiRequest;
            // Add uses LoginActivity.orgId and the marker position. Update uses
            // AddMarkerActivity.orgId and incidentId, the stored edit coordinates and jnActive.
            // Both send endConnection 0 and empty mso and macId.
            if (!AddMarkerActivity.isEditMode) {
                api = "SetJunctions?orgId=" + LoginActivity.orgId + "&jnName=" + encodeParam(jnName) + "&jnType=" + jnType +
                        "&endConnection=" + 0 +
                        "&location=" + encodeParam(jnLocation) + "&routes=(" + checkedRouteIds+ ")" + "&description=" + encodeParam(jnDes) + "&x=" + AddMarkerActivity.latitude +
                        "&y=" + AddMarkerActivity.longitude + "&mso=" + "" + "&custCode=" + encodeParam(custCode) + "&macId=" + "" + "&contactNo=" + encodeParam(phoneNo) + "&loginId=" + encodeParam(LoginActivity.userName);
            } else {
                api = "UpdateJunctions?orgId=" + AddMarkerActivity.orgId + "&jnId=" + AddMarkerActivity.incidentId + "&jnName=" + encodeParam(jnName) + "&jnType=" + jnType +
                        "&endConnection=" + 0 +
                        "&location=" + encodeParam(jnLocation) + "&routes=(" + checkedRouteIds + ")" + "&description=" + encodeParam(jnDes) + "&jnActive=" + jnActive + "&x=" + jnLat_edit +
                        "&y=" + jnLon_edit + "&mso=" + "" + "&custCode=" + encodeParam(custCode) + "&macId=" + "" + "&contactNo=" + encodeParam(phoneNo) + "&loginId=" + encodeParam(LoginActivity.userName);
            }

            apiRequest = MainActivity.ip + api;
            apiRequest = apiRequest.replaceAll(" ", "%20");
            Log.d("api_req", apiRequest);
            // Sent in "send" mode with the saveJunction tag.
            new RequestData(getActivity()).execute(apiRequest, "send", "saveJunction");
        } else {
            if(checkedRouteIds == null){
                Toast.makeText(context, context.getResources().getString(R.string.no_routes_found_on_map), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(context, context.getResources().getString(R.string.enter_val_junction_name), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * URLEncoder writes spaces as '+', which are turned into %20. For example, "Main St&1" becomes
     * "Main%20St%261". UTF-8 is a charset every Java platform must support, so the fallback that
     * returns the raw value is not reached in practice.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static void saveJunctionResponse(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();

        // "0" or empty text is a failed save; any other response is taken as success and passed on
        // unchanged to addJunctionToMap.
        if(response.matches("0") || response.isEmpty()){
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_save), Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();

            addJunctionToMap(response);

            AddMarkerActivity.checkIfThisWasMigration();
            // Finishes the form right away; the map refresh runs later from the delayed task.
            activity.finish();

        }
    }

    private static void addJunctionToMap(final String res) {
        // Runs after 400 ms and reads the static fields as they stand then. Edit over the map
        // rebuilds the marker record and reloads that junction. Edit without the map reloads the
        // whole connections list. Add asks the map to load the junction, or junctions, named by
        // the server response.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AddMarkerActivity.isMapVisible && AddMarkerActivity.isEditMode) {
                    Log.d("updatejunction", res);
                    // The record is id#location#type#routeNames#description#name#routeIds, built
                    // from the values captured at save time.
                    FragmentHome.updateJunctionMarker(AddMarkerActivity.incidentId + "#" + jnLocation + "#" + jnType + "#" + routeNamesLoaded + "#"
                            + jnDes + "#" + junctionName.getText().toString() + "#" + checkedRouteIds);
                    FragmentHome.requestMultipleJunctions(""+AddMarkerActivity.incidentId);

                    // When the edit was not opened from the info button, the junction view screen
                    // is closed as well.
                    if (!AddMarkerActivity.isFromInfoButton) {
                        ViewJunctionActivity.activity.finish();
                    }
                } else if (!AddMarkerActivity.isMapVisible && AddMarkerActivity.isEditMode){
                    Connections.requestAllJunctions();
                }else{
                    FragmentHome.junctionUpdateInProgress = true;
                    FragmentHome.requestMultipleJunctions(res);
                }
            }
        }, 400);
    }

    /**
     * Splits the server record on '#': 1 name, 2 type, 3 description, 4 location, 5 route ids, 6
     * and 7 latitude and longitude, 11 status. Customer code (14) and phone (16) are read only
     * when there are more than 16 fields. Because indices 11 and 12 are read, the record needs at
     * least 13 fields even though the check asks only for more than 7.
     */
    public static void populateDataForEdit(String text) {
        String[] data = text.split("#");
        if (data.length > 7) {
            jnName_edit = data[1];
            jnLocation_edit = data[4];
            String jnTypeStr = data[2];
            jnDes_edit = data[3];
            checkedRouteIds = data[5];
            jnLat_edit = data[6];
            jnLon_edit = data[7];
            jnStatus_edit = data[11];
            String createdate = data[12];

            if (data.length > 16) {
                customerCode.setText(data[14]);
                phone.setText(data[16]);
            }

            requestRoutesForEdit(checkedRouteIds);

            // This local hides the static jnType; the static one changes only when the spinner's
            // listener fires. A type that does not parse leaves position 0.
            int jnType = 0;
            try{
                jnType = Integer.parseInt(jnTypeStr);
            }catch(Exception e){
                e.printStackTrace();
            }

            junctionType.setSelection(jnType);
            junctionName.setText(jnName_edit);
            junctionLocation.setText(jnLocation_edit);
            junctionDescription.setText(jnDes_edit);
            // The status text must parse as an integer; getPosFromJnStatus maps it to a spinner
            // position.
            junctionStatusSelector.setSelection(getPosFromJnStatus(Integer.parseInt(jnStatus_edit)));
        }
    }

    private static void setSubMarkerType() {
        // Only in add mode, and only when a type was chosen in the popup. It is applied once after
        // 300 ms and then reset to 0, so a later form does not reuse it.
        if(AddMarkerActivity.subMarkerTypeFromPopUp != 0 && !AddMarkerActivity.isEditMode) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    junctionType.setSelection(AddMarkerActivity.subMarkerTypeFromPopUp);
                    AddMarkerActivity.subMarkerTypeFromPopUp = 0;
                }
            }, 300);
        }
    }

    // Spinner position 0 maps to status 1, position 1 to status 0, anything else to 2
    private static int getJnStatusFromPos(int spinnerPos) {
        int jnStatus = 2;
        if (spinnerPos == 0) {
            jnStatus = 1;
        } else if(spinnerPos == 1) {
            jnStatus = 0;
        }

        return jnStatus;
    }

    /**
     * Inverse of getJnStatusFromPos: status 0 gives position 1, 1 gives 0, and anything else gives
     * 2. Statuses 0, 1 and 2 therefore survive the round trip, while 5 comes back as 2.
     */
    private static int getPosFromJnStatus(int jnStatus) {
        int spinnerPos = 2;
        if (jnStatus == 0) {
            spinnerPos = 1;
        } else if(jnStatus == 1) {
            spinnerPos = 0;
        }

        return spinnerPos;
    }
}
