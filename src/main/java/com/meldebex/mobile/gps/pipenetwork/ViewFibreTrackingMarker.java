/*
 * Lists the fibre tracking data passed in the markerData extra as rows of input and output
 * ferrules, with an optional heading from the title extra. onCreate splits the data into cores,
 * and each core into a fibre name followed by alternating input and output ferrule records. Each
 * input and output pair goes to createRowItem, which inflates one row and appends it to the
 * container. The done button only closes the activity.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewFibreTrackingMarker extends Activity {

    Context context;

    Button doneBtn;
    LinearLayout dataContainer;

    String markerData;
    String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_fibre_tracking_marker);

        context = this;


        Bundle  extras  = this.getIntent().getExtras();

        // markerData is expected to be present; title may be absent, in which case the heading
        // keeps its layout text.
        if (extras.containsKey("markerData"))
            markerData          = extras.getString("markerData");

        if (extras.containsKey("title"))
            title          = extras.getString("title");


        TextView fiberCalHeading = (TextView) findViewById(R.id.fiber_cal_heading);
        if(title != null)
            fiberCalHeading.setText(title);

        doneBtn = (Button) findViewById(R.id.done_button);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        dataContainer = (LinearLayout) findViewById(R.id.fibre_tracking_data_container);


        // Cores are separated by "&&"; within a core, "@" separates the fibre name from ferrule
        // records, and each record holds six "#"-separated fields: name, color, id, terminal,
        // value and box-output flag.
        String cores[] = markerData.split("&&");

        for (String coreData : cores) {
            String data[] = coreData.split("@");


            String fiberName = data[0];

            // Records are taken in pairs from index 1, input at i and output at i+1; with a data
            // length of 4, records 1 and 2 form one row and record 3 forms a row with the default
            // output values.
            for(int i = 1; i < data.length;i+=2){

                String inputFerruleData[] = data[i].split("#");

                String inputFerruleName         = inputFerruleData[0];
                String inputFerruleColor        = inputFerruleData[1];
                String inputFerruleId           = inputFerruleData[2];
                String inputFerruleTerminal     = inputFerruleData[3];
                String inputFerruleValue        = inputFerruleData[4];
                String inputFerruleIsBoxOutput  = inputFerruleData[5];

                // An empty color becomes "0" so parseInt can read it; as a background color, 0 is
                // fully transparent.
                if (inputFerruleColor.isEmpty())
                    inputFerruleColor = "0";

                // Ids are shown one-based, so a stored id of 0 is displayed as (1).
                int    inputIdInt = Integer.parseInt(inputFerruleId) + 1;

                // Defaults used when the last input has no output record: blank name and terminal,
                // color 0, value 0 and id 0.
                String outputFerruleName        = "";
                String outputFerruleColor        = "0";
                String outputFerruleValue        = "0";
                String outputFerruleTerminal     = "";
                String outputFerruleId     = "";
                String outputFerruleIsBoxOutput  = "";

                int    outputIdInt = 0;


                if ((i+1) < data.length){

                    String outputFerruleData[] = data[i+1].split("#");

                    outputFerruleName   = outputFerruleData[0];
                    outputFerruleColor  = outputFerruleData[1];
                    outputFerruleId     = outputFerruleData[2];
                    outputFerruleTerminal     = outputFerruleData[3];
                    outputFerruleValue  = outputFerruleData[4];

                    outputFerruleIsBoxOutput  = outputFerruleData[5];

                    if (outputFerruleColor.isEmpty())
                        outputFerruleColor = "0";

                    outputIdInt = Integer.parseInt(outputFerruleId) + 1;
                }





                // Any exception from parsing these arguments or building the row is logged, and
                // only that row is skipped while the loop continues.
                try {
                    createRowItem(fiberName, Integer.parseInt(inputFerruleColor), Float.parseFloat(inputFerruleValue), inputIdInt, inputFerruleTerminal, inputFerruleIsBoxOutput,
                            outputFerruleName, Integer.parseInt(outputFerruleColor), Float.parseFloat(outputFerruleValue), outputIdInt, outputFerruleTerminal, outputFerruleIsBoxOutput);
                }catch (Exception e){
                    Log.e("ViewFibreTrackingMarker",e.toString());
                }

            }
        }

    }

    /**
     * Inflates one row into a new LinearLayout wrapper, fills both sides, and appends the wrapper
     * to dataContainer at full width. A box-output flag of "1" shows just the name and blanks the
     * terminal; any other flag adds the id in parentheses and shows the terminal. The input side
     * uses the fibre name and the output side its own ferrule name, so fibre F1 with input id 1,
     * terminal T1 and value 1.5 shows "F1 (1)", "T1" and "1.500".
     */
    public void createRowItem(String fiber, int inputFerruleColor, float inputFerruleValue, int inputFerruleId, String inputFerruleTerminal, String inputFerruleIsBoxOutput,
                              String outputFerruleName, int outputFerruleColor, float outputFerruleValue, int outputFerruleId, String outputFerruleTerminal, String outputFerruleIsBoxOutput){

        LinearLayout linearLayout= new LinearLayout(context);
        // With attachToRoot true, inflate returns the wrapper LinearLayout, so rootView is the
        // wrapper that holds the inflated row.
        View rootView = LayoutInflater.from(context).inflate(R.layout.fibre_traking_row_item, linearLayout, true);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView inputTxt = (TextView) rootView.findViewById(R.id.inputTxt);
        ImageView inputTxtColor = (ImageView) rootView.findViewById(R.id.inputTxtColor);
        TextView inputTerminalTxt = (TextView) rootView.findViewById(R.id.inputTerminalTxt);
        TextView outputTxt = (TextView) rootView.findViewById(R.id.outputTxt);
        ImageView outputTxtColor = (ImageView) rootView.findViewById(R.id.outputTxtColor);
        TextView outputTerminalTxt = (TextView) rootView.findViewById(R.id.outputTerminalTxt);
        TextView inputValTxt = (TextView) rootView.findViewById(R.id.inputValTxt);
        TextView outputValTxt = (TextView) rootView.findViewById(R.id.outputValTxt);

        if (inputFerruleIsBoxOutput.equals("1")) {
            inputTxt.setText(fiber);
            inputTerminalTxt.setText("");
        }
        else {
                inputTxt.setText(fiber + " (" + inputFerruleId + ")");
                inputTerminalTxt.setText(inputFerruleTerminal);
        }

        inputTxtColor.setBackgroundColor(inputFerruleColor);
        // %.3f uses the device's default locale, so the decimal separator can be a comma.
        inputValTxt.setText(String.format("%.3f", inputFerruleValue));

        if (outputFerruleIsBoxOutput.equals("1")) {
            outputTxt.setText(outputFerruleName);
            outputTerminalTxt.setText("");
        }
        else{
            outputTxt.setText(outputFerruleName + " (" + outputFerruleId + ")");
            outputTerminalTxt.setText(outputFerruleTerminal);
        }
        outputTxtColor.setBackgroundColor(outputFerruleColor);
        outputValTxt.setText(String.format("%.3f",outputFerruleValue));

        dataContainer.addView(rootView, layoutParams);
    }
}
