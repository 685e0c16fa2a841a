/*
 * Provides the screen for creating a device or editing an existing one. The user picks a terminal
 * count, which rebuilds one row per terminal (name, fiber color, loss) and refills the device-code
 * spinner with the codes allowed for that count. Saving joins the row values into comma-separated
 * strings and sends them as query parameters through RequestData. In edit mode the screen first
 * requests the stored record and fills the form from it. The static response handlers reach the
 * form through static fields assigned by whichever instance ran onCreate or built its rows last.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AddNewDevices extends Activity {

    Button saveBtn, cancelBtn;
    LinearLayout addTerminalDetailsLayout;
    ArrayAdapter<String> spinnerArrayAdapter;
    List<String> outerColorList;
    /**
     * Edit mode changes the heading, loads the stored record on start and makes saving use the
     * update endpoint with deviceId.
     */
    boolean isEditMode = false, userMode = true;

    /**
     * Identifies the device to fetch and update in edit mode; it is only read from the intent
     * extras.
     */
    long deviceId;
    /**
     * Device code for the chosen outer shape, looked up in deviceCodeList at the spinner position
     * and sent as devColor.
     */
    int selectedDeviceCode;

    static Spinner terminalCountSpinner;
    static Spinner outerColorSpinner;
    static Spinner devOutTypeSpinner;
    /**
     * Number of terminal rows, equal to the count spinner position plus one; in edit mode it is
     * also set from the loaded record.
     */
    static int terminalCount;
    /**
     * Parallel lists with one entry per terminal row in row order, replaced by
     * setupTerminalDetails; index 0 is the input terminal. They are static so the static response
     * handlers can fill them.
     */
    static List<EditText> terminalEditTexts;
    static List<EditText> lossEditTexts;
    static List<Spinner> colorSpinners;
    static EditText deviceName;
    static CheckBox isNode;
    static Context context;
    /**
     * Position selected in the output-type spinner, sent as devType and restored from field 6 of a
     * loaded record.
     */
    static int devOutType = 0;
    static Activity activity;

    /**
     * Comma-joined terminal names, color positions and loss values built by saveDevice; null means
     * nothing has been collected yet.
     */
    static String terminalString;
    static String colorCodeString, lossString;

    ImageView devicePreview;
    /**
     * Device codes parallel to outerColorList: the label at position p describes the code at
     * position p.
     */
    static List<Integer> deviceCodeList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_devices);

        // Stored statically so the static response handlers can show toasts and finish this
        // screen.
        context = this;
        activity = this;

        // Each flag is read only when its key is present, so a missing key keeps the field
        // default.
        Bundle extras = getIntent().getExtras();
        if(extras.containsKey("isEditMode"))
            isEditMode = extras.getBoolean("isEditMode");
        if(extras.containsKey("deviceId"))
            deviceId = extras.getLong("deviceId");
        if(extras.containsKey("userMode"))
            userMode = extras.getBoolean("userMode", true);


        outerColorList = new ArrayList<>();
        deviceCodeList = new ArrayList<>();

        addTerminalDetailsLayout = (LinearLayout) findViewById(R.id.add_terminal_details_layout);
        outerColorSpinner = (Spinner) findViewById(R.id.outer_color_spinner);
        // Maps the chosen label back to its code through the parallel deviceCodeList and shows the
        // matching preview image.
        outerColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                selectedDeviceCode = deviceCodeList.get(position);

                devicePreview.setImageResource(DrawingActivity.getBitmapForCode(selectedDeviceCode));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The count listener uses spinnerArrayAdapter and devicePreview, which are assigned after
        // this point; it relies on spinner selection callbacks arriving once the views are laid
        // out, after onCreate returns.
        initSpinnerTerminalCount();
        initSpinnerOuterColor(outerColorList);


        deviceName = (EditText) findViewById(R.id.device_name_txt);
        isNode = (CheckBox)findViewById(R.id.isNodeCheckbox);

        saveBtn = (Button) findViewById(R.id.save_new_device);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only user types of 1 or lower may save; any other type gets an access-denied
                // toast and nothing is sent.
                if(LoginActivity.userType <= 1)
                    saveDevice();
                else
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
            }
        });
        cancelBtn = (Button) findViewById(R.id.cancel_new_device);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        devicePreview = (ImageView) findViewById(R.id.device_preview);

        if(isEditMode) {
            ((TextView)findViewById(R.id.add_device_heading)).setText(getResources().getString(R.string.edit_device));

            loadData();
        }
    }

    /**
     * Fills the count spinner from the terminalcount array; selecting position p means p+1
     * terminals, so position 3 gives 4 rows.
     */
    private void initSpinnerTerminalCount(){
        terminalCountSpinner = (Spinner) findViewById(R.id.terminals_count_spinner);
        ArrayAdapter<CharSequence> terminalCountAdapter = ArrayAdapter.createFromResource(this, R.array.terminalcount, R.layout.spinner_item);
        terminalCountSpinner.setAdapter(terminalCountAdapter);
        terminalCountAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        terminalCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                terminalCount = position+1;

                // Rows are rebuilt before the code list is refilled, and both steps discard
                // whatever was entered for the previous count.
                setupTerminalDetails();

                updateOuterColorAvailability();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Binds the adapter to the given list object itself, so clearing and refilling outerColorList
     * in place only needs notifyDataSetChanged.
     */
    private void initSpinnerOuterColor(List<String> list){

        spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, list);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        outerColorSpinner.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the choices with the device codes allowed for terminalCount, keeping each label and
     * its code at the same index in both lists. Several counts share one group; for example, 6 and
     * 7 both offer 502, 512, 522 and 532. terminalCount must lie between 1 and 17 here, because
     * any other value leaves both lists empty and get(0) below then fails.
     */
    private void updateOuterColorAvailability(){

        outerColorList.clear();
        deviceCodeList.clear();

        switch (terminalCount){

            case 1:
                outerColorList.add("Blue Curved Rectangle - 570");
                deviceCodeList.add(570);
                outerColorList.add("Green Curved Rectangle 572");
                deviceCodeList.add(572);
                outerColorList.add("Grey Hexagon - 580");
                deviceCodeList.add(580);
                outerColorList.add("Orange Curved Rectangle - 581");
                deviceCodeList.add(581);
                outerColorList.add("Yellow Curved Rectangle 582");
                deviceCodeList.add(582);
                break;
            case 2:
                outerColorList.add("Orange Rectangle - 550");
                deviceCodeList.add(550);
                outerColorList.add("Red Rectangle - 560");
                deviceCodeList.add(560);
                outerColorList.add("Blue Curved Rectangle - 570");
                deviceCodeList.add(570);
                outerColorList.add("Green Curved Rectangle 572");
                deviceCodeList.add(572);
                outerColorList.add("Orange Curved Rectangle - 581");
                deviceCodeList.add(581);
                outerColorList.add("Yellow Curved Rectangle 582");
                deviceCodeList.add(582);
                break;
            case 3:
                outerColorList.add("Blue Rectangle - 500");
                deviceCodeList.add(500);
                outerColorList.add("Green Rectangle - 510");
                deviceCodeList.add(510);
                outerColorList.add("Yellow Rectangle - 520");
                deviceCodeList.add(520);
                outerColorList.add("Purple Rectangle - 530");
                deviceCodeList.add(530);
                outerColorList.add("Orange Rectangle - 551");
                deviceCodeList.add(551);
                outerColorList.add("Red Rectangle - 561");
                deviceCodeList.add(561);
                break;
            case 4:
                outerColorList.add("Blue Rectangle - 501");
                deviceCodeList.add(501);
                outerColorList.add("Green Rectangle - 511");
                deviceCodeList.add(511);
                outerColorList.add("Yellow Rectangle - 521");
                deviceCodeList.add(521);
                outerColorList.add("Purple Rectangle - 531");
                deviceCodeList.add(531);
                outerColorList.add("Orange Rectangle - 552");
                deviceCodeList.add(552);
                outerColorList.add("Red Rectangle - 562");
                deviceCodeList.add(562);
                break;
            case 5:
                outerColorList.add("Blue Rectangle - 501");
                deviceCodeList.add(501);
                outerColorList.add("Green Rectangle - 511");
                deviceCodeList.add(511);
                outerColorList.add("Yellow Rectangle - 521");
                deviceCodeList.add(521);
                outerColorList.add("Purple Rectangle - 531");
                deviceCodeList.add(531);
                outerColorList.add("Orange Rectangle - 552");
                deviceCodeList.add(552);
                outerColorList.add("Red Rectangle - 562");
                deviceCodeList.add(562);
                outerColorList.add("Blue Curved Rectangle - 571");
                deviceCodeList.add(571);
                outerColorList.add("Green Curved Rectangle - 573");
                deviceCodeList.add(573);
                break;
            case 6:
            case 7:
                outerColorList.add("Blue Rectangle - 502");
                deviceCodeList.add(502);
                outerColorList.add("Green Rectangle - 512");
                deviceCodeList.add(512);
                outerColorList.add("Yellow Rectangle - 522");
                deviceCodeList.add(522);
                outerColorList.add("Purple Rectangle - 532");
                deviceCodeList.add(532);
                break;
            case 8:
            case 9:
            case 10:
                outerColorList.add("Blue Rectangle - 503");
                deviceCodeList.add(503);
                outerColorList.add("Green Rectangle - 513");
                deviceCodeList.add(513);
                outerColorList.add("Yellow Rectangle - 523");
                deviceCodeList.add(523);
                outerColorList.add("Purple Rectangle - 533");
                deviceCodeList.add(533);
                break;
            case 11:
            case 12:
            case 13:
                outerColorList.add("Blue Rectangle - 504");
                deviceCodeList.add(504);
                outerColorList.add("Green Rectangle - 514");
                deviceCodeList.add(514);
                outerColorList.add("Yellow Rectangle - 524");
                deviceCodeList.add(524);
                outerColorList.add("Purple Rectangle - 534");
                deviceCodeList.add(534);
                break;
            case 14:
            case 15:
            case 16:
            case 17:
                outerColorList.add("Blue Rectangle - 505");
                deviceCodeList.add(505);
                outerColorList.add("Green Rectangle - 515");
                deviceCodeList.add(515);
                outerColorList.add("Yellow Rectangle - 525");
                deviceCodeList.add(525);
                outerColorList.add("Purple Rectangle - 535");
                deviceCodeList.add(535);
                break;
        }

        // Refreshes the spinner from the list it wraps.
        spinnerArrayAdapter.notifyDataSetChanged();


        // Resets the code and the preview to the first entry allowed for the new count.
        selectedDeviceCode = deviceCodeList.get(0);

        devicePreview.setImageResource(DrawingActivity.getBitmapForCode(selectedDeviceCode));
    }

    /**
     * Rebuilds the terminal section from scratch. It creates a header row with two labels and the
     * output-type spinner, then one row per terminal with a name field, a color spinner, a loss
     * field and a dB label. The row lists are replaced rather than appended to, so saveDevice and
     * responseLoadDevice only see the current rows. The output-type spinner is recreated as well,
     * so its choice returns to the first item.
     */
    private void setupTerminalDetails(){

        if(terminalCount > 0){

            if(addTerminalDetailsLayout.getChildCount() > 0)
                addTerminalDetailsLayout.removeAllViews();

            addTerminalDetailsLayout.setVisibility(View.VISIBLE);

            // Zero widths with weights split each row by weight. In a terminal row, three fields
            // at .315 and the dB label at .05 take roughly 32% and 5% of the width each.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5,5,5,5);
            layoutParams.weight = .8f;

            LinearLayout.LayoutParams layoutParamsHeader = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsHeader.setMargins(5,2,2,2);
            layoutParamsHeader.weight = .8f;

            LinearLayout.LayoutParams layoutParamsLongerView = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsLongerView.setMargins(5,2,2,2);
            layoutParamsLongerView.weight = 1f;

            LinearLayout.LayoutParams layoutParamsSmallerView = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsSmallerView.setMargins(5,2,2,2);
            layoutParamsSmallerView.weight = .315f;

            LinearLayout.LayoutParams layoutParamsSmallestView = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsSmallestView.setMargins(5,2,2,2);
            layoutParamsSmallestView.weight = .05f;

            // With COMPLEX_UNIT_PX, applyDimension returns its input unchanged, so this is the
            // dimension in pixels truncated to an int.
            int txtSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textview_textsize), getResources().getDisplayMetrics());

            terminalEditTexts = new ArrayList<>();
            lossEditTexts = new ArrayList<>();
            colorSpinners = new ArrayList<>();

            LinearLayout tempLayout = new LinearLayout(this);

            TextView terminalHeadingName = new TextView(this);
            terminalHeadingName.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
            terminalHeadingName.setText(getResources().getString(R.string.terminal_names));
            terminalHeadingName.setGravity(Gravity.CENTER);
            terminalHeadingName.setTextColor(getResources().getColor(R.color.colorPrimary));

            TextView terminalColorName = new TextView(this);
            terminalColorName.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
            terminalColorName.setText(getResources().getString(R.string.color));
            terminalColorName.setGravity(Gravity.CENTER);
            terminalColorName.setTextColor(getResources().getColor(R.color.colorPrimary));

            devOutTypeSpinner = new Spinner(this);
            ArrayAdapter<CharSequence> devOutTypeSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.devOutType, R.layout.spinner_item_1);
            devOutTypeSpinner.setAdapter(devOutTypeSpinnerAdapter);
            devOutTypeSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown);

            tempLayout.addView(terminalHeadingName, layoutParamsHeader);
            tempLayout.addView(terminalColorName, layoutParamsHeader);
            tempLayout.addView(devOutTypeSpinner, layoutParamsLongerView);

            addTerminalDetailsLayout.addView(tempLayout, layoutParams);

            for(int i=0; i<terminalCount; i++){

                tempLayout = new LinearLayout(this);
                tempLayout.setBackgroundResource(android.R.drawable.picture_frame);

                EditText terminalName = new EditText(this);
                // Sets the default names: row 0 is the input "i/p" and row i is "o/p"+i, so the
                // third row is "o/p2".
                if(i==0)
                    terminalName.setText("i/p");
                else
                    terminalName.setText("o/p"+i);
                terminalName.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
                terminalName.setSingleLine(true);

                Spinner spinner = new Spinner(this);
                ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.fiber_colors_text, R.layout.spinner_item_small);
                spinner.setAdapter(spinnerAdapter);
                spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown);

                EditText lossVal = new EditText(this);
                lossVal.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
                lossVal.setSingleLine(true);
                // Accepts signed decimal numbers of at most 10 characters.
                lossVal.setKeyListener(new DigitsKeyListener(true, true));
                lossVal.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                // The input terminal carries no loss, so its field stays empty and disabled; the
                // loss count in saveDevice depends on this.
                if(i == 0)
                    lossVal.setEnabled(false);

                TextView db = new TextView(this);
                db.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
                db.setText("dB");
                db.setSingleLine(true);

                terminalEditTexts.add(terminalName);
                lossEditTexts.add(lossVal);
                colorSpinners.add(spinner);

                tempLayout.addView(terminalName, layoutParamsSmallerView);
                tempLayout.addView(spinner, layoutParamsSmallerView);
                tempLayout.addView(lossVal, layoutParamsSmallerView);
                tempLayout.addView(db, layoutParamsSmallestView);

                addTerminalDetailsLayout.addView(tempLayout, layoutParams);
            }
        }

    }

    /**
     * Checks the loss fields, then joins every row into three comma-separated strings in row order
     * and hands off to saveRequest.
     */
    private void saveDevice(){

        // Reset so that each join below starts fresh and the first value gets no leading comma.
        terminalString = colorCodeString = lossString = null;

        //Checking Loss values
        int count = 0;
        for (EditText et : lossEditTexts) {
            String str = et.getText().toString();
            if(!str.isEmpty())
                count++;
        }

        boolean isOkay = true;

        // Loss values are all or nothing: with n rows only the n-1 output fields can be filled, so
        // count must be 0 or n-1. With 4 rows, 3 filled or 0 filled passes, while 2 filled shows
        // the toast and stops the save.
        if(lossEditTexts.size()-1 != count && count > 0) {
            isOkay = false;
            Toast.makeText(this, getResources().getString(R.string.you_cannot_partially_fill_loss_values), Toast.LENGTH_SHORT).show();
        }

        int terminalSize = terminalEditTexts.size();

        if(terminalSize > 0 && isOkay) {

            // For rows named "i/p", "o/p1", "o/p2" with color positions 0, 3, 5 and losses 1.5 and
            // 2.0, this produces "i/p,o/p1,o/p2", "0,3,5" and "1.5,2.0".
            for (int i=0; i<terminalSize; i++) {
                String str = terminalEditTexts.get(i).getText().toString();
                if(terminalString == null)
                    terminalString = str;
                else
                    terminalString += ","+str;

                if(i != 0) {     // the input terminal has no loss value
                    // When no losses are entered, lossString stays null; saveRequest then sends it
                    // as an empty string.
                    if(count > 0) {
                        str = lossEditTexts.get(i).getText().toString();
                        if(lossString == null)
                            lossString = str;
                        else
                            lossString += "," + str;
                    }
                }

                // Colors are stored as positions in the fiber_colors_text array rather than as
                // names, and responseLoadDevice restores them by position.
                str = String.valueOf(colorSpinners.get(i).getSelectedItemPosition());

                if(colorCodeString == null)
                    colorCodeString = str;
                else
                    colorCodeString += "," + str;
            }
            devOutType = devOutTypeSpinner.getSelectedItemPosition();

            Log.d("AddNewDevices = "+selectedDeviceCode, "Device details : \n"+terminalString+"\n"+colorCodeString+"\n"+lossString);


            saveRequest();
        }


    }

    /**
     * Requires a device name; if it is empty, the field is marked and nothing is sent. Text values
     * are URL-encoded and appended to MainActivity.ip as query parameters, using the create
     * endpoint or, in edit mode, the update endpoint that also carries deviceId.
     */
    private void saveRequest(){
        String devName, isNodeVal;
        devName = deviceName.getText().toString();

        isNodeVal = isNode.isChecked()? "1" : "0";

        if(lossString == null)
            lossString = "";

        if(!devName.isEmpty()) {

            // The loading popup stays up until a response handler dismisses it.
            MainActivity.loadingPopup.showLoadingPopUp(this);

            String encDevName = encodeParam(devName);
            String encColorCodes = encodeParam(colorCodeString);
            String encTerminals = encodeParam(terminalString);
            String encLoss = encodeParam(lossString);
            String encLoginId = encodeParam(LoginActivity.userName);

            String path = "SetDeviceByDeviceId?orgId=" + MainActivity.orgId + "&devName=" + encDevName + "&devColor=" + selectedDeviceCode + "&devTermText=" + encColorCodes + "&devTermColor=" + encTerminals + "&loss=" + encLoss + "&devType=" + devOutType + "&custDP=" + isNodeVal + "&loginId=" + encLoginId;
            if(isEditMode)
                path = "UpdateDevice?orgId=" + MainActivity.orgId + "&deviceId=" + deviceId + "&devName=" + encDevName + "&devColor=" + selectedDeviceCode + "&devTermText=" + encColorCodes + "&devTermColor=" + encTerminals + "&loss=" + encLoss + "&devType=" + devOutType + "&custDP=" + isNodeVal + "&loginId=" + encLoginId;

            String url = MainActivity.ip + path;
            // Escapes any spaces left outside the encoded values, such as in the base address.
            url = url.replaceAll(" ", "%20");
            Log.d("api_req", url);

            new RequestData(this).execute(url, "send", "AddNewDevice");

        }else
            deviceName.setError(getResources().getString(R.string.required));
    }

    /**
     * URL-encodes a query value as UTF-8. URLEncoder writes spaces as "+", which are turned into
     * "%20", so "Pole A" becomes "Pole%20A". A null value is sent as the literal text "null".
     * UTF-8 must exist on every Java platform, so the checked exception is wrapped rather than
     * handled.
     */
    private static String encodeParam(String value){
        if(value == null)
            return "null";
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Interprets the save reply: exactly "0" means the save was refused and an empty string means
     * no connection. Any other text counts as success, which reloads the device list through
     * ManageDevices and closes the screen held in the static activity field.
     */
    public static void responseAddNewDevice(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();

        if(!(response.matches("0")) && !(response.isEmpty())){
            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_LONG).show();

            ManageDevices.requestAllDevices();

            activity.finish();
        }else{
            if(response.matches("0"))
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_save), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_connect_to_server), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests the stored record for deviceId and shows the loading popup until a response handler
     * dismisses it.
     */
    private void loadData(){
        MainActivity.loadingPopup.showLoadingPopUp(this);
        String path = "GetDeviceByDeviceId?orgId="+MainActivity.orgId+"&deviceId="+deviceId;

        String url = MainActivity.ip+path;
        Log.d("api_req", url);
        new RequestData(this).execute(url, "receive", "loadExistingDevice");
    }

    /**
     * Fills the form from a "#"-separated record. Field 1 is the name, 2 the device code, 3 and 4
     * the comma-joined terminal strings, 5 the losses, 6 the output type and 7 the node flag;
     * field 0 is not read. The same "0" and empty-string rules as for saving decide failure.
     */
    public static void responseLoadDevice(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();

        if(!(response.matches("0")) && !(response.isEmpty())){

            String[] valArray = response.split("#");
            String devName, devOuterColorCode, devTermName, devTermColor, devLossVal, custDPVal;
            boolean isLossStringEmpty = false;
            String[] tmpTerminalNames, tmpTerminalColorCode, tmpLossVal;
            devName = valArray[1];
            devOuterColorCode = valArray[2];    //Device code
            devTermName = valArray[4];
            devTermColor = valArray[3];
            devLossVal = valArray[5];
            devOutType = Integer.parseInt(valArray[6]);
            custDPVal = valArray[7];

            terminalString = devTermName;
            colorCodeString = devTermColor;
            lossString = devLossVal;

            // Needed because splitting an empty string on "," yields one empty element, not zero,
            // so the length test below could not tell that losses are missing.
            isLossStringEmpty = devLossVal.isEmpty();

            tmpTerminalNames = devTermName.split(",");
            tmpTerminalColorCode = devTermColor.split(",");
            tmpLossVal = devLossVal.split(",");


            // The number of names sets the row count, so a record with 3 names selects spinner
            // position 2.
            terminalCount = tmpTerminalNames.length;

            deviceName.setText(devName);

            // Changing the count spinner makes its listener rebuild the rows and the code list,
            // which wipes their values; that is why the fields are filled later in the delayed
            // task.
            terminalCountSpinner.setSelection(terminalCount-1);

            // Only the exact value "1" ticks the box; any other value leaves it as it is.
            if(custDPVal.equals("1"))
                isNode.setChecked(true);

            final String terminalNames[] = tmpTerminalNames;
            final String terminalColorCode[] = tmpTerminalColorCode;
            final String terminalLossVal[] = tmpLossVal;
            final String devOuterColor = devOuterColorCode;
            final boolean finalIslossStringEmpty = isLossStringEmpty;

            // give the terminal rows time to be rebuilt after the terminal count changes
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Finds the saved code among those allowed for the restored count; if it is
                    // absent, the first code set by updateOuterColorAvailability stays selected.
                    int pos = deviceCodeList.indexOf(Integer.parseInt(devOuterColor));
                    if(pos >= 0)
                        outerColorSpinner.setSelection(pos);

                    int count = 0;
                    String colorCode;
                    // Names are written by row index; there are enough of them because
                    // terminalCount was taken from this same array.
                    for (EditText et : terminalEditTexts) {
                        et.setText(terminalNames[count++]);
                    }

                    // Losses belong to output rows only, so row i gets value i-1. For example,
                    // "1.5,2.0" on three rows leaves row 0 empty and fills rows 1 and 2.
                    if (terminalLossVal.length >= terminalCount-1 && !finalIslossStringEmpty) {
                        count = 0;
                        for (EditText et : lossEditTexts) {
                            if(count > 0)
                                et.setText(terminalLossVal[count-1]);
                            count++;
                        }
                    }

                    count = 0;
                    // Each color string is a spinner position parsed back to an int, and the
                    // record must supply one for every row.
                    for (Spinner spin : colorSpinners) {
                        colorCode = terminalColorCode[count++];
                        spin.setSelection(Integer.parseInt(colorCode));
                    }
                    // Set last because setupTerminalDetails recreated this spinner at its first
                    // item.
                    devOutTypeSpinner.setSelection(devOutType);
                }
            }, 200);

        }else{
            if(response.matches("0"))
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_connect_to_server), Toast.LENGTH_LONG).show();
        }
    }


}
