/*
 * Shows one cable loop marker's title, distance, cable and description from intent extras, with
 * edit, delete and reposition actions open only to user types 1 or lower. onCreate stores the
 * extras in fields; id, title, markerData, context and activity are static, so the static
 * deleteItem and deleteLoopResponse can use them. Delete is confirmed in a dialog, then a
 * RemoveLoopbyLoopId request goes out through RequestData with a loading popup shown.
 * deleteLoopResponse dismisses the popup and, on success, passes the full eight-part record to
 * FragmentHome.updateLoopMarker and finishes. Editing opens AddMarkerActivity with no follow-up
 * when this screen resumes.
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

public class ViewLoopMarker extends AppCompatActivity {

    Button editLoop,deleteLoop,repositionLoop;
    TextView markertitle, loopDist,loopCable,loopDes;
    /**
     * Static so the static delete methods can read it; each new instance replaces the value.
     */
    static long id;
    static String title;
    /**
     * Needs eight entries: 0 to 7 are rejoined in order for reposition and delete updates. Entry 1
     * is shown as a distance, 2 as the cable and 4 as the description.
     */
    static String[] markerData;
    double latitude,longitude;
    static Context context;
    String markermapstring;
    public static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_loop_marker);
        activity=this;
        context=this;

        Bundle extras = getIntent().getExtras();
        // Keys missing from the intent leave the static fields with the values an earlier instance
        // stored.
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
            // The catch covers a theme without an action bar, where getSupportActionBar() returns
            // null.
            getSupportActionBar().setTitle(getResources().getString(R.string.cable_loop));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.cableloop);
        }catch (NullPointerException e) {
            e.printStackTrace();
        }
        markertitle = findViewById(R.id.loop_marker_titletxt);
        markertitle.setText(title);


        loopDist = findViewById(R.id.loop_disttxt);
        // A metre suffix is appended, so "15" shows as "15m".
        loopDist.setText(markerData[1] + "m");
        loopCable = findViewById(R.id.loop_cabletxt);
        loopCable.setText(markerData[2]);
        loopDes = findViewById(R.id.loop_descriptionstxt);
        if(markerData.length > 2)
            loopDes.setText(markerData[4]);

        editLoop = findViewById(R.id.editloopbtn);
        editLoop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // User types above 1 get an access-denied toast instead of any action.
                if(LoginActivity.userType <= 1) {
                    Intent editmarker = new Intent(ViewLoopMarker.this, AddMarkerActivity.class);
                    editmarker.putExtra("isEditMode", true);
                    editmarker.putExtra("markertype", 8);
                    // Narrowed to int, so only the low 32 bits of the id reach AddMarkerActivity.
                    editmarker.putExtra("incidentId", (int) id);
                    editmarker.putExtra("isMapVisible", true);
                    editmarker.putExtra("markermapstring", markermapstring);
                    startActivity(editmarker);
                }else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });
        deleteLoop = findViewById(R.id.deleteloopbtn);
        deleteLoop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LoginActivity.userType <= 1) {
                    confirmDeleteBox(id);
                }else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });

        repositionLoop = findViewById(R.id.repos_loop_btn);
        repositionLoop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LoginActivity.userType <= 1) {
                    // All eight entries are joined in their original order with '#', giving for
                    // example "a#b#c#d#e#f#g#h"; the screen then finishes.
                    FragmentHome.reposLoopMarker(markerData[0] + "#" +
                            markerData[1] + "#" + markerData[2] + "#" +
                            markerData[3] + "#" + markerData[4] + "#" +
                            markerData[5] + "#" + markerData[6] + "#" + markerData[7]);
                    finish();
                }else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Nothing is sent unless the yes button is pressed.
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
     * The title and user name are encoded; remaining spaces are encoded as %20.
     */
    private static void deleteItem(long id) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String tag_json_obj = "api_req";
        // With orgId 7, id 42, user "jo" and title "North Loop", this gives
        // RemoveLoopbyLoopId?orgId=7&loopId=42&loginId=jo&loopName=North%20Loop, which is then
        // prefixed with MainActivity.ip.
        String URL_GETAPI = "RemoveLoopbyLoopId?orgId=" + MainActivity.orgId +
                "&loopId=" + id + "&loginId=" + Uri.encode(LoginActivity.userName)+"&loopName="+Uri.encode(title);
        URL_GETAPI = (MainActivity.ip + URL_GETAPI).replaceAll(" ", "%20");
        Log.d(tag_json_obj, URL_GETAPI);
        new RequestData(context).execute(URL_GETAPI,"send","deleteLoopFromMap");
    }

    /**
     * Static, so it reads the context, activity and markerData stored by the latest onCreate
     * rather than any instance fields.
     */
    public static void deleteLoopResponse(String result){
        MainActivity.loadingPopup.dismissLoadingPopup();
        // Only a result that is exactly "0", or is empty, counts as failure; any other text, such
        // as "10", counts as success.
        if (!result.matches("0") && !result.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_LONG).show();

            // Passes the eight-part record, an empty string and false, then closes the screen.
            FragmentHome.updateLoopMarker(markerData[0] + "#" +
                    markerData[1] + "#" + markerData[2] + "#" +
                    markerData[3] + "#" + markerData[4] + "#" +
                    markerData[5] + "#" + markerData[6] + "#" + markerData[7],"",false);
            activity.finish();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
        }
    }


}
