/*
 * Lets the user create or update an audio location marker. It loads the routes to choose from into
 * a spinner and sends the marker's name, description, route and position to the server. For a new
 * marker it then registers and uploads the recorded audio file. Control passes through a chain of
 * Volley callbacks: saveRequest, saveAudioMarkerResponse, setFileName, saveAudioRequest and
 * audioSaveResponse, then a background upload whose result either puts the marker on the map or
 * deletes the saved marker. Views, the host activity, the file path and server replies sit in
 * static fields, so onCreateView must run before any static method that reads them.
 */
package com.meldebex.mobile.gps.pipenetwork.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.meldebex.mobile.gps.pipenetwork.AddMarkerActivity;
import com.meldebex.mobile.gps.pipenetwork.EditTextFilter;
import com.meldebex.mobile.gps.pipenetwork.LoginActivity;
import com.meldebex.mobile.gps.pipenetwork.MainActivity;
import com.meldebex.mobile.gps.pipenetwork.R;
import com.meldebex.mobile.gps.pipenetwork.ViewAudioMarker;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

public class FragmentAddAudioMarker extends Fragment {


    /**
     * Both parameters are ignored; each call returns a new fragment with no arguments.
     */
    public static FragmentAddAudioMarker newInstance(String param1, String param2) {
        return new FragmentAddAudioMarker();
    }

