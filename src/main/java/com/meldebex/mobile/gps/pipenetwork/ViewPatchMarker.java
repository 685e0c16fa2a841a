/*
 * Shows one patch marker's details, which arrive as intent extras, and lets users whose userType
 * is 1 or lower edit, reposition or delete it. onCreate copies the extras into fields, fills the
 * text views, wires the three buttons, and last calls initColorCheckboxs to show the marker's
 * colours as read-only boxes. Deleting goes from confirmDeleteBox to deleteItem, which sends the
 * request through RequestData; deletePatchResponse then handles the server reply. Title,
 * markerData, id, context and activity are static, so the static delete methods reach whichever
 * instance ran onCreate most recently.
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
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

import java.util.ArrayList;
import java.util.List;

public class ViewPatchMarker extends AppCompatActivity {

    TextView markertitle, patchDes, patchCable;
    /**
     * Static so the static deleteItem and deletePatchResponse can read them; opening a second
     * patch screen overwrites the values of the first.
     */
    static String title;
    String markermapstring;
    static String[] markerData;
    static long id;
    Button editLoop, deleteLoop, repositionLoop;
    static Context context;
    CheckBox blue, orange, green, brown, slate, white, red, black, yellow, violet, rose, aqua;
    TextView bluebox, orangebox, greenbox, brownbox, slatebox, whitebox, redbox, blackbox, yellowbox, violetbox, rosebox, aquabox;

    public static Activity activity;

    double latitude, longitude;
    List<CheckBox> colorCheckBoxList;
    List<TextView> colorRectList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_patch_marker);
        activity = this;
        context = this;
        colorCheckBoxList = new ArrayList<>();
        colorRectList = new ArrayList<>();
        Bundle extras = getIntent().getExtras();
        // Each field is set only when its key is present; a missing static value keeps whatever an
        // earlier opening of this screen stored.
        if (extras.containsKey("title")) {
            title = extras.getString("title");
        }
        if (extras.containsKey("description")) {
            markerData = extras.getStringArray("description");
        }
        if (extras.containsKey("id")) {
            // The id comes in as a String and is parsed here, so a non-numeric id throws
            // NumberFormatException before any view is filled.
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
        try {
            getSupportActionBar().setTitle(getResources().getString(R.string.patch));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.patchmarker);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        markertitle = findViewById(R.id.patch_marker_titletxt);
        markertitle.setText(title);

        patchCable = findViewById(R.id.patch_cabletxt);
        // Index 1 is read unconditionally, so the description array needs at least two entries.
        patchCable.setText(markerData[1]);

        patchDes = findViewById(R.id.patch_descriptionstxt);
        String colorString = "";
        // Description and colour flags are read only when there are four or more entries;
        // otherwise colorString stays empty and the colour loop does nothing.
        if (markerData.length > 3) {
            patchDes.setText(markerData[2]);
            colorString = markerData[3];
        }

        editLoop = findViewById(R.id.editpatchbtn);
        editLoop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only userType values of 1 or lower may edit; any higher value gets the
                // access-denied toast, and the same check guards delete and reposition.
                if (LoginActivity.userType <= 1) {
                    Intent incident = new Intent(ViewPatchMarker.this, AddMarkerActivity.class);
                    incident.putExtra("isEditMode", true);
                    incident.putExtra("markertype", 9);
                    incident.putExtra("incidentId", (int) id);
                    incident.putExtra("isMapVisible", true);
                    incident.putExtra("markermapstring", markermapstring);
                    startActivity(incident);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }

            }
        });
        deleteLoop = findViewById(R.id.deletepatchbtn);
        deleteLoop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginActivity.userType <= 1) {
                    confirmDeleteBox(id);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }

            }
        });
        repositionLoop = findViewById(R.id.repos_patch_btn);
        repositionLoop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (LoginActivity.userType <= 1) {
                    // Rejoins the first seven description fields with '#', e.g. a, b, c, d, e, f,
                    // g becomes "a#b#c#d#e#f#g"; this needs seven entries, and the screen then
                    // closes.
                    FragmentHome.reposPatchMarker(markerData[0] + "#" + markerData[1] + "#" + markerData[2] + "#" + markerData[3] +
                            "#" + markerData[4] + "#" + markerData[5] + "#" + markerData[6]);
                    finish();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }

            }
        });
        initColorCheckboxs(colorString);
    }

    /**
     * Binds twelve checkboxes and twelve swatches in the same colour order, so index i in both
     * lists is one colour, chosen by the i-th character of colorString.
     */
    private void initColorCheckboxs(String colorString){
        blue = (CheckBox) findViewById(R.id.blue_checkbox);
        orange = (CheckBox) findViewById(R.id.orange_checkbox);
        green = (CheckBox) findViewById(R.id.green_checkbox);
        brown = (CheckBox) findViewById(R.id.brown_checkbox);
        slate = (CheckBox) findViewById(R.id.slate_checkbox);
        white = (CheckBox) findViewById(R.id.white_checkbox);
        red = (CheckBox) findViewById(R.id.red_checkbox);
        black = (CheckBox) findViewById(R.id.black_checkbox);
        yellow = (CheckBox) findViewById(R.id.yellow_checkbox);
        violet = (CheckBox) findViewById(R.id.violet_checkbox);
        rose = (CheckBox) findViewById(R.id.rose_checkbox);
        aqua = (CheckBox) findViewById(R.id.aqua_checkbox);
        colorCheckBoxList.add(blue);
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

        bluebox = (TextView) findViewById(R.id.bluebox);
        orangebox = (TextView) findViewById(R.id.orangebox);
        greenbox = (TextView) findViewById(R.id.greenbox);
        brownbox = (TextView) findViewById(R.id.brownbox);
        slatebox = (TextView) findViewById(R.id.slatebox);
        whitebox = (TextView) findViewById(R.id.whitebox);
        redbox = (TextView) findViewById(R.id.redbox);
        blackbox = (TextView) findViewById(R.id.blackbox);
        yellowbox = (TextView) findViewById(R.id.yellowbox);
        violetbox = (TextView) findViewById(R.id.violetbox);
        rosebox = (TextView) findViewById(R.id.rosebox);
        aquabox = (TextView) findViewById(R.id.aquabox);
        colorRectList.add(bluebox);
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

        // Example: "TFT" shows blue, hides orange, shows green and leaves the other nine at their
        // layout visibility. The string may be at most twelve characters, one per list entry.
        for (int i=0;i<colorString.length();i++){
            if (colorString.charAt(i) == 'T'){
                // Disabled so the box is displayed but cannot be toggled on this view-only screen.
                colorCheckBoxList.get(i).setEnabled(false);
                colorCheckBoxList.get(i).setVisibility(View.VISIBLE);
                colorRectList.get(i).setVisibility(View.VISIBLE);
            }else{
                colorCheckBoxList.get(i).setVisibility(View.GONE);
                colorRectList.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * The delete runs only from the positive button; the negative button has no listener and just
     * closes the dialog.
     */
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
     * Static, so it relies on the static activity for the loading popup and on the static context
     * for RequestData.
     */
    private static void deleteItem(long id) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // Example: orgId 5, id 12 and user "a b" give
        // RemovePatchMarker?orgId=5&pmId=12&loginId=a%20b, appended to MainActivity.ip.
        String api = "RemovePatchMarker?" + "orgId=" + MainActivity.orgId + "&"
                + "pmId=" + id + "&loginId=" + Uri.encode(LoginActivity.userName);
        // The user name is encoded above; only spaces are percent-encoded here.
        String url = (MainActivity.ip + api).replaceAll(" ", "%20");
        Log.d("api_req", url);
        new RequestData(context).execute(url, "send",
                "deletePatchFromMap");
    }

    /**
     * Dismisses the popup opened in deleteItem, then treats a reply that is exactly "0", or empty,
     * as a failure and leaves the screen open.
     */
    public static void deletePatchResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        // matches needs the whole string to equal "0", so replies such as "00" or " 0" count as
        // success.
        if (response.matches("0") || response.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_LONG).show();
            // Passes the same seven-field '#' string used for repositioning, with "" and false, so
            // the home map can update this marker.
            FragmentHome.updatePatchMarker(markerData[0] + "#" + markerData[1] + "#" + markerData[2] + "#" + markerData[3] +
                    "#" + markerData[4] + "#" + markerData[5] + "#" + markerData[6], "", false);
            // Closes the screen through the static reference, because this static method has no
            // this.
            activity.finish();
        }
    }

}
