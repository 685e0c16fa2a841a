/*
 * Lets the user pick one device from a list passed in as text, and hands the chosen raw entry to
 * AdvancedNetworkDesign.addDevices before closing. onCreate reads the extras and attaches an empty
 * adapter to the spinner. devicesResponse then fills two parallel lists from the text and
 * refreshes that adapter. The spinner listener records the entry at the picked position, and the
 * add button passes it on only if one was recorded.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class AddAdvNetworkDesignItem extends Activity{

    static Activity activity;
    static Context context;
    static long nId;
    static int orgId;
    static String orgName = "";
    TextView heading;
    int selected = 0;
    Spinner selectItem;
    Button addItemBtn;
    String selectedDeviceDetails = null;
    static ArrayAdapter<String> spinnerArrayAdapter;
    /**
     * These lists run in parallel: position i of deviceList is the label shown in the spinner, and
     * position i of deviceDetailsList is the whole entry that label came from.
     */
    static List<String> deviceList, deviceDetailsList;
    String deviceDetailsListString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_adv_network_design_item);

        context = this;
        activity = this;

        Bundle bundle = getIntent().getExtras();
        // A missing key keeps the previous value, and for the static nId, orgId and orgName that
        // can be a value from an earlier launch.
        if(bundle.containsKey("nId"))
            nId = bundle.getLong("nId");
        if(bundle.containsKey("orgId"))
            orgId = bundle.getInt("orgId");
        if(bundle.containsKey("orgName"))
            orgName = bundle.getString("orgName");
        if(bundle.containsKey("deviceListString"))
            deviceDetailsListString = bundle.getString("deviceListString");

        heading = (TextView)findViewById(R.id.addGameItemHeading);
        heading.setText(getResources().getString(R.string.add_devices));

        addItemBtn = (Button) findViewById(R.id.addgameitembutton);
        addItemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedDeviceDetails != null)
                    AdvancedNetworkDesign.addDevices(selectedDeviceDetails);
                finish();
            }
        });

        selectItem = (Spinner) findViewById(R.id.select_game_item);
        deviceList = new ArrayList<String>();
        deviceDetailsList = new ArrayList<String>();
        // The adapter must exist before devicesResponse runs, because that method ends by
        // notifying it.
        initDeviceSpinner(deviceList);
        devicesResponse(deviceDetailsListString);
        selectItem.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selected = pos;
                // The same position indexes both lists, so the stored entry always belongs to the
                // label that was picked.
                selectedDeviceDetails = deviceDetailsList.get(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initDeviceSpinner(List<String> list) {
        // ArrayAdapter keeps the given list itself, so clear() here empties deviceList, and later
        // adds to deviceList appear once the adapter is notified.
        spinnerArrayAdapter = new ArrayAdapter<String>(
                context, R.layout.spinner_item, list);
        spinnerArrayAdapter
                .setDropDownViewResource(R.layout.spinner_dropdown);
        selectItem.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter.clear();
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    private static void updateDeviceSpinner(){
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    // Entries are separated by "&&", fields by "#"; only entries with a non-empty sixth field are listed
    public void devicesResponse(String res){
        deviceList.clear();
        deviceDetailsList.clear();
        if(res.matches("0") || res.isEmpty()){
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        }else {
            String[] outputList = res.split("&&");

            for(int i=0; i < outputList.length; i++) {
                // A limit of -1 keeps trailing empty fields, so "a#Pump#b#c#d#" yields six parts
                // with head[5] empty and is skipped, while "a#Pump#b#c#d#1" is listed as "Pump".
                String[] head = outputList[i].split("#", -1);
                if(!head[5].isEmpty()) {
                    deviceList.add(head[1]);
                    deviceDetailsList.add(outputList[i]);
                }
            }
            updateDeviceSpinner();
        }
    }
}
