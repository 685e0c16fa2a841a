/*
 * Shows the details of one route passed in through the launching intent and offers buttons to edit
 * it, measure it, view its cables, track fibre, reopen it on the map in edit mode, or delete it.
 * Deletion takes two server round trips through RequestData. requestDetailsOfDeletingRoute asks
 * how much depends on the route, and detailsOfDeletingRouteResponse turns the counts into a
 * confirmation dialog. Confirming calls deleteRoute, and routeDeletedResponse then clears the
 * cache and the map marker. The response handlers are static and read the static activity,
 * context, id, title, orgId and orgName fields set in onCreate, so they act on the most recently
 * created instance.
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

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

public class ViewInfoMarker extends AppCompatActivity {

    /**
     * Static so the static dialog and response methods can show toasts and finish the screen;
     * overwritten by every onCreate.
     */
    static Activity activity;
    static Context context;
    TextView infoTitle,remarksTxt,distanceTxt,cablesTxt,routeCodeTxt;
    static String title="Title";
    String[] markerData;
    /**
     * Static route and organisation ids. A launch whose extras lack a key keeps the value left by
     * an earlier launch.
     */
    static int id,orgId;
    Button measureBtn,editRouteMapBtn,deleteRoute,editRoute,viewCables,fibreTrackingBtn;
    double latitude,longitude;
    static String orgName="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_info_marker);
        activity=this;
        context=this;
        Bundle b = getIntent().getExtras();
        if (b.containsKey("title")) {
            title = b.getString("title");
        }
        if (b.containsKey("description")) {
            markerData = b.getStringArray("description");
        }
        if (b.containsKey("id")) {
            // The id arrives as a String extra and is parsed here, so a non-numeric value throws
            // NumberFormatException.
            id = Integer.parseInt(b.getString("id"));
        }
        if (b.containsKey("orgId")) {
            orgId = b.getInt("orgId");
        }
        if (b.containsKey("orgName")) {
            orgName = b.getString("orgName");
        }
        // getSupportActionBar() returns null when the theme has no action bar; the catch lets the
        // screen still open without the title and up icon.
        try {
            getSupportActionBar().setTitle(getResources().getString(R.string.route));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.orphanroutes);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        deleteRoute=(Button)findViewById(R.id.deletelocationbtn);
        deleteRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only users whose LoginActivity.userType is 1 or lower may delete; everyone else
                // gets the access-denied toast. The same gate guards edit and edit-on-map.
                if(LoginActivity.userType<=1){
                    requestDetailsOfDeletingRoute(id);
                }else{
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });
        editRoute=(Button)findViewById(R.id.editroutebtn);
        editRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LoginActivity.userType<=1){
                    // Opens SavePathActivity in edit mode for this route and hands over the whole
                    // marker description array.
                    Intent intent=new Intent(context,SavePathActivity.class);
                    intent.putExtra("isEditMode",true);
                    intent.putExtra("routeEditMode",false);
                    intent.putExtra("routeIdEdit",id);
                    intent.putExtra("isMapVisible",true);
                    intent.putExtra("markerDescription",markerData);
                    context.startActivity(intent);
                }else{
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });
        viewCables=(Button)findViewById(R.id.resolvebtn);
        viewCables.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewCablesPressed(id,title);
            }
        });
        infoTitle=(TextView)findViewById(R.id.location_marker_titletxt);
        infoTitle.setText(title);
        routeCodeTxt=(TextView)findViewById(R.id.loc_nametxt);
        // The description array must hold at least six entries: index 2 is the route code, 3 the
        // remarks, 4 the distance in km and 5 the cables text.
        routeCodeTxt.setText(markerData[2]);
        remarksTxt=(TextView)findViewById(R.id.loc_descriptionstxt);
        remarksTxt.setText(markerData[3]);
        distanceTxt=(TextView)findViewById(R.id.infodistancetxt);
        distanceTxt.setText(markerData[4]+" Km");
        cablesTxt=(TextView)findViewById(R.id.infocablestxt);
        cablesTxt.setText(markerData[5]);
        measureBtn=(Button)findViewById(R.id.measurebtn);
        measureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context,MeasureActivity.class);
                intent.putExtra("routeId",id);
                startActivity(intent);
            }
        });
        editRouteMapBtn=(Button)findViewById(R.id.editroutemapbtn);
        editRouteMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LoginActivity.userType<=1){
                    Intent intent=new Intent(context,MainActivity.class);
                    // The runnable fires 400 ms after the click, after the startActivity call
                    // below has already been issued. It then calls
                    // MainActivity.viewRouteInEditMode and closes this screen.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            MainActivity.viewRouteInEditMode(String.valueOf(id),orgId,orgName);
                            supportInvalidateOptionsMenu();
                            finish();
                        }
                    }, 400);
                    startActivity(intent);
                }else{
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });
        fibreTrackingBtn = (Button) findViewById(R.id.fibre_tracking_btn);
        fibreTrackingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context, FibreTrackingActivity.class);
                intent.putExtra("routeId",id);
                intent.putExtra("title",title);
                context.startActivity(intent);
            }
        });
    }//oncreate

    /**
     * The long id is narrowed to int before deleteRoute, so ids beyond int range would wrap.
     */
    public static void confirmDeleteBox(final long id, String message){
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.confirm_delete))
                .setMessage(message)
                .setIcon(R.drawable.ic_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteRoute((int) id);
                    }})
                .setNegativeButton(android.R.string.no, null).show();
    }

    private static void deleteRoute( int routeId){

        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // Uses MainActivity.orgId rather than this screen's orgId extra. The login name and route
        // title go through Uri.encode so that '&' or '=' in them cannot split the query.
        String url = MainActivity.ip +"RemoveRoutes?orgId="+MainActivity.orgId+"&routeId="+routeId+"&loginId="+Uri.encode(LoginActivity.userName)+"&routeName="+Uri.encode(title);

        // Replace Spaces with %20 -- for encoding url
        url = url.replaceAll(" ","%20");
        Log.d("api_req",url);
        // The "deleteRouteFromMap" tag tells RequestData which handler the reply is meant for.
        new RequestData(context).execute(url,"send","deleteRouteFromMap");

    }

    public static void routeDeletedResponse(String result) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        // matches("0") is a whole-string regex match, so only a body of exactly "0" counts as
        // failure, along with an empty body.
        if (result.matches("0") || result.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_LONG).show();
            // On success the cached route data is dropped and the home map marker is relabelled
            // "Deleted" before this screen closes.
            MainActivity.deleteCacheForRoute(id);
            FragmentHome.updateInfoMarker(id+"", "Deleted", "", "",true);
            activity.finish();
        }
    }

    /**
     * Forwards the route id, title and organisation to ViewCablesUnderRoute.
     */
    private void viewCablesPressed( int routeId,String routeTitle){
        Intent intent=new Intent(context,ViewCablesUnderRoute.class);
        intent.putExtra("routeId",routeId);
        intent.putExtra("title",routeTitle);
        intent.putExtra("orgId",orgId);
        intent.putExtra("orgName",orgName);
        intent.putExtra("isMapVisible",true);
        context.startActivity(intent);
    }

    private static void requestDetailsOfDeletingRoute( int routeId){

        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // Only asks the server how much depends on the route; nothing is deleted until the user
        // confirms the dialog built from the reply.
        String url = MainActivity.ip +"GetRouteLoad?orgId="+MainActivity.orgId+"&routeId="+routeId;

        // Replace Spaces with %20 -- for encoding url
        url = url.replaceAll(" ","%20");
        Log.d("api_req",url);
        // Tagged "routeDetailsForDeletionFromMap" so the reply reaches
        // detailsOfDeletingRouteResponse.
        new RequestData(context).execute(url,"send","routeDetailsForDeletionFromMap");

    }

    public static void detailsOfDeletingRouteResponse(String result) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        // "0" means the server refused and an empty body means no connection, so each gets its own
        // toast.
        if (result.matches("0") || result.isEmpty()) {
            if (result.matches("0")) {
                Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_connect_to_server), Toast.LENGTH_SHORT).show();
            }
        }else {

            try {
                // Response format: cableCount#markerCount#incidentCount#routeId#routeName
                String[] stringArray = result.split("#");
                // The confirmation uses the route id from the reply, not the static id.
                int cableCount = Integer.parseInt(stringArray[0]);
                int markerCount = Integer.parseInt(stringArray[1]);
                int incidentCount = Integer.parseInt(stringArray[2]);
                int routeId = Integer.parseInt(stringArray[3]);
                String routeName = stringArray[4];
                String cablesString = " " + context.getResources().getString(R.string.cable) + ", ";
                String markersString = " " + context.getResources().getString(R.string.location_marker_and) + " ";
                String incidentsString = " " + context.getResources().getString(R.string.incident) + ".";


                // Only counts above 1 switch to the plural strings, so zero keeps the singular
                // form. For "3#1#0#42#North": cables become plural, and the marker and incident
                // strings stay singular. The message then reads "3 cables, 1 location marker and 0
                // incident."
                if (cableCount > 1) {
                    cablesString = " " + context.getResources().getString(R.string.cables) + ", ";
                }
                if (markerCount > 1) {
                    markersString = " " + context.getResources().getString(R.string.location_markers_and) + " ";
                }
                if (incidentCount > 1) {
                    incidentsString = " " + context.getResources().getString(R.string.incidents) + ".";
                }
                confirmDeleteBox(routeId, context.getResources().getString(R.string.do_you_really_want_to_delete_route) + " : " + routeName + "?\n" + context.getResources().getString(R.string.this_will_also_delete) + " " + cableCount + cablesString + markerCount + markersString + incidentCount + incidentsString);
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                Log.e("ViewInfoMarker", e.toString());
            }
        }

    }
}
