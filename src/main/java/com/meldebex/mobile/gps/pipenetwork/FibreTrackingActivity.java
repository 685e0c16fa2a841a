/*
 * Lets the user pick a fibre colour on a cable and start a fibre trace from it. onCreate wires the
 * views and starts two loads: the route's cables, where the first record's id is used at once to
 * fetch that cable's colour flags, and the general loss-per-km value. The cable reply shows a
 * radio button for each colour flagged as present and marks each one's digital or internet status.
 * A track button sends the chosen colour with a direction of 0, 1 or 2, and with loss tracking on
 * it also stores a loss query for the next screen. The static response methods rely on static
 * fields that onCreate must set first.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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
import java.util.List;

public class FibreTrackingActivity extends AppCompatActivity {
    static Context context;
    static Activity activity;
    /**
     * Colour values from resources, indexed 0 to 11 in the same blue-to-aqua order as the radio
     * button list.
     */
    public static int[] fiberColors;
    RadioGroup colorSelector;
    EditText inputSignal;
    CheckBox inputSignalCheckBox;
    TextInputLayout inputSignalContainer, lossPerKmContainer;
    Button cancelBtn, trackBothBtn, trackFwdBtn, trackBackBtn;
    static RadioButton white, red, black, slate, yellow, blue, orange, green, brown, violet, rose, aqua;
    static RelativeLayout colorContainerLayout;
    EditText lossPerKmTxt;

    private static ListView cable_list_view;
    static CustomListAdapter adapter;
    static ListItem[] cableItems;

    static FrameLayout footerLayout;

    static List<TextView> colorBoxList;
    static TextView whitebox, redbox, blackbox, slatebox, yellowbox, bluebox, orangebox, greenbox, brownbox, violetbox, rosebox, aquabox;

    static List<RadioButton> colorCheckBoxList;

    /**
     * Cable whose colours are shown and traced; set from the first route record or from a tapped
     * list item.
     */
    static int cableId, routeId;
    static String title = "Title";
    /**
     * Relative loss query, built without the server prefix, handed to MainActivity together with
     * the trace result.
     */
    static String lossTrackingURL = "";

    /**
     * Text colours for the status dot beside each fibre: digital, internet, or a transparent
     * colour for unused fibres.
     */
    static int internetStatusColor, digitalStatusColor, notUsedColor;
    /**
     * Mirrors the loss checkbox; it decides whether validate needs a signal value and whether a
     * loss query is built.
     */
    static boolean lossTracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fibre_tracking);

        context = this;
        activity = this;
        fiberColors = getResources().getIntArray(R.array.fiber_colors_array);
        internetStatusColor = getResources().getColor(R.color.colorAccent);
        digitalStatusColor = getResources().getColor(R.color.digital_status);
        notUsedColor = getResources().getColor(R.color.transparent);

        // Both values are static, so if an extra is missing the value from an earlier launch is
        // kept; title starts as "Title".
        Bundle data = getIntent().getExtras();
        if(data.containsKey("title")){
            title = data.getString("title");
        }
        if(data.containsKey("routeId")) {
            routeId = data.getInt("routeId");
        }

        // getSupportActionBar can return null when there is no action bar; catching the exception
        // lets the screen still load.
        try {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.cableicon);
        } catch (NullPointerException e){
            e.printStackTrace();
        }
        cable_list_view = findViewById(R.id.cablesListView);
        colorSelector = findViewById(R.id.colorSelector);
        colorContainerLayout = findViewById(R.id.colorContainerLayout);
        // The colour panel stays hidden until loadCableDataResponse swaps it in for the cable
        // list.
        colorContainerLayout.setVisibility(View.GONE);

        lossPerKmTxt = findViewById(R.id.loss_per_km_txt);
        lossPerKmContainer = findViewById(R.id.loss_perkm_container);

        inputSignal = findViewById(R.id.input_signal);
        inputSignalContainer = findViewById(R.id.signal_input_container);
        inputSignalCheckBox = findViewById(R.id.enter_signal_checkbox);
        // The static loss state of an earlier screen is dropped: this one starts as its box shows.
        lossTracking = inputSignalCheckBox.isChecked();

        cancelBtn = findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        trackBothBtn = findViewById(R.id.trackboth_button);
        trackBothBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCheckedRadioButtonId returns -1 when no colour is checked, so nothing is sent
                // without a selection.
                final int checkedId = colorSelector.getCheckedRadioButtonId();
                if(checkedId > 0) {
                    int color = getSelectedRadioBtnColor(checkedId);
                    startTrackingRequest(cableId, color, 0);
                }
            }
        });

        trackFwdBtn = findViewById(R.id.trackfwd_button);
        trackFwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int checkedId = colorSelector.getCheckedRadioButtonId();
                if(checkedId > 0) {
                    int color = getSelectedRadioBtnColor(checkedId);
                    startTrackingRequest(cableId, color, 1);
                }
            }
        });

        trackBackBtn = findViewById(R.id.trackback_button);
        trackBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int checkedId = colorSelector.getCheckedRadioButtonId();
                if(checkedId > 0) {
                    int color = getSelectedRadioBtnColor(checkedId);
                    startTrackingRequest(cableId, color, 2);
                }
            }
        });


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

        // The list order must match the indexes in getSelectedRadioBtnColor and the positions in
        // the cable's flag strings.
        colorCheckBoxList = new ArrayList<>();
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

        bluebox = findViewById(R.id.bluebox);
        orangebox = findViewById(R.id.orangebox);
        greenbox = findViewById(R.id.greenbox);
        brownbox = findViewById(R.id.brownbox);
        slatebox = findViewById(R.id.slatebox);
        whitebox = findViewById(R.id.whitebox);
        redbox = findViewById(R.id.redbox);
        blackbox = findViewById(R.id.blackbox);
        yellowbox = findViewById(R.id.yellowbox);
        violetbox = findViewById(R.id.violetbox);
        rosebox = findViewById(R.id.rosebox);
        aquabox = findViewById(R.id.aquabox);

        // Each status box sits at the same index as its radio button, so one loop index can drive
        // both lists.
        colorBoxList = new ArrayList<>();
        colorBoxList.add(bluebox);
        colorBoxList.add(orangebox);
        colorBoxList.add(greenbox);
        colorBoxList.add(brownbox);
        colorBoxList.add(slatebox);
        colorBoxList.add(whitebox);
        colorBoxList.add(redbox);
        colorBoxList.add(blackbox);
        colorBoxList.add(yellowbox);
        colorBoxList.add(violetbox);
        colorBoxList.add(rosebox);
        colorBoxList.add(aquabox);

        //Display entry fields for loss tracking
        inputSignalCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    inputSignalContainer.setVisibility(View.VISIBLE);
                    lossPerKmContainer.setVisibility(View.VISIBLE);
                    lossTracking = true;
                    // Backward tracking is hidden while loss tracking is on, so a loss trace can
                    // only be sent with direction 0 or 1.
                    trackBackBtn.setVisibility(View.GONE);
                } else {
                    // The signal is cleared so that turning loss tracking back on needs a fresh
                    // entry before validate passes.
                    inputSignal.setText("");
                    inputSignalContainer.setVisibility(View.GONE);
                    lossPerKmContainer.setVisibility(View.GONE);
                    lossTracking = false;
                    trackBackBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        //Load list of all cables belonging to the route
        requestAllCablesOfRoute(routeId);
        // Runs independently of the cable load and fills the loss-per-km field when its reply
        // arrives.
        loadLossFromGeneralSettings();
    }

    //Request all cables of the route
    public void requestAllCablesOfRoute(int routeId){
        // The popup stays up until allCablesResponse dismisses it.
        MainActivity.loadingPopup.showLoadingPopUp(activity);

        String action = "GetAllCablesInRoute?orgId="+MainActivity.orgId+"&routeId="+routeId;
        String api_req = MainActivity.ip + action;
        Log.d("api_req",api_req);

        new RequestData(context).execute(api_req,"receive", "allCablesForTracking");
    }

    //Process response of the route cables request
    public static void allCablesResponse(String result) {
        // Any earlier list and empty footer are cleared before the new reply is handled.
        emptylist();
        MainActivity.loadingPopup.dismissLoadingPopup();

        // A reply of exactly "0" means the route has no cables and shows the empty footer; an
        // empty reply means the load failed.
        if(result.matches("0") || result.isEmpty()) {
            if(result.matches("0")) {
                showEmptyFooter();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
            }
        } else if (result.length()>0) {
            // Records are split on "&&" and fields on "#"; for "12#A&&13#B" the first field of the
            // first record sets cableId to 12.
            String[] resultParts1 = result.split("&&");
            String[] resultParts = resultParts1[0].split("#");
            cableId = Integer.parseInt(resultParts[0]);
            selectedCable(cableId);
        }
    }

    //Display cable list
    public static void populateCablesList(ListItem[] items){
        // The click listener is attached before the adapter, so every rendered row can already be
        // selected.
        cableItems = items;

        // Create the adapter to convert the array to views
        adapter = new CustomListAdapter(context, R.layout.list_item, cableItems);
        setUpOnClickRouteItem();
        // Attach the adapter to a ListView
        cable_list_view.setAdapter(adapter);
    }

    private static void setUpOnClickRouteItem(){
        cable_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id){
                // The tapped row's id replaces the static cableId, which the track buttons then
                // send.
                v.startAnimation(AnimationUtils.loadAnimation(context.getApplicationContext(),R.anim.list_item_animation));
                ListItem clickedItem = (ListItem) parent.getItemAtPosition(position);
                String title = clickedItem.title;
                cableId = clickedItem.id;
                selectedCable(cableId);
                Log.d("Adapter Clicked", "id = " + id + " position = " + position + " " + title);
            }
        });
    }

    private static void selectedCable(int cableId){
        loadCableDataRequest(cableId);
    }
    // Show the footer if the list is empty
    private static void showEmptyFooter(){
        emptylist();
        // The footer count check stops a second empty footer from being added on repeated empty
        // replies.
        if(cable_list_view.getFooterViewsCount()<1){
            footerLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.list_item_empty, null);
            cable_list_view.addFooterView(footerLayout, null, false);

            // Create the adapter to convert the array to views
            adapter = new CustomListAdapter(context, R.layout.list_item, new ListItem[0]);
            // Attach the adapter to a ListView
            cable_list_view.setAdapter(adapter);
        }
    }
    // Empty the list and remove the empty footer
    private static void emptylist(){
        cableItems = new ListItem[0];
        adapter = new CustomListAdapter(context, R.layout.list_item, cableItems);
        cable_list_view.setAdapter(adapter);
        // Only a footer this class inflated is removed, and only while the list still holds one.
        if(cable_list_view.getFooterViewsCount()>0&& footerLayout != null){
            cable_list_view.removeFooterView(footerLayout);
        }
    }

    private static void loadCableDataRequest(int cableId){
        MainActivity.loadingPopup.showLoadingPopUp(activity);

        String action = "GetOneRouteCable?orgId="+MainActivity.orgId+"&routeCableId="+cableId;
        // Spaces in the joined URL are replaced with %20; no other characters are encoded.
        String api_req = (MainActivity.ip + action).replaceAll(" ","%20");
        Log.d("api_req",api_req);

        new RequestData(context).execute(api_req,"receive", "getCableDataForTracking");
    }

    public static void loadCableDataResponse(String result){
        MainActivity.loadingPopup.dismissLoadingPopup();

        if(result.matches("0") || result.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        } else {
            String[] cableParts = result.split("#");

            // The colour fields are read only when the reply has more than eleven fields. If it
            // has fewer, the colour views keep their earlier state, but the list is still hidden
            // and the panel shown.
            if(cableParts.length>11) {
                // Field 7 has one 'T' or other character per fibre position; position i drives the
                // i-th radio button and status box.
                int checkBoxes = cableParts[7].length();
                boolean render = true;
                for (int i = 0; i < checkBoxes; i++) {
                    if (cableParts[7].charAt(i) == 'T') {
                        colorCheckBoxList.get(i).setVisibility(View.VISIBLE);
                        colorBoxList.get(i).setVisibility(View.VISIBLE);
                        // The first present colour is pre-checked, so a track button has a colour
                        // to send without a tap; for "FTT…" orange is checked.
                        if(render) {
                            colorCheckBoxList.get(i).setChecked(true);
                            render = false;
                        }
                    } else {
                        colorCheckBoxList.get(i).setVisibility(View.GONE);
                        colorBoxList.get(i).setVisibility(View.GONE);
                    }

                    // Digital status (field 9) wins over internet status (field 10); when neither
                    // is 'T' the box is cleared.
                    if(cableParts[9].charAt(i) == 'T'){
                        colorBoxList.get(i).setTextColor(digitalStatusColor);
                        colorBoxList.get(i).setText(" \u25CF");
                    } else {
                        if(cableParts[10].charAt(i) == 'T'){
                            colorBoxList.get(i).setTextColor(internetStatusColor);
                            colorBoxList.get(i).setText(" \u25CF");
                        } else {
                            colorBoxList.get(i).setTextColor(notUsedColor);
                            colorBoxList.get(i).setText("");
                        }
                    }
                }
            }
            cable_list_view.setVisibility(View.GONE);
            colorContainerLayout.setVisibility(View.VISIBLE);
        }
    }

    private boolean validate(String input_signal) {
        // Empty input fails only while loss tracking is on; the error is shown on the signal
        // field.
        if(input_signal.isEmpty() && lossTracking){
            inputSignal.setError(getResources().getString(R.string.required));
            return false;
        }
        return true;
    }

    private void startTrackingRequest(int cableId, int color, int dir){
        String signal = inputSignal.getText().toString();
        if(validate(signal)) {
            MainActivity.loadingPopup.showLoadingPopUp2(activity);

            // Only the login name is URI-encoded; the other values are integers.
            String action = "GetFibberTracking?orgId=" + MainActivity.orgId + "&cableId=" + cableId + "&color=" + color +
                    "&dir=" + dir + "&loginId=" + Uri.encode(LoginActivity.userName);
            String api_req = (MainActivity.ip + action).replaceAll(" ", "%20");
            Log.d("api_req", api_req);

            new RequestData(context).execute(api_req,"receive", "startTrackingRequest");

            // The loss query is built only after the trace request has been sent, and only when
            // loss tracking is on.
            if (lossTracking) {
                String loss = lossPerKmTxt.getText().toString();
                if(loss.isEmpty()){
                    // An empty loss-per-km field is sent as lossFactor 0.
                    loss = "0";
                }
                // The entered signal goes in the loss parameter and the per-km value in
                // lossFactor.
                lossTrackingURL = "GetFiberTrackingLoss?orgId=" + MainActivity.orgId + "&cableId=" + cableId + "&color=" + color +
                        "&loss=" + signal + "&lossFactor=" + loss + "&devType=1&devTermId=0&devNo=0&jnId=0&loginId=" + Uri.encode(LoginActivity.userName);
            }
        }
    }

    public static void trackingResponse(final String result) {
        MainActivity.loadingPopup.dismissLoadingPopup2();

        // Only a reply of exactly "0" or an empty reply is treated as a failure.
        if(result.matches("0") || result.isEmpty()){
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        } else {
            // MainActivity is started at once. After 500 ms it receives the trace result and loss
            // query, and both this screen and ViewInfoMarker's activity are finished.
            Intent intent = new Intent(context, MainActivity.class);
            int mDelay = 500; //delay for 500 milliseconds.
            // A Handler built without a Looper uses the calling thread's Looper, so this method
            // must run on a thread that has one.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run(){
                    MainActivity.viewMultipleFibres(result, lossTracking, lossTrackingURL);
                    ViewInfoMarker.activity.finish();
                    activity.finish();
                }
            }, mDelay);

            context.startActivity(intent);
        }
    }

    /**
     * Maps the checked radio button id to its index and returns that colour value. An id matching
     * no case keeps index 0 and yields blue.
     */
    private int getSelectedRadioBtnColor(int checkedId) {
        int index = 0;
        switch(checkedId){
            case R.id.blue_checkbox:
                index = 0;
                break;
            case R.id.orange_checkbox:
                index = 1;
                break;
            case R.id.green_checkbox:
                index = 2;
                break;
            case R.id.brown_checkbox:
                index = 3;
                break;
            case R.id.slate_checkbox:
                index = 4;
                break;
            case R.id.white_checkbox:
                index = 5;
                break;
            case R.id.red_checkbox:
                index = 6;
                break;
            case R.id.black_checkbox:
                index = 7;
                break;
            case R.id.yellow_checkbox:
                index = 8;
                break;
            case R.id.violet_checkbox:
                index = 9;
                break;
            case R.id.rose_checkbox:
                index = 10;
                break;
            case R.id.aqua_checkbox:
                index = 11;
                break;
        }
        return fiberColors[index];
    }

    /**
     * Fetches the organisation's general loss-per-km value with Volley and fills the loss field on
     * success or failure.
     */
    private void loadLossFromGeneralSettings() {
        String action = "GetGeneralLossVal?orgId="+MainActivity.orgId;
        String api_req = (MainActivity.ip + action).replaceAll(" ","%20");
        Log.d("api_req",api_req);

        StringRequest strReq = new StringRequest(Request.Method.GET,
                api_req, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("Result", response.toString());

                // The response is "#"-separated, and field 1 holds the loss per km. A reply with
                // no "#" leaves the field as it is. A network error writes "0" instead.
                String[] parts = response.split("#");
                if (parts.length > 1) {
                    lossPerKmTxt.setText(parts[1]);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Result", "Error: " + error.getMessage());
                lossPerKmTxt.setText("0");
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "api_req");
    }
}
