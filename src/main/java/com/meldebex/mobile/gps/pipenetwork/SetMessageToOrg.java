/*
 * Edits three dated messages for one organisation, one each for the admin, user and viewer roles.
 * It loads the current ones from the server on open and sends all three back on Save. Views, the
 * picker dialog, its calendar and the target field are static so the static request and response
 * methods can reach them; onCreate sets context and activity before any of these run. Tapping a
 * date field rebuilds the picker around that field's date, and a date before today is rejected.
 * Clearing a message empties its date.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SetMessageToOrg extends AppCompatActivity {
	
	/**
	 * This is static, so it keeps the previous launch's value if the orgId extra is absent.
	 */
	static int newOrgId;
	Button saveMsgBtn, cancelMsgBtn;
	static Context context;
	static Activity activity;
	/**
	 * focusedEditText is the date field that the next picked date is written into.
	 */
	static EditText focusedEditText, adminMsg, adminDate, userMsg, userDate, viewerMsg, viewerDate;
	static CheckBox pushNotifCheckBox;
	/**
	 * This title is shown in the action bar and also sent as orgName. Being static, it carries
	 * over between launches.
	 */
	static String title = "Org";
	static DatePickerDialog datePickerDialog;
	static Calendar newCalendar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_message_to_org);
		
		context = this;
		activity = this;
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if(extras.containsKey("title")) {
			title = extras.getString("title");
		}
		
		if(extras.containsKey("orgId")) {
			newOrgId = extras.getInt("orgId");
		}
		
		// Without an action bar, getSupportActionBar returns null. The NullPointerException is
		// caught so the screen still opens.
		try {
			getSupportActionBar().setTitle("Msg to " + title);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.orgicon);
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		adminMsg = findViewById(R.id.admin_msg);
		addTextWatcher(adminMsg);
		
		userMsg = findViewById(R.id.user_msg);
		addTextWatcher(userMsg);
		
		viewerMsg = findViewById(R.id.viewer_msg);
		addTextWatcher(viewerMsg);
		
		EditTextFilter fltr = new EditTextFilter();
		adminMsg.setFilters(fltr.setCharFilter(400));
		userMsg.setFilters(fltr.setCharFilter(400));
		viewerMsg.setFilters(fltr.setCharFilter(400));
		
		adminDate = findViewById(R.id.admin_date);
		userDate = findViewById(R.id.user_date);
		viewerDate = findViewById(R.id.viewer_date);
		
		pushNotifCheckBox = findViewById(R.id.pushNotifCheckBox);
		
		adminDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The target field must be set before setUpDatePicker, because loadDate reads its
				// text to choose the dialog's starting date.
				focusedEditText = adminDate;
				setUpDatePicker();
				datePickerDialog.show();
			}
		});
		
		userDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				focusedEditText = userDate; 
				setUpDatePicker();
				datePickerDialog.show();
			}
		});
		
		viewerDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				focusedEditText = viewerDate;
				setUpDatePicker();
				datePickerDialog.show();
			}
		});
		
		
		saveMsgBtn = (Button)findViewById(R.id.save_msg_btn);
		saveMsgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				assignMsgRequest();
			}
		});
		
		cancelMsgBtn = (Button)findViewById(R.id.cancel_msg_btn);
		cancelMsgBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Builds an initial dialog on the admin date so datePickerDialog exists before the server
		// reply fills the fields.
		focusedEditText = adminDate;
		setUpDatePicker();
		loadData();
	}
	
	private void addTextWatcher(EditText et) {
		et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			// Clearing a message also clears its date
			@Override
			public void afterTextChanged(Editable s){
				String str = s.toString();
				// Only a fully emptied message clears its date; editing text leaves the date
				// alone.
				if(str.isEmpty()){
					if(et == adminMsg) {
						adminDate.setText("");
					}
					if(et == userMsg) {
						userDate.setText("");
					}
					if(et == viewerMsg) {
						viewerDate.setText("");
					}
				}
			}
		});
	}
	
	
	private static void setUpDatePicker() {
		// The dialog opens on the focused field's date, or on today when that field is empty.
		newCalendar = loadDate();
		
		int cyear = newCalendar.get(Calendar.YEAR);
        int cmonth = newCalendar.get(Calendar.MONTH);
        int cday = newCalendar.get(Calendar.DAY_OF_MONTH);
        
        datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				// DatePicker months are 0-based. Day 5 with month index 2 builds "5-3-" plus the
				// year, which parses as dd-MM-yyyy and is shown as "05-03-" plus the year.
				int newMonth = month + 1;
	            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
	            try {
	               // newCalendar is shared. If parsing fails, it keeps its previous value and that
	               // value is checked below.
	               newCalendar.setTime(format.parse(dayOfMonth + "-" + newMonth + "-" + year));
	            } 
	            catch (ParseException e){
	                e.printStackTrace();
	            }
	            
	            Calendar cal = Calendar.getInstance();
	            // set the current hour, minutes and seconds to 0
	            cal.set(Calendar.HOUR_OF_DAY, 0); //Set the hour to 12 a.m.
	            cal.set(Calendar.MINUTE, 0); //Set minutes to zero
	            cal.set(Calendar.SECOND, 0); //Set seconds to zero
	            //Add only non past date
	            
	            if(newCalendar.getTimeInMillis() >= (cal.getTimeInMillis() - 60000)) {
	            	focusedEditText.setText(format.format(newCalendar.getTime()));
	            }
	            else {
	            	Toast.makeText(context, "Can't set message for a past date", Toast.LENGTH_SHORT).show();
	            }
			}
		},cyear, cmonth, cday);
	}
	
	private static Calendar loadDate() {
		Log.d("loadDate", "Length = "+ focusedEditText.getText().toString().length());
		// An empty field gives today. Unparsable text logs an error and also gives today, because
		// newCalendar was already reset to the current time before the parse.
		if(focusedEditText.getText().toString().length() > 0){
			try{
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
				newCalendar = Calendar.getInstance();
				newCalendar.setTime(sdf.parse(focusedEditText.getText().toString()));
				Log.d("loadDate", newCalendar.getTime().toString());
			}
			catch(Exception e){
				Log.e("LoadDate", e.toString());
			}
		}
		else{
			newCalendar = Calendar.getInstance();
		}
		
		return newCalendar;
	}
	
	private void loadData() {
		MainActivity.loadingPopup.showLoadingPopUp(this);
		
		String API = "GetUserTypeMessage?orgId="+ newOrgId;
		String requestURL = MainActivity.ip + API;
		
		Log.d("api_req", requestURL);
		new RequestData(this).execute(new String[] { requestURL, "receive", "loadOrgMsgs" });
	}
	
	public static void responseLoadOrgMsgs(String osmList) {
		MainActivity.loadingPopup.dismissLoadingPopup();
		
		if(!(osmList.matches("0")) && !(osmList.isEmpty())) {
			// The reply holds up to three "&&"-separated sections in admin, user, viewer order,
			// and any extra sections are ignored. Each section is split on "#", with field 1 the
			// message and field 2 the date. For example "a#Hi#d" sets message "Hi" and date "d".
			String[] msgs = osmList.split("&&");
			
			String[] admin = new String[]{};
			String[] user = new String[]{};
			String[] viewer = new String[]{};
			
			for (int i = 0; i < msgs.length; i++) {
				if(i == 0) {
					admin = msgs[i].split("#");
				}
				if(i == 1) {
					user = msgs[i].split("#");
				}
				if(i == 2) {
					viewer = msgs[i].split("#");
				}
			}
			
			int admnI = admin.length;
			// A section with fewer than three fields leaves that role's message and date
			// unchanged.
			if(admnI > 2) {
				adminMsg.setText(admin[1]);
				adminDate.setText(admin[2]);
			}
			
			int uI = user.length;
			if(uI > 2) {
				userMsg.setText(user[1]);
				userDate.setText(user[2]);
			}
			
			int vwI = viewer.length;
			if(vwI > 2) {
				viewerMsg.setText(viewer[1]);
				viewerDate.setText(viewer[2]);
			}
		}
		else if(osmList.matches("0")) {
			Toast.makeText(context, "Unable to load", Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(context, "Unable to connect to server", Toast.LENGTH_LONG).show();
		}
	}
	
	private static void assignMsgRequest(){
		
		String admMsg = adminMsg.getText().toString();
		String usrMsg = userMsg.getText().toString();
		String vwrMsg = viewerMsg.getText().toString();
		String admDate = adminDate.getText().toString();
		String usrDate = userDate.getText().toString();
		String vwrDate = viewerDate.getText().toString();
		String sendpushNotif = "0";
		
		// The push flag becomes "1" only when the box is ticked and the admin message is
		// non-empty; the user and viewer messages do not affect it.
		if (pushNotifCheckBox.isChecked() && !(admMsg.isEmpty())) {
			if(!(admMsg == null || admMsg.isEmpty())) {
				sendpushNotif = "1";	
			}
		} 
		
		MainActivity.loadingPopup.showLoadingPopUp(activity);
		
		String API = "UpdateUserTypeMessage?orgId="+ newOrgId 
				+ "&adminmsg="+ Uri.encode(admMsg) 
				+ "&usermsg="+ Uri.encode(usrMsg)
				+ "&viewermsg="+ Uri.encode(vwrMsg)
				 + "&admindate="+ admDate
				+ "&userdate="+ usrDate
				+ "&viewerdate="+ vwrDate 
				+ "&loginId="+ Uri.encode(LoginActivity.userName)
				+ "&masterOrgId=" + MainActivity.orgId
				+ "&orgName="+ Uri.encode(title)
				+ "&NotifiFlag="+ sendpushNotif;
		
		String requestURL = MainActivity.ip + API;
		requestURL = requestURL.replaceAll(" ", "%20");
		Log.d("api_req", requestURL);
		new RequestData(context).execute(new String[] { requestURL, "send", "assignMsgToOrg" });
	}
	
	public static void responseAssignMsgToOrgId(String response) {
		MainActivity.loadingPopup.dismissLoadingPopup();
		// Any reply other than exactly "0" or empty counts as success and closes the screen; both
		// failure cases show the same message.
		if(!(response.matches("0")) && !(response.isEmpty())) {
			Toast.makeText(context, "Success", Toast.LENGTH_LONG).show();
			activity.finish();
		}
		else {
			Toast.makeText(context, "Failed to assign messages", Toast.LENGTH_LONG).show();
		}
	}

}
