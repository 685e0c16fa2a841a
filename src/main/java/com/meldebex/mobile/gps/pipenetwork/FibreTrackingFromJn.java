package com.meldebex.mobile.gps.pipenetwork;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;

import java.util.ArrayList;

public class FibreTrackingFromJn extends AppCompatActivity {
    String title;
    String deviceId;
    String combinedStatus="";
    int devSerialNo=0;
    int devType =0;
    ArrayList<String> terminalNames;
    ArrayList<Integer> terminalColors;
    String[] fibreColorsText;
    Button cancelBtn,trackFwdBtn,trackBackBtn,trackBothBtn;
    Long jnId;
    RadioGroup radioGroup;
    LinearLayout statusBoxLayout; // color + status box
    LinearLayout colorBoxLayout; //color box for radiobuttons
    EditText lossPerKmTxt;
    int devOutType=0; // 1-min max n 0-calc
    String calculatedLossString="";
    String lossString="";
    String cableDesString="";
    TextInputLayout inputSignalContainer; // signal input layout containing the edit text
    TextInputLayout lossPerKmContainer; // loss per km container which contains loss per km text, this should be hidden when there is no checkbox checked
    CheckBox inputSignalCheckBox; //checkbox to input signal and calculate loss
    EditText inputSignal; //editTextBox to input the signal strength value
    boolean lossTracking; // to check if the tracking is loss or simple tracking
    String lossTrackingURL="";
    int selectedTerminalPos=1; // to get the position of the selected option (1,2,3 ,4), by default the first one is 1(1 starts from the basic 1 not 1 with index 0)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fibre_tracking_from_jn);
        // allow access to intent bundle object
        Bundle b = getIntent().getExtras();

