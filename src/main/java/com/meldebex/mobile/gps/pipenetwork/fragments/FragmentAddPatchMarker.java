/*
 * Lets the user pick a route and one of its cables, tick which of the cable's colors are patched,
 * add a description, and send this to the server as a new patch marker or as an update of an
 * existing one. onCreateView builds the views and, in add mode, requests the routes currently on
 * the map; in edit mode populateDataForEdit parses the existing marker and requests the routes
 * itself. Each route response adds one spinner entry, picking a route fetches its cables, and
 * picking a cable fetches its color flags, which decide which color checkboxes stay visible. All
 * state lives in static fields, so the public static response methods and the instance code share
 * the same lists, views and selections.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.mobile.gps.pipenetwork.AddMarkerActivity;
import com.meldebex.mobile.gps.pipenetwork.EditTextFilter;
import com.meldebex.mobile.gps.pipenetwork.LoginActivity;
import com.meldebex.mobile.gps.pipenetwork.MainActivity;
import com.meldebex.mobile.gps.pipenetwork.R;
import com.meldebex.mobile.gps.pipenetwork.RequestData;
import com.meldebex.mobile.gps.pipenetwork.ViewPatchMarker;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This Fragment offers users a view, where they can select patched colors of a cable and add data about it.
 */

public class FragmentAddPatchMarker extends Fragment {

    /**
     * Set in onCreateView; kept static so the static response methods can show toasts, read
     * resources and finish the screen.
     */
    static Context context;
    static Activity activity;
    /**
     * Cable id of the marker being edited, taken from field 2 in populateDataForEdit;
     * cablesResponse looks it up to preselect that cable.
     */
    static String cableid_edit = "0";
    /**
     * Each id list runs parallel to its name list: spinner position i shows name i and maps to id
     * i.
     */
    static List<String> routeIdList, cableIdList;
    static List<String> routeNameList, cableNameList;
    /**
     * selectedRouteId and selectedCableId are what saveRequest sends; routeIdEdit is the route of
     * the marker being edited and is reselected as route responses arrive.
     */
    static String selectedRouteId, selectedCableId, routeIdEdit;
    /**
     * Holds the last comma-separated id string passed to requestRoutes, whether or not its
     * requests succeed.
     */
    public static String checkedRouteIds;
    /**
     * Set true by the first successful route response; until then the route spinner listener
     * ignores selections and fetches no cables.
     */
    static boolean loadedRoutes;

    /**
     * Save sends the form and cancel closes the screen without saving; both are wired in
     * onCreateView.
     */
    Button cancel, saveBtn;

    // For editing
    static Double lat_edit, lng_edit;

    /**
     * Made visible in loadCableDataResponse once a cable's color flags arrive, together with the
     * heading below.
     */
    static LinearLayout colorContainer;
    static TextView patchColorHeadingTxt;

    // Define Spinners
    static Spinner patchRouteSelector, patchCableSelector;
    /**
     * Each adapter wraps the static name list directly, so adding to or clearing that list and
     * calling notifyDataSetChanged is enough to refresh the spinner.
     */
    static ArrayAdapter<String> spinnerArrayAdapter;
    static ArrayAdapter<String> spinnerArrayAdapterCables;

    /**
     * Both lists share one order, so index i is the same color in each and matches character i of
     * every T/F color string read or written here.
     */
    static List<CheckBox> colorCheckBoxList;
    static List<TextView> colorRectList;

    /**
     * all is the select-all box and is not in colorCheckBoxList, so it never becomes part of the
     * saved color string.
     */
    static CheckBox all, red, orange, yellow, green,
            blue, violet, black, white, rose, brown, slate, aqua;

    static TextView redbox, orangebox, yellowbox, greenbox,
            bluebox, violetbox, blackbox, whitebox, rosebox,
            brownbox, slatebox, aquabox;

    /**
     * Its text is URL-encoded in saveRequest and filled from field 5 of the marker in edit mode.
     */
    static EditText patchDes;


