/*
 * An Android activity for editing one network device: its description, one attached photo,
 * per-terminal signal levels and, for node devices, the attached customers. onCreate reads the
 * launching intent's extras into fields and builds either signal rows, where each output is input
 * minus that port's loss, or free-text label rows for patch panels. The save button hands the
 * description, image name, calculated values, a ",,"-joined label string and the custom-loss
 * string to GameView.modifyDeviceDescription, then finishes. Photos go from the camera or a picker
 * through a crop step to UploadImage. The static callbacks modifyImgUrl, deleteImageResponse and
 * loadCableDataResponse use static views and context that onCreate sets, so they work only after
 * onCreate has run.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A single instance is expected at a time, because many views and values are kept in static fields
 * that the static response callbacks reach without an instance.
 */
public class AddDeviceDecription extends Activity {
	
	/**
	 * Twelve fibre description boxes in the fixed order blue, orange, green, brown, slate, white,
	 * red, black, yellow, violet, rose, aqua; index i matches index i of the three checkbox lists.
	 */
	static List<EditText> desTextList;
	 
	 /**
	  * Fibre presence boxes; box i is checked when character i of field 7 of the cable response is
	  * 'T'.
	  */
	 static List<CheckBox> colorCheckBoxList;
	 
	 /**
	  * First status row; box i is checked from character i of field 9 of the cable response.
	  */
	 static List<CheckBox> checkBoxStatusList;

	 /**
	  * Second status row; box i is checked from character i of field 10 of the cable response.
	  */
	 static List<CheckBox> checkBoxStatusList1;

	 
	 /**
	  * Static so that modifyImgUrl and deleteImageResponse can update imageUrl; an empty imageUrl
	  * means the device has no photo, and the photo buttons test exactly that.
	  */
	 static String deviceName, imageUrl, junctionId;
	 
	 String deviceDes, cableId, deviceId;
	   // Activity request codes
	 private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
	   /**
	    * Request code for the picker result; it is handled in onActivityResult next to the camera
	    * and crop codes.
	    */
	   private static final int SELECT_IMAGE=200;
	   private static final int CROP_IMAGE = 300;
	   /**
	    * Used both as a checkPermission type and as the runtime-permission request code.
	    */
	   private static final int WRITE_EXTERNAL = 25;
	   /**
	    * Camera permission request code; onRequestPermissionsResult retries captureImage when this
	    * request is granted.
	    */
	   private static final int ACCESS_CAMERA = 26;
	 /**
	  * fileUri is where the camera writes, read back when the capture result arrives; cropUri is
	  * the crop output, used when the crop app returns no URI of its own.
	  */
	 private Uri fileUri,cropUri;
	 	/**
	 	 * Type values for getOutputMediaFile; performCrop passes the literal 2, which equals
	 	 * MEDIA_TYPE_IMAGE_CROP.
	 	 */
	 	public static final int MEDIA_TYPE_IMAGE = 1;
	 	public static final int MEDIA_TYPE_IMAGE_CROP = 2;
	 	// directory name to store captured images and videos
	 	static String IMAGE_DIRECTORY_NAME = "PipelineMap";
	 static RelativeLayout photoLayout;
	 /**
	  * Set in onCreate so static callbacks can show toasts and start requests.
	  */
	 static Context context;
	 static Activity activity;
	 	static CheckBox blue,orange,green,brown,slate,white,red,black,yellow,violet,rose,aqua;
	 	static CheckBox blue_status,orange_status,green_status,brown_status,slate_status,white_status,red_status,
	 	black_status,yellow_status,violet_status,rose_status,aqua_status;
	 	CheckBox isCustomLoss;
	 	static CheckBox blue_status1,orange_status1,green_status1,brown_status1,slate_status1,white_status1,
	 	red_status1,black_status1,yellow_status1,violet_status1,rose_status1,aqua_status1;
	 	EditText bluetxt,orangetxt,greentxt,browntxt,slatetxt,whitetxt,redtxt,blacktxt,yellowtxt,violettxt,rosetxt,aquatxt;
	 	EditText deviceDescription;
	 	TextView deviceHeading;
	 	static ImageButton viewImageBtn;
	 	TextView viewDetail;
	 	Button addDeviceDesBtn, addCustomersBtn;
	 	Button cancelBtn;
	 	ImageButton galleryPhotoBtn;
	 	ImageButton deleteImageBtn;
	 	ImageButton addPhotoBtn;
		/**
		 * Reset to 0 by loadCustomerData and raised by one for each customer parsed from the
		 * response.
		 */
		public static int customerCount;

		ArrayList<String> terminalNames;
	 	String lossString, calculatedLoss, cableDesString, patchPanelDesString;
	 	/**
	 	 * When this is 1, setupTerminalDetails builds no rows and the signal section stays hidden.
	 	 */
	 	int devOutType = 0;
	 	/**
	 	 * File name of the pending crop output; onActivityResult launches the upload only when it
	 	 * is non-empty.
	 	 */
	 	private String cropImgName = "";
		 LinearLayout customerList;
	 	LinearLayout terminalDetailsLayout, terminalDetailsPatchPanelLayout, customerListLayout;
		 Animation customerListAnim;

		/**
		 * Row 0 of terminalEditTexts holds the input signal and rows 1.. show computed outputs;
		 * for patch panels it holds the label boxes instead. terminalLossEditTexts is parallel to
		 * the signal rows.
		 */
		List<EditText> terminalEditTexts, terminalLossEditTexts;
	 	int prev_req_code;
	 	/**
	 	 * Per-port losses as positive numbers; loss[k] belongs to terminal row k+1, so a valid
	 	 * setup has one fewer entry than there are rows.
	 	 */
	 	String[] loss;
	 	/**
	 	 * Text of the last parsed input signal; null until row 0 is typed into or prefilled.
	 	 */
	 	String inputSignal = null;
		 /**
		  * "X" (or empty) means no custom loss; any other value is a comma-separated loss list
		  * that overrides lossString.
		  */
		 String customLoss = "X";
	 	static String orgName = "";
	 	public static int orgId;
		 Transition transition = null;
		 String deviceUid;
		 /**
		  * Maps a customer id to its raw record with "#dummy" appended; editItem passes that
		  * record on.
		  */
		 HashMap<Integer,String> customerIdMap;
		 List<String> msoIdList;
		 List<String> msoNameList;
		 /**
		  * Public flags read in onResume: the first triggers a reload of the customer list and the
		  * second an extra junction save.
		  */
		 public static boolean isCustomerDataChanged;
		 public static boolean isSavingFirstCustomer;
		static RelativeLayout cableDetailsLayout;

