/*
 * Lets the user create or edit a map marker of type 16 that carries an image, with a name, a
 * description and a route. onCreateView builds the form and, outside edit mode, loads the routes
 * currently on the map into the spinner; in edit mode populateDataForEdit fills the form and loads
 * the routes instead. Save sends SetLocationMarker or UpdateLocationMarker. On a create, the local
 * image is renamed with the returned marker id, registered through SetFolderData and then posted
 * as multipart in UploadFileToServer, and on success the marker is added to the map. Nearly all
 * state lives in static fields set per view, so the static helpers, the background task and the
 * dialog callbacks read the values of the latest view.
 */
package com.meldebex.mobile.gps.pipenetwork.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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
import com.meldebex.mobile.gps.pipenetwork.ViewImageActivity;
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

public class FragmentAddImageMarker extends Fragment {
    /**
     * Kept static so static helpers, the upload task and dialog callbacks can finish the host
     * screen; reassigned on every onCreateView.
     */
    static Activity activity;
    static EditText imageName, description;
    Button saveBtn, cancel;
    static Spinner imageRouteSelector;
    /**
     * Set true by the first route reply that is neither "0" nor empty, and not reset anywhere in
     * this class; until then spinner selections leave selectedRouteId unchanged.
     */
    static boolean loadedRoutes;
    /**
     * savePath starts as the image directory and has the renamed file name appended in
     * setFileName; saveResponse keeps the '#'-separated marker reply for use after the upload
     * finishes.
     */
    static String savePath, saveResponse;
    /**
     * selectedRouteId goes out with the marker save; routeIdEdit is the edited marker's route,
     * used to preselect it once that route's reply arrives.
     */
    static String selectedRouteId, routeIdEdit;
    static ArrayAdapter<String> spinnerArrayAdapterCables;
    static long totalSize;
    /**
     * A static initializer runs once, when the class is initialized, so a later change to
     * MainActivity.ip does not reach this URL.
     */
    static String FILE_UPLOAD_URL = MainActivity.ip + "UploadFolderImage";
    static Bitmap bitmap;                     // image that needs to be uploaded.
    static List<String> routeIdList, routeNameList;    // route ids and names shown in the route spinner.
    static ArrayAdapter<String> spinnerArrayAdapter;
    /**
     * The comma-separated route ids last passed to requestRoutes.
     */
    public static String checkedRouteIds;
    /**
     * Filled by populateDataForEdit and sent unchanged with UpdateLocationMarker, so an edit keeps
     * the marker at its position.
     */
    static Double lat_edit, lng_edit;
    /**
     * The same object as activity; used for toasts, resources and dialogs from static code.
     */
    static Context context;

    public static FragmentAddImageMarker newInstance(String param1, String param2) {
        FragmentAddImageMarker fragment = new FragmentAddImageMarker();

        return fragment;
    }

    public FragmentAddImageMarker() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // These statics are reset on each new view; selectedRouteId, routeIdEdit and loadedRoutes
        // are not reset here.
        activity = getActivity();
        context = getActivity();
        saveResponse = "";
        bitmap = null;
        // Base directory only; setFileName later appends the final file name before the upload
        // reads this path.
        savePath = FragmentHome.dirImage.getAbsolutePath();
        routeIdList = new ArrayList<>();
        routeNameList = new ArrayList<>();

        View rootView = inflater.inflate(R.layout.fragment_add_drawing_marker, container, false);

        imageName = (EditText) rootView.findViewById(R.id.drawing_name);

        description = (EditText) rootView.findViewById(R.id.drawingdescription);
        EditTextFilter editTextFilter = new EditTextFilter();
        // The description gets the filters that EditTextFilter builds for a limit of 400.
        description.setFilters(editTextFilter.setCharFilter(400));

