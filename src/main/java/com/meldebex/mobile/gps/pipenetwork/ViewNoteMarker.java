/*
 * Shows one note marker's title, name and description from intent extras, with edit, delete and
 * reposition actions allowed only for user types 1 or lower. onCreate stores the extras in fields;
 * id, title, markerData, context and activity are static so the static deleteItem and
 * deleteNoteResponse can reach them. Delete, after confirmation, builds a URL and sends it with a
 * Volley StringRequest through AppController. The success callback hands the reply to
 * deleteNoteResponse; the error callback dismisses the popup and reports failure. Editing launches
 * AddMarkerActivity and sets isEditPressed, so onResume can delete the old note once
 * AddMarkerActivity reports a migration.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

public class ViewNoteMarker extends AppCompatActivity {

    Button editNote,deleteNote,repositionNote;
    TextView noteName,markertitle, noteDes;
    static long id;
    static String title;
    /**
     * Marker record from the "description" extra: entry 1 is shown as the name, entry 2 as the
     * description when present, and entries 0 to 4 are rejoined for reposition and delete updates.
     */
    static String[] markerData;
    double latitude,longitude;
    static Context context;
    String markermapstring;
    public static Activity activity;
    /**
     * Raised only by the edit button, so onResume acts only on a return from that edit.
     */
    boolean isEditPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_note_marker);
        activity=this;
        context=this;
        isEditPressed=false;

        Bundle extras = getIntent().getExtras();
        // A key absent from the intent leaves the matching static field with whatever an earlier
        // instance stored.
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
            // The try covers themes without an action bar, where getSupportActionBar() is null;
            // the screen then loads without the title and icon.
            getSupportActionBar().setTitle(context.getResources().getString(R.string.notes));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.noteicon);
        }catch (NullPointerException e) {
            e.printStackTrace();
        }
        markertitle = findViewById(R.id.note_marker_titletxt);
        markertitle.setText(title);


        noteName = findViewById(R.id.note_nametxt);
        noteName.setText(markerData[1]);

        noteDes = findViewById(R.id.note_descriptionstxt);
        // Padding values are in pixels: 10 left and right, 5 top and bottom.
        noteDes.setPadding(10,5,10,5);
        if(markerData.length > 2)
            noteDes.setText(markerData[2]);

        editNote = findViewById(R.id.editnotebtn);
        editNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // User types above 1 only see an access-denied toast.
                if(LoginActivity.userType <= 1) {
                    isEditPressed = true;
                    // The static context was set to this instance in onCreate, so it serves as the
                    // intent's source; the id is narrowed to int below.
                    Intent editmarker = new Intent(context, AddMarkerActivity.class);
                    editmarker.putExtra("isEditMode", true);
                    editmarker.putExtra("markertype", 4);
                    editmarker.putExtra("incidentId", (int) id);
                    editmarker.putExtra("isMapVisible", true);
                    editmarker.putExtra("markermapstring", markermapstring);
                    startActivity(editmarker);
                }else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });
        deleteNote = findViewById(R.id.deletenotenbtn);
        deleteNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LoginActivity.userType <= 1) {
                    confirmDeleteBox(id);
                }else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });

        repositionNote = findViewById(R.id.repos_note_btn);
        repositionNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LoginActivity.userType <= 1) {
                    // Entries are rejoined in the order 0, 3, 4, 1, 2, so {a,b,c,d,e} becomes
                    // "a#d#e#b#c". The screen then finishes.
                    FragmentHome.reposNoteMarker(markerData[0] + "#" +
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
     * Deletion starts only from the yes button; no just closes the dialog.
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
     * This calls the same RemoveLocationMarkerById endpoint and parameters as the location screen,
     * but sends the request with Volley directly. The title and user name are encoded.
     */
    private static void deleteItem(long id) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String tag_json_obj = "api_req";
        // With orgId 7, id 42, user "jo" and title "Valve check", this gives
        // RemoveLocationMarkerById?orgId=7&locationMarkerId=42&loginId=jo&locMarkerName=Valve%20check
        // after MainActivity.ip.
        String URL_GETAPI = "RemoveLocationMarkerById?orgId=" + MainActivity.orgId +
                "&locationMarkerId=" + id + "&loginId=" + Uri.encode(LoginActivity.userName)+"&locMarkerName="+Uri.encode(title);
        URL_GETAPI = (MainActivity.ip + URL_GETAPI).replaceAll(" ", "%20");
        Log.d(tag_json_obj, URL_GETAPI);

        // Volley delivers both listeners on the main thread, so the handlers can show toasts and
        // finish the activity directly.
        StringRequest strreq = new StringRequest(Request.Method.GET, URL_GETAPI,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        deleteNoteResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors never reach deleteNoteResponse, so this listener must
                // dismiss the loading popup itself.
                MainActivity.loadingPopup.dismissLoadingPopup();
                VolleyLog.d("Result", "Error: " + error.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
            }
        });
        // Queued under the "api_req" tag, the same tag that is used for logging.
        AppController.getInstance().addToRequestQueue(strreq, tag_json_obj);
    }

    /**
     * Static and public so it can run from the Volley listener; it uses the static context,
     * activity and markerData from the last onCreate.
     */
    public static void deleteNoteResponse(String result){
        MainActivity.loadingPopup.dismissLoadingPopup();
        // A reply that is exactly "0", or is empty, is a failure; any other text, including "10",
        // is a success.
        if (!result.matches("0") && !result.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_LONG).show();

            // Uses the same 0, 3, 4, 1, 2 order as reposition, passing an empty string and false,
            // then closes the screen.
            FragmentHome.updateNoteMarker(markerData[0] + "#" +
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
        // This applies only after this screen launched the edit and other-marker edit mode is on.
        // After 400 ms, the old note is deleted only if migration succeeded. isEditPressed is reset
        // here, so later resumes do not check again.
        if(isEditPressed && AddMarkerActivity.enableOtherMarkerEditMode)  {
            isEditPressed = false;
            // The Handler is created on the main thread, so the delayed check runs on the UI
            // thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if(AddMarkerActivity.isOtherMarkerMigrated) {
                        Log.d("ViewLocationMarker", "OnResume : "+"Call delete incase the marker change is success");
                        // This sends the same delete request as a confirmed delete, using the
                        // static id and title, but shows no dialog.
                        ViewNoteMarker.deleteItem(id);
                    }else {
                        Log.d("ViewLocationMarker", "OnResume : "+"Migration not completed");
                    }
                }
            }, 400);
        }

    }
}
