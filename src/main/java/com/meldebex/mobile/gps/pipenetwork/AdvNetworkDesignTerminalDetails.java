/*
 * Edits one connection line. Intent extras set the heading, terminal name, input value, colour,
 * distance and description, and a spritePos of -1 means no sprite was given. On Done the distance
 * is parsed, the spinner position is turned into a colour through
 * AdvancedNetworkDesign.fiberColors, and the values go to AdvDesignView.modifyLineDescription.
 * That call uses the sprite and terminal overload only when spritePos was given. The checkbox
 * state is written both to a static flag and to the "saveddata" preferences.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class AdvNetworkDesignTerminalDetails extends Activity {
    Context context;
    Spinner colorSelector;
    EditText deviceInput;
    EditText lineDistance;
    EditText lineDescription;
    Button cancelBtn;
    Button doneBtn;
    CheckBox dontShowAutomaticallyCheckBox;
    TextView deviceHeading;
    TextView deviceSubHeading;
    String deviceName;
    String deviceDes;
    String deviceId;
    /**
     * These defaults stay in effect for any extra that is absent.
     */
    int selectedTerminalPos=0;
    int color=0;
    String selectedTerminalName;
    float input=0;
    float distance=0;
    int spritePos=-1;
    boolean isTransmitter=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adv_network_design_terminal_details);
        context = this;

        // Each extra is read only when its key is present, so a missing key keeps the field
        // default above.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("deviceHeading")) {
            deviceName = extras.getString("deviceHeading");
        }
        if (extras.containsKey("lineDescription")) {
            deviceDes = extras.getString("lineDescription");
        }
        if (extras.containsKey("deviceId")) {
            deviceId = extras.getString("deviceId","0");
        }
        if (extras.containsKey("selectedTerminalPos")) {
            selectedTerminalPos = extras.getInt("selectedTerminalPos",0);
        }
        if (extras.containsKey("selectedTerminalName")) {
            selectedTerminalName = extras.getString("selectedTerminalName","0");
        }
        if (extras.containsKey("isTransmitter")) {
            isTransmitter = extras.getBoolean("isTransmitter",false);
        }
        if (extras.containsKey("inputVal")) {
            input = extras.getFloat("inputVal",0);
        }
        if (extras.containsKey("lineColor")) {
            color = extras.getInt("lineColor",0);
        }
        if (extras.containsKey("lineDistance")) {
            distance = extras.getFloat("lineDistance",0);
        }
        if (extras.containsKey("spritePos")) {
            spritePos = extras.getInt("spritePos",-1);
        }

        colorSelector = (Spinner) findViewById(R.id.colorselector);
        ArrayAdapter<CharSequence> adapInputType = ArrayAdapter.createFromResource(
                this, R.array.fiber_colors_text, R.layout.spinner_item);
        adapInputType
                .setDropDownViewResource(R.layout.spinner_dropdown);
        colorSelector.setAdapter(adapInputType);
        // A colour of 0 means none was passed, and the spinner stays on its first item.
        if(color!=0){
            int pos = getPosOfColor(color);
            colorSelector.setSelection(pos);
        }

        dontShowAutomaticallyCheckBox = (CheckBox) findViewById(R.id.visiblilitycheckBox);
        // The checkbox starts from the shared static flag that Done later writes back.
        dontShowAutomaticallyCheckBox.setChecked( AdvancedNetworkDesign.dontShowLineDesDialogueAutomatically);

        deviceHeading = (TextView) findViewById(R.id.device_heading_txt);
        deviceHeading.setText(deviceName);
        deviceSubHeading = (TextView) findViewById(R.id.device_subheading_txt);
        deviceSubHeading.setText(selectedTerminalName );
        // Without a terminal name the subheading is removed from the layout.
        if(selectedTerminalName ==null)
            deviceSubHeading.setVisibility(View.GONE);

        deviceInput = (EditText) findViewById(R.id.device_input_txt);
        // The input field is shown only for a transmitter, but Done reads its text either way.
        if(isTransmitter) {
            deviceInput.setVisibility(View.VISIBLE);
            deviceInput.setText(input+"");
        }
        else
            deviceInput.setVisibility(View.GONE);

        lineDescription= (EditText)  findViewById(R.id.device_detail_txt);
        // The description blocks the listed characters, comma and newline among them, and 400 is
        // passed to setCharFilter.
        EditTextFilter f = new EditTextFilter();
        f.setBlockedCharacters(",;#&!@_{}[]\n");
        lineDescription.setFilters(f.setCharFilter(400));

        lineDescription.setText( deviceDes);

        lineDistance= (EditText)  findViewById(R.id.connection_detail_txt);
        lineDistance.setText(distance+"");

        // Cancel button click listener
        cancelBtn = (Button) findViewById(R.id.cancel_device_detail_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Done button click listener
        doneBtn = (Button) findViewById(R.id.add_device_detail_btn);
        doneBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String inputTxt=deviceInput.getText().toString();
                // An empty input is sent as "0"; the text is passed on unparsed.
                if(inputTxt.isEmpty()) inputTxt="0";
                String distanceTxt = lineDistance.getText().toString();
                float distance=0;
                // Empty distance gives 0. Unparsable text shows a toast, and the dialog stays
                // open without saving.
                if(!distanceTxt.isEmpty()) {
                    try {
                        distance = Float.parseFloat(distanceTxt);
                    } catch (NumberFormatException e) {
                        Toast.makeText(context, getResources().getString(R.string.invalid_number),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                String description = lineDescription.getText().toString();
                int colorPosition = colorSelector.getSelectedItemPosition();
                // The spinner position indexes fiberColors, so that array must follow the order of
                // the fiber_colors_text entries.
                int iColor = AdvancedNetworkDesign.fiberColors[colorPosition];

                // A spritePos of 0 or more targets a specific sprite and terminal; otherwise the
                // shorter overload is used.
                if(spritePos>=0) {
                    AdvDesignView.modifyLineDescription(inputTxt, distance, description, iColor, spritePos, selectedTerminalPos);
                }
                else{
                    AdvDesignView.modifyLineDescription(inputTxt, distance, description, iColor);
                }

                // The static flag takes effect at once, and apply writes the same value to
                // preferences under "dontShowLineDes" in the background.
                AdvancedNetworkDesign.dontShowLineDesDialogueAutomatically = dontShowAutomaticallyCheckBox.isChecked();
                SharedPreferences pref = getSharedPreferences("saveddata",0);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("dontShowLineDes", AdvancedNetworkDesign.dontShowLineDesDialogueAutomatically);
                editor.apply();
                finish();
            }
        });
    }

    // position of the color in the fiber color spinner
    private int getPosOfColor(int inpColor){
        int color=0;
            switch (inpColor){
                case -16777216:
                    color=7;
                    break;
                case -16718337:
                    color=11;
                    break;
                case -16702794:
                    color=0;
                    break;
                case -14899200:
                    color=2;
                    break;
                case -7763575:
                    color=4;
                    break;
                case -7405214:
                    color=9;
                    break;
                case -6857699:
                    color=3;
                    break;
                case -1076480:
                    color=1;
                    break;
                case -1052689:
                    color=5;
                    break;
                case -899786:
                    color=6;
                    break;
                case -308482:
                    color=10;
                    break;
                case -5091:
                    color=8;
                    break;
                default:
                    color=0;
                    break;
            }
            return color;
    }
}
