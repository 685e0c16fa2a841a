/*
 * Runs the sign-in screen. It reads the username and password and sends them to the server as a
 * Volley GET query. It then splits the '#'-separated reply into public static session fields and
 * either opens MainActivity or shows a dialog. On start it applies the saved language, then either
 * offers to resend a purchase request stored in the "saveddata" preferences or, when none is
 * stored, logs in again with the saved credentials. Static fields (context, activity,
 * loadingPopup, the text fields) are set in onCreate and give the static reply and dialog methods
 * access to the screen, so onCreate must run before any of them.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;

import java.util.Locale;

public class LoginActivity extends AppCompatActivity {


	ImageView logo;
	Button loginbtn;
	/**
	 * Static so that fillAutomaticallySms can fill the fields without an instance; both are
	 * assigned in onCreate.
	 */
	static EditText usertxt;

	static EditText passwordtxt;

	ImageView logoImageView;
	public static final int READ_SMS_CODE = 21;
	/**
	 * Base URL for the login and password-reset calls; the endpoint name and query are appended to
	 * it.
	 */
	public static String ip = "http://server.example/Water/";
	public static String ip_image="http://server.example/";
	public static String ip_image2 = "http://server.example/";
	public static String lang = "en";
	Button newuserbtn;
	ImageButton sms, callus, emailus, whatsappBtn,facebookBtn;
	Handler loginHandler;
	Runnable loginRunnable;
	/**
	 * Shared by the request methods; each reply handler dismisses it.
	 */
	static LoadingPopup loadingPopup;
	/**
	 * activity and context both point at the current instance, set in onCreate; the static methods
	 * use them for dialogs, toasts and starting screens.
	 */
	static Activity activity;
	public static String FACEBOOK_URL = "https://www.facebook.com/examplepage";
	public static String FACEBOOK_PAGE_ID = "examplepage";
	TextView showVersionText;


	public static String country;

	/**
	 * Session values filled from the server reply in responseLogin; userName and password come
	 * from the form or from saved preferences.
	 */
	public static String userName;
	public static String password;
	public static int userId;
	public static int orgId;
	/**
	 * Defaults used until a reply or saved data replaces them; orgRoleType and movementThreshold
	 * keep these values if their reply fields fail to parse.
	 */
	public static int userType = 2;
	public static int orgRoleType = 1;
	public static int movementThreshold = 25;
	public static String fullName;
	public static String orgName;
	/**
	 * Sent with each login and replaced by the reply's session field on both failure and success,
	 * so a later attempt reuses it.
	 */
	public static String sessionId = "0";
	public static String orgLogo;
	public static boolean incogntoMode, isPaidVersionExpired, isUsageExceeded;
	TelephonyManager telephonyManager;
	/**
	 * Volley timeout in milliseconds for the login request.
	 */
	public static int timeOut = 30000;
	/**
	 * Server message from the login reply; when non-empty, goToMainPage shows it before opening
	 * the main screen, so it must be set before goToMainPage runs.
	 */
	public static String msg;
	/**
	 * Counted up on each entry to the main screen and saved with the user.
	 */
	public static int launchCount;
	static Button forgotPasswordBtn;

	static Context context;
	/**
	 * True only after the user taps login or presses Done; an automatic login with saved data
	 * leaves it false and skips the welcome dialog.
	 */
	static boolean isLoginPressed;
	/**
	 * Stops resetLoginCount from posting a second reset while one is pending.
	 */
	boolean isTimerRunning = false;
	/**
	 * Path of a .kml or .kmz file the screen was opened with; empty when there is none, and passed
	 * on to MainActivity.
	 */
	private static String kmzUriString;
	public static int maxUserCount;

	static double currentVersion ;
	static double minimumVersionRequired;


	/**
	 * Tap counters for the sequence that sets incogntoMode: logo taps raise button1Count and
	 * home-button presses raise button2Count, each only in strict alternation.
	 */
	int button1Count;
	int button2Count;

	/**
	 * Failed authentications since the last reset; at 3, login stops sending requests until the 30
	 * second timer clears it.
	 */
	static int loginAttemptCount ;

	/**
	 * A stored purchase request and its details, read by localLoadFailedPurchases and reused when
	 * logging a retry or an error report.
	 */
	static String failedPurchaseReq,failedPurchaseTime,failedPurchaseDevice, failedPurchaseEvent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved language is applied before setContentView so the layout's strings inflate in
		// that locale.
		loadLanguage(getSharedPreferences("saveddata", 0).getString("language", null));
		setContentView(R.layout.activity_login);
		showVersionText = (TextView)findViewById(R.id.txtVersion);
		// The same version string is compared with the server's minimum in isOutOfDate.
		showVersionText.setText("   ver 1.8");

		loadingPopup = new LoadingPopup();
		activity = this;
		context = this;
		// Reset here because these fields are static and would otherwise carry values over from an
		// earlier instance of this screen.
		isLoginPressed=false;
		loginAttemptCount  =  0;
		button1Count = 0;
		button2Count=0;
		incogntoMode = false;
		isUsageExceeded = false;
		isPaidVersionExpired = false;
		isTimerRunning = false;

		loginHandler = new Handler();

		// Runs 30 seconds after resetLoginCount posts it, allowing login attempts again.
		loginRunnable = new Runnable() {
			@Override
			public void run() {
				loginAttemptCount = 0;
				isTimerRunning = false;
			}
		};

		telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager!=null){
			try{
				// Turns the network's two-letter country code into an English country name, e.g.
				// "us" gives "United States", then cuts it to at most 30 characters; on failure
				// country keeps its earlier value and authenticateUser falls back to "Unknown"
				// when it is null.
				country = new Locale("", telephonyManager.getNetworkCountryIso()).getDisplayCountry(Locale.US);
				country = country.substring(0, Math.min(country.length(), 30));

			}catch (Exception e){
				e.printStackTrace();
			}

		}

		try {

			// Shows the round icon as the home button, whose presses feed the tap sequence in
			// onOptionsItemSelected; a missing action bar is caught here.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.roundicon);

		} catch (Exception e){
			e.printStackTrace();
		}

		usertxt = (EditText) findViewById(R.id.login_username);
		passwordtxt = (EditText) findViewById(R.id.login_password);

		EditTextFilter editTextFilter = new EditTextFilter();

		usertxt.setFilters(editTextFilter.setCharFilter(10));
		passwordtxt.setFilters(editTextFilter.setCharFilter(10));

		loginbtn = (Button)findViewById(R.id.loginbtn);

		loginbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The request is asynchronous, so its reply is handled after the flag is set and
				// leads to the welcome dialog.
				login();
				isLoginPressed=true;
			}
		});

		passwordtxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_DONE) {
					login();
					isLoginPressed=true;

				}
				// Returning false leaves the key event to the default handling.
				return false;

			}
		});

		// A stored purchase request takes priority: its dialog is shown, and the saved login waits
		// until the user picks Later.
		if(!localLoadFailedPurchases())
			loadUser();


		logo = (ImageView)findViewById(R.id.loginlogo);

		logo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
				Uri uri = Uri.parse("http://vendor.example/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// Opens the web page in a new task kept out of history; if no activity accepts it,
				// a plain view intent is tried.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
						| Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(
							"http://vendor.example/"));
					context.startActivity(intent2);
				}
			}
		});



		logoImageView = (ImageView) findViewById(R.id.imageViewLogo);
		logoImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Advances only when both counters are equal, that is right after a home press;
				// two logo taps in a row reset it. From 0/0, five logo taps alternating with four
				// home presses reach 5 and turn incogntoMode on, after which saveAndStart skips
				// saving credentials and logins send logFlag 1.
				if (button1Count == button2Count) {
					button1Count++;
				} else {
					button1Count = 0;
				}
				if (button1Count >= 5) {
					if (!incogntoMode) {
						incogntoMode = true;
						Toast.makeText(context, "SA Mode", Toast.LENGTH_SHORT).show();
					}

				}
			}
		});


		setUpContactUsBtns();

		checkIfOpeningKmzIntent();

	}

	/**
	 * Records the file URI when the screen was opened with a view intent for a KML or KMZ file. It
	 * checks the path's ending first, then the MIME type reported by the content resolver, mapped
	 * to an extension. kmzUriString is cleared first so saveAndStart forwards only a file from
	 * this launch.
	 */
	private void checkIfOpeningKmzIntent(){

		kmzUriString ="";
		Intent intent = getIntent();
		if(intent!=null) {
			String intentAction = intent.getAction();
			Log.d("Action", intentAction);

			if (intentAction.compareTo(Intent.ACTION_VIEW) == 0) {
				String fullPath = intent.getData().toString();
				Log.d("Intent",intent.getData().toString());

				if (fullPath.endsWith(".kml") || fullPath.endsWith(".kmz")) {
					Log.d("Opening Kmz or Kml", fullPath);
					kmzUriString = fullPath;
				} else {
					ContentResolver resolver = context.getContentResolver();
					String mimeType = resolver.getType(intent.getData());
					String type = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
					if (type != null && (type.matches("kml") || type.matches("kmz"))) {
						kmzUriString = fullPath;
					}
				}
			}
		}
	}

	/**
	 * Starts a single 30 second timer that sets loginAttemptCount back to 0; while it runs,
	 * further calls do nothing, so repeated blocked attempts don't push the deadline back.
	 */
	private void resetLoginCount(){
		if(!isTimerRunning) {
			loginHandler.removeCallbacks(loginRunnable);
			loginHandler.postDelayed(loginRunnable, 30000);
			isTimerRunning =true;
		}

	}

	/**
	 * Requires a non-empty username (an empty password is sent as is) and fewer than 3 failures;
	 * after the third failure the next attempt shows the try-later message and starts the reset
	 * timer instead.
	 */
	private void login(){

		if (usertxt.getText().toString().length() > 0 ) {

			userName = usertxt.getText().toString();
			password = passwordtxt.getText().toString();
			if(loginAttemptCount<3){

				authenticateUser(userName, password);
			}else {
				Toast.makeText(LoginActivity.this, getResources().getString(R.string.please_try_after_sometime),Toast.LENGTH_LONG ).show();
				resetLoginCount();
			}
		}else{
			Toast.makeText(LoginActivity.this, getResources().getString(R.string.type_valid_username_pwd),Toast.LENGTH_LONG ).show();
		}

	}

	/**
	 * Builds a GET URL with the URI-encoded username and password, the current sessionId, the
	 * country name and logFlag (1 in incogntoMode, else 0), then queues it on AppController's
	 * Volley queue while the loading popup shows.
	 */
	private void authenticateUser(String userName, String password) {

		loadingPopup.showLoadingPopUp(activity);

		// Country is still null when the telephony lookup did not run or failed.
		if(country==null){
			country = "Unknown";
		}
		int logFlag;
		if(incogntoMode){
			logFlag=1;
		}else{
			logFlag=0;
		}

		String getdata = "GetUserByMode1?loginId=" + Uri.encode(userName) + "&password="
				+ Uri.encode(password)+"&mode=1&sessionId="+sessionId+"&country="+country+"&logFlag="+logFlag;

		getdata = ip + getdata;
		// Country is not encoded, so its spaces are replaced here, e.g. "United States" becomes
		// "United%20States"; the encoded fields already have no raw spaces.
		getdata = getdata.replaceAll(" ", "%20");

		String tag_json_obj = "api_req";
		// The password is kept out of the log
		Log.d("api_req", "GetUserByMode1?loginId=" + userName);
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				getdata, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				responseLogin(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.d("Result", "Error: " + error.getMessage());

				// Network and server errors are passed on as an empty reply, which responseLogin
				// reports as no connection; any other error, such as a timeout, closes the popup
				// here with its own toast.
				if(error instanceof NetworkError){
					responseLogin("");
				}else if(error instanceof ServerError){
					responseLogin("");
				}else{
					loadingPopup.dismissLoadingPopup();
					Toast.makeText(context, "Oops. Timeout error!",
							Toast.LENGTH_LONG).show();
				}
			}
		});

