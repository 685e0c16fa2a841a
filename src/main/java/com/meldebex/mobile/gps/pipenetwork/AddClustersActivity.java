/*
 * Creates a cluster (code, name and description) or edits one whose current values the caller
 * passes as extras. The save button copies the three inputs into fields, and validate requires
 * name and code. saveClusterRequest or editClusterRequest then sends an encoded URL through
 * RequestData. The static callbacks response and editResponse dismiss the loading popup; on
 * success they reload the Clusters list and close the screen. They reach the screen through the
 * static context and activity set in onCreate.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Clusters;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AddClustersActivity extends Activity {

    EditText clusterNametxt, clusterShortCodetxt, clusterDestxt;
    Button addClusterbtn, cancelbtn;
    static Context context;
    static Activity activity;
    TextView title;
    String clusterName, clusterCode, clusterDes;
    boolean isEditMode = false;
    int editClusterId;
    /**
     * The caller passes these for edit mode. They only prefill the form, except editClusterId,
     * which is sent back in the update request.
     */
    String editClusterCode, editClusterName, editClusterDes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_clusters);

        setFinishOnTouchOutside(false);

        Bundle bundle = getIntent().getExtras();
        // Missing keys leave the screen in add mode, with the edit values null and editClusterId
        // 0.
        if(bundle.containsKey("isEditMode"))
            isEditMode = bundle.getBoolean("isEditMode");
        if(bundle.containsKey("clusterId"))
            editClusterId = bundle.getInt("clusterId");
        if(bundle.containsKey("clusterCode"))
            editClusterCode = bundle.getString("clusterCode");
        if(bundle.containsKey("clusterName"))
            editClusterName = bundle.getString("clusterName");
        if(bundle.containsKey("clusterDes"))
            editClusterDes = bundle.getString("clusterDes");

        activity = this;
        context = this;

        clusterDestxt = (EditText) findViewById(R.id.cluster_des);
        clusterNametxt = (EditText) findViewById(R.id.cluster_name);
        clusterShortCodetxt = (EditText) findViewById(R.id.cluster_short_code);

        EditTextFilter editTextFilter = new EditTextFilter();
        // setCharFilter builds each input's filters from the given number: 10 for the code, 50 for
        // the name and 400 for the description.
        clusterShortCodetxt.setFilters(editTextFilter.setCharFilter(10));
        clusterNametxt.setFilters(editTextFilter.setCharFilter(50));
        clusterDestxt.setFilters(editTextFilter.setCharFilter(400));

        addClusterbtn = (Button)findViewById(R.id.add_clustersave);
        addClusterbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inputs are read at click time into fields that validate and both request
                // builders use.
                clusterName = clusterNametxt.getText().toString();
                clusterCode = clusterShortCodetxt.getText().toString();
                clusterDes = clusterDestxt.getText().toString();
                if(validate()) {
                    if (!isEditMode)
                        saveClusterRequest();
                    else editClusterRequest();
                }
            }
        });

        title = (TextView)findViewById(R.id.addClustersTitle);
        if(isEditMode){
            title.setText(getResources().getString(R.string.edit_cluster));
            clusterNametxt.setText(editClusterName);
            clusterShortCodetxt.setText(editClusterCode);
            // The description arrives prefixed with "<remarks> : "
            String[] split = editClusterDes.split(getResources().getString(R.string.remarks) + " : ");
            if(split.length > 1)
                clusterDestxt.setText(split[1]);
        }
        cancelbtn = (Button)findViewById(R.id.add_clustercancel);
        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Name is checked before code, so one click marks only the first empty one, and the
     * description may stay empty.
     */
    private boolean validate(){
        if(clusterName != null && clusterCode != null) {

            if (clusterName.isEmpty()) {
                clusterNametxt.setError(getResources().getString(R.string.required));
                return false;
            }
            if (clusterCode.isEmpty()) {
                clusterShortCodetxt.setError(getResources().getString(R.string.required));
                return false;
            }
            return true;
        } else return false;
    }

    private void saveClusterRequest(){
        // The popup stays up until response dismisses it.
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // All three typed values and the login id are encoded.
        String mainUrl = "SetClusterToOrg?orgId=" + MainActivity.orgId +
                "&clusterCode=" + encodeParam(clusterCode) +
                "&clusterName=" + encodeParam(clusterName) +
                "&clusterDesc=" + encodeParam(clusterDes) +
                "&loginId=" + encodeParam(LoginActivity.userName);
        String url = MainActivity.ip + mainUrl;
        // The parameters are already encoded, so this only affects spaces in the address prefix.
        String urll = url.replaceAll(" ", "%20");
        Log.d("api_req", urll);
        RequestData requestData = new RequestData(this);
        requestData.execute(urll, "send", "addCluster");
    }

    private void editClusterRequest(){
        // This sends the same request as saving plus clusterId, to UpdateCluster, and the popup is
        // dismissed in editResponse.
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String mainUrl = "UpdateCluster?orgId=" + MainActivity.orgId +
                "&clusterId=" + editClusterId +
                "&clusterCode=" + encodeParam(clusterCode) +
                "&clusterName=" + encodeParam(clusterName) +
                "&clusterDesc=" + encodeParam(clusterDes) +
                "&loginId=" + encodeParam(LoginActivity.userName);
        String url = MainActivity.ip + mainUrl;
        String urll = url.replaceAll(" ", "%20");
        Log.d("api_req", urll);
        RequestData requestData = new RequestData(this);
        requestData.execute(urll, "send", "editCluster");
    }

    private static String encodeParam(String value) {
        try {
            // URLEncoder turns a space into "+" and the replace then turns it into "%20", while a
            // typed "+" is already "%2B"; "A B+C" is sent as "A%20B%2BC". The UTF-8 exception
            // cannot occur and is only rethrown unchecked.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void response(String res){
        MainActivity.loadingPopup.dismissLoadingPopup();
        // Only an exact "0" or an empty reply counts as failure, and the screen then stays open
        // with the typed values.
        if(res.matches("0") || res.isEmpty()){
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_add_cluster), Toast.LENGTH_LONG).show();
        }else {
            Toast.makeText(context, context.getResources().getString(R.string.cluster_added_successfully), Toast.LENGTH_LONG).show();
            // This reloads the cluster list held by Clusters before closing.
            Clusters.requestAllClusters();
            activity.finish();
        }
    }

    public static void editResponse(String res){
        MainActivity.loadingPopup.dismissLoadingPopup();
        // The same failure rule as response applies here, with edit-specific failure text.
        if(res.matches("0") || res.isEmpty()){
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_edit_cluster), Toast.LENGTH_LONG).show();
        }else {
            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
            Clusters.requestAllClusters();
            activity.finish();
        }
    }
}