    /**
     * Rebuilds the static lists on every call, so each new view starts with empty spinners and no
     * selected cable; saving is refused until a cable has been loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        context = getActivity();

        // Initialize Arrays
        routeIdList = new ArrayList<>();
        routeNameList = new ArrayList<>();
        cableIdList = new ArrayList<>();
        cableNameList = new ArrayList<>();
        colorCheckBoxList = new ArrayList<>();
        colorRectList = new ArrayList<>();
        // Cleared so that isDataValid refuses to save before a cable list has arrived.
        selectedCableId = null;


        // Inflate view
        View view = inflater.inflate(R.layout.fragment_add_patch, container, false);

        // Initialize Views
        {
            colorContainer = (LinearLayout) view.findViewById(R.id.colorContainer);

            // Checkboxes
            patchColorHeadingTxt = (TextView) view.findViewById(R.id.patchedcolorstxt);
            blue = (CheckBox) view.findViewById(R.id.blue_checkbox);
            orange = (CheckBox) view.findViewById(R.id.orange_checkbox);
            green = (CheckBox) view.findViewById(R.id.green_checkbox);
            brown = (CheckBox) view.findViewById(R.id.brown_checkbox);
            slate = (CheckBox) view.findViewById(R.id.slate_checkbox);
            white = (CheckBox) view.findViewById(R.id.white_checkbox);
            red = (CheckBox) view.findViewById(R.id.red_checkbox);
            black = (CheckBox) view.findViewById(R.id.black_checkbox);
            yellow = (CheckBox) view.findViewById(R.id.yellow_checkbox);
            violet = (CheckBox) view.findViewById(R.id.violet_checkbox);
            rose = (CheckBox) view.findViewById(R.id.rose_checkbox);
            aqua = (CheckBox) view.findViewById(R.id.aqua_checkbox);


            // Create array of checkboxes for maximum extensible.
            colorCheckBoxList.add(blue);
            // This order fixes each color's index: blue 0, orange 1, green 2, brown 3, slate 4,
            // white 5, red 6, black 7, yellow 8, violet 9, rose 10, aqua 11.
            colorCheckBoxList.add(orange);
            colorCheckBoxList.add(green);
            colorCheckBoxList.add(brown);
            colorCheckBoxList.add(slate);
            colorCheckBoxList.add(white);
            colorCheckBoxList.add(red);
            colorCheckBoxList.add(black);
            colorCheckBoxList.add(yellow);
            colorCheckBoxList.add(violet);
            colorCheckBoxList.add(rose);
            colorCheckBoxList.add(aqua);


            // Text Views to show color representing box
            bluebox = (TextView) view.findViewById(R.id.bluebox);
            orangebox = (TextView) view.findViewById(R.id.orangebox);
            greenbox = (TextView) view.findViewById(R.id.greenbox);
            brownbox = (TextView) view.findViewById(R.id.brownbox);
            slatebox = (TextView) view.findViewById(R.id.slatebox);
            whitebox = (TextView) view.findViewById(R.id.whitebox);
            redbox = (TextView) view.findViewById(R.id.redbox);
            blackbox = (TextView) view.findViewById(R.id.blackbox);
            yellowbox = (TextView) view.findViewById(R.id.yellowbox);
            violetbox = (TextView) view.findViewById(R.id.violetbox);
            rosebox = (TextView) view.findViewById(R.id.rosebox);
            aquabox = (TextView) view.findViewById(R.id.aquabox);

            // Create array of rectangles.
            colorRectList.add(bluebox);
            // Same order as the checkbox list, so loadCableDataResponse can hide a color's
            // checkbox and its colored box with one index.
            colorRectList.add(orangebox);
            colorRectList.add(greenbox);
            colorRectList.add(brownbox);
            colorRectList.add(slatebox);
            colorRectList.add(whitebox);
            colorRectList.add(redbox);
            colorRectList.add(blackbox);
            colorRectList.add(yellowbox);
            colorRectList.add(violetbox);
            colorRectList.add(rosebox);
            colorRectList.add(aquabox);

            // Description Text Box
            patchDes = (EditText) view.findViewById(R.id.patchdescription);
            EditTextFilter editTextFilter = new EditTextFilter();
            patchDes.setFilters(editTextFilter.setCharFilter(400));

            // Spinners
            patchRouteSelector = (Spinner) view.findViewById(R.id.patchroutespinner);
            patchRouteSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // The size check avoids get on an empty list, and loadedRoutes keeps
                    // selections made before any route has loaded from starting a cable request.
                    if (routeIdList.size() > 0 && loadedRoutes) {
                        selectedRouteId = routeIdList.get(position);
                        // Choosing a route clears the cable list and selection, then requests that
                        // route's cables.
                        requestCableTypes(selectedRouteId);
                        Log.d("Route_spinner", "Selected"+position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            patchCableSelector = (Spinner) view.findViewById(R.id.patchcablespinner);
            patchCableSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // A cable selection asks for that cable's data, whose color flags then decide
                    // which colors are shown.
                    if (cableIdList.size() > 0) {
                        Log.d("CableSelected", cableIdList.get(position));
                        selectedCableId = cableIdList.get(position);
                        loadDataRequest(selectedCableId);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Buttons
            saveBtn = (Button) view.findViewById(R.id.savelocationbutton);
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    saveRequest();
                }
            });
            cancel = (Button) view.findViewById(R.id.cancellocationbtn);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Closes the host activity without sending anything.
                    activity.finish();
                }
            });
        }

        // Both spinners start bound to empty lists; the response methods fill the lists later.
        initRouteSpinner(routeNameList);
        initCableSpinner(cableNameList);

        // In edit mode routes are requested from populateDataForEdit, once the edited marker's
        // route is known.
        if (!AddMarkerActivity.isEditMode) requestRoutes(MainActivity.routeids_currently_in_map);

        // Toggling it sets every visible color to the new state and forces hidden colors off, so
        // colors the cable lacks are never saved as patched.
        all = (CheckBox) view.findViewById(R.id.all_checkbox);
        all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Check or uncheck all visible colors, hidden colors stay unchecked
                for (CheckBox checkBox : colorCheckBoxList) {
                    if (checkBox.getVisibility() == View.VISIBLE) checkBox.setChecked(isChecked);
                    else checkBox.setChecked(false);
                }
            }
        });

        return view;
    }

    /** Uses all the gathered information on UI and pass for saving **/

