/*
 * Lets a user pick a server-side API from a spinner, confirm it, run it and read its output.
 * onCreate binds the spinner to apiNameList and requests the list. apisListResponse fills
 * apiNameList and apiIdList in the same order, so one spinner position indexes both. Done opens
 * confirmExecutionBox, whose OK button calls requestSelectedApi, and apiResponse prints the reply.
 * The static fields let these static handlers reach the views, so onCreate must run first.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ExecuteAPI extends AppCompatActivity {

	static Activity activity;
	static Context context;
	Spinner selectAPI;
	Button doneBtn;
	static ArrayAdapter<String> spinnerArrayAdapter;
	/**
	 * Kept index-aligned with apiNameList, so entry i of each describes the same API.
	 */
	static List<String> apiIdList;
	static List<String> apiNameList;
	String selectedItemId,selectedItemName;
	static TextView outputTxt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_execute_api);

		try {
           	getSupportActionBar().setTitle("Execute API");
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        	getSupportActionBar().setHomeButtonEnabled(true);
        	getSupportActionBar().setHomeAsUpIndicator(R.drawable.orgicon);
        } catch (NullPointerException e) {
           	e.printStackTrace();
        }

		context = this;
		activity = this;



		apiIdList = new ArrayList<String>();
		apiNameList = new ArrayList<String>();

		selectAPI = (Spinner) findViewById(R.id.select_api);

		selectAPI.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// The position indexes both lists because they are filled in step.
				selectedItemId = apiIdList.get(position);
				selectedItemName = apiNameList.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		doneBtn = (Button)findViewById(R.id.execute_api_button);

		doneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Ignored until the spinner has selected an entry.
				if(selectedItemId != null) {
					confirmExecutionBox(selectedItemId,selectedItemName);
				}

			}
		});

		outputTxt = (TextView)findViewById(R.id.api_output_txt);

		initAPISpinner(apiNameList);
		requestAPIsList();
		
	}
	
	private void initAPISpinner(List<String> apiArrayList) {
		// The adapter wraps apiNameList itself, so adding to that list and calling
		// notifyDataSetChanged shows the new entries.
		spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, apiArrayList);

		spinnerArrayAdapter .setDropDownViewResource(R.layout.spinner_dropdown);
		selectAPI.setAdapter(spinnerArrayAdapter);
		// ArrayAdapter.clear empties the backing list, here apiNameList, before the fetch fills
		// it.
		spinnerArrayAdapter.clear();
        spinnerArrayAdapter.notifyDataSetChanged();
	}
	
	private static void requestAPIsList() {
		MainActivity.loadingPopup.showLoadingPopUp(activity);					
		String url;

		url = MainActivity.ip+"APIGetAllAPIList";
        Log.d("api_req",url);
		new RequestData(context).execute(url,"receive","allExecutableApis");
	}

	public static void apisListResponse(String result) {
		MainActivity.loadingPopup.dismissLoadingPopup();
		if(!result.matches("0") && !result.isEmpty()) {

			// Entries are "id#name" pairs joined by "&&"; for example, "7#Rebuild&&9#Sync" gives
			// ids 7 and 9 with names Rebuild and Sync.
			String[] allApis = result.split("&&");

			for(int i = 0; i < allApis.length; i++) {

				String[] itemValue = allApis[i].split("#");

				// Each entry must hold a "#", since index 1 is read.
				apiNameList.add(itemValue[1]);
				apiIdList.add(itemValue[0]);
			}

			spinnerArrayAdapter.notifyDataSetChanged();

		} else {
			Toast.makeText(context,context.getResources().getString(R.string.unable_to_load) , Toast.LENGTH_SHORT).show();
		}
	}

	private static void requestSelectedApi(String id) {
		MainActivity.loadingPopup.showLoadingPopUp(activity);					
		String url;

		url = "APIListControl?eId="+id;

		url = MainActivity.ip+url;
        Log.d("api_req",url);
		new RequestData(context).execute(url,"receive","selectedApiResponse");
	}

	public static void apiResponse(String result) {
		MainActivity.loadingPopup.dismissLoadingPopup();
		if(!result.matches("0") && !result.isEmpty()) {

			// Each "&&"-separated part becomes its own paragraph; for example, "a&&b" is shown as
			// "a\n\nb\n\n".
			String[] allResponse = result.split("&&");
			String resp = "";

			for(int i = 0; i < allResponse.length; i++) {

				resp = resp+ allResponse[i] +"\n\n";
			}

			outputTxt.setText(resp);

		} else {
			Toast.makeText(context,context.getResources().getString(R.string.unable_to_load) , Toast.LENGTH_SHORT).show();
		}
	}

	public static void confirmExecutionBox(String apiId, String apiName) {

		new AlertDialog.Builder(context)
		    	.setTitle("Execute API")
		    	.setMessage("Confirm executing API "+apiName)
		    	.setIcon(android.R.drawable.ic_dialog_alert)
		    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			// The API id is captured by this listener and sent only on OK; cancel has
		    			// no listener and just closes the dialog.
		    			requestSelectedApi(apiId);
		    		}
		    	})
		    	.setNegativeButton(android.R.string.cancel, null).show();
	}
	

}
