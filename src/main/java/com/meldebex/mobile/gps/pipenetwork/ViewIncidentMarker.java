/*
 * Shows an incident marker's fields from intent extras and offers edit, resolve, reposition and
 * delete to users with userType 1 or less. Edit hands over to AddMarkerActivity and closes this
 * screen. Resolve opens ChangeIncidentStatus and leaves this screen open. Reposition passes the
 * map string to FragmentHome and closes. Delete, after confirmation, passes a GET URL to
 * RequestData. The static response methods close the loading popup and, on a reply other than "0"
 * or empty, update the incident on the map and finish the screen. Static fields hold the activity,
 * context and marker data so those methods can reach them.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

public class ViewIncidentMarker extends AppCompatActivity {

    public static Activity activity;
    static Context context;
    /**
     * Static with a default, so a launch without the "title" extra shows and sends the title of an
     * earlier screen, or "Title" if none has set it.
     */
    static String title = "Title";
    static String[] markerData;
    /**
     * The marker's map string as given by the caller; it is passed on unchanged to edit, status
     * change, reposition and the map update after a reply.
     */
    static String markermapstring;
    /**
     * id comes from a string extra and orgId from an int extra; this orgId, not
     * MainActivity.orgId, goes into the delete URL and the edit and status extras.
     */
    static int id, orgId;
    static String orgName = "";
    Button editIncident, deleteIncident, resolveIncident, reposIncBtn;
    double latitude;
    double longitude;
    TextView markerTitle, incTypeTxt, incDateTxt, incDesTxt, incUser, incJobDes, incLocationTxt,
            incStatusTxt, incRouteTxt, incResolvedDate, incElapsed;
    /**
     * Set to true when the status screen is opened and reset in each onCreate.
     */
    static boolean isStatusChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_incident_marker);
        activity = ViewIncidentMarker.this;
        context = ViewIncidentMarker.this;
        isStatusChanged = false;

        // Extras must be present; each absent key leaves the previous value, which for the static
        // fields is the one from an earlier screen.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("title")) {
            title = extras.getString("title");
        }
        if (extras.containsKey("description")) {
            markerData = extras.getStringArray("description");
        }
        if (extras.containsKey("id")) {
            id = Integer.parseInt(extras.getString("id"));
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

        // Index 3 is read before any length check, so the description array needs at least four
        // entries even when the detail fields are not shown.
        Log.d("IncidentStatusCheck", markerData[3] + " == " + context.getResources().getString(R.string.resolved));

        try {
            getSupportActionBar().setTitle(context.getResources().getString(R.string.incident));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // Index 3 is the status; it must equal the app's "resolved" resource text exactly,
            // case included, to get the resolved icon.
            if (markerData[3].equals(context.getResources().getString(R.string.resolved))) {
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.resolvedmarker);
            } else {
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.incidentmarker);
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        markerTitle = (TextView) findViewById(R.id.incident_marker_titletxt);
        markerTitle.setText(title);

        // The ten detail fields are filled only when there are at least twelve entries (indices 2
        // to 11); with fewer, every detail view keeps its layout text.
        if (markerData.length > 11) {

            incLocationTxt = (TextView) findViewById(R.id.inclocationtxt);
            incLocationTxt.setText(markerData[2]);

            incStatusTxt = (TextView) findViewById(R.id.incstatustxt);
            incStatusTxt.setText(markerData[3]);

            incTypeTxt = (TextView) findViewById(R.id.jnroutestxt);
            incTypeTxt.setText(markerData[4]);

            incDateTxt = (TextView) findViewById(R.id.incdatetxt);
            incDateTxt.setText(markerData[5]);

            incRouteTxt = (TextView) findViewById(R.id.incroutetxt);
            incRouteTxt.setText(markerData[6]);

            incDesTxt = (TextView) findViewById(R.id.incdestxt);
            incDesTxt.setText(markerData[7]);

            incUser = (TextView) findViewById(R.id.incusertxt);
            incUser.setText(markerData[8]);

            incJobDes = (TextView) findViewById(R.id.incjobdestxt);
            incJobDes.setText(markerData[9]);

            incResolvedDate = (TextView) findViewById(R.id.incresolveddatetxt);
            incResolvedDate.setText(markerData[10]);

            incElapsed = (TextView) findViewById(R.id.incelapsedtxt);
            incElapsed.setText(markerData[11]);

        }

        //DELETE
        deleteIncident = (Button) findViewById(R.id.deletelocationbtn);
        deleteIncident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginActivity.userType <= 1) {
                    confirmDeleteBox(id);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });

        //EDIT
        editIncident = (Button) findViewById(R.id.editincidentbtn);
        editIncident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginActivity.userType <= 1) {
                    editItem(id);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });

        //RESOLVE
        resolveIncident = (Button) findViewById(R.id.resolvebtn);
        resolveIncident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginActivity.userType <= 1) {
                    // Always passes "Resolved" as the target status; the button is hidden for
                    // incidents already resolved.
                    changeStatusIncident(id, "Resolved");
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });

        //REPOSITION
        reposIncBtn = (Button) findViewById(R.id.repos_incident_btn);
        reposIncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginActivity.userType <= 1) {
                    // The stored map string is passed as it is, not rebuilt from the fields.
                    FragmentHome.reposIncidentMarker(markermapstring);
                    finish();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Runs after the listener is set and hides the resolve button when the status already
        // matches the resolved text.
        if (markerData[3].equals(context.getResources().getString(R.string.resolved))) {
            resolveIncident.setVisibility(View.GONE);
        }
    }

    /**
     * Only the positive button deletes; the long id is narrowed back to int for the request.
     */
    public void confirmDeleteBox(final long id) {
        new AlertDialog.Builder(this)
                .setTitle(context.getResources().getString(R.string.confirm_delete))
                .setMessage(context.getResources().getString(R.string.confirm_delete_des))
                .setIcon(R.drawable.ic_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteIncident((int) id);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Starts the status screen from the static context, which is this activity, and leaves this
     * screen open underneath.
     */
    private void changeStatusIncident(int id, String status) {
        Intent editItem = new Intent(context, ChangeIncidentStatus.class);
        editItem.putExtra("isMapVisible", true);
        editItem.putExtra("incidentId", id);
        editItem.putExtra("incidentStatus", status);
        editItem.putExtra("markermapstring", markermapstring);
        editItem.putExtra("orgId", orgId);
        editItem.putExtra("orgName", orgName);
        context.startActivity(editItem);
        isStatusChanged = true;
    }

    /**
     * Finishes this screen right after starting the editor, so leaving the editor returns to the
     * screen below rather than to these details.
     */
    private void editItem(int id) {
        Intent editItem = new Intent(ViewIncidentMarker.this, AddMarkerActivity.class);
        editItem.putExtra("isEditMode", true);
        editItem.putExtra("markertype", 3);//Incident is for 3
        editItem.putExtra("incidentId", id);
        editItem.putExtra("isMapVisible", true);
        editItem.putExtra("markermapstring", markermapstring);
        editItem.putExtra("orgId", orgId);
        editItem.putExtra("orgName", orgName);
        startActivity(editItem);
        ViewIncidentMarker.this.finish();
    }

    /**
     * Shows the loading popup before the request is handed off; the static response methods below
     * dismiss it.
     */
    private void deleteIncident(int id) {

        //Show Loading Popup
        MainActivity.loadingPopup.showLoadingPopUp(activity);

        // The title and user name are percent-encoded as query values.
        String urlStr = "RemoveIncidentByIncidentId?orgId=" + orgId + "&incidentId=" + id + "&loginId=" + Uri.encode(LoginActivity.userName) + "&incidentName=" + Uri.encode(title);
        String url = MainActivity.ip + urlStr;
        // The user name and title are already encoded, so only spaces left in the base address or
        // ids become %20 here.
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        new RequestData(ViewIncidentMarker.this).execute(url, "send", "deleteIncidentFromMap");
    }

    public static void incidentDeletedResponse(String response) {
        //Hide Loading Popup
        MainActivity.loadingPopup.dismissLoadingPopup();

        // matches requires the whole reply to be "0", so "0" and "" fail, while any other reply,
        // such as "1", counts as deleted.
        if (!response.matches("0") && !response.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_LONG).show();
            // The map update uses the static markermapstring, so it refers to the incident this
            // screen was last opened for.
            FragmentHome.updateIncidentMarker(markermapstring);
            ViewIncidentMarker.activity.finish();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same test and map update as incidentDeletedResponse, but with the generic success and failed
     * texts.
     */
    public static void incidentCommonResponse(String response) {
        //Hide Loading Popup
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (!response.matches("0") && !response.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
            FragmentHome.updateIncidentMarker(markermapstring);
            ViewIncidentMarker.activity.finish();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
        }
    }
}
