/*
 * Shows a detail screen where the user swaps the selected network device for another catalogue
 * device with the same number of output terminals, or works with a required output signal. Device
 * records arrive as one string: records are separated by "&&" and fields by "#" (0 id, 1 name, 2
 * code, 3 colour indices, 4 terminal names, 5 comma-separated terminal losses, optional 6 flag).
 * onCreate reads the intent extras, fills three parallel lists and the spinner, and wires the
 * buttons. Done writes the chosen record onto AdvDesignView.selectedSprite and has
 * AdvancedNetworkDesign recompute signal strength. The two dialogs either push a new transmitter
 * input or suggest a device to insert before this one.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class AdvancedDesignDeviceDetails extends Activity {
	Context context;
	TextView deviceHeading;
	Button cancelBtn,doneBtn,setReqEndSignalBtn,getSuggestionForReqOp;
	/**
	 * Number of terminals on the device being edited; parseDeviceData only offers catalogue
	 * devices with terminalCount - 1 loss values.
	 */
	int terminalCount=0;
	/**
	 * lossStringOfSelectedDevice holds the edited device's per-output-terminal losses, comma
	 * separated, and drives both the radio buttons and the suggestion maths.
	 */
	String deviceId,deviceName,deviceListString,lossStringOfSelectedDevice="";
	ArrayList<String> terminalNames;
	/**
	 * Signal level, in dB, reaching the edited device; the suggestion dialog subtracts a terminal
	 * loss from it.
	 */
	float input=0;
	Spinner deviceSelector;
	/**
	 * These lists stay index-aligned with each other and with the spinner rows, so a spinner
	 * position picks the id, name and full record together.
	 */
	List<String> deviceIdList,deviceDataList,deviceNameList; 
	ArrayAdapter<String> spinnerArrayAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advanced_design_device_details);
		context=this;
		// Each extra is optional; a missing key leaves the field at its declared default.
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("deviceHeading")) {
			deviceName = extras.getString("deviceHeading");
		}
		if (extras.containsKey("deviceId")) {
			deviceId = extras.getString("deviceId","0");
		}
		if (extras.containsKey("deviceListString")) {
			deviceListString = extras.getString("deviceListString");
		}
		if (extras.containsKey("terminalcount")) {
			terminalCount = extras.getInt("terminalcount");
		}
		if (extras.containsKey("lossString")) {
			lossStringOfSelectedDevice = extras.getString("lossString");
		}
		if (extras.containsKey("terminalNames")) {
			terminalNames = extras.getStringArrayList("terminalNames");
		}
		if (extras.containsKey("input")) {
			input = extras.getFloat("input",0);
		}
		

		deviceIdList=new ArrayList<String>();
		deviceDataList=new ArrayList<String>();
		deviceNameList=new ArrayList<String>();
		deviceSelector=(Spinner)findViewById(R.id.deviceselector);
		// The adapter must exist before parseDeviceData fills deviceNameList and calls
		// notifyDataSetChanged on it.
		initDeviceSpinner(deviceNameList);
		parseDeviceData();
		deviceHeading=(TextView)findViewById(R.id.device_heading_txt);
		deviceHeading.setText(deviceName);
		cancelBtn=(Button)findViewById(R.id.cancel_device_detail_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		doneBtn=(Button)findViewById(R.id.add_device_detail_btn);
		// If the update throws, for example when the spinner is empty and its position is -1, the
		// error is only logged and finish is skipped, so the screen stays open.
		doneBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
				upDateNewDeviceProperties();
				finish();
				}catch(Exception e){
					Log.d("AdvDesignDeviceDetails", "" + e.toString());
					}
			}
		});
		setReqEndSignalBtn=(Button)findViewById(R.id.set_req_endsignal_btn);
		setReqEndSignalBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					try{
					enterReqSignalBox();
					}catch(Exception e){
						Log.d("AdvDesignDeviceDetails", "" + e.toString());
						}
				
			}
		});
		getSuggestionForReqOp=(Button)findViewById(R.id.suggestion_for_req_output_btn);
		getSuggestionForReqOp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					try{
						getSuggestionForReqSignalBox();
					}catch(Exception e){
						Log.d("AdvDesignDeviceDetails", "" + e.toString());
						}
				
			}
		});
	}
	/**
	 * Keeps only records whose loss count matches this device's outputs, then preselects the
	 * incoming deviceId. For example, with terminalCount 3 a record whose losses are "3.5,3.5" is
	 * kept and one with "7.2" is dropped.
	 */
	private void parseDeviceData(){
		if(!deviceListString.isEmpty()){
		String dataSplit[] = deviceListString.split("&&");
		String dataBit[];
		for (String string : dataSplit) {
			dataBit = string.split("#");
			if (dataBit[5].split(",").length == (terminalCount - 1)) {
				// An empty loss field still splits into one element, so with terminalCount 2 the
				// length test alone would accept it; this check drops it.
				if(!dataBit[5].isEmpty()){
				deviceIdList.add(dataBit[0]);
				deviceNameList.add(dataBit[1]);
				deviceDataList.add(string);
				}
			}
		}
		updateDeviceSpinner();
		if (deviceIdList.contains(deviceId)) {
			int selectedIdPos = deviceIdList.indexOf(deviceId);
			deviceSelector.setSelection(selectedIdPos);
		}
		}
	}

	
	/**
	 * The adapter is built on the given list, so later additions to deviceNameList become spinner
	 * rows once notifyDataSetChanged runs.
	 */
	private void initDeviceSpinner(List <String> deviceNameList){
		spinnerArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item, deviceNameList);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
		deviceSelector.setAdapter(spinnerArrayAdapter);
		spinnerArrayAdapter.clear();
		spinnerArrayAdapter.notifyDataSetChanged();
	}
	private void updateDeviceSpinner(){
		spinnerArrayAdapter.notifyDataSetChanged();
	}
	/**
	 * Copies the spinner's chosen record onto the selected sprite: id, heading, terminal names,
	 * losses, code, bitmap and colours. It then recomputes the sprite's losses before the
	 * network-wide signal calculation, which relies on them.
	 */
	private void upDateNewDeviceProperties(){
		int selectedItemPos=deviceSelector.getSelectedItemPosition();
		String selectedDeviceId=deviceIdList.get(selectedItemPos);
		String dataBits[]=deviceDataList.get(selectedItemPos).split("#");
		if(AdvDesignView.selectedSprite!=null){
			List<String> terminalNames=new ArrayList<String>();
			AdvDesignView.selectedSprite.deviceId=selectedDeviceId;
			AdvDesignView.selectedSprite.heading=dataBits[1];
			String terminals[]=dataBits[4].split(",");
			for (String string : terminals) {
				if(string!=null){
					terminalNames.add(string);
				}else{
					terminalNames.add(" ");
				}
			}
			AdvDesignView.selectedSprite.terminalNames=terminalNames;
			AdvDesignView.selectedSprite.lossString=dataBits[5];
			// Field 2 must parse as an integer; it sets both the sprite code and the bitmap chosen
			// by AdvancedNetworkDesign.getBitmapForCode.
			int dCode=Integer.parseInt(dataBits[2]);int devicePic=AdvancedNetworkDesign.getBitmapForCode(dCode);
			AdvDesignView.selectedSprite.code=dCode;
			AdvDesignView.selectedSprite.bmp = BitmapFactory.decodeResource(getResources(),devicePic);
			List<Integer> colors=new ArrayList<Integer>();
			int[] colorCode=getResources().getIntArray(R.array.fiber_colors_array);
			// Field 3 lists indices into fiber_colors_array, one colour per entry; an index
			// outside that array throws.
			String splitStr[]=dataBits[3].split(",");
			for (String string : splitStr) {
				colors.add(colorCode[Integer.parseInt(string)]);
			}
			AdvDesignView.selectedSprite.colors=colors;
			AdvDesignView.selectedSprite.setCalculatedLossValues();
			AdvancedNetworkDesign.calculateSignalStrength();
		}
	}
	/**
	 * Asks for a required signal at one output terminal and hands it to AdvancedNetworkDesign.
	 * Cancel, empty text or an unparsable number leaves the activity open; a valid number closes
	 * it.
	 */
	public void enterReqSignalBox(){
		 AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		 View reqLayout=getLayoutInflater().inflate(R.layout.enter_req_signal_layout,null);
		 final RadioGroup terminalSelector=(RadioGroup)reqLayout.findViewById(R.id.terminalSelector);
		 createRadioButtons(terminalSelector);
		 final EditText editText=(EditText)reqLayout.findViewById(R.id.req_signal_strength);
		 editText.setText("0");
		 builder.setView(reqLayout).
		 	setTitle(deviceName).setIcon(R.drawable.fibre_cal_marker).setNegativeButton (android.R.string.cancel, null)
		 	.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(!editText.getText().toString().isEmpty()){
						float newOutput=0;
						try{
						newOutput=Float.parseFloat(editText.getText().toString());
						}catch(NumberFormatException numberFormatException){
							Toast.makeText(context, getResources().getString(R.string.invalid_number), Toast.LENGTH_LONG).show();
							return;
						}
						
						// Radio ids equal loss indices, so the checked id is the terminal index;
						// with no buttons, or none checked (-1), terminal 0 is used.
						int terminalSelected=0;
						if(terminalSelector.getChildCount()>0){
							terminalSelected=terminalSelector.getCheckedRadioButtonId();
						}
						if(terminalSelected<0)terminalSelected=0;
						// The terminal is passed to getReverseOrderedList before the new input is
						// set.
						AdvancedNetworkDesign.getReverseOrderedList(terminalSelected);
						AdvancedNetworkDesign.setNewInputToTransmitter(newOutput);
						finish();
						}
					
				}
			});
		AlertDialog dialog=builder.create();
		dialog.show();
	}
	/**
	 * Adds one radio button per loss value only when there are at least two and the first two
	 * differ. Labels come from terminalNames starting at index 1, and the first button starts
	 * checked.
	 */
	private void createRadioButtons(RadioGroup terminalSelector){
		String []refValues=lossStringOfSelectedDevice.split(",");
		if(refValues.length>1&&!refValues[0].equals(refValues[1])){
			for (int i = 0; i < refValues.length; i++) {
				RadioButton radioButton = new RadioButton(this);
				radioButton.setText(terminalNames.get(i+1));
				radioButton.setTextColor(getResources().getColor(R.color.dark_grey_text));
				// Setting the id to the loop index lets callers read the loss index from
				// getCheckedRadioButtonId.
				radioButton.setId(i);
				if(i==0)radioButton.setChecked(true);
				
				terminalSelector.addView(radioButton);
			}
		}
	}
	/**
	 * Builds a dialog that suggests which catalogue device to insert before this one so the chosen
	 * terminal delivers the typed signal. It has no dialog buttons: Calculate, or the keyboard's
	 * Done action, refreshes the result in place, and Back closes both dialog and activity.
	 */
	public void getSuggestionForReqSignalBox(){
		 AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		 View reqLayout=getLayoutInflater().inflate(R.layout.suggest_device_layout,null);
		 final RadioGroup terminalSelector=(RadioGroup)reqLayout.findViewById(R.id.terminalSelector);
		createRadioButtons(terminalSelector);
		final EditText editText=(EditText)reqLayout.findViewById(R.id.req_signal_strength);
		 final TextView suggestedDevice=(TextView)reqLayout.findViewById(R.id.suggested_device_txt);
		 final RelativeLayout resultContainer=(RelativeLayout)reqLayout.findViewById(R.id.resultContainer);
		 final TextView estimatedOutput=(TextView)reqLayout.findViewById(R.id.estimated_output_txt);
		 final Button calculateBtn=(Button)reqLayout.findViewById(R.id.calculate_btn);
		 calculateBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!editText.getText().toString().isEmpty()){
					// An unparsable entry marks the field with an error and sets update to false,
					// so no suggestion is computed.
					float newOutput=0;boolean update=true;
					try{
					newOutput=Float.parseFloat(editText.getText().toString());
					}catch(NumberFormatException numberFormatException){
						editText.setError(getResources().getString(R.string.invalid_number));
						newOutput=0;
						update=false;
					}
					int terminalSelected=0;
					if(terminalSelector.getChildCount()>0){
						terminalSelected=terminalSelector.getCheckedRadioButtonId();
					}
					if(terminalSelected<0)terminalSelected=0;
					float currentLossOfSelectedTerminal=0;
					if(!lossStringOfSelectedDevice.isEmpty()){
						String lossRef[]=lossStringOfSelectedDevice.split(",");
					try{
						// Signal available after this device's terminal is input minus that
						// terminal's loss; for example, input -10 and loss 3.5 give -13.5.
						currentLossOfSelectedTerminal=Float.parseFloat(lossRef[terminalSelected]);
						currentLossOfSelectedTerminal=input-currentLossOfSelectedTerminal;
					}catch(NumberFormatException numberFormatException){
						Toast.makeText(context, getResources().getString(R.string.some_error_occured), Toast.LENGTH_LONG).show();
						currentLossOfSelectedTerminal=0;
 					}
					if(update){
					// calculateReqDevice returns HTML, bold names and line breaks, so it is
					// rendered through Html.fromHtml.
					suggestedDevice.setText(Html.fromHtml(calculateReqDevice (newOutput, currentLossOfSelectedTerminal, estimatedOutput, resultContainer, editText)));
					}
					}
					}
				
			}
		});
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        // Returning false lets the editor still handle the Done action normally after
			        // the calculation.
			        if (actionId == EditorInfo.IME_ACTION_DONE && Build.VERSION.SDK_INT >= 15) {
			        	calculateBtn.callOnClick();
			        }
			        return false;
			    }
			});
			 editText.setText("0");
		 builder.setView(reqLayout).
		 	setTitle(deviceName).setIcon(R.drawable.fibre_cal_marker);
		 final AlertDialog suggestionDialog=builder.create();
		 Button backBtn=(Button)reqLayout.findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				suggestionDialog.dismiss();
				finish();
			}
		});
		suggestionDialog.show();
	}
	/**
	 * Returns an HTML suggestion, or the "none" string, and also updates the estimate, the result
	 * container and the field error. It searches every record, not just the filtered spinner list,
	 * for the terminal loss closest to the needed drop.
	 */
	private String calculateReqDevice(float requiredOutput,float inputAtCurrentTerminal,TextView estimatedOutput,RelativeLayout resultContainer,EditText focusOnTextWhenNoSuggestion){
		String result=getResources().getString(R.string.none);
		// A device can only lower the signal, so a target above what is available is rejected and
		// shows the available level.
		if(requiredOutput>inputAtCurrentTerminal){
			focusOnTextWhenNoSuggestion.setError(getResources().getString(R.string.required_output_signal_should_be_lower_than)+" "+String.format("%.2f dB", inputAtCurrentTerminal));
			resultContainer.setVisibility(View.GONE);
		}else{
		// Worked case: available -12 dB and required -15 dB give a needed loss of 3 dB.
		float lossReq=inputAtCurrentTerminal-requiredOutput;
		String deviceList[]=deviceListString.split("&&");
		String sNameOfSelectedSprite = "";
		float difference = 1000;
		String selectedTerminalName = "";
		float signalAtSubsequentTerminal=0;
		// every entry of the device list is considered
		for (int i = 0; i < deviceList.length; i++) {
			String spriteData[] = deviceList[i].split("#");
			// Records without a seventh field count as flag "0"; only flag "0" records with a
			// non-empty first loss are considered.
			String flag = spriteData.length > 6 ? spriteData[6] : "0";
			String lossString[] = spriteData[5].split(",");
			if (flag.equals("0") && !lossString[0].isEmpty()) {
				String tName[] = spriteData[4].split(",");
				float lossTemp1 = Float.parseFloat(lossString[0]);
				float diffTemp = Math.abs(lossReq - lossTemp1);
				// The search starts at 1000 and a strict comparison keeps the earlier record on
				// ties. With a 3 dB need, losses 3.5 (diff 0.5) beat 7.0 and 0.8 (diffs 4.0 and
				// 2.2).
				if (diffTemp < difference && (diffTemp >= 0)) {
					difference = Math.abs(diffTemp) ;
					// Terminal names are offset by one from losses, so loss 0 maps to name 1 and
					// loss 1 to name 2.
					selectedTerminalName = tName[1];
					sNameOfSelectedSprite = spriteData[1];
					Log.d("calculateReqDevice", "lossReq = " + lossReq
							+ " - " + lossTemp1 + " = " + diffTemp + "("
							+ difference + ")        " + sNameOfSelectedSprite);
					signalAtSubsequentTerminal=(inputAtCurrentTerminal-lossTemp1);
				}
				if (lossString.length > 1) {
					float lossTemp2 = Float.parseFloat(lossString[1]);
					float diffTemp1 = Math.abs(lossReq - lossTemp2);
					if (diffTemp1 < (difference ) && (diffTemp1 >= 0)) {
						difference = Math.abs(diffTemp1);
						selectedTerminalName = tName[2];
						sNameOfSelectedSprite = spriteData[1];
						Log.d("calculateReqDevice", "lossReq = " + lossReq
								+ " - " + lossTemp2 + " = " + diffTemp1 + "("
								+ difference + ")        " + sNameOfSelectedSprite);
						signalAtSubsequentTerminal=(inputAtCurrentTerminal-lossTemp2);
					}
				}
			}
		}
		// A suggestion is shown only within 1 dB of the needed loss; in the 3.5 dB example it
		// reports an output of -15.5 dB.
		if(difference<1){
			result=getResources().getString(R.string.add)+
					" <b>"+sNameOfSelectedSprite+"</b><br>"+
					getResources().getString(R.string.just_before_selected_device)+".<br>"+
					getResources().getString(R.string.take_output_from)+" <b>"+selectedTerminalName+"</b>";
			estimatedOutput.setText(String.format("%.2f dB", signalAtSubsequentTerminal));
			resultContainer.setVisibility(View.VISIBLE);
			try{
			// Hides the soft keyboard so the revealed result is visible; a null pointer here is
			// only printed.
			InputMethodManager inputManager =
			        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 

			inputManager.hideSoftInputFromWindow(
			        focusOnTextWhenNoSuggestion.getWindowToken(),0);
			}catch(NullPointerException nullPointerException){
				nullPointerException.printStackTrace();
			}
		}else{
			focusOnTextWhenNoSuggestion.setError(getResources().getString(R.string.no_suggestions));
			resultContainer.setVisibility(View.GONE);
		}
		}
		return result;
	}
}