//		The timeout is set with the help of setRetryPolicy.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeOut,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Adding request to request queue.
		AppController.getInstance().addToRequestQueue(stringRequest,
				tag_json_obj);

	}

	/**
	 * An empty reply means no connection, and "0" means a general error. Otherwise the reply is
	 * split on '#'. A first field of "0" marks a failed login carrying a new sessionId in field 1.
	 * Any other first field is the user id of a success record, which is read up to field 17.
	 */
	public static void responseLogin(String response){
		loadingPopup.dismissLoadingPopup();

		if(response.isEmpty() || response.matches("0")){
			if(response.isEmpty()){
				Toast.makeText(context,context.getResources().getString(R.string.cant_connect_to_net),Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context, context.getResources().getString(R.string.some_error_occured),Toast.LENGTH_SHORT).show();
			}
		}else{
			String[] s = response.split("#");

			// Counts toward the three-attempt limit and reveals the forgot-password button; the
			// alert's OK calls goToMainPage(false), which does nothing.
			if(s[0].matches("0")){

				showAlert(false, context.getResources().getString(R.string.sorry), context.getResources().getString(R.string.authentication_failed));
				loginAttemptCount++;
				forgotPasswordBtn.setVisibility(View.VISIBLE);
				sessionId = s[1];

			}else{

				String[] separated = response.split("#");
				// Field positions: 0 user id, 1 full name, 4 user type, 5 status, 6 org id, 7 org
				// name, 8 maxUserCount, 9 message, 10 session id, 12 logo, 13 the role shown after
				// "logged in as", 14 minimum version, 15 usage flag, 16 org role type, 17 movement
				// threshold.
				userId = Integer.parseInt(separated[0]);
				userType = Integer.parseInt(separated[4]);
				int status = Integer.parseInt(separated[5]);
				orgId = Integer.parseInt(separated[6]);
				maxUserCount = Integer.parseInt(separated[8]);
				msg = separated[9];
				sessionId = separated[10];
				fullName = separated[1];
				orgName = separated[7];
				orgLogo = separated[12];
				String loggedInAs = separated[13];
				checkIfUsageExceeded(separated[15]);
				// Only these two are parsed under a catch; if field 16 fails, field 17 is not read
				// and both keep their earlier values.
				try {
					orgRoleType = Integer.parseInt(separated[16]);
					movementThreshold = Integer.parseInt(separated[17]);
				} catch (NumberFormatException e){
					Log.e("Error Login", e.toString());

				}
				Log.d("LogInActivity", "username : " + userName + " OrgId : " + orgId + " UsageExceeded : " + isUsageExceeded);

				// The version check comes first: an outdated app gets only the update dialog,
				// whatever the status.
				if(!isOutOfDate(separated[14])){
					// Status 1 is active: a pressed login shows the welcome dialog first, while an
					// automatic one goes straight on. Status 0 and 2 show a refusal, and 3 marks
					// the paid version expired but still enters. Any other value only closes the
					// popup.
					if(status==1){
						if(isLoginPressed){
							showAlert(true, context.getResources().getString(R.string.welcome) +"\n"+fullName, context.getResources().getString(R.string.you_are_logged_in_as) + " " + loggedInAs );
						}else{
							goToMainPage(true);
						}
					}

					if(status==0){
						showAlert(false, context.getResources().getString(R.string.sorry), context.getResources().getString(R.string.you_are_disabled_by_admin));
					}

					if(status==2){
						showAlert(false, context.getResources().getString(R.string.sorry), context.getResources().getString(R.string.access_denied_contact_solution_provider));
					}

					if(status==3){
						isPaidVersionExpired =true;
						goToMainPage(true);
					}
				}else{
					showOutOfDateAlert(context.getResources().getString(R.string.update_required), context.getResources().getString(R.string.update_required_des));
				}
			}
		}
	}

	/**
	 * Result dialog that back can't dismiss; OK passes the result to goToMainPage, so only a true
	 * result continues.
	 */
	private static void showAlert(boolean result, String title, String message) {
		final boolean isAuthenticationSuccess = result;
		final AlertDialog alertDialog = new AlertDialog.Builder(
				context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		alertDialog.setButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {


				goToMainPage(isAuthenticationSuccess);
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Update opens the app's store page through the market: scheme; Cancel closes this screen.
	 */
	private static void showOutOfDateAlert(String title, String message) {
		new androidx.appcompat.app.AlertDialog.Builder(context).setTitle(title)
				.setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(
						context.getResources().getString(R.string.update),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {


								Intent browserIntent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.meldebex.mobile.gps.pipenetwork"));
								context.startActivity(browserIntent);
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {

								activity.finish();
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Shows the server message and goes on to the main screen only when OK is tapped.
	 */
	private static void showMsg(String title, String message) {
		final AlertDialog alertDialog = new AlertDialog.Builder(
				context).create();
		alertDialog.setCancelable(false);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				saveAndStart();
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * For a true result, enters at once when msg is empty, otherwise after msg is shown; a false
	 * result does nothing.
	 */
	private static void goToMainPage(boolean result){

		if (result && msg.isEmpty()) {

			saveAndStart();

		}else if(result && !msg.isEmpty() ) {

			showMsg(context.getResources().getString(R.string.message), msg);

		}

	}

	/**
	 * Counts the launch, saves the credentials unless incogntoMode is on, forwards any opened
	 * KML/KMZ path and replaces this screen with MainActivity.
	 */
	private static void saveAndStart(){
		launchCount++;
		if (!incogntoMode){
			saveUser(userName, password, userType);
		}
		Intent intent = new Intent(context, MainActivity.class);

		if(!kmzUriString.isEmpty()){
			intent.putExtra("kmzUriString",kmzUriString);
		}
		context.startActivity(intent);
		activity.finish();
	}


	/**
	 * commit writes synchronously, so the values are stored before the screen finishes.
	 */
	private static void saveUser(String userName, String password, int userType){
		SharedPreferences preferences = context.getSharedPreferences("saveddata", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("username", userName);
		editor.putString("password", password);
		editor.putInt("userType", userType);
		editor.putInt("launchCount", launchCount);
		editor.commit();

	}

	/**
	 * Restores the saved credentials, user type, launch count and language. When a username exists
	 * it logs in at once with isLoginPressed false, so a valid login skips the welcome dialog.
	 */
	private void loadUser(){
		SharedPreferences preferences = getSharedPreferences("saveddata", 0);
		userName = preferences.getString("username", null);
		password = preferences.getString("password", null);
		userType = preferences.getInt("userType", 2);
		launchCount = preferences.getInt("launchCount", 0);
		lang = preferences.getString("language", null);
		loadLanguage(lang);

		if (userName == null) {
			Log.d("LogInActivity", "No user Found");
		} else {
			authenticateUser(userName, password);
			usertxt.setText(userName);
			passwordtxt.setText(password);
		}

	}

	/**
	 * Wires the contact, register and forgot-password buttons; forgotPasswordBtn is static so
	 * responseLogin can reveal it after a failed login.
	 */
	private void setUpContactUsBtns(){

		emailus = (ImageButton) findViewById(R.id.email_login);
		emailus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String message = getResources().getString(R.string.newuserdes);

				// SENDTO with a mailto URI limits the chooser to mail apps; the recipient and body
				// come from string resources.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
						Uri.fromParts(
								"mailto",getResources().getString(R.string.email),
								null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "New User Registration : Pipeline Map");
				emailIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(Intent.createChooser(emailIntent, "Send email"));
			}
		});

		callus = (ImageButton) findViewById(R.id.call_login);

		callus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				callUsClicked();

			}
		});

		sms = (ImageButton) findViewById(R.id.sms_login);
		sms.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String message = getResources().getString(R.string.newusersmsdes);

				Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
						Uri.fromParts(
								"smsto", getResources().getString(R.string.phone),
								null));
				smsIntent.putExtra("sms_body", message);
				startActivity(Intent.createChooser(smsIntent, "Send SMS"));
			}
		});


		whatsappBtn = (ImageButton)findViewById(R.id.whatsapp_login);
		whatsappBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				whatsappClicked();
			}
		});
		facebookBtn = (ImageButton)findViewById(R.id.fb_login);
		facebookBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				facebookClicked();
			}
		});

		newuserbtn = (Button) findViewById(R.id.newUserbtn);
		newuserbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context, RegisterNewOrgByPayment.class);
				startActivity(intent);

			}
		});

		forgotPasswordBtn = (Button)findViewById(R.id.forgotPwdBtn);
		forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				forgotPasswordClicked();
			}
		});
	}

	/**
	 * Needs a username in the field; an empty field gets an error mark instead of a request.
	 */
	private void forgotPasswordClicked(){
		String userNameToReset;
		userNameToReset = usertxt.getText().toString();
		if(userNameToReset.isEmpty()){
			usertxt.setError(context.getResources().getString(R.string.required));

		}else{
			confirmReset(context.getResources().getString(R.string.confirm), context.getResources().getString(R.string.confirm_reset_des),userNameToReset );
		}

	}

	/**
	 * Sends only the encoded username to the reset endpoint through RequestData while the loading
	 * popup shows.
	 */
	private void resetPasswordRequest(String userNameReset){

		loadingPopup.showLoadingPopUp(activity);

		String getdata = "SetForgotPassword?loginId=" + Uri.encode(userNameReset);
		getdata = ip + getdata;
		getdata = getdata.replaceAll(" ", "%20");

		Log.d("api_req", getdata);

		RequestData getRequest = new RequestData(this);
		getRequest.execute(getdata, "receive", "resetPasswordLogin");
	}

	/**
	 * Closes the popup; "0" means the server refused and an empty reply means no connection, while
	 * anything else counts as success.
	 */
	public static void resetPasswordResponse(String response){
		loadingPopup.dismissLoadingPopup();

		if(response.isEmpty() || response.equals("0")){

			if(response.equals("0")){
				Toast.makeText(context, context.getResources().getString(R.string.failed),Toast.LENGTH_LONG).show();
			}
			if(response.isEmpty()){
				Toast.makeText(context, context.getResources().getString(R.string.unable_to_connect_to_server),Toast.LENGTH_LONG).show();
			}

		}else{

			msgReport(context.getResources().getString(R.string.success), context.getResources().getString(R.string.reset_password_success));

		}
	}

	/**
	 * Asks for confirmation before opening the dialer with the support number; if no activity
	 * accepts the intent, a failure toast is shown.
	 */
	private void callUsClicked(){
		new androidx.appcompat.app.AlertDialog.Builder(context).setTitle( getResources().getString(R.string.note))
				.setMessage(getResources().getString(R.string.telephonic_support_msg))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								try {
									Intent callIntent = new Intent(Intent.ACTION_DIAL,
											Uri.parse("tel:" + getResources().getString(R.string.phone)));
									startActivity(callIntent);
								}
								catch(ActivityNotFoundException e){
									Toast.makeText(context, context.getResources().getString(R.string.failed),Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * Sends the registration text straight to a fixed chat app package with the support number;
	 * any failure, such as the app not being installed, shows a not-found toast.
	 */
	private void whatsappClicked(){
		try {
			String message = getResources().getString(R.string.newusersmsdes);
			Intent sendIntent = new Intent(Intent.ACTION_MAIN);
			sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			sendIntent.putExtra("jid",  getResources().getString(R.string.whatsapp_phone)+"@s.whatsapp.net");
			sendIntent.setPackage("com.whatsapp");
			startActivity(sendIntent);
		}
		catch(Exception e) {
			Log.d("LoginActivity", e.toString());
			Toast.makeText(context, getResources().getString(R.string.whatsapp_not_found),Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Errors while opening the link are only logged.
	 */
	private void facebookClicked(){
		try {
			Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
			String facebookUrl = getFacebookPageURL(this);
			facebookIntent.setData(Uri.parse(facebookUrl));
			startActivity(facebookIntent);
		} catch(Exception e){
			Log.d("LoginActivity", e.toString());
		}
	}


	//method to get the right URL to use in the intent
	public String getFacebookPageURL(Context context) {
		// Picks the link form by the installed app's version code: at or above the threshold, a
		// facewebmodal link wrapping FACEBOOK_URL; below it, a page-id link; without the app, the
		// plain web URL.
		PackageManager packageManager = context.getPackageManager();
		try {
			int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
			if (versionCode >= 3002850) { //newer versions of fb app
				return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
			} else { //older versions of fb app
				return "fb://page/" + FACEBOOK_PAGE_ID;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return FACEBOOK_URL; //normal web url
		}
	}


	/**
	 * Compares the app version 1.8 with the server's minimum, e.g. "2.0" is out of date and "1.8"
	 * is not; an unparsable value counts as up to date.
	 */
	private static boolean isOutOfDate(String updateVersion){
		try {
			currentVersion = Double.parseDouble("1.8");
			minimumVersionRequired = Double.parseDouble(updateVersion);

			if (currentVersion<minimumVersionRequired){

				return true;
			}

		} catch(Exception e){
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Only "0" means within the usage limit; any other value sets isUsageExceeded.
	 */
	private static void checkIfUsageExceeded(String error){
		if(error.equals("0")){
			isUsageExceeded = false;
		}else{
			isUsageExceeded = true;

		}
	}

	/**
	 * Reads a stored purchase request and its details; when one exists, shows the retry dialog and
	 * returns true so onCreate skips the automatic login.
	 */
	private boolean localLoadFailedPurchases() {
		boolean isFound = false;
		SharedPreferences preferences = getSharedPreferences("saveddata", 0);
		failedPurchaseReq = preferences.getString("purchases", null);
		failedPurchaseTime = preferences.getString("purchaseTime", null);
		failedPurchaseDevice = preferences.getString("purchaseDevice", null);
		failedPurchaseEvent = preferences.getString("purchaseEvent", null);

		if(failedPurchaseReq!=null) {

			showAlert(getResources().getString(R.string.failed_purchase_found), getResources().getString(R.string.retry_failed_purchase), failedPurchaseReq,failedPurchaseTime,failedPurchaseDevice,failedPurchaseEvent);
			isFound = true;
		}
		return isFound;
	}

	/**
	 * Removing "purchases" stops the retry prompt on the next start, because
	 * localLoadFailedPurchases checks only that key; apply writes in the background.
	 */
	private static void deleteLocalData() {
		SharedPreferences preferences = context.getSharedPreferences("saveddata", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("purchases");
		editor.remove("purchaseTime");
		editor.remove("purchaseDevice");
		editor.apply();
	}

	/**
	 * Retry resends the stored request and logs it with status 1, and Later runs the saved login;
	 * the dialog can't be cancelled, so one of the two must be chosen.
	 */
	private void showAlert(final String title, final String message, final String unsavedReq,final String time,final String device,final String item) {
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.retry),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(unsavedReq!=null) {

					loadingPopup.showLoadingPopUp(activity);
					Log.d("api_req", unsavedReq);
					RequestData getRequest = new RequestData(context);
					getRequest.execute(unsavedReq, "send", "failedPurchaseReq");
					purchaseLogRequest(item, time, device, unsavedReq);
				}

			}
		});
		builder.setNegativeButton(getResources().getString(R.string.later),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				loadUser();
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * Message dialog whose OK only closes it.
	 */
	public static void msgReport(String title, String message){

		new androidx.appcompat.app.AlertDialog.Builder(context).setTitle( title)
				.setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(context.getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {

							}
						}).show();


	}
	/**
	 * Sends the reset request only after OK.
	 */
	public void confirmReset(String title, String message, final String userNameReset){
		new androidx.appcompat.app.AlertDialog.Builder(context).setTitle( title)
				.setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(context.getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {

								resetPasswordRequest(userNameReset);
							}
						})
				.setNegativeButton(context.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * A reply other than "0" or empty clears the stored purchase; otherwise an error report is
	 * sent and the stored data stays until a report is accepted.
	 */
	public static void failedPurchaseResponse(String response) {

		loadingPopup.dismissLoadingPopup();

		if(!response.matches("0") && !response.isEmpty()){
			deleteLocalData();
			msgReport(context.getResources().getString(R.string.success),context.getResources().getString(R.string.purchase_completed_sucessfully));

		} else{
			sendErrorReportRequest();

		}
	}

	/**
	 * Logs the stored request with status 2, using MainActivity.ip rather than ip. '&' in the
	 * request becomes '_' so it travels as one query value, e.g. "a=1&b=2" becomes "a=1_b=2".
	 */
	public static void sendErrorReportRequest() {
		String apiString = failedPurchaseReq.replaceAll("&","_");
		loadingPopup.showLoadingPopUp(activity);
		String getdata = "SetPurchaseLog?item=" + failedPurchaseEvent
				+"&pDateTime="+failedPurchaseTime
				+"&device="+failedPurchaseDevice
				+"&apiString="+apiString
				+"&status="+2;

		getdata = MainActivity.ip + getdata;
		getdata = getdata.replaceAll(" ", "%20");

		Log.d("api_req", getdata);

		RequestData getRequest = new RequestData(context);
		getRequest.execute(getdata, "send", "errorReportPurchase");

	}

	/**
	 * The stored purchase is cleared only when the report is accepted; "0" and an empty reply get
	 * separate error messages.
	 */
	public static void errorReportResponse(String response) {
		loadingPopup.dismissLoadingPopup();

		if(response.matches("0") || response.isEmpty()){
			if (response.matches("0")) {
				msgReport(context.getResources().getString(R.string.error), context.getResources().getString(R.string.failed_to_send_error_report));
			} else {
				msgReport(context.getResources().getString(R.string.error), context.getResources().getString(R.string.cant_connect_to_net));
			}
		}else{
			deleteLocalData();
			msgReport(context.getResources().getString(R.string.error_report_send), context.getResources().getString(R.string.error_report_send_des));
		}
	}

	/**
	 * Same log call as sendErrorReportRequest but with status 1, sent alongside the retried
	 * purchase.
	 */
	public static void purchaseLogRequest(String item,String PDateTime,String device,String apiString){

		String getdata = "SetPurchaseLog?item=" + item
				+"&pDateTime="+PDateTime
				+"&device="+device
				+"&apiString="+apiString.replaceAll("&","_")
				+"&status="+1;

		getdata = MainActivity.ip + getdata;
		getdata = getdata.replaceAll(" ", "%20");

		Log.d("api_req", getdata);

		RequestData getRequest = new RequestData(context);
		getRequest.execute(getdata, "send", "logPurchase");
	}

	/**
	 * Sets the default locale and updates the base context's configuration; null leaves the
	 * current language, and errors are only printed.
	 */
	private void loadLanguage(String prefLang){
		try {
			if(prefLang!=null) {
				Locale locale = new Locale(prefLang);
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Fills both fields without an instance, so onCreate must already have assigned them.
	 */
	public static void fillAutomaticallySms(String username, String pwd){
		usertxt.setText(username);
		passwordtxt.setText(pwd);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.help_menu, menu);
		// The help item is inflated but hidden.
		menu.findItem(R.id.helpBtn).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Home presses advance button2Count only right after a logo tap (button1Count ahead).
		// Otherwise it drops to 0, which breaks the sequence because the next logo tap then resets
		// button1Count.
		if (id == android.R.id.home) {
			if(button1Count>button2Count){
				button2Count++;
			}else{
				button2Count=0;
			}
			return true;
		}else if (id == R.id.helpBtn) {

			Intent intent = new Intent(this, SplashScreenActivity.class);
			startActivity(intent);

			return true;
		}return super.onOptionsItemSelected(item);
	}


}
