/*
 * Shows one image marker's details and image, and lets users with userType 1 or less edit,
 * reposition or delete it. The marker comes in through intent extras. onCreate fills the text
 * views and calls GetFolderData, whose Volley reply sets the file fields and starts LoadImage on
 * the server path. Delete is a chain of GET requests: the folder file is removed first, and only a
 * reply other than "0" or empty leads on to removing the location marker, updating the map and
 * closing the screen. Static fields hold the activity, context and marker data so the static reply
 * handlers can reach them.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

public class ViewImageActivity extends AppCompatActivity {
    /**
     * Set in each onCreate so the static request handlers can show popups and toasts and finish
     * the screen; a later instance replaces the value left by an earlier one.
     */
    public static Activity activity;
    static Context context;
    static ImageView drawingView;
    static TextView drawingName, drawingDes, markertitle;
    boolean isEditPressed;
    /**
     * Reset to empty strings on each onCreate, then filled from the folder reply in
     * responseGetFolderData; imgId is the file id that the confirmed delete sends to
     * DeleteFolderFile.
     */
    static String imgName, fileSize, uniqueName, imgId, serverFilePath;
    static Button editImageMarker, deleteImage, editDrawing, repositionImage;
    /**
     * Marker id from the "id" extra; deleteFileResponse and the delayed delete in onResume read
     * this static value rather than taking it as an argument.
     */
    static long id;
    static String title;
    /**
     * Marker fields from the "description" extra: index 1 is shown as the name and index 2 as the
     * description. Reposition and the post-delete map update rebuild a marker string from indices
     * 0, 3, 4, 1 and 2, so those actions need at least five entries.
     */
    static String[] markerData;
    String markermapstring;
    double latitude;
    double longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        activity = ViewImageActivity.this;
        context = ViewImageActivity.this;
        isEditPressed = false;

        imgName = "";
        fileSize = "";
        uniqueName = "";
        imgId = "";
        serverFilePath = "";

        // getExtras() is dereferenced directly, so the activity must be started with extras; an
        // absent key leaves a static field holding the value from an earlier screen, and an
        // instance field at its default of zero.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("title")) {
            title = extras.getString("title");
        }
        if (extras.containsKey("description")) {
            markerData = extras.getStringArray("description");
        }
        if (extras.containsKey("id")) {
            // The id arrives as a string extra and is parsed, so a non-numeric value throws
            // NumberFormatException here.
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
        // getSupportActionBar() returns null when the theme has no action bar; the catch lets the
        // screen load without the title and indicator.
        try {
            getSupportActionBar().setTitle("Image");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.image_icon);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        // The request is queued before drawingView is looked up, which works because Volley
        // delivers the reply on the main thread, after onCreate has returned and drawingView is
        // set.
        GetFolderData(String.valueOf(id));

        markertitle = (TextView) findViewById(R.id.image_marker_titletxt);
        markertitle.setText(title);

        drawingName = (TextView) findViewById(R.id.image_nametxt);
        // Index 1 is read without a length check, so the description array must have at least two
        // entries.
        drawingName.setText(markerData[1]);

        drawingView = (ImageView) findViewById(R.id.image_view);

        drawingDes = (TextView) findViewById(R.id.image_descriptionstxt);
        drawingDes.setPadding(10,5,10,5);
        // The description is set only when a third entry exists; otherwise the view keeps its
        // layout text.
        if(markerData.length>2)
            drawingDes.setText(markerData[2]);

        editImageMarker = (Button) findViewById(R.id.editimagebtn);
        editImageMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only users with userType 1 or less may edit, delete or reposition; anyone else
                // gets an access-denied toast.
                if(LoginActivity.userType<=1){
                    // Remembered so that onResume, after AddMarkerActivity returns, can run the
                    // delayed delete of this marker when the edit has migrated it.
                    isEditPressed = true;
                    Intent editItem = new Intent(context, AddMarkerActivity.class);
                    editItem.putExtra("isEditMode",true);
                    editItem.putExtra("markertype",6);
                    // The long id is narrowed to int for the extra, so ids above Integer.MAX_VALUE
                    // would wrap.
                    editItem.putExtra("incidentId", (int) id);
                    editItem.putExtra("isMapVisible",true);
                    editItem.putExtra("markermapstring", markermapstring);
                    startActivity(editItem);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });

        deleteImage = (Button) findViewById(R.id.deleteimagenbtn);
        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LoginActivity.userType<=1){
                    confirmDeleteBox(id);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });
        //REPOSITION
        repositionImage = (Button) findViewById(R.id.repos_image_btn);
        repositionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LoginActivity.userType<=1){
                    // Builds the marker string in the field order 0, 3, 4, 1, 2; for example
                    // {"7","Pump","Note","51.2","4.3"} gives "7#51.2#4.3#Pump#Note".
                    // deleteDrawingResponse uses the same order when it updates the map after a
                    // delete.
                    FragmentHome.reposImageMarker(markerData[0]+"#"+markerData[3]+"#"+markerData[4]+"#"+markerData[1]+"#"+markerData[2] );
                    finish();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Asks for confirmation; only the positive button starts the delete chain, beginning with the
     * folder file whose id is in imgId, and cancelling changes nothing.
     */
    public void confirmDeleteBox(final long id) {
        new AlertDialog.Builder(this)
                .setTitle(context.getResources().getString(R.string.confirm_delete))
                .setMessage(context.getResources().getString(R.string.confirm_delete_des))
                .setIcon(R.drawable.ic_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteFileItem(imgId);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * First step of the delete chain. The loading popup shown here stays up until an error handler
     * or a later step dismisses it.
     */
    private static void deleteFileItem(String fileId){

        //Show Loading Popup
        MainActivity.loadingPopup.showLoadingPopUp(activity);

        String urlStr = "DeleteFolderFile?id="+fileId+"&orgId="+ MainActivity.orgId+"&loginId="+Uri.encode(LoginActivity.userName);
        String url = MainActivity.ip + urlStr;
        // The user name is encoded above. Only spaces are percent-encoded here; the ids go into the
        // query as they are.
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);

        // Success goes to deleteFileResponse; a network or HTTP error closes the popup and shows
        // the failure toast, leaving the marker in place.
        StringRequest strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        deleteFileResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MainActivity.loadingPopup.dismissLoadingPopup();
                VolleyLog.d("Result", "Error: " + error.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "api_req");

    }

    public static void deleteFileResponse(String response){

        // String.matches needs the whole reply to equal "0", so "0" and an empty reply count as
        // failure, while any other text, for example "1" or "10", counts as success.
        if (!response.matches("0") && !response.isEmpty()) {
            // The marker itself is deleted only after its file is removed; the popup stays visible
            // until deleteDrawingResponse closes it.
            deleteItem(id);
        } else {
            MainActivity.loadingPopup.dismissLoadingPopup();
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends RemoveLocationMarkerById with the marker id, the encoded login name and the encoded
     * title. It is also called from onResume after a migrating edit.
     */
    private static void deleteItem(long id){
            //REMOVE FROM THE SERVER
            String urlStr = "RemoveLocationMarkerById?orgId="+ MainActivity.orgId +"&locationMarkerId=" + id +"&loginId="+Uri.encode(LoginActivity.userName)+"&locMarkerName="+Uri.encode(title);
            String url = MainActivity.ip + urlStr;
            url = url.replaceAll(" ", "%20");
            Log.d("api_req", url);
            Log.e("api_req", url);

            StringRequest strReq = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("api_req", response);
                            deleteDrawingResponse(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    MainActivity.loadingPopup.dismissLoadingPopup();
                    VolleyLog.d("Result", "Error: " + error.getMessage());
                    Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
                }
            });

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(strReq, "api_req");
    }

    /**
     * Closes the popup in both outcomes; on success it hands the rebuilt marker string to
     * FragmentHome.updateImageMarker with "" and false, then finishes the screen through the
     * static activity field.
     */
    public static void deleteDrawingResponse(String response) {
        //Hide Loading Popup
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (!response.matches("0") && !response.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_LONG).show();
            FragmentHome.updateImageMarker(markerData[0]+"#"+markerData[3]+"#"+markerData[4]+"#"+markerData[1]+"#"+markerData[2], "",false);
            ViewImageActivity.activity.finish();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, including the first. It acts once after each use of the edit
        // button, when AddMarkerActivity.enableOtherMarkerEditMode is set.
        if(isEditPressed && AddMarkerActivity.enableOtherMarkerEditMode){
            // Cleared before the delayed check so a later resume does not queue a second delete.
            isEditPressed = false;
            //With a little bit delay check if the migration is completed

            Handler handler=new Handler();
            Runnable r=new Runnable() {
                public void run() {
                    //call when the the layers are successfully migrated and ready to be deleted
                    if(AddMarkerActivity.isOtherMarkerMigrated){
                        Log.d("ViewLocationMarker", "OnResume : Call delete incase the marker change is success");
                        deleteItem(id);
                    } else {
                        Log.d("ViewLocationMarker", "OnResume : Migration not completed");
                    }
                }
            };
            handler.postDelayed(r, 400);
        }
    }

    /**
     * Asks the server for a marker's folder files. Both replies and errors go to
     * responseGetFolderData, and an error is passed as an empty string so it ends in the
     * empty-folder toast.
     */
    public static void GetFolderData(String locationMarkerId){

        //Show Loading Popup
        MainActivity.loadingPopup.showLoadingPopUp(activity);

        String urlStr = "GetFolderData?orgId="+ MainActivity.orgId+"&locationMarkerId="+locationMarkerId;
        String url = MainActivity.ip + urlStr;
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);

        StringRequest strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Result", response);
                        responseGetFolderData(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                responseGetFolderData("");
                VolleyLog.d("Result", "Error: " + error.getMessage());
            }
        });

        // Setting timeout to volley request
        int DEFAULT_TIMEOUT_PERIOD = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        // With a negative retry count DefaultRetryPolicy gives up after the first timeout, so the
        // request is sent only once.
        int MAX_NUM_RETRIES = -1;
        strReq.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_PERIOD,MAX_NUM_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "api_req");

    }

    public static void responseGetFolderData(String response){
        //Hide Loading Popup
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (!response.matches("0") && !response.isEmpty()) {

            try {
                // Entries are split by "&&" and fields by "#": index 0 is the file id, 3 the name,
                // 4 the stored name and 5 the size. For "12#a#b#pic.jpg#u1.jpg#2048", imgId
                // becomes "12", uniqueName becomes "u1.jpg" and the path ends in
                // "pfldimage/u1.jpg".
                String[] result = response.split("&&");
                // Each entry overwrites the static fields and starts its own LoadImage into the
                // same view, so with several entries the last one's id is the one a delete uses.
                for (int i = 0; i < result.length; i++) {
                    String[] markerParams = result[i].split("#");
                    imgId = markerParams[0];
                    imgName = markerParams[3];
                    uniqueName = markerParams[4];
                    fileSize = markerParams[5];
                    serverFilePath = LoginActivity.ip_image2+"pfldimage/"+uniqueName;
                    new LoadImage(drawingView, activity).execute(serverFilePath);
                }
            } catch (Exception ex) {
                // An entry with fewer than six fields throws ArrayIndexOutOfBoundsException; the
                // loop stops there and the fields keep the values of earlier entries.
                ex.printStackTrace();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.empty_folder), Toast.LENGTH_LONG).show();
        }
    }
}