    private void saveRequest() {

        // Only the description and the login id are fully URL-encoded. The other values only
        // get spaces replaced further down.
        String desc = Uri.encode(patchDes.getText().toString());
        // Built as one T or F per checkbox in list order, always 12 characters; with blue and red
        // checked it is TFFFFFTFFFFF.
        String patchColor = "";

        // Dynamically define patch Color
        for (CheckBox checkBox : colorCheckBoxList) {
            if (checkBox.isChecked()) {
                patchColor = patchColor+"T";
            }
            else patchColor = patchColor+"F";
        }

        // When validation fails nothing is sent and no loading popup is shown; isDataValid has
        // already shown the message.
        if (isDataValid()) {
            String apiCall = "";
            // The popup stays up until savePatchResponse dismisses it.
            MainActivity.loadingPopup.showLoadingPopUp(getActivity());

            // Add mode sends AddMarkerActivity's position and no marker id; edit mode sends pmId
            // from AddMarkerActivity.incidentId and the coordinates parsed from the edited marker.
            if (!AddMarkerActivity.isEditMode) {
                apiCall = "SetPatchMarker?" +
                        "orgId="+MainActivity.orgId+
                        "&routeId="+selectedRouteId+
                        "&cableId="+selectedCableId+
                        "&patchColorStr="+patchColor+
                        "&patchDesc="+desc+
                        "&x="+AddMarkerActivity.latitude+
                        "&y="+AddMarkerActivity.longitude+
                        "&loginId="+ Uri.encode(LoginActivity.userName);

            } else {
                apiCall = "UpdatePatchMarker?" +
                        "orgId="+MainActivity.orgId+
                        "&pmId="+AddMarkerActivity.incidentId+
                        "&routeId="+selectedRouteId+
                        "&cableId="+selectedCableId+
                        "&patchColorStr="+patchColor+
                        "&patchDesc="+desc+
                        "&x="+lat_edit+
                        "&y="+lng_edit+
                        "&loginId="+ Uri.encode(LoginActivity.userName);
            }

            String url = MainActivity.ip + apiCall;
            // Replaces the raw spaces still possible in the values that are not URL-encoded; the
            // description and login id have no raw spaces after Uri.encode.
            url = url.replaceAll(" ", "%20");
            Log.d("api_req", url);

            String[] methods = {url, "send", "savePatchMarker"};
            new RequestData(getActivity()).execute(methods);
        }
    }

