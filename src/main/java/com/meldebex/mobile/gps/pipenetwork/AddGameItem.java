/*
 * Picks one item to place on the drawing. With the addCables extra true it offers cable rows taken
 * from the allCablesResponse extra; otherwise it offers devices fetched from the server for the
 * orgId extra. Rows are parsed into parallel static lists that share spinner positions, and one of
 * them supplies the spinner labels. Choosing an entry copies that position's values into fields,
 * and the button passes them to DrawingActivity.addCables or addDevices before closing; with no
 * entry chosen it only closes. Static context and activity let the static response methods reach
 * the screen, and onDestroy clears them.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class AddGameItem extends Activity {
    static Context context;
    static Activity activity;
    TextView heading;
    Button addItemBtn;
    /**
     * Spinner labels in device mode; deviceDetailsList holds the whole raw row at the same
     * position.
     */
    static List<String> deviceList;

    /**
     * Cable-mode lists, all indexed by spinner position: label, colour, outer colour, id and raw
     * pipe size.
     */
    static List<String> cableTypeList;
    static List<String> cableColor;
    static List<String> cableOuterColor;
    static List<String> cableId;
    static List<String> pipeSizeList;
    static List<String> deviceDetailsList;

    Spinner selectGameItem;
    static ArrayAdapter<String> spinnerArrayAdapter;
    String selectedDeviceDetails = null, selectedcableId,routeName,pipeSizeInMM,outerColor;
    int selected=0;
    static String orgName= "";
    static int orgId;
    static long jnId;
    boolean addCables = false;
    String allCablesResponse = "";
    String selectedColorString = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_game_item);
        context = this;
        activity = this;
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("addCables"))
            addCables = extras.getBoolean("addCables");
        if (extras.containsKey("allCablesResponse"))
            allCablesResponse = extras.getString("allCablesResponse","");
        if (extras.containsKey("jnId"))
            jnId = extras.getLong("jnId");
        if (extras.containsKey("orgId"))
            orgId = extras.getInt("orgId");
        if (extras.containsKey("orgName"))
            orgName = extras.getString("orgName");
        heading = (TextView) findViewById(R.id.addGameItemHeading);
        if(addCables)
            heading.setText(getResources().getString(R.string.add_cables));
        else
            heading.setText(getResources().getString(R.string.add_devices));
        addItemBtn = (Button) findViewById(R.id.addgameitembutton);
        addItemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null checks keep an empty choice from being sent. Cable mode tests only the
                // colour, which is set together with the other cable fields.
                if (addCables) {
                    if (selectedColorString != null)
                        DrawingActivity.addCables(selectedcableId,routeName, selectedColorString,outerColor,pipeSizeInMM);
                }
                else {
                    if (selectedDeviceDetails != null)
                        DrawingActivity.addDevices(selectedDeviceDetails);
                }
                finish();
            }
        });
        selectGameItem = (Spinner) findViewById(R.id.select_game_item);
        // Each mode creates only its own lists, and the selection listener reads only the lists of
        // the current mode.
        if(!addCables) {
            deviceList = new ArrayList<>();
            deviceDetailsList = new ArrayList<>();
            initDeviceSpinner(deviceList);
            requestDevices();
        } else {
            cableColor = new ArrayList<>();
            cableTypeList = new ArrayList<>();
            cableOuterColor = new ArrayList<>();
            cableId = new ArrayList<>();
            pipeSizeList = new ArrayList<>();
            initCableTypeSpinner(cableTypeList);
            // In this mode the cable rows come from the caller, so no request is made; an empty
            // extra leaves the spinner empty.
            if (!allCablesResponse.isEmpty())
                cablesinJnResponse(allCablesResponse);
        }
        selectGameItem.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if(!addCables) {
                    selected = position;
                    selectedDeviceDetails = deviceDetailsList.get(position);
                } else {
                    selectedColorString = cableColor.get(position);
                    routeName = cableTypeList.get(position);
                    outerColor = cableOuterColor.get(position);
                    selectedcableId= cableId.get(position);
                    pipeSizeInMM= pipeSizeList.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the statics only if they still point at this instance, so a newer instance that
        // opened before this one was destroyed keeps its references. Replies that arrive after
        // clearing see a null context and return.
        if (activity == this) {
            context = null;
            activity = null;
            spinnerArrayAdapter = null;
        }
    }

    /**
     * The adapter is built over the given list itself, so clear() also empties that list, and
     * later additions to it appear after notifyDataSetChanged.
     */
    private void initCableTypeSpinner(List<String> list) {
        spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, list);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        selectGameItem.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter.clear();
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    private static void updateRouteSpinner() {
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Same set-up as the cable spinner, backed by the device list.
     */
    private void initDeviceSpinner(List<String> list) {
        spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, list);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        selectGameItem.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter.clear();
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    private static void updateDeviceSpinner() {
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Field 1 is the id, 3 the outer colour, 7 the colour and 12 the raw pipe size. The label
     * joins the size localised by UnitConvertor with fields 13 and 11. All five lists are cleared
     * first and each row adds to every one, so positions stay aligned. A "0" or empty reply shows
     * a toast and leaves the spinner empty.
     */
    public static void cablesinJnResponse(String jsonresponse) {
        if (context == null)
            return;
        cableTypeList.clear();
        cableColor.clear();
        cableOuterColor.clear();
        cableId.clear();
        pipeSizeList.clear();
        if (jsonresponse.matches("0") || jsonresponse.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        } else {
            //Split the string with && separator to get the table rows
            String[] tableRows = jsonresponse.split("&&");
            for (int i = 0; i < tableRows.length; i++) {//for every table row
                //initialize another string array to hold the column values
                String[] tabCols = tableRows[i].split("#");
                String size = new UnitConvertor(context).getLocalisedPipeDiaForDisplay(tabCols[12]); //convert pipeSize based on Region
                String desc = size + " " + tabCols[13] + " " + tabCols[11];
                cableTypeList.add(desc);
                cableColor.add(tabCols[7]);
                cableOuterColor.add(tabCols[3]);
                cableId.add(tabCols[1]);
                pipeSizeList.add(tabCols[12]);
                updateRouteSpinner();
            }
        }
    }

    /**
     * Uses the orgId taken from this screen's extras, not MainActivity.orgId.
     */
    private static void requestDevices() {
        deviceList.clear();
        deviceDetailsList.clear();
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String operation = "GetAllDevices?orgId=";
        String result_url;
        operation += orgId;
        result_url = MainActivity.ip + operation;
        Log.d("api_req", result_url);
        new RequestData(context).execute(result_url, "receive", "allDevices");
    }

    /**
     * The popup is dismissed before the null-context check, so it closes even after the screen is
     * gone. Each "&&" row adds field 1 as the label and the entire row as details. For example,
     * "12#Pump A#..." shows Pump A and hands the full row to addDevices.
     */
    public static void devicesResponse(String jsonResponse) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (context == null)
            return;
        if (jsonResponse.matches("0")||jsonResponse.isEmpty()) {
            Toast.makeText(context,context.getResources().getString(R.string.unable_to_load),Toast.LENGTH_SHORT).show();
        } else {
            String[] tableRows = jsonResponse.split("&&");
            for (int i = 0; i < tableRows.length; i++) {//for every table row
                //initialize another string array to hold the column values
                String[] tabCols = tableRows[i].split("#");
                deviceList.add(tabCols[1]);

                deviceDetailsList.add(tableRows[i]);
                updateDeviceSpinner();
            }
        }
    }
}