		/**
		 * "1" marks a node device; only then is the customer section shown and loaded.
		 */
		String isNode = "0";

   
	 /**
	  * Reads the optional extras, wires all buttons, then builds the terminal rows, the customer
	  * list and the cable panel. Views must be found before setupTerminalDetails and
	  * setUpCableViewing run, because both write into them.
	  */
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_add_device_decription);
	        
	        // Touches outside the window do not close the activity, so unsaved edits are not
	        // dropped by a stray tap.
	        this.setFinishOnTouchOutside(false);
		context = this;
		activity = this;
		msoIdList = new ArrayList<>();
		msoNameList = new ArrayList<>();
		customerListAnim = AnimationUtils.loadAnimation(context,android.R.anim.fade_in);

	        // Each extra is read only when present; a missing key leaves the field at its initial
	        // value.
	        Bundle bundle = getIntent().getExtras();
	        if(bundle.containsKey("deviceHeading"))
	        	deviceName = bundle.getString("deviceHeading");
	        
	        if(bundle.containsKey("deviceDescription"))
	        	deviceDes = bundle.getString("deviceDescription");
	        
	        if(bundle.containsKey("jnId"))
	        	junctionId = bundle.getString("jnId");

		   if(bundle.containsKey("deviceId"))
			   deviceId = bundle.getString("deviceId");

		   if(bundle.containsKey("cableId"))
		   	cableId = bundle.getString("cableId");

		   if(bundle.containsKey("imageUrl"))
		   	imageUrl = bundle.getString("imageUrl");

		   if(bundle.containsKey("lossString"))
		   	lossString = bundle.getString("lossString");

		   if(bundle.containsKey("devOutType"))
		   	devOutType = bundle.getInt("devOutType");

		   if(bundle.containsKey("calculatedLoss"))
		   	calculatedLoss = bundle.getString("calculatedLoss");

		   if(bundle.containsKey("terminals"))
		   	terminalNames = bundle.getStringArrayList("terminals");

		   if(bundle.containsKey("cableDesString"))
		   	cableDesString = bundle.getString("cableDesString");

		   if(bundle.containsKey("orgId"))
		   	orgId = bundle.getInt("orgId");

		   if(bundle.containsKey("orgName"))
		   	orgName = bundle.getString("orgName");

		   if(bundle.containsKey("customLoss"))
		   	customLoss = bundle.getString("customLoss");

		   if(bundle.containsKey("deviceUid"))
		   	deviceUid = bundle.getString("deviceUid");

		   if (bundle.containsKey("isNode"))
		   	isNode = bundle.getString("isNode", "0");
	        
		   deviceHeading = (TextView) findViewById(R.id.device_heading_txt);
		   deviceHeading.setText(deviceName);
	        
		   deviceDescription = (EditText) findViewById(R.id.device_detail_txt);
		   EditTextFilter editTextFilter = new EditTextFilter();
		   deviceDescription.setFilters(editTextFilter.setCharFilter(400));
	        deviceDescription.setText(deviceDes);

		   isCustomLoss = findViewById(R.id.custom_loss_checkbox);

		   // A stored custom-loss list starts the box checked, so the first setupTerminalDetails
		   // call uses those losses instead of lossString.
		   if(!customLoss.isEmpty() && !customLoss.equals("X")) {
			   isCustomLoss.setChecked(true);
			   Log.d("customLossLoaded", "=" + customLoss);
		   }

		   // Toggling rebuilds the rows with the other loss source, then enables or disables the
		   // loss boxes and recomputes the outputs.
		   isCustomLoss.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			   @Override
			   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				   // A loss list shorter than the rows, or an unparseable input, is logged and
				   // leaves the rows as they were just rebuilt.
				   try{
						 // Same guard as setupTerminalDetails, plus a check that rows were built
						 // once; patch panels never build these rows.
						 if(!lossString.isEmpty() && !terminalNames.isEmpty() && devOutType != 1
								 && terminalLossEditTexts != null){
							 setupTerminalDetails();
							 int count = 0;
							 for (EditText editText : terminalLossEditTexts) {
								 // Row 0 is the input row and never has an editable loss.
								 if(count > 0)
								 	editText.setEnabled(isChecked);
								 count++;
							 }

							 if(inputSignal != null) {
								 double input = Double.parseDouble(inputSignal);
								 // Example: three terminals and losses "3.5,7.2" give 3 == 2 + 1,
								 // so outputs are recomputed; any other count skips the
								 // calculation.
								 if(terminalEditTexts.size() == loss.length + 1)
									 calculateOutput(input, loss);
							 }
						 }
					 } catch (ArrayIndexOutOfBoundsException e) {
					 	e.printStackTrace();
					 } catch (NumberFormatException e) {
						 Log.e("AddDeviceDes CustomLoss",e.toString());
					 }
			   }
		   });

		   addDeviceDesBtn = (Button) findViewById(R.id.add_device_detail_btn);
		   addDeviceDesBtn.setOnClickListener(new View.OnClickListener() {
			   @Override
			  public void onClick(View v) {
				   // Saving is limited to users whose userType is at most 1; others get an
				   // access-denied toast.
				   if(allowAccess()) {
					   String deviceDes = deviceDescription.getText().toString();
					   Log.d("CalculatedLoss", " = " + calculatedLoss);
					   // Patch panels send their per-terminal labels in place of the twelve fibre
					   // descriptions.
					   if (deviceName.contains("Patch Panel"))
						   GameView.modifyDeviceDescription(deviceDes, imageUrl, calculatedLoss, getPatchPanelDesString(), customLoss);
					   else
						   GameView.modifyDeviceDescription(deviceDes, imageUrl, calculatedLoss, getCableDesString(), customLoss);
					   // Nothing is sent to a server here; the edited values go only to GameView
					   // before the activity closes.
					   finish();
				   }
			  }
		  });
	        
	        
	        cancelBtn = (Button) findViewById(R.id.cancel_device_detail_btn);
	        cancelBtn.setOnClickListener(new View.OnClickListener() {
				 @Override
				  public void onClick(View v) {
					 finish();
				  }
		});
	        
	        addPhotoBtn = (ImageButton) findViewById(R.id.add_photo_btn);
	        addPhotoBtn.setOnClickListener(new View.OnClickListener() {
				 @Override
				  public void onClick(View v) {
					 // Only one photo per device: a new one can be added only after the current
					 // one is deleted.
					 if(imageUrl.isEmpty()) {
						 if(allowAccess()) {
							 captureImage();
						 }
					 } else {
						 showAlertWithoutDelete(getResources().getString(R.string.alert), getResources().getString(R.string.delete_attached_img_first));
					 }
				  }
		});

		   galleryPhotoBtn = (ImageButton) findViewById(R.id.add_photo_gallery_btn);
		   galleryPhotoBtn.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   if(allowAccess()) {
					   if (imageUrl.isEmpty()) {
						   selectImage();
					   } else {
						   showAlertWithoutDelete(getResources().getString(R.string.alert), getResources().getString(R.string.delete_attached_img_first));
					   }
				   }
			  }
		   });

		   viewImageBtn = (ImageButton) findViewById(R.id.view_imageButton);
		   viewImageBtn.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   // The photo is viewed from the image server path, not from a local file.
				   String url = LoginActivity.ip_image + "pdata/" + imageUrl;
				   Log.d("api_req","---"+url);
				   openImageViewer(url);
			  }
		   });

		   // modifyImgUrl enables this button again once an upload reports a new image name.
		   if(imageUrl.isEmpty())
			   viewImageBtn.setEnabled(false);

		   deleteImageBtn = (ImageButton) findViewById(R.id.delete_imagebtn);
		   deleteImageBtn.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   if(allowAccess()) {
					   // Deleting asks for confirmation first; the OK button of showAlert sends
					   // the delete request.
					   if(!imageUrl.isEmpty())
						   showAlert(getResources().getString(R.string.confirm), getResources().getString(R.string.confirm_delete_pic_des));
					   else Toast.makeText(context,getResources().getString(R.string.no_image),Toast.LENGTH_SHORT).show();
				   }
			   }
		   });
	        
		terminalDetailsLayout = (LinearLayout) findViewById(R.id.terminalDetailLayout);
		terminalDetailsPatchPanelLayout = (LinearLayout) findViewById(R.id.terminalDetailPatchPanelLayout);
		customerListLayout = findViewById(R.id.customerListLayout);
		customerList = findViewById(R.id.customerList);

		photoLayout = findViewById(R.id.cam_button_layout);

		addCustomersBtn = findViewById(R.id.add_customer_btn);
		addCustomersBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AddCustomers.class);
				intent.putExtra("jnId", junctionId);
				intent.putExtra("orgId", orgId);
				intent.putExtra("deviceId", deviceId);
				intent.putExtra("deviceUid", deviceUid);
				// The customer screen opens only when both device identifiers came in the extras.
				if(deviceId != null && deviceUid != null)
				startActivity(intent);
			}
		});

		// Device names containing "Patch Panel" get label rows; every other device gets signal
		// rows and, for nodes, the customer list.
		if (deviceName.contains("Patch Panel"))
			setupTerminalDetailsForPatchPanel();
		else {
			setupTerminalDetails();
			if(isNode.equals("1")) {
				setUpCustomersLayout();
				loadCustomerData();
			}
		}

		   viewDetail = (TextView) findViewById(R.id.viewdetail);
		   viewDetail.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   // Acts as a toggle: a hidden panel is fetched from the server and shown by
				   // loadCableDataResponse, a visible one is simply hidden.
				   if(cableDetailsLayout.getVisibility() == View.GONE) {
					   if(!cableId.isEmpty())
					   	loadDataRequest();
				   } else cableDetailsLayout.setVisibility(View.GONE);
			  }
		  });

		   // Without a cable id there is nothing to fetch, so the link is hidden.
		   if(cableId.isEmpty())
			   viewDetail.setVisibility(View.GONE);
	      
	        // Also fills the fibre boxes from cableDesString, which getCableDesString reads back
	        // on save.
	        setUpCableViewing();
	    }

	/**
	 * Builds one row per terminal name in terminalDetailInnerLayout, replacing any earlier rows
	 * and both row lists. The first row takes the input signal; later rows show a negative loss
	 * and a computed output. Watchers keep loss, inputSignal, customLoss and calculatedLoss in
	 * step with what is typed.
	 */
	private void setupTerminalDetails() {
		if(!lossString.isEmpty() && !terminalNames.isEmpty() && devOutType != 1){
			terminalDetailsLayout.setVisibility(View.VISIBLE);

			LinearLayout terminalLayout = findViewById(R.id.terminalDetailInnerLayout);
			// Earlier rows are removed so a rebuild after the custom-loss toggle does not
			// duplicate rows.
			terminalLayout.removeAllViews();

			LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param1.setMargins(5, 5, 5, 5);
			param1.weight = 1;

			LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param2.setMargins(5, 2, 2, 2);

			LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param3.setMargins(5, 2, 2, 2);
			param3.weight = (float) 0.45;
			// COMPLEX_UNIT_PX returns the value unchanged, so the width is the pixel size of the
			// dimension resource.
			param3.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.edittext_width), getResources().getDisplayMetrics());

			LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param4.setMargins(5, 2, 2, 2);
			param4.weight = (float) 0.05;

			param2.weight = (float) 0.25;
			param2.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textview_width), getResources().getDisplayMetrics());

			float txtsize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textview_textsize), getResources().getDisplayMetrics());

			terminalEditTexts = new ArrayList<>();
			terminalLossEditTexts  = new ArrayList<>();
			// One-element array used as the running row index inside the loop.
			final int count[] = new int[1];
			final boolean isCustomLossEnabled = isCustomLoss.isChecked();
			// Custom mode uses customLoss, seeded from lossString when none is stored; normal mode
			// uses lossString and resets customLoss to "X", so a save records no custom loss.
			if(isCustomLossEnabled) {
				if(customLoss.isEmpty() || customLoss.equals("X"))
					customLoss = lossString;
				loss = customLoss.split(",");
			} else {
				loss = lossString.split(",");
				customLoss = "X";
			}
			// calculatedLoss is "input,out1,out2,..." from an earlier save, used below to prefill
			// the rows.
			String[] calCulatedLoss = null;
			if(!calculatedLoss.isEmpty())
				calCulatedLoss = calculatedLoss.split(",");
			for(String name: terminalNames){
				final RelativeLayout lLayout_bg = new RelativeLayout(context);
				LayoutInflater inflater = LayoutInflater.from(context);
				final View view = inflater.inflate(R.layout.device_item, lLayout_bg, true);
				RelativeLayout.LayoutParams rprms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				TextView terminal = (TextView) view.findViewById(R.id.terminal_txt);
				terminal.setText(name);
				final EditText lossTxt = view.findViewById(R.id.loss_txt);
				final EditText inputTxt = view.findViewById(R.id.signal_txt);
				terminalEditTexts.add(inputTxt);
				terminalLossEditTexts.add(lossTxt);
				if(!isCustomLossEnabled)
					lossTxt.setEnabled(false);
				// Rows after the first get a loss watcher; finalI - 1 is the index into loss, so
				// row 2 edits loss[1].
				if(count[0] > 0) {
					final int finalI = count[0];
					lossTxt.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// Clearing the box puts back a lone "-", so the minus sign stays in
							// front and the cursor sits after it.
							if (s.length() == 0) {
								lossTxt.setText("-");
								lossTxt.setSelection(1);
							}
						}

						@Override
						public void afterTextChanged(Editable s) {
							String lossS = s.toString();

							// Every "-" is removed once the text starts with one, so "-3.5" is
							// stored as the positive loss 3.5.
							if (lossS.startsWith("-"))
								lossS = lossS.replaceAll("-", "");

							if(!lossS.isEmpty()) {
								try {
									double valueS = Double.parseDouble(lossS);

									// The value goes through Double, so "3" is stored as "3.0".
									loss[finalI -1] = "" + valueS;
									// Only custom mode writes the edited list back into
									// customLoss; otherwise the edit changes the outputs but is
									// not kept.
									if(isCustomLossEnabled) {
										customLoss = toCSV(loss);
										Log.d("lossString", customLoss+" ip("+inputTxt.getText().toString()+")");
									}
									if (inputSignal != null) {
										double input = Double.parseDouble(inputSignal);
										if (terminalEditTexts.size() == loss.length + 1)
											calculateOutput(input, loss);
									}


								} catch (Exception e) {
									e.printStackTrace();
								}
							} else emptyCalculatedValues(loss);

						}
					});
					// The watcher is attached first, so this initial text also runs it and stores
					// the value back through Double.
					lossTxt.setText("-" + loss[count[0] - 1]);
					// Output boxes consume every touch, so they cannot be focused or typed into;
					// only calculateOutput fills them.
					inputTxt.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							return true;
						}
					});
				}
				else {
					// The input row has no loss of its own.
					lossTxt.setText("");
					lossTxt.setEnabled(false);
					inputTxt.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {

						}

						@Override
						public void afterTextChanged(Editable s) {
							String inputS = s.toString();

							// A parseable input is kept in inputSignal and all outputs are
							// recomputed; an empty box clears the outputs and calculatedLoss, and
							// unparseable text leaves them unchanged.
							if(!inputS.isEmpty()) {
								try {
									double input = Double.parseDouble(inputS);
									inputSignal = inputS;
									if(terminalEditTexts.size() == loss.length + 1)
										calculateOutput(input,loss);

								} catch (Exception e) {
									e.printStackTrace();
								}
							} else emptyCalculatedValues(loss);
						}
					});
				}

				terminalLayout.addView(view, rprms);
				count[0]++;

			}
			// Saved value i goes to row i and value 0 also becomes inputSignal. Setting row 0
			// fires its watcher, which recomputes the outputs from the current losses; the loop
			// then overwrites the output boxes with the saved values. Fewer saved values than rows
			// stops the loop early, and later rows keep what the watcher computed.
			if(calCulatedLoss != null) {
				try {
					int i = 0;
					for (EditText editText : terminalEditTexts) {
						editText.setText(calCulatedLoss[i]);
						if (i == 0)
							inputSignal = calCulatedLoss[i];
						i++;
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		}
	}

	//Convert String[] to CSV string
	public static String toCSV(String[] array) {
		// Joins the entries with single commas, e.g. {"3.0","7.2"} gives "3.0,7.2"; an empty array
		// gives "".
		String result = "";
		if (array.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (String s : array) {
				sb.append(s).append(",");
			}
			result = sb.deleteCharAt(sb.length() - 1).toString();
		}
		return result;
	}

	/**
	 * For each port, output = ip - loss, formatted with three decimals and a dot separator
	 * (Locale.US). Example: ip 10 and losses "3.5","7.2" fill rows 1 and 2 with "6.500" and
	 * "2.800" and set calculatedLoss to "10.0,6.500,2.800". Callers check first that there are
	 * exactly loss.length + 1 rows.
	 */
	private  void calculateOutput(double ip, String[] loss) {
		calculatedLoss = String.valueOf(ip);
		for(int i = 0; i < loss.length; i++) {
			double lossByport = Double.parseDouble(loss[i]);
			double op = ip - lossByport;
			Log.d("Cal Loss",op+" = "+ip+" - "+lossByport);
			String opString = String.format(Locale.US, "%.3f",op);
			terminalEditTexts.get(i+1).setText(opString);

			calculatedLoss = calculatedLoss + "," + opString;
		}
	}

	/**
	 * Clears every output box that exists and empties calculatedLoss; the size check keeps the
	 * loop within the built rows.
	 */
	private void emptyCalculatedValues(String[] loss) {
		calculatedLoss = "";
		for(int i = 0; i < loss.length && i + 1 < terminalEditTexts.size(); i++) {
			terminalEditTexts.get(i+1).setText("");
		}
	}

	/**
	 * The MSO list is requested here; only the customer records fill the visible list.
	 */
	private void setUpCustomersLayout() {
		customerListLayout.setVisibility(View.VISIBLE);
		requestMsoList();
	}

	/**
	 * Expects records "id#name" joined by "&&"; "0" or an empty reply adds nothing. The two lists
	 * are parallel and are appended to without being cleared first.
	 */
	private void requestMsoList() {
		String req ="GetMsoList?orgId="+orgId;
		// Only spaces are escaped; other characters in the address stay as they are.
		String api_req = (MainActivity.ip + req).replaceAll(" ", "%20");
		Log.d("api_req", api_req);

		StringRequest postReq = new StringRequest(Request.Method.GET, api_req,
				response -> {
					Log.d("Result", response);
					if (!response.isEmpty() && !response.equals("0")) {
						String[] list = response.split("&&");
						for (int i = 0; i < list.length; i++) {
							String[] msoData = list[i].split("#");
							msoNameList.add(msoData[1]);
							msoIdList.add(msoData[0]);
						}
					}
				}, error -> VolleyLog.d("Result", "Error: " + error.getMessage()));

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(postReq,"api_req");
	}

	/**
	 * Inflates one customer row, fills its fields and appends it to customerList with a fade. The
	 * row's view id is set to the customer id, which the long-press popup later uses to find the
	 * record.
	 */
	private void addCustomerData(final int id, final String name,
								 final String mso, final String customerCode, final String macId,
								 final String address, final String phoneNum, final String purpose, final String customerStatus) {
		final RelativeLayout lLayout_bg = new RelativeLayout(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.customer_item, lLayout_bg, true);
		LinearLayout.LayoutParams rprms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView nameTxt = view.findViewById(R.id.name_txt);
		TextView msoTxt = view.findViewById(R.id.mso_txt);
		TextView customerCodeTxt = view.findViewById(R.id.customercode_txt);
		TextView macIdTxt = view.findViewById(R.id.macid_txt);
		TextView addressTxt = view.findViewById(R.id.address_txt);
		ImageView purposeIcon = view.findViewById(R.id.purposeIcon);

		// Purpose "1" and "2" pick one of two icons; any other value hides the icon.
		if (purpose.equals("1"))
			purposeIcon.setImageResource(R.drawable.internet_icon);
		else if (purpose.equals("2"))
			purposeIcon.setImageResource(R.drawable.tvicon);
		else purposeIcon.setVisibility(View.GONE);

		TextView deviceStatus = view.findViewById(R.id.statusIndicator);
		// Status "2" and "0" recolour the indicator; any other value keeps the layout's own
		// colour.
		if(customerStatus.equals("2"))
			deviceStatus.setBackgroundColor(getResources().getColor(R.color.red));
		else if(customerStatus.equals("0"))
			deviceStatus.setBackgroundColor(getResources().getColor(R.color.f9));

		ImageButton callBtn = view.findViewById(R.id.call_btn);
		// The server may send the literal text "null"; it is treated like an empty number and
		// hides the call button.
		if(phoneNum.isEmpty() || phoneNum.equals("null"))
			callBtn.setVisibility(View.GONE);
		callBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ACTION_DIAL only opens the dialler with the number filled in; no call is placed
				// without the user.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
				startActivity(intent);
			}
		});

		nameTxt.setText(name);
		msoTxt.setText(mso);
		customerCodeTxt.setText(": "+customerCode);
		macIdTxt.setText(": "+macId);
		addressTxt.setText(": "+address);
		// The server's customer id becomes the view id, so view.getId() in the long-press listener
		// yields the customer id.
		view.setId(id);
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				int id = view.getId();
				showPopup(view,id);
				return false;
			}
		});
		transition = new Fade();
		TransitionManager.beginDelayedTransition(customerList, transition);
		customerList.addView(view,rprms);

	}

	//Showing the popup menu
	public void showPopup(View view, final int id) {
		// Edit is open to everyone here; delete needs userType at most 1 and then asks for
		// confirmation before deleteItem runs.
		PopupMenu popup = new PopupMenu(context, view);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {

				switch (item.getItemId()) {
					case R.id.editmenubtn:
						editItem(id);
						return true;
					case R.id.deletemenubtn:
						if(LoginActivity.userType <= 1)
							confirmDeleteBox(id);
						else Toast.makeText(context,context.getResources().getString(R.string.access_denied),Toast.LENGTH_SHORT).show();
						return true;
					default:
						return false;
				}
			}
		});

		//Inflating the Popup using xml file
		popup.getMenuInflater().inflate(R.menu.actions, popup.getMenu());
		popup.show();
	}

	/**
	 * Opens the customer screen in edit mode with the raw record, including the "#dummy" field
	 * appended during parsing.
	 */
	private void editItem(int id){
		String customer = customerIdMap.get(id);

		Intent intent = new Intent(context, AddCustomers.class);
		intent.putExtra("jnId", junctionId);
		intent.putExtra("orgId", orgId);
		intent.putExtra("deviceId", deviceId);
		intent.putExtra("deviceUid", deviceUid);
		intent.putExtra("isEditMode", true);
		intent.putExtra("customerId", id);
		intent.putExtra("customerData", customer);
		if(deviceId != null && deviceUid != null)
			startActivity(intent);
	}

	private void deleteItem(int id) {
		// The login name is encoded with Uri.encode; the remaining parameters are inserted as they
		// are.
		String req = "DeleteCustomerDetailsbyId?orgId="+orgId+"&cId="+id+"&loginId="+Uri.encode(LoginActivity.userName);
		String api_req = (MainActivity.ip + req).replaceAll(" ", "%20");
		Log.d("api_req", api_req);

		StringRequest postReq = new StringRequest(Request.Method.GET, api_req,
				response -> {
					Log.d("Result", response);
					// Only the reply "1" counts as success and triggers a full reload of the list;
					// anything else shows a failure toast.
					if (response.equals("1"))
						loadCustomerData();
					else Toast.makeText(context,getResources().getString(R.string.failed_to_delete),Toast.LENGTH_LONG).show();
				}, error -> VolleyLog.d("Result", "Error: " + error.getMessage()));

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(postReq,"api_req");
	}


	/**
	 * Deletion runs only from the positive button; the negative button just closes the dialog.
	 */
	public void confirmDeleteBox(final int id)
	{
		new AlertDialog.Builder(context)
				.setTitle(context.getResources().getString(R.string.confirm_delete))
				.setMessage(context.getResources().getString(R.string.confirm_delete_des))
				.setIcon(R.drawable.ic_delete)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						deleteItem(id);
					}

				})
				.setNegativeButton(android.R.string.no, null)
				.show();

	}

	/**
	 * Clears the rows, the id map and the count at once, then rebuilds them when the reply arrives
	 * in parseLoadedCustomerData.
	 */
	private void loadCustomerData() {
		customerList.startAnimation(customerListAnim);
		customerList.removeAllViews();
		customerIdMap = new HashMap<>();
		customerCount = 0;
		String req = "GetCustomerDetailsByDeviceUId?orgId="+orgId+"&jnId="+junctionId+"&deviceId="+deviceId+"&deviceUId="+ deviceUid;
		String api_req = (MainActivity.ip + req).replaceAll(" ", "%20");
		Log.d("api_req", api_req);

		StringRequest postReq = new StringRequest(Request.Method.GET, api_req,
				response -> {
					Log.d("Result", response);
					parseLoadedCustomerData(response);
				}, error -> VolleyLog.d("Result", "Error: " + error.getMessage()));

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(postReq,"api_req");
		// The flag is cleared as soon as the request is queued, before any reply comes back.
		isCustomerDataChanged = false;
	}

	/**
	 * Records are separated by "&&" and fields by "#". Fields read: 0 id, 1 name, 3 MSO, 4 code, 5
	 * MAC, 6 purpose, 7 status, and 8 address and 9 phone when present. A reply of "0" adds
	 * nothing; an empty reply shows a toast.
	 */
	private void parseLoadedCustomerData(String response) {
		if (!response.matches("0") && !response.isEmpty()) {
			String[] msg = response.split("&&");
			for (int i = 0; i < msg.length; i++) {
				// String.split drops trailing empty strings, so a record ending in empty fields
				// would lose them; the extra non-empty field keeps them. Example:
				// "5#A#x#M#C#MAC#1#0##" keeps empty fields 8 and 9 and passes the length check.
				String customerData = msg[i]+"#dummy";
				String[] customer = customerData.split("#");
				int id = Integer.parseInt(customer[0]);
				String mso = customer[3];
				String customerCode = customer[4];
				String macId = customer[5];
				String address = "";
				String phone = "";
				// With "#dummy" appended, a full record has 11 parts; address and phone are read
				// only when there are at least 10.
				if(customer.length > 9) {
					address = customer[8];
					phone = customer[9];
				}
				String purpose = customer[6];
				String customerStatus = customer[7];
				addCustomerData(id,customer[1],mso,customerCode,macId,address,phone,purpose, customerStatus);
				customerIdMap.put(id,customerData);
				customerCount++;
				// Any parsed customer clears the flag, so onResume's extra junction save happens
				// at most once.
				isSavingFirstCustomer = false;
			}
			customerList.startAnimation(customerListAnim);
		} else if (response.isEmpty()) {
			Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds one free-text label box per terminal and refills them from cableDesString split on
	 * ",,". Each box rejects the characters in "@#&!%()" by restoring the text from before the
	 * change, and is cut to 50 characters.
	 */
	private void setupTerminalDetailsForPatchPanel() {
			if(deviceName.contains("Patch Panel") && !terminalNames.isEmpty()){
				terminalDetailsPatchPanelLayout.setVisibility(View.VISIBLE);
				terminalEditTexts = new ArrayList<>();
				for(String name: terminalNames){
					final RelativeLayout lLayout_bg = new RelativeLayout(context);
					LayoutInflater inflater = LayoutInflater.from(context);
					final View view = inflater.inflate(R.layout.device_item_patchpanel, lLayout_bg, true);
					RelativeLayout.LayoutParams rprms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					TextView terminal = (TextView) view.findViewById(R.id.terminal_txt);
					terminal.setText(name);
					final EditText input = view.findViewById(R.id.input_txt);
					input.addTextChangedListener(new TextWatcher() {
						// Text before the current change, restored when a rejected character
						// appears.
						String prevString="";
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							prevString=s.toString();
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							String specialChars = "@#&!%()";
							for(int i=0; i<s.length();i++)
							{
								String ch = String.valueOf(s.charAt(i));
								if (specialChars.contains(ch)) {
									input.setText(prevString);
									input.setSelection(prevString.length()-1);
								}

							}
						}

						@Override
						public void afterTextChanged(Editable s) {
							// The shortened setText runs this watcher again, which then sees at
							// most 50 characters and stops.
							if(s.length()>50)
								input.setText(s.subSequence(0, 50));
						}
					});
					
					terminalEditTexts.add(input);
					terminalDetailsPatchPanelLayout.addView(view, rprms);
				}

				// Saved labels beyond the number of rows are logged and skipped.
				if(!cableDesString.isEmpty()) {
					String[] deviceDesArr = cableDesString.split(",,");
					for (int i = 0; i < deviceDesArr.length; i++) {
						try {
							terminalEditTexts.get(i).setText(deviceDesArr[i]);
						} catch (Exception e) {
							Log.e("AddDeviceDescription",e.toString());
						}
					}
				}
			}
	}

	 /**
	  * Binds the twelve fibre checkboxes, two status rows and twelve description boxes, all in the
	  * same colour order, so index i means the same fibre in every list. All checkboxes swallow
	  * touches, so only loadCableDataResponse can change them.
	  */
	 private void setUpCableViewing() {
		 cableDetailsLayout = findViewById(R.id.cabledetaillayout);
		 blue = findViewById(R.id.blue_checkbox);
		 orange = findViewById(R.id.orange_checkbox);
		 green = findViewById(R.id.green_checkbox);
		 brown = findViewById(R.id.brown_checkbox);
		 slate = findViewById(R.id.slate_checkbox);
		 white = findViewById(R.id.white_checkbox);
		 red = findViewById(R.id.red_checkbox);
		 black = findViewById(R.id.black_checkbox);
		 yellow = findViewById(R.id.yellow_checkbox);
		 violet = findViewById(R.id.violet_checkbox);
		 rose = findViewById(R.id.rose_checkbox);
		 aqua = findViewById(R.id.aqua_checkbox);
		 
		 colorCheckBoxList = new ArrayList<CheckBox>();
		 colorCheckBoxList.add(blue);
		 colorCheckBoxList.add(orange);
		 colorCheckBoxList.add(green);
		 colorCheckBoxList.add(brown);
		 colorCheckBoxList.add(slate);
		 colorCheckBoxList.add(white);
		 colorCheckBoxList.add(red);
		 colorCheckBoxList.add(black);
		 colorCheckBoxList.add(yellow);
		 colorCheckBoxList.add(violet);
		 colorCheckBoxList.add(rose);
		 colorCheckBoxList.add(aqua);
		 

		 	blue_status = findViewById(R.id.blue_checkbox_status);
			orange_status = findViewById(R.id.orange_checkbox_status);
			green_status = findViewById(R.id.green_checkbox_status);
			brown_status = findViewById(R.id.brown_checkbox_status);
			slate_status = findViewById(R.id.slate_checkbox_status);
			white_status = findViewById(R.id.white_checkbox_status);
			red_status = findViewById(R.id.red_checkbox_status);
			black_status = findViewById(R.id.black_checkbox_status);
			yellow_status = findViewById(R.id.yellow_checkbox_status);
			violet_status = findViewById(R.id.violet_checkbox_status);
			rose_status = findViewById(R.id.rose_checkbox_status);
			aqua_status = findViewById(R.id.aqua_checkbox_status);

			checkBoxStatusList = new ArrayList<CheckBox>();
			checkBoxStatusList.add(blue_status);
			checkBoxStatusList.add(orange_status);
			checkBoxStatusList.add(green_status);
			checkBoxStatusList.add(brown_status);
			checkBoxStatusList.add(slate_status);
			checkBoxStatusList.add(white_status);
			checkBoxStatusList.add(red_status);
			checkBoxStatusList.add(black_status);
			checkBoxStatusList.add(yellow_status);
			checkBoxStatusList.add(violet_status);
			checkBoxStatusList.add(rose_status);
			checkBoxStatusList.add(aqua_status);

		 
		 	blue_status1 = findViewById(R.id.blue_checkbox_status1);
			orange_status1 = findViewById(R.id.orange_checkbox_status1);
			green_status1 = findViewById(R.id.green_checkbox_status1);
			brown_status1 = findViewById(R.id.brown_checkbox_status1);
			slate_status1 = findViewById(R.id.slate_checkbox_status1);
			white_status1 = findViewById(R.id.white_checkbox_status1);
			red_status1 = findViewById(R.id.red_checkbox_status1);
			black_status1 = findViewById(R.id.black_checkbox_status1);
			yellow_status1 = findViewById(R.id.yellow_checkbox_status1);
			violet_status1 = findViewById(R.id.violet_checkbox_status1);
			rose_status1 = findViewById(R.id.rose_checkbox_status1);
			aqua_status1 = findViewById(R.id.aqua_checkbox_status1);

			checkBoxStatusList1 = new ArrayList<CheckBox>();
			checkBoxStatusList1.add(blue_status1);
			checkBoxStatusList1.add(orange_status1);
			checkBoxStatusList1.add(green_status1);
			checkBoxStatusList1.add(brown_status1);
			checkBoxStatusList1.add(slate_status1);
			checkBoxStatusList1.add(white_status1);
			checkBoxStatusList1.add(red_status1);
			checkBoxStatusList1.add(black_status1);
			checkBoxStatusList1.add(yellow_status1);
			checkBoxStatusList1.add(violet_status1);
			checkBoxStatusList1.add(rose_status1);
			checkBoxStatusList1.add(aqua_status1);
			
			
			
			// Returning true from onTouch consumes the event, so the user cannot toggle these
			// boxes.
			for(CheckBox checkBox : colorCheckBoxList) {
				checkBox.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}
			
			for(CheckBox checkBox : checkBoxStatusList) {
				checkBox.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}

		for(CheckBox checkBox : checkBoxStatusList1) {
			checkBox.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
			
		
			bluetxt = (EditText) findViewById(R.id.blue_text_status);
			orangetxt = (EditText) findViewById(R.id.orange_text_status);
			greentxt = (EditText) findViewById(R.id.green_text_status);
			browntxt = (EditText) findViewById(R.id.brown_text_status);
			slatetxt = (EditText) findViewById(R.id.slate_text_status);
			whitetxt = (EditText) findViewById(R.id.white_text_status);
			redtxt = (EditText) findViewById(R.id.red_text_status);
			blacktxt = (EditText) findViewById(R.id.black_text_status);
			yellowtxt = (EditText) findViewById(R.id.yellow_text_status);
			violettxt = (EditText) findViewById(R.id.violet_text_status);
			rosetxt = (EditText) findViewById(R.id.rose_text_status);
			aquatxt = (EditText) findViewById(R.id.aqua_text_status);
			
			// The filter built with 50 is applied to each of the twelve description boxes.
			EditTextFilter editTextFilter = new EditTextFilter();
			bluetxt.setFilters(editTextFilter.setCharFilter(50));
			orangetxt.setFilters(editTextFilter.setCharFilter(50));
			greentxt.setFilters(editTextFilter.setCharFilter(50));
			browntxt.setFilters(editTextFilter.setCharFilter(50));
			slatetxt.setFilters(editTextFilter.setCharFilter(50));
			whitetxt.setFilters(editTextFilter.setCharFilter(50));
			redtxt.setFilters(editTextFilter.setCharFilter(50));
			blacktxt.setFilters(editTextFilter.setCharFilter(50));
			yellowtxt.setFilters(editTextFilter.setCharFilter(50));
			violettxt.setFilters(editTextFilter.setCharFilter(50));
			rosetxt.setFilters(editTextFilter.setCharFilter(50));
			aquatxt.setFilters(editTextFilter.setCharFilter(50));

			desTextList = new ArrayList<EditText>();
			desTextList.add(bluetxt);
			desTextList.add(orangetxt);
			desTextList.add(greentxt);
			desTextList.add(browntxt);
			desTextList.add(slatetxt);
			desTextList.add(whitetxt);
			desTextList.add(redtxt);
			desTextList.add(blacktxt);
			desTextList.add(yellowtxt);
			desTextList.add(violettxt);
			desTextList.add(rosetxt);
			desTextList.add(aquatxt);


		// Patch panels keep their labels in the terminal rows instead, so the fibre boxes are
		// filled only for other devices; extra parts are logged and skipped.
		if(!cableDesString.isEmpty() && !deviceName.contains("Patch Panel")) {
			String[] deviceDesArr = cableDesString.split(",,");
			for (int i = 0; i < deviceDesArr.length; i++) {
				try {
					desTextList.get(i).setText(deviceDesArr[i]);
				} catch (Exception e) {
					Log.e("AddDeviceDescription",e.toString());
				}
			}
		}
	 }
	 
	 /**
	  * Joins the twelve fibre boxes with ",," in list order. Inside each box every run of commas is reduced to
	  * "," and one leading and one trailing comma are cut. Example: "a,,b", "" and ",c," give
	  * "a,b,,,,c", which split(",,") turns back into "a,b", "" and "c".
	  */
	 private String getCableDesString() {
	 	// Starting from null lets the first box be taken without a leading separator; with no
	 	// boxes the method returns null.
	 	cableDesString = null;
			   for(EditText editText : desTextList){
				   if(editText != null){
					   // Collapsing each run of commas to one keeps ",," from appearing inside a
					   // box, where it would add a split point.
					   String desText = editText.getText().toString().replaceAll(",+",",");
					   
					   if(!desText.isEmpty()){
					   		 if(desText.endsWith(","))
							   	desText = desText.substring(0, desText.length()-1);
							   if(desText.startsWith(","))
							   	desText = desText.substring(1, desText.length());
					   }

					   if(cableDesString == null)
					   	cableDesString = desText;
					   else cableDesString = cableDesString  + ",," + desText;
				   }
			   }
		   return cableDesString;
	   }

	/**
	 * Same joining and comma rules as getCableDesString, applied to the patch-panel label boxes;
	 * with no rows it returns null.
	 */
	private String getPatchPanelDesString() {
		patchPanelDesString = null;
		for(EditText editText : terminalEditTexts){
			if(editText != null){
				String desText = editText.getText().toString().replaceAll(",+",",");

				if(!desText.isEmpty()){
					if(desText.endsWith(","))
						desText = desText.substring(0, desText.length()-1);
					if(desText.startsWith(","))
						desText = desText.substring(1, desText.length());
				}

				if(patchPanelDesString == null)
					patchPanelDesString = desText;
				else patchPanelDesString = patchPanelDesString  + ",," + desText;
			}
		}
		return patchPanelDesString;
	}

	 
	 /**
	  * Shows the shared loading popup and fetches the cable record; loadCableDataResponse is the
	  * handler that dismisses that popup and fills the cable panel.
	  */
	 private void loadDataRequest() {
	   	  MainActivity.loadingPopup.showLoadingPopUp(this);
	      		String lastApi="GetOneRouteCable?orgId="+orgId+"&routeCableId="+cableId;
	       		String api_req = (MainActivity.ip+lastApi).replaceAll(" ","%20");
				Log.d("api_req", api_req);
				
				new RequestData(this).execute(api_req,"receive","getCableUsageStatus");
	     }
	    
	 /**
	  * Splits the reply on "#". In field 7, a 'T' at position i checks fibre box i and any other
	  * character disables description box i; fields 9 and 10 check status boxes with 'T'. Example:
	  * "TTF" checks blue and orange and disables the green box. The status fields are read only
	  * when field 7 exists.
	  */
	 public static void loadCableDataResponse(String response) {
			MainActivity.loadingPopup.dismissLoadingPopup();
			// matches("0") succeeds only for the exact string "0", which with an empty reply means
			// nothing could be loaded.
			if (!response.matches("0") && !response.isEmpty()) {
					String[] body = response.split("#");
					if(body.length>7) {
						int len = body[7].length();
						for(int i=0; i<len; i++) {
							if(body[7].charAt(i) == 'T') colorCheckBoxList.get(i).setChecked(true);
							else desTextList.get(i).setEnabled(false);
						}
					if(body.length>9) {
						int len1 = body[9].length();
							for(int i=0; i<len1; i++) {
							if(body[9].charAt(i) == 'T') {
								checkBoxStatusList.get(i).setChecked(true);
							}
						}
					}
					if(body.length>10) {
						int len2 = body[10].length();
							for(int i=0; i<len2; i++) {
							if(body[10].charAt(i) == 'T') {
								checkBoxStatusList1.get(i).setChecked(true);
							}
						}
					}
					}
					// The panel is shown for any non-empty reply other than "0", even one with
					// fewer than eight fields.
					cableDetailsLayout.setVisibility(View.VISIBLE);
			} else 
				Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
		}
	   
	   /**
	    * Hands the image URL to any app that views images; an empty URL does nothing.
	    */
	   private void openImageViewer(String imageUrl) {
		   if(!imageUrl.isEmpty()) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(imageUrl), "image/*");
		startActivity(intent);
		   }
	   }
	   
	   /**
	    * Capturing Camera Image will lauch camera app request image capture
	    */
	   private void captureImage() {
		   // Needs camera hardware and permission; without permission a request is sent and
		   // onRequestPermissionsResult calls this method again on grant.
		   if(isDeviceSupportCamera()) {
			   if(checkPermission(ACCESS_CAMERA)) {
		       Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			   	// The camera writes into a new file behind a FileProvider URI; fileUri keeps it so
			   	// the capture result can be cropped.
			   	fileUri = FileProvider.getUriForFile(context, getString(R.string.file_provider_authority),getOutputMediaFile(MEDIA_TYPE_IMAGE));
		   	   intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		       intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		       startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
			   }
		   }
	   }
	   
	   
	   /**
	    * Selecting Image will lauch image app request image capture
	    */
	   
	   private void selectImage()
	   {

		   // Without permission only the request is sent; the WRITE_EXTERNAL result does not
		   // reopen the picker, so the user taps again.
		   if(checkPermission(WRITE_EXTERNAL))
		   {

			   Intent intent1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			   intent1.setType("image/*");
			   // setAction replaces ACTION_PICK, so the chooser lists GET_CONTENT providers for
			   // any image type.
			   intent1.setAction(Intent.ACTION_GET_CONTENT);
			   intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			   startActivityForResult(Intent.createChooser(intent1, getResources().getString(R.string.select_photo)),
					   SELECT_IMAGE);
		   }
	   }

	// granting permission to other apps to read the image file
	  private void grantPermissionsToIntent(Intent intent, Uri cropUri) {
	      // Grants read and write on the crop output to every app that can handle the crop intent,
	      // so the cropper can write into this app's FileProvider file.
	      List<ResolveInfo> resInfoList =
	          context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		  for (ResolveInfo resolveInfo : resInfoList) {
			  String packageName = resolveInfo.activityInfo.packageName;
			  context.grantUriPermission(packageName, cropUri,
					  Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		  }
	 }
	
	/**
	 * Performing image cropping
	 * @param picUri
	 */
	private void performCrop(Uri picUri) {
	    try {
	        // The crop action is not public, so a device without a handler ends in the
	        // ActivityNotFoundException branch below.
	        Intent cropIntent = new Intent("com.android.camera.action.CROP");
	        cropIntent.setDataAndType(picUri, "image/*");
	        cropIntent.putExtra("crop", "true");
	        cropIntent.putExtra("aspectX", 1);
	        cropIntent.putExtra("aspectY", 1);
	        cropIntent.putExtra("scale", true);
	        cropIntent.putExtra("outputX", 512);
	        cropIntent.putExtra("outputY", 512);
			  // The crop file name (organisation, junction, device name and timestamp) is kept in
			  // cropImgName and sent with the upload.
			  File cropFile = getOutputMediaFile(2);
			  cropImgName = cropFile.getName();
	        cropUri = FileProvider.getUriForFile(context,getResources().getString(R.string.file_provider_authority),cropFile);
	        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// Must happen before the crop starts, or the crop app cannot write to cropUri.
			grantPermissionsToIntent(cropIntent, cropUri);

	        // start the activity - we handle returning in onActivityResult
	        startActivityForResult(cropIntent, CROP_IMAGE);
	  
	    }
	    // respond to users whose devices do not support the crop action
	    catch(ActivityNotFoundException anfe){
	        // Without a cropper no upload starts, because the upload is launched only from a
	        // successful crop result.
	        String errorMessage = getResources().getString(R.string.device_does_not_support_crop);
	        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
	        toast.show();
	    }
}
	   
	   
	   /**
	    * Checking device has camera hardware or not
	    * */
	   private boolean isDeviceSupportCamera() {
	       if (getApplicationContext().getPackageManager().hasSystemFeature(
	               PackageManager.FEATURE_CAMERA)) {
	           // this device has a camera
	           return true;
	       } else {
	           // no camera on this device
	           return false;
	       }
	   }
	   
	   
	   /**
	    * Receiving activity result method will be called after closing the camera
	    * */
	   @Override
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		   // if the result is capturing Image
		   if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
			   // A successful capture is cropped from the file at fileUri; a cancelled one is
			   // ignored and any other code shows a toast.
			   if (resultCode == RESULT_OK) {
				   // successfully captured the image, crop it
				   performCrop(fileUri);
			   } else if (resultCode == RESULT_CANCELED) {
				   // user cancelled Image capture
			   } else {
				   // failed to capture image
				   Toast.makeText(getApplicationContext(),
						   getResources().getString(R.string.failed_to_capture_img), Toast.LENGTH_SHORT)
						   .show();
			   }
		   }
		   else if(requestCode == SELECT_IMAGE){
			   // The picked image's URI goes into the same crop step as camera photos.
			   if(resultCode == RESULT_OK){
				   Uri selectedImageUri = data.getData();
				   performCrop(selectedImageUri);
			   } 
		   } else if(requestCode == CROP_IMAGE) {
			   	   // user is returning from cropping the image
			        if (resultCode == RESULT_OK) {
					// The crop app's returned URI string, or cropUri when none is returned, is what goes to the upload screen.
					String imgPath = (data != null && data.getData() != null) ? data.getData().toString() : cropUri.toString();
					// The crop result decides which path string goes to UploadImage; a missing
					// crop name means no upload.
					if (!cropImgName.isEmpty()) {
						launchUploadActivity(true,imgPath,cropImgName);
					}
			        }
		   }
		   
		   // The last request code is kept whether or not the result was handled.
		   prev_req_code = requestCode;
	   }
	  
	  /**
	   * Writes the bitmap as JPEG at quality 80 into Pictures/PipelineMap and returns the path,
	   * which is returned even when writing failed. The bitmap is recycled after a successful
	   * write, so the caller must not draw it afterwards.
	   */
	  private String saveCroppedImageToSdCard(Bitmap _bitmap) {
		String fileAndPathName = null;
		File path = Environment.getExternalStoragePublicDirectory(
				                Environment.DIRECTORY_PICTURES);
		Log.d("AddDeviceDes","croppedBitmap size = "+_bitmap.getWidth()+"x"+_bitmap.getHeight());
		// Example name: orgId 4, junction "J7" and device "Splice Box/2" give "4-J7-SpliceBox2"
		// followed by the 14-digit timestamp and ".jpg".
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss",
			                Locale.getDefault()).format(new Date());
		String device = deviceName.replaceAll(" ","");
		device = device.replaceAll("/","");
			        
		// Complete my file name
		String photoFile = orgId+"-"+junctionId+"-"+device+ timeStamp+ ".jpg";
		   File file = new File(path, IMAGE_DIRECTORY_NAME);
		   file = new File(file.getPath(), photoFile);
			
			fileAndPathName = file.getAbsolutePath();
			try {
			    FileOutputStream out = new FileOutputStream(file);
			    _bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			    out.flush();
			    out.close();
			    _bitmap.recycle();
	 
			} catch (Exception e) {
				Log.e("AddDeviceDes","saveImage "+e.toString());
			}
			
			return fileAndPathName;
   }

