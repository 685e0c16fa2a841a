/*
 * Receives a marker id through the intent extra "id" and keeps it in a static field. clocc hands
 * that id, as a string, to FragmentHome.reposJnMarker and closes the screen. The static activity
 * and context are cleared in onDestroy, but only when they still refer to this instance.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

public class RepositioningMarkerMask extends AppCompatActivity {
    public static  Activity activity;
    Button editmarker, deletemarker,enableJnBtn,disableJnBtn,perDisableJnBtn;
    TextView locationTxt,jnTypeTxt,jnRemarksTxt,jnRoutesTxt;
    Button viewconnections, repositionJn,fibreTrackingBtn;
    static String title;
    static Context context;
    static long id;
    static String orgName="";
    public static int orgId;
    double longitude;
    double latitude;
    String[] markerData;
    String junctionType="0";
    String junctionStatusType="0";
    TextView markertitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repositioning_marker_mask);
        activity=this;
        context = this;

        // The intent must carry extras, and "id" must be a String holding a long; Long.parseLong
        // throws for anything else.
        Bundle b = getIntent().getExtras();
        if (b.containsKey("id")) {
            id = Long.parseLong(b.getString("id"));


        }
        try {
            // Blocks the calling thread for one second before onCreate returns.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onDestroy() {
        if (activity == this) {
            activity = null;
        }
        if (context == this) {
            context = null;
        }
        super.onDestroy();
    }

    /**
     * Uses the static id, so the value comes from the most recently created instance.
     */
    public void clocc(View view) {
        FragmentHome.reposJnMarker("" + id);
        Log.e("Clicked id", "Dummy-->" + id);
        finish();
    }
}
