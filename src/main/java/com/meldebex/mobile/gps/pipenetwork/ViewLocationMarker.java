/*
 * Shows one location marker's title, name and description, taken from intent extras, and offers
 * edit, delete and reposition actions. Each action is allowed only when LoginActivity.userType is
 * 1 or less. onCreate copies the extras into fields, several of them static, so the static
 * deleteItem and deleteLocationResponse can reach the marker id, title, data array and the current
 * activity. Delete asks for confirmation, shows a loading popup and sends a
 * RemoveLocationMarkerById request through RequestData; deleteLocationResponse dismisses the popup
 * and, on success, passes the marker record to FragmentHome.updateLocationMarker and finishes.
 * Editing launches AddMarkerActivity and sets isEditPressed, so onResume can delete the old marker
 * after a reported migration.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

public class ViewLocationMarker extends AppCompatActivity {

    Button editLoc,deleteLoc,repositionLoc;
    TextView locName,markertitle, locDes;
    /**
     * Static so the static deleteItem and deleteLocationResponse can read it; each new instance
     * overwrites it, so it holds the id of the most recently created screen.
     */
    static long id;
    static String title;
    /**
     * Marker record from the "description" extra. Entry 1 is shown as the name and entry 2 as the
     * description when present, and entries 0 to 4 are rejoined for reposition and delete updates,
     * so those actions need at least five entries.
     */
    static String[] markerData;
    double latitude,longitude;
    static Context context;
    String markermapstring;
    public static Activity activity;
    /**
     * Set only when the edit button launches AddMarkerActivity, so onResume can tell that the
     * return comes from that edit.
     */
    boolean isEditPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_location_marker);
        activity=this;
        context=this;
        isEditPressed = false;
        Bundle extras = getIntent().getExtras();
        // Each value is read only when its key is present, so a missing title, description or id
        // leaves the static field holding what an earlier instance stored.
        if(extras.containsKey("title"))
            title = extras.getString("title");
        if(extras.containsKey("description"))
            markerData = extras.getStringArray("description");
        if(extras.containsKey("id"))
            id = Long.parseLong(extras.getString("id"));
        if(extras.containsKey("latitude"))
            latitude = extras.getDouble("latitude");
        if(extras.containsKey("longitude"))
            longitude = extras.getDouble("longitude");
        if(extras.containsKey("markermapstring"))
            markermapstring = extras.getString("markermapstring");
        try {
            // getSupportActionBar() returns null when the theme has no action bar; the catch lets
            // the screen still load without the custom title, back arrow and icon.
            getSupportActionBar().setTitle(context.getResources().getString(R.string.location));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.flagmarker);
        }catch (NullPointerException e) {
            e.printStackTrace();
        }
        markertitle = findViewById(R.id.location_marker_titletxt);
        markertitle.setText(title);


        locName = findViewById(R.id.loc_nametxt);
        // markerData needs at least two entries for this line to work.
        locName.setText(markerData[1]);
        
        locDes = findViewById(R.id.loc_descriptionstxt);
        if(markerData.length > 2)
            locDes.setText(markerData[2]);

        editLoc = findViewById(R.id.editlocationbtn);
        editLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only user types 1 or lower may edit, delete or reposition; any higher value gets
                // an access-denied toast instead.
                if(LoginActivity.userType <= 1) {
                    isEditPressed = true;
                    Intent editmarker = new Intent(ViewLocationMarker.this,AddMarkerActivity.class);
                    editmarker.putExtra("isEditMode",true);
                    editmarker.putExtra("markertype",1);
                    // The long id is narrowed to int for AddMarkerActivity, which keeps only its
                    // low 32 bits.
                    editmarker.putExtra("incidentId",(int)id);
                    editmarker.putExtra("isMapVisible",true);
                    editmarker.putExtra("markermapstring",markermapstring);
                    startActivity(editmarker);
                }else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });
        deleteLoc = findViewById(R.id.deletelocationbtn);
        deleteLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LoginActivity.userType <= 1) {
                    confirmDeleteBox(id);
                }else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });

        repositionLoc = findViewById(R.id.repos_loc_btn);
        repositionLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LoginActivity.userType <= 1) {
                    // The record is rebuilt in the order 0, 3, 4, 1, 2: for entries {a,b,c,d,e},
                    // FragmentHome receives "a#d#e#b#c". The screen then finishes.
                    FragmentHome.reposLocMarker(markerData[0] + "#" +
                            markerData[3] + "#" + markerData[4] + "#" +
                            markerData[1] + "#" + markerData[2]);
                    finish();
                }else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });



    }

    /**
     * Deletion runs only from the dialog's yes button; the no button closes the dialog without a
     * request.
     */
    public void confirmDeleteBox(final long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(context.getResources().getString(R.string.confirm_delete))
                .setMessage(context.getResources().getString(R.string.confirm_delete_des))
                .setIcon(R.drawable.ic_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteItem(id);
                    }})
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * The query is built by concatenation. The title and user name are URL-encoded, with spaces
     * as %20.
     */
    private static void deleteItem(long id) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String tag_json_obj = "api_req";
        // With orgId 7, id 42, user "jo" and title "Main St", the path is
        // RemoveLocationMarkerById?orgId=7&locationMarkerId=42&loginId=jo&locMarkerName=Main%20St,
        // which is then appended to MainActivity.ip.
        String URL_GETAPI = "RemoveLocationMarkerById?orgId=" + MainActivity.orgId +
                "&locationMarkerId=" + id + "&loginId=" + Uri.encode(LoginActivity.userName)+"&locMarkerName="+Uri.encode(title);
        URL_GETAPI = (MainActivity.ip + URL_GETAPI).replaceAll(" ", "%20");
        Log.d(tag_json_obj, URL_GETAPI);
        // The loading popup shown above stays open until something dismisses it, which
        // deleteLocationResponse does.
        new RequestData(context).execute(URL_GETAPI,"send","deleteLocationFromMap");
    }

    /**
     * Static so it can run without a reference to this screen; it reads the static context,
     * activity and markerData that the last onCreate stored.
     */
    public static void deleteLocationResponse(String result){
        MainActivity.loadingPopup.dismissLoadingPopup();
        // matches needs the whole string to equal "0", so "0" and an empty result count as
        // failure, while "10" or "ok" count as success.
        if (!result.matches("0") && !result.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_LONG).show();

            // Sends the same 0, 3, 4, 1, 2 record order that reposition uses, together with an
            // empty string and false, before the screen finishes.
            FragmentHome.updateLocationMarker(markerData[0] + "#" +
                    markerData[3] + "#" + markerData[4] + "#" +
                    markerData[1] + "#" + markerData[2],"",false);
            activity.finish();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs only after this screen launched the edit and AddMarkerActivity has enabled
        // other-marker edit mode. The migration flag is read 400 ms later, and the old marker is
        // deleted only if migration succeeded. isEditPressed is reset here, so later resumes do not
        // repeat the check.
        if(isEditPressed && AddMarkerActivity.enableOtherMarkerEditMode)  {
            isEditPressed = false;
            // new Handler() binds to the current thread's looper, here the main thread, so run
            // executes on the UI thread after the delay.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if(AddMarkerActivity.isOtherMarkerMigrated) {
                        Log.d("ViewLocationMarker", "OnResume : "+"Call delete incase the marker change is success");
                        // This sends the same request as a confirmed delete, using the static id
                        // and title, but shows no dialog.
                        ViewLocationMarker.deleteItem(id);
                    }else {
                        Log.d("ViewLocationMarker", "OnResume : "+"Migration not completed");
                    }
                }
            }, 400);
        }

    }

}
