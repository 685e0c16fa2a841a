/*
 * Lets the user lay out a chain of optical devices and see the signal level along it: an input
 * signal and a loss per km feed a column of device blocks, each with a device spinner, two
 * distances and a description. updateAllValues walks the blocks in screen order, carrying each
 * block's first output into the next block's input, and writes the results into that block's text
 * views. The device catalog, a saved design in edit mode and the default loss per km are requested
 * from the server and come back through the static response methods, which fill the shared static
 * lists and fields. Saving packs the design into one string and hands it to SaveNetworkDesign.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetworkDesign extends AppCompatActivity {

	/**
	 * Held statically so the static listeners and response methods can reach the current screen;
	 * onCreate overwrites both.
	 */
	static Activity activity;
	static Context context;
	
	static LinearLayout parentLayout;
	static EditText inputTxt, lossKmTxt;
	static double inputSignal;
	/**
	 * Saved block strings of the design being edited, each "deviceId,mode,top,side,des,index";
	 * null for a new design.
	 */
	static String[] loadedDeviceBlockDataArray;
	/**
	 * Set once loadSpinnerPositions has run, so restoring spinner choices happens at most once per
	 * screen.
	 */
	static boolean isLoaded, isEditMode;
	static long nId;
	static String orgName = "";
	static int orgId;
	
	/**
	 * deviceList holds the names the spinners show and deviceDetailsList the raw "#" rows at the
	 * same index, so a spinner position indexes straight into the details.
	 */
	static List deviceList, deviceDetailsList;
	/**
	 * Per-block views in parallel lists: index i is the i-th block on screen, so every add and
	 * remove must touch all nine lists.
	 */
	static List<TextView> ip1List, op1List, op2List, nodeSignalList;
	static List<EditText> topLineDistList, sideLineDistList, desTextList;
	static List<Spinner> spinnerList;
	static List<ArrayAdapter<String>> spinnerAdapterList;
	/**
	 * Drives the unsaved-changes prompt in onBackPressed.
	 */
	static boolean userEdited;

	/**
	 * Instance fields read from the extras; in edit mode they are passed on unchanged when saving.
	 */
	String title, des;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network_design);

		// The static state outlives this instance, so every field is reset here before any request
		// goes out.
		activity = this;
		context = this;
		inputSignal = 0;

		spinnerAdapterList = new ArrayList<>();
		ip1List = new ArrayList<>();
		op1List = new ArrayList<>();
		op2List = new ArrayList<>();
		topLineDistList = new ArrayList<>();
		sideLineDistList = new ArrayList<>();
		desTextList = new ArrayList<>();
		spinnerList = new ArrayList<>();
		nodeSignalList = new ArrayList<>();
		loadedDeviceBlockDataArray = null;
		isLoaded = false;
		isEditMode = false;
		nId = 0;
		deviceList = new ArrayList();
		deviceDetailsList = new ArrayList();
		userEdited = false;

		Bundle extras = getIntent().getExtras();

		if (extras.containsKey("isEditMode")) {
			isEditMode = extras.getBoolean("isEditMode", false);
		}
		if (extras.containsKey("nId")) {
			nId = extras.getLong("nId", 0);
		}

		if (extras.containsKey("title")) {
			title = extras.getString("title", null);
		}
		if (extras.containsKey("des")) {
			des = extras.getString("des", null);
		}

		if (extras.containsKey("orgId")) {
			orgId = extras.getInt("orgId");
		}

		if (extras.containsKey("orgName")) {
			orgName = extras.getString("orgName");
		}

		// getSupportActionBar() returns null when the theme has no action bar; the
		// NullPointerException is caught so the screen still loads.
		try {
			if(title != null) {
				getSupportActionBar().setTitle(title);
			}
			else{
				getSupportActionBar().setTitle(getResources().getString(R.string.network_design));
			}
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.clusterrouteicon);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		parentLayout = (LinearLayout) findViewById(R.id.activity_network_design);
		inputTxt = (EditText) findViewById(R.id.design_input_signal_txt);
		lossKmTxt = (EditText) findViewById(R.id.design_kmloss_txt);

		addTextChangeListener(inputTxt);
		addTextChangeListener(lossKmTxt);

		// isLoaded was just cleared, so in edit mode the saved design is always requested, then
		// the catalog; the code restores spinner choices whichever reply comes back first.
		if (!isLoaded && isEditMode) {
			populateDesignData();
		}

		loadAllDevices();

		// Only new designs fetch the default loss per km; an edited design brings its own in the
		// saved string.
		if (!isEditMode) {
			requestGeneralSettings();
		}
	}

	/**
	 * Programmatic setText also fires this watcher, so restoring a design recalculates and sets
	 * userEdited too.
	 */
	private static void addTextChangeListener(EditText txt) {
		txt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				updateAllValues();
				userEdited = true;
			}
		});
	}

	/**
	 * Inflates one block and appends its views to every per-block list, so the new block's index
	 * matches its place among the blocks.
	 */
	private static void createDeviceUnit() {
		RelativeLayout newParent = new RelativeLayout(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		final View device = inflater.inflate(R.layout.network_design_device, newParent, true);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		TextView ip1 = (TextView) device.findViewById(R.id.input1);
		final TextView op1 = (TextView) device.findViewById(R.id.output1);
		final TextView op2 = (TextView) device.findViewById(R.id.output2);
		EditText topLineDist = (EditText) device.findViewById(R.id.linetopdist_txt);
		EditText sideLineDist = (EditText) device.findViewById(R.id.linesidedist_txt);
		TextView nSignal = (TextView) device.findViewById(R.id.node_signal);
		EditText desTxt = (EditText) device.findViewById(R.id.design_des_txt);

		desTxt.setFilters(new EditTextFilter().setCharFilter(400));

		addTextChangeListener(topLineDist);
		addTextChangeListener(sideLineDist);

		ImageButton deleteBtn = (ImageButton) device.findViewById(R.id.deleteDeviceBtn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation btnAnim = AnimationUtils.loadAnimation(context, R.anim.button_animation);
				v.startAnimation(btnAnim);

				// The index is looked up at click time because deleting an earlier block shifts
				// this one down.
				int index = op1List.indexOf(op1);
				deleteDeviceBlock(index);
			}
		});

		Spinner spinner = (Spinner) device.findViewById(R.id.devicespinner);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateAllValues();
				userEdited = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// The adapter is backed by the current deviceList object, so entries devicesResponse adds
		// later show up after notifyDataSetChanged.
		ArrayAdapter<String> adapter = new ArrayAdapter(context, R.layout.spinner_item_small, deviceList);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		spinner.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		parentLayout.addView(device, params);

		spinnerAdapterList.add(adapter);

		ip1List.add(ip1);
		op1List.add(op1);
		op2List.add(op2);
		sideLineDistList.add(sideLineDist);
		topLineDistList.add(topLineDist);
		spinnerList.add(spinner);
		nodeSignalList.add(nSignal);
		desTextList.add(desTxt);
	}

	/**
	 * New list objects are made here rather than cleared, so a block created right after binds to
	 * the list the coming reply fills.
	 */
	private static void loadAllDevices() {
		deviceList = new ArrayList();
		deviceDetailsList = new ArrayList();
		requestDevices();
	}

	private static void requestDevices() {
		deviceList.clear();
		deviceDetailsList.clear();

		MainActivity.loadingPopup.showLoadingPopUp(activity);

		String functionName = "GetAllDevices" + "?orgId=" + orgId;
		String msg = MainActivity.ip + functionName;
		Log.d("api_req", msg);

		new RequestData(context).execute(msg, "receive", "allDevicesForDesign");
	}

	/**
	 * Catalog rows are split by "&&" and fields by "#": field 0 is the device ID, 1 the name, 5
	 * one or two comma-separated losses, 6 the split mode. Rows with an empty field 5 are dropped;
	 * a reply of "0" or an empty one shows an error toast.
	 */
	public static void devicesResponse(String msg) {
		MainActivity.loadingPopup.dismissLoadingPopup();

		if(!msg.matches("0") && !msg.isEmpty()) {
			String[] deviceSplitArray = msg.split("&&");
			for (int i = 0; i < deviceSplitArray.length; i++) {
				String[] details = deviceSplitArray[i].split("#");
				if(!details[5].isEmpty()) {
					String deviceName = details[1];
					deviceList.add(deviceName);
					deviceDetailsList.add(deviceSplitArray[i]);

					// Example: name "Splitter 30/70" gives splitText ["Splitter 30", "70"], loss1
					// 70, loss2 30, and adds "Splitter 70/30" whose losses are reversed and whose
					// field 7 is "inverted". A name without a number after "/" throws and is only
					// logged.
					if(details[5].split(",").length == 2) {//For splitter devices add swapped split ratio devices
						try {
							String[] splitText = deviceName.split("/");
							if(splitText.length > 1) {
								String[] splitText1 = splitText[0].split(" ");

								int sumLoss = 100;
								int loss1 = Integer.parseInt(splitText[1]);
								int loss2 = sumLoss - loss1;

								String[] lossArray = details[5].split(",");
								String type = details[6];

								String swappedSplitDeviceDetails =
										details[0]
												+ "#" + details[1]
												+ "#" + details[2]
												+ "#" + details[3]
												+ "#" + details[4]
												+ "#" + lossArray[1] + "," + lossArray[0]
												+ "#" + type
												+ "#" + "inverted";

								// A 50/50 splitter gives loss2 50, and its swapped copy would
								// duplicate it.
								if (loss2 != 50) {//Do not add to spinner if an equally divided splitter device already exists
									deviceList.add(splitText1[0] + " " + String.format("%02d", loss1) + "/" + String.format("%02d", loss2));
									// The swapped row goes directly after its original, which
									// loadSpinnerPositions relies on when it picks an "inverted"
									// entry.
									deviceDetailsList.add(swappedSplitDeviceDetails);
								}
							}
						}catch (Exception e){
							Log.e("Network Design", "Parsing Device String", e);
						}
					}
				}
			}

			for(ArrayAdapter<String> adapter : spinnerAdapterList) {
				adapter.notifyDataSetChanged();
			}

			Log.d("Network Design", "2. Loaded all devices");

			// Runs for a new design, or in edit mode once the saved blocks exist; otherwise
			// populateDesignDataResponse triggers the restore when it arrives.
			if(!isLoaded && (!isEditMode || loadedDeviceBlockDataArray != null)) {
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadSpinnerPositions();
					}
				}, 200);
			}
		}else {
			Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Recomputes every block only when an input signal is entered and the catalog is loaded. Any
	 * parse error or an unselected spinner (position -1) throws, is logged, and leaves the
	 * remaining blocks showing old values.
	 */
	private static void updateAllValues() {
		try {
			if(!inputTxt.getText().toString().isEmpty()) {
				if (deviceDetailsList.size() > 0) {
					inputSignal = Double.parseDouble(inputTxt.getText().toString());

					double kmLoss = 0.0;
					if (!lossKmTxt.getText().toString().isEmpty()) {
						kmLoss = Double.parseDouble(lossKmTxt.getText().toString());
					}

					int i = 0;
					// The adapter is only a counter here; i indexes the parallel block lists.
					for (ArrayAdapter<String> adapter : spinnerAdapterList) {
						int id = spinnerList.get(i).getSelectedItemPosition();
						String[] details = deviceDetailsList.get(id).toString().split("#");
						String lossValue = details[5];
						int splitMode = Integer.parseInt(details[6]);

						double loss1 = Double.parseDouble(lossValue.split(",")[0]);
						// A device with one loss gets the same value on both outputs.
						double loss2 = loss1;
						if(lossValue.split(",").length > 1) {
							loss2 = Double.parseDouble(lossValue.split(",")[1]);
						}

						EditText topLineDist = topLineDistList.get(i);
						EditText sideLineDist = sideLineDistList.get(i);

						String topDistText = topLineDist.getText().toString();
						String sideDistText = sideLineDist.getText().toString();

						double topLineDistKm = 0.0;
						double sideLineDistKm = 0.0;
						if (!topDistText.isEmpty()) {
							topLineDistKm = Double.parseDouble(topDistText);
						}
						if (!sideDistText.isEmpty()) {
							sideLineDistKm = Double.parseDouble(sideDistText);
						}

						double ip1 = inputSignal - topLineDistKm * kmLoss;

						//--Signal calculation after device
						double op1 = loss1;
						double op2 = loss2;

						// With mode 1 the outputs are the raw loss values, so the next block
						// starts from loss1 itself.
						if (splitMode != 1) {//Device losses are subtracted from the input signal unless the type is 1
							op1 = ip1 - loss1;
							op2 = ip1 - loss2;
						}

						//--Signal calculation at node
						double nodeSignal = op2 - sideLineDistKm * kmLoss;

						ip1List.get(i).setText(String.format("%.3f", ip1));
						op1List.get(i).setText(String.format("%.3f", op1));
						op2List.get(i).setText(String.format("%.3f", op2));
						nodeSignalList.get(i).setText(String.format("%.3f", nodeSignal));

						// Output 1 feeds the next block's input, so the example's next block
						// starts at 5.9.
						inputSignal = op1;
						i++;
					}

				}
			}
		} catch (Exception e) {
			Log.e("Network Design", "UpdateAllValues", e);
		}
	}

	/**
	 * With an empty input signal nothing happens; any parse or index error lands in the catch and
	 * shows a failure toast.
	 */
	private void saveDesign() {
		try {

			String designData = null;
			int count = 0;

			if(!inputTxt.getText().toString().isEmpty()) {
				inputSignal = Double.parseDouble(inputTxt.getText().toString());

				double kmLoss = 0.0;
				if (!lossKmTxt.getText().toString().isEmpty()) {
					kmLoss = Double.parseDouble(lossKmTxt.getText().toString());
				}

				String deviceLossArray = null;
				for(ArrayAdapter<String> adapter : spinnerAdapterList)
				{
					int id = spinnerList.get(count).getSelectedItemPosition();
					String[] details = deviceDetailsList.get(id).toString().split("#");
					String deviceId = details[0];
					// Field 7 is stored as the block's mode; swapped splitter rows carry
					// "inverted" there.
					String deviceOptical = details[7];
					String topLineDistTxt = topLineDistList.get(count).getText().toString();
					String sideLineDistTxt = sideLineDistList.get(count).getText().toString();
					String des = desTextList.get(count).getText().toString();

					if(deviceLossArray == null) {
						deviceLossArray = deviceId + "," + deviceOptical + "," + topLineDistTxt + "," + sideLineDistTxt + "," + des + "," + count;
					}else {
						deviceLossArray = deviceLossArray + "@" + deviceId + "," + deviceOptical + "," + topLineDistTxt + "," + sideLineDistTxt + "," + des + "," + count;
					}

					count++;
				}

				// Example with one block: "10.0@@0.3@@12,inverted,2,1,north,0", blocks joined by
				// "@".
				designData = inputSignal + "@@" + kmLoss + "@@" + deviceLossArray;

				// With no blocks the design string is discarded and the user is asked to add a
				// device.
				if (count > 0) {
					Intent intent = new Intent(context, SaveNetworkDesign.class);
					intent.putExtra("designData", designData);
					if (isEditMode) {
						intent.putExtra("title", title);
						// des here is the field from the extras; the loop's local of the same name
						// is out of scope.
						intent.putExtra("des", des);
						intent.putExtra("nId", nId);
					}
					intent.putExtra("isEditMode", isEditMode);
					intent.putExtra("orgId", orgId);
					intent.putExtra("orgName", orgName);
					startActivity(intent);
				} else {
					Toast.makeText(context, context.getResources().getString(R.string.add_atleast_one_device), Toast.LENGTH_LONG).show();
				}
			}

		} catch (Exception e) {
			Log.e("Network Design", "SaveAllValues", e);
			Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
		}
	}

	private static void populateDesignData() {
		MainActivity.loadingPopup.showLoadingPopUp(activity);

		String functionName = "GetOneNetworkDesign" + "?orgId=" + orgId + "&nId=" + nId;
		String msg = MainActivity.ip + functionName;
		// Spaces are encoded as %20 before the request goes out.
		String url = msg.replaceAll(" ", "%20");
		Log.d("api_req", url);

		new RequestData(context).execute(url, "receive", "loadNetworkDesignForEdit");
	}

	public static void populateDesignDataResponse(String msg) {
		MainActivity.loadingPopup.dismissLoadingPopup();

		if(!msg.equals("0") && !msg.isEmpty()) {
			// Field 4 of the reply holds the design string in the format saveDesign builds.
			String data = msg.split("#")[4];
			if (data != null) {
				String[] details = data.split("@@");

				// These setText calls fire the watchers, which recalculate and set userEdited;
				// loadSpinnerPositions clears the flag later.
				inputTxt.setText(details[0]);
				lossKmTxt.setText(details[1]);

				loadedDeviceBlockDataArray = details[2].split("@");
				// Assumes no blocks exist yet, so the block created in pass i sits at index i of
				// every list.
				for (int i = 0; i < loadedDeviceBlockDataArray.length; i++) {	//Creates required number of device blocks
					createDeviceUnit();

					String[] deviceDetails = loadedDeviceBlockDataArray[i].split(",");

					topLineDistList.get(i).setText(deviceDetails[2]);
					sideLineDistList.get(i).setText(deviceDetails[3]);
					desTextList.get(i).setText(deviceDetails[4]);
				}
				Log.d("Network Design", "1. Populate design data");
				// If the device list came first, the spinner choices are restored now.
				if (!isLoaded && deviceDetailsList.size() > 0) {
					loadSpinnerPositions();
				}
			}
		}else {
			Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each saved block is matched to a list entry by device ID. "inverted" takes the entry right
	 * after the first match if it has the same ID. Any other mode (the device row's field 7, which
	 * saveDesign stores) takes the first match.
	 */
	private static void loadSpinnerPositions() {
		// count walks the saved blocks in step with the spinners. A saved device ID with no match
		// in the catalog leaves the spinner at position 0.
		if (loadedDeviceBlockDataArray != null) {
			int count = 0;
			for (Spinner spinner : spinnerList) {
				int spinnerPos = 0;
				String[] deviceDetails = loadedDeviceBlockDataArray[count].split(",");
				String deviceId = deviceDetails[0];
				String deviceMode = deviceDetails[1];

				for (Object deviceDetail : deviceDetailsList) {
					String[] thisDeviceDetail = deviceDetail.toString().split("#");
					if (thisDeviceDetail[0].equals(deviceId)) {	//Searches for list item corresponding to a device ID
						if(deviceMode.equals("inverted")){		//Scans for an inverted device
							spinnerPos = deviceDetailsList.indexOf(deviceDetail);
							// Example: rows 4 and 5 both have ID 12 and the saved mode is
							// "inverted": the first match gives 4, row 5 shares the ID, so
							// position 5 is chosen.
							if(deviceDetailsList.get(spinnerPos + 1).toString().split("#")[0].equals(deviceId)){
								spinnerPos++;
							}
							break;
						}else{		//Scans for a non-inverted device
							spinnerPos = deviceDetailsList.indexOf(deviceDetail);
							break;
						}
					}
				}

				Log.d("Network Design", "Spinner " + count + " Position = " + spinnerPos);
				spinner.setSelection(spinnerPos);
				count++;
			}
		}
		// Set even when nothing was restored, so later catalog or design replies skip restoring.
		isLoaded = true;

		// The restored selections reach onItemSelected later and set userEdited, so the flag is
		// cleared after a delay instead of at once.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				userEdited = false;
			}
		}, 400);

		Log.d("Network Design", "3. Loaded spinner positions");
	}

	/**
	 * Offers only deletion for the block at pos; the edit item is hidden and ignored.
	 */
	public static void showPopup(View v, final int pos) {
		PopupMenu popup = new PopupMenu(context, v);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.editmenubtn:
						return false;

					case R.id.deletemenubtn:
						deleteDeviceBlock(pos);
						return true;

					default:
						return false;
				}
			}
		});
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.actions, popup.getMenu());
		popup.getMenu().findItem(R.id.editmenubtn).setVisible(false);
		popup.show();
	}

	private static void deleteDeviceBlock(int index) {
		// Block views sit after the first two children of parentLayout, so block i is child i + 2.
		parentLayout.removeViewAt(index + 2);

		spinnerAdapterList.remove(index);
		ip1List.remove(index);
		op1List.remove(index);
		op2List.remove(index);
		sideLineDistList.remove(index);
		topLineDistList.remove(index);
		spinnerList.remove(index);
		nodeSignalList.remove(index);
		desTextList.remove(index);

		Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_SHORT).show();

		// Recalculated because every block after the removed one now takes a different input.
		updateAllValues();
		userEdited = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_network_design, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id){
			case R.id.addItem:
				// Re-requests the catalog before creating the block, so the new spinner binds to
				// the freshly filled list.
				loadAllDevices();
				createDeviceUnit();
				userEdited = true;
				return true;

			case R.id.saveItem:
				saveDesign();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Any edit since loading asks first; otherwise the screen closes as usual.
		if(userEdited){
			notifyAlert(getResources().getString(R.string.alert), getResources().getString(R.string.you_have_unsaved_changes));
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * Save runs saveDesign, which opens the save screen without closing this one; Cancel finishes
	 * and drops the changes; dismissing the dialog stays here.
	 */
	private void notifyAlert(String title,String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.setPositiveButton(context.getResources().getString(R.string.save),
				new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveDesign();
			}});

		builder.setNegativeButton(context.getResources()
				.getString(R.string.cancel),new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				finish();
				dialog.dismiss();
			}});

		builder.show();
	}

	private void requestGeneralSettings(){
		MainActivity.loadingPopup.showLoadingPopUp(this);

		String functionName = "GetGeneralLossVal" + "?orgId=" + orgId;
		String msg = MainActivity.ip + functionName;
		String url = msg.replaceAll(" ", "%20");
		Log.d("api_req", url);

		new RequestData(this).execute(url, "receive", "loadLossPerKmSettings");
	}

	/**
	 * Field 1 of the reply is the loss per km; setting it fires the watcher and recalculates.
	 */
	public static void generalSettingsResponse(String data){
		MainActivity.loadingPopup.dismissLoadingPopup();

		if(!data.matches("0") && !data.isEmpty()) {
			String[] loadedData = data.split("#");
			lossKmTxt.setText(loadedData[1]);
		}else{
			Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
		}
	}
}