        imageRouteSelector = (Spinner) rootView.findViewById(R.id.drawingroutespinner);
        imageRouteSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Spinner positions match routeIdList indexes because requestRoutes adds to both
                // lists together; the guard skips selections reported before any route has loaded.
                if (routeIdList.size() > 0 && loadedRoutes) {
                    selectedRouteId = routeIdList.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        saveBtn = (Button) rootView.findViewById(R.id.savedrawing);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRequest();
            }
        });

        cancel = (Button) rootView.findViewById(R.id.canceldrawing);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        // The adapter must exist before requestRoutes, because each route reply calls
        // notifyDataSetChanged on it. In edit mode the routes are requested later, from
        // populateDataForEdit.
        initRouteSpinner(routeNameList);
        if (!AddMarkerActivity.isEditMode)
            requestRoutes(MainActivity.routeids_currently_in_map);


        return rootView;
    }

    private void saveRequest() {
        String descriptionText = description.getText().toString();
        String drawingName = imageName.getText().toString();
        if (isDataValid(drawingName)) {
            // Name and description are URI-encoded so characters such as '&', '#' or '=' cannot
            // break the query string.
            drawingName = Uri.encode(drawingName);
            descriptionText = Uri.encode(descriptionText);
            MainActivity.loadingPopup.showLoadingPopUp(getActivity());
            String urlJsonObj = "";
            // A create sends the position chosen in AddMarkerActivity; an update also sends the
            // marker id and reuses the stored edit coordinates.
            if (!AddMarkerActivity.isEditMode) {
                urlJsonObj = "SetLocationMarker?orgId=" + MainActivity.orgId + "&locationMarkerName=" + drawingName + "&locationMarkerDes=" + descriptionText + "&routeId=" + selectedRouteId + "&locationMarkerType=16" + "&x=" + AddMarkerActivity.latitude + "&y=" + AddMarkerActivity.longitude + "&loginId=" + Uri.encode(LoginActivity.userName);
            } else {
                urlJsonObj = "UpdateLocationMarker?orgId=" + MainActivity.orgId + "&locationMarkerId=" + AddMarkerActivity.incidentId + "&locationMarkerName=" + drawingName + "&locationMarkerDes=" + descriptionText + "&routeId=" + selectedRouteId + "&locationMarkerType=16" + "&x=" + lat_edit + "&y=" + lng_edit + "&loginId=" + Uri.encode(LoginActivity.userName);

            }

            // The name and description are already encoded. Spaces elsewhere are escaped here.
            String url = (MainActivity.ip + urlJsonObj).replaceAll(" ", "%20");
            Log.d("api_req", url);

            StringRequest postRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            MainActivity.loadingPopup.dismissLoadingPopup();
                            Log.d("ResultInSaveRequest", response.toString());
                            // The popup is already dismissed here, and saveImageMarkerResponse
                            // dismisses it again.
                            saveImageMarkerResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            MainActivity.loadingPopup.dismissLoadingPopup();
                            VolleyLog.d("Result", "Error: " + error.getMessage());
                            // On a network or server error only a toast is shown, and the form
                            // stays open for another try.
                            Toast.makeText(context, context.getResources().getString(R.string.unable_to_save), Toast.LENGTH_SHORT).show();
                        }
                    }
            );

            AppController.getInstance().addToRequestQueue(postRequest, "api_req");
        }
    }


    private boolean isDataValid(String drawingName) {
        // Only an empty name is rejected; a name made of spaces passes and is later sent as %20
        // characters.
        if (drawingName.isEmpty()) {
            imageName.setError(context.getResources().getString(R.string.required));
            return false;
        }
        return true;
    }

    /**
     * A reply of exactly "0" (matches tests the whole string) or an empty reply is a failure.
     * Otherwise the reply is split on '#': field 0 is taken as the marker id and field 3 as the
     * file name for SetFolderData. An edit has no new file, so it only refreshes the map marker
     * and closes the screen, while the map update still waits on its 400 ms delay.
     */
    public void saveImageMarkerResponse(String result) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (result.matches("0") || result.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_save), Toast.LENGTH_SHORT).show();
            return;
        }
        saveResponse = result;
        String splitedValues[] = result.split("#");
        AddMarkerActivity.checkIfThisWasMigration();
        if (!AddMarkerActivity.isEditMode) {
            setFileName(AddMarkerActivity.fileUniqueName, splitedValues[0], splitedValues[3]);
        } else {
            addImageToMap(result);
            activity.finish();
            // no need to upload the image file again when only editing.
        }
    }

    /**
     * Runs after 400 ms on the looper of the calling thread, so it must be called from a thread
     * with a Looper; both callers run on the main thread. An edit with the map visible replaces
     * the marker in place and, unless the edit came from the info button, also closes
     * ViewImageActivity. An edit without a visible map does nothing. Any create adds the marker
     * from the server reply.
     */
    private static void addImageToMap(final String result) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AddMarkerActivity.isMapVisible && AddMarkerActivity.isEditMode) {
                    FragmentHome.updateImageMarker(AddMarkerActivity.markermapstring, result, true);
                    // since this was edit , so after adding the marker back to map, close activity.
                    if (!AddMarkerActivity.isFromInfoButton)
                        ViewImageActivity.activity.finish();
                } else if (!AddMarkerActivity.isMapVisible && AddMarkerActivity.isEditMode) {

                } else {
                    FragmentHome.addImageMarkerResponse(result);
                }
            }
        }, 400);
    }


    /**
     * Reads a '#'-separated marker record: field 1 is the route id, 2 the name, 3 the description,
     * 4 and 5 the coordinates. The marker's route becomes the selected route before any route
     * reply arrives, so a save made right away still sends it.
     */
    public static void populateDataForEdit(String result) {

        String splitedValues[] = result.split("#");
        String name;
        String des;
        if (splitedValues.length > 3) {
            name = splitedValues[2];
            des = splitedValues[3];
            lat_edit = Double.parseDouble(splitedValues[4]);
            lng_edit = Double.parseDouble(splitedValues[5]);
            routeIdEdit = splitedValues[1];
            selectedRouteId = routeIdEdit;
            String route_ids_to_fetch = routeIdEdit;
            // With routes on the map, all of them are fetched plus the marker's own route if it is
            // missing; for example map "3,7" and route "9" give "3,7,9". With no routes on the map
            // only "9" is fetched.
            if (!MainActivity.routeids_currently_in_map.isEmpty()) {
                route_ids_to_fetch = MainActivity.routeids_currently_in_map;
                String routes_currently_in_map[] = MainActivity.routeids_currently_in_map.split(",");
                if (!Arrays.asList(routes_currently_in_map).contains(selectedRouteId)) {
                    route_ids_to_fetch += "," + selectedRouteId;
                }
            }

            requestRoutes(route_ids_to_fetch);
            imageName.setText(name);
            description.setText(des);
        }
    }

    /**
     * Sends one GetOneRoute request per id, and each reply appends one route to the spinner.
     * Replies can arrive in any order, so the spinner order follows arrival order, not the order
     * of the ids. Both lists are cleared first, so a second call replaces the earlier routes.
     */
    private static void requestRoutes(String fromproperties) {
        routeIdList.clear();
        routeNameList.clear();
        checkedRouteIds = fromproperties;
        if (checkedRouteIds != null) {
            String[] separatedRouteIds = checkedRouteIds.split(",");
            for (int i = 0; i < separatedRouteIds.length; i++) {
                // String.split drops trailing empty strings and this check skips inner ones, so
                // "3,,7," sends requests for 3 and 7 only.
                if (separatedRouteIds[i].length() > 0) {
                    // The popup is shown only when the last piece is non-empty, while every reply,
                    // success or error, dismisses it, so it closes at the first reply.
                    if (i == separatedRouteIds.length - 1) {
                        MainActivity.loadingPopup.showLoadingPopUp(activity);

                    }
                    String urlJsonObj = "GetOneRoute?orgId=" + MainActivity.orgId + "&routeId=" + separatedRouteIds[i];
                    String url = (MainActivity.ip + urlJsonObj).replaceAll(" ", "%20");
                    Log.d("Routeidapi_req", url);
                    StringRequest postRequest = new StringRequest(Request.Method.GET, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    MainActivity.loadingPopup.dismissLoadingPopup();
                                    Log.d("ResultAtRequestRoute", response.toString());
                                    if (response.matches("0") || response.isEmpty()) {
                                        Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
                                        return;
                                    } else {
                                        loadedRoutes = true;
                                        String splitedValues[] = response.split("#");
                                        // Field 0 is the route id and field 3 the display name;
                                        // adding both in one step keeps the two lists
                                        // index-aligned for the spinner listener.
                                        routeIdList.add(splitedValues[0]);
                                        routeNameList.add(splitedValues[3]);
                                        spinnerArrayAdapter.notifyDataSetChanged();
                                        // The marker's route is selected as soon as its reply
                                        // arrives, whatever its position in the list.
                                        if (AddMarkerActivity.isEditMode) {
                                            if (routeIdList.contains(routeIdEdit)) {
                                                imageRouteSelector.setSelection(routeIdList.indexOf(routeIdEdit));
                                                selectedRouteId = routeIdEdit;
                                            }
                                        }
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    MainActivity.loadingPopup.dismissLoadingPopup();
                                    VolleyLog.d("Result", "Error: " + error.getMessage());
                                }
                            }
                    );

                    AppController.getInstance().addToRequestQueue(postRequest, "api_req");

                }
            }
        }
    }

    /**
     * The adapter wraps the given list itself rather than a copy, so the names appended later show
     * up after notifyDataSetChanged.
     */
    private void initRouteSpinner(List<String> routenamelist) {
        spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, routenamelist);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        imageRouteSelector.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    private void saveImageRequest(String fileName, String fileUniqueName, String markerId) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String urlJsonObj = "";
        // Registers the renamed file against the marker, with the size in KB taken from
        // setFileName.
        urlJsonObj = "SetFolderData?orgId=" + MainActivity.orgId + "&fileType=3&fileName=" + Uri.encode(fileName) + "&locationMarkerId=" + markerId + "&fileUniqueName=" + fileUniqueName + "&loginId=" + Uri.encode(LoginActivity.userName) + "&fileSize=" + AddMarkerActivity.fileSize;

        String url = (MainActivity.ip + urlJsonObj).replaceAll(" ", "%20");
        Log.d("api_req", url);
        StringRequest postRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Result", response.toString());
                        // A success reply and a failure both go to drawingSaveResponse; an error
                        // is passed as "" so it takes the failure path.
                        drawingSaveResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        drawingSaveResponse("");
                        VolleyLog.d("Result", "Error: " + error.getMessage());
                    }
                }
        );

        // With a maximum retry count of -1 Volley makes no retry attempt, so a failed call is
        // never sent a second time.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
        AppController.getInstance().addToRequestQueue(postRequest, "api_req");

    }


    /*
     *     response after saving the file information. after getting a successful response
     *     from server, the file gets uploaded to server.
     */
    public void drawingSaveResponse(String result) {
        // The popup opened in saveImageRequest is closed first. A failure shows a dialog whose OK
        // closes the screen, leaving the saved marker without a file.
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (result.matches("0") || result.isEmpty()) {
            showError(context.getResources().getString(R.string.error), context.getResources().getString(R.string.unable_to_save));
            return;
        }
        try {
            // The upload runs in an AsyncTask because uploadImage blocks on the network, which
            // Android does not allow on the main thread.
            new FragmentAddImageMarker.UploadFileToServer().execute();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        }

    /**
     * Blocking multipart POST of the file at savePath, so setFileName must have run first. Any
     * caught exception leaves the result null. BasicResponseHandler throws for a status of 300 or
     * above, so such replies also yield null.
     */
    public static String uploadImage() {
        String responseBody = null;

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(FILE_UPLOAD_URL);
        try {
            StringBody commentString = new StringBody("Sample First Comment");
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            File file = new File(savePath);
            // The file part is named "my_file"; the other parts carry a fixed comment, the
            // organisation id, the login name and the current device position.
            entityBuilder.addPart("my_file", new FileBody(file));
            entityBuilder.addPart("fileup1", commentString);
            entityBuilder.addPart("orgId", new StringBody(String.valueOf(LoginActivity.orgId)));
            entityBuilder.addPart("loginId", new StringBody(LoginActivity.userName));
            // Latitude and longitude are sent as one "lat,lng" text part.
            entityBuilder.addPart("gps", new StringBody(MainActivity.latitude + "," + MainActivity.longitude));
            httppost.setEntity(entityBuilder.build());

            System.out.println("Requesting : " + httppost.getRequestLine());
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            responseBody = httpclient.execute(httppost, responseHandler);
            System.out.println("responseBody : " + responseBody);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection manager is shut down on every path, including failures.
            httpclient.getConnectionManager().shutdown();

        }

        return responseBody;
    }

    /**
     * Only onPostExecute decides the outcome. A null result or one of length 0 or 1, such as "0",
     * is treated as a failed upload: the saved marker is deleted through saveResponse and an error
     * dialog closes the screen.
     */
    private static class UploadFileToServer extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            MainActivity.loadingPopup.showLoadingPopUp(activity);
            Log.d(" UploadGpsData", "onPreRequest");
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected String doInBackground(Void... params) {
            return uploadImage();
        }

        @Override
        protected void onPostExecute(String result) {
            MainActivity.loadingPopup.dismissLoadingPopup();
            if (result == null) {
                AddMarkerActivity.deleteSavedMarkerforFailedUpload(saveResponse);
                showError("Error", "Error Uploading file");
                return;
            }
            // The upload reply is used only for this length check; the marker put on the map comes
            // from the earlier save reply in saveResponse.
            if (result.length() > 1) {
                addImageToMap(saveResponse);
                // Called only after a successful upload.
                FragmentHome.fileSizeRemaining();
            } else {
                AddMarkerActivity.deleteSavedMarkerforFailedUpload(saveResponse);
                showError("Error", "Error Uploading file");
                return;
            }
            activity.finish();
            super.onPostExecute(result);
        }
    }

    /**
     * Replaces the token "renamehere" in the stored unique name with the marker id, for example
     * "photo_renamehere.jpg" and id "42" give "photo_42.jpg". It renames the file on disk, records
     * its size and registers it on the server. Without the image directory the rename and size are
     * skipped, while the path and SetFolderData call still use the new name.
     */
    private void setFileName(String uniqName, String markerId, String name) {
        String newName = uniqName.replace("renamehere", markerId);
        File direct, to, from;
        direct = FragmentHome.dirImage;
        if (direct.exists()) {
            from = new File(direct + File.separator, uniqName);
            to = new File(direct + File.separator, newName);
            if (from.exists())
                from.renameTo(to);
            // If the rename failed while a file with the target name already exists, the source is
            // deleted so only the target file is left.
            if (to.exists() && from.exists())
                from.delete();
            // The size is in kilobytes as a decimal string, for example 2048 bytes give "2.0"; a
            // missing file gives "0.0".
            double kb = (double) to.length() / 1024.0;
            AddMarkerActivity.fileSize = String.valueOf(kb);
        }
        // savePath now points at the renamed file that uploadImage will read.
        savePath += File.separator + newName;
        AddMarkerActivity.fileUniqueName = newName;
        saveImageRequest(name, newName, markerId);
    }

    /**
     * A dialog that cannot be dismissed by tapping outside or by back; its OK button closes the
     * host screen.
     */
    private static void showError(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setTitle(title)
                .setCancelable(false)

                .setPositiveButton(context.getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                activity.finish();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Unlike showError, OK only closes the dialog and the screen stays open; it reads resources
     * through the fragment, so the fragment must still be attached.
     */
    private void showAlert(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setTitle(title)
                .setCancelable(false)

                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

}
