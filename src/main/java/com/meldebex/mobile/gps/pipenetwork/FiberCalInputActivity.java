/*
 * Shows the fibres of one route so the user can pick one, and sends a request for the loss-based
 * tracking calculation on it. onCreate splits the marker string passed in, builds one radio button
 * and one colour swatch per fibre, and starts a request for the default loss per km. The static
 * response methods take the reply strings and work through the static fields that onCreate sets.
 * The radio button ids and the two id lists are filled in step, so a checked button's id is also
 * its index into both lists.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

import java.util.ArrayList;
import java.util.List;

public class FiberCalInputActivity extends Activity {

    /**
     * These are static so the static response methods can show toasts and finish the screen; each
     * onCreate overwrites them with the newest instance.
     */
    static Context context;
    static Activity activity;

    EditText inputTxt;
    /**
     * Static because generalSettingsResponse writes the fetched default loss per km into it.
     */
    static EditText lossPerKmTxt;

    Button cancelBtn, trackBtn;

    LinearLayout fiberColorContainer;
    RadioGroup radioGroup;

    TextView routeDetails;
    /**
     * A '#'-separated record: field 1 is the type, 3 the distance, 4 the comma-separated colours,
     * 5 the cable ids, 6 the '@'-separated names and 7 the statuses.
     */
    String markerData;

    /**
     * Parallel lists: position i holds the cable id and colour of the radio button whose id is i.
     */
    List<Integer> allCableIds, allColorIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fiber_cal_input);

        context = this;
        activity = this;
        allCableIds = new ArrayList<>();
        allColorIds = new ArrayList<>();

        Bundle bundle = getIntent().getExtras();
        if(bundle.containsKey("markerData"))
            markerData = bundle.getString("markerData");

        inputTxt = findViewById(R.id.fiber_cal_input_txt);
        lossPerKmTxt = findViewById(R.id.fiber_loss_input_txt);
        routeDetails = findViewById(R.id.fiber_cal_routedetails);

        //CANCEL BUTTON
        cancelBtn = findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //TRACK BUTTON
        trackBtn = findViewById(R.id.trackfwd_button);
        trackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTrackingCalculationRequest();
            }
        });

        fiberColorContainer = findViewById(R.id.colorLayout);
        radioGroup = findViewById(R.id.radioBtnGroup);

        //adding the fiber color items
        if(!markerData.isEmpty()){
            // Example: "a#Drop#b#2.5#-65536,-16711936#11,12#Red@Green#I," gives type "Drop" and
            // distance "2.5 Km". String.split drops trailing empty strings, so the statuses become
            // just ["I"]. fiberStatus[1] then throws before the second call, and only the Red row
            // is shown.
            String[] markerDetails = markerData.split("#");

            String type = markerDetails[1];
            String distance = markerDetails[3] + " Km";

            String[] colors = markerDetails[4].split(",");
            String[] cableIds = markerDetails[5].split(",");
            String[] colorNames = markerDetails[6].split("@");
            String[] fiberStatus = markerDetails[7].split(",");

            routeDetails.setText(type + "\n" + distance);

            // Colours drive the loop. If cable ids, names or statuses run short or a number does not
            // parse, the exception stops it, and the rows already added stay shown.
            try{
                int index = 0;
                for (String color : colors) {
                    // Each colour is a signed ARGB int, which is what setBackgroundColor takes;
                    // for example -65536 is opaque red.
                    int colorValue = Integer.parseInt(color);
                    createFiberColorItem(index, Integer.parseInt(cableIds[index]), colorNames[index], colorValue, fiberStatus[index]);
                    index++;
                }
            }catch(ArrayIndexOutOfBoundsException | NumberFormatException e){
                Log.d("FiberCalInputActivity", e.toString());
            }
        }

        //sending loss per km setting request
        requestGeneralSettings();
    }

    /**
     * Adds one radio button and one swatch for a fibre and records its ids. The button id must
     * equal the list position, because startTrackingCalculationRequest uses the checked id as the
     * index.
     */
    private void createFiberColorItem(int index, int cableId, String colorName, int color, String status){

        //creating the items
        RadioButton radioBtn = new RadioButton(context);
        radioBtn.setText(colorName);
        // The ids start at 0. getCheckedRadioButtonId returns -1 when nothing is checked, which is
        // why the caller tests for >= 0.
        radioBtn.setId(index);

        allCableIds.add(cableId);
        allColorIds.add(color);

        // A pixel value passes through applyDimension unchanged, so this is 14, and setTextSize
        // reads it as sp.
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 14, getResources().getDisplayMetrics());
        // Transparent by default, so a status other than "I" or "D" still adds the dot but leaves
        // it invisible.
        int textColor = getResources().getColor(R.color.transparent);

        String statusIcon = "";
        if(!status.isEmpty()){
            statusIcon = " \u25CF";
            switch(status){
                case "I":
                    textColor = getResources().getColor(R.color.colorAccent);
                    break;
                case "D":
                    textColor = getResources().getColor(R.color.digital_status);
                    break;
            }
        }

        TextView textView = new TextView(context);
        textView.setBackgroundColor(color);
        textView.setText(statusIcon);
        textView.setTextColor(textColor);
        textView.setTextSize(textSize);
        textView.setGravity(Gravity.CENTER_VERTICAL);

        //creating the layout params of the items
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;

        // Converts dp with the system density; at density 2.0, 30dp gives 60 px and 5dp gives 10
        // px.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        layoutParams.setMargins(margin, margin, margin, margin);
        layoutParams.height = height;

        // The radio row gets the same height and margins as its swatch, so each name lines up with
        // its colour.
        RadioGroup.LayoutParams radioLyPm = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT);
        radioLyPm.setMargins(margin, margin, margin, margin);
        radioLyPm.height = height;

        //adding to layout
        radioGroup.addView(radioBtn, radioLyPm);
        fiberColorContainer.addView(textView, layoutParams);
    }

    //starting the tracking fwd calculation request
    private void startTrackingCalculationRequest() {
        String lossPerKm = lossPerKmTxt.getText().toString();
        String remainingLoss = inputTxt.getText().toString();

        // An empty loss per km is sent as "0", while the remaining loss is required.
        if(lossPerKm.isEmpty())
            lossPerKm = "0";

        int selectedId = radioGroup.getCheckedRadioButtonId();
        if(selectedId >= 0){
            if(!remainingLoss.isEmpty()){

                // The checked id doubles as the list index, which holds because the ids were
                // assigned 0, 1, 2 in the same order as the lists were filled.
                int cableId = allCableIds.get(selectedId);
                int colorId = allColorIds.get(selectedId);

                //sending the request
                MainActivity.loadingPopup.showLoadingPopUp1(activity);
                // Example: orgId 4, cable 12, colour -65536 and loss "3.5" give
                // "GetFiberTrackingLoss?orgId=4&cableId=12&color=-65536&loss=3.5&lossFactor=0&loginId=..."
                // when the loss per km is empty.
                String endPoint = "GetFiberTrackingLoss?orgId=" + MainActivity.orgId + "&cableId=" + cableId + "&color=" + colorId + "&loss=" + Uri.encode(remainingLoss) + "&lossFactor=" + Uri.encode(lossPerKm) + "&loginId=" + Uri.encode(LoginActivity.userName);
                // The typed values and the login name are encoded. Any other spaces become %20.
                endPoint = (MainActivity.ip + endPoint).replaceAll(" ","%20");
                Log.d("api_req", endPoint);

                RequestData requestData = new RequestData(context);
                requestData.execute(new String[]{endPoint, "receive", "startTrackingCalculationRequest"});
            }else{
                inputTxt.setError(getResources().getString(R.string.required));
            }
        }else{
            Toast.makeText(context, getResources().getString(R.string.no_items_selected), Toast.LENGTH_LONG).show();
        }
    }

    //response
    public static void trackingCalculationResponse(String response){
        // A reply that is exactly "0", or empty, counts as failure; the screen stays open so the
        // user can retry.
        MainActivity.loadingPopup.dismissLoadingPopup1();

        //failed
        if(response.matches("0") || response.isEmpty()){
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        }else{

            //success
            try{
                // If either FragmentHome call throws, an error toast is shown, but the activity
                // still finishes below.
                FragmentHome.updateTrackingMarker();

                //showing the response markers
                FragmentHome.addJnCalculationMarkers(response);
            }catch(Exception e){
                Log.d("FibreCalInput", e.toString());
                Toast.makeText(context, context.getResources().getString(R.string.some_error_occured), Toast.LENGTH_SHORT).show();
            }

            //finishing the activity - response markers displayed
            activity.finish();
        }
    }

    //LOAD DEFAULT FIBER - LOSS VALUES
    private void requestGeneralSettings(){

        //showing the loading popup
        MainActivity.loadingPopup.showLoadingPopUp(this);

        String loadSettingsUrl = "GetGeneralLossVal?orgId=" + MainActivity.orgId;
        String url = MainActivity.ip + loadSettingsUrl;
        url = url.replaceAll(" ","%20");
        Log.d("api_req", url);

        RequestData data = new RequestData(this);
        data.execute(new String[]{url, "receive", "loadLossPerKmFibreCal"});
    }

    public static void generalSettingsResponse(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();
        //failed
        if(response.matches("0") || response.isEmpty()){
            Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
        }else{
            // Expects at least two '#' fields and takes the second as the loss per km; for example
            // "x#0.35" fills in 0.35.
            String[] res = response.split("#");
            lossPerKmTxt.setText(res[1]);
        }
    }
}
