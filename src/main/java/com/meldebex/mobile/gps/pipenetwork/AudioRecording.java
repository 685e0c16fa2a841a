/*
 * Records a microphone clip into the app's audio folder and hands the file to AddMarkerActivity.
 * onCreate resets the static fields, which outlive the activity, and copies the marker extras it
 * receives into wayIntent. It then builds the file name from the org id, marker id and a timestamp
 * and wires the start and stop buttons. Start checks runtime permissions on Android M and above
 * before MediaRecorder begins. Stopping by button, or by reaching the size limit and confirming,
 * calls stopRecording and then launchUploadActivity, which adds the folder, file name, size in KB
 * and type "R" to wayIntent and starts it.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AudioRecording extends AppCompatActivity {
	/**
	 * Folder of the recording, ending in "/"; savePath is this folder joined with saveFileName and
	 * is where the recorder writes.
	 */
	static String filePath = "";
	static Context context;
	static String existingFileUniqueName;
	static String serverPath;
	static String title;
	static Intent wayIntent;
	static boolean isEditMode;
	public static Activity activity;

	private static String FILE_SIZE_IN_KB;
	static String markerId;
	static String saveFileName;
	static String savePath;
	private static final int PERMISSION_REQUEST_CODE = 1;
	private static final String AUDIO_RECORDER_FOLDER = "AudioRecorder";
	private static final String AUDIO_RECORDER_FILE_EXT_3GP = ".3gp";
	private static final String AUDIO_RECORDER_FILE_EXT_AMR = ".mp4";
	private MediaRecorder recorder = null;
	/**
	 * Byte limit passed to setMaxFileSize. When it is reached, infoListener stops the recording.
	 */
	private long Audio_MAX_FILE_SIZE = 100000;
	/**
	 * Index into both output_formats and file_exts, keeping the container format and the file
	 * extension paired; index 0 gives MPEG_4 with ".mp4".
	 */
	private int currentFormat = 0;
	private String[] description;
	private String latitude;
	private String longitude;
	private String id;
	private String markerData;
	private String markermapstring;
	private int[] output_formats = {MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.OutputFormat.THREE_GPP};
	private String[] file_exts = {AUDIO_RECORDER_FILE_EXT_AMR, AUDIO_RECORDER_FILE_EXT_3GP};
	private String[] audioPermissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

@Override
protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_audio_recording);

    context = this;
    activity = this;

	filePath = "";
	existingFileUniqueName = "";
	serverPath = "";
	title = "";

	FILE_SIZE_IN_KB = "";
    isEditMode = false;
    // Filled with the caller's extras here; launchUploadActivity adds the file extras just before
    // it is started.
    wayIntent = new Intent(context, AddMarkerActivity.class);
    // Used in the file name when the caller passes no markerId.
    markerId = "renamehere";

    final Chronometer myChronometer = (Chronometer) findViewById(R.id.chronometer);
    final Button buttonStart = (Button) findViewById(R.id.buttonstart);
    final Button buttonStop = (Button) findViewById(R.id.buttonstop);
    buttonStop.setEnabled(false);
    Bundle bun = getIntent().getExtras();

    if (bun.containsKey("isEditMode")) {
        isEditMode = bun.getBoolean("isEditMode");
        wayIntent.putExtra("isEditMode", bun.getBoolean("isEditMode"));
    }
    if (bun.containsKey("isMapVisible")) {
        // Only the presence of the key is checked; the forwarded value is always true.
        wayIntent.putExtra("isMapVisible", true);
    }
    if (bun.containsKey("markertype")) {
        wayIntent.putExtra("markertype", bun.getInt("markertype"));
    }
    if (bun.containsKey("incidentId")) {
        wayIntent.putExtra("incidentId", bun.getInt("incidentId"));
    }
    if (bun.containsKey("latitude")) {
        wayIntent.putExtra("latitude", bun.getDouble("latitude"));
    }
    if (bun.containsKey("longitude")) {
        wayIntent.putExtra("longitude", bun.getDouble("longitude"));

    }
    if (bun.containsKey("markermapstring")) {
        wayIntent.putExtra("markermapstring", bun.getString("markermapstring"));

    }
    if (bun.containsKey("orgId")) {
        wayIntent.putExtra("orgId", bun.getInt("orgId"));
    }
    if (bun.containsKey("orgName")) {
        wayIntent.putExtra("orgName", bun.getString("orgName"));
    }
    if (bun.containsKey("markerTypeFromPopUp")) {
        wayIntent.putExtra("markerTypeFromPopUp", bun.getInt("markerTypeFromPopUp"));
    }
    if (bun.containsKey("subMarkerTypeFromPopUp")) {
        wayIntent.putExtra("subMarkerTypeFromPopUp", bun.getInt("subMarkerTypeFromPopUp"));
    }
    if (bun.containsKey("markerId")) {
        markerId = bun.getString("markerId");

    }
    if (bun.containsKey("existingFileName")) {
        existingFileUniqueName = bun.getString("existingFileName");
    }
    if (bun.containsKey("serverPath")) {
        serverPath = bun.getString("serverPath");
    }
    if (bun.containsKey("title")) {
        title = bun.getString("title");
	}

    // Computed once per onCreate, so the path is fixed before any recording starts.
    String[] filename = getFilename();
    savePath = filename[0] + filename[1];
	filePath = filename[0];
	saveFileName = filename[1];

    buttonStart.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Below Android M, permissions are granted at install time, so recording starts
            // without a runtime check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkPermission()) {

                    AppLog.logString(context.getResources().getString(R.string.start_recording));
                    startRecording();
                    // startRecording leaves recorder null when prepare or start failed, so the
                    // buttons and chronometer then stay as they were.
                    if (recorder != null) {
                        buttonStart.setEnabled(false);
                        buttonStop.setEnabled(true);
                        myChronometer.setBase(SystemClock.elapsedRealtime());
                        myChronometer.start();
                    }
                } else {
                    // This branch does not start recording; the user taps start again after
                    // granting.
                    requestPermission();
                }
            } else {
                AppLog.logString(context.getResources().getString(R.string.start_recording));
                startRecording();
                if (recorder != null) {
                    buttonStart.setEnabled(false);
                    buttonStop.setEnabled(true);
                    myChronometer.setBase(SystemClock.elapsedRealtime());
                    myChronometer.start();
                }
            }

        }
    });

    buttonStop.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			myChronometer.stop();
            buttonStart.setEnabled(true);
            buttonStop.setEnabled(false);
            // The recorder is stopped and released before launchUploadActivity so that the file is
            // finished and its length can be read. The activity then finishes, so the screen does
            // not stay open behind the next one.
            stopRecording();
            launchUploadActivity();
            activity.finish();
        }

    });

}

    private void startRecording() {
        // MediaRecorder needs this call order: audio source, output format, encoder and output
        // file, then prepare before start.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setMaxFileSize(Audio_MAX_FILE_SIZE); //give an estimate="100000"
        recorder.setOutputFormat(output_formats[currentFormat]);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(savePath);
        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);
        try {
            recorder.prepare();
            recorder.start();
        } catch (java.lang.IllegalStateException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
        }


    }


    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            AppLog.logString("Error: " + what + ", " + extra);
        }
    };

    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            AppLog.logString("Warning: " + what + ", " + extra);
            // Once the size limit is hit, the recording is stopped at once. OK sends the file on
            // like the stop button; Cancel closes the screen without launching AddMarkerActivity.
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                stopRecording();
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(context.getResources().getString(R.string.alert));
                dialog.setMessage(context.getResources().getString(R.string.maximum_size_reached_save));
                dialog.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        launchUploadActivity();
                        finish();
                    }
                });
                dialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
