/*
 * Lets the user create or edit a drawing marker: it loads candidate routes into a spinner, saves
 * the marker on the server and, for a new marker, registers and uploads the saved drawing file.
 * All state is held in static fields so that the public static response handlers can reach the
 * current widgets, lists and activity. A new marker takes this path: saveRequest,
 * saveDrawingMarkerResponse, setFileName, saveDrawingRequest, drawingSaveResponse, then
 * UploadFileToServer. UploadFileToServer runs uploadDrawing off the main thread and, on success,
 * puts the marker on the map and closes the activity. In edit mode populateDataForEdit fills the
 * form and requests the routes, so onCreateView must have run before it.
 */
package com.meldebex.mobile.gps.pipenetwork.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.meldebex.mobile.gps.pipenetwork.AddMarkerActivity;
import com.meldebex.mobile.gps.pipenetwork.EditTextFilter;
import com.meldebex.mobile.gps.pipenetwork.LoginActivity;
import com.meldebex.mobile.gps.pipenetwork.MainActivity;
import com.meldebex.mobile.gps.pipenetwork.R;
import com.meldebex.mobile.gps.pipenetwork.RequestData;
import com.meldebex.mobile.gps.pipenetwork.ViewDrawingActivity;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class FragmentAddDrawingMarker extends Fragment {

    /**
     * These are static so the static handlers can reach them, which means a second instance of
     * this fragment overwrites them.
     */
    static ArrayAdapter<String> spinnerArrayAdapter,spinnerArrayAdapterCables;
    /**
     * routeNameList backs the spinner adapter and routeIdList holds the id at the same index, so a
     * spinner position maps straight to an id; DroutesResponse always appends to both together.
     */
    static List<String> routeNameList;
    static List<String> routeIdList;
    /**
     * This is the route id sent with the marker. It is set by a spinner selection, by
     * populateDataForEdit and, in edit mode, by DroutesResponse.
     */
    static String selectedRouteId;
    static Spinner drawingRouteSelector;
    static EditText drawingName,description;
    Button saveBtn,cancel;
    static Activity activity;
    static Context context;
    /**
     * saveResponse keeps the marker save reply for the map and cleanup steps. savePath starts as a
     * directory prefix and becomes the full file path in setFileName. FILE_UPLOAD_URL is built
     * once, when the class is initialized, so a later change to LoginActivity.ip does not reach
     * it.
     */
    static String saveResponse,savePath,FILE_UPLOAD_URL=LoginActivity.ip+"UploadFolderDrawing",routeIdEdit;
    /**
     * These coordinates are parsed in populateDataForEdit and sent back by an update request.
     */
    static Double lat_edit,lng_edit;
    /**
     * Holds the comma-separated route ids last passed to DrequestRoutes.
     */
    public static String checkedRouteIds;
    static int routeRequestCount = 0;
    static boolean loadedRoutes;


    public FragmentAddDrawingMarker() {
        // Required empty public constructor
    }

    public static FragmentAddDrawingMarker newInstance(String param1, String param2) {
        FragmentAddDrawingMarker fragment = new FragmentAddDrawingMarker();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        activity=getActivity();
        // activity and context are refreshed on every view creation because the static handlers
        // use them for toasts, dialogs and finish.
        context=getActivity();
        saveResponse="";
        // This is the directory prefix that setFileName joins with the saved file name.
        savePath=AddMarkerActivity.fileSavedPath;
        routeIdList = new ArrayList<>();
        routeNameList = new ArrayList<>();

        View view= inflater.inflate(R.layout.fragment_add_drawing_marker, container, false);
        drawingName=(EditText) view.findViewById(R.id.drawing_name);
        description=(EditText) view.findViewById(R.id.drawingdescription);
        EditTextFilter editTextFilter=new EditTextFilter();
        description.setFilters(editTextFilter.setCharFilter(400));
        drawingRouteSelector = (Spinner) view.findViewById(R.id.drawingroutespinner);
        drawingRouteSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes routeIdList because its order matches routeNameList, which
                // backs the adapter.
                selectedRouteId =routeIdList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        saveBtn=(Button)view.findViewById(R.id.savedrawing);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRequest();
            }
        });
        cancel =(Button)view.findViewById(R.id.canceldrawing);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the host activity without saving anything.
                activity.finish();
            }
        });
        // The adapter must exist before any route reply arrives, since DroutesResponse calls
        // notifyDataSetChanged on it.
        initRouteSpinner(routeNameList);
        // In edit mode the routes are requested by populateDataForEdit instead, once the marker's
        // own route is known.
        if(!AddMarkerActivity.isEditMode)
       DrequestRoutes(MainActivity.routeids_currently_in_map);
        return view;
    }

    private void saveRequest()
    {
        // The description is encoded as it is. The name is checked for emptiness in raw form and
        // only then encoded, so a blank name never produces a request.
        String desc=encodeParam(description.getText().toString());
        String name=drawingName.getText().toString();
        if(isDataValid(name)) {
            name=encodeParam(name);
            MainActivity.loadingPopup.showLoadingPopUp(getActivity());
            String url;
            // Both requests send marker type 19. Add mode takes the position from
            // AddMarkerActivity, while edit mode sends the coordinates read by
            // populateDataForEdit.
            if (!AddMarkerActivity.isEditMode)
                url = ("SetLocationMarker?orgId=" + MainActivity.orgId + "&locationMarkerName=" + name + "&locationMarkerDes=" + desc + "&routeId=" + selectedRouteId + "&locationMarkerType=" + 19 + "&x=" + AddMarkerActivity.latitude + "&y=" + AddMarkerActivity.longitude + "&loginId=" + encodeParam(LoginActivity.userName));
            else
                url = ("UpdateLocationMarker?orgId=" + MainActivity.orgId + "&locationMarkerId=" + AddMarkerActivity.incidentId + "&locationMarkerName=" + name + "&locationMarkerDes=" + desc + "&routeId=" + selectedRouteId + "&locationMarkerType=" + 19 +"&x=" + lat_edit + "&y=" + lng_edit + "&loginId=" + encodeParam(LoginActivity.userName));

            // Name, description and login name are already percent-encoded; this only catches
            // spaces in the other values, such as the route id.
            String urllink = (MainActivity.ip + url).replaceAll(" ", "%20");
            Log.d("api_req", urllink);
            // On success the reply goes to saveDrawingMarkerResponse. On a network error a toast
            // is shown and the form stays open.
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    urllink, new Response.Listener < String > () {

                @Override
                public void onResponse(String response) {
                    Log.e("api_req", "Save DraingDAtaResponse==>" + response);
                    MainActivity.loadingPopup.dismissLoadingPopup();
                    saveDrawingMarkerResponse(response);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    MainActivity.loadingPopup.dismissLoadingPopup();
                    Toast.makeText(context,context.getResources().getString(R.string.unable_to_save),Toast.LENGTH_SHORT).show();
                    VolleyLog.d("Result", "Error: " + error.getMessage());
                }
            });
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(strReq, "api_req");
        }


    }

    // Encodes a user-entered value so it cannot break the query string
    private static String encodeParam(String value)
    {
        // URLEncoder writes a space as '+', and this turns it into %20; for example 'a b&c'
        // becomes 'a%20b%26c'. Every Java platform must support UTF-8, so the raw-value fallback
        // is not expected to run.
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Only emptiness is checked, so a name of spaces passes. On failure the error is shown on the
     * name field.
     */
    private boolean isDataValid(String name)
    { boolean isValid=true;
        if (name.isEmpty()) {
            drawingName.setError(context.getResources().getString(R.string.required));
            isValid=false;
        }
        return isValid;

    }

    /**
     * Handles the marker save reply, a '#'-separated record. A body of exactly '0', or an empty
     * body, counts as failure.
     */
    public static void saveDrawingMarkerResponse(String response)
    {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if(response.matches("0")||response.isEmpty())
            Toast.makeText(context,context.getResources().getString(R.string.unable_to_save),Toast.LENGTH_SHORT).show();
        else {
            saveResponse=response;
            // In add mode field 0 is passed on as the id that replaces the file name placeholder
            // and is sent as locationMarkerId. Field 3 is passed as the drawing name.
            String res[] = response.split("#");
            Toast.makeText(context,context.getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
             AddMarkerActivity.checkIfThisWasMigration();
            // Edit mode has no file to upload, so it updates the map and closes at once. Add mode
            // goes on into the rename, register and upload chain.
            if (!AddMarkerActivity.isEditMode)
                setFileName(AddMarkerActivity.fileUniqueName, res[0], res[3]);
            else
            {
                // ViewDrawingActivity is closed as well unless the edit was started from the info
                // button.
                if(!AddMarkerActivity.isFromInfoButton)
                    ViewDrawingActivity.activity.finish();
                addDrawingToMap(response);
                activity.finish();
            }
        }

    }

    /**
     * The Handler binds to the calling thread's looper; both callers run on the main thread (a
     * Volley listener and onPostExecute), so the map change runs there 400 ms later, after finish
     * has been called. A visible map in edit mode updates the existing marker; add mode always
     * adds a marker whether or not the map is visible; edit mode with a hidden map does nothing.
     */
    private static void addDrawingToMap(final String res)
    {  Handler h=new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(AddMarkerActivity.isMapVisible && AddMarkerActivity.isEditMode) {
                    FragmentHome.updateDrawingMarker(AddMarkerActivity.markermapstring, res, true);
                }
                else if(AddMarkerActivity.isMapVisible || !AddMarkerActivity.isEditMode){
                    FragmentHome.addDrawingMarkerResponse(res);
                }

            }
        },400);
    }

    /**
     * Fills the form from a '#'-separated marker record: field 1 is the route id, field 2 the
     * name, field 3 the description, and fields 4 and 5 the coordinates. It writes to the widgets
     * and lists that onCreateView sets up, so that method must have run first.
     */
    public static void populateDataForEdit(String res)
    { String templist[]=res.split("#");
        if(templist.length>3) {
            String name = templist[2];
            String des = templist[3];
            lat_edit = Double.parseDouble(templist[4]);
            lng_edit = Double.parseDouble(templist[5]);
            routeIdEdit=templist[1];
            selectedRouteId=routeIdEdit;
            String checkedRoutes=routeIdEdit;
            // The routes requested are those on the map plus the marker's own route. For example,
            // map routes '3,8' with route 5 give '3,8,5', route 8 gives '3,8', and an empty map
            // gives only the marker's route.
            if(!MainActivity.routeids_currently_in_map.isEmpty())
            {        checkedRoutes=MainActivity.routeids_currently_in_map;
                String[] perSingleRoute = MainActivity.routeids_currently_in_map.split(",");
                if(!Arrays.asList(perSingleRoute).contains(selectedRouteId))
                    checkedRoutes=checkedRoutes+","+selectedRouteId;
            }
            DrequestRoutes(checkedRoutes);
            drawingName.setText(name);
            description.setText(des);
        }
    }

    /**
     * Clears both lists, then sends one GetOneRoute request per non-empty id; each reply arrives
     * on its own, so routes appear one by one. For example, '4,,9' splits into '4', '' and '9';
     * the empty entry is skipped and the popup is shown at the last index. A null argument only
     * clears the lists.
     */
    private static void DrequestRoutes(String checkedRoutes)
    {   routeRequestCount++;
        routeIdList.clear();
        routeNameList.clear();
         checkedRouteIds=checkedRoutes;
        if (checkedRouteIds!=null) {
            String[] perSingleRoute = checkedRouteIds.split(",");
            for (int i = 0; i < perSingleRoute.length; i++) {
                if (perSingleRoute[i].length() > 0) {
                    if(i==perSingleRoute.length-1)
                        MainActivity.loadingPopup.showLoadingPopUp(activity);
                    String path = "GetOneRoute?orgId=" + MainActivity.orgId + "&routeId=" + perSingleRoute[i];
                    String urllink = (MainActivity.ip + path).replaceAll(" ", "%20");
                    Log.d("api_req", urllink);
                    new RequestData(context).execute(urllink, "receive", "populateDrawingMarkerRoutes");

                }


            }
        }
    }

    /**
     * Handles one GetOneRoute reply: field 0 is the id and field 3 the name. Because the adapter
     * wraps routeNameList itself, notifying it is enough for the spinner to show the new entry.
     */
    public static void DroutesResponse(String response)
    {   MainActivity.loadingPopup.dismissLoadingPopup();
        if(response.matches("0")||response.isEmpty())
            Toast.makeText(context,context.getResources().getString(R.string.unable_to_load),Toast.LENGTH_SHORT).show();
        else
        {
            String res[] = response.split("#");
            routeIdList.add(res[0]);
            routeNameList.add(res[3]);
            spinnerArrayAdapter.notifyDataSetChanged();
            // The marker's route is selected as soon as its own reply arrives, whatever order the
            // replies come in.
            if (AddMarkerActivity.isEditMode && routeIdList.contains(routeIdEdit)) {
                drawingRouteSelector.setSelection(routeIdList.indexOf(routeIdEdit));
                selectedRouteId=routeIdEdit;
            }
        }
    }

    private void initRouteSpinner(List<String> postArray) {
        spinnerArrayAdapter = new ArrayAdapter<String>(context,
                R.layout.spinner_item, postArray);
        spinnerArrayAdapter
                .setDropDownViewResource(R.layout.spinner_dropdown);
        drawingRouteSelector.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Registers the renamed file with the server before the upload. The routeId argument is sent
     * as locationMarkerId, fileType is fixed at 2 and fileSize comes from AddMarkerActivity. The
     * loading popup is left up for the upload that follows.
     */
    private static void saveDrawingRequest(String name,String uniquename,String routeId )
    {    MainActivity.loadingPopup.showLoadingPopUp(activity);
        String path = "SetFolderData?orgId="+ MainActivity.orgId+"&fileType="+2+"&fileName="+encodeParam(name)+"&locationMarkerId="+routeId+"&fileUniqueName="+uniquename+"&loginId="+ encodeParam(LoginActivity.userName)+"&fileSize="+AddMarkerActivity.fileSize;
        String urllink = (MainActivity.ip + path).replaceAll(" ", "%20");
        Log.d("api_req", urllink);
        Log.e("api_req", "SaveDrawingDSata" + urllink);
        StringRequest strReq = new StringRequest(Request.Method.GET,
                urllink, new Response.Listener < String > () {

            @Override
            public void onResponse(String response) {
                Log.d("Result", response);

                drawingSaveResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error is passed on as an empty body so that it takes the same failure
                // path as a '0' reply.
                drawingSaveResponse("");
                VolleyLog.d("Result", "Error: " + error.getMessage());
            }
        });

        // No retry is made after a failure, because a retry count of -1 is already exceeded by the
        // first one.
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "api_req");

    }

    /**
     * On success the upload starts and the loading popup stays up while it runs. On failure the
     * error dialog ends the screen.
     */
    public static void drawingSaveResponse(String response)
    {  if(response.matches("0")||response.isEmpty())
        {
            MainActivity.loadingPopup.dismissLoadingPopup();
            showError(context.getResources().getString(R.string.error), context.getResources().getString(R.string.unable_to_save));
        }

        else
        {
            try {
                new UploadFileToServer().execute();
            }  catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Runs uploadDrawing on a background thread and handles its result on the main thread. On
     * failure, saveResponse is passed to deleteSavedMarkerforFailedUpload and the error dialog
     * closes the activity.
     */
    private static class UploadFileToServer extends AsyncTask < Void, Integer, String > {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer...progress) {
        }

        @Override
        protected String doInBackground(Void...params)
        {return uploadDrawing();
        }


        @Override
        protected void onPostExecute(String result) {
            // Null means the request threw, including a non-2xx status, which BasicResponseHandler
            // reports as an exception.
            if(result==null)
            {
                AddMarkerActivity.deleteSavedMarkerforFailedUpload(saveResponse);
                showError("Error", "Error Uploading file" );
            }
            else if (result.length()>1) {
                MainActivity.loadingPopup.dismissLoadingPopup();
                addDrawingToMap(saveResponse);
                FragmentHome.fileSizeRemaining();
                activity.finish();
            }
            else
            {AddMarkerActivity.deleteSavedMarkerforFailedUpload(saveResponse);
                MainActivity.loadingPopup.dismissLoadingPopup();
                showError("Error", "Error Uploading file" );
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Sends the file at savePath as a multipart POST to FILE_UPLOAD_URL. The call blocks, so it
     * must run off the main thread, as UploadFileToServer does. It returns the body of a 2xx
     * reply, or null if any step threw, since each exception is only printed. A new client is made
     * on each call, and its connection manager is shut down in finally on every path.
     */
    public static String uploadDrawing(){
        String  responseBody=null;
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(FILE_UPLOAD_URL);

        try {
            StringBody comment = new StringBody("Sample First Comment");

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            File file = new File(savePath);
            FileBody fileBody = new FileBody(file);
            Log.e("UploadPatth", FILE_UPLOAD_URL + "--FilePath==>" + savePath);

            builder.addPart("my_file", fileBody);
            builder.addPart("fileup1", comment);
            builder.addPart("orgId", new StringBody(String.valueOf(LoginActivity.orgId)));

            builder.addPart("loginId", new StringBody(LoginActivity.userName));
            // The gps part is built as 'latitude,longitude' from MainActivity, not from the marker
            // coordinates.
            builder.addPart("gps", new StringBody(MainActivity.latitude+","+MainActivity.longitude));

            httpPost.setEntity(builder.build());

            System.out.println("Requesting : " + httpPost.getRequestLine());
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            responseBody = httpClient.execute(httpPost, responseHandler);
            System.out.println("responseBody : " + responseBody);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // shut down the connection manager
            httpClient.getConnectionManager().shutdown();
        }
        return responseBody;
    }

    /**
     * Replaces the 'renamehere' placeholder in the file name with the given id, renames the file
     * inside the savePath directory, and makes savePath the full path of the renamed file, which
     * is the path uploadDrawing sends. For example, 'renamehere_x.png' with id '57' becomes
     * '57_x.png'.
     */
    private static void setFileName(String filename,String routeId,String name)
    {String prefix=filename.replace("renamehere",routeId);
        File dir = new File(savePath+filename);
        File to = new File(savePath +prefix);
        dir.renameTo(to);
        savePath=savePath +prefix;
        saveDrawingRequest(name, prefix, routeId);
    }

    /**
     * The dialog cannot be cancelled, and its only button finishes the activity, so every error
     * shown here ends the screen.
     */
    private static void showError(String title, String text) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(text).setTitle(title).setCancelable(
                false).setPositiveButton(context.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finish();

                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

}