        // Every field stays at its declared default when its key is missing from the extras.
        if (b.containsKey("title"))
            title = b.getString("title");
        if(b.containsKey("deviceId"))
            deviceId = b.getString("deviceId", "0");
        if(b.containsKey("deviceSerialNo"))
            devSerialNo = b.getInt("deviceSerialNo", 0);
        if (b.containsKey("cableId"))
            cableId = b.getString("cableId", "0");
        if (b.containsKey("combinedStatus"))
            combinedStatus = b.getString("combinedStatus", "");
        if (b.containsKey("terminalNames"))
            terminalNames = b.getStringArrayList("terminalNames");
        if (b.containsKey("terminalColors"))
            terminalColors = b.getIntegerArrayList("terminalColors");
        if (b.containsKey("jnId"))
            jnId = b.getLong("jnId",0L);
        if (b.containsKey("devOutType"))
            devOutType = b.getInt("devOutType",-1);
        if (b.containsKey("calculatedOutValues"))
            calculatedLossString = b.getString("calculatedOutValues","");
        if (b.containsKey("lossString"))
            lossString = b.getString("lossString","");
        if (b.containsKey("cableDesString"))
            cableDesString = b.getString("cableDesString","");
        if (b.containsKey("selectedTerminalPos"))
            selectedTerminalPos = b.getInt("selectedTerminalPos",1);
        try {
            // Without an action bar, getSupportActionBar() returns null; the exception is caught,
            // so only the title and home icon setup is skipped.
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.cableicon);
        }catch (NullPointerException e)
        {
            e.printStackTrace();
        }

        // Cable id takes priority over device id: a cable is devType 1, a device whose title
        // mentions "Patch Panel" is 2, and any other device is 0.
        if(!cableId.isEmpty())
        {
            devType =1;
        }else if(!deviceId.isEmpty())
        {

            if (title.contains("Patch Panel"))
            {
                devType =2;
            }else
                devType =0;

        }
        fibreColorsText = getResources().getStringArray(R.array.fiber_colors_text);
        //define the layouts here
        lossPerKmTxt=findViewById(R.id.loss_per_km_txt);
        lossPerKmContainer=findViewById(R.id.loss_perkm_container);
        inputSignal= findViewById(R.id.input_signal);
        inputSignalContainer= findViewById(R.id.signal_input_container);
        inputSignalCheckBox=findViewById(R.id.enter_signal_checkbox);
        radioGroup=findViewById(R.id.radioBtnGroup);
        colorBoxLayout=findViewById(R.id.colorBoxLayout);
        cancelBtn=findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();//ends the activity taking back to the previous one where is starts
            }
        });
        trackBothBtn=findViewById(R.id.trackboth_button);
        trackBothBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int colorPos=0;
                // getCheckedRadioButtonId() returns -1 when nothing is checked, so the first
                // terminal (index 0) is used by default.
                if(radioGroup.getCheckedRadioButtonId()>=0)
                {
                    colorPos=radioGroup.getCheckedRadioButtonId();
                }
                int colorSelected= terminalColors.get(colorPos);

                if(!cableId.isEmpty())
                {
                    //tracks the fiber jn from the cable id passed to this activity
                    startTrackingRequest(1,0,0,cableId,colorSelected,0);
                }else if(!deviceId.isEmpty())
                {
                    //tracks the jn from the device id passed to this activity
                    startTrackingRequest(devType,colorPos,devSerialNo,deviceId,colorSelected,0);
                }

            }
        });
        trackFwdBtn=findViewById(R.id.trackfwd_button);
        trackFwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int colorPos=0;
                if(radioGroup.getCheckedRadioButtonId()>=0)
                {
                    colorPos=radioGroup.getCheckedRadioButtonId();
                }
                int colorSelected= terminalColors.get(colorPos);
                if(!cableId.isEmpty())
                {
                    // Direction 1 is forward; the other fields are the same as for tracking both
                    // ways.
                    startTrackingRequest(1,0,0,cableId,colorSelected,1);
                }else if(!deviceId.isEmpty())
                {
                    startTrackingRequest(devType,colorPos,devSerialNo,deviceId,colorSelected,1);
                }
            }
        });
        trackBackBtn=findViewById(R.id.trackback_button);
        trackBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int colorPos=0;
                if(radioGroup.getCheckedRadioButtonId()>=0)
                {
                    colorPos=radioGroup.getCheckedRadioButtonId();
                }
                int colorSelected= terminalColors.get(colorPos);
                if(!cableId.isEmpty())
                {
                    // Direction 2 is backward.
                    startTrackingRequest(1,0,0,cableId,colorSelected,2);
                }else if(!deviceId.isEmpty())
                {
                    startTrackingRequest(devType,colorPos,devSerialNo,deviceId,colorSelected,2);
                }

            }
        });

        //checkbox to perform signal loss related calculation
        inputSignalCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    inputSignalContainer.setVisibility(View.VISIBLE); // set the signal strength value editext to be visible when checkbox is checked
                    lossPerKmContainer.setVisibility(View.VISIBLE); // when checkbox is checked show the loss per km value on textbox!
                    lossTracking=true; //to perform loss tracking instead of simple fibre tracking
                    // Backward tracking is hidden while loss tracking is on, so loss requests are
                    // only made with direction 0 or 1.
                    trackBackBtn.setVisibility(View.GONE);

                } else {
                    //erase the input signal value since check box is unchecked
                    inputSignal.setText("");
                    inputSignalContainer.setVisibility(View.GONE); // hide the signal strength value editext when checkbox is not checked
                    lossPerKmContainer.setVisibility(View.GONE); // when checkbox is unchecked hide this
                    lossTracking=false; // disable loss tracking
                    trackBackBtn.setVisibility(View.VISIBLE);

                }
            }
        });

        createRadioButtonsAndColors();

        loadLossFromGeneralSettings(); // load the loss per km value from general settings!
    } //end of oncreate() method


    /**
     * Fills the signal field for the terminal at the 0-based index checkedId. The source depends
     * on devOutType: 0 uses the comma-separated calculated values, 1 uses the comma-separated port
     * loss values, -1 uses the cable description. Any exception, such as an index past the end of
     * a list, is only logged and the field keeps its previous text.
     */
    private void populateSignalStrengthValues(int checkedId)
    {
        Log.d("FiberTrackingFromJn","DevOutType "+devOutType+"  CalculatedLossString "+ calculatedLossString
        +"  lossString "+lossString+"  CableDesString "+cableDesString);
        try{
            //if values in other fields are empty, switch color will set the value if not empty
            if(devOutType ==0 && !calculatedLossString.isEmpty())
            {
                // if ports are not added then calculated out values are shown
                String[] calculatedOutValues=calculatedLossString.split(",");
                inputSignal.setText(calculatedOutValues[checkedId]);

            }else if(devOutType ==1 && !lossString.isEmpty() && checkedId>0)
            {
                // if ports are added then only ports values are displayed
                String[] lossStringValues=lossString.split(",");
                int i=checkedId-1;
                inputSignal.setText(lossStringValues[i]);// values starts with the first ponit not 0, so -1

            }else if(devOutType ==-1 && !cableDesString.isEmpty())
            {
                // cable description string which gets the loss info directly from the cable description
                String[] convertedCableDesStrings=cableDesString.split(",,");
                if(convertedCableDesStrings.length>checkedId)
                {
                    // Keeps only digits and dots, so "Tx -12.40 dB" becomes "12.40"; the minus
                    // sign is dropped too.
                    String signalStrength=convertedCableDesStrings[checkedId].replaceAll("[^\\.0123456789]","");
                    inputSignal.setText(signalStrength);
                }else{
                   inputSignal.setText("");
                }
            }
            else
            {
                inputSignal.setText("");
            }
        }catch (Exception e)
        {
            Log.d("FibreTrackingFromJn",e.toString());
        }

    }

    /**
     * Function to  Create Radio Buttons filled and colors as passed in the ArrayLists
     * Create radio buttons and color view
     */
    private void createRadioButtonsAndColors() {
        int radioWidth= getResources().getDimensionPixelSize(R.dimen.drawing_buttons_size);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // With COMPLEX_UNIT_PX the value comes back unchanged as 14; setTextSize(float) then
        // treats it as sp.
        int textSize= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 14, metrics);
        int colorSelected=getResources().getColor(R.color.transparentred);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, radioWidth);
        parameters.setMargins(0, 5, 5, 5);
        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, radioWidth);//width, height
        lp.setMargins(5, 5, 5, 5);
        // Both lists are read with the same index, so terminalColors must have at least as many
        // entries as terminalNames.
        if (terminalNames!=null && terminalColors!=null)/*names of this arraylist and terminal colors should be same*/
        {

            for (int i = 0; i < terminalNames.size(); i++) {
                //make radio Button
                RadioButton radBtn= new RadioButton(this);
                String divName=terminalNames.get(i);
                String statusMark="";
                // The status mark is only added for terminals without a name (empty or a single
                // space); these are labelled with the fibre colour name instead.
                if(divName.isEmpty() || divName.equals(" "))
                {
                    divName=fibreColorsText[getPosOfColor(terminalColors.get(i))];

                    /*to show color status if status is available*/
                    if(!combinedStatus.isEmpty())
                    {

                        // combinedStatus holds one character per terminal, in the same order as
                        // terminalNames: 'I' and 'D' pick a status colour, any other character
                        // makes the mark transparent.
                        if (combinedStatus.charAt(i) == 'I')
                            colorSelected = getResources().getColor(R.color.colorAccent);
                        else if (combinedStatus.charAt(i) == 'D')
                            colorSelected = getResources().getColor(R.color.digital_status);
                        else
                            colorSelected = getResources().getColor(R.color.transparent);
                        statusMark = " \u25CF";

                    }
                }
                radBtn.setText(divName);
                radBtn.setTextColor(getResources().getColor(R.color.dark_grey_text));
                // The radio button id is set to its list index, so getCheckedRadioButtonId()
                // returns the terminal index directly; the track buttons use it both to look up
                // terminalColors and as devTermId.
                radBtn.setId(i);
                //set the selected terminal position , check it
                if(i==selectedTerminalPos-1)
                    radBtn.setChecked(true);


                //make colorBox
                TextView colorBox=new TextView(this);
                colorBox.setBackgroundColor(terminalColors.get(i));
                colorBox.setText(statusMark);
                colorBox.setTextColor(colorSelected);//colour of the status mark
                colorBox.setTextSize(textSize);
                colorBox.setGravity(Gravity.CENTER_VERTICAL);
                radioGroup.addView(radBtn, lp);
                colorBoxLayout.addView(colorBox,parameters);




            }//end of for loop that goes upto terminalNames.size
            //after all the radio buttons and color boxes are created the signal strength is filled for the initial selection
            populateSignalStrengthValues(selectedTerminalPos-1);

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    populateSignalStrengthValues(checkedId);
                }
            });

        }
    }

    /**
     * Function to validate at least one value is entered it when loss calculation is checked
     */
    private boolean validate(String inputSignalVal) {
        // An empty signal only blocks the request when loss tracking is on; plain tracking sends
        // the empty text.
        if(inputSignalVal.isEmpty() && lossTracking)
        {
            inputSignal.setError(getResources().getString(R.string.required));
            return false;
        }

        return true;
    }
    String cableId="";
    /**
     *
     * @param devType type of the device
     * @param devTermId terminal number of device (this index starts from 0 not 1)
     * @param devSerialNo serial number of the device
     * @param devId cable id or device id
     * @param color color of the fiber in strand
     * @param opr tracking direction: 0-both forward and backward, 1-forward, 2-backward
     * Function to start tracing directions as forward both or backward
     */
    private void startTrackingRequest(int devType, int devTermId, int devSerialNo, String devId, int color, int opr) {
        final String inputSignalVal=inputSignal.getText().toString();
        if(validate(inputSignalVal))
        {
            MainActivity.loadingPopup.showLoadingPopUp2(FibreTrackingFromJn.this);
            String url = "GetFibberTracking?orgId=" + MainActivity.orgId + "&cableId=" + devId + "&color=" + color
                    + "&dir=" + opr + "&loginId="+Uri.encode(LoginActivity.userName)+"&devType="+devType+"&devTermId="+devTermId
                    +"&devNo="+devSerialNo+"&jnId="+jnId;

            url = MainActivity.ip+url;
            // The login name is encoded; in the other parameters only spaces are percent-encoded.
            url = url.replaceAll(" ","%20");
            Log.d("api_req", url);
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    final String res = response;
                    Log.d("Result", res.toString());
                    trackingResponse(res);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("Result", "Error: " + error.getMessage());
                    MainActivity.loadingPopup.dismissLoadingPopup2();
                }
            });

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(strReq, "api_req");

            //set what url to load for loss tracking
            if(lossTracking)
            {
                String lossPerKmVal=lossPerKmTxt.getText().toString();
                // An empty loss-per-km field is sent as 0.
                if(lossPerKmVal.isEmpty())
                    lossPerKmVal="0";

                //load this string to a global string to be used when dispaying the results on the map
                lossTrackingURL="GetFiberTrackingLoss?orgId="+MainActivity.orgId+"&cableId="+devId+"&color="+color+"&loss="+inputSignalVal
                        +"&lossFactor="+lossPerKmVal+"&devType="+devType+"&devTermId="+devTermId
                        +"&devNo="+devSerialNo+"&jnId="+jnId+"&loginId="+Uri.encode(LoginActivity.userName);
            }

        }
    }
    public void trackingResponse(final String res) {
        // The loading popup opened in startTrackingRequest is dismissed here on success, and in
        // the error listener on failure.
        MainActivity.loadingPopup.dismissLoadingPopup2();
        // A reply of exactly "0", or an empty reply, means no fibres were found and only the toast
        // is shown.
        if (!res.matches("0") && !res.isEmpty()) {

            Intent i = new Intent(FibreTrackingFromJn.this, MainActivity.class);
            // Runs 500 ms after MainActivity is started and DrawingActivity is finished; it hands
            // the result to the static MainActivity method and then closes this screen.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    MainActivity.viewMultipleFibres(res,lossTracking,lossTrackingURL);
                    finish();
                }
            }, 500);
            DrawingActivity.activity.finish(); // finish the drawing activity also
            startActivity(i);

        } else {
            //toast quating something went wrong
            Toast.makeText(FibreTrackingFromJn.this, getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Load the loss per km value from general settings
     */
    private void loadLossFromGeneralSettings() {
        String url = "GetGeneralLossVal?orgId=" + MainActivity.orgId;

        url = MainActivity.ip + url;
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                final String res = response;
                Log.d("Result", res.toString());
                // The reply is '#'-separated and the loss per km is its second field.
                String[] generalLossVal = res.split("#");
                if (generalLossVal.length > 1)
                    lossPerKmTxt.setText(generalLossVal[1]); // get the loss per km value sent from the server

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Result", "Error: " + error.getMessage());
                // On a failed request the field shows 0, the same value an empty field sends.
                lossPerKmTxt.setText("0");

            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "api_req");
    }
    /**
     * Maps a terminal colour to its index in the fiber_colors_text array. A colour not listed here
     * returns 0, the same index as the blue case.
     */
    private int getPosOfColor(int givenColor) {
        int position=0;
        switch (givenColor)
        {
            case Color.BLACK://black
                position=7;
                break;
            case -6857699://brown
                position=3;
                break;
            case -16702794://blue
                position=0;
                break;
            case -1076480://orange
                position=1;
                break;
            case -1052689://white
                position=5;
                break;
            case -7405214://violet
                position=9;
                break;
            case -14899200://green
                position=2;
                break;
            case -5091://yellow
                position=8;
                break;
            case -16718337://aqua
                position=11;
                break;
            case -308482://rose
                position=10;
                break;
            case -7763575://grey
                position=4;
                break;
            case -899786://red
                position=6;
                break;
        }
        return position;
    }
}