    public FragmentAddAudioMarker() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * These are static so the static response handlers can reach the views; each onCreateView call
     * replaces them with the newest fragment's views.
     */
    static EditText audioName, description;
    Button saveBtn, cancel;
    static Spinner audioRouteSelector;
    static Activity activity;
    static Context context;
    /**
     * savePath starts as the recording directory and, after setFileName, holds the full path of
     * the renamed audio file; saveResponse keeps the '#'-separated reply of the marker save for
     * mapping or deletion later.
     */
    static String savePath, saveResponse;
    public static String checkedRouteIds;
    /**
     * Built once, when the class is loaded, from LoginActivity.ip, while the other requests read
     * MainActivity.ip each time they are built.
     */
    static String FILE_UPLOAD_URL = LoginActivity.ip + "UploadFolderAudio";
    static String routeIdEdit, selectedRouteId;
    /**
     * Set to true by the first successful route reply and never reset in this class; until then
     * spinner selections are ignored.
     */
    static boolean loadedRoutes;
    /**
     * Parallel lists: the spinner shows routeNameList, and the same index into routeIdList gives
     * the id of the chosen route.
     */
    static List<String> routeIdList, routeNameList;
    static ArrayAdapter<String> spinnerArrayAdapter, spinnerArrayAdapterCables;
    /**
     * Marker position read in populateDataForEdit; an update sends these values instead of the
     * AddMarkerActivity coordinates.
     */
    static Double lat_edit, lng_edit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        activity = getActivity();
        context = getActivity();
        // Cleared so a reply from an earlier save is not reused for mapping or deletion.
        saveResponse = "";
        savePath = AddMarkerActivity.fileSavedPath;
        routeIdList = new ArrayList<>();
        routeNameList = new ArrayList<>();
        View view = inflater.inflate(R.layout.fragment_add_drawing_marker, container, false);
        audioName = view.findViewById(R.id.drawing_name);
        description = view.findViewById(R.id.drawingdescription);
        EditTextFilter imgFullAddressFilter = new EditTextFilter();
        description.setFilters(imgFullAddressFilter.setCharFilter(400));
        audioRouteSelector = view.findViewById(R.id.drawingroutespinner);
        audioRouteSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Selections fired before any route has loaded, such as while the adapter is still
                // empty, leave selectedRouteId unchanged; after that, position i maps to
                // routeIdList.get(i) because both lists are filled together.
                if (routeIdList.size() > 0 && loadedRoutes) {
                    selectedRouteId = routeIdList.get(i);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        saveBtn = (Button) view.findViewById(R.id.savedrawing);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRequest();
            }
        });
        cancel = (Button) view.findViewById(R.id.canceldrawing);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        // The adapter is backed by routeNameList itself, so names added later by requestRoutes
        // appear once notifyDataSetChanged is called.
        initRouteSpinner(routeNameList);
        // In edit mode the routes are requested from populateDataForEdit instead, once the
        // existing marker's route is known.
        if (!AddMarkerActivity.isEditMode) {
            requestRoutes(MainActivity.routeids_currently_in_map);
        }
        return view;
    }

    private void saveRequest() {
        String desc = description.getText().toString();
        String name = audioName.getText().toString();
        // Only the name is required; an empty description is sent as an empty parameter.
        if (isDataValid(name)) {
            MainActivity.loadingPopup.showLoadingPopUp(getActivity());
            String finalURl = "";
            // Name, description and user name are URI-encoded. The other values are inserted as they are, and
            // only spaces are escaped below.
            if (!AddMarkerActivity.isEditMode) {

                // Marker type 18 is sent in both branches; a new marker uses the position from
                // AddMarkerActivity, while an update also sends the marker id and uses lat_edit
                // and lng_edit.
                finalURl = "SetLocationMarker?orgId=" + MainActivity.orgId + "&locationMarkerName=" + Uri.encode(name)
                        + "&locationMarkerDes=" + Uri.encode(desc)
                        + "&routeId=" + selectedRouteId
                        + "&locationMarkerType=" + "18"
                        + "&x=" + AddMarkerActivity.latitude
                        + "&y=" + AddMarkerActivity.longitude
                        + "&loginId=" + Uri.encode(LoginActivity.userName);
            } else {
                finalURl = "UpdateLocationMarker?orgId=" + MainActivity.orgId + "&locationMarkerId=" + AddMarkerActivity.incidentId
                        + "&locationMarkerName=" + Uri.encode(name)
                        + "&locationMarkerDes=" + Uri.encode(desc)
                        + "&routeId=" + selectedRouteId
                        + "&locationMarkerType=" + "18"
                        + "&x=" + lat_edit
                        + "&y=" + lng_edit
                        + "&loginId=" + Uri.encode(LoginActivity.userName);
            }
            String url = MainActivity.ip + finalURl;
            url = url.replaceAll(" ", "%20");
            Log.d("api_req", url);
            // The reply goes to saveAudioMarkerResponse; on a network error the popup is dismissed
            // and only a toast is shown, so the screen stays open for another try.
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    url, new Response.Listener < String > () {

                @Override
                public void onResponse(String response) {
                    saveAudioMarkerResponse(response);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    MainActivity.loadingPopup.dismissLoadingPopup();
                    VolleyLog.d("Result", "Error: " + error.getMessage());
                    Toast.makeText(context, context.getResources().getString(R.string.unable_to_save), Toast.LENGTH_SHORT).show();
                }
            });
            AppController.getInstance().addToRequestQueue(strReq, "api_req");
        }
    }

    private boolean isDataValid(String name) {
        // Sets an error hint on the name field so the user sees why nothing was sent.
        if (name.isEmpty()) {
            audioName.setError(context.getResources().getString(R.string.required));
            return false;
        }
        return true;
    }

    public static void saveAudioMarkerResponse(String result) {
        // matches("0") is a whole-string regex match, so only a reply of exactly 0, or an empty
        // reply, counts as failure; "10" passes.
        if (result.matches("0") || result.isEmpty()) {
            MainActivity.loadingPopup.dismissLoadingPopup();
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_save), Toast.LENGTH_SHORT).show();
        } else {
            saveResponse = result;
            // For a new marker, element 0 of the reply is used as the new marker id and element 3
            // as the file description; the full reply stays in saveResponse for the map or for
            // deletion.
            String[] values = result.split("#");
            AddMarkerActivity.checkIfThisWasMigration();
            if (!AddMarkerActivity.isEditMode) {
                // New markers continue into the rename and upload chain; the loading popup stays
                // open until that chain succeeds or fails.
                setFileName(AddMarkerActivity.fileUniqueName, values[0], values[3]);
            } else {
                MainActivity.loadingPopup.dismissLoadingPopup();
                // Unless the edit came from the info button, the ViewAudioMarker screen is also
                // finished through its static activity field.
                if (!AddMarkerActivity.isFromInfoButton) {
                    ViewAudioMarker.activity.finish();
                }
                addAudioToMap(result);
                activity.finish();
            }
        }
    }

    private static void addAudioToMap(String result) {
        // The Handler is bound to the calling thread's Looper; both callers, the Volley listener
        // and onPostExecute, run on the main thread and call activity.finish() right after this,
        // so the map changes 400 ms after finishing starts.
        Handler mHandler1 = new Handler();
        mHandler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Case table: map visible while editing updates the existing marker; a new marker
                // is added whether or not the map is visible; map hidden while editing does
                // nothing.
                if (AddMarkerActivity.isMapVisible && AddMarkerActivity.isEditMode) {
                    FragmentHome.updateAudioMarker(AddMarkerActivity.markermapstring, result, true);
                } else if (AddMarkerActivity.isMapVisible || !AddMarkerActivity.isEditMode) {
                    FragmentHome.addAudioMarkerResponse(result);
                }
            }
        }, 400);
    }

    /**
     * Reply fields by index: 1 is the route id, 2 the name, 3 the description, 4 and 5 the
     * coordinates. It writes to the static views, so onCreateView must have run first.
     */
    public static void populateDataForEdit(String response) {
        String[] values = response.split("#");
        if (values.length > 3) {
            String name, desc;
            name = values[2];
            desc = values[3];
            lat_edit = Double.parseDouble(values[4]);
            lng_edit = Double.parseDouble(values[5]);
            routeIdEdit = values[1];
            selectedRouteId = routeIdEdit;
            // The routes requested are those shown on the map plus the marker's own route; for
            // example map routes "12,15" and route 20 give "12,15,20", while an empty map list
            // gives just "20".
            String routes = routeIdEdit;
            if (!MainActivity.routeids_currently_in_map.isEmpty()) {
                routes = MainActivity.routeids_currently_in_map;
                if (!Arrays.asList(MainActivity.routeids_currently_in_map.split(",")).contains(selectedRouteId)) {
                    routes = routes + "," + selectedRouteId;
                }
            }
            requestRoutes(routes);
            audioName.setText(name);
            description.setText(desc);
        }
    }

    private static void requestRoutes(String routes) {
        // Cleared before refilling, so a new call replaces the spinner's routes instead of
        // appending to them.
        routeIdList.clear();
        routeNameList.clear();
        checkedRouteIds = routes;
        if (checkedRouteIds != null) {
            String[] ids = checkedRouteIds.split(",");
            // One GetOneRoute request is queued per id, and empty entries from leading, trailing
            // or doubled commas are skipped. The popup is shown once, when the last id is queued,
            // and the first reply of any kind dismisses it; if the last entry is empty, no popup
            // is shown.
            for (int i = 0; i < ids.length; i++) {
                if (ids[i].length() > 0) {
                    if (i == (ids.length - 1)) {
                        MainActivity.loadingPopup.showLoadingPopUp(activity);
                    }
                    String route = "GetOneRoute?orgId=" + MainActivity.orgId + "&routeId=" + ids[i];
                    String url = MainActivity.ip + route;
                    url = url.replaceAll(" ", "%20");
                    Log.d("Routeidapi_req", url);
                    StringRequest strReq = new StringRequest(Request.Method.GET,
                            url, new Response.Listener < String > () {

                        @Override
                        public void onResponse(String response) {
                            MainActivity.loadingPopup.dismissLoadingPopup();
                            if (response.matches("0") || response.isEmpty()) {
                                Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
                            } else {
                                // Spinner order follows the order in which replies arrive, not the
                                // order of ids in the list.
                                loadedRoutes = true;
                                // split the result into route id and route name
                                String[] value = response.split("#");
                                // Element 0 is the route id and element 3 its name; adding both
                                // together keeps the two lists index-aligned.
                                routeIdList.add(value[0]);
                                routeNameList.add(value[3]);
                                spinnerArrayAdapter.notifyDataSetChanged();
                                // In edit mode the marker's own route is selected as soon as its
                                // reply arrives, at whatever position it lands.
                                if (AddMarkerActivity.isEditMode && routeIdList.contains(routeIdEdit)) {
                                    audioRouteSelector.setSelection(routeIdList.indexOf(routeIdEdit));
                                    selectedRouteId = routeIdEdit;
                                }
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            MainActivity.loadingPopup.dismissLoadingPopup();
                            VolleyLog.d("Result", "Error: " + error.getMessage());
                        }
                    });
                    AppController.getInstance().addToRequestQueue(strReq, "api_req");
                }
            }
        }
    }

    private void initRouteSpinner(List<String> stringList) {
        spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, stringList);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        audioRouteSelector.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    private static void saveAudioRequest(String fileDes, String uniqueFileName, String insertId) {
        // The description is URI-encoded, while the unique file name and file size are inserted as
        // they are, apart from the space escaping below.
        String url = "SetFolderData?orgId=" + MainActivity.orgId
                + "&fileType=" + "4"
                + "&fileName=" + Uri.encode(fileDes)
                + "&locationMarkerId=" + insertId
                + "&fileUniqueName=" + uniqueFileName
                + "&loginId=" + Uri.encode(LoginActivity.userName)
                + "&fileSize=" + AddMarkerActivity.fileSize;
        String finalurl = MainActivity.ip + url;
        finalurl = finalurl.replaceAll(" ", "%20");
        Log.d("api_req", finalurl);
        Log.d("api_req", "audio Save-->" + finalurl);
        StringRequest strReq = new StringRequest(Request.Method.GET,
                finalurl, new Response.Listener < String > () {

            @Override
            public void onResponse(String response) {
                audioSaveResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error takes the same failure path as a reply of 0.
                audioSaveResponse("");
                VolleyLog.d("Result", "Error: " + error.getMessage());
            }
        });
        // Zero initial timeout and a maximum retry count of -1: Volley retries only while the
        // retry count stays at or below the maximum, so this request is never retried.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy
            .DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, "api_req");
    }

    public static void audioSaveResponse(String response) {
        // On success the reply text is not used further; the upload starts only after this file
        // record request has succeeded.
        if (response.matches("0") || response.isEmpty()) {
            MainActivity.loadingPopup.dismissLoadingPopup();
            showError(context.getResources().getString(R.string.error),context.getResources().getString(R.string.unable_to_save));

        } else {
            try {
                // AsyncTask.execute must be called on the main thread, which holds here because
                // Volley delivers responses there.
                new UploadFileToServer().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * As a static nested class it holds no fragment reference and reaches its state only through
     * the static fields.
     */
    private static class UploadFileToServer extends AsyncTask < Void, Integer, String > {
        @Override
        protected String doInBackground(Void...params) {
            return uploadAudio();
        }
        @Override
        protected void onPreExecute() {
            Log.d(" UploadGpsData", "onPreRequest");
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(Integer...progress) {
        }
        @Override
        protected void onPostExecute(String result) {
            MainActivity.loadingPopup.dismissLoadingPopup();
            // null means uploadAudio caught an exception, including a status of 300 or above. A
            // reply of zero or one character is also a failure, so "0" fails while "ok" succeeds.
            // Both failure paths delete the marker saved earlier, using the kept reply.
            if (result==null) {

                AddMarkerActivity.deleteSavedMarkerforFailedUpload(saveResponse);
                showError("Error", "Error Uploading file");
            } else if (result.length() > 1) {
                Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
                // Success places the marker using the reply of the marker save, not the upload
                // reply.
                addAudioToMap(saveResponse);
                FragmentHome.fileSizeRemaining();
                activity.finish();
            } else {

                AddMarkerActivity.deleteSavedMarkerforFailedUpload(saveResponse);
                showError("Error", "Error Uploading file");

            }
            super.onPostExecute(result);
        }


    }

    /**
     * Performs a blocking POST, so it must stay off the main thread, as in doInBackground. The
     * file part reads savePath, which setFileName has already turned into the renamed file's full
     * path.
     */
    public static String uploadAudio() {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost postRequest = new HttpPost(FILE_UPLOAD_URL);
        String responseServer = null;
        try {
            StringBody comment = new StringBody("Pine First Comment");
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            FileBody fileBody = new FileBody(new File(savePath));
            multipartEntityBuilder.addPart("my_file", fileBody);
            multipartEntityBuilder.addPart("fileup1", comment);
            multipartEntityBuilder.addPart("orgId", new StringBody(String.valueOf(LoginActivity.orgId)));
            multipartEntityBuilder.addPart("loginId", new StringBody(LoginActivity.userName));
            // gps carries the device's current position from MainActivity as "lat,lng", not the
            // marker's position.
            multipartEntityBuilder.addPart("gps", new StringBody(MainActivity.latitude + "," + MainActivity.longitude));
            postRequest.setEntity(multipartEntityBuilder.build());
            System.out.println("Requesting : " + postRequest.getRequestLine());
            ResponseHandler < String > responsehandler = new BasicResponseHandler();
            // BasicResponseHandler returns the body for statuses below 300; for others it throws
            // HttpResponseException, caught below as ClientProtocolException, which leaves
            // responseServer null.
            responseServer = httpClient.execute(postRequest, responsehandler);
            System.out.println("responseBody : " + responseServer);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // releases all resources from the httpClient instance.
            httpClient.getConnectionManager().shutdown();
        }
        return responseServer;
    }
    /**
     * Non-cancelable dialog whose only button finishes the host activity, so every error shown
     * this way ends the screen.
     */
    private static void showError(String title, String result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(result).setTitle(title).setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    private static void setFileName(String fileName, String locationMarkerID, String fileDescription) {
        // Any occurrence of renamehere in the name is replaced by the marker id, and a name
        // without it stays unchanged; for example rec_renamehere with id 57 becomes rec_57.
        String fileName_migrate = fileName.replace("renamehere", locationMarkerID);

        // savePath is joined to the name directly, so it must already end with a path separator.
        File fileSave = new File(savePath + fileName);
        File newFileSave = new File(savePath + fileName_migrate);

        fileSave.renameTo(newFileSave);
        // From here on savePath names the file itself, and uploadAudio reads that path.
        savePath = savePath + fileName_migrate;
        saveAudioRequest(fileDescription, fileName_migrate, locationMarkerID);
    }
}