/**
 * Decodes the file at _path, scales it to exactly 512 by 512 without keeping the aspect ratio, and
 * writes it as JPEG at quality 80 to the DCIM root. The path is returned even when writing failed.
 */
private String saveImageToSdCard(String _path) {
		File path = Environment.getExternalStoragePublicDirectory(
				                Environment.DIRECTORY_DCIM);
		Bitmap capturedImage = BitmapFactory.decodeFile(_path);
		Bitmap croppedBitmap = Bitmap.createScaledBitmap(capturedImage,512,512,false);
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss",
			                Locale.getDefault()).format(new Date());
		String device = deviceName.replaceAll(" ","");
		device = device.replaceAll("/","");
			        
		// Complete my file name
		String photoFile = orgId+"-"+junctionId+"-"+device+ timeStamp+ ".jpg";
			 
		    File file = new File(path, photoFile);
		 String fileAndPathName = file.getAbsolutePath();
			try {
			    FileOutputStream out = new FileOutputStream(file);
			    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			    out.flush();
			    out.close();
			    // Both bitmaps are released only after a successful write.
			    capturedImage.recycle();
			    croppedBitmap.recycle();
	 
			} catch (Exception e) {
				Log.e("AddDeviceDes","saveImage "+e.toString());
			}
			
			return fileAndPathName;
			
}

