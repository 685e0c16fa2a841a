/*
 * Shows one drawing attached to a map marker: onCreate reads the marker's title, data array and id
 * from the launching intent, asks the server for the marker's folder record, and downloads the
 * drawing image into the view. Buttons let users whose userType is at most 1 edit, reposition or
 * delete the marker. Deletion chains two GET requests, first removing the folder file by drawingId
 * and then the marker by id, with each response handler starting the next step. State lives in
 * static fields shared by the instance code, the static request methods and their callbacks, so
 * they read whatever the latest onCreate and folder response stored. The loading popup opened
 * before a request chain stays up until its last handler, or a failure, dismisses it.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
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

import java.io.InputStream;
import java.net.URL;

public class ViewDrawingActivity extends AppCompatActivity {
    /**
     * Static so the static request callbacks can show toasts and the loading popup, and finish the
     * screen, without an instance reference.
     */
    static Context context;
    public static Activity activity;
    static long id;
    /**
     * drawingId, uniqueName and serverFilePath come from the folder response; the delete chain and
     * the edit-drawing screen both read them, so they are empty until that response arrives.
     */
    static String title,drwName, fileSize, uniqueName, drawingId, serverFilePath;
    /**
     * Index 1 is the drawing name and index 2 the description; repositioning and deleting join
     * indices 0, 3, 4, 1, 2 with "#", so those actions need at least five elements.
     */
    static String[] markerData;

    static TextView markertitle,drawingName, drawingDes;
    static  ImageView drawingView;
    static Button editDrawing,editDrawingMarker, deleteDrawing,repositionDrawing;
    double latitude ;
    double longitude;
    String markermapstring;
    /**
     * Set when the marker editor is opened, so onResume can tell a return from that editor apart
     * from any other resume.
     */
    boolean isEditPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_drawing);

        activity = this;
        context = this;

        // The drawing fields are static and outlive earlier instances, so they are cleared here;
        // otherwise a previous drawing's id could be deleted before this marker's folder data
        // arrives.
        isEditPressed = false;

        drwName = "";
        fileSize = "";
        uniqueName = "";
        drawingId = "";
        serverFilePath = "";

        // Each key is read only if present; a missing title, description or id leaves the static
        // value set by an earlier instance.
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("title")) {
            title = bundle.getString("title");
        }
        if (bundle.containsKey("description")) {
            markerData = bundle.getStringArray("description");
        }
        if (bundle.containsKey("id")) {
            // The id arrives as a string, so a non-numeric value throws NumberFormatException
            // here.
            id = Long.parseLong(bundle.getString("id"));
        }
        if (bundle.containsKey("latitude")) {
            latitude = bundle.getDouble("latitude");
        }
        if (bundle.containsKey("longitude")) {
            longitude = bundle.getDouble("longitude");
        }
        if (bundle.containsKey("markermapstring")) {
            markermapstring = bundle.getString("markermapstring");
        }
        // The support action bar is null when the theme provides none; catching the exception lets
        // onCreate continue without the title.
        try {
            getSupportActionBar().setTitle("Drawing");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.drawing_icon);
        }catch(NullPointerException e)
        {
            e.printStackTrace();
        }

        // The request starts before drawingView is looked up below, but Volley delivers responses
        // on the main thread after onCreate returns, so the view is assigned by the time the
        // download task is created.
        GetFolderData(String.valueOf(id));

        editDrawing = findViewById(R.id.edit_drawingbtn);

        markertitle = findViewById(R.id.drawing_marker_titletxt);
        markertitle.setText(title);
        drawingName = findViewById(R.id.drawing_nametxt);
        // Requires markerData to have at least two elements; the description below is shown only
        // when a third exists.
        drawingName.setText(markerData[1]);
        drawingView=findViewById(R.id.drawing_view);
        drawingView.setVisibility(View.INVISIBLE);
        drawingDes = findViewById(R.id.drawing_descriptionstxt);
        drawingDes.setPadding(10, 5, 10, 5);
        if (markerData.length > 2) {
            drawingDes.setText(markerData [2]);
        }

        editDrawingMarker = findViewById(R.id.editdrawingbtn);
        editDrawingMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only user types 0 and 1 may edit; any higher value gets an access-denied toast.
                if (LoginActivity.userType <= 1) {
                    isEditPressed = true;
                    Intent intent = new Intent(context, AddMarkerActivity.class);
                    intent.putExtra("isEditMode", true);
                    intent.putExtra("markertype", 5);
                    // The long id is narrowed to int for the editor, so ids above
                    // Integer.MAX_VALUE wrap, e.g. 2147483648 becomes -2147483648.
                    intent.putExtra("incidentId", (int) id);
                    intent.putExtra("isMapVisible", true);
                    intent.putExtra("markermapstring", markermapstring);
                    startActivity(intent);
                }else{
                    Toast.makeText(context,context.getResources().getString(R.string.access_denied),Toast.LENGTH_SHORT).show();
                }
            }
        });

        deleteDrawing = findViewById(R.id.deletedrawingnbtn);
        deleteDrawing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginActivity.userType <= 1) {
                    confirmDeleteBox(id);
                }else{
                    Toast.makeText(context,context.getResources().getString(R.string.access_denied),Toast.LENGTH_SHORT).show();
                }
            }
        });

        repositionDrawing = findViewById(R.id.repos_drawing_btn);
        repositionDrawing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LoginActivity.userType <= 1) {
                    // For markerData ["a","b","c","d","e"] this passes "a#d#e#b#c"; the screen
                    // closes right after handing the marker to the map for repositioning.
                    FragmentHome.reposDrawingMarker(markerData[0]+"#"+markerData[3]+"#"+markerData[4]+"#"+markerData[1]+"#"+markerData[2]);
                    finish();
                }else{
                    Toast.makeText(context,context.getResources().getString(R.string.access_denied),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Hidden until a bitmap downloads; onPostExecute shows it only when decoding succeeds.
        editDrawing.setVisibility(View.GONE);
        editDrawing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without "RW" permission the tap does nothing and gives no message.
                if (FragmentHome.checkPermission("RW")) {
                    Intent intent = new Intent(context, FolderDrawingActivity2.class);
                    intent.putExtra("markerId", String.valueOf(id));
                    intent.putExtra("isDrawingEditMode", true);
                    intent.putExtra("existingFileName", uniqueName);
                    intent.putExtra("serverPath", serverFilePath);
                    intent.putExtra("title", title);
                    intent.putExtra("drawingId", drawingId);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * On confirmation the chain starts with the drawingId from the folder response; the negative
     * button just closes the dialog.
     */
    public void confirmDeleteBox(final long id){
        new AlertDialog.Builder(this)
                .setTitle(context.getResources().getString(R.string.confirm_delete))
                .setMessage(context.getResources().getString(R.string.confirm_delete_des))
                .setIcon(R.drawable.ic_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteFileItem(drawingId);
                    }})
                .setNegativeButton(android.R.string.no, null).show();
    }
    /**
     * First step of deletion: the popup shown here stays open through deleteItem and is dismissed
     * only by deleteDrawingResponse or an error handler.
     */
    private static  void deleteFileItem(String fId){
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // Deleting From API
        String ip2 = MainActivity.ip + "DeleteFolderFile?id="+fId+"&orgId="+MainActivity.orgId+"&loginId="+android.net.Uri.encode(LoginActivity.userName);

        // The login name is encoded above; only spaces are escaped here.
        String json_url = ip2.replaceAll(" ", "%20");
        Log.d("api_req", json_url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, json_url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                deleteFileResponse(response);
            }}, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                MainActivity.loadingPopup.dismissLoadingPopup();
                VolleyLog.d("Result", "Error: " + error.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
            }
        });

        AppController.getInstance().addToRequestQueue(stringRequest, "api_req");
    }

    /**
     * Only a body that is exactly "0", or an empty body, counts as failure; any other text goes on
     * to remove the marker using the static id.
     */
    public static void deleteFileResponse(String response){
        if (!response.matches("0") && !response.isEmpty()) {
            deleteItem(id);
        }else{
            MainActivity.loadingPopup.dismissLoadingPopup();
            Toast.makeText(context,context.getResources().getString(R.string.failed_to_delete),Toast.LENGTH_LONG).show();
        }
    }


    private static void deleteItem(long id) {
        // Both the login name and the marker title are URI-encoded, so characters such as '&' or
        // '#' in them cannot break the query.
        String ip2 = MainActivity.ip + "RemoveLocationMarkerById?orgId=" + MainActivity.orgId + "&locationMarkerId=" + id + "&loginId="+android.net.Uri.encode(LoginActivity.userName)+"&locMarkerName="+android.net.Uri.encode(title);

        // Escapes spaces still present in the unencoded parts, such as the server address or
        // organisation id.
        String json_url = ip2.replaceAll(" ", "%20");
        Log.d("api_req", json_url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, json_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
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

        AppController.getInstance().addToRequestQueue(stringRequest, "api_req");
    }

    /**
     * Last step of the chain, so the popup is dismissed before either outcome; on success the map
     * is told to update the marker with the same "#"-joined string used for repositioning, an
     * empty value and false, and the screen closes.
     */
    public static void deleteDrawingResponse(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (!response.matches("0") && !response.isEmpty()) {
            Toast.makeText(context,context.getResources().getString(R.string.success_delete),Toast.LENGTH_LONG).show();
            FragmentHome.updateDrawingMarker(markerData[0]+"#"+markerData[3]+"#"+markerData[4]+"#"+markerData[1]+"#"+markerData[2],"",false);
            activity.finish();
        }else{
            Toast.makeText(context,context.getResources().getString(R.string.failed_to_delete),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only on a return from the marker editor while other-marker edit mode is on; the
        // flag is cleared first so later resumes do not repeat this.
        if(isEditPressed && AddMarkerActivity.enableOtherMarkerEditMode) {
            isEditPressed = false;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Checked 400 ms after resume; when migration succeeded, the whole delete
                    // chain runs, removing this drawing's file and then its marker.
                    if (AddMarkerActivity.isOtherMarkerMigrated) {
                        Log.d("ViewLocationMarker", "OnResume : Call delete incase the marker change is success");
                        deleteFileItem(drawingId);
                    } else {
                        Log.d("ViewLocationMarker", "OnResume : Migration not completed");
                    }
                }
            }, 400);
        }
    }


    /**
     * The popup shown here is dismissed by responseGetFolderData on an empty or failed response,
     * or by the download task when it finishes.
     */
    public static void GetFolderData(String id)
    {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        final String DATA_URL = MainActivity.ip+"GetFolderData?orgId="+MainActivity.orgId+"&locationMarkerId="+id;
        final String json_url = DATA_URL.replaceAll(" ", "%20");
        Log.d("api_req", json_url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, json_url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Result", response);
                responseGetFolderData(response);

            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is handed on as an empty body, so the user sees the
                // empty-folder message and the popup is closed.
                responseGetFolderData("");
                VolleyLog.d("Result", "Error: " + error.getMessage());

            }
        });
        // A negative retry count means Volley never resends the request after a timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,-1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(stringRequest, "api_req");

    }

    public static void responseGetFolderData(String response){

        // A body of exactly "0" or an empty body means the marker has no folder file.
        if(!response.matches("0") && !response.isEmpty()) {
            try {
                // Records are separated by "&&" and fields by "#". Fields 0, 3, 4 and 5 are read,
                // so each record needs at least six fields. Every record overwrites the shared
                // drawing fields and starts its own download, so the last record's values remain.
                // A short record throws inside the loop; the exception is caught and logged, and the
                // loading popup is dismissed with an unable-to-load message.
                String[] list = response.split("&&");
                for (String item : list) {

                    String[] result = item.split("#");
                    //Assign Varibales
                    drawingId = result[0];
                    drwName = result[3];
                    uniqueName = result[4];
                    fileSize = result[5];
                    // The image URL is the image server base, the "pflddrawing/" folder and the
                    // file's unique name.
                    serverFilePath = LoginActivity.ip_image2+"pflddrawing/"+uniqueName;
                    // AsyncTask.execute runs tasks one at a time in order, so with several records
                    // the view ends with the last record's image, unless that one fails to decode.
                    new DownloadImageTask(drawingView).execute(serverFilePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                MainActivity.loadingPopup.dismissLoadingPopup();
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
            }


        }else{
            MainActivity.loadingPopup.dismissLoadingPopup();
            Toast.makeText(context,context.getResources().getString(R.string.empty_folder),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static so it holds no hidden reference to the activity; it reaches the shared state only
     * through the static fields.
     */
    private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Runs off the main thread; any exception while opening or reading the stream, or data
         * BitmapFactory cannot decode, yields null.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                try {
                    mIcon11 = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mIcon11;
        }



        /**
         * Runs on the main thread; the view is made visible even when no bitmap arrived, and the
         * edit-drawing button appears only on success.
         */
        protected void onPostExecute(Bitmap result) {
            MainActivity.loadingPopup.dismissLoadingPopup();
            bmImage.setVisibility(View.VISIBLE);
            if (result != null) {
                editDrawing.setVisibility(View.VISIBLE);
                bmImage.setImageBitmap(result);

            }else {
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
            }
        }

    }
}
