/*
 * Builds the Wi-Fi marker form and fills its route spinner with one GetOneRoute request per route
 * id. It saves the form as SetWiFiMarker for a new marker, at AddMarkerActivity's position, or as
 * UpdateWiFiMarker for an edit, at the position taken from populateDataForEdit. All state is
 * static, so the static Volley reply handlers and populateDataForEdit reach the views of the last
 * onCreateView, which must run before them. After a successful save the returned record goes to
 * FragmentHome after a short delay, and the activity finishes.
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
import com.meldebex.mobile.gps.pipenetwork.ViewWifiMarker;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Form for a new or edited Wi-Fi hotspot marker: name, range in metres, description and route.
 * The server answers a save and GetWiFiMarkerById with the Wi-Fi record
 * id#name#range#description#routeName#routeId#lat#lng, which ViewWifiMarker shows as its
 * "description" array.
 */
public class FragmentAddWifiMarker extends Fragment {

    Button saveBtn, cancel;
    /**
     * Static so the static reply handlers and populateDataForEdit can reach the form; each
     * onCreateView replaces them.
     */
    static EditText wifiName, wifiRange, wifiDes;
    static Spinner wifiRouteSelector;
    /**
     * selectedRouteId is what saveRequest sends as routeId, "" until a route is picked or an
     * edited record sets it; routeIdEdit holds the edited marker's route so it can be reselected
     * as route replies arrive.
     */
    static String selectedRouteId, routeIdEdit;
    /**
     * Parallel lists: routeIdList.get(i) is the id of the route whose name the spinner shows at
     * position i.
     */
    static List<String> routeIdList, routeNameList;
    static Context context;
    static Activity activity;
    /**
     * Becomes true with the first successful route reply; the spinner listener ignores selections
     * before that.
     */
    static boolean loadedRoutes;
    static ArrayAdapter<String> spinnerArrayAdapter;
    /**
     * Position of the edited marker, sent back unchanged as x and y in the update.
     */
    static Double lat_edit, lng_edit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        context = activity;
        // New lists on each creation; the spinner adapter made below wraps routeNameList itself,
        // so appending to it and notifying shows new routes.
        routeIdList = new ArrayList<>(); routeNameList = new ArrayList<>();
        selectedRouteId = "";

        View wifiView = inflater.inflate(R.layout.fragment_add_wifi_marker, container, false);

        wifiName = (EditText) wifiView.findViewById(R.id.wifi_name);
        wifiRange = (EditText) wifiView.findViewById(R.id.wifi_range);
        wifiDes = (EditText) wifiView.findViewById(R.id.wifi_description);
        EditTextFilter editTextFilter = new EditTextFilter();
        wifiName.setFilters(editTextFilter.setCharFilter(50));
        wifiDes.setFilters(editTextFilter.setCharFilter(400));

