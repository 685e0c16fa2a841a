/*
 * Shows one junction's details from the intent's description array and offers buttons to edit it,
 * delete it, view its connections, reposition it on the home map, and change its active status.
 * The enable, disable and permanent-disable buttons appear only for junction type "0", and which
 * of them are visible depends on the current status. Deletion asks for the login password in a
 * dialog, then sends the request through RequestData; deleteJunctionResponse handles the reply,
 * refreshes the map marker and closes the screen. A status change instead sends a Volley GET
 * through AppController's queue and handles the reply inline. Static activity, context, id, title,
 * orgId and orgName let the static dialog and response methods reach the latest instance.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class ViewJunctionActivity extends AppCompatActivity {

    String[] markerData;
    TextView markertitle, locationTxt, jnTypeTxt, jnRoutesTxt, jnRemarksTxt;
    /**
     * Junction type and status come from the description array as strings; "0" is only the value
     * used before onCreate fills them in.
     */
    String junctionType = "0";
    public static Activity activity;
    static Context context;
    Button deletemarker, editmarker, viewconnections, enableJnBtn, disableJnBtn, perDisableJnBtn,fibreTrackingBtn,
            repositionJn;
    /**
     * Static junction id. A launch without an "id" extra keeps the previous value.
     */
    static long id;
    double latitude, longitude;
    static String title;
    public static int orgId;
    static String orgName = "";
    String junctionStatusType = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_junction);
        activity = this;
        context = this;
        Bundle b = getIntent().getExtras();
        if (b.containsKey("title")) {
            title = b.getString("title");
        }
        if (b.containsKey("description")) {
            markerData = b.getStringArray("description");
        }
        if (b.containsKey("id")) {
            // The id arrives as a String extra and must parse as a long.
            id = Long.parseLong(b.getString("id"));
        }
        if (b.containsKey("latitude")) {
            latitude = b.getDouble("latitude");
        }
        if (b.containsKey("longitude")) {
            longitude = b.getDouble("longitude");
        }
        if (b.containsKey("orgId")) {
            orgId = b.getInt("orgId");
        }
        if (b.containsKey("orgName")) {
            orgName = b.getString("orgName");
        }
        try {
            // A theme without an action bar makes getSupportActionBar() return null; the catch
            // lets the screen still open.
            getSupportActionBar().setTitle(context.getResources().getString(R.string.junction));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.junctiontoppageicon);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        markertitle = (TextView) findViewById(R.id.markertitletxt);
        markertitle.setText(title);
        locationTxt = (TextView) findViewById(R.id.jnlocationtxt);
        // The description array must hold at least eleven entries. Indices 1 to 4 are shown as
        // location, type, routes and remarks, index 9 is the status and index 10 the junction
        // type.
        locationTxt.setText(markerData[1]);
        jnTypeTxt = (TextView) findViewById(R.id.jntypetxt);
        jnTypeTxt.setText(markerData[2]);
        jnRoutesTxt = (TextView) findViewById(R.id.jnroutestxt);
        jnRoutesTxt.setText(markerData[3]);
        jnRemarksTxt = (TextView) findViewById(R.id.jnremarkstxt);
        jnRemarksTxt.setText(markerData[4]);
        junctionStatusType = markerData[9];
        junctionType = markerData[10];

        deletemarker = (Button) findViewById(R.id.deletejunctionbtn);
        deletemarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only LoginActivity.userType 1 or lower may delete, edit, reposition or change
                // status; others get the access-denied toast.
                if (LoginActivity.userType <= 1) {
                    confirmDeleteBox((int) id);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }

            }
        });
        editmarker = (Button) findViewById(R.id.editjunctionbtn);
        editmarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginActivity.userType <= 1) {
                    // Opens AddMarkerActivity in edit mode with markertype 2. The junction id is
                    // sent as an int under the "incidentId" key.
                    Intent intent = new Intent(ViewJunctionActivity.this, AddMarkerActivity.class);
                    intent.putExtra("isEditMode", true);
                    intent.putExtra("markertype", 2);
                    intent.putExtra("incidentId", (int) id);
                    intent.putExtra("isMapVisible", true);
                    intent.putExtra("orgId", orgId);
                    intent.putExtra("orgName", orgName);
                    startActivity(intent);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }

            }
        });
        viewconnections = (Button) findViewById(R.id.viewConnectionsBtn);
        viewconnections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewJunctionActivity.this, DrawingActivity.class);
                // The id is put as a long extra here, so DrawingActivity must read it as a long.
                intent.putExtra("junctionId", id);
                intent.putExtra("title", title);
                intent.putExtra("orgId", orgId);
                intent.putExtra("orgName", orgName);
                startActivity(intent);
            }
        });
        repositionJn=(Button)findViewById(R.id.repos_jn_btn);
        repositionJn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LoginActivity.userType<=1) {
                    // The home map is told which junction to move, and this screen closes so the
                    // map is back in front.
                    FragmentHome.reposJnMarker(id+"");
                    Log.e("Clicked id","ViewJn--->"+id);
                    finish();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });
        enableJnBtn = (Button) findViewById(R.id.enable_jn_btn);
        enableJnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginActivity.userType <= 1) {
                    // Enable sends status 1, disable sends 0 and permanent disable sends 2 as the
                    // jnActive value.
                    changeJnStatusRequest(1);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }

            }
        });
        disableJnBtn = (Button) findViewById(R.id.disable_jn_btn);
        disableJnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginActivity.userType <= 1) {
                    changeJnStatusRequest(0);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }

            }
        });
        perDisableJnBtn = (Button) findViewById(R.id.permanent_disable_jn_btn);
        perDisableJnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginActivity.userType <= 1) {
                    changeJnStatusRequest(2);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }

            }
        });
        // Only junction type "0" gets status buttons; every other type has them all hidden.
        if (junctionType.equals("0")) {
            showStatusBtn(junctionStatusType);
        } else {
            hideAllStatusBtns();
        }

    }

    private void hideAllStatusBtns() {
        // INVISIBLE keeps these two buttons' layout space while GONE removes the enable button's
        // space entirely.
        perDisableJnBtn.setVisibility(View.INVISIBLE);
        disableJnBtn.setVisibility(View.INVISIBLE);
        enableJnBtn.setVisibility(View.GONE);
    }

    /**
     * Status "0" shows permanent disable and enable, and status "1" shows permanent disable and
     * disable. Any other value, such as "2", shows disable and enable, so one of the three is
     * always hidden.
     */
    private void showStatusBtn(String existingStatus) {

        if (existingStatus.equals("0")) {
            perDisableJnBtn.setVisibility(View.VISIBLE);
            disableJnBtn.setVisibility(View.GONE);
            enableJnBtn.setVisibility(View.VISIBLE);

        } else if (existingStatus.equals("1")) {
            perDisableJnBtn.setVisibility(View.VISIBLE);
            disableJnBtn.setVisibility(View.VISIBLE);
            enableJnBtn.setVisibility(View.GONE);

        } else {
            perDisableJnBtn.setVisibility(View.GONE);
            disableJnBtn.setVisibility(View.VISIBLE);
            enableJnBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog holds a password field. Deletion proceeds only when the typed text exactly equals
     * LoginActivity.password.
     */
    public static void confirmDeleteBox(final long id) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.alert_password_layout, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.alert_password);

        dialogBuilder.setView(dialogView)
                .setTitle(context.getResources().getString(R.string.confirm_delete))
                .setIcon(R.drawable.ic_delete)
                .setMessage(context.getResources().getString(R.string.confirm_delete_des))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Case-sensitive comparison. A mismatch shows a toast and the dialog
                        // closes, so the user must press delete again.
                        if (editText.getText().toString().equals(LoginActivity.password)) {
                            deleteItem(id);
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.incorrect_pwd), Toast.LENGTH_SHORT).show();
                        }

                    }
                });
        AlertDialog b = dialogBuilder.create();
        b.show();

    }

    private static void deleteItem(long junctionId) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // Uses this screen's static orgId, whereas the status request uses MainActivity.orgId. The
        // login name and junction title are encoded with Uri.encode so reserved characters stay
        // inside their parameters.
        String url = MainActivity.ip + "DeleteJunctionByJnId1?orgId=" + orgId + "&jnId=" + junctionId + "&userId=" + LoginActivity.userId + "&sessionId=" + LoginActivity.sessionId + "&loginId=" + Uri.encode(LoginActivity.userName) + "&jnName=" + Uri.encode(title);

        // Replace Spaces with %20 -- for encoding url
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        // The "deleteJunctionFromMap" tag routes the reply to deleteJunctionResponse.
        new RequestData(context).execute(url, "send", "deleteJunctionFromMap");

    }

    public static void deleteJunctionResponse(String result) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        // A body of exactly "0" or an empty body is a failure; anything else is treated as
        // success.
        if (result.matches("0") || result.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_LONG).show();
            // Refreshes the junction's marker on the home map before closing.
            FragmentHome.updateJunctionMarker(id+"");
            activity.finish();
        }

    }

    private void changeJnStatusRequest(int type) {
        MainActivity.loadingPopup.showLoadingPopUp(this);
        // jnActive carries the type chosen by the pressed button: 0, 1 or 2.
        String loadUrl = MainActivity.ip + "UpdateJunctionActiveStatus?orgId=" + MainActivity.orgId + "&jnId=" + id + "&jnActive=" + type + "&jnName=" + Uri.encode(title) + "&loginId=" + Uri.encode(LoginActivity.userName);

        // Replace Spaces with %20 -- for encoding url
        loadUrl = loadUrl.replaceAll(" ", "%20");

        Log.d("api_req", loadUrl);
        // Volley runs the request off the main thread and calls both listeners on the main thread,
        // so they may touch views and finish the activity.
        StringRequest strReq = new StringRequest(Request.Method.GET,
                loadUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("Result", response.toString());
                MainActivity.loadingPopup.dismissLoadingPopup();
                // Only "0" shows an error toast; an empty body just dismisses the popup and leaves
                // the screen open.
                if (response.equals("0") || response.isEmpty()) {

                    if (response.equals("0")) {
                        Toast.makeText(context, context.getResources().getString(R.string.some_error_occured), Toast.LENGTH_SHORT).show();
                    }
                } else {

                    try {
                        Log.d("Response:", response);
                        // The marker is refreshed and the junction data re-requested so the map
                        // reflects the new status before the screen closes.
                        FragmentHome.updateJunctionMarker(id + "");
                        FragmentHome.requestMultipleJunctions(id + "");
                        Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
                        finish();
                    } catch (Exception e) {
                        Log.d("ShowUserDetails", e.toString());
                        Toast.makeText(context, context.getResources().getString(R.string.some_error_occured), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Result", "Error: " + error.getMessage());
                MainActivity.loadingPopup.dismissLoadingPopup();
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_connect_to_server), Toast.LENGTH_SHORT).show();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "api_req");
    }

}
