package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

/**
 * Help popup for the dashboard with a done action, an offline tutorial action and a help video.
 */
public class DashboardHelpActivity extends Activity {

	Button doneBtn;
	RelativeLayout playVideoBtn;
	Button offlineTutorialBtn;
	/**
	 * Static so the static videoIdResponse can reach a Context; it holds the most recently created
	 * instance.
	 */
	static Context context;

	//for screen orientation and dismissing the activity on touching outside the popup
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard_help);

		//dismiss popup on touching  outside screen
		setFinishOnTouchOutside(true);
		context = this;
		
		//setting screen orientation 
		int screenOrientation = getResources().getConfiguration().orientation;
		// Pins the popup to the orientation it opened in. Any value other than portrait, including
		// undefined, is treated as landscape.
		if (screenOrientation == 1) {//Configuration.ORIENTATION_PORTRAIT
			//set portrait
			setRequestedOrientation(1);
		} else {//Configuration.ORIENTATION_LANDSCAPE
			//set landscape
			setRequestedOrientation(0);
		}



		//done button set onclick listener
		doneBtn = (Button)findViewById(R.id.dashboard_help_btn);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		//tutorial mode offline 
		offlineTutorialBtn = (Button)findViewById(R.id.offline_tutorial_btn);
		offlineTutorialBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//tutorial mode is off
				MainActivity.isTutorialMode = 0;
				MainActivity.saveTutorialMode();
				//set getting started text
				if (MainActivity.orgId == 4) {//demo org id
					MainActivity.setMsgGettingStarted(context.getResources().getString(R.string.help_getting_started_demo), true); 
				} else {
					MainActivity.setMsgGettingStarted(context.getResources().getString(R.string.help_getting_started1), true);
				}
				
				
				finish();
			}
		});




		//play video
		playVideoBtn = (RelativeLayout)findViewById(R.id.playVideoDashboard);
		playVideoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestVideoId(1);//id 1 is help video for dashboard activity
			}
		});
	}
	
	//send request to get video id from database
	//id = 1 is help video for dashboard
	private void requestVideoId(int id) {
		MainActivity.loadingPopup.showLoadingPopUp(DashboardHelpActivity.this);
		String requestURL = "GetVideoURL?id="+id;
		requestURL = MainActivity.ip+requestURL;
		Log.d("api_req",requestURL);
		// Runs asynchronously; the loading popup stays up until videoIdResponse dismisses it.
		new RequestData(context).execute(requestURL,"receive","getDashboardVideo");
	}
	
	//handle response of video id from database
	public static void videoIdResponse(String response) {
		MainActivity.loadingPopup.dismissLoadingPopup();
		// matches tests the whole string, so only an exact "0" or an empty response counts as
		// failure. Anything else is used as the video id on the watch URL.
		if (response.matches("0") || response.isEmpty()) {
			//response error, couldn't get video id
			Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
		} else {
			// Catches the case where no installed app can open the URL, showing a toast instead of
			// crashing.
			try {
				//open youtube video player
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v="+response)));
			} catch (Exception e) {
				Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}
}//end class DashboardHelpActivity
