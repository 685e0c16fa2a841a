/*
 * Shows a dialog-style form for adding or editing one of ten kinds of map marker, with the kind
 * picked in a spinner or given by the launching intent. onCreate copies the intent extras into
 * public static fields that other classes can read, then takes one of two paths. In edit mode it
 * sets the heading, hides the spinner, shows the form for loadmarkertype and requests that record
 * from the server. Otherwise it selects the spinner position from the popup 300 ms later, and the
 * spinner listener then calls displayView. Each server reply goes to the matching fragment's
 * static populateDataForEdit, unless it is "0" or empty, which shows an unable-to-load toast.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;
import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddAudioMarker;
import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddDrawingMarker;
import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddImageMarker;
import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddIncidents;
import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddJunction;
import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddLocation;
import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddLoop;
import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddNoteMarker;
import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddPatchMarker;
import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddWifiMarker;
import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentSelectPage;

public class AddMarkerActivity extends Activity {

    /**
     * Set to the newest instance in onCreate; the static reply handlers use it for toasts and
     * string resources, so they always act on the last created activity.
     */
    static Context context;
    /**
     * Id of the record being edited, passed unchanged to every load method whatever the kind: a
     * location marker id, junction id, loop id, patch id or wifi id. Being static, it keeps the
     * previous launch's value when the extra is missing.
     */
    public static int incidentId;
    /**
     * Like longitude, only updated when the extra is present and never reset here, so a launch
     * without coordinates sees the previous launch's values.
     */
    public static double latitude;
    public static double longitude;
    public static String markermapstring;
    /**
     * Filled from the extras, but every URL in this class takes MainActivity.orgId instead.
     */
    public static int orgId;
    public static String orgName = "";
    /**
     * Always assigned in onCreate, from the extra or false. The spinner listener can flip it later
     * while other-marker edit mode is on.
     */
    public static boolean isEditMode;
    public static boolean isMapVisible;
    /**
     * Kind code 1 to 10 choosing which edit form and load method onCreate uses; the same codes as
     * the displayView positions.
     */
    public static int loadmarkertype;
    public static boolean isFromInfoButton;

    /**
     * Reset to false on every onCreate and not set to true anywhere in this class. It gates the
     * kind switching in the spinner listener and checkIfThisWasMigration.
     */
    public static boolean enableOtherMarkerEditMode;

    // whether or not other marker is migrated
    public static boolean isOtherMarkerMigrated;

    public static int subMarkerTypeFromPopUp;
    /**
     * An instance field, unlike the others. It defaults to 0, which selects FragmentSelectPage
     * when the popup gives no kind.
     */
    int markerTypeFromPopUp = 0;

    TextView heading;
    public static Activity activity;
    public static Spinner markertype;

    /**
     * Made true only by the presence of the fileSavePath extra, and reset as soon as the spinner
     * list is chosen, so it affects just the onCreate that saw the extra.
     */
    public static boolean isFileUpload = false;
    /**
     * These file fields, like fileSavedPath and the two below, are only overwritten when their
     * extras are present, so absent extras leave the previous launch's values.
     */
    public static String fileSize = "";
    public static String typeOFile = "";
    public static String fileSavedPath = "";
    public static String fileUniqueName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_marker);
        // Keeps the window open when the user taps outside it.
        setFinishOnTouchOutside(false);
        context = AddMarkerActivity.this;
        activity = this;
        // Reset on every launch, because static fields outlive the previous instance.
        enableOtherMarkerEditMode = false;
        isOtherMarkerMigrated = false;
        isFromInfoButton = false;

        // The launching intent must carry an extras bundle: getExtras returns null otherwise, and
        // the containsKey calls below would throw.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("isEditMode")) {
            isEditMode = extras.getBoolean("isEditMode");
        } else isEditMode = false;

        if (extras.containsKey("isMapVisible")) {
            isMapVisible = extras.getBoolean("isMapVisible");
        }

        if (extras.containsKey("isFromInfoButton"))
            isFromInfoButton = extras.getBoolean("isFromInfoButton");

        if (extras.containsKey("markertype")) {
            loadmarkertype = extras.getInt("markertype");
        }

        if (extras.containsKey("incidentId")) {
            incidentId = extras.getInt("incidentId");
        }

        if (extras.containsKey("latitude")) {
            latitude = extras.getDouble("latitude");
        }

        if (extras.containsKey("longitude")) {
            longitude = extras.getDouble("longitude");
        }

        if (extras.containsKey("markermapstring")) {
            markermapstring = extras.getString("markermapstring");

        }

        if (extras.containsKey("orgId")) {
            orgId = extras.getInt("orgId");
        }

        if (extras.containsKey("orgName")) {
            orgName = extras.getString("orgName");
        }

        if (extras.containsKey("markerTypeFromPopUp")) {
            markerTypeFromPopUp = extras.getInt("markerTypeFromPopUp");
        }

        if (extras.containsKey("subMarkerTypeFromPopUp")) {
            subMarkerTypeFromPopUp = extras.getInt("subMarkerTypeFromPopUp");
        }

        // A present fileSavePath key alone marks the launch as a file upload, whatever the other
        // file extras hold.
        if (extras.containsKey("fileSavePath")) {
            fileSavedPath = extras.getString("fileSavePath");
            isFileUpload = true;
        }

        if (extras.containsKey("fileSize")) {
            fileSize = extras.getString("fileSize");
        }

        if (extras.containsKey("uniqueName")) {
            fileUniqueName = extras.getString("uniqueName");
        }

        if (extras.containsKey("typeOFile")) {
            typeOFile = extras.getString("typeOFile");
        }

        markertype = (Spinner) findViewById(R.id.markerselector);

        // File uploads get a disabled spinner with a separate marker type list
        ArrayAdapter<CharSequence> adapter;

        if (isFileUpload) {
            markertype.setEnabled(false);
            // The spinner is disabled, so the marker kind stays at the selection applied below and
            // the user cannot change it.
            adapter = ArrayAdapter.createFromResource(this, R.array.markertype2, R.layout.spinner_item);
            isFileUpload = false;
        } else {
            adapter = ArrayAdapter.createFromResource(this, R.array.markertype, R.layout.spinner_item);
        }

        markertype.setAdapter(adapter);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);

        markertype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // The spinner fires onItemSelected for its own initial selection as well as for
                // user picks. In edit mode that callback must not swap fragments, or position 0
                // would replace the edit fragment chosen below with FragmentSelectPage. In
                // other-marker edit mode a kind past Location shows its form, which saves a new
                // marker at the old marker's place; Location again edits the loaded marker in place.
                if (enableOtherMarkerEditMode && position > 1) {
                    // Any kind past Location turns edit mode off, so the check below shows a fresh
                    // form. For example, position 3 displays FragmentAddIncidents.
                    isEditMode = false;
                } else if (enableOtherMarkerEditMode && position == 1 && !isEditMode) {
                    // Going back to position 1 turns edit mode on, shows the Location form and
                    // reloads the marker. Because isEditMode is now true, the check below skips a
                    // second displayView.
                    isEditMode = true;
                    displayView(position);
                    loadLocationData(incidentId);
                }
                if (!isEditMode)
                    displayView(position);
                if (enableOtherMarkerEditMode) {
                    Log.d("AddmarkerActivity", "EditMode = " + isEditMode + " Now you can change markerType");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // loadmarkertype 1 to 10 matches the displayView positions. Any other value leaves the
        // heading and spinner as they are and loads no fragment or data.
        if (isEditMode) {

            // Each branch runs the same steps: set the heading, hide the spinner, show the form
            // for the kind, then request the record with incidentId. The form is created before
            // its data is requested.
            if (loadmarkertype == 1) {
                Log.d("EditMarker", "" + loadmarkertype + isEditMode);
                heading = (TextView) findViewById(R.id.addMarkerHeading);
                heading.setText(getResources().getString(R.string.edit_marker));
                // INVISIBLE rather than GONE, so the spinner keeps its space in the layout.
                markertype.setVisibility(View.INVISIBLE);
                displayView(loadmarkertype);
                loadLocationData(incidentId);
            }

            if (loadmarkertype == 2) {
                Log.d("EditMarker", "" + loadmarkertype);
                heading = (TextView) findViewById(R.id.addMarkerHeading);
                heading.setText(getResources().getString(R.string.edit_junction));
                markertype.setVisibility(View.INVISIBLE);
                displayView(loadmarkertype);
                loadJunctionData(incidentId);
            }

            if (loadmarkertype == 3) {
                Log.d("EditMarker", "" + loadmarkertype);
                heading = (TextView) findViewById(R.id.addMarkerHeading);
                heading.setText(getResources().getString(R.string.edit_incident));
                markertype.setVisibility(View.INVISIBLE);
                displayView(loadmarkertype);
                loadIncidentData(incidentId);
            }

            if (loadmarkertype == 4) {
                Log.d("EditMarker", "" + loadmarkertype);
                heading = (TextView) findViewById(R.id.addMarkerHeading);
                // Built by prefixing "Edit " to the note string, not taken from a dedicated
                // resource; the next three kinds use literal headings.
                heading.setText("Edit " + getResources().getString(R.string.note));
                markertype.setVisibility(View.INVISIBLE);
                displayView(loadmarkertype);
                loadNoteMarkerData(incidentId);

            }

            if (loadmarkertype == 5) {
                heading = (TextView) findViewById(R.id.addMarkerHeading);
                heading.setText("Edit Drawing");
                markertype.setVisibility(View.INVISIBLE);
                displayView(loadmarkertype);
                loadDrawingMarkerData(incidentId);
            }

            if (loadmarkertype == 6) {
                heading = (TextView) findViewById(R.id.addMarkerHeading);
                heading.setText("Edit Image");
                markertype.setVisibility(View.INVISIBLE);
                displayView(loadmarkertype);
                loadImageMarkerData(incidentId);
            }

            if (loadmarkertype == 7) {
                heading = (TextView) findViewById(R.id.addMarkerHeading);
                heading.setText("Edit Audio");
                markertype.setVisibility(View.INVISIBLE);
                displayView(loadmarkertype);
                loadAudioMarkerData(incidentId);
            }

            // Loop, patch and wifi markers share the generic edit heading and differ only in the
            // load method chosen below.
            if (loadmarkertype >= 8 && loadmarkertype <= 10) {
                heading = (TextView) findViewById(R.id.addMarkerHeading);
                heading.setText(getResources().getString(R.string.edit_marker));
                markertype.setVisibility(View.INVISIBLE);
                displayView(loadmarkertype);
                if (loadmarkertype == 8) loadLoopData(incidentId);
                if (loadmarkertype == 9) loadPatchData(incidentId);
                if (loadmarkertype == 10) loadWifiMarkerData(incidentId);
            }


        } else {
            // The Handler is created on the main thread in onCreate, so the selection runs there
            // 300 ms after onCreate returns. setSelection fires the listener above, which calls
            // displayView. For example, markerTypeFromPopUp 4 shows the note form.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("AddMarker", "" + markerTypeFromPopUp + ", subType " + subMarkerTypeFromPopUp);
                    markertype.setSelection(markerTypeFromPopUp);
                }
            }, 300);
        }
    }

    /*Based on orgId and locationMarkerId, load Note data for edit */
    private void loadNoteMarkerData(int id) {
        // The note, drawing, image and audio loaders call the same GetLocationMarkerById endpoint
        // and differ only in the fragment that receives the reply. They use Volley directly and
        // show no loading popup.
        String urlUpdate = "GetLocationMarkerById?orgId=" + MainActivity.orgId
                + "&locationMarkerId=" + id;
        // Only spaces are percent-encoded here. Other characters in the base address or parameters
        // go out as they are.
        urlUpdate = (MainActivity.ip + urlUpdate).replaceAll(" ", "%20");
        Log.d("api_req", urlUpdate);
        StringRequest updateReq = new StringRequest(Request.Method.GET,
                urlUpdate, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // matches needs the whole reply to be exactly "0", so a reply such as "10" or "0 "
                // is passed on to the fragment.
                if (response.matches("0") || response.isEmpty()) {
                    Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
                } else {
                    FragmentAddNoteMarker.populateDataForEdit(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is only logged, so the user sees no message and the form stays
                // empty.
                VolleyLog.d("Result", "Error: " + error.getMessage());
            }
        });
        // Every request in this class is queued under the same "api_req" tag.
        AppController.getInstance()
                .addToRequestQueue(updateReq, "api_req");
    }


    /*Based on orgId and locationMarkerId, load Drawing data for edit */
    private void loadDrawingMarkerData(int id) {
        String urlUpdate = "GetLocationMarkerById?orgId=" + MainActivity.orgId
                + "&locationMarkerId=" + id;
        urlUpdate = (MainActivity.ip + urlUpdate).replaceAll(" ", "%20");
        Log.d("api_req", urlUpdate);
        StringRequest updateReq = new StringRequest(Request.Method.GET,
                urlUpdate, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (response.matches("0") || response.isEmpty()) {
                    Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
                } else {
                    // Same request and checks as loadNoteMarkerData; only the target fragment
                    // differs.
                    FragmentAddDrawingMarker.populateDataForEdit(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Result", "Error: " + error.getMessage());
            }
        });
        AppController.getInstance()
                .addToRequestQueue(updateReq, "api_req");
    }


    /*Based on orgId and locationMarkerId, load Image data for edit */
    private void loadImageMarkerData(int id) {
        String urlUpdate = "GetLocationMarkerById?orgId=" + MainActivity.orgId
                + "&locationMarkerId=" + id;
        urlUpdate = (MainActivity.ip + urlUpdate).replaceAll(" ", "%20");
        Log.d("api_req", urlUpdate);
        StringRequest updateReq = new StringRequest(Request.Method.GET,
                urlUpdate, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (response.matches("0") || response.isEmpty()) {
                    Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
                } else {
                    // Same request and checks as loadNoteMarkerData; only the target fragment
                    // differs.
                    FragmentAddImageMarker.populateDataForEdit(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Result", "Error: " + error.getMessage());
            }
        });
        // Adding request to request queue
        AppController.getInstance()
                .addToRequestQueue(updateReq, "api_req");
    }

    /*Based on orgId and locationMarkerId, load Audio data for edit */
    private void loadAudioMarkerData(int id) {
        String urlUpdate = "GetLocationMarkerById?orgId=" + MainActivity.orgId
                + "&locationMarkerId=" + id;
        urlUpdate = (MainActivity.ip + urlUpdate).replaceAll(" ", "%20");
        Log.d("api_req", urlUpdate);
        StringRequest updateReq = new StringRequest(Request.Method.GET,
                urlUpdate, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (response.matches("0") || response.isEmpty()) {
                    Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
                } else {
                    // Same request and checks as loadNoteMarkerData; only the target fragment
                    // differs.
                    FragmentAddAudioMarker.populateDataForEdit(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Result", "Error: " + error.getMessage());
            }
        });
        // Adding request to request queue
        AppController.getInstance()
                .addToRequestQueue(updateReq, "api_req");
    }


    private void loadLocationData(int id) {
        // The location, incident, junction, loop and patch loaders go through RequestData and show
        // a loading popup. The popup stays until the matching static reply method dismisses it.
        MainActivity.loadingPopup.showLoadingPopUp(this);
        String urlUpdate = "GetLocationMarkerById?orgId=" + MainActivity.orgId
                + "&locationMarkerId=" + id;
        urlUpdate = (MainActivity.ip + urlUpdate).replaceAll(" ", "%20");
        Log.d("api_req", urlUpdate);

        // The third argument is a tag that differs for each RequestData-based loader.
        new RequestData(this).execute(urlUpdate, "receive",
                "locationDataforEdit");
    }

    /**
     * Static, so it runs without an instance and uses the static context for its toast. It
     * dismisses the popup before checking the reply, so the popup closes on failure too.
     */
    public static void loadLocationDataResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (response.matches("0") || response.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        } else {
            FragmentAddLocation.populateDataForEdit(response);
        }
    }

    private void loadIncidentData(int id) {
        MainActivity.loadingPopup.showLoadingPopUp(this);
        // Incidents use their own endpoint with an incidentId parameter instead of a location
        // marker id.
        String urlUpdate = "GetIncidentsByIncidentId?orgId=" + MainActivity.orgId + "&incidentId=" + id;
        urlUpdate = (MainActivity.ip + urlUpdate).replaceAll(" ", "%20");
        Log.d("api_req", urlUpdate);
        new RequestData(this).execute(urlUpdate, "receive",
                "incidentDataforEdit");
    }

    /**
     * Same steps as loadLocationDataResponse, with the incident form as the target.
     */
    public static void loadIncidentDataResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (response.matches("0") || response.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        } else {
            FragmentAddIncidents.populateDataForEdit(response);
        }
    }

    private void loadJunctionData(int id) {
        MainActivity.loadingPopup.showLoadingPopUp(this);
        // Junctions are fetched by jnId.
        String urlUpdate = "GetJunctionByJnId?orgId=" + MainActivity.orgId + "&jnId=" + id;
        urlUpdate = (MainActivity.ip + urlUpdate).replaceAll(" ", "%20");
        Log.d("api_req", urlUpdate);
        new RequestData(this).execute(urlUpdate, "receive",
                "junctionDataforEdit");
    }

    /**
     * Same steps as loadLocationDataResponse, with the junction form as the target.
     */
    public static void loadJunctionDataResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (response.matches("0") || response.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        } else {
            FragmentAddJunction.populateDataForEdit(response);
        }
    }

    private void loadLoopData(int id) {
        MainActivity.loadingPopup.showLoadingPopUp(this);
        // Loops are fetched by loopId.
        String urlUpdate = "GetLoopByLoopId?orgId=" + MainActivity.orgId + "&loopId=" + id;
        urlUpdate = (MainActivity.ip + urlUpdate).replaceAll(" ", "%20");
        Log.d("api_req", urlUpdate);


        new RequestData(this).execute(urlUpdate, "receive", "loopDataforEdit");
    }

    /**
     * Same steps as loadLocationDataResponse, with the loop form as the target.
     */
    public static void loadLoopDataResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (response.matches("0") || response.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        } else {
            FragmentAddLoop.populateDataForEdit(response);
        }
    }

    private void loadPatchData(int id) {
        MainActivity.loadingPopup.showLoadingPopUp(this);
        // Patches are fetched by pmId.
        String urlUpdate = "GetPatchByID?orgId=" + MainActivity.orgId
                + "&pmId=" + id;
        urlUpdate = (MainActivity.ip + urlUpdate).replaceAll(" ", "%20");
        Log.d("api_req", urlUpdate);
        new RequestData(this).execute(urlUpdate, "receive",
                "loadPatchDataforEdit");
    }

    /**
     * Same steps as loadLocationDataResponse, with the patch form as the target.
     */
    public static void loadPatchDataResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (response.matches("0") || response.isEmpty()) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.unable_to_load),
                    Toast.LENGTH_SHORT).show();
        } else {
            FragmentAddPatchMarker.populateDataForEdit(response);
        }
    }


    private void loadWifiMarkerData(int id) {
        // Wifi markers are fetched by wifiId through Volley, without a loading popup.
        String urlUpdate = "GetWiFiMarkerById?orgId=" + MainActivity.orgId
                + "&wifiId=" + id;
        urlUpdate = (MainActivity.ip + urlUpdate).replaceAll(" ", "%20");
        Log.d("api_req", urlUpdate);
        StringRequest updateReq = new StringRequest(Request.Method.GET,
                urlUpdate, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Logs the raw reply before the "0" and empty checks.
                Log.d("Result", response.toString());
                if (response.matches("0") || response.isEmpty()) {
                    Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
                } else {
                    FragmentAddWifiMarker.populateDataForEdit(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Result", "Error: " + error.getMessage());
            }
        });
        AppController.getInstance()
                .addToRequestQueue(updateReq, "api_req");
    }


    /**
     * The position is also the marker type code: 1 to 10 are the same values used for
     * loadmarkertype in edit mode. Any other position logs an error and leaves the current
     * fragment in place.
     */
    private void displayView(int position) {
        // update the main content by replacing fragments
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new FragmentSelectPage();
                break;
            case 1:
                fragment = new FragmentAddLocation();
                break;
            case 2:
                fragment = new FragmentAddJunction();
                break;
            case 3:
                fragment = new FragmentAddIncidents();
                break;
            case 4:
                fragment = new FragmentAddNoteMarker();
                break;
            case 5:
                fragment = new FragmentAddDrawingMarker();
                break;
            case 6:
                fragment = new FragmentAddImageMarker();
                break;
            case 7:
                fragment = new FragmentAddAudioMarker();
                break;
            case 8:
                fragment = new FragmentAddLoop();
                break;
            case 9:
                fragment = new FragmentAddPatchMarker();
                break;
            case 10:
                fragment = new FragmentAddWifiMarker();
                break;
        }
        // fragment is still null for any position outside 0 to 10.
        if (fragment != null) {
            android.app.FragmentManager fragmentManager = getFragmentManager();
            // replace removes whatever form is in the container, so switching kinds discards it.
            // The transaction is not added to the back stack, so Back leaves the activity instead
            // of returning to the previous form.
            fragmentManager.beginTransaction()
                    .replace(R.id.markertype_container, fragment).commit();
        } else {

            Log.e("Add MarkerActivity", "No new fragment loaded");
        }
    }

    /**
     * Expects a '#'-separated string with the marker id in field 0 and its name in field 3. For
     * example, "12#a#b#Valve" deletes marker 12 named "Valve". Fewer than four fields throws,
     * including "12#a#b#", because split drops trailing empty strings.
     */
    public static void deleteSavedMarkerforFailedUpload(String deleteJunctionId) {
        String[] segmentString = deleteJunctionId.split("#");
        String urlDelete;
        // Calling the URL to Delete the Entered data
        urlDelete = "RemoveLocationMarkerById?orgId=" + MainActivity.orgId
                + "&locationMarkerId=" + segmentString[0] + "&loginId="
                + Uri.encode(LoginActivity.userName) + "&locMarkerName=" + Uri.encode(segmentString[3].toString());
        // The user name and marker name are already encoded by Uri.encode, so this replacement
        // only affects spaces elsewhere in the URL.
        urlDelete = (MainActivity.ip + urlDelete).replaceAll(" ", "%20");
        Log.d("api_req", urlDelete);

        StringRequest deleteIncident = new StringRequest(Request.Method.GET,
                urlDelete, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                deleteResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Both the error path and deleteResponse dismiss the loading popup.
                MainActivity.loadingPopup.dismissLoadingPopup();
                VolleyLog.d("Result", "Error: " + error.getMessage());

            }
        });
        AppController.getInstance()
                .addToRequestQueue(deleteIncident, "api_req");

    }

    /**
     * A "0" or empty reply shows the generic error toast. Any other reply, treated here as a
     * completed removal, shows unable_to_save, because the removal follows a failed upload.
     */
    public static void deleteResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (response.matches("0") || response.isEmpty()) {
            Toast.makeText(context,
                    context.getResources()
                            .getString(R.string.error),
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(
                    context,
                    context.getResources().getString(
                            R.string.unable_to_save),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records a migration only while other-marker edit mode is on; the flag is cleared again on
     * the next onCreate.
     */
    public static void checkIfThisWasMigration() {
        if (enableOtherMarkerEditMode) {
            isOtherMarkerMigrated = true;
        }
    }

    /**
     * Runs only for configuration changes the manifest declares as handled. For those, the
     * activity is not recreated, so onCreate does not run again and all fields keep their values.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

}
