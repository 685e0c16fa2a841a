/*
 * Lets the user add a new entry or rename an existing one by sending its name to the server,
 * inside a screen that stays open when touched outside. Intent extras choose add or edit mode and
 * supply the id and current name to prefill. Saving checks the user type, builds a GET URL for
 * either SetMsoList or UpdateMsoList and queues it with Volley. The reply handler dismisses the
 * loading popup, shows the outcome, sets ManageMSO.isDataChanged and closes the screen on success.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;

public class AddMSOActivity extends Activity {
	Context context;
	EditText msoName;
	Activity activity;
	Button saveBtn, cancelBtn;
	/**
	 * These defaults stand when the extras lack a key: add mode, id 0 and an empty name.
	 */
	boolean isEditMode=false;
	long msoId=0;
	String msoNameEdit="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_mso);
		setFinishOnTouchOutside(false);
		this.context =this;
		this.activity=this;
		Bundle b = getIntent().getExtras();
		// Each extra is optional and read only if present, so an intent without "isEditMode" opens
		// the screen in add mode.
		if (b.containsKey("isEditMode"))
			this.isEditMode = b.getBoolean("isEditMode");
		if (b.containsKey("msoId"))
			this.msoId = b.getLong("msoId");
		if (b.containsKey("msoName"))
			this.msoNameEdit = b.getString("msoName");
		
		this.msoName = (EditText) findViewById(R.id.mso_name);
		EditTextFilter edtF = new EditTextFilter();
		this.msoName.setFilters(edtF.setCharFilter(50));
		this.saveBtn =(Button) findViewById(R.id.add_mso_btn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only user types at or below 1 may save; any higher type gets an access-denied
				// toast and no request is sent.
				if(LoginActivity.userType<=1){
					saveMSORequest();
				}else
					Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
			}
		});
		this.cancelBtn =(Button) findViewById(R.id.cancel_mso_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// In edit mode the heading changes and the field is prefilled, so saving unchanged text
		// resends the current name.
		if(isEditMode){
			TextView headTv =(TextView)findViewById(R.id.add_mso_heading);
			headTv.setText("Edit Maker");
			msoName.setText(msoNameEdit);
		}
	}
	private void saveMSORequest(){
		
		String msoNameTxt =msoName.getText().toString();
		
		if (!msoNameTxt.isEmpty()) {

			MainActivity.loadingPopup.showLoadingPopUp(this);
			String URL;
			// The name is user input, so it is encoded before going into the query string
			String encodedName =Uri.encode(msoNameTxt);
			// Only the update call carries msoId; the add call sends the org id, name and login
			// id.
			if(isEditMode)
			URL =MainActivity.ip+"UpdateMsoList?orgId="+MainActivity.orgId+"&msoId="+msoId+"&msoName="+encodedName+"&loginId="+Uri.encode(LoginActivity.userName);
			else
				URL =MainActivity.ip+"SetMsoList?orgId="+MainActivity.orgId+"&msoName="+encodedName+"&loginId="+Uri.encode(LoginActivity.userName);
			// The name and login id are already encoded, so this only affects spaces in the host
			// prefix.
			URL =URL.replaceAll(" ", "%20");
			Log.d("api_req", URL);
			MainActivity.loadingPopup.showLoadingPopUp(this);
			StringRequest strReq = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {

	            @Override
	            public void onResponse(String response) {
	            	Log.d("Result", response);
	            	responseAddMso(response);
	            }
	        }, new Response.ErrorListener() {

	            @Override
	            public void onErrorResponse(VolleyError error) {
	                VolleyLog.d("Result", "Error: " + error.getMessage());
	                // On a network error only the popup is dismissed; the screen stays open with
	                // no message shown.
	                MainActivity.loadingPopup.dismissLoadingPopup();
	            }
	        });

	        // Adding request to request queue
			strReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	        AppController.getInstance().addToRequestQueue(strReq, "api_req");
		}else{
			// An empty name marks the field as required and sends nothing.
			msoName.setError(getResources().getString(R.string.required));
		}
	}
	public void responseAddMso(String response){
		MainActivity.loadingPopup.dismissLoadingPopup();
		// A reply of exactly "0" or an empty reply counts as failure and keeps the screen open;
		// any other text, such as "12", counts as success.
		if (response.matches("0") || response.isEmpty()) {
			Toast.makeText(context, context.getResources().getString(R.string.failed_to_add_incidenttype), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
			ManageMSO.isDataChanged = true;
			activity.finish();
		}
	}
}
