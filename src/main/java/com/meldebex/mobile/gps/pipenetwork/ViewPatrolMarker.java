/*
 * Shows one patrol marker's details from intent extras and lets users whose userType is 1 or lower
 * edit or delete it. onCreate stores the extras, fills the title, subtitle and description, and
 * keeps the marker's route id for the edit screen. Deleting goes from confirmDeleteBox to
 * deleteItem, which queues a Volley GET; its reply is passed to deletePatrolResponse, and a
 * network error only shows a toast. The static exitActivity flag lets other screens ask this one
 * to close the next time it resumes.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

public class ViewPatrolMarker extends Activity {

    TextView markertitle, locDes, markerSubTitle;
    static String title;
    static String[] markerData;
    static long id;
    Button editLoc, deleteLoc, repositionLoc;
    /**
     * routeIdOfPatrolMarker starts as "0" but is always replaced by markerData[4] in onCreate.
     */
    String markermapstring, routeIdOfPatrolMarker = "0";
    Context context;

    double latitude, longitude;
    /**
     * Static so other code can set it; onResume checks it and clears it.
     */
    public static boolean exitActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_patrol_marker);
        context = this;
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("title")) {
            title = extras.getString("title");
        }
        if (extras.containsKey("description")) {
            markerData = extras.getStringArray("description");
        }
        if (extras.containsKey("id")) {
            // A non-numeric id string throws NumberFormatException here, before the views are
            // filled.
            id = Long.parseLong(extras.getString("id"));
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
        markertitle = findViewById(R.id.patrol_marker_titletxt);
        markertitle.setText(title);

        markerSubTitle = findViewById(R.id.patrol_marker_subtitletxt);
        // Index 6 is read unconditionally, so the description array needs at least seven entries.
        markerSubTitle.setText(markerData[6]);

        locDes = findViewById(R.id.patrol_descriptionstxt);
        if (markerData.length > 2) {
            locDes.setText(markerData[2]);
        }
        // Sent to the edit screen as routeIdsInMap.
        routeIdOfPatrolMarker = markerData[4];

        editLoc = findViewById(R.id.editpatrolbtn);
        editLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only userType values of 1 or lower may edit or delete; higher values get the
                // access-denied toast.
                if (LoginActivity.userType <= 1) {
                    Intent incident = new Intent(ViewPatrolMarker.this, AddPatrolMarkerActivity.class);
                    incident.putExtra("isEditMode", true);
                    incident.putExtra("markermapstring", markermapstring);
                    incident.putExtra("routeIdsInMap", routeIdOfPatrolMarker);
                    incident.putExtra("isMapVisible", true);
                    // latitude and longitude stay 0.0 when the extras lacked them.
                    incident.putExtra("lat", latitude);
                    incident.putExtra("lng", longitude);
                    startActivity(incident);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }


            }
        });
        deleteLoc = findViewById(R.id.deletepatrolbtn);
        deleteLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginActivity.userType <= 1) {
                    confirmDeleteBox(id);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    public void confirmDeleteBox(final long id) {
        new AlertDialog.Builder(this)
                .setTitle(context.getResources().getString(R.string.confirm_delete))
                .setMessage(context.getResources().getString(R.string.confirm_delete_des))
                .setIcon(R.drawable.ic_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteItem(id);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Example: orgId 5, id 12 and user "a b" give DeletePatrol?orgId=5&id=12&loginId=a%20b after
     * MainActivity.ip.
     */
    private void deleteItem(long id) {
        MainActivity.loadingPopup.showLoadingPopUp(this);
        String api = "DeletePatrol?" + "orgId=" + MainActivity.orgId + "&"
                + "id=" + id + "&loginId=" + Uri.encode(LoginActivity.userName);
        String url = (MainActivity.ip + api).replaceAll(" ", "%20");
        Log.d("api_req", url);
        // Volley delivers both listeners on the main thread, so they can show toasts and call
        // finish directly.
        StringRequest strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        MainActivity.loadingPopup.dismissLoadingPopup();
                        Log.d("Result", response.toString());
                        deletePatrolResponse(response.toString());
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the screen stays open and the user is told the delete failed.
                MainActivity.loadingPopup.dismissLoadingPopup();
                VolleyLog.d("Result", "Error: " + error.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "api_req");
    }

    public void deletePatrolResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        // Only a reply that is exactly "0", or empty, counts as failure; anything else, including
        // "00", is taken as success.
        if (response.matches("0") || response.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_LONG).show();
            // Joins the first five description fields with '#', e.g. "a#b#c#d#e", and passes it
            // with "" and false to the home map.
            FragmentHome.updatePatrolMarker(markerData[0] + "#" + markerData[1] + "#" + markerData[2] + "#" + markerData[3] +
                    "#" + markerData[4], "", false);

            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ViewPatrolActivity", "Exit = " + exitActivity);
        // The flag is cleared before finishing, so the next patrol screen opened is not closed on
        // its first resume.
        if (exitActivity) {
            exitActivity = false;
            finish();
        }
    }
}