    /** Checks if data on UI is valid **/

    private boolean isDataValid() {

        // A null id means no cable list has been loaded since the last reset, and the id "0" is
        // refused the same way; both cases show the same message.
        if (selectedCableId != null) {
            if (selectedCableId.equals("0")) {
                Toast.makeText(context, getResources().getString(R.string.loop_can_only_be_added_to_a_cable), Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            Toast.makeText(context, getResources().getString(R.string.loop_can_only_be_added_to_a_cable), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /** Processes API Response and adds marker to map **/

    public static void savePatchResponse(String result) {

        // Dismisses the popup shown in saveRequest whatever the outcome.
        MainActivity.loadingPopup.dismissLoadingPopup();

        // matches tests the whole string, so only a response of exactly 0, or an empty one, counts
        // as failure; anything else is treated as the saved marker data.
        if (result.matches("0") || result.isEmpty() ) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_save), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
            // The marker is handed on before finish; addPatchToMap only posts it, so it is applied
            // after this screen has been asked to close.
            AddMarkerActivity.checkIfThisWasMigration();
            addPatchToMap(result);
            activity.finish();
        }
    }

    /** Triggers method from Home Fragment to add marker to Map **/

    private static void addPatchToMap(final String res) {

        // The no-argument Handler posts to the looper of the calling thread; the run body executes
        // 400 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Edit mode with the map visible updates the existing marker and also closes
                // ViewPatchMarker's activity. Add mode, or a visible map, adds a new marker. With
                // edit mode on and the map not visible, both tests fail and nothing is done.
                if (AddMarkerActivity.isMapVisible && AddMarkerActivity.isEditMode) {
                    FragmentHome.updatePatchMarker(AddMarkerActivity.markermapstring, res, true);
                    ViewPatchMarker.activity.finish();
                } else if (AddMarkerActivity.isMapVisible || !AddMarkerActivity.isEditMode) {
                    FragmentHome.patchMarkerResponse(res);
                }
            }
        },400);
    }

    /** Populates data on UI which needs to be edited **/

    public static void populateDataForEdit(String response) {

        // Fields used are 1 route id, 2 cable id, 3 cable name, 4 color T/F string, 5 description,
        // 6 and 7 coordinates.
        String[] responseSplitted = response.split("#");

        // Fewer than eight fields leaves the form unchanged; a non-numeric coordinate makes
        // parseDouble throw NumberFormatException.
        if (responseSplitted.length > 7) {
            cableid_edit =  responseSplitted[2];
            String patchColor = responseSplitted[4];
            String desc = responseSplitted[5];
            String cableName = responseSplitted[3];
            lat_edit = Double.parseDouble(responseSplitted[6]);
            lng_edit = Double.parseDouble(responseSplitted[7]);


            routeIdEdit = responseSplitted[1];
            selectedRouteId = routeIdEdit;

            String routeColId = routeIdEdit;

            // Also load the routes currently shown on the map, adding the edited route if missing
            if (!MainActivity.routeids_currently_in_map.isEmpty()) {
                routeColId = MainActivity.routeids_currently_in_map;
                List<String> routeIdList = new ArrayList<>(Arrays.asList(MainActivity.routeids_currently_in_map.split(",")));
                if (!routeIdList.contains(selectedRouteId)) routeColId = routeColId+","+selectedRouteId;
            }

            // The routes spinner is refilled from these responses, and routesResponse reselects
            // routeIdEdit when its entry arrives.
            requestRoutes(routeColId);

            // Colors are checked before the cable data arrives; loadCableDataResponse later only
            // unchecks colors the cable lacks, so these ticks survive for colors it has. Only T
            // positions are set, and the string must not be longer than the 12 checkboxes or get
            // throws.
            patchDes.setText(desc);
            for (int i = 0; i < patchColor.length(); i++) {
                if (patchColor.charAt(i) == 'T') colorCheckBoxList.get(i).setChecked(true);
            }
        }
    }