/**
 * Retrieve File path from imageUri
 * @param contentUri
 * @return
 */
public String getRealPathFromURI(Uri contentUri)
    {
       // Looks up the file-system path stored in the media DATA column for the first row of the
       // query.
       String[] proj = { MediaStore.Images.Media.DATA };
       @SuppressWarnings("deprecation")
       Cursor cursor1 = managedQuery(contentUri, proj, null, null, null);
       int column_index = cursor1.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
       cursor1.moveToFirst();

       return cursor1.getString(column_index);
}


/**
 * Passes the path, the image flag and the file name that UploadImage uses for the upload.
 */
private void launchUploadActivity(boolean isImage, String _pat, String imgName){
       Intent i = new Intent(AddDeviceDecription.this, UploadImage.class);
			i.putExtra("filePath", _pat);
			i.putExtra("isImage", isImage);
			i.putExtra("imageName", imgName);
       startActivity(i);
   }
	   
	/**
	 * Variant without a file name that sends the path part of fileUri.
	 */
	private void launchUploadActivity(boolean isImage){
		Intent i = new Intent(AddDeviceDecription.this, UploadImage.class);
		String path = fileUri.getPath();
		i.putExtra("filePath", path );
		i.putExtra("isImage", isImage);
		startActivity(i);
	}


	/**
	 * Static callback for a finished upload: stores the new name, passes it to GameView, enables
	 * viewing and logs the save on the server.
	 */
	public static void modifyImgUrl(String url) {
	   AddDeviceDecription.imageUrl = url;
	   GameView.modifyDeviceImgURL(url);
	   viewImageBtn.setEnabled(true);
	   writeImageLog(url);
  }

	private static void writeImageLog(String filePath) {
	   	  MainActivity.loadingPopup.showLoadingPopUp(activity);
	      		// Only the login name is encoded; the file path is inserted as it is apart from
	      		// spaces.
	      		String lastApi="ImageSaveLog?orgId="+orgId+"&loginId="+Uri.encode(LoginActivity.userName)+"&filePath="+filePath;
	       		String api_req = (MainActivity.ip+lastApi).replaceAll(" ","%20");
				Log.d("api_req", api_req);
				
				new RequestData(context).execute(api_req,"send","imageLog");
	     }
	 
	private void deleteImageRequest() {
  	  MainActivity.loadingPopup.showLoadingPopUp(this);
     		// Names the current imageUrl; deleteImageResponse clears it once the server confirms.
     		String lastApi="DeleteImage?imgFile="+imageUrl+"&orgId="+orgId+"&loginId="+Uri.encode(LoginActivity.userName);
      		String api_req = (MainActivity.ip+lastApi).replaceAll(" ","%20");
			Log.d("api_req", api_req);
			
			new RequestData(this).execute(api_req,"send","deleteImage");
    }
	
	private void showAlert(String title, String mes) {
		
		
		// Not cancellable, so the user must choose; only OK sends the delete request.
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setMessage(mes)
				.setTitle(title)
				.setCancelable(false)
				.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}
						)		
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								deleteImageRequest();
								
							}
						});

		android.app.AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	private void showAlertWithoutDelete(String title, String mes) {
		
		// Information only: the OK button just closes the dialog.
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setMessage(mes)
				.setTitle(title)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
							}
						});

		android.app.AlertDialog alert = builder.create();
		alert.show();
		
	}

    /**
     * Any non-empty reply other than "0" counts as success: the image name is cleared here and in
     * GameView, which lets the photo buttons add a new one.
     */
    public static void deleteImageResponse(String response) {
	   MainActivity.loadingPopup.dismissLoadingPopup();
		if (!response.matches("0") && !response.isEmpty()) {
			imageUrl="";
			viewImageBtn.setEnabled(false);
			Toast.makeText(context, context.getResources().getString(R.string.image_deleted), Toast.LENGTH_SHORT).show();
			GameView.modifyDeviceImgURL("");
								
		} else Toast.makeText(context, context.getResources().getString(R.string.failed_to_delete), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Users with userType at most 1 may edit; others see an access-denied toast and the action is
     * skipped.
     */
    public boolean allowAccess() {
		if(LoginActivity.userType <= 1) {
			return true;
		} else {
			Toast.makeText(context,getResources().getString(R.string.access_denied),Toast.LENGTH_SHORT).show();
			return false;
		}
   }
    
    
    /*******************************************************************
     * Creating file uri to store image/video
     * *****************************************************************/
    public Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }
 
    
    /*******************************************************************
     * returning image / video 
     * ******************************************************************/
    private static File getOutputMediaFile(int type) {
 
        // External sdcard location
        File mediaStorageDir = new File(
                Environment.getExternalStorageDirectory()
                        + File.separator + IMAGE_DIRECTORY_NAME+File.separator + "Images");
 
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // Returns null when the PipelineMap/Images folder cannot be created; otherwise the
            // file is only named here, not created.
            if (!mediaStorageDir.mkdirs()) {
                Log.d("Add Device Des", "Oops! Failed create "
                        + IMAGE_DIRECTORY_NAME + " directory");
                return null;
            }
        }
 
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss",
                Locale.getDefault()).format(new Date());
        File mediaFile = null;
        // Camera shots are named "IMG-" plus the timestamp; crop outputs use the same name pattern
        // as the saved copies. Two calls in the same second produce the same name.
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG-" + timeStamp + ".jpg");
        }else if (type == MEDIA_TYPE_IMAGE_CROP) { 
		        	// Uses the static deviceName, orgId and junctionId, so onCreate must have set
		        	// them first.
		        	String device = deviceName.replaceAll(" ","");
			        device = device.replaceAll("/","");
			        
		       	  // Complete my file name
		        	String photoFile = orgId+"-"+junctionId+"-"+device+ timeStamp+ ".jpg";
			 
			        
			        String fileAndPathName = mediaStorageDir.getPath() + File.separator + photoFile;
			        mediaFile = new File(fileAndPathName);
		        }
		        else {
		            // Any other type yields no file.
		            return null;
		        }
 
        return mediaFile;
    }
    
    /**
     * Returns true only if the permission is already held. Otherwise it starts a request and
     * returns false, so the caller's action does not run now. Each check passes if either of its
     * two permissions is granted. The camera request is sent with request code ACCESS_CAMERA.
     */
    private boolean checkPermission(int type) {
    	boolean flag = false;
    	if(type == WRITE_EXTERNAL) {
           if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
               PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.MANAGE_DOCUMENTS) !=
               PackageManager.PERMISSION_GRANTED ) {
               // Both permissions are requested together under the WRITE_EXTERNAL code; the
               // caller's action does not run on this tap.
               ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.MANAGE_DOCUMENTS},
                       WRITE_EXTERNAL);
			   flag = false;
           } else flag = true;
       } else   if (type == ACCESS_CAMERA){
    		 if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) !=
                     PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.MANAGE_DOCUMENTS) !=
                     PackageManager.PERMISSION_GRANTED) {
    	  	    // The camera request also asks for storage and document access, but only the first
    	  	    // result (CAMERA) is checked on return.
    	  	    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.MANAGE_DOCUMENTS},
                      ACCESS_CAMERA);
			    flag = false;
                } else flag = true;
    	}

       	return flag;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted camera request continues on its own, by calling captureImage again; a
        // storage result takes no action.
        switch (requestCode) {
            case WRITE_EXTERNAL : {
                if (grantResults.length > 0) {
                }
                break;
            }
            case ACCESS_CAMERA: {
            	if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    captureImage();
                }
            }
        }

		   if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		   }
    }

    /**
     * When the flag is set, the customer list is reloaded on return to this screen.
     */
    @Override
    public void onResume() {
		 super.onResume();
		if(isCustomerDataChanged) {
			loadCustomerData();
			// The reload is asynchronous, so this check sees the flag as it was before the new
			// reply clears it; GameView.saveJunction then runs once and the flag is cleared.
			if(isSavingFirstCustomer) {
				GameView.saveJunction();
				isSavingFirstCustomer = false;
			}
		}
	}
}
