/*
 * Shows one audio marker. It reads the title, the field array, the id and the location from the
 * intent, then asks the server for the marker's folder data, builds the audio URL from it and
 * plays it through AudioWife. The edit, delete and reposition buttons work only for users whose
 * userType is at most 1. Deleting takes two requests in order: first the folder file by audioId,
 * then, if that reply is neither "0" nor empty, the location marker by id, after which the map
 * marker is removed and the activity closes. Most fields are static and the request callbacks read
 * and write them, so they hold the values of whichever instance set them last.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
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

import nl.changer.audiowife.AudioWife;

public class ViewAudioMarker extends AppCompatActivity {

    String markermapstring;
    static MediaPlayer mp;
    double latitude, longitude;
    static String audName ,fileSize;
    static boolean isPLAYING;
    static Context context;
    static ImageButton playBtn, pauseBtn;
    static TextView durationTime, markertitle, audioName, audioDes, totalTime;
    static SeekBar seekBar;
    static String serverFilePath, title, uniqueName;
    static String[] markerData;
    static Uri uri;
    static long id;
    static Button editAudioMarker , deleteDrawing ,repositionAudio;
    private static AudioWife audioWife;
    public static Activity activity;
    boolean isEditPressed;
    static String audioId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_audio_marker);
        activity = this;
        context = this;
        playBtn = (ImageButton)findViewById(R.id.playbtn);
        pauseBtn = (ImageButton)findViewById(R.id.pause_btn);
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        durationTime = findViewById(R.id.duration_time);
        totalTime =  findViewById(R.id.totaltime);

        audioWife = AudioWife.getInstance();

        // These statics outlive any one activity, so they are reset here before the folder request
        // fills audioId, audName, uniqueName, fileSize and serverFilePath again.
        isEditPressed = false;
        audName = "";
        fileSize = "" ;
        isPLAYING = false;
        uniqueName = "";
        audioId="";
        serverFilePath = "";
        mp = new MediaPlayer();

        // The "description" array needs at least two entries for the name shown below. Reposition
        // and delete need five, because they join indices 0, 3, 4, 1 and 2.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("title")) {
            title = extras.getString("title");
        }
        if (extras.containsKey("description")) {
            markerData = extras.getStringArray("description");
        }
        if (extras.containsKey("id")) {
            // The id arrives as a string and is parsed to a long. A non-numeric value throws
            // NumberFormatException.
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

        try{
            getSupportActionBar().setTitle("Audio");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.audioicon);
        }catch(NullPointerException e){e.printStackTrace();}
        //set the details
        GetFolderData(String.valueOf(id));

        markertitle = findViewById(R.id.drawing_marker_titletxt);
        markertitle.setText(title);
        audioName = findViewById(R.id.drawing_nametxt);
        audioName.setText(markerData[1]);

        audioDes = findViewById(R.id.drawing_descriptionstxt);
        audioDes.setPadding(10, 5, 10, 5);
        // The description is optional and is only shown when the array has a third entry.
        if (markerData.length > 2) {audioDes.setText(markerData[2]);}

        editAudioMarker = findViewById(R.id.editdrawingbtn);
        editAudioMarker.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // isEditPressed marks that the editor was opened from here, so that onResume can
                // act on the return.
                if (LoginActivity.userType<=1) {
                    isEditPressed = true;
                    Intent intent = new Intent(context, AddMarkerActivity.class);
                    intent.putExtra("isEditMode", true);
                    intent.putExtra("markertype", 7);
                    intent.putExtra("incidentId", (int) id);
                    intent.putExtra("isMapVisible", true);
                    intent.putExtra("markermapstring",markermapstring);
                    startActivity(intent);
                }else{
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied),Toast.LENGTH_SHORT).show();
                }
            }
        });
        deleteDrawing = findViewById(R.id.deletedrawingnbtn);
        deleteDrawing.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (LoginActivity.userType<=1) {
                    confirmDeleteBox(id);
                }else{
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied),Toast.LENGTH_SHORT).show();
                }
            }
        });

        repositionAudio = findViewById(R.id.repos_drawing_btn);
        repositionAudio.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (LoginActivity.userType<=1) {
                    // Joins the fields with "#" in the order 0, 3, 4, 1, 2. For example
                    // {"a","Name","Desc","x","y"} gives "a#x#y#Name#Desc". deleteAudioResponse
                    // builds the same string.
                    FragmentHome.reposAudioMarker(
                            markerData[0] + "#" +
                                    markerData[3] + "#" +
                                    markerData[4] + "#" +
                                    markerData[1] + "#" +
                                    markerData[2]);
                    finish();
                }else{
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied),Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Uses the static uri set by responseGetFolderData, binds the play, pause, seek and time
     * views, then starts playback at once. It is called once per record in the folder reply.
     */
    public static void audioPlayer(){
        //set up to play
        audioWife.init(context, uri)
                .setPlayView(playBtn)
                .setPauseView(pauseBtn)
                .setSeekBar(seekBar)
                .setRuntimeView(durationTime)
                .setTotalTimeView(totalTime);

        audioWife.play();

    }

    /**
     * Yes starts the delete chain with audioId from the folder reply, not the marker id. No only
     * closes the dialog.
     */
    public void confirmDeleteBox(final long incidentId) {
        new AlertDialog.Builder(this)
                .setTitle(context.getResources().getString(R.string.confirm_delete))
                .setMessage(context.getResources().getString(R.string.confirm_delete_des))
                .setIcon(R.drawable.ic_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteFileItem(audioId);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * A network error is handed on as an empty reply, so both failure paths end in
     * deleteFileResponse and show the same toast.
     */
    private  static void deleteFileItem(String voiceNoteId) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String url = "DeleteFolderFile?id=" + voiceNoteId + "&orgId=" + MainActivity.orgId + "&loginId=" + Uri.encode(LoginActivity.userName);
        url = MainActivity.ip + url;
        // Only spaces are escaped here. The login name is already encoded with Uri.encode, while
        // orgId and the id are inserted as they are.
        url = url.replaceAll(" ", "%20");

        Log.d("api_req", url);
        AppController.getInstance().addToRequestQueue(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                deleteFileResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                deleteFileResponse("");
            }
        }), "api_req");
    }

    public static void deleteFileResponse(String response){
        // matches("0") is true only when the whole reply is exactly "0". On success the loading
        // popup stays up: deleteItem shows it again and deleteAudioResponse dismisses it.
        if(response.matches("0") || response.isEmpty()) {
            MainActivity.loadingPopup.dismissLoadingPopup();
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
        } else {
            //after deletion
            deleteItem(id);

        }

    }

    private static void deleteItem(long incidentId) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // Removes only the location marker record, including its title encoded for the query. The
        // same call is reused by onResume after an edit.
        String url = "RemoveLocationMarkerById?orgId=" + MainActivity.orgId + "&locationMarkerId=" + incidentId + "&loginId=" + Uri.encode(LoginActivity.userName) + "&locMarkerName=" + Uri.encode(title);
        url = MainActivity.ip + url;
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(final String response) {
                deleteAudioResponse(response);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path shows the failure toast directly instead of going through
                // deleteAudioResponse.
                MainActivity.loadingPopup.dismissLoadingPopup();
                Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
                VolleyLog.d("Result", "Error: " + error.getMessage());
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "api_req");
    }

    public static void deleteAudioResponse(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();
        if(response.matches("0") || response.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_LONG).show();
            FragmentHome.updateAudioMarker(
                    markerData[0] + "#" +
                            markerData[3] + "#" +
                            markerData[4] + "#" +
                            markerData[1] + "#" +
                            markerData[2], "", false); //for deleting the marker on map
            // activity refers to the most recently created instance, because onCreate overwrites
            // this static.
            activity.finish();


        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only when the edit button here opened the editor and that editor has
        // enableOtherMarkerEditMode set. After a 400 ms delay, a successful migration deletes the
        // old marker with deleteItem, which removes the marker record but not the audio file.
        if (isEditPressed &&  AddMarkerActivity.enableOtherMarkerEditMode) {
            isEditPressed = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AddMarkerActivity.isOtherMarkerMigrated) {
                        Log.d("ViewLocationMarker", "OnResume : Call delete incase the marker change is success");
                        deleteItem(id);
                    } else {
                        Log.d("ViewLocationMarker", "OnResume : Migration not completed");
                    }
                }
            }, 400);
        }
    }

    public static void GetFolderData(String incidentId) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String url = "GetFolderData?orgId=" + MainActivity.orgId + "&locationMarkerId=" + incidentId;
        url = MainActivity.ip + url;
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(final String response) {
                Log.d("Result", response);
               responseGetFolderData(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is treated like an empty folder and shows the empty-folder
                // toast.
                responseGetFolderData("");
                VolleyLog.d("Result", "Error: " + error.getMessage());
            }
        });

        // Volley's default timeout is used, and -1 retries means a failed request is never
        // retried.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, 1.0f));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "api_req");

    }

    public static void responseGetFolderData(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (response.matches("0") || response.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.empty_folder), Toast.LENGTH_LONG).show();
        } else {
            try {
                // Records are separated by "&&" and fields by "#". For example
                // "12#a#b#song.mp3#u1.mp3#300" gives audioId "12", audName "song.mp3", uniqueName
                // "u1.mp3", fileSize "300" and a path ending in "pfldaudio/u1.mp3".
                String[] mainSplitted = response.split("&&");
                String[] subSplitted;
                // Each record overwrites the statics and restarts the player, so with several
                // records the last one's id and audio remain in effect.
                for (int vfSize = 0; vfSize < mainSplitted.length; vfSize++) {
                    subSplitted = mainSplitted[vfSize].split("#");
                    audioId = subSplitted[0];
                    audName = subSplitted[3];
                    uniqueName = subSplitted[4];
                    fileSize = subSplitted[5];
                    serverFilePath = LoginActivity.ip_image2 + "pfldaudio/" + uniqueName;
                    uri = Uri.parse(serverFilePath);
                    audioPlayer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onBackPressed() {
        // The back button releases the player here. Other exits, such as finish() after a
        // reposition or delete, release it in onDestroy.
        super.onBackPressed();
        audioWife.pause();
        audioWife.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        audioWife.pause();
        audioWife.release();
        // mp is set to null after release, so a repeated release is skipped.
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }
}