    /** Uses RouteIds to load usable Routes **/

    private static void requestRoutes(String routeIds) {

        // Both route lists are emptied first, so the spinner is rebuilt only from the responses to
        // the requests below.
        routeIdList.clear();
        routeNameList.clear();

        checkedRouteIds = routeIds;

        String[] routeIdsSplitted = null;
        // A null string sends nothing and leaves the lists empty; String.split drops trailing
        // empty pieces, so 4,9, yields only 4 and 9.
        if (routeIds != null) routeIdsSplitted = routeIds.split(",");

        if (routeIdsSplitted != null) {
            for (int i = 0; i < routeIdsSplitted.length; i++) {

                // Empty pieces such as the middle one in 4,,9 are skipped, so only 4 and 9 are
                // requested.
                if (routeIdsSplitted[i].length() > 0) {

                    // The popup is shown only while sending the last piece, so it is not shown
                    // when that piece is empty; each routesResponse call dismisses it.
                    if (i == routeIdsSplitted.length -1) MainActivity.loadingPopup.showLoadingPopUp(activity);

                    String req = "GetOneRoute?orgId="+ MainActivity.orgId +"&routeId="+routeIdsSplitted[i];
                    String url = MainActivity.ip + req;
                    url = url.replaceAll(" ", "%20");
                    Log.d("api_req", url);

                    // One request is sent per id, and each response adds a single route, in the
                    // order routesResponse is called.
                    String[] methods = {url, "receive", "populatePatchMarkerRoutes"};
                    new RequestData(context).execute(methods);
                }
            }
        }
    }

    /** Processes API Response and populates Routes data in Spinner **/

    public static void routesResponse(String result) {

        // Dismissed on every response, even when more route requests are still outstanding.
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (result.matches("0")|| result.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        } else {
            loadedRoutes = true;
            // Field 0 is the route id and field 3 its display name, appended to the parallel
            // lists.
            String[] splittedRoute = result.split("#");
            routeIdList.add(splittedRoute[0]);
            routeNameList.add(splittedRoute[3]);
            spinnerArrayAdapter.notifyDataSetChanged();

            // Checked on each response, so the edited route is selected as soon as its entry is
            // present; with loadedRoutes now true, the spinner listener then requests that route's
            // cables.
            if (AddMarkerActivity.isEditMode) {
                if (routeIdList.contains(routeIdEdit)) {
                    patchRouteSelector.setSelection(routeIdList.indexOf(routeIdEdit));
                    selectedRouteId = routeIdEdit;
                    Log.d("Selected", "Pos of " + routeIdEdit + " = " + routeIdList.indexOf(routeIdEdit) + " list " + routeIdList.toArray());
                }
            }
        }
    }

    /** Declare Routes Spinner **/

    private void initRouteSpinner(List<String> routeNameList) {

        // The adapter uses the passed list object itself, which is the static routeNameList, so
        // later additions appear after notifyDataSetChanged.
        spinnerArrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, routeNameList);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        patchRouteSelector.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    /** Declare Cables Spinner **/

