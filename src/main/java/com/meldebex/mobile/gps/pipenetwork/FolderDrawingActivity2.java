/*
 * Runs a drawing screen where the user sketches on a DrawingView, saves the result as a PNG in an
 * external-storage folder, and then hands the file off. For a new drawing, the file's folder,
 * name, size and type go into an Intent for AddMarkerActivity. In drawing-edit mode, a chain of
 * calls runs in order: delete the old drawing on the server, register the new file name, upload
 * the file as multipart, then refresh ViewDrawingActivity's list. Most state is held in static
 * fields that onCreate resets and fills from the launching Intent's extras.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class FolderDrawingActivity2 extends AppCompatActivity implements OnClickListener
{
    private ImageButton save, newBtn, erase;
    static HashMap<String, String> intentMap;
    /**
     * Built in onCreate to target AddMarkerActivity and collects forwarded extras. It is started
     * only when a new drawing (not edit mode) is saved.
     */
    static Intent wayIntent;
    public static int brushSize = 1;
    /**
     * isEditMode is only copied and forwarded. isDrawingEditMode picks the edit path: it downloads
     * the background, paints white instead of erasing, and replaces the drawing on the server when
     * saved.
     */
    static boolean isEditMode, isDrawingEditMode;
    /**
     * Part of the saved file name and of the server calls, so it must be read from the extras
     * before getFilename runs.
     */
    static String markerId;
    private static final String DRAWING_FOLDER = "PipelineMap/FolderDrawings";
    public static DrawingView drawView;
    private ImageButton drawBtn, currPaint;
    /**
     * Static so that the static DownloadImageTask and the network callbacks can reach the current
     * screen; onCreate reassigns both.
     */
    static Activity activity;
    static Context context;
    /**
     * serverPath is the URL of the existing image loaded in edit mode; title becomes the display
     * file name as title + ".PNG".
     */
    static String serverPath, existingFileUniqueName, title, drawingId;
    /**
     * filePath is the folder with a trailing slash, saveFileName the unique PNG name, and savePath
     * their joined full path.
     */
    static String filePath = "", saveFileName, savePath;
    String FILE_UPLOAD_URL = MainActivity.ip + "UploadFolderDrawing";
    /**
     * Set on each successful save; it is forwarded to AddMarkerActivity or sent to SetFolderData.
     */
    private static String FILE_SIZE_IN_KB;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_drawing2);
        activity = this;
        context = this;
        // Static fields outlive the activity instance, so every one is reset here; otherwise
        // values from an earlier launch would leak into this one.
        filePath = "";
        existingFileUniqueName = "";
        serverPath = "";
        title = "";
        sCounter = 0;
        drawingId = "";
        isEditMode = false;
        isDrawingEditMode = false;
        wayIntent = new Intent(context, AddMarkerActivity.class);
        intentMap = new HashMap<String, String>();
        markerId = "renamehere";
        Bundle extras = getIntent().getExtras();
        // Each extra is copied only if present. Some go into wayIntent for AddMarkerActivity,
        // others into static fields this screen uses.
        if (extras.containsKey("isEditMode"))
        {
            isEditMode = extras.getBoolean("isEditMode");
            wayIntent.putExtra("isEditMode", extras.getBoolean("isEditMode"));
        }
        if (extras.containsKey("isMapVisible"))
        {
            // Forwarded as true whatever value the key holds.
            wayIntent.putExtra("isMapVisible", true);
        }
        if (extras.containsKey("markertype"))
        {
            wayIntent.putExtra("markertype", extras.getInt("markertype"));
        }
        if (extras.containsKey("incidentId"))
        {
            wayIntent.putExtra("incidentId", extras.getInt("incidentId"));
        }
        if (extras.containsKey("latitude"))
        {
            wayIntent.putExtra("latitude", extras.getDouble("latitude"));
        }
        if (extras.containsKey("longitude"))
        {
            wayIntent.putExtra("longitude", extras.getDouble("longitude"));
        }
        if (extras.containsKey("markermapstring"))
        {
            wayIntent.putExtra("markermapstring", extras.getString("markermapstring"));
        }
        if (extras.containsKey("orgId"))
        {
            wayIntent.putExtra("orgId", extras.getInt("orgId"));
        }
        if (extras.containsKey("orgName"))
        {
            wayIntent.putExtra("orgName", extras.getString("orgName"));
        }
        if (extras.containsKey("markerTypeFromPopUp"))
        {
            wayIntent.putExtra("markerTypeFromPopUp", extras.getInt("markerTypeFromPopUp"));
        }
        if (extras.containsKey("subMarkerTypeFromPopUp"))
        {
            wayIntent.putExtra("subMarkerTypeFromPopUp", extras.getInt("subMarkerTypeFromPopUp"));
        }
        if (extras.containsKey("markerId"))
        {
            markerId = extras.getString("markerId");

        }
        if (extras.containsKey("existingFileName"))
        {
            existingFileUniqueName = extras.getString("existingFileName");

        }
        if (extras.containsKey("serverPath"))
        {
            serverPath = extras.getString("serverPath");

        }
        if (extras.containsKey("isDrawingEditMode"))
        {
            isDrawingEditMode = extras.getBoolean("isDrawingEditMode");

        }
        if (extras.containsKey("title"))
        {
            title = extras.getString("title");

        }
        if (extras.containsKey("drawingId"))
        {
            drawingId = extras.getString("drawingId");

        }

        // Example: orgId 5 and markerId "12" give a name like "5_12_<yyyyMMddHHmmss>.PNG" in the
        // PipelineMap/FolderDrawings folder.
        String pathName[] = getFilename();
        savePath = pathName[0] + pathName[1];
        filePath = pathName[0];
        saveFileName = pathName[1];

        // get drawing view
        drawView = (DrawingView) findViewById(R.id.drawing);
        drawBtn = (ImageButton) findViewById(R.id.draw_btn);
        newBtn = (ImageButton) findViewById(R.id.new_btn);
        erase = (ImageButton) findViewById(R.id.erase_btn);
        save = (ImageButton) findViewById(R.id.save_btn);
        // get the palette and first color button
        LinearLayout paintLayout = (LinearLayout) findViewById(R.id.paint_colors);
        // The first swatch in the palette is marked pressed as the starting color.
        currPaint = (ImageButton) paintLayout.getChildAt(0);
        currPaint.setImageDrawable(getResources().getDrawable(R.drawable.paint_pressed));
        // sets the listeners
        drawBtn.setOnClickListener(this);
        newBtn.setOnClickListener(this);
        erase.setOnClickListener(this);
        save.setOnClickListener(this);

        // Draw mode is active at start, so its button begins highlighted.
        drawBtn.setBackgroundColor(Color.BLUE);

        if (isDrawingEditMode)
        {
            // In edit mode the existing image becomes the view's background, and new strokes are
            // drawn over it.
            new DownloadImageTask(drawView).execute(serverPath);
        }
    }

    // user clicked paint
    public void paintClicked(View view)
    {
        // Tapping the swatch that is already selected does nothing. Otherwise the swatch's tag
        // string is the color, and the pressed drawable moves from the old swatch to the new one.
        if (view != currPaint)
        {
            // update color
            ImageButton imgView = (ImageButton) view;
            String color = view.getTag().toString();
            drawView.setColor(color);
            imgView.setImageDrawable(getResources().getDrawable(R.drawable.paint_pressed));
            currPaint.setImageDrawable(getResources().getDrawable(R.drawable.paint));
            currPaint = imgView;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The settings item is consumed with no action.
        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Counts draw-button taps since onCreate; only the first one in edit mode forces black.
     */
    public static int sCounter = 0;

    @Override
    public void onClick(View view)
    {
        // The id checks are independent, but each view has one id, so at most one branch runs per
        // click.
        if (view.getId() == R.id.draw_btn)
        {
            drawBtn.setBackgroundColor(Color.BLUE);
            erase.setBackgroundColor(Color.TRANSPARENT);
            // setupDrawing runs before the color override so that black is not reset by it.
            drawView.setupDrawing();

            if (isDrawingEditMode && sCounter == 0)
            {
                drawView.setColor("#000000");
            }
            sCounter++;

        }
        if (view.getId() == R.id.erase_btn)
        {
            drawBtn.setBackgroundColor(Color.TRANSPARENT);
            erase.setBackgroundColor(Color.BLUE);
            if (!isDrawingEditMode)
            {
                drawView.setErase(true);
            }
            else
            {
                // in edit mode the background is the downloaded image, so paint white instead of erasing
                drawView.setColor("#FFFFFF");
            }
            // Keeps the brush width the user last chose when switching between draw and erase.
            drawView.setBrushSize(drawView.getLastBrushSize());
        }
        if (view.getId() == R.id.new_btn)
        {
            // The canvas is cleared only if the user confirms with "Yes"; "No" just cancels the
            // dialog.
            AlertDialog.Builder newDialog = new AlertDialog.Builder(this);
            newDialog.setTitle("New drawing");
            newDialog.setMessage("Start new drawing (you will lose the current drawing)?");
            newDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    drawView.startNew();
                    dialog.dismiss();
                }
            });
            newDialog.setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });
            newDialog.show();
        }
        if (view.getId() == R.id.save_btn)
        {
            // The drawing cache provides a Bitmap of what the view shows now, including the
            // downloaded background in edit mode.
            drawView.setDrawingCacheEnabled(true);
            Bitmap b;
            b = drawView.getDrawingCache();
            FileOutputStream out = null;
            try
            {
                out = new FileOutputStream(savePath);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                showAlert(getResources().getString(R.string.error), getResources().getString(R.string.unable_to_save));
                // If the file cannot be opened, the user stays on the screen and can try again.
                return;
            }
            // For PNG the quality argument is ignored, since the format is lossless.
            boolean compressed = b.compress(Bitmap.CompressFormat.PNG, 95, out);
            try
            {
                out.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // The cache is destroyed only after a successful compress.
            if (compressed)
            {
                if (savePath != null)
                {
                    File mFile1 = new File(savePath);
                    double size = mFile1.length();
                    // Example: a 2048-byte file gives "2.0", because size is a double.
                    FILE_SIZE_IN_KB = String.valueOf(size / 1024);

                    // A new drawing goes straight back to AddMarkerActivity with its metadata and
                    // type "D". Edit mode starts the server chain, which ends in the upload.
                    if (!isDrawingEditMode)
                    {
                        wayIntent.putExtra("fileSavePath", filePath);
                        wayIntent.putExtra("fileSize", FILE_SIZE_IN_KB);
                        wayIntent.putExtra("uniqueName", saveFileName);
                        wayIntent.putExtra("typeOFile", "D");
                        startActivity(wayIntent);
                        activity.finish();
                    }
                    else
                    {
                        deleteExistingDrawingRequest(drawingId);
                    }
                }
                else
                {
                    Toast unsavedToast = Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.file_path_missing), Toast.LENGTH_LONG);
                    unsavedToast.show();
                }
                drawView.destroyDrawingCache();
            }
        }
    }

    private String[] getFilename()
    {
        // The folder is created on first use; the returned path ends in "/" so the name can be
        // appended directly.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "PipelineMap"
                + File.separator + "FolderDrawings");
        if (!file.exists())
        {
            file.mkdirs();
        }

        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        String uniqueName = MainActivity.orgId + "_" + markerId + "_" + timeStamp + ".PNG";
        String uri = file.getAbsolutePath() + "/";

        String pathName[] = {uri, uniqueName};
        return pathName;
    }

    public void deleteExistingDrawingRequest(String drawingId)
    {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String methodName = "DeleteFolderFile?";
        // loginId is URL-encoded, while spaces in the whole URL are replaced with %20 after it is
        // built.
        String params = "id=" + drawingId + "&orgId=" + MainActivity.orgId + "&loginId=" + Uri.encode(LoginActivity.userName);
        String url = methodName + params;
        url = (MainActivity.ip + url).replaceAll(" ", "%20");
        Log.d("api_req", url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {

                    @Override
                    public void onResponse(String response)
                    {
                        Log.d("Result", response);
                        // Success and failure both go to one handler; a network error passes "" so
                        // the error path is taken.
                        deleteExistingDrawingResponse(response);
                    }
                }, new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                deleteExistingDrawingResponse("");
                VolleyLog.d("Result", "Error: " + error.getMessage());
            }
        });
        // Timeout 0 and a retry count of -1 are handed to DefaultRetryPolicy; the queue tag
        // "api_req" is used for both requests.
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, "api_req");
    }

    /**
     * Success means the body is not empty and not exactly "0"; matches is a full regex match, so
     * "00" counts as success. Only then is the new file registered, using title + ".PNG" as its
     * display name.
     */
    public void deleteExistingDrawingResponse(String res)
    {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (!res.matches("0") && !res.isEmpty() && res != null)
        {
            try
            {
                Log.e("Response Delete", " File fro server" + res);
                saveDrawingRequest(title + ".PNG", saveFileName, markerId);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            // showError finishes the activity when dismissed, so a failed delete leaves the
            // screen.
            showError(context.getResources().getString(R.string.error), context.getResources()
                    .getString(R.string.unable_to_save));
        }

    }

    private void saveDrawingRequest(String fileName, String fileUniqueName, String locationMarkerId)
    {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String methodName = "SetFolderData?";
        // fileType is fixed at 2. fileName is encoded, and fileUniqueName goes in as built by
        // getFilename. fileSize is the value set during the save.
        String params = "orgId=" + MainActivity.orgId + "&fileType=2&fileName=" + Uri.encode(fileName)
                + "&locationMarkerId=" + locationMarkerId + "&fileUniqueName=" + fileUniqueName
                + "&loginId=" + Uri.encode(LoginActivity.userName) + "&fileSize=" + FILE_SIZE_IN_KB;
        String url = methodName + params;
        url = (MainActivity.ip + url).replaceAll(" ", "%20");
        Log.e("api_req", url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {

                    @Override
                    public void onResponse(String response)
                    {
                        Log.d("Result", response);
                        response(response);
                    }
                }, new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                response("");
                VolleyLog.d("Result", "Error: " + error.getMessage());
            }
        });
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, "api_req");
    }

    /**
     * Uses the same success rule as deleteExistingDrawingResponse; success starts the background
     * multipart upload of the saved PNG.
     */
    public void response(String res)
    {
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (!res.matches("0") && !res.isEmpty())
        {
            try
            {

                new UploadFileToServer().execute();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            showError(context.getResources().getString(R.string.error), context.getResources()
                    .getString(R.string.unable_to_save));
        }

    }

    /**
     * Runs on the AsyncTask worker thread. BasicResponseHandler returns the body for statuses
     * below 300 and throws otherwise, so an HTTP error, like any I/O failure caught here, returns
     * null.
     */
    public String uploadDrawing()
    {
        String responseBody = null;
        HttpPost httpPost = null;
        HttpClient httpClient = null;
        try
        {
            httpClient = new DefaultHttpClient();
            httpPost = new HttpPost(FILE_UPLOAD_URL);

            StringBody comment = new StringBody("Pine First Comment");

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // The saved PNG is sent as part "my_file", with org, login and "latitude,longitude" as
            // text parts.
            builder.addPart("my_file", new FileBody(new File(savePath)));
            builder.addPart("fileup1", comment);
            builder.addPart("orgId", new StringBody(LoginActivity.orgId + ""));
            builder.addPart("loginId", new StringBody(LoginActivity.userName));
            builder.addPart("gps", new StringBody(MainActivity.latitude + "," + MainActivity.longitude));
            httpPost.setEntity(builder.build());

            System.out.println("Requesting : " + String.valueOf(httpPost.getRequestLine()));

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            responseBody = httpClient.execute(httpPost, responseHandler);

            System.out.println("responseBody : " + responseBody);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Shutting down the connection manager releases the client's connections after every
            // attempt.
            httpClient.getConnectionManager().shutdown();
        }

        return responseBody;
    }

    private class UploadFileToServer extends AsyncTask<Void, Integer, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            return uploadDrawing();
        }

        @Override
        protected void onPreExecute()
        {
            MainActivity.loadingPopup.showLoadingPopUp(activity);
            Log.d(" UploadGpsData", "onPreRequest");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result)
        {
            MainActivity.loadingPopup.dismissLoadingPopup();
            Log.e("Result From Sercer", "is  ---" + result);
            // A body of one character or less counts as failure. On success the drawing list for
            // markerId is reloaded and the screen closes.
            if (result != null && result.length() > 1)
            {
                Log.e("arkerIdPaaassss",""+markerId);
                ViewDrawingActivity.GetFolderData(markerId);
                activity.finish();
            }
            else
            {
                showError("Error", "Error Uploading file");
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
        }
    }

    /**
     * Static nested class, so it reaches the screen only through the static activity and context
     * fields.
     */
    private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
    {
        DrawingView bmImage;

        @Override
        protected void onPreExecute()
        {
            MainActivity.loadingPopup.showLoadingPopUp(activity);
            super.onPreExecute();
        }

        public DownloadImageTask(DrawingView bmImage)
        {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls)
        {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try
            {
                InputStream in = new URL(urldisplay).openStream();
                try
                {
                    // decodeStream returns null for data it cannot decode, and any exception also
                    // leaves null. The stream is closed either way.
                    mIcon11 = BitmapFactory.decodeStream(in);
                }
                finally
                {
                    in.close();
                }
            }
            catch (Exception e)
            {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result)
        {
            // The loading popup is dismissed even when the download returned null.
            MainActivity.loadingPopup.dismissLoadingPopup();
            BitmapDrawable bd = new BitmapDrawable(context.getResources(), result);
            bmImage.setBackground(bd);
        }
    }

    /**
     * Not cancelable; pressing OK finishes the activity, so callers use it for failures that end
     * the flow.
     */
    private void showError(String message, String body)
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(body).setTitle(message).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        finish();

                    }
                });
        android.app.AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Pressing OK only dismisses the dialog, leaving the user on the drawing screen.
     */
    private void showAlert(String message, String body)
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(body).setTitle(message).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {

                            }
                        });
        android.app.AlertDialog alert = builder.create();
        alert.show();

    }

}
