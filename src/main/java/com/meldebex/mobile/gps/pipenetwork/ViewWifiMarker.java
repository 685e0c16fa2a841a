/*
 * Shows one WiFi hotspot marker whose fields arrive in the intent, and offers edit, delete and
 * reposition actions to users with LoginActivity.userType at most 1. Edit opens AddMarkerActivity
 * in edit mode. Reposition hands the marker string to FragmentHome and closes. Delete asks for
 * confirmation, sends a RemoveWifiMarker GET with Volley, and on success tells FragmentHome
 * through updateWifiMarker and closes. markerData must hold at least eight entries: index 2 is
 * shown as the range, 3 as the description and 4 as the route.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

public class ViewWifiMarker extends AppCompatActivity {

    /**
     * These static fields are shared by all instances. Each onCreate overwrites them, and the
     * button listeners and delete request read them.
     */
    public static Activity activity;
    static Context context;
    static long id;
    static String title;
    static String[] markerData;
    double latitude, longitude;

    TextView markertitle, wifiDes, wifiRange, wifiRoute;
    Button editWifi, deleteWifi, repositionWifi;

    String markermapstring;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_wifi_marker);

        activity = this;
        context = this;

        // getExtras() is assumed non-null. Because title, markerData and id are static, a missing
        // key keeps the value from an earlier instance rather than a default.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("title")){
            title = extras.getString("title");
        }
        if (extras.containsKey("description")){
            markerData = extras.getStringArray("description");
        }
        if (extras.containsKey("id")){
            // The id arrives as a string extra and is parsed to long; a non-numeric value throws
            // here.
            id = Long.parseLong(extras.getString("id"));
        }
        if (extras.containsKey("latitude")){
            latitude = extras.getDouble("latitude");
        }
        if (extras.containsKey("longitude")){
            longitude = extras.getDouble("longitude");
        }
        if (extras.containsKey("markermapstring")){
            markermapstring = extras.getString("markermapstring");
        }

        try {
            this.getSupportActionBar().setTitle(getResources().getString(R.string.wifi_hotspot));
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
            this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.wifimarkerwhite);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        markertitle = (TextView) findViewById(R.id.wifi_marker_titletxt);
        markertitle.setText(title);
        wifiRange = (TextView) findViewById(R.id.wifi_disttxt);
        // The range is shown with a metre suffix, e.g. "50" becomes "50m".
        wifiRange.setText(markerData[2]+"m");

        wifiRoute = (TextView) findViewById(R.id.wifi_routetxt);
        wifiRoute.setText(markerData[4]);
        wifiDes = (TextView) findViewById(R.id.wifi_descriptionstxt);
        wifiDes.setText(markerData[3]);

        editWifi = (Button) findViewById(R.id.editwifibtn);
        editWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three actions shows access_denied instead when userType is above 1.
                if (LoginActivity.userType<=1) {
                    Intent intent = new Intent(ViewWifiMarker.this,AddMarkerActivity.class);
                    intent.putExtra("isEditMode",true);
                    intent.putExtra("markertype",10);
                    // The static long id is narrowed to int for the edit screen.
                    intent.putExtra("incidentId",(int)id);
                    intent.putExtra("isMapVisible", true);
                    intent.putExtra("markermapstring",markermapstring);
                    startActivity(intent);
                }else{
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });

        deleteWifi = (Button) findViewById(R.id.deletewifibtn);
        deleteWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginActivity.userType<=1) {
                    confirmDeleteBox(id);
                }else{
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });

        repositionWifi = (Button) findViewById(R.id.repos_wifi_btn);
        repositionWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginActivity.userType<=1) {
                    // Rejoins the first eight fields with '#', e.g. {a,b,c,d,e,f,g,h} gives
                    // "a#b#c#d#e#f#g#h". Any entries after index 7 are dropped.
                    String markerString = markerData[0] + "#" + markerData[1] + "#" +
                            markerData[2] + "#" + markerData[3] + "#" + markerData[4] + "#" +
                            markerData[5] + "#" + markerData[6] + "#" + markerData[7];
                    FragmentHome.reposWifiMarker(markerString);
                    finish();
                }else{
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void confirmDeleteBox(final long id){
        // Only the Yes button acts. No has a null listener and just closes the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(context.getResources().getString(R.string.confirm_delete));
            alertDialogBuilder.setMessage(context.getResources().getString(R.string.confirm_delete_des));
            alertDialogBuilder.setIcon(R.drawable.ic_delete);
            alertDialogBuilder.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {
                    //delete marker by passing id
                    deleteItem(id);
                }
            });
            alertDialogBuilder.setNegativeButton(android.R.string.no,null).show();
    }

    //-------------delete area--------------
    private void deleteItem(long id) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // The login name and the static title are encoded with Uri.encode. The space replacement
        // below then only affects the other values.
        String params = "RemoveWifiMarker?orgId="+MainActivity.orgId+
                "&wifiId="+id+"&loginId="+Uri.encode(LoginActivity.userName)+"&wifiName="+Uri.encode(title);
        String api = MainActivity.ip+params;
        api=api.replaceAll(" ","%20");
        Log.d("api_req",api);

        // Volley's string request object
        StringRequest req = new StringRequest(Request.Method.GET, api,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Result", response.toString());
                        deleteWifiResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the popup is closed and a failure toast shown, and the screen
                // stays open so the user can try again.
                VolleyLog.d("Result", "Error: " + error.getMessage());
                MainActivity.loadingPopup.dismissLoadingPopup();
                Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
            }
        });

        AppController.getInstance().addToRequestQueue(req, "api_req");
    }

    public void deleteWifiResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        // Any body other than exactly "0" or empty counts as success.
        if (!response.matches("0")&&!response.isEmpty()) {
            Toast.makeText(context,context.getResources().getString(R.string.success_delete), Toast.LENGTH_LONG).show();
            //delete marker from fragment home
            String markerData = this.markerData[0]+"#"+this.markerData[1]+"#"+
                                this.markerData[2]+"#"+this.markerData[3]+"#"+
                                this.markerData[4]+"#"+this.markerData[5]+"#"+
                                this.markerData[6]+"#"+this.markerData[7];
            // FragmentHome.updateWifiMarker receives the eight-field string with "" and false. The
            // screen is then closed through the static activity reference.
            FragmentHome.updateWifiMarker(markerData,"",false);
            activity.finish();
        }else {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
        }
    }

    //-----------end of delete area-------------------
}
