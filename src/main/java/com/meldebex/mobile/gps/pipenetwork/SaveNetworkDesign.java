/*
 * Form screen that names and describes a network design and sends it, with the design data from
 * the intent, to the server. It sends a create request, or in edit mode an update of design nId.
 * The Save button checks LoginActivity's static user type and paid-version flag before building
 * the request URL. The reply string is handled by the static responseSaveDesign, which relies on
 * the static context and activity set in onCreate. On success it refreshes the design list and
 * closes both this screen and the NetworkDesign screen.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.NetworkDesignList;

public class SaveNetworkDesign extends Activity {

	static Context context;
	static Activity activity;
	Button saveBtn, cancelBtn;
	
	String designData = null;
	String title;
	String des;
	EditText designName, designDes;
	boolean isEditMode;
	long nId;
	
	/**
	 * These are static, so a launch whose extras lack orgId or orgName keeps the values from the
	 * previous launch.
	 */
	static int orgId;
	static String orgName = "";
	
	public static void responseSaveDesign(String response) {
		MainActivity.loadingPopup.dismissLoadingPopup();
		// matches("0") tests the whole string. Any reply other than exactly "0" or empty counts as
		// success; "0" is reported as unable to save, and an empty reply as no connection.
		if(!(response.matches("0")) && !(response.isEmpty())) {
			Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
			NetworkDesignList.requestAllNetworkDesigns();
			// The design editor is closed through NetworkDesign's static activity field, along
			// with this screen.
			NetworkDesign.activity.finish();
			activity.finish();
		}
		else if(response.matches("0")) {
			Toast.makeText(context, context.getResources().getString(R.string.unable_to_save), Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(context, context.getResources().getString(R.string.unable_to_connect_to_server), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_network_design);
		
		activity = this;
		context = this;
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The launching intent must carry extras; each individual key is optional and leaves its
		// field at the default when absent.
		if(extras.containsKey("designData")) {
			designData = extras.getString("designData", null);
		}
		
		if(extras.containsKey("title")) {
			title = extras.getString("title", null);
		}
		if(extras.containsKey("des")) {
			des = extras.getString("des", null);
		}
		if(extras.containsKey("isEditMode")) {
			isEditMode = extras.getBoolean("isEditMode", false);
		}
		
		if(extras.containsKey("nId")) {
			nId = extras.getLong("nId", 0);
		}
		
		if(extras.containsKey("orgId")) {
			orgId = extras.getInt("orgId");
		}
		
		if(extras.containsKey("orgName")) {
			orgName = extras.getString("orgName");
		}
		
		designName = (EditText) findViewById(R.id.designnametxt);
		designDes = (EditText) findViewById(R.id.design_remarkstxt);
		
		EditTextFilter fltr = new EditTextFilter();
		designName.setFilters(fltr.setCharFilter(50));
		designDes.setFilters(fltr.setCharFilter(400));
		
		saveBtn = (Button) findViewById(R.id.savedesignbtn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saving is allowed only for user type 1 or lower, and only while the paid version
				// has not expired.
				if(LoginActivity.userType <= 1) {
					if(!(LoginActivity.isPaidVersionExpired)) {
						saveDesignRequest();
					}
					else {
						Toast.makeText(context, getResources().getString(R.string.paidversion_expired_msg), Toast.LENGTH_LONG).show();
					}
					
				}
				else {
					Toast.makeText(context, getResources().getString(R.string.access_denied), Toast.LENGTH_LONG).show();
				}
				
				
			}
		});
		
		cancelBtn = (Button) findViewById(R.id.canceldesignbtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// In edit mode the form starts with the existing title and description.
		if(isEditMode) {
			designName.setText(title);
			designDes.setText(des);
		}
	}
	
	private void saveDesignRequest() {
		String name = designName.getText().toString();
		String desc = designDes.getText().toString();
		
		// An empty name marks the field as required and sends nothing.
		if(!name.isEmpty()) {
			MainActivity.loadingPopup.showLoadingPopUp(SaveNetworkDesign.this);
			// Name, description, designData and the login name are URI-encoded.
			String encName = Uri.encode(name);
			String encDesc = Uri.encode(desc);
			String encData = Uri.encode(designData);
			String encLogin = Uri.encode(LoginActivity.userName);
			String API = "SetNetworkDesign?orgId="+ orgId + "&name="+ encName + "&description="+ encDesc + "&networkData="+ encData + "&loginId="+ encLogin;
			
			if(isEditMode) {
				// Edit mode switches the endpoint and adds nId; all other parameters are the same
				// as for a new design.
				API = "UpdateNetworkDesign?orgId="+ orgId + "&nId="+ nId + "&name="+ encName + "&description="+ encDesc + "&networkData="+ encData + "&loginId="+ encLogin;
			}
			
			String requestURL = MainActivity.ip + API;
			// Uri.encode already escapes spaces in the user text, so this replacement only affects
			// spaces in the unencoded parts such as the base address.
			requestURL = requestURL.replaceAll(" ", "%20");
			Log.d("api_req", requestURL);
			new RequestData(this).execute(new String[] { requestURL, "send", "saveNetworkDesign" });
		}
		else {
			designName.setError(getResources().getString(R.string.required));
		}
	}
}