    private void initCableSpinner(List<String> cableNameList) {

        // Bound to the static cableNameList, which cablesResponse refills.
        spinnerArrayAdapterCables = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, cableNameList);
        spinnerArrayAdapterCables.setDropDownViewResource(R.layout.spinner_dropdown);
        patchCableSelector.setAdapter(spinnerArrayAdapterCables);
        spinnerArrayAdapterCables.notifyDataSetChanged();
    }

    /** Cables Spinner Adapter Data Notify **/

    private static void updateCableSpinner() {

        spinnerArrayAdapterCables.notifyDataSetChanged();
    }

    /** Request Cable types which are hooked to selected Route **/

    private void requestCableTypes(String selectedRouteId) {

        // The cable lists and selection are cleared before the request, so saving is refused until
        // cablesResponse picks a cable.
        cableIdList.clear();
        cableNameList.clear();
        selectedCableId = null;

        // A null route id sends nothing and shows no popup.
        if (selectedRouteId != null) {

            MainActivity.loadingPopup.showLoadingPopUp(getActivity());
            String req = "GetAllCablesInRoute?orgId="+ MainActivity.orgId +"&routeId="+selectedRouteId;
            String url = MainActivity.ip + req;
            url = url.replaceAll(" ", "%20");
            Log.d("api_req", url);

            String[] methods = {url, "receive", "populatePatchMarkerCables"};
            new RequestData(getActivity()).execute(methods);
        }
    }

    /** Processes API Response and populates data on Cables Spinner **/

    public static void cablesResponse(String result) {

        // Dismisses the popup shown by requestCableTypes.
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (result.matches("0")|| result.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        } else {
            // Cables are separated by && and fields by #: field 0 is the id, fields 1 and 2 form
            // the label. Example: 12#A#48&&13#B#24 gives labels A - 48 and B - 24 with ids 12 and
            // 13.
            cableIdList.clear();
            cableNameList.clear();
            String[] allCables = result.split("&&");
            for (int i = 0; i < allCables.length; i++) {
                String[] cableData = allCables[i].split("#");
                cableNameList.add(cableData[1]+" - "+cableData[2]);
                cableIdList.add(cableData[0]);

                updateCableSpinner();
            }


            // Edit mode picks the edited marker's cable when present and falls back to the first
            // cable otherwise; add mode picks the first cable only if the list is not empty.
            if (AddMarkerActivity.isEditMode) {
                // Auto select cable in spinner
                int posCable = cableIdList.indexOf(cableid_edit);
                if (posCable >= 0) {
                    patchCableSelector.setSelection(posCable);
                    selectedCableId = cableid_edit;
                    Log.d("Selecting cable id", "pos="+posCable+" id="+selectedCableId);
                } else {
                    patchCableSelector.setSelection(0);
                    selectedCableId = cableIdList.get(0);
                    Log.d("Selecting cable id", "pos="+posCable+" id="+selectedCableId);
                }
            } else {
                // Select first cable for Add Mode
                if (!cableIdList.isEmpty()) {
                    patchCableSelector.setSelection(0);
                    selectedCableId = cableIdList.get(0);
                }
            }

            // Requests the color flags for the chosen cable; in add mode with no cables the id is
            // still null and is sent as the text null.
            loadDataRequest(selectedCableId);
        }
    }

    /** Requests to load data for cable selected by user **/

    private static void loadDataRequest(String selectedCableId) {

        // The popup stays until loadCableDataResponse dismisses it.
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String req = "GetOneRouteCable?orgId="+ MainActivity.orgId +"&routeCableId="+selectedCableId;
        String url = MainActivity.ip + req;
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);

        String[] methods = {url, "receive", "getCableDataForPatchMarker"};
        new RequestData(context).execute(methods);
    }

    /** Processes and loads data for a particular cable selected by user **/

    public static void loadCableDataResponse(String result) {

        MainActivity.loadingPopup.dismissLoadingPopup();

        if (result.matches("0")|| result.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        } else {

            // At least eight #-separated fields are needed; with fewer, the color views keep their
            // current state.
            String[] routeCableDataFields = result.split("#");

            if (routeCableDataFields.length > 7) {
                colorContainer.setVisibility(View.VISIBLE);
                patchColorHeadingTxt.setVisibility(View.VISIBLE);
                // Field 7 holds one T/F flag per color, hide the colors the cable lacks
                int len = routeCableDataFields[7].length();
                // Example: TTFFFFFFFFFF keeps blue and orange visible and hides and unchecks the
                // other ten. Only the first len colors are touched, so a shorter string leaves the
                // rest as they were, and a string longer than 12 makes get throw.
                for (int i = 0; i < len; i++) {
                    char charToPick = routeCableDataFields[7].charAt(i);
                    if (charToPick == 'F') {
                        colorCheckBoxList.get(i).setChecked(false);
                        colorCheckBoxList.get(i).setVisibility(View.GONE);
                        colorRectList.get(i).setVisibility(View.GONE);
                    } else {
                        colorCheckBoxList.get(i).setVisibility(View.VISIBLE);
                        colorRectList.get(i).setVisibility(View.VISIBLE);
                    }

                }
            }
        }
    }
}