        wifiRouteSelector = (Spinner) wifiView.findViewById(R.id.wifiroutespinner);
        wifiRouteSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner can report a selection before any route has loaded; a position maps
                // to an id only once routeIdList is filled.
                if (routeIdList.size() > 0 && loadedRoutes) {
                    selectedRouteId = routeIdList.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        saveBtn = (Button) wifiView.findViewById(R.id.savewifibutton);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRequest();
            }
        });
        cancel = (Button) wifiView.findViewById(R.id.cancelwifibtn);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        // The adapter reads routeNameList directly; requestRoutes appends to it and calls
        // notifyDataSetChanged.
        spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, routeNameList);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        wifiRouteSelector.setAdapter(spinnerArrayAdapter);
        // In edit mode populateDataForEdit requests the routes, including the marker's own route.
        if (!AddMarkerActivity.isEditMode) requestRoutes(MainActivity.routeids_currently_in_map);
        return wifiView;
    }

    private void saveRequest() {
        String name = wifiName.getText().toString();
        // Only the name is required; range and description may be sent empty.
        if (name.isEmpty()) {
            wifiName.setError(context.getResources().getString(R.string.required));
            return;
        }
        MainActivity.loadingPopup.showLoadingPopUp(getActivity());
        // The text fields are URL-encoded; selectedRouteId goes as it is and may be "" when no
        // route was chosen.
        String fields = "&wifiName=" + Uri.encode(name) + "&wifiRange=" + Uri.encode(wifiRange.getText().toString())
                + "&wifiDes=" + Uri.encode(wifiDes.getText().toString()) + "&routeId=" + selectedRouteId;
        String url;
        if (!AddMarkerActivity.isEditMode) {
            url = MainActivity.ip + "SetWiFiMarker?orgId=" + MainActivity.orgId + fields
                    + "&x=" + AddMarkerActivity.latitude + "&y=" + AddMarkerActivity.longitude + "&loginId=" + Uri.encode(LoginActivity.userName);
        } else {
            // For an edit, AddMarkerActivity.incidentId carries the id of the Wi-Fi marker being
            // changed.
            url = MainActivity.ip + "UpdateWiFiMarker?orgId=" + MainActivity.orgId + "&wifiId=" + AddMarkerActivity.incidentId + fields
                    + "&x=" + lat_edit + "&y=" + lng_edit + "&loginId=" + Uri.encode(LoginActivity.userName);
        }
        // Uri.encode already turned spaces in the fields into %20; this catches spaces in the
        // unencoded parts of the URL.
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);

        StringRequest saveWifi = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Result", response);
                saveWifiResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The loading pop-up is dismissed on both paths: here on a network error, in
                // saveWifiResponse on any reply.
                MainActivity.loadingPopup.dismissLoadingPopup();
                VolleyLog.d("Result", "Error: " + error.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_save), Toast.LENGTH_SHORT).show();
            }
        });
        AppController.getInstance().addToRequestQueue(saveWifi, "api_req");
    }

    public static void saveWifiResponse(String result) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        // A reply of exactly "0", or an empty one, means nothing was saved; any other reply is
        // taken as the saved Wi-Fi record.
        if (!result.matches("0") && !result.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
            AddMarkerActivity.checkIfThisWasMigration();
            addWifiToMap(result);
            activity.finish();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_save), Toast.LENGTH_SHORT).show();
        }
    }

    private static void addWifiToMap(final String record) {
        // The map update runs 400 ms later on this thread's looper, after finish has already been
        // called on this activity.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // An edit replaces the marker with the old key; a new marker has no key to replace.
                if (AddMarkerActivity.isMapVisible && AddMarkerActivity.isEditMode) {
                    FragmentHome.updateWifiMarker(AddMarkerActivity.markermapstring, record, true);
                    // Unless the form was opened from the info button, the ViewWifiMarker screen
                    // behind it is closed as well.
                    if (!AddMarkerActivity.isFromInfoButton) ViewWifiMarker.activity.finish();
                } else if (AddMarkerActivity.isMapVisible || !AddMarkerActivity.isEditMode) {
                    FragmentHome.updateWifiMarker("", record, true);
                }
            }
        }, 400);
    }

    /** Fills the form from a Wi-Fi record: 1 name, 2 range, 3 description, 5 route id, 6 and 7 lat/lng. */
    public static void populateDataForEdit(String record) {
        // Example: "12#Lobby#30#desc#Main#7#6.9#79.8" gives 8 fields and fills the form; a record
        // with fewer than 8 fields leaves it empty and requests no routes.
        String[] fields = record.split("#");
        if (fields.length > 7) {
            wifiName.setText(fields[1]);
            wifiRange.setText(fields[2]);
            wifiDes.setText(fields[3]);
            routeIdEdit = fields[5];
            selectedRouteId = routeIdEdit;
            // parseDouble throws on a latitude or longitude that is not a number.
            lat_edit = Double.parseDouble(fields[6]);
            lng_edit = Double.parseDouble(fields[7]);

            // the routes on the map plus the marker's own route
            String reqRouteIds = selectedRouteId;
            if (!MainActivity.routeids_currently_in_map.isEmpty()) {
                reqRouteIds = MainActivity.routeids_currently_in_map;
                // Example: routes "3,5" on the map and marker route 7 give "3,5,7"; with marker
                // route 5 the list stays "3,5".
                if (!Arrays.asList(reqRouteIds.split(",")).contains(selectedRouteId)) reqRouteIds += "," + selectedRouteId;
            }
            requestRoutes(reqRouteIds);
        }
    }

    /** One GetOneRoute request per id; each reply adds one route (0 id, 3 name) to the spinner. */
    private static void requestRoutes(String routeIds) {
        // The spinner starts empty; each reply appends one route, in the order the replies arrive
        // rather than the order of the ids.
        routeIdList.clear(); routeNameList.clear();
        if (routeIds == null) return;
        String[] routeIdArray = routeIds.split(",");
        for (int i = 0; i < routeIdArray.length; i++) {
            if (routeIdArray[i].length() > 0) {
                // The loading pop-up is shown once, when the last id is non-empty, and each reply
                // dismisses it; for "3,,5" it is shown while requesting 5.
                if (i == routeIdArray.length - 1) MainActivity.loadingPopup.showLoadingPopUp(activity);
                String url = (MainActivity.ip + "GetOneRoute?orgId=" + MainActivity.orgId + "&routeId=" + routeIdArray[i])
                        .replaceAll(" ", "%20");
                Log.d("api_req", url);
                StringRequest getOneRoute = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MainActivity.loadingPopup.dismissLoadingPopup();
                        // A reply of "0" or "" adds nothing and shows the load-failure toast.
                        if (!response.matches("0") && !response.isEmpty()) {
                            loadedRoutes = true;
                            String[] route = response.split("#");
                            routeIdList.add(route[0]);
                            // Of the route reply only the id (field 0) and the name (field 3) are
                            // used.
                            routeNameList.add(route[3]);
                            spinnerArrayAdapter.notifyDataSetChanged();
                            // The check runs after every reply, so the edited route is selected
                            // whichever reply brings it and wherever it lands in the list.
                            if (AddMarkerActivity.isEditMode && routeIdList.contains(routeIdEdit)) {
                                wifiRouteSelector.setSelection(routeIdList.indexOf(routeIdEdit));
                                selectedRouteId = routeIdEdit;
                            }
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MainActivity.loadingPopup.dismissLoadingPopup();
                        VolleyLog.d("Result", "Error: " + error.getMessage());
                    }
                });
                AppController.getInstance().addToRequestQueue(getOneRoute, "api_req");
            }
        }
    }
}