finish();
                    }
                });
                dialog.show();
                Toast.makeText(context, context.getResources().getString(R.string.maximum_size_reached), Toast.LENGTH_LONG).show();
            }
        }
    };


    private void stopRecording() {
        if (null != recorder) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // for example when stop follows start very quickly. Catching it lets the reset and
                // release below still run.
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.reset();   // You can reuse the object by going back to setAudioSource() step
            recorder.release(); // Now the object cannot be reused
            recorder = null;
        }

    }

    @Override
    protected void onDestroy() {
        // Frees the microphone if the activity is destroyed while recording; when nothing is
        // recording, recorder is null and this does nothing.
        stopRecording();
        super.onDestroy();
    }

    private void launchUploadActivity() {
        if (savePath != null) {
            File file = new File(savePath);
            // File.length gives 0 for a missing file. For example, 51200 bytes / 1024 gives "50.0"
            // as the size string.
            double bytes = file.length();
            double kilobytes = bytes / 1024;
            FILE_SIZE_IN_KB = String.valueOf(kilobytes);
        }
        // The path extra holds only the folder; the file name goes separately as "uniqueName".
        wayIntent.putExtra("fileSavePath", filePath);
        wayIntent.putExtra("fileSize", FILE_SIZE_IN_KB);
        wayIntent.putExtra("uniqueName", saveFileName);
        wayIntent.putExtra("typeOFile", "R");
        startActivity(wayIntent);
    }

    private String[] getFilename() {
        File file_audio = FragmentHome.dirAudio;
        // Creates the audio folder and any missing parents before the recorder writes into it.
        if (!file_audio.exists()) {
            file_audio.mkdirs();
        }
        // The pattern gives a 14-digit time to the second, so with org 12 and marker 7 the name is
        // "12_7_" plus those digits plus ".mp4".
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        String saveFileName = MainActivity.orgId + "_" + markerId + "_" + timeStamp + file_exts[currentFormat];
        String files[] = {file_audio.getAbsolutePath() + "/", saveFileName};
        return files;
    }

    private boolean checkPermission() {
        // Recording is allowed only when all three permissions are granted.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED &&
                result1 == PackageManager.PERMISSION_GRANTED &&
                result2 == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // The toast is shown only when a rationale is due for all three permissions; otherwise the
        // three are requested together under PERMISSION_REQUEST_CODE.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(this, "Please Give Permission to Upload File", Toast.LENGTH_SHORT).show();
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{audioPermissions[0], audioPermissions[1], audioPermissions[2]},
                    PERMISSION_REQUEST_CODE);
        }

    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside it; its OK button finishes the
     * activity.
     */
    private void showError(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                AudioRecording.this);

        // set message and title
        alertDialogBuilder.setMessage(message).setTitle(title).setCancelable(false)

                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Same as showError: a dialog that cannot be cancelled, whose OK closes the screen.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AudioRecording.this);

        // set message and title
        alertDialogBuilder.setMessage(message).setTitle(title).setCancelable(false)

                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }


    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Writes info-level log lines under the tag "AudioRecorder" and returns the result of Log.i.
     */
    public static class AppLog {

        public static int logString(String message) {

            return Log.i(APP_TAG, message);
        }

        private static final String APP_TAG = "AudioRecorder";
    }

}
